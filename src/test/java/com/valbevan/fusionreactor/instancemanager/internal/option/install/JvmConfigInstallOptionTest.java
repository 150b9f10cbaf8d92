package com.valbevan.fusionreactor.instancemanager.internal.option.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.instancemanager.IFrInstance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.FrInstance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Instance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Server;
import com.valbevan.fusionreactor.toolkit.JvmtiHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JvmConfigInstallOptionTest {

    private static final String JVM_CONFIG = "java.home=/opt/java\n"
        + "java.args=-Xms256m -Xmx1024m -Dcoldfusion.home=/opt/cf/cfusion\n"
        + "java.library.path=/opt/cf/cfusion/lib\n";

    @TempDir
    Path tmp;

    @Test
    void installAddsAgentOptionsAfterBackupAndUninstallRestoresFile() throws Exception {
        FrInstance.ROOT = tmp.resolve("instance").toString();
        File root = tmp.resolve("cf").toFile();
        File jvmConfig = new File(root, "cfusion/bin/jvm.config");
        jvmConfig.getParentFile().mkdirs();
        Files.writeString(jvmConfig.toPath(), JVM_CONFIG);

        Instance instance = new Server("CF2023", root).addInstance("cfusion");
        IFrInstance fr = instance.setFrInstance("8088", "127.0.0.1", "cf1", "web", "12.0.0", "Config", "Script");
        JvmConfigInstallOption option = new JvmConfigInstallOption(jvmConfig);

        option.install(instance, true);
        String argsLine = Files.readAllLines(jvmConfig.toPath()).get(1);
        assertEquals("java.args=-Xms256m -Xmx1024m -Dcoldfusion.home=/opt/cf/cfusion " + fr.getOpts() + " "
            + JvmtiHelper.getJvmtiAgentPath(fr.getHome().getAbsolutePath()) + " -Dfr.cloud.group=web", argsLine);

        // a second install replaces the options rather than adding them twice
        option.install(instance, false);
        assertEquals("java.args=-Xms256m -Xmx1024m -Dcoldfusion.home=/opt/cf/cfusion " + fr.getOpts() + " -Dfr.cloud.group=web",
            Files.readAllLines(jvmConfig.toPath()).get(1));

        option.uninstall(instance);
        assertEquals(JVM_CONFIG, Files.readString(jvmConfig.toPath()));

        File[] backups = jvmConfig.getParentFile().listFiles((dir, name) -> name.startsWith("jvm.config.") && name.endsWith(".bak"));
        assertTrue(backups.length > 0);
        for (File backup : backups) {
            assertEquals(JVM_CONFIG, Files.readString(backup.toPath()));
        }
    }
}
