// Replaces a toolkit class: CommandExecutor, running an external command and returning its output.
package com.valbevan.fusionreactor.toolkit.executors;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class CommandExecutor {

  private CommandExecutor() {
  }

  public static String execute(File command, String[] args, boolean getErrOutput) throws InterruptedException {
    return execute(command, args, getErrOutput, null, null, true);
  }

  public static String execute(File command, String[] args, boolean getErrOutput, File workingDir, String[] envp)
      throws InterruptedException {
    return execute(command, args, getErrOutput, workingDir, envp, true);
  }

  /**
   * Runs the command and returns what it wrote to standard output, followed by standard error when
   * getErrOutput is set (otherwise standard error is discarded). A relative command is run by its
   * bare name, so it is looked up on PATH. With waitFor false the output is discarded and "" is
   * returned as soon as the process has started. envp, when not null, replaces the environment
   * ("NAME=value" entries). A process that cannot be started gives an UncheckedIOException.
   */
  public static String execute(File command, String[] args, boolean getErrOutput, File workingDir, String[] envp,
      boolean waitFor) throws InterruptedException {
    List<String> commandLine = new ArrayList<>();
    commandLine.add(command.isAbsolute() ? command.getAbsolutePath() : command.getName());
    if (args != null) {
      commandLine.addAll(Arrays.asList(args));
    }

    ProcessBuilder builder = processBuilder(commandLine.toArray(new String[0]), workingDir, envp);
    if (!waitFor) {
      builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
      builder.redirectError(ProcessBuilder.Redirect.DISCARD);
    } else if (getErrOutput) {
      builder.redirectErrorStream(true);
    } else {
      builder.redirectError(ProcessBuilder.Redirect.DISCARD);
    }

    Process process = start(builder);
    if (!waitFor) {
      return "";
    }
    String out;
    try {
      out = readAll(process.getInputStream());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    process.waitFor();
    return out;
  }

  /** Builds the process for command (command[0] as given); null workingDir or envp inherit ours. */
  static ProcessBuilder processBuilder(String[] command, File workingDir, String[] envp) {
    ProcessBuilder builder = new ProcessBuilder(command);
    if (workingDir != null) {
      builder.directory(workingDir);
    }
    if (envp != null) {
      Map<String, String> env = builder.environment();
      env.clear();
      for (String entry : envp) {
        int eq = entry.indexOf('=');
        if (eq > 0) {
          env.put(entry.substring(0, eq), entry.substring(eq + 1));
        }
      }
    }
    return builder;
  }

  /** Starts the process with its standard input closed, so commands that read it do not hang. */
  static Process start(ProcessBuilder builder) {
    try {
      Process process = builder.start();
      process.getOutputStream().close();
      return process;
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot run " + builder.command().get(0), e);
    }
  }

  private static String readAll(InputStream in) throws IOException {
    try (InputStream is = in) {
      return new String(is.readAllBytes(), Charset.defaultCharset());
    }
  }
}
