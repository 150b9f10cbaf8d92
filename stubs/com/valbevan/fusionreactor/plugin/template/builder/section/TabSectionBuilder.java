package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * Stand-in for the host console's API: a section of tabs; "tabs" lists the tab pages.
 */
public class TabSectionBuilder extends SectionBuilder {

  public TabSectionBuilder(String id, String title) {
    super(new Section("tabs", id, title));
  }

  public TabPageBuilder addTabPage(String id, String title) {
    TabPageBuilder tab = new TabPageBuilder(id, title);
    section.add("tabs", tab);
    return tab;
  }

  public void setSelected(String id) {
    section.put("selected", id);
  }
}
