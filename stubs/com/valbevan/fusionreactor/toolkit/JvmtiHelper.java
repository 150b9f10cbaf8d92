// Replaces a toolkit class: JvmtiHelper, naming the JVMTI debug library for this OS and architecture.
package com.valbevan.fusionreactor.toolkit;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

public final class JvmtiHelper {

  private JvmtiHelper() {
  }

  private static String arch() {
    return System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
  }

  private static boolean isX64() {
    String arch = arch();
    return arch.equals("amd64") || arch.equals("x86_64");
  }

  private static boolean isAarch64() {
    return arch().equals("aarch64");
  }

  public static boolean isJvmtiLibrarySupported() {
    return (OSUtils.isLinux() || OSUtils.isWindows() || OSUtils.isMac()) && (isX64() || isAarch64());
  }

  /**
   * The library's file name, e.g. libfrjvmti_x64.so, frjvmti_x64.dll, libfrjvmti_aarch64.dylib.
   */
  public static String getJvmtiLibraryNameForOS() {
    String archPart = isX64() ? "x64" : isAarch64() ? "aarch64" : arch();
    if (OSUtils.isWindows()) {
      return "frjvmti_" + archPart + ".dll";
    }
    if (OSUtils.isMac()) {
      return "libfrjvmti_" + archPart + ".dylib";
    }
    return "libfrjvmti_" + archPart + ".so";
  }

  public static String getJvmtiAgentPath(String home) {
    return "-agentpath:" + home + File.separator + getJvmtiLibraryNameForOS();
  }

  /**
   * A regex matching the -agentpath option for this library in a line, with the whitespace before
   * it and optional surrounding quotes. The directory may hold spaces but not another -agentpath.
   */
  public static String getJvmtiAgentRegexForOS() {
    return "\\s*\"?-agentpath:(?:(?!-agentpath:)[^\"\\r\\n])*?" + Pattern.quote(getJvmtiLibraryNameForOS()) + "\"?";
  }
}
