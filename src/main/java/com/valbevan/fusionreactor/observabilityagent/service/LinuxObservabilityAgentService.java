/*
 * Adapts the Linux service found under LINUX_SERVICE_NAME to the agent service interface. Query
 * methods delegate to the wrapped LinuxService, and the config location is the fixed
 * LINUX_CONFIG_FILE_LOCATION. uninstall copies the uninstaller script into obsvAgentFolder, from a
 * test path property or the classpath, makes it executable and runs it. It logs the return code
 * and output, deletes the config file, and finally deletes the folder's top-level files.
 */
package com.valbevan.fusionreactor.observabilityagent.service;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.observabilityagent.CommandUtils;
import com.valbevan.fusionreactor.observabilityagent.ThreadExceptionHandler;
import com.valbevan.fusionreactor.toolkit.executors.CommandResponse;
import com.valbevan.fusionreactor.toolkit.linux.LinuxService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

public class LinuxObservabilityAgentService implements IObservabilityAgentService {

  /**
   * Set by the one-argument constructor, which get calls only with a non-null service.
   */
  private LinuxService obsvAgentService;

  /**
   * Returns null rather than throwing when no service of that name is found. find then passes that
   * null on.
   */
  public static LinuxObservabilityAgentService get() throws IOException {
    LinuxService linuxService = LinuxService.getLinuxService(IObservabilityAgentService.LINUX_SERVICE_NAME);
    if (linuxService == null) {
      return null;
    }
    return new LinuxObservabilityAgentService(linuxService);
  }

  /**
   * Both constructors are private, so get is the only way to obtain an instance.
   */
  private LinuxObservabilityAgentService() {
    //Private constructor
  }

  private LinuxObservabilityAgentService(LinuxService svc) {
    obsvAgentService = svc;
  }

  @Override
  public String serviceName() {
    return obsvAgentService.getServiceName();
  }

  @Override
  public boolean isLoaded() {
    return obsvAgentService.isLoaded();
  }

  @Override
  public String state() {
    // Reports the active state as its enum constant name.
    return obsvAgentService.getActiveState().name();
  }

  @Override
  public String lastTimeStateChanged() {
    return obsvAgentService.getLastActiveStateChange();
  }

  @Override
  public String installLocation() {
    return obsvAgentService.getLocation();
  }

  @Override
  public String configLocation() {
    return IObservabilityAgentService.LINUX_CONFIG_FILE_LOCATION;
  }

  @Override
  public void uninstall(File obsvAgentFolder, ThreadExceptionHandler commandExceptionHandler,
      IFusionLoggerService logService) throws Throwable {
    try {
      File extractedUninstallerFile = new File(obsvAgentFolder, IObservabilityAgentService.LINUX_UNINSTALLER_FILE_NAME);
      //When testing (via property) use the different uninstaller
      if (System.getProperty("fr.observability_agent.test.uninstaller.filepath") != null) {
        Files.copy(new File(System.getProperty("fr.observability_agent.test.uninstaller.filepath")).toPath(), extractedUninstallerFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } else {
        try (InputStream is = getClass().getResourceAsStream("/" + IObservabilityAgentService.LINUX_UNINSTALLER_FILE_NAME)) {
          Files.copy(is, extractedUninstallerFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
      //make executable
      CommandUtils.runCommand(new File("chmod"), new String[]{"775", extractedUninstallerFile.getAbsolutePath()},
          obsvAgentFolder, false, commandExceptionHandler);

      //run the uninstaller
      CommandResponse commandResponse = CommandUtils.runCommand(extractedUninstallerFile, null, obsvAgentFolder, false, commandExceptionHandler);
      // runCommand waits for each command, so the logged output is complete. Failures inside the
      // command threads go to commandExceptionHandler, and the uninstall moves on to the config
      // file whatever the return code. logService must be non-null here, unlike in find.
      logService.log("observability-agent", String.format("Uninstall - Return code: %d\n%s", commandResponse.getReturnCode(), commandResponse.getOut()));

      //delete config file
      File configFile = new File(IObservabilityAgentService.LINUX_CONFIG_FILE_LOCATION);
      // The existence check keeps an already-missing config file from producing a warning. A
      // failed delete only logs a warning.
      if (configFile.exists() && !configFile.delete()) {
        logService.log("observability-agent", Level.WARNING, String.format("Unable to delete config file (%s)", configFile.getAbsolutePath()));
      }
    } finally {
      // Runs even when the copy or the commands threw, so the extracted script is removed. Only
      // direct children are deleted, and a non-empty subdirectory would fail and be logged.
      for (File f : obsvAgentFolder.listFiles()) {
        if (!f.delete()) {
          logService.log("observability-agent", Level.WARNING, String.format("Unable to delete uninstallation file (%s)", f.getAbsolutePath()));
        }
      }
    }
  }
}
