package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

/**
 * Stand-in for the host console's API: a text field.
 */
public class TextField extends Field {

  public TextField(String name, String label, String info, String value) {
    super("text", name, label, info, value);
  }
}
