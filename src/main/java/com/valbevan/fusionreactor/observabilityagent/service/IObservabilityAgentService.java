/*
 * Describes the agent's installed system service, together with the fixed names and paths the
 * Linux and Windows implementations use. find picks the implementation for the current OS through
 * OSUtils. It returns null when the OS is neither Linux nor Windows, when no matching service
 * exists, or when the lookup throws. In that last case it logs the throwable if a log service was
 * given. Callers must therefore handle a null result.
 */
package com.valbevan.fusionreactor.observabilityagent.service;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.observabilityagent.ThreadExceptionHandler;
import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;
import java.util.logging.Level;

public interface IObservabilityAgentService {
  String LINUX_SERVICE_NAME = "grafana-agent-flow.service";
  String LINUX_INSTALLER_FILE_NAME = "observability-agent-autoconf.sh";
  String LINUX_UNINSTALLER_FILE_NAME = "observability-agent-uninstall.sh";
  String LINUX_CONFIG_FILE_LOCATION = "/etc/grafana-agent-flow.river";
  String WINDOWS_SERVICE_NAME = "Grafana Agent Flow";
  String WINDOWS_INSTALLER_FILE_NAME = "observability-agent-autoconf.ps1";
  /**
   * Used as fallbacks when the Windows service's command line contains no path separator.
   */
  String WINDOWS_UNINSTALL_FILE_LOCATION = "C:\\Program Files\\Grafana Agent Flow\\uninstall.exe";
  String WINDOWS_CONFIG_FILE_LOCATION = "C:\\Program Files\\Grafana Agent Flow\\config.river";

  String serviceName();

  boolean isLoaded();

  String state();

  String lastTimeStateChanged();

  String installLocation();

  String configLocation();

  /**
   * obsvAgentFolder serves as a scratch folder. The Linux implementation extracts its uninstaller
   * there and empties the folder afterwards.
   */
  void uninstall(File obsvAgentFolder, ThreadExceptionHandler commandExceptionHandler, IFusionLoggerService logService)
      throws Throwable;

  /**
   * Catching Throwable also turns errors from the platform lookups into a logged null result.
   */
  static IObservabilityAgentService find(IFusionLoggerService logService) {
    if (OSUtils.isLinux()) {
      try {
        return LinuxObservabilityAgentService.get();
      } catch (Throwable t) {
        if (logService != null) {
          logService.log("observability-agent", Level.SEVERE, "Error whilst finding linux service", t);
        }
        return null;
      }
    } else if (OSUtils.isWindows()) {
      try {
        return WindowsObservabilityAgentService.get();
      } catch (Throwable t) {
        if (logService != null) {
          logService.log("observability-agent", Level.SEVERE, "Error whilst finding windows service", t);
        }
        return null;
      }
    }
    return null;
  }

}
