/*
 * Builds and runs external commands, each on its own CommandRunnerThread.
 * createCommandRunnerThread assembles the argument list, optionally behind a PowerShell launcher,
 * and runCommand starts that thread, waits for it and returns its return code and output.
 */
package com.valbevan.fusionreactor.observabilityagent;

import com.valbevan.fusionreactor.toolkit.executors.CommandResponse;
import com.valbevan.fusionreactor.toolkit.executors.CommandRunnerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandUtils {

  /**
   * Blocks the caller until the command ends. Exceptions thrown inside the runner thread go to
   * exceptionHandler and are not rethrown here.
   */
  public static CommandResponse runCommand(File command, String[] args, File workingDir,
      boolean isPowerShellCommand, ThreadExceptionHandler exceptionHandler) throws InterruptedException {
    CommandRunnerThread runner = createCommandRunnerThread(command, args, workingDir, isPowerShellCommand);
    runner.setUncaughtExceptionHandler(exceptionHandler);
    runner.start();

    runner.join();

    return new CommandResponse(runner.getReturnCode(), runner.getOut(), null);
  }

  public static CommandRunnerThread createCommandRunnerThread(File command, String[] args, File workingDir, boolean isPowerShellCommand) {
    List<String> argList = new ArrayList<>();

    if (isPowerShellCommand) {
      argList.add("powershell.exe");
      argList.add("-ExecutionPolicy");
      argList.add("Bypass");
    }

    // A relative command is reduced to its bare name. For example, new File("chmod") yields
    // "chmod".
    if (command.isAbsolute()) {
      argList.add(command.getAbsolutePath());
    } else {
      argList.add(command.getName());
    }

    if (args != null) {
      argList.addAll(Arrays.asList(args));
    }

    return new CommandRunnerThread(argList.toArray(new String[0]), workingDir, null, true);
  }
}
