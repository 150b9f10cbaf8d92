/*
 * Builds a diagnostics page for the instance manager module. On Windows it first shows a table of
 * where wmic.exe, net.exe and cmd.exe were found. It then shows a form for the runtime level of
 * the instance-manager logger, plus a top button that opens that log. The form posts back to this
 * same page id, so doCommand applies any submitted "log.level" before it renders the dropdown.
 * That is why the current selection always shows the level just set.
 */
package com.valbevan.fusionreactor.instancemanager.internal.pages;

import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.toolkit.OSUtils;
import com.valbevan.fusionreactor.toolkit.win.CommandFinder;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public final class InstanceManagerDebugPage extends PageContributorImpl {

  /**
   * The finders are static, so every instance and every request shares the same three lookups.
   */
  private static final CommandFinder wmicFinder = new CommandFinder("wmic.exe");
  private static final CommandFinder netFinder = new CommandFinder("net.exe");
  private static final CommandFinder cmdFinder = new CommandFinder("cmd.exe");

  @Override
  protected String getRequiredLicenceLevel() {
    // Sets the licence level this page requires to "noLicense".
    return "noLicense";
  }

  @Override
  protected void doCommand() throws Exception {
    PageBuilder builder = new PageBuilder(getPageUrlId(), "Instance Manager Debug Information");

    addWindowsCommands(builder);
    addLog(builder);

    builder.addSetHomePageButton();
    builder.addRefreshControl(PageBuilder.RefreshValue.None);
    setPageString(builder.toJSONString());
  }

  protected void addWindowsCommands(PageBuilder builder) throws IOException {
    // On other operating systems no command table is added at all.
    if(OSUtils.isWindows()) {
      // The class name serves as the section id. It only needs to be unique within this page.
      TableSectionBuilder tableSectionBuilder = builder.addTableSection(getClass().getName(), "Windows Commands");
      tableSectionBuilder.setShowHeader(true);
      tableSectionBuilder.setHeaders(new String[] { "Command", "Location" }, new double[] { 50, 50 });

      {
        RowBuilder rowBuilder = tableSectionBuilder.addRow();
        rowBuilder.addCell("<b>wmic.exe</b>");
        // find returns null when the executable cannot be located, and the row then shows "Is
        // missing" in place of a path.
        File wmic = wmicFinder.find();
        if(wmic == null) {
          rowBuilder.addCell("<b>Is missing</b>");
        }
        else {
          rowBuilder.addCell(wmic.getAbsolutePath());
        }
      }
      {
        RowBuilder rowBuilder = tableSectionBuilder.addRow();
        rowBuilder.addCell("<b>net.exe</b>");
        File net = netFinder.find();
        if(net == null) {
          rowBuilder.addCell("<b>Is missing</b>");
        }
        else {
          rowBuilder.addCell(net.getAbsolutePath());
        }
      }
      {
        RowBuilder rowBuilder = tableSectionBuilder.addRow();
        rowBuilder.addCell("<b>cmd.exe</b>");
        File cmd = cmdFinder.find();
        if(cmd == null) {
          rowBuilder.addCell("<b>Is missing</b>");
        }
        else {
          rowBuilder.addCell(cmd.getAbsolutePath());
        }
      }
    }
  }

  protected void addLog(PageBuilder builder) {
    // This must be the same logger name the instance manager logs to, or level changes here would
    // have no effect on its output.
    Logger log = Logger.getLogger("com.valbevan.fusionreactor.logging.instance-manager");
    Level current = log.getLevel();

    // The "log.level" key is the same field name the dropdown below submits, so the chosen value
    // comes back here on the next request.
    if(parameters.containsKey("log.level")) {
      // Level.parse accepts a level name such as "FINEST" or an integer value, and throws
      // IllegalArgumentException for anything else.
      current = Level.parse((String) parameters.get("log.level"));
      // The first message is checked against the old level and the second against the new one.
      // Moving from INFO to FINEST records only the "now" message.
      log.finest("Changing logging level to " + current);
      // The change lasts only until restart because it is made on the in-memory logger.
      log.setLevel(current);
      log.finest("Logging level now " + current);
    }

    // These names are the only choices in the dropdown. FINE and CONFIG are not offered, and the
    // list is not in severity order.
    String[] values = new String[] {
        Level.ALL.getName(),
        Level.FINER.getName(),
        Level.FINEST.getName(),
        Level.INFO.getName(),
        Level.WARNING.getName(),
        Level.SEVERE.getName(),
        Level.OFF.getName()
    };

    FormSectionBuilder fsb = builder.addFormSection("log.level.form", "Logging Level", "Configure the instance manager logging level");
    fsb.addDropDownSelector("log.level",
        "Logger Level",
        "Configure the logging level for the instance manager module (runtime only, not persistent over restarts)",
        values,
        current.getName());

    // Submitting reruns this page's own command with the form fields as parameters.
    fsb.setSubmitButton("Update", Link.reactorCommand(getPageUrlId()), FormSectionBuilder.Position.Bottom);
    // Opens the "logs" page with the log=instance-manager argument.
    builder.addTopButton("view.log", "View Log", Link.reactorCommand("logs", "&log=instance-manager"));
  }

  @Override
  protected String getPageUrlId() {
    return "imDebug";
  }
}
