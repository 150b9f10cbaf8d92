/*
 * Runs a daemon thread that walks the file tree below a root to a fixed depth, testing each
 * readable directory against every tracked non-legacy server type and collecting the matches. If
 * not cancelled, run then registers them with ServerCache, checks for legacy servers (and Railo
 * installs on Mac) and saves, all under the ServerCache class lock. A volatile message reports
 * progress and a volatile cancel flag, checked on entry to each search call, stops the walk.
 */
package com.valbevan.fusionreactor.instancemanager.internal.scanner;

import com.valbevan.fusionreactor.instancemanager.IServerInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerLog;
import com.valbevan.fusionreactor.instancemanager.internal.ServerCache;
import com.valbevan.fusionreactor.instancemanager.internal.ServerInstanceTracker;
import com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.legacy.ILegacySupport;
import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

public class SystemScannerThread extends Thread {

  /**
   * Filled by run before the walk, keyed by server id; search tests every entry against each
   * directory.
   */
  private final Map<String, IServerInstance> patterns = new HashMap<String, IServerInstance>();
  /**
   * Written and read only by this thread, so it needs no locking.
   */
  private final List<Result> results = new ArrayList<Result>();
  private final InstanceManagerLog log;
  private final String root;
  private final int depth;
  private volatile boolean cancel;
  private volatile String message = "Starting...";

  private static final File PROC = new File("/proc");
  private static final File TMP = new File("/tmp");
  private static final File NET = new File("/net");
  private static final File DEV = new File("/dev");
  private static final String RECYCLE_BIN = "$Recycle.Bin";

  /**
   * Depth 0 examines only the root: search(root, 0) passes the check, but every child is called
   * with recursion 1 and returns.
   */
  public SystemScannerThread(String root, int depth, InstanceManagerLog log) {
    if (root == null) {
      throw new IllegalArgumentException("root cannot be null");
    }
    this.root = root;
    if (depth < 0) {
      throw new IllegalArgumentException("depth cannot be negative");
    }
    this.depth = depth;
    this.log = log;
    setName("FusionReactor InstanceManager SystemScanner - " + root);
    // Daemon, so an unfinished scan does not keep the JVM alive.
    setDaemon(true);
  }

  void cancel() {
    cancel = true;
  }

  /**
   * After cancel, returns "Canceling." with 0 to 3 extra dots while the thread is still alive and
   * "Canceled" once it has exited; otherwise the current path or phase text.
   */
  public synchronized String getMessage() {
    if (cancel) {
      if (isAlive()) {
        // for fun lets make a cancel message
        Random rnd = new Random();
        int rn = rnd.nextInt(4);
        StringBuilder cancel = new StringBuilder("Canceling.");
        for (int i = 0; i < rn; i++) {
          cancel.append('.');
        }
        return cancel.toString();
      }
      else {
        return "Canceled";
      }
    }
    return message;
  }

  @Override
  public void run() {
    // The finally block sets the message to "Finished" even after an exception or a cancel, though
    // getMessage reports cancel text once cancel is set.
    try {
      // get all the tracked servers to use as patterns
      List<IServerInstance> allTracked = ServerInstanceTracker.getAllTracked();
      for (IServerInstance iServerInstance : allTracked) {
        // if this is a legacy server then skip it
        if (iServerInstance instanceof ILegacySupport) {
          continue;
        }
        patterns.put(iServerInstance.getId(), iServerInstance);
      }
      // now we can scan
      if (cancel) return;
      File root = new File(this.root);
      // A missing or unreadable root scans nothing, but with no cancel the empty results still go
      // through the save steps.
      if (root.exists() && root.canRead()) search(root, 0);
      // now save the results
      if (!cancel) {
        // All cache updates run while holding the ServerCache class lock, so other code locking on
        // it never sees a half-added set; servers are added before the legacy check so it can see
        // them.
        synchronized (ServerCache.class) {
          log.log("Saving " + results.size() + " servers");
          message = "Adding servers...";
          for (Result result : results) {
            ServerCache.addServer(result.getKey(), new File(result.getFile()));
          }
          // now check if these are legacy
          message = "Checking legacy servers...";
          ServerCache.checkIfServerIsLegacy();
          // now check mac installations for railo
          if (OSUtils.isMac()) {
            message = "Checking Railo...";
            ServerCache.checkRailoInstallations();
          }
          // finally save
          message = "Saving servers...";
          ServerCache.saveServers();
        }
      }
    }
    finally {
      // finish
      message = "Finished";
    }
  }

  /**
   * The path is published as the message before the depth check. With depth 2, root (0), child (1)
   * and grandchild (2) are examined, while a great-grandchild (3) returns at once.
   */
  private void search(File file, int recursion) {
    if (cancel) return;
    // search directory for matches to the patterns
    message = file.getAbsolutePath();
    // don't go deeper than our depth
    if (recursion > depth) {
      return;
    }
    // skip system and recycle bin directories
    if (file.equals(PROC) || file.equals(TMP) || file.equals(DEV) || file.equals(NET) || message.contains(RECYCLE_BIN)) {
      // File.equals compares abstract paths, so only those exact system paths are skipped, while
      // the recycle-bin test matches any path that contains it.
      return;
    }
    // ignore files for now
    if (file.isDirectory()) {
      // Plain files are neither matched nor descended into.
      log.log(Level.FINE, "search(" + file.getAbsolutePath() + ")");
      for (Map.Entry<String, IServerInstance> entry : patterns.entrySet()) {
        IServerInstance server = entry.getValue();
        // Each matching type adds its own result, and a match does not stop descent, so nested
        // installs are also found.
        if (server.isMatch(file)) {
          log.log("search found " + server.getId() + " at " + file.getAbsolutePath());
          results.add(new Result(entry.getKey(), file.getAbsolutePath()));
        }
      }
      File[] files = file.listFiles();
      // listFiles returns null when the directory cannot be listed, which is then treated as
      // having no children.
      if (files != null) {
        for (File child : files) {
          if (child.exists() && child.canRead()) {
            search(child, recursion + 1);
          }
        }
      }
    }
  }
}
