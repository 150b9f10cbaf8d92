package com.valbevan.fusionreactor.instancemanager.internal.servers;

import com.valbevan.fusionreactor.instancemanager.IServerInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceResult;
import com.valbevan.fusionreactor.instancemanager.internal.ServerInstanceTracker;
import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Server is a top level item which can contain instances, this prevents us creating two instances of the same type with 
 * the same path.
 */
public class Server implements IJson, Comparable<Server> {

    /**
     * Keys shared by toJSONString and the map constructor; changing one breaks reading stored
     * documents.
     */
    private static final String ID = "id";
    private static final String TYPE = "type";
    private static final String SERVER_ROOT = "server_root";
    private static final String INSTANCES = "instances";
    private String displayName;
    /** This is the UUID for the instance */
    private String id;
    /** The server type */
    private String type;
    /** The server root for the set of of instances */
    private File serverRoot;
    /** Instances for this server */
    private final List<Instance> instances = new ArrayList<Instance>();

    /**
     * constructor use by deserialisation
     *
     * @param document
     *            the document to deserialise
     */
    public Server(Map document) {
        // Keeps the stored id so a reloaded server is found by the same id.
        id = (String) document.get(ID);
        type = (String) document.get(TYPE);
        // A missing server_root entry passes null to the File constructor, which throws.
        serverRoot = new File((String) document.get(SERVER_ROOT));
        List<Map> instances = (List<Map>) document.get(INSTANCES);
        // The instances entry must be present; a null list throws here.
        for (Map<Object, Object> doc : instances) {
            this.instances.add(new Instance(doc, this));
        }
    }

    /**
     * Constuctor
     *
     * @param type
     *            thw type of server this is
     * @param serverRoot
     *            the root folder of this server
     */
    public Server(String type, File serverRoot) {
        // A fresh random id is assigned for each server created here.
        this.id = UUID.randomUUID().toString();
        this.type = type;
        this.serverRoot = serverRoot;
    }

    /**
     * @return the ID of this instance
     */
    public String getId() {
        return id;
    }

    /**
     * @return the server type
     */
    public String getType() {
        return type;
    }

    /**
     * Set the displayed type of this instance to the server
     *
     * @param type
     *            the value to display. Will not be set if the server type is not matched by {@link ServerInstanceTracker#find(String)}
     */
    public void setDisplayType(String type) {
        // The new label is ignored when no tracker matches this type.
        IServerInstance server = ServerInstanceTracker.find(this.type);
        if (server != null) {
            displayName = type;
        }
    }

    /**
     * Get the displayed type of the instance to the server
     *
     * @return the displayed type
     */
    public String getDisplayType() {
        // The label is resolved lazily and cached; an unknown type falls back to the raw type
        // without caching.
        if (displayName == null) {
            IServerInstance server = ServerInstanceTracker.find(this.type);
            if (server == null) {
                return getType();
            }
            displayName = server.getDisplayName();
        }
        return displayName;
    }

    /**
     * Set the UUID assigned to this server
     *
     * @param id
     *            this should be a valid and unique UUID by which this server can be looked up
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the root file of this server
     */
    public File getServerRoot() {
        return serverRoot;
    }

    /**
     * Set the path to the server root directory
     *
     * @param serverRoot
     *            the location of this servre
     */
    public void setServerRoot(File serverRoot) {
        this.serverRoot = serverRoot;
    }

    /**
     * add a new instance to this server
     *
     * @param name
     *            the instances name
     * @return the instance which was created
     */
    public Instance addInstance(String name) {
        Instance i = new Instance(name, this);
        // The list is guarded by its own monitor; every access below locks it.
        synchronized (instances) {
            instances.add(i);
        }
        return i;
    }

    /**
     * Remove the first instance from this server.
     */
    public void removeInstance() {
        synchronized (this.instances) {
            // Throws IndexOutOfBoundsException when the list is empty.
            this.instances.remove(0);
        }
    }

    /**
     * Get an instnace back based on the ID
     * 
     * @param instanceid
     *            the id of the instance to recover
     * @return the instance if it is there, null if not
     */
    public Instance getInstance(String instanceid) {
        synchronized (instances) {
            for (Instance instance : this.instances) {
                if (instance.getId().equals(instanceid)) {
                    return instance;
                }
            }
        }
        return null;
    }

