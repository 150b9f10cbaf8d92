package com.valbevan.fusionreactor.plugin.template.sections.form;

import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.Field;

/**
 * Stand-in for the host console's API: a form; "fields" lists its fields, headers, descriptions
 * and buttons in order.
 */
public class FormSection extends Section {

  public FormSection(String id, String title) {
    super("form", id, title);
  }

  public void addField(Field field) {
    add("fields", field);
  }
}
