/*
* Stand-in for the monitoring agent (fusionreactor.jar's Java agent): while its JVM lives it holds an OS lock on
* fusionreactor.lock in the folder of the jar it was loaded from, the lock the Instance Manager probes to tell a
* running instance.
*/
package com.valbevan.fusionreactor.standin.agent;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.instrument.Instrumentation;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class AgentStandIn {

  // Kept for the life of the JVM so the lock is never released or collected.
  private static RandomAccessFile lockFile;
  private static FileChannel channel;
  private static FileLock lock;

  public static void premain(String args, Instrumentation instrumentation) {
    premain(args);
  }

  public static synchronized void premain(String args) {
    if (lock != null) {
      return;
    }
    try {
      File jar = new File(AgentStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      File file = new File(jar.getParentFile(), "fusionreactor.lock");
      lockFile = new RandomAccessFile(file, "rw");
      channel = lockFile.getChannel();
      lock = channel.tryLock();
      if (lock == null) {
        System.err.println("FusionReactor agent stand-in: " + file + " is locked by another process");
      } else {
        System.out.println("FusionReactor agent stand-in (" + args + ") holds " + file);
      }
    } catch (Exception e) {
      System.err.println("FusionReactor agent stand-in: cannot lock: " + e);
    }
  }
}
