package com.valbevan.fusionreactor.instancemanager.internal.option.install;

import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.internal.option.OptionMethod;

/**
 * The user adds and removes the JVM options; nothing is changed on the server.
 */
public class ManualInstallOption extends InstallOption {

  public ManualInstallOption() {
    // No file, so getPath returns null.
    super(OptionMethod.Manual, "Manually add the JVM arguments", null);
  }

  /**
   * Intentionally empty. The user edits the JVM options.
   */
  @Override
  public void install(IInstance instance, boolean debugLibraryAvailable) {
  }

  @Override
  public void uninstall(IInstance instance) {
  }
}
