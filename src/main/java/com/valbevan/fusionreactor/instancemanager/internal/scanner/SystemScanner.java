/*
 * Keeps at most one background scan thread in a static field and starts, stops and queries it
 * through synchronized static methods, so concurrent callers see one consistent scan.
 */
package com.valbevan.fusionreactor.instancemanager.internal.scanner;

import com.valbevan.fusionreactor.instancemanager.InstanceManagerLog;

import java.util.Random;

public abstract class SystemScanner {

  private static SystemScannerThread scannerThread;

  public static synchronized boolean isRunning() {
    return scannerThread != null && scannerThread.isAlive();
  }

  public static synchronized boolean startScan(String root, int depth, InstanceManagerLog log) {
    // Only a live thread blocks a new scan; a finished one is replaced.
    if (isRunning()) return false;
    scannerThread = new SystemScannerThread(root, depth, log);
    scannerThread.start();
    return true;
  }

  /**
   * Sets the cancel flag, then waits for the thread to exit while holding the class lock, so the
   * other methods block until it ends; an interrupt is restored and the field is cleared either
   * way.
   */
  public static synchronized void stopScan() {
    if (scannerThread != null) {
      scannerThread.cancel();
      try {
        scannerThread.join();
      }
      catch (InterruptedException ex) {Thread.currentThread().interrupt();}
    }
    scannerThread = null;
  }

  /**
   * With no thread, including before any scan, returns "Cancelling." followed by 0 to 3 extra
   * dots.
   */
  public static synchronized String getMessage() {
    if (scannerThread == null) {
      // for fun lets make a cancel message
      Random rnd = new Random();
      int rn = rnd.nextInt(4);
      StringBuilder cancel = new StringBuilder("Cancelling.");
      for (int i = 0; i < rn; i++) {
        cancel.append('.');
      }
      return cancel.toString();
    }
    else {
      return scannerThread.getMessage();
    }
  }
}
