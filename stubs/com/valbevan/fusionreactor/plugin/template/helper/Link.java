package com.valbevan.fusionreactor.plugin.template.helper;

import java.util.Collections;

import org.json.simple.JSONObject;

/**
 * Stand-in for the host console's API: links to page commands. A command is the page's URL id
 * followed by its parameters, "id&amp;key=value&amp;key2=value2".
 */
public final class Link {

  private Link() {
  }

  public static String reactorCommand(String id) {
    return id;
  }

  /** @param params parameters beginning with "&amp;" */
  public static String reactorCommand(String id, String params) {
    return id + params;
  }

  public static String reactorTocCommand(String id, String section) {
    return id + "&toc=" + section;
  }

  /** @return the JSON text {"redirect":"&lt;link&gt;"} */
  public static String redirectCommand(String link) {
    return JSONObject.toJSONString(Collections.singletonMap("redirect", link));
  }
}
