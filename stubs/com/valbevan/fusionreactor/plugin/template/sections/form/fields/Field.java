package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import com.valbevan.fusionreactor.plugin.template.page.controls.Control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host console's API: a form field. JSON: {"type","name","label","info","value",
 * "disabled", then "options" ({value: label}),"validations","sort","autoComplete","event","eventArgs" as set}.
 */
public class Field extends Control {

  public Field(String type, String name, String label, String info, String value) {
    super(type);
    put("name", name);
    put("label", label);
    put("info", info);
    put("value", value);
    put("disabled", false);
  }

  protected void setOptions(Map<String, String> options) {
    put("options", new LinkedHashMap<String, String>(options));
  }

  public void setInfo(String info) {
    put("info", info);
  }

  public void setValue(String value) {
    put("value", value);
  }

  /** With sort on, the options are written ordered by their labels. */
  @SuppressWarnings("unchecked")
  public void setSort(boolean sort) {
    put("sort", sort);
    Map<String, String> options = (Map<String, String>) get("options");
    if(sort && options != null) {
      List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(options.entrySet());
      entries.sort(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER));
      Map<String, String> sorted = new LinkedHashMap<String, String>();
      for(Map.Entry<String, String> entry : entries) {
        sorted.put(entry.getKey(), entry.getValue());
      }
      put("options", sorted);
    }
  }

  public void setAutoCompleteUrl(String url) {
    put("autoComplete", url);
  }

  public Field addKnownValidation(Validation validation) {
    add("validations", validation.name());
    return this;
  }

  public Field addValidation(String validation) {
    add("validations", validation);
    return this;
  }
}
