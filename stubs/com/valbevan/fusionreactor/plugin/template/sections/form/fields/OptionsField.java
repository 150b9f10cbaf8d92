package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.Map;

/**
 * Stand-in for the host console's API: a text field offering options (value to label).
 */
public class OptionsField extends Field {

  public OptionsField(String name, String label, Map<String, String> options, String value) {
    super("options", name, label, "", value);
    setOptions(options);
  }
}
