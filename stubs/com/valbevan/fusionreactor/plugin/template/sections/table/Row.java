package com.valbevan.fusionreactor.plugin.template.sections.table;

import com.valbevan.fusionreactor.plugin.template.json.JsonNode;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;

import java.util.ArrayList;

/**
 * Stand-in for the host console's API: a table row. JSON: {"type":"row","id","cells":[..],
 * "actions":[buttons],"checkable","classes"}.
 */
public class Row extends JsonNode {

  public Row() {
    this(null, new String[0]);
  }

  public Row(String id, String[] cells) {
    super("row");
    put("id", id);
    put("cells", new ArrayList<Object>());
    for(String cell : cells) {
      addCell(new Cell(cell));
    }
  }

  public void addCell(Cell cell) {
    add("cells", cell);
  }

  public void addAction(IControl action) {
    add("actions", action);
  }

  public void setCheckable(boolean checkable) {
    put("checkable", checkable);
  }

  public void addRowClass(String rowClass) {
    add("classes", rowClass);
  }
}
