/*
 * Describes a ColdFusion 2018 Solr server. isMatch accepts a jetty folder under cfusion that holds
 * the platform launcher when the installation readme two levels up reports version 2018.
 * scanForInstances returns that folder as the single default instance. The restart and install
 * option methods build their choices from it as the location root. The launcher is jetty.lax on
 * Windows and cfjetty elsewhere, and it is both the match marker and the default install target.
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
 * ColdFusion 2018 Solr
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class Coldfusion2018Solr extends ColdfusionSolr implements ICFRuntimeUser {
    @Override
    public List<InstanceResult> scanForInstances(File root) throws InstanceManagerException {
        List<InstanceResult> instances = new ArrayList<>();
        // The root is reported as the sole instance under the default instance name; no directory
        // listing takes place.
        instances.add(new InstanceResult(root, Instance.DEFAULT));
        return instances;
    }

    @Override
    public List<Option> getRestartOptions(IInstance instance) {
        List<Option> options = new ArrayList<>();
        options.add(new ManualRestartOption());
        // Manual restart is always offered, and Windows adds a service restart option created
        // without a folder argument.
        if (OSUtils.isWindows()) {
            options.add(new ServiceRestartOption());
        }
        return options;
    }

    @Override
    public List<Option> getInstallOptions(IInstance instance) {
        List<Option> options = new ArrayList<>();
        options.add(new ManualInstallOption());
        // The default install is the shell-script option on the same launcher file that isMatch
        // requires; manual install stays first.
        options.add(new ShellScriptInstallOption(new File(instance.getLocationRoot(), OSUtils.isWindows() ? "jetty.lax" : "cfjetty")).setIsDefault(true));
        return options;
    }

    @Override
    public boolean isMatch(File serverRoot) {
        // The absolute path must end in cfusion, the platform separator and jetty, otherwise false
        // is returned without reading any file.
        if (serverRoot.getAbsolutePath().endsWith("cfusion" + File.separator + "jetty")) {
            String configFile = OSUtils.isWindows() ? "jetty.lax" : "cfjetty";
            if (new File(serverRoot, configFile).exists()) {
                // Going two levels up means /srv/cf2018/cfusion/jetty leads to
                // /srv/cf2018/Readme.htm, whose version must equal CF2018.
                return ApplicationHelper.getCFVersion(new File(serverRoot.getParentFile().getParent(), "Readme.htm")).equals(CFVersion.CF2018);
            }
        }
        return false;
    }

    @Override
    public String getId() {
        return "CF2018-Solr";
    }

    @Override
    public String getDisplayName() {
        return "ColdFusion 2018 Solr";
    }

    @Override
    public CFVersion getVersion() {
        return CFVersion.CF2018;
    }

    @Override
    public String getRuntimeUser(IInstance instance) {
        // This reads cfjetty on every platform, including Windows, and returns null when CFHelper
        // throws an IOException.
        File cf = new File(instance.getLocationRoot(), "cfjetty");
        try {
            return CFHelper.getRuntimeUser(cf);
        } catch (IOException ioe) {
            return null;
        }
    }
}
