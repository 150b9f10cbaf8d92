package com.valbevan.fusionreactor.config.osgi;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;

import java.util.Map;

/**
 * Stand-in for the host console's API: the console's settings.
 */
public interface IConfiguration {

  /** @return the value, or null when the key is not set */
  String getStringValue(String key);

  String getStringValue(String key, String defaultValue);

  int getIntValue(String key, int defaultValue);

  void setValue(String key, String value) throws ConfigurationInvalidException;

  /**
   * Applies form-style changes: a key spells "." as "__", and the value "__DELETE__" removes
   * the key.
   */
  @SuppressWarnings("rawtypes")
  void applyChanges(Map changes) throws ConfigurationInvalidException;
}
