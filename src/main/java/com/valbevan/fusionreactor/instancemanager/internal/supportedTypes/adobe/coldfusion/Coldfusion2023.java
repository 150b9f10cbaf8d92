/*
 * Recognises a standalone, non-Express ColdFusion 2023 installation and describes how its
 * instances are discovered, restarted and configured. isMatch is asked first. Once a directory
 * matches, scanForInstances lists instance folders, and the option and runtime-user methods
 * resolve paths from each instance's location root. The version comes from Readme.htm or, failing
 * that, from cfusion/lib/cfusion.jar. Express and Solr layouts are rejected first so their own
 * types can claim them. Nothing is stored between calls.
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
 * Felix SCR activates the component immediately and ignores Configuration Admin, so no
 * configuration is needed for it to appear.
 */
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class Coldfusion2023 extends ColdFusionStandalone implements ICFRuntimeUser {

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

        // Only Windows adds .exe, letting one check cover both platforms.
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
        // Readme/en/Readme.htm is what Coldfusion2023Express requires, so declining it here keeps
        // the two types disjoint.
        File expressReadme = new File(path, "Readme/en/Readme.htm");
        if(expressReadme.exists()) {
            return false;
        }

        //Check to see if this is the solr folder of an instance
        if(path.getAbsolutePath().endsWith("cfusion" + File.separator + "jetty") && new File(path, (OSUtils.isWindows() ? "jetty.lax" : "cfjetty")).exists()) {
            // The installation root is two levels above cfusion/jetty. A Readme.htm there means
            // this is a Solr folder, which Coldfusion2023Solr matches instead.
            File parentDir = path.getParentFile().getParentFile();

            File readme = new File(parentDir, "Readme.htm");

            if(readme.exists()) {
                return false;
            }
        }

        // Without a readme or a jar, the version stays UNKNOWN and the method returns false.
        CFVersion version = CFVersion.UNKNOWN;
        File readme = new File(path, "Readme.htm");

        if(readme.exists()) {
            version = ApplicationHelper.getCFVersion(readme);
        }
        else {
            // The jar is consulted only when no top-level readme exists.
            File jar = new File(path, "cfusion/lib/cfusion.jar");

            if(jar.exists()) {
                version = ApplicationHelper.getCFVersionFromJar(jar);
            }
        }

        return version.equals(CFVersion.CF2023);
    }

    @Override
    public String getId() {
        return "CF2023";
    }

    @Override
    public String getDisplayName() {
        return "ColdFusion 2023";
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
