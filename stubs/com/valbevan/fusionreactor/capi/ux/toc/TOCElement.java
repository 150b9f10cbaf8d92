package com.valbevan.fusionreactor.capi.ux.toc;

import com.valbevan.fusionreactor.plugin.template.json.JsonNode;

/**
 * Stand-in for the host console's API: a menu entry; toJSONString() shows it.
 */
public abstract class TOCElement extends JsonNode {

  protected TOCElement(String type, String label) {
    super(type);
    put("label", label);
  }
}
