/*
 * Describes a standalone ColdFusion 2018 installation. isMatch requires Readme.htm and a cfusion
 * entry directly in the folder and a readme version of 2018. scanForInstances lists the subfolders
 * the CF10 instance filter accepts and names each instance after its folder. The restart and
 * install options and the runtime user are all resolved under the instance's bin folder, and the
 * options offered depend on OSUtils.isWindows().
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
 * Registered as an immediately activated component that ignores configuration, so it can be used
 * without any configuration being set.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class Coldfusion2018 extends ColdFusionStandalone implements ICFRuntimeUser {
    /**
     * File name of the JVM settings file, looked up as bin/jvm.config under the instance's root by
     * getInstallOptions.
     */
    public static final String JVM_CONF = "jvm.config";

    @Override
    public List<InstanceResult> scanForInstances(File serverRoot) throws InstanceManagerException {
        List<InstanceResult> instances = new ArrayList<>();
        File[] instanceFolders = serverRoot.listFiles(new InstanceFilters.CF10InstanceFilter());
        // Each accepted folder becomes one instance carrying the folder's own name, so a folder
        // named cfusion yields an instance named cfusion.
        for (File file : instanceFolders) {
            instances.add(new InstanceResult(file, file.getName()));
        }
        return instances;
    }

    @Override
    public List<Option> getRestartOptions(IInstance instance) {
        List<Option> options = new ArrayList<>();
        options.add(new ManualRestartOption());

        // Only Windows gets a service restart option, and it is pointed at the instance's bin
        // folder.
        if (OSUtils.isWindows()) {
            options.add(new ServiceRestartOption(new File(instance.getLocationRoot() + File.separator + "bin")));
        }
        // The command option targets bin/coldfusion.exe on Windows and bin/coldfusion elsewhere.
        // It is offered only if that file exists and can be executed, so otherwise the list holds
        // just the manual option plus, on Windows, the service option.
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
        // The jvm.config option is flagged as the default install route, while manual install is
        // listed first.
        options.add(new JvmConfigInstallOption(jvmConfig).setIsDefault(true));
        return options;
    }

    @Override
    public boolean isMatch(File path) {
        File readme = new File(path, "Readme.htm");
        if (readme.exists() && new File(path, "cfusion").exists()) {
            // The readme is parsed only after it and the cfusion entry are both found on disk, and
            // a version other than CF2018 means no match.
            return ApplicationHelper.getCFVersion(readme).equals(CFVersion.CF2018);
        }
        return false;
    }

    @Override
    public String getId() {
        return "CF2018";
    }

    @Override
    public String getDisplayName() {
        return "ColdFusion 2018";
    }

    @Override
    public String getRuntimeUser(IInstance instance) {
        // The launcher path has no .exe suffix on any platform, and a failed read from CFHelper
        // surfaces as null.
        File cf = new File(instance.getLocationRoot(), "bin/coldfusion");
        try {
            return CFHelper.getRuntimeUser(cf);
        } catch (IOException ioe) {
            return null;
        }
    }
}
