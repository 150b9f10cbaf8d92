/*
 * Renders the instance manager's OSGi configuration as a two-column table page. doCommand builds
 * the page, and addConfiguration asks the injected ConfigurationAdmin for the configuration under
 * InstanceManagerComponent.PID. It then adds one row per property, in sorted key order, with each
 * value passed through prettyJson and then toHtml. The finished page is stored as JSON through
 * setPageString.
 */
package com.valbevan.fusionreactor.instancemanager.internal.pages;

import com.valbevan.fusionreactor.instancemanager.internal.InstanceManagerComponent;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.toolkit.JSonPrettyStringWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Registered as a service that starts at once. IGNORE means the page never takes configuration of
 * its own from Configuration Admin.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class ConfigPage extends PageContributorImpl {

  /**
   * MANDATORY_UNARY keeps the page active only while one ConfigurationAdmin is bound, so config is
   * set whenever doCommand runs.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ConfigurationAdmin config;

  @Override
  protected void doCommand() throws Exception {
    PageBuilder builder = new PageBuilder(getPageUrlId(), "InstanceManager Configuration");
    addConfiguration(builder, InstanceManagerComponent.PID);
    builder.addSetHomePageButton();
    builder.addRefreshControl(PageBuilder.RefreshValue.None);
    setPageString(builder.toJSONString());
  }

  protected void addConfiguration(PageBuilder builder, String pid) throws IOException {
    // With a null location, Configuration Admin creates an empty configuration if none exists for
    // the PID, so this call does not return null for an unknown PID.
    final Configuration configuration = config.getConfiguration(pid, null);
    TableSectionBuilder tableSectionBuilder = builder.addTableSection(pid, "Configuration " + pid);
    TableSection section = (TableSection) tableSectionBuilder.getSection();
    section.setWide(false);
    tableSectionBuilder.setShowHeader(true);
    tableSectionBuilder.setHeaders(new String[] { "Property", "Value" }, new double[] { 20, 80 });

    // A configuration that has never been updated has null properties, in which case the table
    // keeps only its header row.
    Dictionary d = configuration.getProperties();
    if(d != null) {
      Enumeration keys = d.keys();
      // Copying the keys into a TreeSet sorts them by natural order, so the row order stays stable
      // between requests.
      Set sortedSet = new TreeSet();
      while(keys.hasMoreElements()) {
        Object key = keys.nextElement();
        sortedSet.add(key);
      }

      for(Object key : sortedSet) {
        RowBuilder rowBuilder = tableSectionBuilder.addRow();
        rowBuilder.addCell("<b>" + key + "</b>");
        Object value = d.get(key);
        // The value goes through String.valueOf, then prettyJson, then toHtml, so the spaces and
        // line breaks in the formatted text still show inside the pre block.
        rowBuilder.addCell("<pre>" + toHtml(prettyJson(String.valueOf(value))) + "</pre>");
      }
    }
  }

  @Override
  protected String getPageUrlId() {
    return "imConfig";
  }

  /**
   * Writes the text into a JSonPrettyStringWriter and returns what that writer holds. Null input
   * returns null.
   */
  private static String prettyJson(String json) {
    if(json == null) {
      return null;
    }
    StringWriter writer = new JSonPrettyStringWriter();
    writer.append(json);
    return writer.toString();
  }

  /**
   * Spaces become &nbsp and newlines become <br>, so "a b\nc" becomes "a&nbspb<br>c".
   */
  private static String toHtml(String text) {
    text = text.replace(" ", "&nbsp");
    text = text.replace("\n", "<br>");
    return text;
  }

  protected void bindConfig(ConfigurationAdmin config) {
    this.config = config;
  }

  /**
   * The reference is cleared only when the instance being removed is the one currently held, so a
   * replacement that was bound earlier stays in place.
   */
  protected void unbindConfig(ConfigurationAdmin admin) {
    if(config == admin) {
      this.config = null;
    }
  }
}
