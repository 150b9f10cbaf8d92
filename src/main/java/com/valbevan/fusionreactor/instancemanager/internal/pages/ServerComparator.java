/*
 * Orders Server objects by their display type strings, delegating to a single shared
 * AlphanumComparator.
 */
package com.valbevan.fusionreactor.instancemanager.internal.pages;

import com.valbevan.fusionreactor.instancemanager.internal.servers.Server;
import com.valbevan.fusionreactor.toolkit.AlphanumComparator;

import java.util.Comparator;

public class ServerComparator implements Comparator<Server> {

  private static final AlphanumComparator alphanumComparator = new AlphanumComparator();

  /**
   * Both display types go straight to the alphanum comparator, so null handling depends entirely
   * on that class.
   */
  public int compare(Server o1, Server o2) {
    String display1 = o1.getDisplayType();
    String display2 = o2.getDisplayType();
    return alphanumComparator.compare(display1, display2);
  }
}
