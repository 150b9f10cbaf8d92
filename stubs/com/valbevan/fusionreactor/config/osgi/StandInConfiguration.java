package com.valbevan.fusionreactor.config.osgi;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the host console's API: settings kept in a Properties, loaded from and saved to
 * a file after each change.
 */
public class StandInConfiguration implements IConfiguration {

  private static final String DELETE = "__DELETE__";

  private final Properties values = new Properties();
  private final File store;

  public StandInConfiguration(File store) {
    this.store = store;
    if(store.isFile()) {
      try(InputStream in = new FileInputStream(store)) {
        values.load(in);
      }
      catch(IOException e) {
        throw new UncheckedIOException("Cannot read " + store, e);
      }
    }
  }

  /** Sets the value only if the key has none. */
  public synchronized void setInitial(String key, String value) {
    if(values.getProperty(key) == null) {
      values.setProperty(key, value);
      save();
    }
  }

  public synchronized String getStringValue(String key) {
    return values.getProperty(key);
  }

  public synchronized String getStringValue(String key, String defaultValue) {
    return values.getProperty(key, defaultValue);
  }

  public synchronized int getIntValue(String key, int defaultValue) {
    String value = values.getProperty(key);
    if(value == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value.trim());
    }
    catch(NumberFormatException e) {
      return defaultValue;
    }
  }

  public synchronized void setValue(String key, String value) throws ConfigurationInvalidException {
    check(key, value);
    values.setProperty(key, value);
    save();
  }

  @SuppressWarnings("rawtypes")
  public synchronized void applyChanges(Map changes) throws ConfigurationInvalidException {
    for(Object entry : changes.entrySet()) {
      Map.Entry change = (Map.Entry) entry;
      check(change.getKey() == null ? null : String.valueOf(change.getKey()), change.getValue());
    }
    for(Object entry : changes.entrySet()) {
      Map.Entry change = (Map.Entry) entry;
      String key = String.valueOf(change.getKey()).replace("__", ".");
      String value = String.valueOf(change.getValue());
      if(DELETE.equals(value)) {
        values.remove(key);
      }
      else {
        values.setProperty(key, value);
      }
    }
    save();
  }

  private static void check(String key, Object value) throws ConfigurationInvalidException {
    if(key == null || key.isEmpty()) {
      throw new ConfigurationInvalidException("A setting needs a name");
    }
    if(value == null) {
      throw new ConfigurationInvalidException("The setting '" + key + "' needs a value");
    }
  }

  private void save() {
    File parent = store.getAbsoluteFile().getParentFile();
    if(parent != null) {
      parent.mkdirs();
    }
    try(OutputStream out = new FileOutputStream(store)) {
      values.store(out, "Stand-in console settings");
    }
    catch(IOException e) {
      throw new UncheckedIOException("Cannot write " + store, e);
    }
  }
}
