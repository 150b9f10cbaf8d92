package com.valbevan.fusionreactor.plugin.api;

/**
 * Stand-in for the host console's API: the licence service.
 */
public interface IODLicenseService {

  boolean isLicensed();

  PlatformType getPlatformType();

  /** The licensed platform edition. */
  interface PlatformType {

    boolean isEnterprise();
  }
}
