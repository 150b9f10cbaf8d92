package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the host console's API: fills a table section.
 */
public class TableSectionBuilder extends SectionBuilder {

  public TableSectionBuilder(TableSection section) {
    super(section);
  }

  private TableSection table() {
    return (TableSection) section;
  }

  public void setHeaders(String[] headers, double[] widths) {
    section.put("headers", Arrays.asList(headers));
    List<Double> list = new ArrayList<Double>();
    for(double width : widths) {
      list.add(width);
    }
    section.put("widths", list);
  }

  public RowBuilder addRow() {
    Row row = new Row();
    table().addRow(row);
    return new RowBuilder(row);
  }

  /** A row of one cell spanning the table's headers. */
  public void addRow(String text) {
    Row row = new Row();
    Cell cell = new Cell(text);
    Object headers = section.get("headers");
    cell.setColSpan(headers instanceof List ? Math.max(1, ((List<?>) headers).size()) : 1);
    row.addCell(cell);
    table().addRow(row);
  }

  public void addRow(Row row) {
    table().addRow(row);
  }

  public void addRow(String id, String[] cells) {
    table().addRow(new Row(id, cells));
  }

  public void sortTableBy(int[] indexes, boolean ascending) {
    List<Integer> list = new ArrayList<Integer>();
    for(int index : indexes) {
      list.add(index);
    }
    section.put("sortBy", list);
    section.put("sortAscending", ascending);
  }
}
