/*
 * Recognises the Jetty-based Solr folder inside a ColdFusion 2021 installation and treats that
 * folder as a single default instance. A match needs a path ending in cfusion/jetty, the
 * platform's launcher config (jetty.lax on Windows, cfjetty elsewhere), and a Readme.htm two
 * levels up that reports 2021. Install edits that config as a shell script. Restart is manual or,
 * on Windows only, through the service. The version is fixed at CF2021 and does not depend on the
 * readme.
 */
package com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.adobe.coldfusion;

import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.InstanceResult;
import com.valbevan.fusionreactor.instancemanager.helpers.ApplicationHelper;
import com.valbevan.fusionreactor.instancemanager.internal.option.Option;
import com.valbevan.fusionreactor.instancemanager.internal.option.install.ManualInstallOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.install.ShellScriptInstallOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.restart.ManualRestartOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.restart.ServiceRestartOption;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Instance;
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
public class Coldfusion2021Solr extends ColdfusionSolr implements ICFRuntimeUser {

    @Override
    public List<InstanceResult> scanForInstances(File root) throws InstanceManagerException {
        List<InstanceResult> instances = new ArrayList<>();

        instances.add(new InstanceResult(root, Instance.DEFAULT));
        return instances;
    }

    @Override
    public List<Option> getRestartOptions(final IInstance instance) {
        List<Option> options = new ArrayList<Option>();

        options.add(new ManualRestartOption());

        if(OSUtils.isWindows()) {
            options.add(new ServiceRestartOption());
        }

        return options;
    }

    @Override
    public List<Option> getInstallOptions(final IInstance instance) {
        List<Option> options = new ArrayList<Option>();

        options.add(new ManualInstallOption());

        // Windows uses jetty.lax and other systems use cfjetty. The same name is required by
        // isMatch, so a matched folder normally has this file.
        File configFile = new File(instance.getLocationRoot(), (OSUtils.isWindows() ? "jetty.lax" : "cfjetty"));

        options.add(new ShellScriptInstallOption(configFile).setIsDefault(true));

        return options;
    }

    @Override
    public boolean isMatch(File serverRoot) {
        boolean isMatch = false;

        // Built with File.separator because getAbsolutePath returns platform separators, so a
        // hard-coded slash would fail on Windows.
        String ending = "cfusion" + File.separator + "jetty";

        if(serverRoot.getAbsolutePath().endsWith(ending)) {

            String configFile = OSUtils.isWindows() ? "jetty.lax" : "cfjetty";
            if(new File(serverRoot, configFile).exists()) {
                File readme = new File(serverRoot.getParentFile().getParent(), "Readme.htm");
    
                isMatch = (ApplicationHelper.getCFVersion(readme).equals(CFVersion.CF2021));
            } 
        }

        return isMatch;
    }

    @Override
    public String getId() {
        return "CF2021-Solr";
    }

    @Override
    public String getDisplayName() {
        return "ColdFusion 2021 Solr";
    }

    @Override
    public CFVersion getVersion() {
        return CFVersion.CF2021;
    }

    @Override
    public String getRuntimeUser(IInstance instance) {
        File cf = new File(instance.getLocationRoot(), "cfjetty");
        try {
            return CFHelper.getRuntimeUser(cf);
        } catch (IOException ioe) {
            return null;
        }
    }

}
