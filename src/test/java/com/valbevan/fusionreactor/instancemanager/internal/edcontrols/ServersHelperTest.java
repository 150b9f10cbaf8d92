/*
 * Tests ServersHelper against a properties file in a JUnit temporary folder. Servers are added
 * through addServer and groups are written straight into the configuration. removeFromEd is then
 * given an instance built with the name to remove. The checks cover how the remaining servers are
 * renumbered, how group id lists are rewritten, and how a comma inside a server name is kept.
 */
package com.valbevan.fusionreactor.instancemanager.internal.edcontrols;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.config.osgi.StandInConfiguration;
import com.valbevan.fusionreactor.instancemanager.IFrInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServersHelperTest {

  @TempDir
  File dir;

  @Test
  void removingAnInstanceFromTheEdRenumbersTheServersAndTakesItOutOfItsGroups() throws Exception {
    StandInConfiguration configuration = new StandInConfiguration(new File(dir, "fusionreactor.properties"));
    // setConfig is static, so each test points ServersHelper at its own new file before it adds
    // servers.
    ServersHelper.setConfig(configuration);
    for (String name : new String[] { "a", "b", "c" }) {
      ServersHelper.addServer(name, "http://localhost:8089/fusionreactor", true, "hash", "");
    }
    configuration.setValue("remoting.group.count", "1");
    configuration.setValue("remoting.group.0.servers", "1,2,3");
    // The name b passed to setFrInstance is what the removal is expected to match against the
    // second server added.
    IFrInstance b = new com.valbevan.fusionreactor.instancemanager.internal.servers.Server("other", dir).addInstance("app")
        .setFrInstance("8089", "localhost", "b", "", "8.0.0", "Manual", "Manual");

    ServersHelper.removeFromEd(b);

    List<String> names = new ArrayList<>();
    for (Server server : ServersHelper.getServers()) {
      names.add(server.getName());
    }
    assertEquals(List.of("a", "c"), names);
    // With b (id 2) gone, c takes the second slot, stored at remoting.server.1, and its saved line
    // still starts with its id 3.
    assertTrue(configuration.getStringValue("remoting.server.1").startsWith("3,c,"));
    assertEquals("1,3", configuration.getStringValue("remoting.group.0.servers"));
  }

  @Test
  void removingServersTakesOnlyTheirWholeIdsOutOfGroups() throws Exception {
    StandInConfiguration configuration = new StandInConfiguration(new File(dir, "fusionreactor.properties"));
    ServersHelper.setConfig(configuration);
    for (int i = 1; i <= 11; i++) {
      ServersHelper.addServer("s" + i, "http://localhost:8089/fusionreactor", true, "hash", "");
    }
    configuration.setValue("remoting.group.count", "1");
    // Ids 1, 10 and 11 share digits. Removing 10 must leave 1 and 11 alone, and removing 1 must
    // not cut the leading 1 off 11. Only removal of whole comma-separated ids passes both checks.
    configuration.setValue("remoting.group.0.servers", "1,10,11");
    com.valbevan.fusionreactor.instancemanager.internal.servers.Instance app =
        new com.valbevan.fusionreactor.instancemanager.internal.servers.Server("other", dir).addInstance("app");

    ServersHelper.removeFromEd(app.setFrInstance("8089", "localhost", "s10", "", "8.0.0", "Manual", "Manual"));
    assertEquals("1,11", configuration.getStringValue("remoting.group.0.servers"));
    ServersHelper.removeFromEd(app.setFrInstance("8089", "localhost", "s1", "", "8.0.0", "Manual", "Manual"));
    assertEquals("11", configuration.getStringValue("remoting.group.0.servers"));
  }

  @Test
  void aCommaInTheNameKeepsTheServersFields() throws Exception {
    ServersHelper.setConfig(new StandInConfiguration(new File(dir, "fusionreactor.properties")));
    ServersHelper.addServer("web, prod", "http://localhost:8089/fusionreactor", true, "hash", "");

    Server server = ServersHelper.getServers().get(0);
    assertEquals("web, prod", server.getName());
    // The saved line joins the id, name, address, enabled flag and hash with commas and does not
    // escape them, so the comma in the name appears as written.
    assertEquals("1,web, prod,http://localhost:8089/fusionreactor,true,hash", server.saveString());
  }
}
