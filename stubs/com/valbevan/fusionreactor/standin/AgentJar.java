/*
* Stand-in for the monitoring agent's jar (fusionreactor.jar): builds a jar whose manifest names the agent stand-in
* as Premain-Class and carries the given Implementation-Version.
*/
package com.valbevan.fusionreactor.standin;

import com.valbevan.fusionreactor.standin.agent.AgentStandIn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class AgentJar {

  public static void write(File jar, String version) throws IOException {
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    attributes.putValue("Premain-Class", AgentStandIn.class.getName());
    attributes.put(Attributes.Name.IMPLEMENTATION_VERSION, version);

    File parent = jar.getAbsoluteFile().getParentFile();
    if (!parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("Cannot create " + parent);
    }
    writeJar(jar, manifest, AgentStandIn.class);
  }

  /** Writes a jar with the manifest and the one class read from this classpath. */
  static void writeJar(File jar, Manifest manifest, Class<?> content) throws IOException {
    String entry = content.getName().replace('.', '/') + ".class";
    try (InputStream in = content.getClassLoader().getResourceAsStream(entry)) {
      if (in == null) {
        throw new FileNotFoundException(entry + " is not on the classpath");
      }
      try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
        out.putNextEntry(new JarEntry(entry));
        in.transferTo(out);
        out.closeEntry();
      }
    }
  }
}
