package com.valbevan.fusionreactor.plugin.template.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Stand-in for the host console's API: JSON writing and reading through json-simple.
 * serialize returns a value whose toString() is the JSON text; such a value, or an IJson, nests
 * in a later serialize as JSON rather than as a string. Maps keep their order; "/" is written
 * unescaped.
 */
public final class SerializeJson {

  private SerializeJson() {
  }

  public static Object serialize(Object value) {
    // json-simple escapes every "/" as "\/" and never writes a bare "/", so this undoes only that
    return new Json(JSONValue.toJSONString(toJsonValue(value)).replace("\\/", "/"));
  }

  /**
   * @return json-simple's parse result (Map, List, String, Long, Double, Boolean) or null for null
   */
  public static Object deSerialize(String json) {
    if(json == null) {
      return null;
    }
    try {
      return new JSONParser().parse(json);
    }
    catch(ParseException e) {
      throw new IllegalArgumentException("Invalid JSON: " + e, e);
    }
  }

  private static Object toJsonValue(Object value) {
    if(value == null || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof JSONAware) {
      return value;
    }
    if(value instanceof IJson) {
      return new Json(((IJson) value).toJSONString());
    }
    if(value instanceof Map) {
      Map<String, Object> object = new LinkedHashMap<String, Object>();
      for(Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
      }
      return object;
    }
    if(value instanceof Iterable) {
      List<Object> array = new ArrayList<Object>();
      for(Object item : (Iterable<?>) value) {
        array.add(toJsonValue(item));
      }
      return array;
    }
    return String.valueOf(value);
  }

  /** JSON text that json-simple writes as is. */
  private static final class Json implements JSONAware {
    private final String text;

    Json(String text) {
      this.text = text;
    }

    public String toJSONString() {
      return text;
    }

    @Override
    public String toString() {
      return text;
    }
  }
}
