package com.valbevan.fusionreactor.plugin.template.helper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host console's API: text formatting for links.
 */
public final class Formatter {

  private Formatter() {
  }

  /** URL-encodes the value as UTF-8 form data; null is written as "null". */
  public static String urlEscape(String value) {
    return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
  }
}
