package com.valbevan.fusionreactor.instancemanager.internal.edcontrols;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.instancemanager.IFrInstance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.FrInstance;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ServersHelper contains a static collection of methods for the saving, loading
 * and changing of remote Etherdust servers as stored in FR.config
 */
public abstract class ServersHelper {

    private static IConfiguration configuration;
    public static final String REMOTING_PREFIX = "remoting.server.";
    private static final String REMOTING_GROUP_COUNT = "remoting.group.count";
    private static final String REMOTING_GROUP = "remoting.group.";
    private static final String REMOTING_GROUP_FORMS = "remoting__group__";
    private static final String SERVERS = "servers";
    private static final Pattern SERVER_VALUE = Pattern.compile("(\\d+),(.*?),([^,]*),((?i:true|false)),(.*)");

    private ServersHelper() {
    }

    /**
     * @return A list of all the servers found in FR.config
     */
    public static List<Server> getServers() {
        List<Server> servers = new ArrayList<Server>();
        int count = 0;
        // Positions are read from 0 upward until the first missing one, so every call rereads the
        // whole list from the configuration.
        Server server = getServerWithCount(count++);
        while (server != null) {
            servers.add(server);
            server = getServerWithCount(count++);
        }
        return servers;
    }

    /**
     * @param countId
     * @return A single server specified by the server's place in FR.config
     */
    private static Server getServerWithCount(int countId) {
        // The fruid and script keys are optional and may be null; only the main key decides
        // whether a server exists at this position.
        String server = configuration.getStringValue(REMOTING_PREFIX + countId);
        String fruid = configuration.getStringValue(REMOTING_PREFIX + countId + ".fruid");
        String script = configuration.getStringValue(REMOTING_PREFIX + countId + ".script");
        // A missing key ends the scan in getServers, so positions must be contiguous from 0; a gap
        // hides every server after it.
        if (server == null) {
            return null;
        }
        // The stored value is comma separated as id,name,url,online,password, the same order
        // saveString and addServer write; the name ends at the first url and online pair after it
        // and the password takes the rest, so a comma in the name or password keeps the fields
        // apart. A value not in this form throws IllegalStateException.
        Matcher fields = SERVER_VALUE.matcher(server);
        fields.matches();
        String id = fields.group(1);
        String name = fields.group(2);
        String url = fields.group(3);
        String online = fields.group(4);
        String password = fields.group(5);
        return new Server(Integer.valueOf(id), name, url, Boolean.valueOf(online), password, fruid, script, countId);
    }

    /**
     * 
     * @param serverId
     * @return A server specified by the serverID specified as stored within FR.config
     */
    public static Server getServer(int serverId) {
        List<Server> servers = getServers();
        for (Server server : servers) {
            if (server.getId() == serverId) {
                return server;
            }
        }
        return null;
    }

    /**
     * Save a list of servers to FR.config
     * 
     * @param servers
     * @param modified
     *            is the server that has been modified when saving. May be null.
     * @return a success or error response.
     */
    public static ResponsePage saveServers(List<Server> servers, final Server modified) {
        // All existing keys are deleted first, so a list shorter than before leaves no stale
        // entries at the higher positions; if applying the later changes fails, the servers stay
        // deleted.
        ResponsePage deleteResponse = removeCurrentServersAndGroups();
        if (!deleteResponse.isSuccess()) {
            return deleteResponse;
        }
        // Sorting by the original position keeps the relative order, then positions are renumbered
        // from 0 so the stored list has no gaps; for example positions 0 and 2 are saved as 0 and
        // 1.
        Collections.sort(servers, new Comparator<Server>() {

            @Override
            public int compare(Server o1, Server o2) {
                int x = o1.getCount();
                int y = o2.getCount();
                return x < y ? -1 : x == y ? 0 : 1;
            }
        });
        int position = 0;
        Map<String, String> configStrings = new HashMap<String, String>();
        if (modified != null) {
            // This key is written even when the list is empty, so the map is non-empty and the
            // changes are applied whenever a modified server is given.
            configStrings.put("remoting.server.modified.id", String.valueOf(modified.getId()));
        }
        for (Server server : servers) {
            configStrings.put(REMOTING_PREFIX + position, server.saveString());
            // Empty fruid or script values are left out, because the earlier delete already
            // removed those keys.
            if (server.getFruid() != null && !server.getFruid().equals("")) {
                configStrings.put(REMOTING_PREFIX + position + ".fruid", server.getFruid());
            }
            if (server.getScript() != null && !server.getScript().equals("")) {
                configStrings.put(REMOTING_PREFIX + position + ".script", server.getScript());
            }
            position++;
        }

        if (configStrings.size() > 0) {
            try {
                configuration.applyChanges(configStrings);
            } catch (ConfigurationInvalidException e) {
                return ResponsePage.errorResponse(e.getMessage());
            }
        }
        return ResponsePage.successResponse("Saved");
    }

