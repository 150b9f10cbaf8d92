// Replaces a toolkit class: CommandRunnerThread, a thread that runs a command and keeps its result.
package com.valbevan.fusionreactor.toolkit.executors;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

/**
 * run() starts command (command[0] as given), reads its output until it ends and keeps the return
 * code. When redirectErrorStream is false standard error is discarded. A start or read failure is
 * thrown from run(), so it reaches the thread's uncaught-exception handler.
 */
public class CommandRunnerThread extends Thread {

  private final String[] command;
  private final File workingDir;
  private final String[] envp;
  private final boolean redirectErrorStream;

  private final StringBuffer out = new StringBuffer();
  private volatile int returnCode = -1;

  public CommandRunnerThread(String[] command, File workingDir, String[] envp, boolean redirectErrorStream) {
    super("CommandRunnerThread - " + command[0]);
    this.command = command.clone();
    this.workingDir = workingDir;
    this.envp = envp;
    this.redirectErrorStream = redirectErrorStream;
  }

  @Override
  public void run() {
    ProcessBuilder builder = CommandExecutor.processBuilder(command, workingDir, envp);
    if (redirectErrorStream) {
      builder.redirectErrorStream(true);
    } else {
      builder.redirectError(ProcessBuilder.Redirect.DISCARD);
    }
    Process process = CommandExecutor.start(builder);

    // Output is appended as it arrives, so getOut() shows progress while the command runs.
    try (InputStream is = process.getInputStream();
         Reader reader = new InputStreamReader(is, Charset.defaultCharset())) {
      char[] buffer = new char[4096];
      int n;
      while ((n = reader.read(buffer)) != -1) {
        out.append(buffer, 0, n);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }

    try {
      returnCode = process.waitFor();
    } catch (InterruptedException e) {
      process.destroy();
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while waiting for " + command[0], e);
    }
  }

  /** -1 until the command has finished. */
  public int getReturnCode() {
    return returnCode;
  }

  public String getOut() {
    return out.toString();
  }
}
