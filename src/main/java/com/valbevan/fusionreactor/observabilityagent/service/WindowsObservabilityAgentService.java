/*
 * Adapts the Windows service whose display name is WINDOWS_SERVICE_NAME. installLocation returns
 * the service's command line. The config and uninstaller paths come from the directory part of
 * that command line, with fixed fallback paths when it has no separator. uninstall runs
 * uninstall.exe with /S and logs its result, and unlike the Linux version it leaves
 * obsvAgentFolder untouched.
 */
package com.valbevan.fusionreactor.observabilityagent.service;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.observabilityagent.CommandUtils;
import com.valbevan.fusionreactor.observabilityagent.ThreadExceptionHandler;
import com.valbevan.fusionreactor.toolkit.executors.CommandResponse;
import com.valbevan.fusionreactor.toolkit.win.WindowsServices;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WindowsObservabilityAgentService implements IObservabilityAgentService {

  private WindowsServices.IService obsvAgentService;

  /**
   * Returns null when no service has that display name.
   */
  public static WindowsObservabilityAgentService get() throws IOException, ParserConfigurationException, SAXException {
    WindowsServices.IService service = WindowsServices.getServiceByDisplayName(IObservabilityAgentService.WINDOWS_SERVICE_NAME);
    if (service == null) {
      return null;
    }
    return new WindowsObservabilityAgentService(service);
  }

  private WindowsObservabilityAgentService() {
    //Private constructor
  }

  private WindowsObservabilityAgentService(WindowsServices.IService service) {
    obsvAgentService = service;
  }

  @Override
  public String serviceName() {
    return obsvAgentService.getServiceName();
  }

  @Override
  public boolean isLoaded() {
    // An instance exists only after get has found the service, so it is reported as loaded.
    return true;
  }

  @Override
  public String state() {
    return obsvAgentService.getState().name();
  }

  @Override
  public String lastTimeStateChanged() {
    // No state-change time is provided on Windows.
    return "N/A";
  }

  @Override
  public String installLocation() {
    return obsvAgentService.getCommandLine();
  }

  @Override
  public String configLocation() {
    // The text up to and including the last separator is taken as the install directory.
    // "C:\A\agent.exe" gives "C:\A\config.river".
    int i = obsvAgentService.getCommandLine().lastIndexOf(File.separatorChar);
    File configFile;
    if (i == -1) {
      configFile = new File(IObservabilityAgentService.WINDOWS_CONFIG_FILE_LOCATION);
    } else {
      configFile = new File(obsvAgentService.getCommandLine().substring(0, i + 1) + "config.river");
    }
    if (!configFile.exists()) {
      // Returns the text "not found" rather than null when the file is absent.
      return "not found";
    }
    return configFile.getAbsolutePath();
  }

  @Override
  public void uninstall(File obsvAgentFolder, ThreadExceptionHandler commandExceptionHandler,
      IFusionLoggerService logService) throws Throwable {
    int i = obsvAgentService.getCommandLine().lastIndexOf(File.separatorChar);
    File uninstallFile;
    if (i == -1) {
      uninstallFile = new File(IObservabilityAgentService.WINDOWS_UNINSTALL_FILE_LOCATION);
    } else {
      uninstallFile = new File(obsvAgentService.getCommandLine().substring(0, i + 1) + "uninstall.exe");
    }

    // A missing uninstaller is logged at SEVERE level, and the method returns normally without
    // throwing.
    if (!uninstallFile.exists()) {
      logService.log("observability-agent", Level.SEVERE, "Unable to find uninstall file.");
      return;
    }

    // Runs with no working directory. Failures inside the command thread go to
    // commandExceptionHandler, and the return code is only logged.
    CommandResponse commandResponse = CommandUtils.runCommand(uninstallFile, new String[]{"/S"}, null, false, commandExceptionHandler);
    logService.log("observability-agent", String.format("Uninstall - Return code: %d\n%s", commandResponse.getReturnCode(), commandResponse.getOut()));
  }
}
