package com.valbevan.fusionreactor.capi.ux.toc;

/**
 * Stand-in for the host console's API: a menu link. JSON: {"type":"tocItem","label","selected",
 * "link","external"}.
 */
public class TOCItem extends TOCElement {

  public TOCItem(String label, boolean selected, String link, boolean external) {
    super("tocItem", label);
    put("selected", selected);
    put("link", link);
    put("external", external);
  }
}
