/*
 * Installs the agent from a daemon thread. It copies the installer script into obsvAgentFolder,
 * taking it from a test path when a system property is set and from the classpath otherwise. It
 * then writes a .env file of key=value settings built from the license key and a copy of the
 * parameter map, marks the script executable on Linux and runs it, through PowerShell on Windows,
 * waiting for it to end. The finally step then empties the folder. getReturnCode and getOutput
 * read from the script runner, so they return -1 and a placeholder message until run has started
 * the script.
 */
package com.valbevan.fusionreactor.observabilityagent;

import com.valbevan.fusionreactor.observabilityagent.service.IObservabilityAgentService;
import com.valbevan.fusionreactor.toolkit.OSUtils;
import com.valbevan.fusionreactor.toolkit.executors.CommandRunnerThread;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class InstallerThread extends Thread {

  private final File obsvAgentFolder;
  private final String licenseKey;
  /**
   * A private copy of the caller's map. Keys are read by fixed names when the .env file is
   * written.
   */
  private final Map configParams;
  private final ThreadExceptionHandler exceptionHandler;

  /**
   * Stays null until run reaches the script step. Both getters check for null before using it.
   */
  private CommandRunnerThread scriptRunner;

  public InstallerThread(File obsvAgentFolder, String licenseKey, Map parameters, ThreadExceptionHandler exceptionHandler) {
    // The counter gives each installer thread a distinct suffix: the first is "... - 1", the next
    // "... - 2".
    super("FusionReactor - Observability Agent Installer - " + newId());
    setDaemon(true);
    // Exceptions escaping run, including the RuntimeException wrapper below, land in this handler.
    setUncaughtExceptionHandler(exceptionHandler);

    this.obsvAgentFolder = obsvAgentFolder;
    this.licenseKey = licenseKey;
    this.configParams = new HashMap(parameters);
    this.exceptionHandler = exceptionHandler;
  }

  @Override
  public void run() {
    try {
      // Linux gets the .sh script. Any other OS gets the .ps1 script.
      File extractedInstallerFile = new File(obsvAgentFolder, OSUtils.isLinux() ? IObservabilityAgentService.LINUX_INSTALLER_FILE_NAME : IObservabilityAgentService.WINDOWS_INSTALLER_FILE_NAME);
      //When testing (via property) use the different installer
      if (System.getProperty("fr.observability_agent.test.installer.filepath") != null) {
        Files.copy(new File(System.getProperty("fr.observability_agent.test.installer.filepath")).toPath(), extractedInstallerFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } else {
        try (InputStream is = getClass().getResourceAsStream("/" + (OSUtils.isLinux() ? IObservabilityAgentService.LINUX_INSTALLER_FILE_NAME : IObservabilityAgentService.WINDOWS_INSTALLER_FILE_NAME))) {
          Files.copy(is, extractedInstallerFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
      // TRUNCATE_EXISTING so that a longer leftover .env keeps no trailing old lines.
      try (BufferedWriter bw = Files.newBufferedWriter(new File(obsvAgentFolder, ".env").toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
        // start_service is always written. Each entry becomes one line such as "api_key=<key>".
        writeIfNotNullOrEmpty(bw, "start_service", "true");
        writeIfNotNullOrEmpty(bw, "api_key", licenseKey);

        // Map values are written through their toString. Absent or empty-string entries are
        // skipped.
        writeIfNotNullOrEmpty(bw, "log_collection", configParams.get("serviceLogCollectionEnabled"));
        writeIfNotNullOrEmpty(bw, "service_name", configParams.get("serviceLogCollectionName"));
        writeIfNotNullOrEmpty(bw, "log_path", configParams.get("serviceLogCollectionFilePath"));

        writeIfNotNullOrEmpty(bw, "otel_collection", configParams.get("otelCollectionEnabled"));

        // The enabled flag is negated into a disabled flag. "true" gives mysql_disabled=false,
        // while an absent or non-"true" value gives mysql_disabled=true. The Boolean result is
        // never null or empty, so this line is always written. The value must be a String or
        // absent, because of the cast.
        writeIfNotNullOrEmpty(bw, "mysql_disabled", !Boolean.parseBoolean((String) configParams.get("MySQLCollectionEnabled")));
        writeConnectionString(bw, "mysql_connection_string", configParams.get("MySQLCollectionConnectionString"));

        writeIfNotNullOrEmpty(bw, "mssql_disabled", !Boolean.parseBoolean((String) configParams.get("MSSQLCollectionEnabled")));
        writeConnectionString(bw, "mssql_connection_string", configParams.get("MSSQLCollectionConnectionString"));

        writeIfNotNullOrEmpty(bw, "postgres_disabled", !Boolean.parseBoolean((String) configParams.get("PostgresCollectionEnabled")));
        writeConnectionString(bw, "postgres_connection_string", configParams.get("PostgresCollectionConnectionString"));

        writeIfNotNullOrEmpty(bw, "oracledb_disabled", !Boolean.parseBoolean((String) configParams.get("OracleDBCollectionEnabled")));
        writeConnectionString(bw, "oracledb_connection_string", configParams.get("OracleDBCollectionConnectionString"));

        writeIfNotNullOrEmpty(bw, "mongodb_disabled", !Boolean.parseBoolean((String) configParams.get("MongoDBCollectionEnabled")));
        writeConnectionString(bw, "mongodb_connection_string", configParams.get("MongoDBCollectionConnectionString"));

        writeIfNotNullOrEmpty(bw, "elasticsearch_disabled", !Boolean.parseBoolean((String) configParams.get("ElasticsearchCollectionEnabled")));
        writeConnectionString(bw, "elasticsearch_connection_string", configParams.get("ElasticsearchCollectionConnectionString"));

        writeIfNotNullOrEmpty(bw, "redis_disabled", !Boolean.parseBoolean((String) configParams.get("RedisCollectionEnabled")));
        writeConnectionString(bw, "redis_connection_string", configParams.get("RedisCollectionConnectionString"));

        writeIfNotNullOrEmpty(bw, "kafka_disabled", !Boolean.parseBoolean((String) configParams.get("KafkaCollectionEnabled")));
        writeConnectionString(bw, "kafka_connection_string", configParams.get("KafkaCollectionConnectionString"));

        writeIfNotNullOrEmpty(bw, "rabbitmq_disabled", !Boolean.parseBoolean((String) configParams.get("RabbitMQCollectionEnabled")));
        // The RabbitMQ connection string is written under the key rabbitmq_scrape_target.
        writeConnectionString(bw, "rabbitmq_scrape_target", configParams.get("RabbitMQCollectionConnectionString"));
      }
      // runCommand waits for chmod to finish, so the script already has its new mode when it is
      // launched.
      if (OSUtils.isLinux()) {
        //make executable
        CommandUtils.runCommand(new File("chmod"), new String[]{"775", extractedInstallerFile.getAbsolutePath()}, obsvAgentFolder, false, exceptionHandler);
      }
      String[] args;
      // Both platforms pass --prompt false, and Windows adds --disable-dl-progress-bar true.
      if (OSUtils.isWindows()) {
        args = new String[]{
            "--prompt", "false",
            "--disable-dl-progress-bar", "true"
        };
      } else {
        args = new String[]{
            "--prompt", "false"
        };
      }
      // The last argument wraps the script in "powershell.exe -ExecutionPolicy Bypass" on Windows.
      // If obsvAgentFolder is relative, only the script's name is passed, and it is resolved
      // against that same folder as working directory.
      scriptRunner = CommandUtils.createCommandRunnerThread(extractedInstallerFile, args, obsvAgentFolder, OSUtils.isWindows());
      scriptRunner.setUncaughtExceptionHandler(exceptionHandler);
      scriptRunner.start();

      // Waiting here keeps the finally cleanup from deleting the script while it still runs.
      scriptRunner.join();
    } catch (IOException | InterruptedException e) {
      // Wraps checked exceptions so they leave run and reach the uncaught-exception handler.
      throw new RuntimeException(e);
    } finally {
      // Deletes the folder's contents but not the folder itself. A missing folder makes listFiles
      // return null, which deleteDirectoryFiles accepts.
      deleteDirectoryFiles(obsvAgentFolder.listFiles());
    }
  }

  /**
   * Recurses into a directory before deleting it, because File.delete fails on a non-empty
   * directory. A false result from delete is ignored.
   */
  private static void deleteDirectoryFiles(File[] files) {
    if (files == null) return;
    for (File f : files) {
      if (f.isDirectory()) {
        deleteDirectoryFiles(f.listFiles());
      }
      f.delete();
    }
  }

  public int getReturnCode() {
    return scriptRunner != null ? scriptRunner.getReturnCode() : -1;
  }

  public String getOutput() {
    return scriptRunner != null ? scriptRunner.getOut() : "Script not running.";
  }

  /**
   * Only an empty String counts as empty, so Boolean values are always written.
   */
  private static void writeIfNotNullOrEmpty(BufferedWriter bw, String key, Object value) throws IOException {
    if (value != null && !"".equals(value)) {
      bw.write(key + "=" + value);
      bw.newLine();
    }
  }

  /**
   * On Windows the value is written unquoted and unescaped.
   */
  private static void writeConnectionString(BufferedWriter bw, String key, Object value) throws IOException {
    if (value != null && !"".equals(value)) {
      // Quoted on Linux so the shell-sourced value survives characters like spaces or semicolons;
      // \, ", $ and ` are escaped so that the shell reads them as written.
      if (OSUtils.isLinux()) {
        // For example, the value pa"ss becomes mysql_connection_string="pa\"ss".
        bw.write(key + "=\"" + value.toString().replaceAll("([\\\\\"$`])", "\\\\$1") + "\"");
      } else {
        bw.write(key + "=" + value);
      }
      bw.newLine();
    }
  }

  //region Stuff to manage thread name Ids
  private static final AtomicInteger ID = new AtomicInteger();

  /**
   * Increments before returning, so the first id is 1.
   */
  private static int newId() {
    return ID.incrementAndGet();
  }
  //endregion
}
