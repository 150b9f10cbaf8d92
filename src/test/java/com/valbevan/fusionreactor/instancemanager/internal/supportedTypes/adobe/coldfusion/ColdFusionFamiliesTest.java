package com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.adobe.coldfusion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valbevan.fusionreactor.instancemanager.IServerInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceResult;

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

    private static final String README = "<P>Welcome to Adobe ColdFusion (2023 release)</P>\n";

    private final IServerInstance standalone = new Coldfusion2023();
    private final IServerInstance express = new Coldfusion2023Express();
    private final IServerInstance solr = new Coldfusion2023Solr();

    @TempDir
    Path tmp;

    private static File write(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private List<String> matches(File folder) {
        List<String> ids = new ArrayList<>();
        for (IServerInstance type : new IServerInstance[] { standalone, express, solr }) {
            if (type.isMatch(folder)) {
                ids.add(type.getId());
            }
        }
        return ids;
    }

    private static TreeSet<String> names(List<InstanceResult> results) {
        TreeSet<String> names = new TreeSet<>();
        for (InstanceResult result : results) {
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
    void expressServerIsOnlyMatchedByExpress() throws Exception {
        File root = tmp.resolve("ColdFusion2023Express").toFile();
        write(root, "Readme/en/Readme.htm", README);
        write(root, "cfusion/bin/jvm.config", "java.args=-Xmx64m\n");

        assertEquals(List.of("CF2023Exp"), matches(root));
        assertEquals(new TreeSet<>(List.of("cfusion@cfusion")), names(express.scanForInstances(root)));
    }

    @Test
    void solrJettyFolderIsOnlyMatchedBySolrAndIsItsOneInstance() throws Exception {
        File root = tmp.resolve("ColdFusion2023Solr").toFile();
        write(root, "Readme.htm", README);
        File jetty = write(root, "cfusion/jetty/cfjetty", "#!/bin/sh\nRUNTIME_USER=\"nobody\"\n").getParentFile();

        assertEquals(List.of("CF2023-Solr"), matches(jetty));
        assertEquals(new TreeSet<>(List.of("default@jetty")), names(solr.scanForInstances(jetty)));
    }
}
