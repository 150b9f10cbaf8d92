package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

/**
 * Stand-in for the host console's API: a number field.
 */
public class NumberField extends Field {

  public enum NumberFieldType {
    POSITIVE_INTEGER
  }

  public NumberField(String name, String label, String info, String value, boolean required, NumberFieldType numberType) {
    super("number", name, label, info, value);
    put("numberType", numberType.name());
    if(required) {
      addKnownValidation(Validation.isRequired);
    }
  }
}
