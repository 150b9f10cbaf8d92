package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.json.JsonNode;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.Field;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.PasswordField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host console's API: fills a form section. Headers ({"type":"header"}),
 * descriptions ({"type":"description"}), buttons and fields all go to the form's "fields" in order.
 */
public class FormSectionBuilder extends SectionBuilder {

  public enum Position {
    Bottom
  }

  public FormSectionBuilder(FormSection section) {
    super(section);
  }

  private <T extends JsonNode> T addToForm(T node) {
    section.add("fields", node);
    return node;
  }

  private <T extends Field> T addField(T field) {
    ((FormSection) section).addField(field);
    return field;
  }

  public void addHeader(String title) {
    addHeader(null, title);
  }

  public void addHeader(String id, String title) {
    JsonNode header = new JsonNode("header");
    header.put("id", id);
    header.put("title", title);
    addToForm(header);
  }

  public void addDescriptionField(String text) {
    addDescriptionField(text, "");
  }

  public void addDescriptionField(String text, String classes) {
    JsonNode description = new JsonNode("description");
    description.put("text", text);
    description.put("classes", classes);
    addToForm(description);
  }

  public IControl addButtonField(String id, String label, String link, String function) {
    ButtonControl button = new ButtonControl(id, label, link);
    button.setEventFunction(function);
    return addToForm(button);
  }

  public TextField addTextField(String name, String label, String info) {
    return addTextField(name, label, info, "");
  }

  public TextField addTextField(String name, String label, String info, String value) {
    return addField(new TextField(name, label, info, value));
  }

  public PasswordField addPasswordTextField(String name, String label, String info) {
    return addField(new PasswordField(name, label, info));
  }

  public NumberField addNumberField(String name, String label, String info, String value, boolean required, NumberField.NumberFieldType type) {
    return addField(new NumberField(name, label, info, value, required, type));
  }

  public SelectField addDropDownSelector(String name, String label, String info, Map<String, String> options, String value) {
    return addField(new SelectField(name, label, info, options, value));
  }

  /** Each value is its own label. */
  public SelectField addDropDownSelector(String name, String label, String info, String[] values, String value) {
    Map<String, String> options = new LinkedHashMap<String, String>();
    for(String option : values) {
      options.put(option, option);
    }
    return addDropDownSelector(name, label, info, options, value);
  }

  /** A drop-down of "true" and "false" with the given labels. */
  public SelectField addBooleanSelector(String name, String label, String info, String trueLabel, String falseLabel, boolean value) {
    Map<String, String> options = new LinkedHashMap<String, String>();
    options.put("true", trueLabel);
    options.put("false", falseLabel);
    return addDropDownSelector(name, label, info, options, String.valueOf(value));
  }

  public void setSelectedTab(String id) {
    section.put("selectedTab", id);
  }

  /** The form's "submit" button, whose link takes the form's values. */
  public IControl setSubmitButton(String label, String link, Position position) {
    ButtonControl button = new ButtonControl("submit", label, link);
    button.put("position", position.name().toLowerCase());
    section.put("submit", button);
    return button;
  }
}
