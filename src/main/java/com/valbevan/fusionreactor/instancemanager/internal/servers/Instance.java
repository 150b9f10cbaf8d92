/*
 * Models one managed server instance: an id, a display name, a root directory, an optional
 * FrInstance record, a status and a property map. The map constructor rebuilds an instance from
 * parsed JSON and normalizes the stored name and FrInstance settings. The other constructors
 * create a new instance with a random UUID. toJSONString writes the id, name, root path and
 * FrInstance under the same keys the map constructor reads. Equality and hashing use only the name
 * and root directory.
 */
package com.valbevan.fusionreactor.instancemanager.internal.servers;

import com.valbevan.fusionreactor.instancemanager.IFrInstance;
import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.Status;
import com.valbevan.fusionreactor.instancemanager.helpers.ProcessHelper;
import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Instance implements IInstance, IJson {
    public static final String DEFAULT = "default";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String LOCATION_ROOT = "location_root";
    private static final String FR_INSTANCE = "fr_instance";

    public boolean debugLibraryAvailable;

    private String id;

    private String name;
    private File locationRoot;
    private FrInstance frInstance;
    private Server server;
    private Status status;

    /**
     * Marked transient and left out of toJSONString, so these properties are lost when an instance
     * is saved and reloaded.
     */
    private transient Map<String, String> properties = new HashMap<String, String>();

    /**
     * Expects the name and location_root keys to be present; a missing name fails at the equals
     * call and a missing root fails in the File constructor. Only the exact stored name "Default"
     * becomes DEFAULT, so "DEFAULT" is kept as it is.
     */
    Instance(Map map, Server server) {
        this.server = server;
        id = (String) map.get(ID);
        String mapName = (String) map.get(NAME);
        if (mapName.equals("Default")) {
            name = DEFAULT;
        } else {
            name = mapName;
        }
        locationRoot = new File((String) map.get(LOCATION_ROOT));
        Map frInstance = (Map) (map.get(FR_INSTANCE));
        if (frInstance != null) {
            this.frInstance = new FrInstance(frInstance, this);
            // The start and install options are passed through ProcessHelper.updateOption on every
            // load, with false for start and true for install, and stored back as strings.
            this.frInstance.setStartOption(ProcessHelper.updateOption(this.frInstance.getStartOption(), false).toString());
            this.frInstance.setInstallOption(ProcessHelper.updateOption(this.frInstance.getInstallOption(), true).toString());
            // Keeps only the file name of the full config.file path; for example,
            // "/opt/conf/fr.conf" gives config_file "fr.conf".
            if (this.frInstance.getProperties().containsKey("config.file")) {
                String configFileProperty = this.frInstance.getProperty("config.file");
                File configFile = new File(configFileProperty);
                this.frInstance.setProperty("config_file", configFile.getName());
            }
            if (this.frInstance.getProperties().containsKey("service_file")) {
                this.frInstance.setProperty("service_name", this.frInstance.getProperty("service_file").toString());
            }
            // This check runs after the service_file one, so when both keys exist, service_name
            // ends up holding the service value.
            if (this.frInstance.getProperties().containsKey("service")) {
                this.frInstance.setProperty("service_name", this.frInstance.getProperty("service").toString());
            }
        }
    }

    /**
     * Uses the server's root directory as this instance's root.
     */
    Instance(String name, Server server) {
        this(name, server.getServerRoot(), server);
    }

    /**
     * Each instance built here gets a new random UUID; frInstance and status stay null until they
     * are set.
     */
    Instance(String name, File root, Server server) {
        this.id = UUID.randomUUID().toString();
        this.name = name;
        this.locationRoot = root;
        this.server = server;
    }

    public Server getServer() {
        return server;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public File getLocationRoot() {
        return locationRoot;
    }

    public IFrInstance getFrInstance() {
        return frInstance;
    }

    public IFrInstance setFrInstance(String port, String address, String name, String version, String installOption, String startOption) {
        this.frInstance = new FrInstance(this, UUID.randomUUID().toString(), name, port, address, version, installOption, startOption);
        return frInstance;
    }

    /**
     * Same as the six-argument overload; the cloud group is applied after construction because the
     * FrInstance constructor takes no such argument.
     */
    public IFrInstance setFrInstance(String port, String address, String name, String cloudGroup, String version, String installOption, String startOption) {
        this.frInstance = new FrInstance(this, UUID.randomUUID().toString(), name, port, address, version, installOption, startOption);
        this.frInstance.setCloudGroup(cloudGroup);
        return frInstance;
    }

    public IFrInstance setFrInstance(String port, String address, String name, String version, boolean listenAll, boolean webServerActive,
                                     boolean j2eeActive, String installOption, String startOption) {
        this.frInstance = new FrInstance(this, UUID.randomUUID().toString(), name, port, address, version, installOption, startOption);
        this.frInstance.setListenAll(listenAll);
        this.frInstance.setWebServerActive(webServerActive);
        this.frInstance.setJ2eeActive(j2eeActive);
        this.frInstance.setInstallOption(installOption);
        this.frInstance.setStartOption(startOption);
        return this.frInstance;
    }

    public void clearFRInstance() {
        this.frInstance = null;
    }

    public void setRoot(File root) {
        locationRoot = root;
    }

    public String toJSONString() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(ID, id);
        map.put(NAME, name);
        // The absolute path is stored, so a relative root is resolved against the working
        // directory at the moment of saving.
        map.put(LOCATION_ROOT, locationRoot.getAbsolutePath());
        // Stored as the object itself for SerializeJson to convert; the value is null when no
        // FrInstance is attached.
        map.put(FR_INSTANCE, frInstance);
        return SerializeJson.serialize(map).toString();
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void removeProperty(String key) {
        properties.remove(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * Ignores id, status and frInstance, so two instances with different ids but the same name and
     * root are equal. The root must be non-null.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Instance)) {
            return false;
        }

        Instance instance = (Instance) o;

        if (!locationRoot.equals(instance.locationRoot)) {
            return false;
        }
        if (name != null ? !name.equals(instance.name) : instance.name != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result = (name != null ? name.hashCode() : 0);
        result = 31 * result + locationRoot.hashCode();
        return result;
    }

    /**
     * Keeps the source's id and status but binds the copy to the given server. The FrInstance is
     * copied with the copy as its owner. Properties and debugLibraryAvailable are not carried
     * over.
     */
    public static Instance partialCopy(Instance instance, Server server) {
        Instance copy = new Instance(instance.getName(), instance.getLocationRoot(), server);
        copy.id = instance.getId();
        copy.status = instance.getStatus();
        copy.frInstance = FrInstance.partialCopy((FrInstance) instance.getFrInstance(), copy);
        return copy;
    }

    /**
     * Builds a new FrInstance owned by this instance from the given one's fields, so the result
     * gets a fresh UUID instead of the source's id. The cloud group is copied afterwards because
     * the nine-argument overload does not set it.
     */
    public void setFrInstance(FrInstance frInstance) {
        // Passes webServerActive as true only when the port is set, as the constructors derive it.
        this.setFrInstance(frInstance.getPort(), frInstance.getAddress(), frInstance.getName(), frInstance.getVersion(), frInstance.doesListenAll(), !(frInstance.getPort() == null || frInstance.getPort().equals("")), frInstance.isJ2EEActive(), frInstance.getInstallOption(), frInstance.getStartOption());
        this.frInstance.setCloudGroup(frInstance.getCloudGroup());
    }

    public String toString() {
        return "Instance:" + name + " " + locationRoot + " " + id;
    }

}
