package com.valbevan.fusionreactor.plugin.template.sections.table;

import com.valbevan.fusionreactor.plugin.template.json.JsonNode;

/**
 * Stand-in for the host console's API: a table cell. JSON: {"type":"cell","text","colSpan"}.
 */
public class Cell extends JsonNode {

  public Cell(String text) {
    super("cell");
    put("text", text);
  }

  public void setColSpan(int colSpan) {
    put("colSpan", colSpan);
  }
}
