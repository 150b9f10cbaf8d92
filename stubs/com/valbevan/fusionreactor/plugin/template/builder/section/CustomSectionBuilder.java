package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * Stand-in for the host console's API: a section holding only what is added to it (buttons).
 */
public class CustomSectionBuilder extends SectionBuilder {

  public CustomSectionBuilder(String id, String title) {
    super(new Section("custom", id, title));
  }
}
