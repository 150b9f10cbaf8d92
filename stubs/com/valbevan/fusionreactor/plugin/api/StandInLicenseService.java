package com.valbevan.fusionreactor.plugin.api;

/**
 * Stand-in for the host console's API: a licence service that always refuses. It is never
 * licensed and never enterprise; nothing changes that.
 */
public final class StandInLicenseService implements IODLicenseService {

  private static final PlatformType UNLICENSED = new PlatformType() {
    public boolean isEnterprise() {
      return false;
    }
  };

  public boolean isLicensed() {
    return false;
  }

  public PlatformType getPlatformType() {
    return UNLICENSED;
  }
}
