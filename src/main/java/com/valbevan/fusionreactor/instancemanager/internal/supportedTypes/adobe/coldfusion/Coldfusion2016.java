/*
 * Describes a standalone ColdFusion 2016 installation. isMatch accepts a folder that holds
 * Readme.htm and a cfusion entry when the readme reports version 2016. scanForInstances turns each
 * subfolder accepted by the CF10 instance filter into an instance named after that folder. The
 * option methods then build restart and install choices under each instance's bin folder. The
 * offered options depend on the current operating system through OSUtils.isWindows(), and
 * getRuntimeUser asks CFHelper for the user from the bin/coldfusion launcher.
 */
package com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.adobe.coldfusion;

import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.InstanceResult;
import com.valbevan.fusionreactor.instancemanager.helpers.ApplicationHelper;
import com.valbevan.fusionreactor.instancemanager.internal.option.Option;
import com.valbevan.fusionreactor.instancemanager.internal.option.install.JvmConfigInstallOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.install.ManualInstallOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.restart.ColdfusionCommandRestartOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.restart.ManualRestartOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.restart.ServiceRestartOption;
import com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.InstanceFilters;
import com.valbevan.fusionreactor.instancemanager.version.CFVersion;
import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

/**
 * Registered as an immediately activated component that ignores configuration, so no configuration
 * is needed before it can be used.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class Coldfusion2016 extends ColdFusionStandalone implements ICFRuntimeUser {
    /**
     * File name of the JVM settings file; getInstallOptions resolves it under the instance's bin
     * folder.
     */
    public static final String JVM_CONF = "jvm.config";

    @Override
    public List<InstanceResult> scanForInstances(File serverRoot) throws InstanceManagerException {
        List<InstanceResult> instances = new ArrayList<>();
        // Each accepted entry becomes one result named after its folder, so a subfolder called
        // cfusion becomes an instance called cfusion.
        File[] instanceFolders = serverRoot.listFiles(new InstanceFilters.CF10InstanceFilter());
        for (File file : instanceFolders) {
            instances.add(new InstanceResult(file, file.getName()));
        }
        return instances;
    }

    @Override
    public List<Option> getRestartOptions(IInstance instance) {
        List<Option> options = new ArrayList<>();
        options.add(new ManualRestartOption());

        // On Windows the service option is given the instance's bin folder; other platforms get no
        // service option.
        if (OSUtils.isWindows()) {
            options.add(new ServiceRestartOption(new File(instance.getLocationRoot() + File.separator + "bin")));
        }
        // The launcher is bin/coldfusion.exe on Windows and bin/coldfusion elsewhere. The command
        // option is added only when that file exists and is executable; otherwise just the manual
        // option and, on Windows, the service option are offered.
        File coldfusion = new File(instance.getLocationRoot(), "bin/coldfusion" + (OSUtils.isWindows() ? ".exe" : ""));

        if (coldfusion.exists() && coldfusion.canExecute()) {
            options.add(new ColdfusionCommandRestartOption(coldfusion));
        }
        return options;
    }

    @Override
    public List<Option> getInstallOptions(IInstance instance) {
        List<Option> options = new ArrayList<>();
        options.add(new ManualInstallOption());
        File jvmConfig = new File(instance.getLocationRoot(), "bin/" + JVM_CONF);
        // Editing bin/jvm.config is marked as the default install route, while manual install
        // stays first in the list.
        options.add(new JvmConfigInstallOption(jvmConfig).setIsDefault(true));
        return options;
    }

    @Override
    public boolean isMatch(File path) {
        File readme = new File(path, "Readme.htm");
        if (readme.exists() && new File(path, "cfusion").exists()) {
            // The readme is read only after both it and the cfusion entry are confirmed to exist,
            // and the type matches only when the reported version equals CF2016.
            return ApplicationHelper.getCFVersion(readme).equals(CFVersion.CF2016);
        }
        return false;
    }

    @Override
    public String getId() {
        return "CF2016";
    }

    @Override
    public String getDisplayName() {
        return "ColdFusion 2016";
    }

    @Override
    public String getRuntimeUser(IInstance instance) {
        // The launcher path has no .exe suffix on any platform; an IOException from CFHelper is
        // turned into null instead of being thrown.
        File cf = new File(instance.getLocationRoot(), "bin/coldfusion");
        try {
            return CFHelper.getRuntimeUser(cf);
        } catch (IOException ioe) {
            return null;
        }
    }
}
