/*
 * Runs the lifecycle of an instance on an application server: install, upgrade, uninstall, remove,
 * import, start, stop and restart, all as static methods driven by web request parameters whose
 * keys are a field name followed by the instance id. The install, upgrade, uninstall and
 * start/stop methods look up the IServerInstance for the server's type through
 * ServerInstanceTracker, match a restart or install option through ApplicationHelper, and call
 * stop, uninstall, install and start on it in a fixed order. A failed step is logged and rethrown
 * as an InstanceManagerException carrying a Continue link, which adds a skip flag such as skipStop
 * or skipStart plus the id so the next attempt passes over that step. The configuration and log
 * live in static fields filled by the component's bind callbacks, so the static methods rely on
 * the component having been activated. Changed instance records are persisted through
 * ServerCache.saveServers.
 */
package com.valbevan.fusionreactor.instancemanager.internal;

import com.valbevan.fusionreactor.config.convention.Encoder;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.instancemanager.IServerInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerLog;
import com.valbevan.fusionreactor.instancemanager.Status;
import com.valbevan.fusionreactor.instancemanager.helpers.ApplicationHelper;
import com.valbevan.fusionreactor.instancemanager.helpers.CommandExecutorHelper;
import com.valbevan.fusionreactor.instancemanager.helpers.FileHelper;
import com.valbevan.fusionreactor.instancemanager.helpers.ProcessHelper;
import com.valbevan.fusionreactor.instancemanager.internal.edcontrols.ServersHelper;
import com.valbevan.fusionreactor.instancemanager.internal.pages.InstanceManager;
import com.valbevan.fusionreactor.instancemanager.internal.option.OptionMethod;
import com.valbevan.fusionreactor.instancemanager.internal.option.install.InstallOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.install.ManualInstallOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.restart.RestartOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.restart.ServiceRestartOption;
import com.valbevan.fusionreactor.instancemanager.internal.servers.FrInstance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Instance;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.toolkit.JvmtiHelper;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Declarative-services component activated at once and needing no configuration; its activation
 * lets the bind callbacks below fill the static fields that every static method here reads.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class Processor {
  /**
   * Static so the static operations can reach it; set by bindConfig and set back to null by
   * unbindConfig. In this class only deploy reads it, for the target value and the HTTP service
   * port.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindConfig", unbind = "unbindConfig")
  private static IConfiguration configuration;

  /**
   * Receives the logger that records each failed step before it is rethrown; set by bindLog and
   * set to null by unbindLog.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindLog", unbind = "unbindLog")

  private static InstanceManagerLog log;

  /**
   * Milliseconds that remove keeps retrying the deletion of an instance folder. Read once, when
   * the class loads, from the system property fr.im.rm.timeout, with 10000 (ten seconds) as the
   * default.
   */
  private static final int INSTANCE_RM_TIMEOUT = Integer.getInteger( "fr.im.rm.timeout", 10000 );

  protected void bindConfig(IConfiguration configuration) {
    Processor.configuration = configuration;
  }

  /**
   * Unbind callback that clears the shared field when the framework withdraws the service; the
   * argument is not used.
   */
  protected void unbindConfig(IConfiguration configuration) {
    Processor.configuration = null;
  }

  /**
   * Bind callback that stores the log service in the static field used by the failure paths.
   */
  protected void bindLog(InstanceManagerLog instanceLog) {
    Processor.log = instanceLog;
  }

  /**
   * Clears the static log field when the log service goes away; the argument is not used.
   */
  protected void unbindLog(InstanceManagerLog instanceLog) {
    Processor.log = null;
  }

  /**
   * Installs or re-saves an instance in five stages: stop the server if needed, save the details
   * (5+) or deploy the files (new or older instances), install into the server, start it, then
   * offer it to the ED. Parameter keys take the instance id as a suffix, so for id 3 the method
   * reads restart3, installation3 and effectOnServer3.
   */
  public static void install(Instance instance, Map parameters, String frRootPath)
      throws InstanceManagerException {
    // Starts as true so that new and pre-5 instances are not exempt from the stop, install and
    // start steps; only a version 5+ instance can turn it off below.
    boolean needsRestart = true;

    // check to see if instance needs restarting
    // this is only fr 5+
    String restart = (String) parameters.get("restart" + instance.getId());
    // When the form omits installation, the option saved on the existing record is used, which
    // reads getFrInstance() in that case.
    String installation = (String) parameters.get("installation" + instance.getId());
    // default this is previous value
    installation = installation == null ? instance.getFrInstance().getInstallOption() : installation;
    String effectOnServer = (String) parameters.get("effectOnServer" + instance.getId());

    // Resolved before anything is changed, so an unknown server type fails before the server is
    // stopped or any file is written.
    IServerInstance serverInstance = ServerInstanceTracker.find(instance.getServer().getType());
    if(serverInstance == null) {
      throw new InstanceManagerException("Server type not found for type: " +
                                         instance.getServer().getType());
    }

    // Only an existing record with a major version above 4 can skip the restart;
    // ProcessHelper.checkForChanges decides from the submitted parameters whether anything
    // changed.
    if(instance.getFrInstance() != null && instance.getFrInstance().getMajorVersion() > 4) {
      // fr 5+
      needsRestart = ProcessHelper.checkForChanges(instance, parameters);
    }

    // The stop runs only when a restart is needed, the restart method is not Manual, skipStop for
    // this id is absent, and effectOnServer is exactly "Restart Server".
    if(needsRestart && !restart.equalsIgnoreCase(OptionMethod.Manual.getName()) &&
       !parameters.containsKey("skipStop" + instance.getId()) &&
       (effectOnServer != null && "Restart Server".equals(effectOnServer))) {
      try {
        // The service name is forwarded only when the restart method is Service, otherwise an
        // empty string is passed; stop uses it only on the path where no start option is saved
        // yet.
        String serviceName = (String) parameters.get("service_name" + instance.getId());

        stop(instance,
             OptionMethod.valueOf(restart),
             serviceName != null && restart.equals(OptionMethod.Service.getName()) ? serviceName : "");
      } catch(InstanceManagerException ime) {
        log.log(Level.WARNING,
                "Failed to stop service as part of install operation " + ime.getMessage(),
                ime);
        // Rewraps the failure with a Continue link back to the install stage carrying
        // skipStop<id>=true, so the retry goes straight past this stop.
        throw new InstanceManagerException(ime.getMessage(),
                                           "To skip this step press \"Continue\"",
                                           instance.getServer().getDisplayType()
                                           + " "
                                           + instance.getName()
                                           + " - Stop Failed",
                                           Link.reactorCommand(InstanceManager.PAGE_URL_ID,
                                                               "&stage=install&skipStop"
                                                               + instance.getId()
                                                               + "=true"));
      }
    }

    // A missing password becomes an empty string rather than null; a supplied one is kept only in
    // the PBKDF2 form produced by Encoder.
    String passwordParam = (String) parameters.get("fri_password" + instance.getId());
    String password = passwordParam == null
                      ? ""
                      : Encoder.generatePBKDF2Password(passwordParam);

    // A 5+ record only needs its settings updated; a new instance with no record yet, and any
    // older one, goes through deploy, which calls saveDetails itself and also copies the files.
    if(instance.getFrInstance() != null && instance.getFrInstance().getMajorVersion() > 4) {
      // fr 5+
      saveDetails(instance, parameters, frRootPath, password);
    }
    else {
      // fr 4
      deploy(instance, parameters, frRootPath, password);
    }

    boolean debugLibraryAvailable = true;

    // Looks two levels above frRootPath, under etc/lib, for the library named for this operating
    // system by JvmtiHelper; for example, frRootPath /a/b/c gives /a/etc/lib/<library>.
    File debugLibrary = new File(new File(frRootPath).getParentFile().getParent(),
                               "/etc/lib/" + JvmtiHelper.getJvmtiLibraryNameForOS());

    // A missing library does not stop the install; it only clears the flag passed to
    // installInstance and logs a warning.
    if(!debugLibrary.getAbsoluteFile().exists()) {
      debugLibraryAvailable = false;
      log.log(Level.WARNING, "The debug library was not found at: " + debugLibrary.getAbsolutePath());
    }

    // Built from the install option now saved on the record, which saveDetails or deploy has just
    // written from the submitted installation value. It is computed even when the install step
    // below is skipped.
    InstallOption installOption = ApplicationHelper.matchInstallMethod(instance,
                                                                       OptionMethod.valueOf(instance.getFrInstance()
                                                                                                    .getInstallOption()));

    // A Manual installation is left to the user, so installInstance is not called; skipInstall
    // comes from the Continue link of an earlier failed attempt.
    if(!installation.equalsIgnoreCase(OptionMethod.Manual.getName()) &&
       needsRestart &&
       !parameters.containsKey("skipInstall" + instance.getId())) {
      try {
        // The flag found above tells the server instance whether the debug library is available.
        serverInstance.installInstance(instance, installOption, debugLibraryAvailable);
      } catch(InstanceManagerException ime) {
        log.log(Level.WARNING,
                "Failed to install service as part of install operation " + ime.getMessage(),
                ime);
        // The Continue link sets both skipInstall and skipStart, so after a failed install the
        // retry skips the start as well.
        throw new InstanceManagerException(ime.getMessage(),
                                           "For more information on using FRAM to install instances <a href='https://docs.vendor.example/Installation/FRAM/'><strong>see the documentation.</strong></a><br />" +
                                           "To skip this step press \"Continue\"",
                                           instance.getServer().getDisplayType()
                                           + " "
                                           + instance.getName()
                                           + " - Install Failed",
                                           Link.reactorCommand(InstanceManager.PAGE_URL_ID,
                                                               "&stage=install&skipInstall"
                                                               + instance.getId()
                                                               + "=true&skipStart"
                                                               + instance.getId()
                                                               + "=true"));
      }
    }

    // Same conditions as the stop step, but restart is read from the map again through toString,
    // and skipStart is honoured instead of skipStop.
    if(needsRestart && !parameters.get("restart" + instance.getId())
                                  .toString()
                                  .equalsIgnoreCase(OptionMethod.Manual.getName()) &&
       ("Restart Server".equals(effectOnServer)) &&
       !parameters.containsKey("skipStart" + instance.getId())) {

      try {
        // start returns at once if the instance already reports RUNNING, and otherwise waits to
        // confirm the start.
        start(instance);
      } catch(InstanceManagerException ime) {
        log.log(Level.WARNING,
                "Failed to start service as part of install operation " + ime.getMessage(),
                ime);
        // The Continue link sets only skipStart, so a retry still runs any earlier steps that were
        // not skipped.
        throw new InstanceManagerException(ime.getMessage(),
                                           "For more information on using FRAM to install instances <a href='https://docs.vendor.example/Installation/FRAM/'><strong>see the documentation.</strong></a><br />" +
                                           "To skip this step press \"Continue\"",
                                           instance.getServer().getDisplayType()
                                           + " "
                                           + instance.getName()
                                           + " - Start Failed",
                                           Link.reactorCommand(InstanceManager.PAGE_URL_ID,
                                                               "&stage=install&skipStart"
                                                               + instance.getId()
                                                               + "=true"));
      } finally {
        // In the finally block, so when ed_add is "true" the instance is offered to the ED whether
        // or not the start succeeded, before any start failure propagates.
        if(Boolean.valueOf((String) parameters.get("ed_add" + instance.getId()))) {
          if(password == null) {
            addED((FrInstance) instance.getFrInstance(), "");
          }
          else {
            // Only the text after the last colon of the encoded password is passed on; for
            // example, an encoded value a:b:c sends c, and a value without a colon is sent whole.
            String[] split = password.split(":");
            addED((FrInstance) instance.getFrInstance(), split[split.length - 1]);
          }
        }
      }
    }
  }

  /**
   * Upgrades an installed instance in place. It stops the server and uninstalls the old hook using
   * the saved options, replaces the jar and debug library in the instance home, deletes its osgi
   * and plugins folders, records the new version, reinstalls, and starts again if asked. An
   * existing FrInstance is required; frRootPath is a File whose parent holds etc/lib.
   */
  public static void upgrade(Instance instance, Map parameters, File frRootPath)
      throws InstanceManagerException {
    FrInstance frInstance = (FrInstance) instance.getFrInstance();
    String serviceName = frInstance.getProperty("service_name");
    // Only the exact text "Restart Server" leads to the final start; the stop step below does not
    // depend on this value.
    String restart = (String) parameters.get("effectOnServer" + instance.getId());
    boolean restartNeeded;
    if(restart != null && restart.equals("Restart Server")) {
      restartNeeded = true;
    }
    else {
      restartNeeded = false;
    }

    // Not checked for null here, unlike install and uninstall.
    IServerInstance serverInstance = ServerInstanceTracker.find(instance.getServer().getType());
    // Stop and uninstall run together only when a start option is saved, it is not Manual, and
    // skipStop is absent; a Manual start option skips both.
    if(frInstance.getStartOption() != null &&
       !parameters.containsKey("skipStop" + instance.getId()) &&
       !frInstance.getStartOption().equals(OptionMethod.Manual.getName())) {
      try {
        // The restart option comes from the start option saved on the record, not from the
        // request.
        RestartOption restartOption = ApplicationHelper.matchRestartMethod(instance,
                                                                           OptionMethod.valueOf(
                                                                               frInstance.getStartOption()));
        // A ServiceRestartOption must be given the service name saved on the record before it is
        // used; other option types need nothing extra.
        if(restartOption instanceof ServiceRestartOption) {
          ServiceRestartOption serviceRestartOption = (ServiceRestartOption) restartOption;
          serviceRestartOption.setServiceName(serviceName);
        }
        serverInstance.stopInstance(instance, restartOption);
      } catch(InstanceManagerException ime) {
        log.log(Level.WARNING,
                "Failed to stop service as part of upgrade operation " + ime.getMessage(),
                ime);
        throw new InstanceManagerException(ime.getMessage(),
                                           "To skip this step press \"Continue\"",
                                           instance.getServer().getDisplayType()
                                           + " "
                                           + instance.getName()
                                           + " - Stop Failed",
                                           Link.reactorCommand(InstanceManager.PAGE_URL_ID,
                                                               "&stage=upgrade&skipStop"
                                                               + instance.getId()
                                                               + "=true"));
      }

      // Uninstall uses the install option saved before the upgrade, so the old configuration is
      // undone with the information that created it.
      try {
        // uninstall old version now using old information
        serverInstance.uninstallInstance(instance,
                                         ApplicationHelper.matchInstallMethod(instance,
                                                                              OptionMethod.valueOf(
                                                                                  frInstance.getInstallOption())));
      } catch(InstanceManagerException ime) {
        log.log(Level.WARNING, "Failed to uninstall old version " + ime.getMessage(), ime);
        throw new InstanceManagerException(ime.getMessage(),
                                           "To skip this step press \"Continue\"",
                                           instance.getServer().getDisplayType()
                                           + " "
                                           + instance.getName()
                                           + " - Uninstall Failed",
                                           Link.reactorCommand(InstanceManager.PAGE_URL_ID,
                                                               "&stage=upgrade&skipStop"
                                                               + instance.getId()
                                                               + "=true"));
      }
    }

    // The whole file replacement is one step controlled by skipUpgrade; any failure inside it, the
    // nested install included, reaches the generic handler below and is reported as Upgrade
    // Failed.
    if(!parameters.containsKey("skipUpgrade" + instance.getId())) {
      try {

        // remove old version
        serverInstance.removeOldVersion(instance);

        boolean debugLibraryAvailable = true;

        // The new jar is taken from etc/lib under frRootPath's parent and copied over the one in
        // the instance home.
        File frJar = new File(frRootPath.getParent(), "/etc/lib/fusionreactor.jar");
        FileHelper.copy(frJar,
                        new File(instance.getFrInstance().getHome(), "fusionreactor.jar"),
                        true);

        // copy the JVMTI library only where it is supported
        if(JvmtiHelper.isJvmtiLibrarySupported()) {
          // Unlike install, the library is looked for in the same etc/lib directory as the jar,
          // under frRootPath's parent.
          File debugLibrary = new File(frRootPath.getParentFile(),
                                     "/etc/lib/" + JvmtiHelper.getJvmtiLibraryNameForOS());

          // When the library is missing, a warning is logged and false is later passed to
          // installInstance so it is told the library is unavailable.
          if(debugLibrary.getAbsoluteFile().exists()) {
            FileHelper.copy(debugLibrary,
                            new File(instance.getFrInstance().getHome(),
                                     JvmtiHelper.getJvmtiLibraryNameForOS()),
                            true);
          }
          else {
            log.log(Level.WARNING, "The debug library was not found at: " + debugLibrary.getAbsolutePath());
            debugLibraryAvailable = false;
          }
        }

        // Both folders must be deleted before the version is recorded; if either delete fails, the
        // IOException aborts the upgrade at this point.
        File osgiDir = new File(instance.getFrInstance().getHome(), "osgi");
        if(!FileHelper.deleteDirectory(osgiDir)) {
          throw new IOException("Cannot delete " + osgiDir.getAbsolutePath());
        }
        File pluginDir = new File(instance.getFrInstance().getHome(), "plugins");
        if(!FileHelper.deleteDirectory(pluginDir)) {
          throw new IOException("Cannot delete " + pluginDir.getAbsolutePath());
        }

        // update version info
        ((FrInstance) instance.getFrInstance()).setVersion(ProcessHelper.getVersionFromJar(frJar));
        ServerCache.saveServers();

        // Reinstalls with the same saved install option that was used for the uninstall above.
        try {
          // install new version
          serverInstance.installInstance(instance,
                                         ApplicationHelper.matchInstallMethod(instance,
                                                                              OptionMethod.valueOf(
                                                                                  frInstance.getInstallOption())),
                                         debugLibraryAvailable);
        } catch(InstanceManagerException ime) {
          log.log(Level.WARNING, "Failed to install new version " + ime.getMessage(), ime);
          // This rich exception is caught again by the outer catch, so the caller sees only its
          // message under Upgrade Failed.
          throw new InstanceManagerException(ime.getMessage(),
                                             "To skip this step press \"Continue\"",
                                             instance.getServer().getDisplayType()
                                             + " "
                                             + instance.getName()
                                             + " - Install Failed",
                                             Link.reactorCommand(InstanceManager.PAGE_URL_ID,
                                                                 "&stage=upgrade&skipStop"
                                                                 + instance.getId()
                                                                 + "=true"));
        }
      } catch(Exception e) {
        log.log(Level.WARNING, "upgrade failed", e);
        // Any failure becomes an Upgrade Failed error whose Continue link sets skipUpgrade, so a
        // retry skips the file replacement.
        throw new InstanceManagerException(e.getMessage(),
                                           "Could not complete the upgrade. Please complete the upgrade manually",
                                           instance.getServer().getDisplayType()
                                           + " "
                                           + instance.getName()
                                           + " - Upgrade Failed",
                                           Link.reactorCommand(InstanceManager.PAGE_URL_ID,
                                                               "&stage=upgrade&skipUpgrade"
                                                               + instance.getId()
                                                               + "=true"));
      }
    }

    // Starts only when "Restart Server" was requested, a non-Manual start option is saved and
    // skipStart is absent; the option is matched again instead of reusing the one from the stop
    // step.
    if(restartNeeded &&
       frInstance.getStartOption() != null &&
       !parameters.containsKey("skipStart" + instance.getId()) &&
       !frInstance.getStartOption().equals(OptionMethod.Manual.getName())) {
      try {

        RestartOption restartOption = ApplicationHelper.matchRestartMethod(instance,
                                                                           OptionMethod.valueOf(
                                                                               frInstance.getStartOption()));
        if(restartOption instanceof ServiceRestartOption) {
          ServiceRestartOption serviceRestartOption = (ServiceRestartOption) restartOption;
          serviceRestartOption.setServiceName(serviceName);
        }
        serverInstance.startInstance(instance, restartOption);
      } catch(InstanceManagerException ime) {
        log.log(Level.WARNING,
                "Failed to start service as part of upgrade operation " + ime.getMessage(),
                ime);
        throw new InstanceManagerException(ime.getMessage(),
                                           "To skip this step press \"Continue\"",
                                           instance.getServer().getDisplayType()
                                           + " "
                                           + instance.getName()
                                           + " - Start Failed",
                                           Link.reactorCommand(InstanceManager.PAGE_URL_ID,
                                                               "&stage=upgrade&skipStart"
                                                               + instance.getId()
                                                               + "=true"));
      }
    }
  }

  /**
   * Creates or updates the stored record of an instance from the submitted parameters and persists
   * it; it copies no jar files. A new instance gets its folder and password file, and an existing
   * one has its folder renamed when the name changes.
   */
  public static void saveDetails(Instance instance, Map parameters, String framPath, String password)
      throws InstanceManagerException {
    // The path's parent is the instance directory and its grandparent the root; for example,
    // framPath /r/i/x gives instanceDir /r/i, frRoot /r and the jar /r/etc/lib/fusionreactor.jar.
    File framDir = new File(framPath);
    File instanceDir = framDir.getParentFile();
    File frRoot = instanceDir.getParentFile();
    File frJar = new File(frRoot, "/etc/lib/fusionreactor.jar");

    // Name and cloud group keep their current values only when the key is absent; a key that is
    // present, whatever its value, replaces them.
    String name = parameters.containsKey("fri_name" + instance.getId())
                  ? (String) parameters.get("fri_name" + instance.getId())
                  : instance.getFrInstance().getName();
    String cloudGroup = parameters.containsKey("fri_cloud_group" + instance.getId())
                        ? (String) parameters.get("fri_cloud_group" + instance.getId())
                        : instance.getFrInstance().getCloudGroup();
    // These values are taken as sent and are null when absent; only installation falls back to the
    // saved value.
    String port = (String) parameters.get("fri_port" + instance.getId());
    String address = (String) parameters.get("fri_address" + instance.getId());

    // Boolean.valueOf gives true only for the text "true", ignoring case, so a missing key means
    // false.
    boolean j2eeActive = Boolean.valueOf((String) parameters.get("j2ee_active" + instance.getId()));
    boolean listenAll = Boolean.valueOf((String) parameters.get("fri_listen_all" + instance.getId()));

    String installation = (String) parameters.get("installation" + instance.getId());
    // default this is previous value
    installation = installation == null ? instance.getFrInstance().getInstallOption() : installation;
    String restart = (String) parameters.get("restart" + instance.getId());
    String serviceName = (String) parameters.get("service_name" + instance.getId());
    String configFile = (String) parameters.get("config_file" + instance.getId());
    String user = (String) parameters.get("fri_user" + instance.getId());
    String group = (String) parameters.get("fri_group" + instance.getId());

    // Rejects any name that resolves outside the instance directory, such as one containing "..",
    // before any folder is created or renamed.
    if(name != null && !isInsideFolder(instanceDir, new File(instanceDir, name))) {
      throw new InstanceManagerException("Invalid instance name");
    }

    // A new instance must not reuse the name of an existing folder; existing instances skip this
    // check because their folder is renamed below.
    FrInstance existingFrInstance = (FrInstance) instance.getFrInstance();
    if(existingFrInstance == null) {
      File newInstanceDir = new File(instanceDir, name);
      if(newInstanceDir.exists()) {
        throw new InstanceManagerException("Instance name "
                                           + name
                                           + " already exists");
      }
    }
    // A new instance takes its version from the bundled jar, while an existing one keeps the
    // version it already has; the returned record is the one configured below.
    FrInstance frInstance = (FrInstance) instance.setFrInstance(port,
                                                                address,
                                                                name,
                                                                cloudGroup,
                                                                existingFrInstance == null
                                                                ? ProcessHelper.getVersionFromJar(
                                                                    frJar)
                                                                : existingFrInstance.getVersion(),
                                                                installation,
                                                                restart);

    // The folder is created only for a new instance; on a re-deploy the existing files are left in
    // place.
    File instanceFolder = frInstance.getHome();
    if(existingFrInstance == null) {
      // new install, else -- in re-deploy step so ignore
      instanceFolder.mkdir();
      if(password != null) {
        File passWordFile = new File(instanceFolder, "/fusionreactor.password");
        try {
          FileHelper.writeFile(passWordFile, "password=" + password);
        } catch(InstanceManagerException e) {
          log.log(Level.WARNING, "Failed to write to password file ", e);
          // A failed write is reported with a message telling the user they will be asked for the
          // password on first start.
          throw new InstanceManagerException(
              "Unable to set password on remote instance, you will be asked for password on first start up.<br />WARNING: You will NOT be able to access this instance from the external webserver until the password is set.");
        }
      }
    }
    else {
      // reinstalling an instance
      File existingInstanceFolder = existingFrInstance.getHome();
      // A rename is tried only when the folder path changed. If it fails, the previous record and
      // its properties are put back, so the record still points at the folder that holds the
      // files, and the error is raised.
      if(!existingInstanceFolder.equals(instanceFolder) && !existingInstanceFolder.renameTo(instanceFolder)) {
        // the files stay in the old folder, so the instance keeps its old settings
        instance.setFrInstance(existingFrInstance);
        ((FrInstance) instance.getFrInstance()).getProperties().putAll(existingFrInstance.getProperties());
        throw new InstanceManagerException("Unable to rename the instance folder " + existingInstanceFolder + " to " + instanceFolder);
      }
    }

    // Applied to the new record after the folder step, so a failed rename leaves the old settings
    // untouched.
    frInstance.setListenAll(listenAll);
    frInstance.setInstallOption(installation);

    // With no config_file in the request, the path stored on the previous record is carried over
    // to the new one.
    if(configFile == null &&
       existingFrInstance != null &&
       existingFrInstance.getProperty("config_file") != null) {
      configFile = existingFrInstance.getProperty("config_file");
    }

    if(configFile != null) {
      frInstance.setProperty("config_file", configFile);
    }

    frInstance.setStartOption(restart);

    // The service name is stored only when the restart or the install method is Service; restart
    // is read without a null check here.
    if(serviceName != null &&
       (restart.equals(OptionMethod.Service.getName()) ||
        installation.equals(OptionMethod.Service.getName()))) {
      frInstance.setProperty("service_name", serviceName);
    }

    // User and group are stored only as a pair; deploy uses the request values for chown.
    if(user != null && group != null) {
      frInstance.setProperty("fri_user", user);
      frInstance.setProperty("fri_group", group);
    }

    // Unless ed_add is "true", every save takes the instance off the ED, and that step also shows
    // a success message.
    if(!Boolean.valueOf((String) parameters.get("ed_add" + instance.getId()))) {
      removeED(frInstance);
    }

    // The j2ee_active flag sets the external flag; a missing key sets it to false.
    frInstance.setExternal(j2eeActive);

    // Persists every instance, including this updated record.
    ServerCache.saveServers();
  }

  /**
   * Saves the instance details, then writes the target file, copies the jar and, where JVMTI is
   * supported, the debug library into the instance folder, and finally hands the folder to the
   * requested user and group.
   */
  public static void deploy(Instance instance, Map parameters, String frRootPath, String password)
      throws InstanceManagerException {
    // The root is two levels above frRootPath; for example, /r/i/x gives /r, so the jar is
    // /r/etc/lib/fusionreactor.jar.
    File frRoot = new File(frRootPath).getParentFile().getParentFile();
    File frJar = new File(frRoot, "/etc/lib/fusionreactor.jar");
    String id = instance.getId();

    // Must run first: it creates the instance folder and the record whose home the steps below
    // write into.
    saveDetails(instance, parameters, frRootPath, password);
    File instanceFolder = instance.getFrInstance().getHome();

    // set FRAM target
    File fram_targetFile = new File(instanceFolder, "/fusionreactor.fram_target");
    try {
      // Every ":digits" run in the configured target is replaced with the HTTP service port; for
      // example, host:8087 with port 8088 becomes host:8088.
      String fram_target = configuration.getStringValue("fram.target")
                                        .replaceAll(":(\\d+)",
                                                    ":" +
                                                    configuration.getStringValue(
                                                        "org.osgi.service.http.port"));
      FileHelper.writeFile(fram_targetFile, "fram_target=" + fram_target);
    } catch(InstanceManagerException e) {
      log.log(Level.WARNING,
              "Unable to set FRAM target, this will need to be set in the instance " +
              e.getMessage(),
              e);
      // The logged detail is dropped and the caller gets only the generic message.
      throw new InstanceManagerException(
          "Unable to set FRAM target, this will need to be set in the instance");
    }

    try {

      // The return values are not used; the copy below proceeds regardless.
      instanceFolder.setReadable(true);
      instanceFolder.setWritable(true);

      // Overwrites any jar already in the instance folder.
      FileHelper.copy(frJar, new File(instanceFolder, "/fusionreactor.jar"), true);

      // The library is copied only on platforms JvmtiHelper reports as supported; a missing file
      // there only logs a warning.
      if(JvmtiHelper.isJvmtiLibrarySupported()) {
        File debugLibrary = new File(frRoot, "/etc/lib/" + JvmtiHelper.getJvmtiLibraryNameForOS());
        if(debugLibrary.getAbsoluteFile().exists()) {
          FileHelper.copy(debugLibrary,
                          new File(instanceFolder, "/" + JvmtiHelper.getJvmtiLibraryNameForOS()),
                          true);
        }
        else {
          IMLog.warn("Could not find debug library at the following location for deploy step: "+ debugLibrary.getAbsolutePath());
        }
      }

      // once files are in place give the requested user and group ownership of the instance folder
      if(parameters.containsKey("fri_user" + id)) {
        // Runs only when fri_user was sent: chown -R gives user:group ownership of the whole
        // folder, then chmod -R 775 grants owner and group full access and others read and
        // execute.
        CommandExecutorHelper.execute(new File("chown"),
                                      new String[]{ "-R",
                                                    parameters.get("fri_user" + id)
                                                    + ":"
                                                    + parameters.get("fri_group" + id),
                                                    instanceFolder.getAbsolutePath() },
                                      false);
        CommandExecutorHelper.execute(new File("chmod"),
                                      new String[]{ "-R",
                                                    "775",
                                                    instanceFolder.getAbsolutePath() },
                                      false);
      }
    } catch(InstanceManagerException e) {
      // Copy and command failures become one "Deployment of the jar has failed" error; an
      // interrupted command is only logged, and deploy then returns normally.
      log.log(Level.WARNING, "Deployment of the jar has failed" + e.getMessage(), e);
      throw new InstanceManagerException("Deployment of the jar has failed. " + e.getMessage());
    } catch(InterruptedException e) {
      IMLog.error("Error in command execution", e);
    }
  }

  /**
   * Starts the server through its saved start option unless it already reports RUNNING, then waits
   * for confirmation. If the start cannot be confirmed, the error text depends on whether the
   * install option is Manual.
   */
  public static void start(Instance instance) throws InstanceManagerException {

    IServerInstance serverInstance = ServerInstanceTracker.find(instance.getServer().getType());
    FrInstance frInstance = (FrInstance) instance.getFrInstance();
    String option = frInstance.getStartOption();
    // Returns without doing anything when the server is already running, so calling start twice is
    // harmless.
    if(ApplicationHelper.isRunning(frInstance) == Status.RUNNING) {
      return;
    }
    // Old-version cleanup runs before each start that goes ahead, as it also does in restart.
    serverInstance.removeOldVersion(instance);
    // The service name is looked up only for the Service start option; for other options it stays
    // null.
    String serviceName = null;
    if(frInstance.getStartOption().equals(OptionMethod.Service.getName())) {
      serviceName = frInstance.getProperty("service_name");
    }

    RestartOption restartOption = ApplicationHelper.matchRestartMethod(instance,
                                                                       OptionMethod.valueOf(
                                                                           option));
    if(restartOption instanceof ServiceRestartOption) {
      ServiceRestartOption serviceRestartOption = (ServiceRestartOption) restartOption;
      serviceRestartOption.setServiceName(serviceName);
    }

    serverInstance.startInstance(instance, restartOption);
    // startInstance returning is not enough; anything other than RUNNING from isRunningWait counts
    // as a failed start.
    if(ApplicationHelper.isRunningWait(frInstance) != Status.RUNNING) {
      InstallOption installOption = ApplicationHelper.matchInstallMethod(instance,
                                                                         OptionMethod.valueOf(
                                                                             frInstance.getInstallOption()));
      // With a Manual install the server may be up without the agent argument, so the message
      // points at -javaagent instead of permissions.
      if(installOption instanceof ManualInstallOption) {
        throw new InstanceManagerException("Your server may have started, but we were unable to verify that FusionReactor is running. Please check the configuration of your application server. Did you forget to install the <em>-javaagent</em>?<br />" +
                                           "Please ensure that the user running your application server and FRAM both have read and write access to the FusionReactor instance folder at {FusionReactor directory}/instance/{instance name}<br />" +
                                           "FRAM must also have the permissions to configure and start your server.",
                                           "Please check that you have the correct permissions to start this server and that nothing is already running on the servers address.",
                                           "Start Failed");
      }
      throw new InstanceManagerException("<strong>We are unable to start the server.</strong><br /><br />" +
                                         "This may be due to a permissions issue. <br />" +
                                         "Please ensure that the user of your server and FRAM both have read and write access to the FusionReactor instance folder at {FusionReactor directory}/instance/{instance name}<br />" +
                                         "FRAM must also have the permissions to configure and start your server.",
                                         "Please check that you have the correct permissions to start this server and that nothing is already running on the servers address.",
                                         "Start Failed");
    }
  }

  /**
   * Chooses between saved and supplied settings: a record with a start option stops through
   * stop(Instance), while a server without one uses the given method and service name, as install
   * does on a first deployment.
   */
  public static void stop(Instance instance, OptionMethod method, String serviceName)
      throws InstanceManagerException {
    if(instance.getFrInstance() != null && instance.getFrInstance().getStartOption() != null) {
      //FR is installed so we can use it as normal
      stop(instance);
    }
    else {
      //FR isn't installed so we may have to match restart methods
      IServerInstance serverInstance = ServerInstanceTracker.find(instance.getServer().getType());
      // The service name is applied only if the matched option is a ServiceRestartOption.
      RestartOption matchingOpt = ApplicationHelper.matchRestartMethod(instance, method);
      if(matchingOpt instanceof ServiceRestartOption) {
        ServiceRestartOption serviceRestartOption = (ServiceRestartOption) matchingOpt;
        serviceRestartOption.setServiceName(serviceName);
      }
      serverInstance.stopInstance(instance, matchingOpt);
    }
  }

  /**
   * Stops through the saved start option, returns at once if already STOPPED, and fails unless
   * isStoppedWait then reports STOPPED.
   */
  public static void stop(Instance instance) throws InstanceManagerException {
    IServerInstance serverInstance = ServerInstanceTracker.find(instance.getServer().getType());
    FrInstance frInstance = (FrInstance) instance.getFrInstance();
    String option = frInstance.getStartOption();
    if(ApplicationHelper.isRunning(frInstance) == Status.STOPPED) {
      return;
    }
    // As in start, the service name is read only for the Service start option.
    String serviceName = null;
    if(frInstance.getStartOption().equals(OptionMethod.Service.getName())) {
      serviceName = frInstance.getProperty("service_name");
    }
    RestartOption restartOption = ApplicationHelper.matchRestartMethod(instance,
                                                                       OptionMethod.valueOf(
                                                                           option));
    if(restartOption instanceof ServiceRestartOption) {
      ServiceRestartOption serviceRestartOption = (ServiceRestartOption) restartOption;
      serviceRestartOption.setServiceName(serviceName);
    }
    serverInstance.stopInstance(instance, restartOption);
    // A server that has not reached STOPPED when the wait ends is reported as a failed stop even
    // though stopInstance returned.
    if(ApplicationHelper.isStoppedWait(frInstance) != Status.STOPPED) {
      throw new InstanceManagerException("<strong>We are unable to stop the server.</strong><br /><br />" +
                                         "This may be due to a permissions issue. <br />" +
                                         "Please ensure that the user running your application server and FRAM both have read and write access to the FusionReactor instance folder at {FusionReactor directory}/instance/{instance name}<br />" +
                                         "FRAM must also have the permissions to configure and start your server.",
                                         "Please check that you have the correct permissions to stop this server and that nothing is already running on the servers address before you stop again.",
                                         "Stop Failed");
    }
  }

  /**
   * Stop and then start an instance
   *
   * @param instance The {@link Instance} to restart
   * @throws InstanceManagerException thrown if there is an issue with the restart
   */
  public static void restart(Instance instance) throws InstanceManagerException {

    // Stop and start each use a separately matched RestartOption. The start runs only after
    // isStoppedWait confirms STOPPED, and a final isRunningWait check confirms the start.
    IServerInstance serverInstance = ServerInstanceTracker.find(instance.getServer().getType());
    FrInstance frInstance = (FrInstance) instance.getFrInstance();
    String option = frInstance.getStartOption();

    // Read whatever the start option is, but only a ServiceRestartOption uses it.
    String serviceName = frInstance.getProperty("service_name");

    try {
      RestartOption restartOption = ApplicationHelper.matchRestartMethod(instance,
                                                                         OptionMethod.valueOf(
                                                                             option));
      if(restartOption instanceof ServiceRestartOption) {
        ServiceRestartOption serviceRestartOption = (ServiceRestartOption) restartOption;
        serviceRestartOption.setServiceName(serviceName);
      }
      serverInstance.stopInstance(instance, restartOption);
    } catch(InstanceManagerException ime) {
      log.log(Level.WARNING, "stop failed " + ime.getMessage(), ime);
      // The Continue link goes to the start stage for this instance id, so the user can try a
      // start without another stop.
      throw new InstanceManagerException(ime.getMessage(),
                                         "To try and start your server press \"Continue\"",
                                         instance.getServer().getDisplayType()
                                         + " "
                                         + instance.getName()
                                         + " - Stop Failed",
                                         Link.reactorCommand(InstanceManager.PAGE_URL_ID,
                                                             "&stage=start&iid=" + instance.getId()));
    }
    try {
      // If the server has not stopped in time it is not started; the exception thrown for that
      // case is caught just below and reported as Start Failed.
      if(ApplicationHelper.isStoppedWait(instance.getFrInstance()) == Status.STOPPED) {
        // Old-version cleanup runs only once the stop is confirmed, right before the start.
        serverInstance.removeOldVersion(instance);
        RestartOption restartOption = ApplicationHelper.matchRestartMethod(instance,
                                                                           OptionMethod.valueOf(
                                                                               option));
        if(restartOption instanceof ServiceRestartOption) {
          ServiceRestartOption serviceRestartOption = (ServiceRestartOption) restartOption;
          serviceRestartOption.setServiceName(serviceName);
        }
        serverInstance.startInstance(instance, restartOption);
      }
      else {
        throw new InstanceManagerException("<strong>We are unable to stop the server.</strong><br /><br />" +
                                           "The server did not stop in time, so it was not started again.");
      }
    } catch(InstanceManagerException ime) {
      log.log(Level.WARNING, "start failed " + ime.getMessage(), ime);
      throw new InstanceManagerException(ime.getMessage(),
                                         "Please check that you have the correct permissions to start this server.<br />" +
                                         "Please ensure that the user running your application server and FRAM both have read and write access to the FusionReactor instance folder at {FusionReactor directory}/instance/{instance name}<br />" +
                                         "FRAM must also have the permissions to configure and start your server.",
                                         instance.getServer().getDisplayType()
                                         + " "
                                         + instance.getName()
                                         + " - Start Failed");
    }
    // Reached only when startInstance returned; the start still counts as failed unless the server
    // reports RUNNING.
    if(ApplicationHelper.isRunningWait(frInstance) != Status.RUNNING) {
      throw new InstanceManagerException("<strong>We are unable to start the server.</strong><br /><br />" +
                                         "This may be due to a permissions issue. <br />" +
                                         "Please ensure that the user running your application server and FRAM both have read and write access to the FusionReactor instance folder at {FusionReactor directory}/instance/{instance name}<br />" +
                                         "FRAM must also have the permissions to configure and start your server.",
                                         "Please check that you have the correct permissions to start this server and that nothing is already running on the servers address. <br />",
                                         "Start Failed");
    }
  }


  /**
   * Stops the server if needed, removes the instance from the ED and the old version, uninstalls
   * it from the server configuration, deletes its files through remove, and starts the server
   * again when "Restart Server" was chosen. Needs an existing record with start and install
   * options, because both are parsed by OptionMethod.valueOf right away.
   */
  public static void uninstall(Instance instance, Map parameters)
      throws InstanceManagerException {

    FrInstance frInstance = (FrInstance) instance.getFrInstance();
    OptionMethod restartMethod = OptionMethod.valueOf(frInstance.getStartOption());
    OptionMethod installMethod = OptionMethod.valueOf(frInstance.getInstallOption());

    String serviceName = frInstance.getProperty("service_name");

    // Only the exact text "Restart Server" enables the final start; any other value or a missing
    // key leaves the server as the earlier steps left it.
    String restart = (String) parameters.get("effectOnServer" + instance.getId());
    boolean restartNeeded;
    if(restart != null && restart.equals("Restart Server")) {
      restartNeeded = true;
    }
    else {
      restartNeeded = false;
    }

    // The stop is skipped for a Manual restart method, when skipStop is set, or when the instance
    // already reports STOPPED.
    if(!restartMethod.toString().equalsIgnoreCase(OptionMethod.Manual.getName()) &&
       !parameters.containsKey("skipStop" + instance.getId()) &&
       ApplicationHelper.isRunning(frInstance) != Status.STOPPED) {
      try {
        stop(instance);
      } catch(InstanceManagerException ime) {
        log.log(Level.WARNING, "uninstall failed " + ime.getMessage(), ime);
        throw new InstanceManagerException(ime.getMessage(),
                                           "To skip this step press \"Continue\"",
                                           instance.getServer().getDisplayType()
                                           + " "
                                           + instance.getName()
                                           + " - Stop Failed",
                                           Link.reactorCommand(InstanceManager.PAGE_URL_ID,
                                                               "&stage=uninstall&skipStop"
                                                               + instance.getId()
                                                               + "=true"));
      }
    }

    // Checked only after the stop, because stop looks up the server instance on its own.
    IServerInstance serverInstance = ServerInstanceTracker.find(instance.getServer().getType());
    if(serverInstance == null) {
      throw new InstanceManagerException("Server type not found for type: " +
                                         instance.getServer().getType());
    }

    // Taken off the ED before the files go; remove later tries again and ignores any failure
    // there.
    ServersHelper.removeFromEd(frInstance);
    serverInstance.removeOldVersion(frInstance.getInstance());

    // uninstall old version now using old info
    if(!parameters.containsKey("skipUninstall" + instance.getId()) &&
       instance.getServer().getServerRoot().exists() &&
       !instance.getFrInstance().getInstallOption().equals(OptionMethod.Manual.getName())) {
      try {
        serverInstance.uninstallInstance(instance,
                                         ApplicationHelper.matchInstallMethod(instance,
                                                                              installMethod));
      } catch(InstanceManagerException ime) {
        log.log(Level.WARNING, "uninstall failed " + ime.getMessage(), ime);
        throw new InstanceManagerException(ime.getMessage(),
                                           "To skip this step press \"Continue\"",
                                           instance.getServer().getDisplayType()
                                           + " "
                                           + instance.getName()
                                           + " - Uninstall Failed",
                                           Link.reactorCommand(InstanceManager.PAGE_URL_ID,
                                                               "&stage=uninstall&skipUninstall"
                                                               + instance.getId()
                                                               + "=true"));
      }
    }
    // remove deletes the files and clears the record; the local frInstance still refers to the old
    // record, so the start step below can read its start option.
    remove(instance, parameters);

    // Same start conditions as at the end of upgrade, checked against the record read before
    // removal.
    if(restartNeeded &&
       frInstance.getStartOption() != null &&
       !parameters.containsKey("skipStart" + instance.getId()) &&
       !frInstance.getStartOption().equals(OptionMethod.Manual.getName())) {
      try {

        RestartOption restartOption = ApplicationHelper.matchRestartMethod(instance,
                                                                           OptionMethod.valueOf(
                                                                               frInstance.getStartOption()));
        if(restartOption instanceof ServiceRestartOption) {
          ServiceRestartOption serviceRestartOption = (ServiceRestartOption) restartOption;
          serviceRestartOption.setServiceName(serviceName);
        }
        serverInstance.startInstance(instance, restartOption);
      } catch(InstanceManagerException ime) {
        log.log(Level.WARNING,
                "Failed to start service as part of uninstall operation " + ime.getMessage(),
                ime);
        throw new InstanceManagerException(ime.getMessage(),
                                           "To skip this step press \"Continue\"",
                                           instance.getServer().getDisplayType()
                                           + " "
                                           + instance.getName()
                                           + " - Start Failed",
                                           Link.reactorCommand(InstanceManager.PAGE_URL_ID,
                                                               "&stage=uninstall&skipStart"
                                                               + instance.getId()
                                                               + "=true"));
      }
    }
  }

  /**
   * Remove an instance's files
   *
   * @param instance   The {@link Instance} to remove
   * @param parameters Web request parameters
   * @throws InstanceManagerException thrown if there is an issue with the remove operation
   */
  public static void remove(Instance instance, Map parameters) throws InstanceManagerException {
    // The folder deletion is skipped when there is no home; the ED removal, clearing and saving
    // below still run.
    if(instance.getFrInstance().getHome() != null) {
      File home = instance.getFrInstance().getHome();
      if(home.exists()) {
        // Deletion is retried in a tight loop until it succeeds or the INSTANCE_RM_TIMEOUT
        // deadline passes; with the 10000 default, a folder that still cannot be deleted after ten
        // seconds makes the method give up.
        long timeout = System.currentTimeMillis() + INSTANCE_RM_TIMEOUT;
        boolean deleted = false;
        while(!deleted) {
          deleted = FileHelper.deleteDirectory(home);

          if(!deleted) {
            if(System.currentTimeMillis() >= timeout) {
              // The record is cleared even on this failure, so the instance no longer shows as
              // installed while its files wait to be removed by hand.
              instance.clearFRInstance();
              throw new InstanceManagerException("We were unable to remove all of the FusionReactor files.",
                                                 "Please remove them manually from: " +
                                                 home +
                                                 " and restart your server.",
                                                 "Problem Encountered");
            }
          }
        }
      }
      // Instances older than version 5 also go through removeOldVersion; this check does not
      // depend on whether the folder existed.
      if(instance.getFrInstance().getMajorVersion() < 5) {
        IServerInstance serverInstance = ServerInstanceTracker.find(instance.getServer()
                                                                            .getType());
        serverInstance.removeOldVersion(instance.getFrInstance().getInstance());
      }
    }

    // An ED removal failure is ignored so the record is still cleared and saved.
    try {
      removeED((FrInstance) instance.getFrInstance());
    } catch(Exception e) {
      // Do nothing. We might not be able to remove it from the ED at this point.
    }
    // Cleared and saved last, after the files and the ED entry have been handled.
    instance.clearFRInstance();
    ServerCache.saveServers();
  }

  /**
   * Imports a servers instance info.
   * @param instance the {@link Instance} to import
   * @param parameters the request parameters
   * @param frRootPath the full path of the instance in FusionReactor
   * @throws InstanceManagerException thrown if there is an issue importing
   */
  public static void importFRInstance(Instance instance,
                                      Map parameters,
                                      String frRootPath) throws InstanceManagerException {

    // Import adopts a server already set up by hand: its record is rebuilt from the -javaagent
    // argument found in its configuration file.
    String address = null;
    String name = null;
    String installation = null;
    String restart = null;
    String portNo = null;
    Matcher addressMatcher = null;
    String args = null;

    // An instance that already has a record is left as it is.
    if(instance.getFrInstance() != null) {
      return;
    }
    // Any failure other than InstanceManagerException, such as a regex group read after a failed
    // find or a split with no "address=", becomes the generic JVM-arguments import error below.
    try {
    // Reads the configuration file that the Config install option points to; if that file does not
    // exist, nothing is imported and no error is raised.
    File configFile =
        new File(ApplicationHelper.matchInstallMethod(instance, OptionMethod.Config).getPath());
    if(configFile.exists()) {
      String content = FileHelper.readFile(configFile);
      // Captures the -javaagent argument through fusionreactor.jar and the characters after it up
      // to a quote or whitespace; for example,
      // -javaagent:/x/fusionreactor.jar=name=app1,address=8088 is taken whole.
      Pattern pattern = Pattern.compile("-javaagent:.*fusionreactor\\.jar([^\\\"\\s])*");
      Matcher matcher = pattern.matcher(content);
      // The find result is not checked; if nothing matched, group() throws and the generic catch
      // turns it into the import error.
      matcher.find();
      args = matcher.group();
      // The name is the text after name= up to the next comma, app1 in the example above.
      Matcher nameMatcher = Pattern.compile("(?<=name=)[^,]*").matcher(args);
      nameMatcher.find();

      File frRoot = new File(frRootPath);
      // The instance folder is that name under frRootPath's parent, and it must already exist for
      // the import to go on.
      File instanceFolder = new File(frRoot.getParent(), "/" + nameMatcher.group());
      if(!instanceFolder.exists()) {
        throw new InstanceManagerException("The folder for this server does not exist. <br />" +
                                           "Please reinstall the instance to re-add it to Instance Manager",
                                           "For more information click the '?' at the top of the screen",
                                           instance.getServer().getDisplayType()
                                           + " "
                                           + instance.getName()
                                           + " - Import Failed");
      }

      // Text after the first address= decides the form: with no colon it is a bare port, so
      // 8088,... gives port 8088 at localhost.
      String[] parts = args.split("address=");
      String addressAndPort = parts[1];
        if(!addressAndPort.contains(":")) {
          portNo = addressAndPort.split("\\D", 2)[0];
          address = "localhost";
        }
        else {
          addressMatcher = Pattern.compile("(?<=address=)[^:]*").matcher(args);
          addressMatcher.find();
          address = addressMatcher.group();

          // Only digits, dots, question marks and spaces are accepted as an address; a host name
          // such as myhost is replaced by localhost.
          if(!address.matches("[0-9.? ]*")){
          address = "localhost";
        }
          String[] portPart = addressAndPort.split(":");
          // Takes the leading digits after the first colon, so 8088,name=... gives 8088.
          portNo = portPart[1].split("\\D", 2)[0];
        }

       // Imported instances get Manual install and restart options, so the Manual checks in
       // install, upgrade and uninstall skip the server-side steps for them.
       name = nameMatcher.group();
       installation = OptionMethod.Manual.getName();
       restart = OptionMethod.Manual.getName();

      // The version comes from the jar already in the instance folder, and the cloud group is set
      // empty.
      File frJar = new File(instanceFolder, "/fusionreactor.jar");
      instance.setFrInstance(portNo,
                             address,
                             name,
                             "",
                             ProcessHelper.getVersionFromJar(frJar),
                             installation,
                             restart);
      ServerCache.saveServers();
      }
    return;
    }
    catch(InstanceManagerException e){
      throw e;
    }
    catch(Exception e){
      // The underlying cause is only logged; the user gets advice to reinstall the instance.
      log.log(Level.WARNING, "import failed " + e.getMessage(), e);
      throw new InstanceManagerException("Your JVM Arguments may be incorrect for the server <br />" +
                                         "Please reinstall the instance to re-add it to Instance Manager",
                                         "For more information click the '?' at the top of the screen",
                                         instance.getServer().getDisplayType()
                                         + " "
                                         + instance.getName()
                                         + " - Import Failed");
    }
  }

  /**
   * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
   * The base gets a trailing separator, so a sibling such as i2 does not count as inside i, and
   * neither does the base itself. For example, with base /r/i, /r/i/app1 passes and /r/i/../etc
   * (that is, /r/etc) fails.
   */
  private static boolean isInsideFolder(File base, File file) {
    try {
      // A null base stands for the current working directory.
      String basePath = (base == null ? new File(".") : base).getCanonicalPath();
      String filePath = file.getCanonicalPath();
      return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    } catch(IOException e) {
      // A path that cannot be resolved counts as outside, so the caller rejects the name.
      return false;
    }
  }

  /**
   * Add the instance to the ED
   */
  private static void addED(FrInstance frInstance, String password) {
    // A null password is sent as an empty string; success shows a confirmation message.
    if(ServersHelper.addServer(frInstance, password == null ? "" : password)) {
      ResponsePage.successResponse("Server has been added to the ED.");
    }
    else {
      // On failure, a non-sticky informational ResponsePage is created with the failure text;
      // nothing is thrown.
      new ResponsePage("We are unable to add this server to the ED.", ResponsePage.ResponseType.Info)
          .setSticky(false);
    }
  }

  /**
   * Remove the instance from the ED
   */
  private static void removeED(FrInstance frInstance) {
    // The result of removeFromEd is not checked, and the success message is shown unconditionally.
    ServersHelper.removeFromEd(frInstance);
    ResponsePage.successResponse("Server has been removed from the ED.");
  }
}
