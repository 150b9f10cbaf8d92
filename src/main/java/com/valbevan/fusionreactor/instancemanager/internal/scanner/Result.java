package com.valbevan.fusionreactor.instancemanager.internal.scanner;

/**
 * A scan hit: the id of the server type that matched and the matching folder's path.
 */
public class Result {

  private final String key;
  private final String file;

  /**
   * Both values are stored as given. Neither is checked for null.
   */
  public Result(String key, String file) {
    this.key = key;
    this.file = file;
  }

  public String getKey() {
    return key;
  }

  public String getFile() {
    return file;
  }
}
