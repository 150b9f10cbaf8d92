/*
 * Lists the actions a page can request, each paired with a fixed string. fromString maps that
 * string back to the constant, and toString returns it.
 */
package com.valbevan.fusionreactor.instancemanager.internal.pages;

public enum Stage {
  REMOVE_SERVER("remove_server"),
  STOP("stop"),
  START("start"),
  UPGRADE("upgrade"),
  UNINSTALL("uninstall"),
  INSTALL("install"),
  RESTART("restart"),
  UNKNOWN("unknown"),
  /**
   * The strings mix styles ("remove_server" beside "addServer"), so callers must use these exact
   * spellings.
   */
  ADD_SERVER("addServer"),
  FORCE_ADD("forceAdd"),
  SET_SERVER("setServer"),
  SAVE_SET_SERVER("saveSetServer");

  private final String stage;

  private Stage(String stage) {
    this.stage = stage;
  }

  /**
   * Each constant is checked in order with a case-sensitive equals. Null or any unmatched string,
   * such as "Stop", returns UNKNOWN.
   */
  public static Stage fromString(String name) {
    for(Stage value : Stage.values()) {
      if(value.getStage().equals(name)) {
        return value;
      }
    }
    return UNKNOWN;
  }

  public String getStage() {
    return this.stage;
  }

  /**
   * toString gives the lower-case string rather than the constant name, so valueOf(toString())
   * fails, while fromString(toString()) round-trips.
   */
  public String toString() {
    return this.stage;
  }
}
