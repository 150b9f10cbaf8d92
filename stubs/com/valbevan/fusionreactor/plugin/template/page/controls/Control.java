package com.valbevan.fusionreactor.plugin.template.page.controls;

import com.valbevan.fusionreactor.plugin.template.json.JsonNode;

import java.util.Arrays;

/**
 * Stand-in for the host console's API: the JSON node behind every control and form field.
 */
public class Control extends JsonNode implements IControl {

  public Control(String type) {
    super(type);
  }

  public void setClassNames(String classNames) {
    put("classes", classNames);
  }

  public void setIcon(String icon) {
    put("icon", icon);
  }

  public void setIcon(Icon icon) {
    put("icon", icon.getClassName());
  }

  public void setEventFunction(String function) {
    put("event", function);
  }

  public void setEventFunction(String function, String[] args) {
    put("event", function);
    put("eventArgs", Arrays.asList(args));
  }

  public void setShowLabel(boolean showLabel) {
    put("showLabel", showLabel);
  }

  public void setDisabled(boolean disabled) {
    put("disabled", disabled);
  }

  public void setConfirmation(String confirmation) {
    put("confirmation", confirmation);
  }
}
