// Replaces a toolkit class: OSUtils, telling the operating system apart from the os.name property.
package com.valbevan.fusionreactor.toolkit;

import java.util.Locale;

public final class OSUtils {

  private OSUtils() {
  }

  private static String osName() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
  }

  public static boolean isWindows() {
    return osName().startsWith("windows");
  }

  public static boolean isLinux() {
    return osName().contains("linux");
  }

  public static boolean isMac() {
    String name = osName();
    return name.startsWith("mac") || name.contains("darwin");
  }
}
