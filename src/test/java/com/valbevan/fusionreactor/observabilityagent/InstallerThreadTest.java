/*
 * Tests InstallerThread on Linux. A system property points the thread at the capture-env.sh script
 * from the test classpath. Each test runs the thread to the end and expects no exception in the
 * handler. It then reads captured.env from the temporary folder to check which settings became
 * environment lines and how they were written.
 */
package com.valbevan.fusionreactor.observabilityagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerThreadTest {

  private static final String INSTALLER_PROPERTY = "fr.observability_agent.test.installer.filepath";

  @TempDir
  Path tempDir;

  private File agentFolder;

  @BeforeEach
  void setUp() throws Exception {
    // assumeTrue marks the test as skipped rather than failed on other systems. It runs first, so
    // no folder is made there.
    assumeTrue(OSUtils.isLinux(), "the installer is a shell script");
    agentFolder = tempDir.resolve("agent").toFile();
    assertTrue(agentFolder.mkdir());
  }

  @AfterEach
  void clearProperties() {
    // The installer path is a JVM-wide system property, so it is cleared after each test;
    // otherwise it would reach later tests in the same JVM.
    System.clearProperty(INSTALLER_PROPERTY);
  }

  @Test
  void writesEnvRunsTheTestInstallerAndEmptiesTheFolder() throws Exception {
    Map<String, String> settings = new HashMap<>();
    settings.put("serviceLogCollectionEnabled", "true");
    settings.put("serviceLogCollectionName", "orders");
    settings.put("serviceLogCollectionFilePath", "/var/log/orders.log");
    settings.put("otelCollectionEnabled", "false");

    InstallerThread installer = install("KEY-1", settings);

    assertEquals(0, installer.getReturnCode());
    // Checks that the script's output shows it was run with --prompt false.
    assertTrue(installer.getOutput().contains("args: --prompt false"), installer.getOutput());
    List<String> env = capturedEnv();
    // Only the first two lines have a fixed order, start_service and then api_key. The other
    // settings are checked in any order.
    assertEquals("start_service=true", env.get(0));
    assertEquals("api_key=KEY-1", env.get(1));
    assertTrue(env.containsAll(List.of("log_collection=true", "service_name=orders",
        "log_path=/var/log/orders.log", "otel_collection=false")), env.toString());
    // The agent folder must be empty once the install run is over.
    assertEquals(0, agentFolder.list().length);
  }

  @Nested
  class EnvRules {

    @Test
    void databasesAreDisabledUnlessEnabledIsTrue() throws Exception {
      Map<String, String> settings = new HashMap<>();
      settings.put("MySQLCollectionEnabled", "true");
      // Only the exact value true enables a database. yes leaves redis disabled, and databases
      // given no setting, such as mssql and rabbitmq, are written as disabled.
      settings.put("RedisCollectionEnabled", "yes");

      install("K", settings);

      List<String> env = capturedEnv();
      assertTrue(env.contains("mysql_disabled=false"), env.toString());
      assertTrue(env.contains("redis_disabled=true"), env.toString());
      assertTrue(env.contains("mssql_disabled=true"), env.toString());
      assertTrue(env.contains("rabbitmq_disabled=true"), env.toString());
    }

    @Test
    void connectionStringsAreQuoted() throws Exception {
      Map<String, String> settings = new HashMap<>();
      // The value holds a semicolon and a space, which the shell would act on if the line were not
      // quoted.
      settings.put("MySQLCollectionConnectionString", "user:pw@tcp(db:3306)/; x");
      settings.put("RabbitMQCollectionConnectionString", "mq:15692");

      install("K", settings);

      List<String> env = capturedEnv();
      assertTrue(env.contains("mysql_connection_string=\"user:pw@tcp(db:3306)/; x\""), env.toString());
      assertTrue(env.contains("rabbitmq_scrape_target=\"mq:15692\""), env.toString());
    }

    @Test
    void theShellReadsConnectionStringsAsWritten() throws Exception {
      // The value holds a dollar sign, a double quote, a backslash and a backtick, all of which
      // are special inside a double-quoted shell string. Sourcing the file and printing the
      // variable must give back the value exactly.
      String connection = "postgresql://app:pa$word\"1\\`@db:5432/orders";
      Map<String, String> settings = new HashMap<>();
      settings.put("PostgresCollectionConnectionString", connection);

      install("K", settings);

      // The file is sourced with a dot from the temporary folder, where captured.env is written.
      // printf %s prints the value with no added newline and without reading escapes.
      Process sh = new ProcessBuilder("sh", "-c", ". ./captured.env && printf %s \"$postgres_connection_string\"")
          .directory(tempDir.toFile()).start();
      assertEquals(connection, new String(sh.getInputStream().readAllBytes()));
      assertEquals(0, sh.waitFor());
    }

    @Test
    void emptySettingsAreLeftOut() throws Exception {
      Map<String, String> settings = new HashMap<>();
      settings.put("serviceLogCollectionName", "");
      settings.put("PostgresCollectionConnectionString", "");

      // The API key is empty too, so api_key must be left out. log_path, whose setting is not
      // given at all, must not appear either.
      install("", settings);

      List<String> env = capturedEnv();
      assertNull(line(env, "api_key"), env.toString());
      assertNull(line(env, "service_name"), env.toString());
      assertNull(line(env, "postgres_connection_string"), env.toString());
      assertNull(line(env, "log_path"), env.toString());
    }
  }

  private InstallerThread install(String apiKey, Map<String, String> settings) throws Exception {
    System.setProperty(INSTALLER_PROPERTY, resource("/observability-agent/capture-env.sh"));
    ThreadExceptionHandler handler = new ThreadExceptionHandler();
    InstallerThread installer = new InstallerThread(agentFolder, apiKey, settings, handler);
    installer.start();
    // join waits for the thread to end, so the env file and the return code are complete before
    // they are read.
    installer.join();
    assertNull(handler.getException());
    return installer;
  }

  private List<String> capturedEnv() throws Exception {
    return Files.readAllLines(tempDir.resolve("captured.env"));
  }

  private static String line(List<String> env, String key) {
    return env.stream().filter(l -> l.startsWith(key + "=")).findFirst().orElse(null);
  }

  private static String resource(String name) throws URISyntaxException {
    return new File(InstallerThreadTest.class.getResource(name).toURI()).getAbsolutePath();
  }
}
