package com.valbevan.fusionreactor.instancemanager.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.valbevan.fusionreactor.instancemanager.IFrInstance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.FrInstance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Instance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Server;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.cm.Configuration;

class ServerCacheTest {

    @TempDir
    Path tmp;

    /** A Configuration that keeps what update() stores and gives it back from getProperties(). */
    private static Configuration configuration(Hashtable<String, Object> store) {
        return (Configuration) Proxy.newProxyInstance(Configuration.class.getClassLoader(), new Class<?>[] { Configuration.class },
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getProperties":
                        return store.isEmpty() ? null : store;
                    case "update":
                        Dictionary<?, ?> properties = (Dictionary<?, ?>) args[0];
                        for (Object key : Collections.list(properties.keys())) {
                            store.put((String) key, properties.get(key));
                        }
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    @Test
    void cloudGroupSurvivesSaveAndLoad() {
        FrInstance.ROOT = tmp.resolve("instance").toString();
        Hashtable<String, Object> store = new Hashtable<>();
        ServerCache.init(configuration(store), new IMLog());

        Server server = ServerCache.addServer("CF2023", tmp.resolve("cf").toFile());
        Instance instance = server.addInstance("cfusion");
        instance.setFrInstance("8088", "127.0.0.1", "cf1", "web", "12.0.0", "Config", "Script");
        ServerCache.saveServers();

        ServerCache.init(configuration(store), new IMLog());

        Instance loaded = ServerCache.findInstance(instance.getId());
        assertNotSame(instance, loaded);
        IFrInstance fr = loaded.getFrInstance();
        assertEquals("cf1", fr.getName());
        assertEquals("web", fr.getCloudGroup());
        assertEquals("-Dfr.cloud.group=web", fr.getCloudGroupOpts());
        assertEquals("web", Instance.partialCopy(loaded, server).getFrInstance().getCloudGroup());
    }
}