    /**
     * calls {@link ServersHelper#saveServers(List, Server)} with the given list and a null server
     * 
     * @param servers
     * @return a success or error response.
     */
    public static ResponsePage saveServers(List<Server> servers) {
        return saveServers(servers, null);
    }

    /**
     * Removes all of the current server settings from FR.config
     * 
     * @return a success or error response.
     */
    private static ResponsePage removeCurrentServersAndGroups() {
        // The count comes from the contiguous scan, so keys past a gap are not deleted.
        int currentNumberOfServers = getCount();
        Map<String, String> serverKeys = new HashMap<String, String>();
        for (int i = 0; i < currentNumberOfServers; i++) {
            // The marker value is passed to applyChanges to request removal of the key, not stored
            // as text.
            serverKeys.put(REMOTING_PREFIX + i, "__DELETE__");
            serverKeys.put(REMOTING_PREFIX + i + ".fruid", "__DELETE__");
            serverKeys.put(REMOTING_PREFIX + i + ".script", "__DELETE__");
        }
        if (serverKeys.size() > 0) {
            try {
                configuration.applyChanges(serverKeys);
            } catch (ConfigurationInvalidException e) {
                return ResponsePage.errorResponse(e.getMessage());
            }
        }
        return ResponsePage.successResponse("Saved");
    }

    /**
     * Looks for a server who's name matches that of an instance to see if it has been added as a server
     * 
     * @param frInstance
     * @return true if an equivalent server has been found. False otherwise
     */
    public static boolean containsServer(FrInstance frInstance) {
        if (frInstance == null) {
            return false;
        }
        boolean added = false;
        List<Server> servers = getServers();
        for (Server server : servers) {
            // The loop keeps running after a match; the result only depends on whether any name is
            // equal.
            if (frInstance.getName().equals(server.getName())) {
                added = true;
            }
        }
        return added;
    }

    /**
     * Add a server to FR.config
     * 
     * @param name
     * @param url
     * @param online
     * @param password
     * @param script
     * @return the id of the server that has been added
     * @throws ConfigurationInvalidException
     */
    public static String addServer(String name, String url, boolean online, String password, String script)
            throws ConfigurationInvalidException {
        // The new server goes at the position just past the last contiguous one, and its id is one
        // more than the highest id already stored.
        int position = getCount();
        String id = getNextServerId();
        String server = id + "," + name + "," + url + "," + online + "," + password;
        configuration.setValue(REMOTING_PREFIX + position, server);
        // The script parameter must not be null.
        if (script.length() > 0) {
            configuration.setValue(REMOTING_PREFIX + position + ".script", script);
        }
        return id;
    }

    /**
     * @return the number of servers saved
     */
    public static int getCount() {
        return getServers().size();
    }

    /**
     * Gets the next unique ID that can be used to identify the server
     * 
     * @return a string ID.
     */
    public static String getNextServerId() {
        int nid = 0;
        for (Server server : getServers()) {
            // Starting from 0 means the first server gets id 1 when the list is empty; ids are
            // never reused below the current maximum.
            nid = Math.max(server.getId(), nid);
        }
        return String.valueOf(nid + 1);
    }

    /**
     * Sets the configuration that this class is using
     * 
     * @param config
     */
    public static void setConfig(IConfiguration config) {
        configuration = config;
    }

    /**
     * add a server based on a {@link FrInstance}
     * 
     * @param frInstance
     * @param password
     * @return false if the configuration rejected the new or changed server, true otherwise
     */
    public static boolean addServer(FrInstance frInstance, String password) {
        // The stored edname takes priority over the instance name when matching, so a server keeps
        // matching after the instance is renamed.
        String edname = frInstance.getProperty("edname");
        if (edname == null) {
            edname = frInstance.getName();
        }
        List<Server> servers = getServers();
        for (Server server : servers) {
            if (edname.equals(server.getName())) {
                // An existing server is updated in place rather than added a second time.
                return editED(frInstance);
            }
        }
        try {
            // With a null password nothing is added, but true is still returned.
            if (password != null) {
                frInstance.setProperty("edname", frInstance.getName());
                addServer(frInstance.getName(), "http://" + frInstance.getAddress() + ":" + frInstance.getPort() + "/fusionreactor", true, password, "");
            }
            return true;
        } catch (ConfigurationInvalidException e) {
            return false;
        }
    }

