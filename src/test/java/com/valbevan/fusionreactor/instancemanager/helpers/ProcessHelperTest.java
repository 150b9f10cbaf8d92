package com.valbevan.fusionreactor.instancemanager.helpers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.instancemanager.internal.servers.FrInstance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Instance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Server;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessHelperTest {

    @TempDir
    Path tmp;

    @Test
    void checkForChangesSeesChangedPortOnly() {
        FrInstance.ROOT = tmp.toString();
        Instance instance = new Server("CF2023", tmp.toFile()).addInstance("cfusion");
        instance.setFrInstance("8088", "127.0.0.1", "cf1", "web", "12.0.0", "Config", "Script");
        String id = instance.getId();

        Map<String, String> parameters = new HashMap<>();
        parameters.put("fri_name" + id, "cf1");
        parameters.put("fri_cloud_group" + id, "web");
        parameters.put("fri_port" + id, "8088");
        parameters.put("fri_address" + id, "127.0.0.1");
        parameters.put("fri_listen_all" + id, "true");
        parameters.put("j2ee_active" + id, "true");
        parameters.put("installation" + id, "Config");
        parameters.put("restart" + id, "Script");
        assertFalse(ProcessHelper.checkForChanges(instance, parameters));

        parameters.put("fri_port" + id, "8089");
        assertTrue(ProcessHelper.checkForChanges(instance, parameters));
    }
}
