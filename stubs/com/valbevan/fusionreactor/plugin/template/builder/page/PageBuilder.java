package com.valbevan.fusionreactor.plugin.template.builder.page;

import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.SectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TabSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.json.JsonNode;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

import java.util.List;

/**
 * Stand-in for the host console's API: builds a page as plain JSON, no HTML. Every node is an
 * object with a "type" and keys in the order set:
 * <pre>
 * page   {"type":"page"|"popup"|"tab","id","title","response":{response},"sections":[..],
 *         "controls":[buttons],"js":[..],"css":[..],"footer","heading","helpLink","showClose",
 *         "closeLabel","chatEvent","homePageButton","refreshButton","refresh","hiddenRefresh",
 *         "onLoad","showToc"}
 * section{"type":"form"|"table"|"text"|"code"|"custom"|"tabs","id","title","classes","updatable",
 *         "showHeader"}; text/code add "text"; form adds "fields":[header|description|button|field],
 *         "submit","selectedTab"; table adds "headers","widths","rows":[row],"controls","sortBy",
 *         "sortAscending","wide"; tabs adds "tabs":[tab pages, which are pages],"selected"
 * row    {"type":"row","id","cells":[{"type":"cell","text","colSpan"}],"actions":[buttons],"checkable","classes"}
 * field  {"type":"text"|"password"|"number"|"select"|"options","name","label","info","value",
 *         "disabled","options":{value:label},"validations":[..],"sort","autoComplete","event","eventArgs"}
 * header {"type":"header","id","title"}   description {"type":"description","text","classes"}
 * button {"type":"button","id","label","link","disabled","icon" (CSS class),"event","eventArgs":[links..],
 *         "confirmation","classes","showLabel","position":"top"|"bottom"}
 * response {"type":"response","responseType":"Success"|"Error"|"Info","title","message","sticky","location"}
 * </pre>
 */
public class PageBuilder extends JsonNode {

  public enum RefreshValue {
    None, One
  }

  public PageBuilder(String id, String title) {
    this("page", id, title);
  }

  protected PageBuilder(String type, String id, String title) {
    super(type);
    put("id", id);
    put("title", title);
  }

  public void setResponse(ResponsePage response) {
    put("response", response);
  }

  public void addSetHomePageButton() {
    put("homePageButton", true);
  }

  public void addRefreshButton() {
    put("refreshButton", true);
  }

  public void addRefreshControl(RefreshValue value) {
    put("refresh", value.name());
  }

  public void addHiddenRefreshTimer(RefreshValue value) {
    put("hiddenRefresh", value.name());
  }

  public void addJsSource(String source) {
    add("js", source);
  }

  public void addJsSources(List<String> sources) {
    for(String source : sources) {
      addJsSource(source);
    }
  }

  public void addCssSource(String source) {
    add("css", source);
  }

  public void setOnLoadFunction(String function) {
    put("onLoad", function);
  }

  public void setFooter(String footer) {
    put("footer", footer);
  }

  public void setShowToc(boolean showToc) {
    put("showToc", showToc);
  }

  /** Adds a button to the page's "controls", "position":"top". */
  public IControl addTopButton(String id, String label, String link) {
    return addButton(id, label, link, "top");
  }

  /** Adds a button to the page's "controls", "position":"bottom". */
  public IControl addBottomButton(String id, String label, String link) {
    return addButton(id, label, link, "bottom");
  }

  private IControl addButton(String id, String label, String link, String position) {
    ButtonControl button = new ButtonControl(id, label, link);
    button.put("position", position);
    add("controls", button);
    return button;
  }

  public void addSection(Section section) {
    add("sections", section);
  }

  private <T extends SectionBuilder> T addBuilder(T builder) {
    addSection(builder.getSection());
    return builder;
  }

  public Section addTextSection(String text, String classes) {
    return addTextSection("text", text, classes);
  }

  public Section addCodeSection(String text, String classes) {
    return addTextSection("code", text, classes);
  }

  private Section addTextSection(String type, String text, String classes) {
    Section section = new Section(type, null, null);
    section.put("text", text);
    section.put("classes", classes);
    addSection(section);
    return section;
  }

  public FormSectionBuilder addFormSection(String id, String title) {
    return addBuilder(new FormSectionBuilder(new FormSection(id, title)));
  }

  public FormSectionBuilder addFormSection(String id, String title, String description) {
    FormSectionBuilder builder = addFormSection(id, title);
    builder.getSection().put("description", description);
    return builder;
  }

  public TableSectionBuilder addTableSection(String id, String title) {
    return addBuilder(new TableSectionBuilder(new TableSection(id, title)));
  }

  public CustomSectionBuilder addCustomSection(String id, String title) {
    return addBuilder(new CustomSectionBuilder(id, title));
  }

  public TabSectionBuilder addTabSection(String id, String title) {
    return addBuilder(new TabSectionBuilder(id, title));
  }
}
