package com.valbevan.fusionreactor.plugin.template.builder.page;

/**
 * Stand-in for the host console's API: one tab of a tab section ("type":"tab"), holding sections
 * as a page does.
 */
public class TabPageBuilder extends PageBuilder {

  public TabPageBuilder(String id, String title) {
    super("tab", id, title);
  }
}
