package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * Stand-in for the host console's API: the builders' common part; each builder writes into its
 * section's JSON node.
 */
public class SectionBuilder {

  protected final Section section;

  public SectionBuilder(Section section) {
    this.section = section;
  }

  public Section getSection() {
    return section;
  }

  public void setAsUpdatable(boolean updatable) {
    section.setAsUpdatable(updatable);
  }

  public void addClass(String classes) {
    section.addClass(classes);
  }

  public void setShowHeader(boolean showHeader) {
    section.setShowHeader(showHeader);
  }

  public void setHeader(String title) {
    section.put("title", title);
  }

  /** Adds a button to the section's "controls", "position":"top". */
  public IControl addTopButton(String id, String label, String link) {
    return addControl(new ButtonControl(id, label, link), "top");
  }

  /** Adds a button to the section's "controls", "position":"bottom". */
  public IControl addBottomButton(String id, String label, String link) {
    return addControl(new ButtonControl(id, label, link), "bottom");
  }

  public void addTopControl(IControl control) {
    if(control instanceof ButtonControl) {
      ((ButtonControl) control).put("position", "top");
    }
    section.add("controls", control);
  }

  private IControl addControl(ButtonControl button, String position) {
    button.put("position", position);
    section.add("controls", button);
    return button;
  }
}