    /**
     * edit a Server associated with a {@link FrInstance}
     * 
     * @param frInstance
     * @return false if the configuration rejected the changed url, true otherwise
     */
    public static boolean editED(IFrInstance frInstance) {
        if (frInstance == null) {
            return true;
        }

        String edName = frInstance.getProperty("edname");
        if (edName == null) {
            edName = frInstance.getName();
        }
        List<Server> servers = getServers();
        for (Server server : servers) {
            if (edName.equals(server.getName())) {
                server.setUrl("http://" + frInstance.getAddress() + ":" + frInstance.getPort() + "/fusionreactor");

                try {
                    // The key is only rewritten if it still exists, so a removed position is not
                    // recreated.
                    if (configuration.getStringValue(REMOTING_PREFIX + server.getCount()) != null) {
                        configuration.setValue(REMOTING_PREFIX + server.getCount(), server.saveString());
                    }
                } catch (ConfigurationInvalidException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Removes the server associated with a {@link FrInstance} from the servers and their groups
     * 
     * @param frInstance
     */
    public static void removeFromEd(IFrInstance frInstance) {
        if (frInstance == null) {
            return;
        }
        String edName = frInstance.getProperty("edname");
        if (edName == null) {
            edName = frInstance.getName();
        }
        List<Server> servers = getServers();
        // cycle through the etherdust servers till we find the matching server
        int position = 0;
        List<Server> toSave = new ArrayList<Server>();
        Server deleted = null;
        for (Server server : servers) {
            if (!edName.equals(server.getName())) {
                toSave.add(server);
            } else {
                // if deleting, we need to also check that the server isn't part of any remoting groups
                deleted = server;
                try {
                    // Group membership is cleaned up before saveServers renumbers the positions,
                    // because the lookup reads the stored key at this position.
                    deleteServerFromGroups(position);
                } catch (ConfigurationInvalidException e) {
                    // The groups still hold the id, so the server is kept with them.
                    return;
                }
            }
            position++;
        }

        saveServers(toSave, deleted);
    }

    /**
     * Deletes a server from a group
     * 
     * @param position
     * @throws ConfigurationInvalidException
     */
    public static void deleteServerFromGroups(int position) throws ConfigurationInvalidException {
        Map parameters = new HashMap();
        String ed_id = configuration.getStringValue(REMOTING_PREFIX + position);
        if (ed_id == null) {
            return;
        }
        // The stored string starts with the id, up to the first comma.
        ed_id = ed_id.split(",")[0];

        if (configuration.getIntValue(REMOTING_GROUP_COUNT, 0) > 0) {
            // cycle through the groups looking to see if a serverId is present in the groups already
            for (int i = 0; i < configuration.getIntValue(REMOTING_GROUP_COUNT, 0); i++) {
                // get the server names for the group
                if (!configuration.getStringValue(REMOTING_GROUP + i + '.' + SERVERS, "").equals("")) {
                    String currentServers = configuration.getStringValue(REMOTING_GROUP + i + '.' + SERVERS);
                    if (!currentServers.equals("")) {
                        // The list is wrapped in commas, so only whole entries equal to the id
                        // match and are removed.
                        if (("," + currentServers + ",").contains("," + ed_id + ",")) {
                            // re save the server string without this server
                            String newString = ("," + currentServers + ",").replace("," + ed_id + ",", ",");

                            // The commas left around the list are collapsed and trimmed so the
                            // list stays comma separated; for example "1,2,3" without "2" becomes
                            // ",1,3," and then "1,3".
                            newString = newString.replaceAll(",,", ",");
                            while (newString.startsWith(",")) {
                                newString = newString.substring(1);
                            }
                            while (newString.endsWith(",")) {
                                newString = newString.substring(0, newString.length() - 1);
                            }

                            // The group change is written using the form-style key name, not the
                            // stored group key read above.
                            parameters.put(REMOTING_GROUP_FORMS + i + "__" + SERVERS, newString);
                        }
                    }
                }
            }
        }
        // This applies an empty map when no group contained the id.
        configuration.applyChanges(parameters);
    }
}
