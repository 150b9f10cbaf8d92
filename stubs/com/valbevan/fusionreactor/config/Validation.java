package com.valbevan.fusionreactor.config;

/**
 * Stand-in for the host console's API: configuration validation.
 */
public final class Validation {

  private Validation() {
  }

  /** A configuration change that was refused. */
  public static class ConfigurationInvalidException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationInvalidException(String message) {
      super(message);
    }
  }
}
