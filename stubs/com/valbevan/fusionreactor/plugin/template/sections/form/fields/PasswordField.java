package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

/**
 * Stand-in for the host console's API: a password field.
 */
public class PasswordField extends Field {

  public PasswordField(String name, String label, String info) {
    super("password", name, label, info, "");
  }
}
