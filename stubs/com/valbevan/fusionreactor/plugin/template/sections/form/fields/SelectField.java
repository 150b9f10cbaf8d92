package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.Map;

/**
 * Stand-in for the host console's API: a drop-down field; options map value to label.
 */
public class SelectField extends Field {

  public SelectField(String name, String label, String info, Map<String, String> options, String value) {
    super("select", name, label, info, value);
    setOptions(options);
  }
}
