package com.valbevan.fusionreactor.api;

/**
 * Stand-in for the host console's API: the console's version.
 */
public interface IVersion {

  int getMajor();

  int getMinor();

  int getMicro();
}
