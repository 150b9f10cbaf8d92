/*
 * Builds the pop-up pages shown when a server instance has to be stopped, started, restarted or
 * uninstalled by hand. Wizard.doCommand calls one of the public handlers by the lower-cased
 * "stage" request parameter. stop and start pass straight to restart, which adds one tab of
 * instructions per instance and picks the bottom buttons from the first instance's FusionReactor
 * version and the "upgrading" flag. uninstall stops each instance with a non-manual start option,
 * removes its files and lists the JVM arguments the user must delete. The IVersion and log
 * references are set by the OSGi component runtime through the bind and unbind methods.
 */
package com.valbevan.fusionreactor.instancemanager.internal.pages.newwizard;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerLog;
import com.valbevan.fusionreactor.instancemanager.internal.Processor;
import com.valbevan.fusionreactor.instancemanager.internal.option.OptionMethod;
import com.valbevan.fusionreactor.instancemanager.internal.pages.InstanceManager;
import com.valbevan.fusionreactor.instancemanager.internal.servers.FrInstance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Instance;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TabSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.ui.helpers.HelpTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Immediate with configuration ignored: the component activates as soon as both mandatory
 * references are bound and never reads configuration.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ManualWizard extends Wizard {


  /**
   * Exactly one IVersion must be bound before activation; restart compares each instance against
   * it with isOldVersion.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IVersion version;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private InstanceManagerLog log;


  @Override
  protected String getPageTitle() {
    // Upper-cases the first letter of the stage, so "restart" gives "Manual Restart Wizard"; an
    // empty stage makes substring(0, 1) throw, and a missing one throws on toString.
    return "Manual " + parameters.get("stage").toString().substring(0, 1).toUpperCase() + parameters.get("stage").toString().substring(1) + " Wizard";
  }

  @Override
  protected String getPageUrlId() {
    // Passed by doCommand as the id of the PopUpPageBuilder.
    return "manualWizard";
  }


  /**
   * The stage parameter, not the method chosen, supplies the verb in restart's text, so stop and
   * start can share its page.
   */
  public void stop(PopUpPageBuilder builder, List<Instance> instances) throws InstanceManagerException {
    restart(builder, instances);
  }

  public void start(PopUpPageBuilder builder, List<Instance> instances) throws InstanceManagerException {
    restart(builder, instances);
  }

  /**
   * The list must be non-empty because get(0) is read before the loop, and every FrInstance is
   * cast to FrInstance. Each tab checks its own instance's version, but the bottom buttons depend
   * only on the first instance.
   */
  public void restart(PopUpPageBuilder builder, List<Instance> instances) throws InstanceManagerException {

    builder.setHelpLink(HelpTool.getHelp().getURL("instance.manager").toString());
    String stage = parameters.get("stage").toString();

    // A missing "upgrading" becomes "", so the later equals("true") checks are false without a
    // null test.
    String upgrading = (parameters.containsKey("upgrading") ? parameters.get("upgrading").toString() : "");

    TabSectionBuilder tabSectionBuilder = builder.addTabSection("instances", "");

    FrInstance frInstance = (FrInstance) instances.get(0).getFrInstance();

    for(Instance instance : instances) {

      TabPageBuilder tabPageBuilder = tabSectionBuilder.addTabPage(instance.getId(), instance.getServer().getDisplayType() + " " + instance.getName());

      tabPageBuilder.addTextSection("You will need to " + stage + " your server manually ", " center alert alert-info");
      // Current version: suggest changing the start/stop option; old and upgrading: ask the user
      // to finish the stage by hand (stage "restart" gives "restarted"); old and not upgrading:
      // suggest updating the instance first.
      if(!((FrInstance) instance.getFrInstance()).isOldVersion(version)) {
        tabPageBuilder.addTextSection("If you would like us to " + stage + " your server automatically, please go to the configuration page for the server and modify your start/stop option ", " center alert alert-info");
      } else if(upgrading.equals("true")) {
        tabPageBuilder.addTextSection("Please make sure your server is " + stage + "ed before you continue. Once you click 'Next' we will update your instance", " center alert alert-info");
      } else {
        tabPageBuilder.addTextSection("If you would like us to " + stage + " your server automatically, please go back and update your instance to the latest version ", " center alert alert-info");
      }

    }

    // The configure button opens installWizard at its "settings" stage for the same iid, and
    // appears only when the first instance is not old.
    if(!frInstance.isOldVersion(version)) {
      IControl configureButton = builder.addBottomButton("configure_settings", "Configure FusionReactor Instance", "");
      configureButton.setEventFunction("tableSubmit", new String[]{Link.reactorCommand("installWizard", "&stage=settings&iid=" + parameters.get("iid"))});
    }

    // While upgrading, close is hidden so the user leaves through "Next", which sends
    // stage=upgrade with the same iid to the InstanceManager page.
    if(upgrading.equals("true")) {
      builder.hideClose();
      IControl updateButton = builder.addBottomButton("update_instance", "Next", "");
      updateButton.setIcon(IControl.Icon.arrowRight);
      updateButton.setEventFunction("tableSubmit", new String[]{Link.reactorCommand(InstanceManager.PAGE_URL_ID, "&stage=upgrade&iid=" + parameters.get("iid"))});
    }

  }

  /**
   * Leaves the builder empty; doCommand still serialises it, so the page has no sections.
   */
  public void install(PopUpPageBuilder builder, List<Instance> instances) throws InstanceManagerException {
  }

  /**
   * Instances whose FrInstance is null get no tab and no action. Any exception from valueOf or
   * Processor.stop aborts the whole page and goes through errorPage; only a failed remove is
   * reported in the tab while the loop continues.
   */
  public void uninstall(PopUpPageBuilder builder, List<Instance> instances) throws InstanceManagerException {

    builder.setHelpLink(HelpTool.getHelp().getURL("instance.manager").toString());

    TabSectionBuilder tabSectionBuilder = builder.addTabSection("instances", "");

    List<String> completedInstances = new ArrayList<String>();

    for (Instance instance : instances) {
      if (instance.getFrInstance() != null) {
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown start
        // option; that has no InstanceManagerException in its cause chain, so errorPage rethrows
        // it.
        OptionMethod method = OptionMethod.valueOf(instance.getFrInstance().getStartOption());
        String startMethod = instance.getFrInstance().getProperty(method.toString());

        boolean isManualRestart = instance.getFrInstance().getStartOption().equalsIgnoreCase("Manual");

        TabPageBuilder tabPageBuilder = tabSectionBuilder.addTabPage(instance.getId(), instance.getServer().getDisplayType() + " " + instance.getName());

        if (!isManualRestart) {
          // The server is stopped with its configured option before its files are removed below;
          // manual instances are left running for the user to handle.
          Processor.stop(instance, OptionMethod.valueOf(instance.getFrInstance().getStartOption()), "");
        }

        tabPageBuilder.addTextSection("Please ensure the following JVM arguments are removed from the <a target='_blank' href='" + HelpTool.getHelp().getURL("instance.manager.manual.installation").toString() + "'>configuration file</a> for your server: ", " center alert alert-info");
        // Shows the instance's JVM options as code so the user can find and delete them from the
        // server's configuration.
        tabPageBuilder.addCodeSection(instance.getFrInstance().getOpts().toString(), " left alert alert-info");

        // The home path is read before remove so the error text below can still name it if removal
        // fails.
        File home = instance.getFrInstance().getHome();
        try {
          // A removal failure does not stop the loop; the error text is added to this tab and the
          // next instance is handled.
          Processor.remove(instance, null);
        } catch (InstanceManagerException ime) {
          tabPageBuilder.addTextSection("We were unable to remove all of the FusionReactor files. Please remove them manually from: " + home.getAbsolutePath() + " and restart your server.", " alert alert-error");
        }

        tabPageBuilder.addTextSection("If you would like us to remove them automatically, please go to the configuration page for the server and modify your install/uninstall/start/stop options so they are not \"Manual\" ", " center alert alert-info");
        tabPageBuilder.addTextSection("You will need to start your server manually once you click the \"Next\" button", " center alert alert-info");
      }

    }

    // Close is hidden so the user leaves through "Next", whose "nextTab" event targets the
    // InstanceManager page with "passData".
    builder.hideClose();
    IControl iControl = builder.addBottomButton("next", "Next", "");
    iControl.setEventFunction("nextTab", new String[]{Link.reactorCommand(InstanceManager.PAGE_URL_ID), "passData"});
    iControl.setIcon(IControl.Icon.arrowRight);


  }

  @Override
  protected InstanceManagerLog getLog() {
    return log;
  }

  protected String getRequiredLicenceLevel() {
    return "noLicense";
  }

  protected void bindVersion(IVersion version) {
    this.version = version;
  }

  /**
   * Clears the field only if the service being unbound is the one held, so an unbind for a
   * replaced service leaves a newer binding in place; unbindLog follows the same rule.
   */
  protected void unbindVersion(IVersion version) {
    if(this.version == version) {
      this.version = null;
    }
  }

  protected void bindLog(InstanceManagerLog log) {
    this.log = log;
  }

  protected void unbindLog(InstanceManagerLog log) {
    if(this.log == log) {
      this.log = null;
    }
  }
}