    /**
     * get alll the instances for this server
     *
     * @return a list of instances
     */
    @SuppressWarnings("unchecked")
    public List<Instance> getInstances() {
        synchronized (instances) {
            // Returns a snapshot so callers can iterate without holding the lock.
            return new ArrayList<Instance>(instances);
        }
    }

    /**
     * get this object as JSON
     *
     * @return json string
     */
    public String toJSONString() {
        Map<String, Object> doc = new HashMap<String, Object>();
        doc.put(ID, id);
        doc.put(TYPE, type);
        // serverRoot must be non-null when serialising.
        doc.put(SERVER_ROOT, serverRoot.getAbsolutePath());
        synchronized (instances) {
            doc.put(INSTANCES, SerializeJson.serialize(instances));
        }

        return SerializeJson.serialize(doc).toString();
    }

    /**
     * We consider a server the same if it has the same type and server root
     *
     * @param o
     *            object to compare
     * @return true if type and server root match
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Server))
            return false;

        Server server = (Server) o;

        // Identity is type plus root only; id and instances are ignored, and a null type throws
        // here although hashCode tolerates it.
        return type.equals(server.type) && serverRoot.equals(server.serverRoot);

    }

    /**
     * generated hash code
     *
     * @return hash of type and server root
     */
    @Override
    public int hashCode() {
        int result = (type != null ? type.hashCode() : 0);
        // Consistent with equals: it hashes only type and root.
        result = 31 * result + serverRoot.hashCode();
        return result;
    }

    /**
     * Scan the server root for instances
     */
    public void scanForInstances() {
        IServerInstance instance = ServerInstanceTracker.find(type);
        if (instance == null) {
            return;
        }
        try {
            List<InstanceResult> found = instance.scanForInstances(serverRoot);
            if (found == null) {
                return;
            }
            for (InstanceResult res : found) {
                // contains relies on Instance equality, so rescans only add instances not already
                // present.
                Instance newInstance = new Instance(res.getName(), res.getRoot(), this);
                synchronized (instances) {
                    if (!this.instances.contains(newInstance)) {
                        instances.add(newInstance);
                    }
                }
            }
        } catch (Exception e) {
            // Scan failures are printed and swallowed, so instances found before the error are
            // kept.
            e.printStackTrace();
        }
    }

    /**
     * Set the type
     * 
     * @param type
     *            the non null type for the server
     */
    public void setType(String type) {
        this.type = type;
        // Clears the cached label so getDisplayType resolves it again for the new type.
        displayName = null;

    }

    /**
     * Get an instance by nam. Case matters
     *
     * @param name
     *            the name of the thing you want
     * @return the instance or null
     */
    public Instance getInstanceByName(String name) {
        synchronized (instances) {
            for (Instance instance : instances) {
                if (instance.getName()
                    .equals(name)) {
                    return instance;
                }
            }
        }
        return null;
    }

    /**
     * Safe compare
     *
     * @param o
     *            the server to compare with
     * @return 0 now less than or greater than
     */
    @Override
    public int compareTo(Server o) {
        // Equal servers compare as 0; others order by display label, so unequal servers sharing a
        // label also give 0.
        if (o.equals(this)) {
            return 0;
        }
        return this.getDisplayType()
            .compareTo(o.getDisplayType());

    }

    /**
     * Create a copy of the server with no connection to the original
     *
     * @param o
     *            the server to copy
     * @return the new copy
     */
    public static Server copy(Server o) {
        Server copy = new Server(o.getType(), o.getServerRoot());
        // The copy keeps the original id rather than the random one from the constructor.
        copy.id = o.getId();
        for (Instance oi : o.getInstances()) {
            // Each instance is rebuilt against the copy so no instance points back to the original
            // server.
            Instance instance = Instance.partialCopy(oi, copy);
            copy.instances.add(instance);
        }
        return copy;
    }

    /**
     * Empty the instances for this server
     */
    public void clearInstances() {
        synchronized (instances) {
            instances.clear();
        }
    }

    /**
     * Describe as the string
     *
     * @return info string
     */
    public String toString() {
        return "Server:" + type + "-" + serverRoot + " " + id;
    }
}
