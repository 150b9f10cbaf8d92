/*
 * Base for every install option: it fixes the OptionMethod, the description and the target file
 * (null when none), and leaves install and uninstall to subclasses.
 */
package com.valbevan.fusionreactor.instancemanager.internal.option.install;

import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.internal.option.FileOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.OptionMethod;

import java.io.File;

/**
 * Adds the agent's JVM options to a server, and removes them again.
 */
public abstract class InstallOption extends FileOption {

  protected InstallOption(OptionMethod method, String description, File file) {
    super(method, description, file);
  }

  /**
   * In config-file options, debugLibraryAvailable also adds the debug library's -agentpath option.
   */
  public abstract void install(IInstance instance, boolean debugLibraryAvailable) throws InstanceManagerException;

  /**
   * May do nothing, as the manual option does.
   */
  public abstract void uninstall(IInstance instance) throws InstanceManagerException;
}
