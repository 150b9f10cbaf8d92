package com.valbevan.fusionreactor.standin;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.observabilityagent.InstallerThread;
import com.valbevan.fusionreactor.observabilityagent.ThreadExceptionHandler;
import com.valbevan.fusionreactor.observabilityagent.service.IObservabilityAgentService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host console's observability agent page: installs, reports and uninstalls the
 * agent through the library, the way the page does.
 * <pre>
 * obsv-install FOLDER APIKEY key=value...
 * obsv-status
 * obsv-uninstall FOLDER
 * </pre>
 */
public class ObservabilityCommands {

  private static final String USAGE = "usage: obsv-install FOLDER APIKEY key=value... | obsv-status | obsv-uninstall FOLDER";

  public static String run(String[] words, IFusionLoggerService log) throws Throwable {
    switch (words[0]) {
      case "obsv-install":
        return words.length >= 3 ? install(words) : USAGE;
      case "obsv-status":
        return words.length == 1 ? status(log) : USAGE;
    }
    // the host passes only obsv-install, obsv-status and obsv-uninstall
    return words.length == 2 ? uninstall(new File(words[1]), log) : USAGE;
  }

  private static String install(String[] words) throws InterruptedException {
    Map<String, String> settings = new HashMap<>();
    for (int i = 3; i < words.length; i++) {
      int eq = words[i].indexOf('=');
      if (eq < 1) {
        return "setting not in key=value form: " + words[i] + "\n" + USAGE;
      }
      settings.put(words[i].substring(0, eq), words[i].substring(eq + 1));
    }
    File folder = new File(words[1]);
    folder.mkdirs();

    ThreadExceptionHandler handler = new ThreadExceptionHandler();
    InstallerThread installer = new InstallerThread(folder, words[2], settings, handler);
    installer.start();
    installer.join();

    StringBuilder sb = new StringBuilder();
    sb.append("Return code: ").append(installer.getReturnCode()).append('\n');
    sb.append(installer.getOutput());
    appendError(sb, handler.getAndClearException());
    return sb.toString();
  }

  private static String status(IFusionLoggerService log) {
    IObservabilityAgentService service = IObservabilityAgentService.find(log);
    if (service == null) {
      return "not installed";
    }
    return "serviceName=" + service.serviceName() + "\n"
        + "isLoaded=" + service.isLoaded() + "\n"
        + "state=" + service.state() + "\n"
        + "lastTimeStateChanged=" + service.lastTimeStateChanged() + "\n"
        + "installLocation=" + service.installLocation() + "\n"
        + "configLocation=" + service.configLocation();
  }

  private static String uninstall(File folder, IFusionLoggerService log) throws Throwable {
    IObservabilityAgentService service = IObservabilityAgentService.find(log);
    if (service == null) {
      return "not installed";
    }
    folder.mkdirs();

    ThreadExceptionHandler handler = new ThreadExceptionHandler();
    service.uninstall(folder, handler, log);

    StringBuilder sb = new StringBuilder();
    sb.append(IObservabilityAgentService.find(log) == null ? "uninstalled" : "still installed");
    appendError(sb, handler.getAndClearException());
    return sb.toString();
  }

  private static void appendError(StringBuilder sb, Throwable t) {
    if (t != null) {
      if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
        sb.append('\n');
      }
      sb.append("Error: ").append(t);
    }
  }
}
