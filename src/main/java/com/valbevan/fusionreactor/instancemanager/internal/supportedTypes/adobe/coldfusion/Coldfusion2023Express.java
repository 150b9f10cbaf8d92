/*
 * Recognises a ColdFusion 2023 Express installation and supplies its instance discovery, restart
 * options, install options and runtime user. Except for isMatch, the id and the display name, all
 * methods behave exactly like those of the standalone 2023 type and resolve paths from the
 * instance's location root. Matching requires Readme/en/Readme.htm, which the standalone type
 * treats as a reason to decline, so both types never accept the same directory.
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
 * Felix SCR activates the component immediately and ignores Configuration Admin.
 */
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class Coldfusion2023Express extends ColdFusionStandalone implements ICFRuntimeUser {

    @Override
    public List<InstanceResult> scanForInstances(File serverRoot) throws InstanceManagerException {
        List<InstanceResult> instances = new ArrayList<>();

        File[] instanceFolders = serverRoot.listFiles(new InstanceFilters.CF10InstanceFilter());

        if(instanceFolders != null) {
            for(File file : instanceFolders) {
                instances.add(new InstanceResult(file, file.getName()));
            }
        }

        return instances;
    }

    @Override
    public List<Option> getRestartOptions(final IInstance instance) {
        List<Option> options = new ArrayList<Option>();

        options.add(new ManualRestartOption());

        if(OSUtils.isWindows()) {
            options.add(new ServiceRestartOption(new File(instance.getLocationRoot() + File.separator + "bin")));
        }

        File coldfusion = new File(instance.getLocationRoot(), "bin/coldfusion" + (OSUtils.isWindows() ? ".exe" : ""));

        if(coldfusion.exists() && coldfusion.canExecute()) {
            options.add(new ColdfusionCommandRestartOption(coldfusion));
        }

        return options;
    }

    @Override
    public List<Option> getInstallOptions(final IInstance instance) {
        List<Option> options = new ArrayList<Option>();

        options.add(new ManualInstallOption());

        File jvmConfig = new File(instance.getLocationRoot(), "bin/jvm.config");

        options.add(new JvmConfigInstallOption(jvmConfig).setIsDefault(true));

        return options;
    }

    @Override
    public boolean isMatch(File path) {
        File readme = new File(path, "Readme/en/Readme.htm");
        if(readme.exists() && new File(path, "cfusion").exists()) {
            return ApplicationHelper.getCFVersion(readme).equals(CFVersion.CF2023);
        }

        return false;
    }

    @Override
    public String getId() {
        return "CF2023Exp";
    }

    @Override
    public String getDisplayName() {
        return "ColdFusion 2023 Express";
    }

    @Override
    public String getRuntimeUser(IInstance instance) {
        File cf = new File(instance.getLocationRoot(), "bin/coldfusion");
        try {
            return CFHelper.getRuntimeUser(cf);
        } catch (IOException ioe) {
            return null;
        }
    }

}
