package com.valbevan.fusionreactor.instancemanager;

import com.valbevan.fusionreactor.instancemanager.internal.option.Option;
import com.valbevan.fusionreactor.instancemanager.internal.option.install.InstallOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.restart.RestartOption;

import java.io.File;
import java.util.List;

/**
 * A type of application server the instance manager can find and install agents into.
 */
public interface IServerInstance {

    /**
     * @return the type id stored with each server of this type
     */
    String getId();

    /**
     * Copied into a server's display type when ServerInstanceTracker retypes it. A type whose id
     * is "unknown" is never used for retyping.
     */
    String getDisplayName();

    /**
     * @return true when the folder is the root of a server of this type
     */
    boolean isMatch(File root);

    /**
     * @return the instances found under the server root
     */
    List<InstanceResult> scanForInstances(File serverRoot) throws InstanceManagerException;

    /**
     * The returned options are offered on the install form, and the one whose isDefault is true is
     * preselected.
     */
    List<Option> getRestartOptions(IInstance instance);

    List<Option> getInstallOptions(IInstance instance);

    /**
     * Config-file options use debugLibraryAvailable to add the debug library's -agentpath as well.
     */
    void installInstance(IInstance instance, InstallOption option, boolean debugLibraryAvailable) throws InstanceManagerException;

    /**
     * The option passed here is the one the agent was installed with.
     */
    void uninstallInstance(IInstance instance, InstallOption option) throws InstanceManagerException;

    void startInstance(IInstance instance, RestartOption option) throws InstanceManagerException;

    void stopInstance(IInstance instance, RestartOption option) throws InstanceManagerException;

    /**
     * Removes what older agent versions left in the server.
     */
    void removeOldVersion(IInstance instance) throws InstanceManagerException;
}
