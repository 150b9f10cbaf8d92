/*
 * Takes one scanned CF2023 instance through install, reconfigure, stop, start, restart, upgrade,
 * uninstall and a manual-wizard uninstall. The steps share static state: the temporary folder, the
 * host, the cfusion folder and the instance id that the scan finds in layOutAndScan. Each step
 * relies on what the step before it left, so the @Order values fix the sequence. Starts and
 * restarts run the server's own bin/coldfusion launcher, and stopServer stops it once every step
 * has run.
 */
package com.valbevan.fusionreactor.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.instancemanager.internal.ServerCache;
import com.valbevan.fusionreactor.instancemanager.internal.scanner.SystemScanner;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Instance;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6-11 on a ColdFusion 2023 stand-in server, in order: one server and one install shared by the steps. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerLifecycleTest {

  /**
   * A static temporary folder is shared by every step in the class and removed after the last one.
   */
  @TempDir
  static File dir;

  static File data;
  static StandInHost host;
  static File cfusion;
  static File jvmConfig;
  /**
   * This is set once by the scan. Every step uses it to address the instance.
   */
  static String id;

  @BeforeAll
  static void layOutAndScan() throws Exception {
    data = new File(dir, "data");
    host = new StandInHost(data, "8.0.0");
    cfusion = ColdFusion2023StandIn.layout(new File(dir, "servers/cf2023"));
    jvmConfig = new File(cfusion, "bin/jvm.config");
    host.page("scanSystem&cmd=scan&scan_root=" + new File(dir, "servers") + "&scan_depth=2");
    // Waits up to 100 × 100 ms for the scan. The id check below fails if it found nothing.
    for (int i = 0; i < 100 && SystemScanner.isRunning(); i++) {
      Thread.sleep(100);
    }
    for (Instance instance : ServerCache.getAllInstances()) {
      // File.equals compares paths as given, so this picks the instance whose location is the
      // laid-out cfusion folder.
      if (instance.getLocationRoot().equals(cfusion)) {
        id = instance.getId();
      }
    }
    assertTrue(id != null, "the scan found cfusion");
  }

  @AfterAll
  static void stopServer() throws Exception {
    // Stops the server the steps started, discarding its output and waiting up to 40 s.
    new ProcessBuilder(new File(cfusion, "bin/coldfusion").getPath(), "stop").redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor(40, TimeUnit.SECONDS);
  }

  static String page(String command) throws Exception {
    String json = host.page(command);
    // A plain text match on the raw JSON: any node with the id "Error" fails the step, and the
    // JSON is shown.
    assertFalse(json.contains("\"id\":\"Error\""), json);
    return json;
  }

  /**
   * Walks the wizard as the UI does: the settings page, then the confirm and install stages with
   * the same values. ed becomes ed_add, and effectOnServer is always Restart Server.
   */
  static void install(String name, String port, String group, String restart, String installation, boolean ed) throws Exception {
    String i = id;
    page("installWizard&stage=settings&iid=" + i);
    String values = "&fri_name" + i + "=" + name + "&fri_port" + i + "=" + port + "&fri_address" + i + "=localhost&fri_listen_all" + i
      + "=true&j2ee_active" + i + "=true&restart" + i + "=" + restart + "&installation" + i + "=" + installation
      + "&effectOnServer" + i + "=Restart Server&fri_password" + i + "=secret&ed_add" + i + "=" + ed + "&fri_cloud_group" + i + "=" + group;
    page("installWizard&stage=confirm&iid=" + i + values);
    page("instanceManager&stage=install&iid=" + i + values);
  }

  /** The instance's status on the Instance Manager page, polled for up to 20 s until it is the expected one. */
  static String status(String expected) throws Exception {
    String status = null;
    // Makes up to 80 reads with 250 ms between them, about 20 s, and the first read has no wait.
    // Running is checked before Stopped. When neither label is present the whole JSON is returned,
    // so a failing assertEquals shows the page.
    for (int i = 0; i < 80 && !expected.equals(status); i++) {
      if (status != null) {
        Thread.sleep(250);
      }
      String json = page("instanceManager");
      status = json.contains("\"label\":\"Running\"") ? "Running" : json.contains("\"label\":\"Stopped\"") ? "Stopped" : json;
    }
    return status;
  }

  static Instance instance() {
    return ServerCache.findInstance(id);
  }

  static String edRecord() throws Exception {
    Properties configuration = new Properties();
    // Reads the host's fusionreactor.properties file. Its remoting.server.0 entry is null when no
    // record exists, as the uninstall step expects.
    try (FileReader in = new FileReader(new File(data, "fusionreactor.properties"))) {
      configuration.load(in);
    }
    return configuration.getProperty("remoting.server.0");
  }

  /** The process the server launcher recorded when it last started the server. */
  static String serverPid() throws Exception {
    return Files.readString(new File(cfusion, "logs/coldfusion.pid").toPath()).trim();
  }

  static File home(String name) {
    // The agent's folder is instance/<name> under the host home.
    return new File(host.home(), "instance/" + name);
  }

  @Test
  @Order(1)
  void installWithScriptRestart() throws Exception {
    install("lc1", "8089", "", "Script", "Config", true);
    String config = Files.readString(jvmConfig.toPath());
    assertTrue(config.contains("java.args=-Xms16m") && config.contains(" -javaagent:" + home("lc1") + "/fusionreactor.jar=name=lc1,address=8089"), config);
    assertEquals(1, new File(cfusion, "bin").list((d, n) -> n.startsWith("jvm.config.") && n.endsWith(".bak")).length);
    assertTrue(new File(home("lc1"), "fusionreactor.jar").isFile());
    assertTrue(new File(home("lc1"), "fusionreactor.password").isFile());
    assertEquals("Running", status("Running"));
    assertTrue(edRecord().startsWith("1,lc1,http://localhost:8089/fusionreactor,"), edRecord());
  }

  @Test
  @Order(2)
  void configureChangedPortAndCloudGroup() throws Exception {
    // Installing again under the same name with a new port and cloud group rewrites the argument,
    // so 8089 disappears from jvm.config.
    install("lc1", "8090", "web", "Script", "Config", true);
    String config = Files.readString(jvmConfig.toPath());
    assertTrue(config.contains("/fusionreactor.jar=name=lc1,address=8090") && config.contains("-Dfr.cloud.group=web"), config);
    assertFalse(config.contains("8089"), config);
    assertEquals("Running", status("Running"));
  }

  @Test
  @Order(3)
  void stop() throws Exception {
    page("instanceManager&stage=stop&iid=" + id);
    assertEquals("Stopped", status("Stopped"));
  }

  @Test
  @Order(4)
  void start() throws Exception {
    page("instanceManager&stage=start&iid=" + id);
    assertEquals("Running", status("Running"));
  }

  @Test
  @Order(5)
  void restart() throws Exception {
    // Proof of a real restart: the launcher's pid file must hold a new process id afterwards.
    String before = serverPid();
    page("instanceManager&stage=restart&iid=" + id);
    assertEquals("Running", status("Running"));
    assertNotEquals(before, serverPid());
  }

  @Test
  @Order(6)
  void upgradeAfterHostRestartWithHigherVersion() throws Exception {
    // A new host on the same data folder reporting 8.1.0 stands for a host restart with a higher
    // version. The upgrade must rewrite the jar, as its manifest's Implementation-Version shows.
    host = new StandInHost(data, "8.1.0");
    page("installWizard&stage=settings&upgrade=true&iid=" + id);
    page("instanceManager&stage=upgrade&iid=" + id + "&effectOnServer" + id + "=Restart Server");
    try (JarFile jar = new JarFile(new File(home("lc1"), "fusionreactor.jar"))) {
      assertEquals("8.1.0", jar.getManifest().getMainAttributes().getValue("Implementation-Version"));
    }
    assertEquals("8.1.0", instance().getFrInstance().getVersion());
    assertEquals("Running", status("Running"));
  }

  @Test
  @Order(7)
  void uninstall() throws Exception {
    page("installWizard&stage=settings&uninstall=true&iid=" + id);
    // Uninstalling removes the -javaagent argument, the agent folder, the instance's agent record
    // and the record in fusionreactor.properties.
    page("instanceManager&stage=uninstall&iid=" + id + "&effectOnServer" + id + "=Restart Server");
    assertFalse(Files.readString(jvmConfig.toPath()).contains("-javaagent"));
    assertFalse(home("lc1").exists());
    assertNull(instance().getFrInstance());
    assertNull(edRecord());
  }

  @Test
  @Order(8)
  void manualWizardUninstall() throws Exception {
    // A Manual install under the new name lc2. The manual wizard's uninstall answer must include
    // the -javaagent argument for lc2, and the folder and agent record must be gone.
    install("lc2", "8089", "", "Manual", "Manual", false);
    assertTrue(home("lc2").isDirectory());
    String json = page("manualWizard&stage=uninstall&iid=" + id);
    assertTrue(json.contains("-javaagent:" + home("lc2") + "/fusionreactor.jar=name=lc2,address=8089"), json);
    assertFalse(home("lc2").exists());
    assertNull(instance().getFrInstance());
  }
}
