package com.valbevan.fusionreactor.instancemanager.internal.option.install;

import com.valbevan.fusionreactor.instancemanager.IFrInstance;
import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds the agent options to the ColdFusion Solr launcher: the JAVA_OPTIONS= line of the cfjetty
 * script, or the lax.nl.java.option.additional= line of jetty.lax (with forward slashes, as .lax
 * is a properties file).
 */
public class ShellScriptInstallOption extends ConfigFileInstallOption {

  private final boolean lax;

  public ShellScriptInstallOption(File script) {
    super("Automatically configure the " + script.getName() + " file", script);
    // Chosen only by the file name ending, which is case-sensitive.
    lax = script.getName().endsWith(".lax");
  }

  @Override
  public void install(IInstance instance, boolean debugLibraryAvailable) throws InstanceManagerException {
    installArgs(instance, debugLibraryAvailable, getKey());
  }

  @Override
  public void uninstall(IInstance instance) throws InstanceManagerException {
    uninstallArgs(instance, getKey());
  }

  @Override
  protected List<String> getAgentOptions(IFrInstance frInstance, boolean debugLibraryAvailable) {
    List<String> options = super.getAgentOptions(frInstance, debugLibraryAvailable);
    if (!lax) {
      return options;
    }
    List<String> slashed = new ArrayList<String>();
    for (String option : options) {
      // Backslashes become forward slashes, e.g. "C:\a\b" becomes "C:/a/b". Uninstall uses this
      // same list, so it removes the slashed text.
      slashed.add(option.replace('\\', '/'));
    }
    return slashed;
  }

  private String getKey() {
    // Each key ends in "=" so that only the assignment line matches.
    return lax ? "lax.nl.java.option.additional=" : "JAVA_OPTIONS=";
  }
}
