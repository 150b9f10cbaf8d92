package com.valbevan.fusionreactor.capi.ux.toc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host console's API: a menu section. JSON: {"type":"tocSection","label","id",
 * "items":[..],"positionOrdinal","positionName","visibility"}.
 */
public class TOCSection extends TOCElement {

  private final List<TOCElement> items = new ArrayList<TOCElement>();

  public TOCSection(String label, String id) {
    super("tocSection", label);
    put("id", id);
    put("items", items);
  }

  public void add(TOCElement item) {
    items.add(item);
  }

  public void setPositionOrdinal(int ordinal) {
    put("positionOrdinal", ordinal);
  }

  public void setPositionName(String name) {
    put("positionName", name);
  }

  public void setVisibilityAuthority(IVisibilityAuthority authority) {
    put("visibility", authority.getMinimumRole());
  }
}
