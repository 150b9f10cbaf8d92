package com.valbevan.fusionreactor.plugin.ui.helpers;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stand-in for the host console's API: help links. A key's URL is the base (system property
 * "im.help.base", default "http://localhost/help/") followed by the key.
 */
public final class HelpTool {

  private final String base;

  private HelpTool(String base) {
    this.base = base;
  }

  public static HelpTool getHelp() {
    return new HelpTool(System.getProperty("im.help.base", "http://localhost/help/"));
  }

  public URL getURL(String key) {
    try {
      return new URL(base + key);
    }
    catch(MalformedURLException e) {
      throw new IllegalArgumentException("Bad help URL " + base + key, e);
    }
  }
}
