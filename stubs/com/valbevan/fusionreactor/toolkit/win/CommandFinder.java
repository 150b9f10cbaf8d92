// Replaces a toolkit class: CommandFinder, locating a Windows executable such as reg.exe or net.exe.
package com.valbevan.fusionreactor.toolkit.win;

import java.io.File;

public class CommandFinder {

  private final String exe;

  public CommandFinder(String exe) {
    this.exe = exe;
  }

  /**
   * The executable in the Windows system folder (%SystemRoot%\System32, or %windir%\System32),
   * else the first one on PATH, else null.
   */
  public File find() {
    String systemRoot = System.getenv("SystemRoot");
    if (systemRoot == null) {
      systemRoot = System.getenv("windir");
    }
    if (systemRoot != null) {
      File file = new File(new File(systemRoot, "System32"), exe);
      if (file.isFile()) {
        return file.getAbsoluteFile();
      }
    }

    String path = System.getenv("PATH");
    if (path != null) {
      for (String dir : path.split(File.pathSeparator)) {
        if (dir.isEmpty()) {
          continue;
        }
        File file = new File(dir, exe);
        if (file.isFile()) {
          return file.getAbsoluteFile();
        }
      }
    }
    return null;
  }
}
