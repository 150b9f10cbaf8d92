/*
 * Tests finding, describing and uninstalling the agent's Linux service. Each test starts with the
 * service's unit state file deleted and puts the shared config file back afterwards. install runs
 * InstallerThread with MySQL collection settings and requires a zero return code. After that, find
 * should report the service, and uninstall should remove it again.
 */
package com.valbevan.fusionreactor.observabilityagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.valbevan.fusionreactor.capi.log.StandInLoggerService;
import com.valbevan.fusionreactor.observabilityagent.service.IObservabilityAgentService;
import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the systemctl stand-in (stubs/bin first on PATH, state in SYSTEMCTL_STANDIN_DIR, both
 * set by the surefire configuration) and the classpath installer and uninstaller.
 */
class ObservabilityAgentServiceTest {

  private static final String SERVICE = IObservabilityAgentService.LINUX_SERVICE_NAME;

  @TempDir
  Path tempDir;

  private File agentFolder;
  private File unitStateDir;
  private final File configFile = new File(IObservabilityAgentService.LINUX_CONFIG_FILE_LOCATION);
  private byte[] savedConfig;

  @BeforeEach
  void setUp() throws Exception {
    // These assumptions skip the test rather than fail it when not on Linux, when the state folder
    // variable is not set, or when the config file's folder cannot be written.
    assumeTrue(OSUtils.isLinux(), "the agent service is looked up with systemctl");
    String stateDir = System.getenv("SYSTEMCTL_STANDIN_DIR");
    assumeTrue(stateDir != null, "needs the systemctl stand-in set up by the surefire configuration");
    assumeTrue(configFile.getParentFile().canWrite(), "the installer writes " + configFile);

    unitStateDir = new File(stateDir);
    // Deleting the service's file in the state folder leaves the service uninstalled, so the null
    // result from find holds even after an earlier test installed it.
    new File(unitStateDir, SERVICE).delete();
    if (configFile.exists()) {
      // The config file sits at a fixed system path shared with the host, so any existing copy is
      // saved here and written back in tearDown.
      savedConfig = Files.readAllBytes(configFile.toPath());
    }
    agentFolder = tempDir.resolve("agent").toFile();
    assertTrue(agentFolder.mkdir());
  }

  @AfterEach
  void tearDown() throws Exception {
    System.clearProperty("fr.observability_agent.test.installer.filepath");
    System.clearProperty("fr.observability_agent.test.uninstaller.filepath");
    // unitStateDir stays null when an assumption skipped setUp, so this cleanup runs only when
    // setUp got past all of them.
    if (unitStateDir != null) {
      new File(unitStateDir, SERVICE).delete();
      if (savedConfig != null) {
        Files.write(configFile.toPath(), savedConfig);
      } else {
        // When no config file existed before the test, the one the installer wrote is deleted.
        configFile.delete();
      }
    }
  }

  @Test
  void findReturnsNullWhenNotInstalled() {
    assertNull(IObservabilityAgentService.find(null));
  }

  @Test
  void findReportsTheInstalledService() throws Exception {
    install();

    IObservabilityAgentService service = IObservabilityAgentService.find(null);

    assertNotNull(service);
    assertEquals(SERVICE, service.serviceName());
    assertTrue(service.isLoaded());
    assertEquals("ACTIVE", service.state());
    assertFalse(service.lastTimeStateChanged().isEmpty());
    // The reported install location is the service's file inside the state folder.
    assertEquals(new File(unitStateDir, SERVICE).getPath(), service.installLocation());
    assertEquals(IObservabilityAgentService.LINUX_CONFIG_FILE_LOCATION, service.configLocation());
  }

  @Test
  void uninstallDeletesTheConfigFileAndEmptiesTheFolder() throws Throwable {
    install();
    assertTrue(configFile.exists());
    ThreadExceptionHandler handler = new ThreadExceptionHandler();

    IObservabilityAgentService.find(null).uninstall(agentFolder, handler, new StandInLoggerService(tempDir.resolve("logs").toFile()));

    assertNull(handler.getException());
    assertFalse(configFile.exists());
    assertEquals(0, agentFolder.list().length);
    // After uninstall, find must return null again, as in the not-installed test.
    assertNull(IObservabilityAgentService.find(null));
  }

  private void install() throws Exception {
    Map<String, String> settings = new HashMap<>();
    settings.put("MySQLCollectionEnabled", "true");
    settings.put("MySQLCollectionConnectionString", "user:pw@tcp(db:3306)/");
    ThreadExceptionHandler handler = new ThreadExceptionHandler();
    InstallerThread installer = new InstallerThread(agentFolder, "KEY-1", settings, handler);
    installer.start();
    installer.join();
    assertNull(handler.getException());
    // The installer output is the failure message, so a nonzero code shows what the script
    // printed.
    assertEquals(0, installer.getReturnCode(), installer.getOutput());
  }
}
