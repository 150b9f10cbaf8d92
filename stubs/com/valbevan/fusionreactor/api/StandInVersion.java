package com.valbevan.fusionreactor.api;

/**
 * Stand-in for the host console's API: a version read from "major.minor.micro".
 */
public final class StandInVersion implements IVersion {

  private final int major;
  private final int minor;
  private final int micro;

  public StandInVersion(String version) {
    String[] parts = version.trim().split("\\.");
    if(parts.length != 3) {
      throw new IllegalArgumentException("Expected major.minor.micro: " + version);
    }
    major = Integer.parseInt(parts[0]);
    minor = Integer.parseInt(parts[1]);
    micro = Integer.parseInt(parts[2]);
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public int getMicro() {
    return micro;
  }
}
