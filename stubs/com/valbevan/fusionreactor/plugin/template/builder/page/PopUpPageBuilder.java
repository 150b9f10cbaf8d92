package com.valbevan.fusionreactor.plugin.template.builder.page;

/**
 * Stand-in for the host console's API: a popup page ("type":"popup"), with heading, footer, help
 * link and close button.
 */
public class PopUpPageBuilder extends PageBuilder {

  public PopUpPageBuilder(String id, String title) {
    super("popup", id, title);
    put("showClose", true);
  }

  public void setHeading(String heading) {
    put("heading", heading);
  }

  public void setHelpLink(String helpLink) {
    put("helpLink", helpLink);
  }

  public void setChatEvent(String chatEvent) {
    put("chatEvent", chatEvent);
  }

  public void hideClose() {
    put("showClose", false);
  }

  public void showClose(String label) {
    put("showClose", true);
    put("closeLabel", label);
  }
}
