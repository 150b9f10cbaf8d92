package com.valbevan.fusionreactor.plugin.template.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host console's API: the JSON node that each page builder, section, field and
 * control keeps. Keys keep their insertion order; child nodes nest as JSON objects.
 */
public class JsonNode implements IJson {

  private final Map<String, Object> json = new LinkedHashMap<String, Object>();

  public JsonNode(String type) {
    json.put("type", type);
  }

  /** Sets a key; null leaves the key out. */
  public void put(String key, Object value) {
    if(value == null) {
      json.remove(key);
    }
    else {
      json.put(key, value);
    }
  }

  public Object get(String key) {
    return json.get(key);
  }

  /** Appends a value to the list kept under key. */
  @SuppressWarnings("unchecked")
  public void add(String key, Object value) {
    List<Object> list = (List<Object>) json.get(key);
    if(list == null) {
      list = new ArrayList<Object>();
      json.put(key, list);
    }
    list.add(value);
  }

  public String toJSONString() {
    return SerializeJson.serialize(json).toString();
  }
}
