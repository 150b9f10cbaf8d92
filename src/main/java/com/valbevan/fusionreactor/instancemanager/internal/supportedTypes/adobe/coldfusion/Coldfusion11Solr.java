/*
 * Describes a ColdFusion 11 Solr server to the instance manager. isMatch recognises a jetty folder
 * under cfusion whose installation readme reports version 11. scanForInstances treats that folder
 * as the single default instance. The option methods and getRuntimeUser then work from the
 * instance's location root, which is the jetty folder itself. The Jetty launcher file is jetty.lax
 * on Windows and cfjetty elsewhere, and it serves as both the match marker and the default install
 * target.
 */
package com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.adobe.coldfusion;

import com.valbevan.fusionreactor.instancemanager.IInstance;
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
 * ColdFusion 11 Solr
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class Coldfusion11Solr extends ColdfusionSolr implements ICFRuntimeUser {
    @Override
    public List<InstanceResult> scanForInstances(File root) {
        // Solr runs as one instance, so no directory is listed: the scanned root is returned as
        // the only result under the default instance name.
        List<InstanceResult> instances = new ArrayList<>();
        instances.add(new InstanceResult(root, Instance.DEFAULT));
        return instances;
    }

    @Override
    public List<Option> getRestartOptions(IInstance instance) {
        List<Option> options = new ArrayList<>();
        options.add(new ManualRestartOption());
        // The manual option always comes first; only Windows adds a service restart option, built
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
        // The shell-script option is marked as the default and points at the same
        // platform-specific launcher that isMatch checks for; this method does not check that the
        // file exists.
        options.add(new ShellScriptInstallOption(new File(instance.getLocationRoot(), OSUtils.isWindows() ? "jetty.lax" : "cfjetty")).setIsDefault(true));
        return options;
    }

    @Override
    public boolean isMatch(File serverRoot) {
        // Only a path whose absolute form ends in cfusion, the platform separator and jetty
        // qualifies, so a trailing separator or another folder name makes the match fail before
        // any file is touched.
        if (serverRoot.getAbsolutePath().endsWith("cfusion" + File.separator + "jetty")) {
            String configFile = OSUtils.isWindows() ? "jetty.lax" : "cfjetty";
            if (new File(serverRoot, configFile).exists()) {
                // The readme sits two levels above the jetty folder. For /opt/cf11/cfusion/jetty,
                // getParentFile() gives /opt/cf11/cfusion and getParent() on that gives /opt/cf11,
                // so /opt/cf11/Readme.htm is read.
                return ApplicationHelper.getCFVersion(new File(serverRoot.getParentFile().getParent(), "Readme.htm")).equals(CFVersion.CF11);
            }
        }
        return false;
    }

    @Override
    public String getId() {
        return "CF11-Solr";
    }

    @Override
    public String getDisplayName() {
        return "ColdFusion 11 Solr";
    }

    @Override
    public CFVersion getVersion() {
        return CFVersion.CF11;
    }

    @Override
    public String getRuntimeUser(IInstance instance) {
        // This always uses cfjetty, even on Windows, and turns an IOException from CFHelper into
        // null, so callers must handle a null user.
        File cf = new File(instance.getLocationRoot(), "cfjetty");
        try {
            return CFHelper.getRuntimeUser(cf);
        } catch (IOException ioe) {
            return null;
        }
    }
}
