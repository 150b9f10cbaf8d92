package com.valbevan.fusionreactor.plugin.template.builder;

import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;

/**
 * Stand-in for the host console's API: fills a table row.
 */
public class RowBuilder {

  private final Row row;

  public RowBuilder(Row row) {
    this.row = row;
  }

  public RowBuilder addCell(String text) {
    row.addCell(new Cell(text));
    return this;
  }
}
