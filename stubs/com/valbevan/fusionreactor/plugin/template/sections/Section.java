package com.valbevan.fusionreactor.plugin.template.sections;

import com.valbevan.fusionreactor.plugin.template.json.JsonNode;

/**
 * Stand-in for the host console's API: a page section. JSON: {"type","id","title", then
 * "classes","updatable","showHeader" and the section's own keys as set}.
 */
public class Section extends JsonNode {

  public Section(String type, String id, String title) {
    super(type);
    put("id", id);
    put("title", title);
  }

  public Section setAsUpdatable(boolean updatable) {
    put("updatable", updatable);
    return this;
  }

  /** Appends CSS classes to the section's "classes" string. */
  public Section addClass(String classes) {
    Object current = get("classes");
    put("classes", ((current == null ? "" : current + " ") + classes.trim()).trim());
    return this;
  }

  public void setShowHeader(boolean showHeader) {
    put("showHeader", showHeader);
  }
}
