package com.valbevan.fusionreactor.plugin.template.page.controls;

/**
 * Stand-in for the host console's API: a button or form field on a page.
 */
public interface IControl {

  /** Icons, each written as its CSS class. */
  enum Icon {
    arrowUp("icon-arrow-up"),
    arrowLeft("icon-arrow-left"),
    arrowRight("icon-arrow-right"),
    trash("icon-trash"),
    stop("icon-stop"),
    play("icon-play"),
    edit("icon-edit"),
    remove("icon-remove");

    private final String className;

    Icon(String className) {
      this.className = className;
    }

    public String getClassName() {
      return className;
    }
  }

  /** Client-side validations, written by name. */
  enum Validation {
    isRequired, doesNotContainWhiteSpace, isNotInvalidFolderName, isPortOptional
  }

  void setClassNames(String classNames);

  void setIcon(String icon);

  void setIcon(Icon icon);

  void setEventFunction(String function);

  void setEventFunction(String function, String[] args);

  void setShowLabel(boolean showLabel);

  void setDisabled(boolean disabled);

  void setConfirmation(String confirmation);
}
