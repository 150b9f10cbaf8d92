/*
 * Binds the config-file install logic to a ColdFusion jvm.config, using java.args= as the key for
 * both install and uninstall.
 */
package com.valbevan.fusionreactor.instancemanager.internal.option.install;

import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;

import java.io.File;

/**
 * Adds the agent options to the java.args line of a ColdFusion bin/jvm.config.
 */
public class JvmConfigInstallOption extends ConfigFileInstallOption {

  /**
   * Matched at a line start after optional spaces or tabs; only the first such line is edited, and
   * install fails when there is none.
   */
  private static final String JAVA_ARGS = "java.args=";

  public JvmConfigInstallOption(File jvmConfig) {
    super("Automatically configure the " + jvmConfig.getName() + " file", jvmConfig);
  }

  @Override
  public void install(IInstance instance, boolean debugLibraryAvailable) throws InstanceManagerException {
    installArgs(instance, debugLibraryAvailable, JAVA_ARGS);
  }

  @Override
  public void uninstall(IInstance instance) throws InstanceManagerException {
    // Returns without change when the file is missing or has no java.args= line.
    uninstallArgs(instance, JAVA_ARGS);
  }
}
