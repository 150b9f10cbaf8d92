/*
* Stand-in for a ColdFusion 2023 server installation: lays out a server folder the way the ColdFusion 2023 type
* detects it (Readme.htm, instance folder cfusion with bin/jvm.config and the bin/coldfusion launcher). The launcher
* starts a JVM running ServerStandIn (from cfusion/lib/server-standin.jar) with the java.args of jvm.config, so an
* installed -javaagent is loaded.
*/
package com.valbevan.fusionreactor.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ColdFusion2023StandIn {

  private static final String README = """
    <HTML>
    <HEAD><TITLE>Adobe ColdFusion (2023 release) Readme</TITLE></HEAD>
    <BODY>
    <P>Welcome to Adobe ColdFusion (2023 release)</P>
    <P>This server was laid out by the ColdFusion 2023 stand-in.</P>
    </BODY>
    </HTML>
    """;

  private static final String LAUNCHER = """
    #!/bin/sh
    # Stand-in for the ColdFusion 2023 launcher: start | stop
    RUNTIME_USER=@USER@
    JAVA=@JAVA@
    MAIN=@MAIN@
    HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
    SERVER_CP="$HOME_DIR/lib/server-standin.jar"
    LOGS="$HOME_DIR/logs"
    PIDFILE="$LOGS/coldfusion.pid"

    running() {
      [ -f "$PIDFILE" ] && ps -p "$(cat "$PIDFILE")" -o args= 2>/dev/null | grep -q "$MAIN"
    }

    start() {
      if running; then
        echo "ColdFusion 2023 server is already running"
        return 0
      fi
      mkdir -p "$LOGS"
      ARGS=$(sed -n 's/^java\\.args=//p' "$HOME_DIR/bin/jvm.config" | tail -n 1 | tr -d '\\r')
      set -f
      cd "$HOME_DIR/bin" || return 1
      nohup setsid "$JAVA" $ARGS -cp "$SERVER_CP" "$MAIN" </dev/null >>"$LOGS/coldfusion-out.log" 2>&1 &
      echo $! >"$PIDFILE"
      set +f
      echo "Starting ColdFusion 2023 server ..."
    }

    stop() {
      if running; then
        PID=$(cat "$PIDFILE")
        kill "$PID"
        i=0
        while running && [ $i -lt 150 ]; do
          [ $i -eq 100 ] && kill -9 "$PID"
          sleep 0.2
          i=$((i + 1))
        done
      fi
      rm -f "$PIDFILE"
      echo "ColdFusion 2023 server has been stopped"
    }

    case "$1" in
      start) start ;;
      stop) stop ;;
      *) echo "Usage: $0 (start|stop)"; exit 1 ;;
    esac
    exit 0
    """;

  /** Lays out a ColdFusion 2023 server in root and returns its instance folder (root/cfusion). */
  public static File layout(File root) throws IOException {
    root = root.getAbsoluteFile();
    File instance = new File(root, "cfusion");
    File bin = new File(instance, "bin");
    File lib = new File(instance, "lib");
    File logs = new File(instance, "logs");
    for (File dir : new File[] { bin, lib, logs }) {
      if (!dir.isDirectory() && !dir.mkdirs()) {
        throw new IOException("Cannot create " + dir);
      }
    }

    write(new File(root, "Readme.htm"), README);

    String javaHome = System.getProperty("java.home");
    write(new File(bin, "jvm.config"), "#\n# VM configuration\n#\n"
      + "java.home=" + javaHome + "\n"
      + "application.home=" + instance + "\n"
      + "java.args=-Xms16m -Xmx64m -XX:+UseSerialGC -Dcoldfusion.home=" + instance + "\n"
      + "java.library.path=" + lib + "\n");

    // The server gets only its own class: on a classpath that also held the agent stand-in, the agent class would
    // load from there and lock the wrong folder.
    writeServerJar(new File(lib, "server-standin.jar"));

    File launcher = new File(bin, "coldfusion");
    write(launcher, LAUNCHER
      .replace("@USER@", quote(System.getProperty("user.name")))
      .replace("@JAVA@", quote(new File(javaHome, "bin/java").getPath()))
      .replace("@MAIN@", ServerStandIn.class.getName()));
    if (!launcher.setExecutable(true, false)) {
      throw new IOException("Cannot make " + launcher + " executable");
    }
    return instance;
  }

  private static void writeServerJar(File jar) throws IOException {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, ServerStandIn.class.getName());
    AgentJar.writeJar(jar, manifest, ServerStandIn.class);
  }

  private static void write(File file, String text) throws IOException {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  // Single-quotes a value for sh.
  private static String quote(String value) {
    return "'" + value.replace("'", "'\\''") + "'";
  }
}
