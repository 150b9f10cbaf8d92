/*
 * Describes a ColdFusion 2016 Solr server. isMatch accepts a jetty folder under cfusion that
 * contains the platform launcher, provided the readme two levels up reports version 2016.
 * scanForInstances reports that folder as a single default instance. The restart and install
 * options then use it as the instance's location root. The launcher file is jetty.lax on Windows
 * and cfjetty elsewhere, and it is both the match marker and the target of the default
 * shell-script install.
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
 * ColdFusion 2016 Solr
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class Coldfusion2016Solr extends ColdfusionSolr implements ICFRuntimeUser {
    @Override
    public List<InstanceResult> scanForInstances(File root) throws InstanceManagerException {
        List<InstanceResult> instances = new ArrayList<>();
        // No folder listing takes place: the root itself is the one and only instance, under the
        // default instance name.
        instances.add(new InstanceResult(root, Instance.DEFAULT));
        return instances;
    }

    @Override
    public List<Option> getRestartOptions(IInstance instance) {
        List<Option> options = new ArrayList<>();
        options.add(new ManualRestartOption());
        // Manual restart is always available; Windows adds a service restart option created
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
        // The default install edits the same launcher file that isMatch looks for; manual install
        // remains listed first.
        options.add(new ShellScriptInstallOption(new File(instance.getLocationRoot(), OSUtils.isWindows() ? "jetty.lax" : "cfjetty")).setIsDefault(true));
        return options;
    }

    @Override
    public boolean isMatch(File serverRoot) {
        // Only a path whose absolute form ends exactly in cfusion, the separator and jetty passes;
        // any other layout returns false without reading the readme.
        if (serverRoot.getAbsolutePath().endsWith("cfusion" + File.separator + "jetty")) {
            String configFile = OSUtils.isWindows() ? "jetty.lax" : "cfjetty";
            if (new File(serverRoot, configFile).exists()) {
                // The path climbs two levels, so for /srv/cf2016/cfusion/jetty the file read is
                // /srv/cf2016/Readme.htm.
                return ApplicationHelper.getCFVersion(new File(serverRoot.getParentFile().getParent(), "Readme.htm")).equals(CFVersion.CF2016);
            }
        }
        return false;
    }

    @Override
    public String getId() {
        return "CF2016-Solr";
    }

    @Override
    public String getDisplayName() {
        return "ColdFusion 2016 Solr";
    }

    @Override
    public CFVersion getVersion() {
        return CFVersion.CF2016;
    }

    @Override
    public String getRuntimeUser(IInstance instance) {
        // cfjetty is used on every platform, including Windows; if CFHelper throws an IOException
        // the method returns null.
        File cf = new File(instance.getLocationRoot(), "cfjetty");
        try {
            return CFHelper.getRuntimeUser(cf);
        } catch (IOException ioe) {
            return null;
        }
    }
}
