/*
 * Tests how the release types tell their server folders apart and which options they offer. write
 * builds install trees under a JUnit temporary folder. matches asks every type in types whether it
 * claims a folder, and the ids that do are compared with the one expected. The last test builds
 * instances over launcher and cfjetty scripts, then checks the restart and install options and the
 * runtime user read from those scripts.
 */
package com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.adobe.coldfusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.instancemanager.IServerInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceResult;
import com.valbevan.fusionreactor.instancemanager.internal.option.FileOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.Option;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Instance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColdFusionFamiliesTest {

    /**
     * Readme text for a 2023 release; the first test's root needs it for the CF2023 type to claim
     * that root.
     */
    private static final String README = "<P>Welcome to Adobe ColdFusion (2023 release)</P>\n";

    private final Coldfusion2023 standalone = new Coldfusion2023();
    private final Coldfusion2023Solr solr = new Coldfusion2023Solr();

    /**
     * All types are listed so each check can show that a folder is claimed by exactly one of them.
     * The standalone and solr fields are reused here so the tests can also call their own methods.
     */
    private final IServerInstance[] types = { new Coldfusion11Solr(), new Coldfusion2016(), new Coldfusion2016Solr(), new Coldfusion2018(),
        new Coldfusion2018Express(), new Coldfusion2018Solr(), new Coldfusion2021(), new Coldfusion2021Express(), new Coldfusion2021Solr(),
        standalone, new Coldfusion2023Express(), solr };

    @TempDir
    Path tmp;

    private static File write(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        // Creates any missing parent folders, so a nested path such as cfusion/bin/jvm.config can
        // be written in one call.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private List<String> matches(File folder) {
        List<String> ids = new ArrayList<>();
        for (IServerInstance type : types) {
            if (type.isMatch(folder)) {
                ids.add(type.getId());
            }
        }
        return ids;
    }

    private static TreeSet<String> names(List<InstanceResult> results) {
        TreeSet<String> names = new TreeSet<>();
        for (InstanceResult result : results) {
            // Each result becomes its name, an at sign and its root folder's name, e.g.
            // cfusion@cfusion. The TreeSet makes the comparison ignore the order of the scan.
            names.add(result.getName() + "@" + result.getRoot().getName());
        }
        return names;
    }

    @Test
    void standaloneServerIsOnlyMatchedByStandaloneAndListsEachInstanceFolder() throws Exception {
        File root = tmp.resolve("ColdFusion2023").toFile();
        write(root, "Readme.htm", README);
        write(root, "cfusion/bin/jvm.config", "java.args=-Xmx64m\n");
        write(root, "instance2/bin/jvm.config", "java.args=-Xmx64m\n");
        write(root, "jre/bin/java", "");

        assertEquals(List.of("CF2023"), matches(root));
        assertEquals(new TreeSet<>(List.of("cfusion@cfusion", "instance2@instance2")), names(standalone.scanForInstances(root)));
    }

    @Test
    void eachReleaseIsToldApartByItsReadme() throws Exception {
        // Each row pairs the expected id with its readme text. The CF2023 row also holds the 2021
        // welcome line, so telling those two releases apart has to rest on the 2023 text that
        // follows it.
        String[][] releases = {
            { "CF2016", "Welcome to Adobe ColdFusion 2016" },
            { "CF2018", "Welcome to Adobe ColdFusion (2018 release)" },
            { "CF2021", "Welcome to Adobe ColdFusion (2021 release)\n<P class=welcome align=center>Welcome to <span class=\"adobe\">ADOBE</span> <span class=\"coldfusion\">COLDFUSION 2021</span></P>" },
            { "CF2023", "Welcome to Adobe ColdFusion (2021 release)\n<P class=welcome align=center>Welcome to <span class=\"adobe\">ADOBE</span> <span class=\"coldfusion\">COLDFUSION (2023 release)</span></P>" },
            { "CF11", "Welcome to Adobe ColdFusion 11" } };
        for (String[] release : releases) {
            File root = tmp.resolve(release[0]).toFile();
            write(root, "Readme.htm", release[1] + "\n");
            write(root, "cfusion/bin/jvm.config", "java.args=-Xmx64m\n");
            File jetty = write(root, "cfusion/jetty/cfjetty", "").getParentFile();
            File expressRoot = tmp.resolve(release[0] + "Express").toFile();
            write(expressRoot, "Readme/en/Readme.htm", release[1] + "\n");
            write(expressRoot, "cfusion/bin/jvm.config", "");

            // A CF11 root is matched by no type. Every release's cfjetty folder is matched by its
            // own -Solr type. Express roots keep the readme under Readme/en and are matched by the
            // id plus Exp, except CF11 and CF2016, whose express roots match nothing.
            assertEquals(release[0].equals("CF11") ? List.of() : List.of(release[0]), matches(root), release[0]);
            assertEquals(List.of(release[0] + "-Solr"), matches(jetty), release[0]);
            assertEquals(release[0].matches("CF11|CF2016") ? List.of() : List.of(release[0] + "Exp"), matches(expressRoot), release[0]);
        }
    }

    @Test
    void optionsAndRuntimeUserComeFromTheInstanceFiles() throws Exception {
        File cfusion = tmp.resolve("cf/cfusion").toFile();
        File launcher = write(cfusion, "bin/coldfusion", "#!/bin/sh\nRUNTIME_USER=\"cfuser\"\n");
        File cfjetty = write(cfusion, "jetty/cfjetty", "#!/bin/sh\nRUNTIME_USER=solr\nJAVA_OPTIONS=\"-Xmx64m\"\n");
        Instance instance = new Server("CF2023", cfusion.getParentFile()).addInstance("cfusion");
        instance.setRoot(cfusion);
        Instance solrInstance = new Server("CF2023-Solr", cfjetty.getParentFile()).addInstance("default");

        // The launcher is written without the execute bit, so only Manual is offered. Making the
        // launcher executable adds the Script option.
        assertEquals(List.of("Manual"), methods(standalone.getRestartOptions(instance)));
        launcher.setExecutable(true);
        assertEquals(List.of("Manual", "Script"), methods(standalone.getRestartOptions(instance)));
        List<Option> install = standalone.getInstallOptions(instance);
        assertEquals(List.of("Manual", "Config"), methods(install));
        // The second install option must be the default one and must point at the instance's
        // bin/jvm.config.
        assertTrue(install.get(1).isDefault() && ((FileOption) install.get(1)).getFile().equals(new File(cfusion, "bin/jvm.config")));
        assertEquals("cfuser", standalone.getRuntimeUser(instance));

        assertEquals(List.of("Manual", "Config"), methods(solr.getInstallOptions(solrInstance)));
        // The cfjetty script's unquoted RUNTIME_USER=solr must read as solr, just as the
        // launcher's quoted value reads as cfuser above.
        assertEquals("solr", solr.getRuntimeUser(solrInstance));
    }

    private static List<String> methods(List<Option> options) {
        List<String> methods = new ArrayList<>();
        for (Option option : options) {
            methods.add(option.getMethod().getName());
        }
        return methods;
    }
}
