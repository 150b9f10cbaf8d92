/*
 * A server type for a server added by hand whose kind is not recognised. It matches no folder and
 * a scan returns no instances, so it appears only when chosen. Each call to getRestartOptions or
 * getInstallOptions builds a new list holding one manual option. The install, uninstall, start and
 * stop methods hand the instance to whichever option the caller passes. The component annotation
 * creates the service immediately and ignores any configuration.
 */
package com.valbevan.fusionreactor.instancemanager.internal.supportedTypes;

import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.IServerInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.InstanceResult;
import com.valbevan.fusionreactor.instancemanager.internal.option.Option;
import com.valbevan.fusionreactor.instancemanager.internal.option.install.InstallOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.install.ManualInstallOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.restart.ManualRestartOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.restart.RestartOption;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

/**
 * A server added by hand whose type is not recognised. It is never matched by a scan, and the
 * agent is installed and the server restarted manually.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class Other implements IServerInstance {

    @Override
    public String getId() {
        return "other";
    }

    @Override
    public String getDisplayName() {
        return "Other";
    }

    @Override
    public boolean isMatch(File root) {
        // Returning false keeps every scanned root from being claimed by this type. It also holds
        // for subclasses such as Unknown, which do not override it.
        return false;
    }

    @Override
    public List<InstanceResult> scanForInstances(File serverRoot) {
        return new ArrayList<InstanceResult>();
    }

    @Override
    public List<Option> getRestartOptions(IInstance instance) {
        // A new mutable list is built on each call, so a caller may change it without affecting
        // the list from any later call.
        List<Option> options = new ArrayList<Option>();
        options.add(new ManualRestartOption());
        return options;
    }

    @Override
    public List<Option> getInstallOptions(IInstance instance) {
        List<Option> options = new ArrayList<Option>();
        options.add(new ManualInstallOption());
        return options;
    }

    @Override
    public void installInstance(IInstance instance, InstallOption option, boolean debugLibraryAvailable) throws InstanceManagerException {
        option.install(instance, debugLibraryAvailable);
    }

    @Override
    public void uninstallInstance(IInstance instance, InstallOption option) throws InstanceManagerException {
        option.uninstall(instance);
    }

    @Override
    public void startInstance(IInstance instance, RestartOption option) throws InstanceManagerException {
        option.start(instance);
    }

    @Override
    public void stopInstance(IInstance instance, RestartOption option) throws InstanceManagerException {
        option.stop(instance);
    }

    @Override
    public void removeOldVersion(IInstance instance) {
    }
}
