/*
 * Describes a ColdFusion 2018 Express installation. It behaves like the standalone 2018 type
 * except that isMatch reads the readme from Readme/en/Readme.htm instead of the installation
 * folder itself. Matching also needs a cfusion entry and a readme version of 2018.
 * scanForInstances names each subfolder accepted by the CF10 instance filter after itself, and the
 * restart, install and runtime-user lookups all work under that instance's bin folder.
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
public class Coldfusion2018Express extends ColdFusionStandalone implements ICFRuntimeUser {
    /**
     * Name of the JVM settings file that getInstallOptions resolves as bin/jvm.config under each
     * instance.
     */
    public static final String JVM_CONF = "jvm.config";

    @Override
    public List<InstanceResult> scanForInstances(File serverRoot) throws InstanceManagerException {
        List<InstanceResult> instances = new ArrayList<>();
        File[] instanceFolders = serverRoot.listFiles(new InstanceFilters.CF10InstanceFilter());
        // Each accepted subfolder becomes one instance named after the folder, for example a
        // folder named cfusion yields an instance named cfusion.
        for (File file : instanceFolders) {
            instances.add(new InstanceResult(file, file.getName()));
        }
        return instances;
    }

    @Override
    public List<Option> getRestartOptions(IInstance instance) {
        List<Option> options = new ArrayList<>();
        options.add(new ManualRestartOption());

        // The Windows service restart option is pointed at the instance's bin folder; other
        // platforms skip it.
        if (OSUtils.isWindows()) {
            options.add(new ServiceRestartOption(new File(instance.getLocationRoot() + File.separator + "bin")));
        }
        // On Windows the launcher checked is bin/coldfusion.exe, elsewhere bin/coldfusion, and the
        // command option appears only when that file exists and is executable.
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
        // keeps the first place in the list.
        options.add(new JvmConfigInstallOption(jvmConfig).setIsDefault(true));
        return options;
    }

    @Override
    public boolean isMatch(File path) {
        // The version is compared with CF2018, the same value the standalone 2018 type uses, so
        // only the readme location under Readme/en separates the two types.
        File readme = new File(path, "Readme/en/Readme.htm");
        if (readme.exists() && new File(path, "cfusion").exists()) {
            return ApplicationHelper.getCFVersion(readme).equals(CFVersion.CF2018);
        }
        return false;
    }

    @Override
    public String getId() {
        return "CF2018Exp";
    }

    @Override
    public String getDisplayName() {
        return "ColdFusion 2018 Express";
    }

    @Override
    public String getRuntimeUser(IInstance instance) {
        // bin/coldfusion is used without a .exe suffix on every platform, and an IOException from
        // CFHelper becomes a null result.
        File cf = new File(instance.getLocationRoot(), "bin/coldfusion");
        try {
            return CFHelper.getRuntimeUser(cf);
        } catch (IOException ioe) {
            return null;
        }
    }
}
