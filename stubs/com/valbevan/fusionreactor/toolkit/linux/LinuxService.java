// Replaces a toolkit class: LinuxService, a systemd unit's details as "systemctl show" reports them.
package com.valbevan.fusionreactor.toolkit.linux;

import com.valbevan.fusionreactor.toolkit.executors.CommandExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LinuxService {

  /** systemd's ActiveState values; any other value is UNKNOWN. */
  public enum ActiveState {
    ACTIVE, INACTIVE, FAILED, ACTIVATING, DEACTIVATING, RELOADING, UNKNOWN;

    static ActiveState parse(String value) {
      if (value == null) {
        return UNKNOWN;
      }
      try {
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException e) {
        return UNKNOWN;
      }
    }
  }

  private final Map<String, String> properties;

  private LinuxService(Map<String, String> properties) {
    this.properties = properties;
  }

  /**
   * Runs "systemctl show name" (systemctl found on PATH) and reads its Key=Value lines. Returns null
   * when systemd has no such unit (LoadState "not-found" or absent).
   */
  public static LinuxService getLinuxService(String name) throws IOException {
    String output;
    try {
      output = CommandExecutor.execute(new File("systemctl"), new String[]{"show", name}, false);
    } catch (UncheckedIOException e) {
      throw e.getCause();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while running systemctl show " + name);
    }

    Map<String, String> properties = new HashMap<>();
    for (String line : output.split("\\r?\\n")) {
      int eq = line.indexOf('=');
      if (eq > 0) {
        properties.put(line.substring(0, eq), line.substring(eq + 1));
      }
    }

    String loadState = properties.get("LoadState");
    if (loadState == null || loadState.equals("not-found")) {
      return null;
    }
    return new LinuxService(properties);
  }

  public String getServiceName() {
    return properties.get("Id");
  }

  public boolean isLoaded() {
    return "loaded".equals(properties.get("LoadState"));
  }

  public ActiveState getActiveState() {
    return ActiveState.parse(properties.get("ActiveState"));
  }

  /** StateChangeTimestamp, e.g. "Mon 2024-01-01 10:00:00 UTC". */
  public String getLastActiveStateChange() {
    return properties.get("StateChangeTimestamp");
  }

  /** FragmentPath, the unit's file. */
  public String getLocation() {
    return properties.get("FragmentPath");
  }
}
