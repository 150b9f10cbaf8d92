package com.valbevan.fusionreactor.plugin.template.page.controls;

/**
 * Stand-in for the host console's API: a button. JSON: {"type":"button","id","label","link",
 * "disabled", then "icon","event","eventArgs","confirmation","classes","showLabel","position" as set}.
 */
public class ButtonControl extends Control {

  public ButtonControl(String id, String label, String link) {
    super("button");
    put("id", id);
    put("label", label);
    put("link", link);
    put("disabled", false);
  }

  public ButtonControl(String id, String label, String link, Icon icon, String function) {
    this(id, label, link);
    setIcon(icon);
    setEventFunction(function);
  }

  public ButtonControl(String id, String label, String link, String icon, String function) {
    this(id, label, link);
    setIcon(icon);
    setEventFunction(function);
  }
}
