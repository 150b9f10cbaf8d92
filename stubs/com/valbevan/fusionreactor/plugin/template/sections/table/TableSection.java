package com.valbevan.fusionreactor.plugin.template.sections.table;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * Stand-in for the host console's API: a table. JSON adds "headers","widths","rows","controls",
 * "sortBy","sortAscending","wide" as set.
 */
public class TableSection extends Section {

  public TableSection(String id, String title) {
    super("table", id, title);
  }

  public void setWide(boolean wide) {
    put("wide", wide);
  }

  public void addRow(Row row) {
    add("rows", row);
  }
}
