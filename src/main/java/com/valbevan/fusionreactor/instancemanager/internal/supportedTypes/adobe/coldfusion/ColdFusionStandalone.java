package com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.adobe.coldfusion;

import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.IServerInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.internal.option.install.InstallOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.restart.RestartOption;

/**
 * What all ColdFusion server types share: the agent is installed and removed through the chosen
 * install option, and the server started and stopped through the chosen restart option.
 */
public abstract class ColdFusionStandalone implements IServerInstance {

    /**
     * Each step is left to the option the user chose. Install and restart behaviour change by
     * adding options, not by overriding these methods.
     */
    @Override
    public void installInstance(IInstance instance, InstallOption option, boolean debugLibraryAvailable) throws InstanceManagerException {
        option.install(instance, debugLibraryAvailable);
    }

    @Override
    public void uninstallInstance(IInstance instance, InstallOption option) throws InstanceManagerException {
        option.uninstall(instance);
    }

    /**
     * These block only as long as the option does. CommandRestartOption waits for the launcher
     * when waitFor is set.
     */
    @Override
    public void startInstance(IInstance instance, RestartOption option) throws InstanceManagerException {
        option.start(instance);
    }

    @Override
    public void stopInstance(IInstance instance, RestartOption option) throws InstanceManagerException {
        option.stop(instance);
    }

    /**
     * The agent is only ever configured through the install options, so no other traces of older
     * versions are left in a ColdFusion server.
     */
    @Override
    public void removeOldVersion(IInstance instance) {
    }
}
