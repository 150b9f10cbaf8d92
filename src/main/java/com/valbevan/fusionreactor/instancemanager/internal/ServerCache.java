package com.valbevan.fusionreactor.instancemanager.internal;

import com.valbevan.fusionreactor.instancemanager.IServerInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerLog;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Instance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Server;
import com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.legacy.ILegacySupport;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.toolkit.JSonPrettyStringWriter;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.osgi.service.cm.Configuration;

public class ServerCache {

	/**
	 * The key used to store the servers list
	 */
	private static final String SERVERS_KEY = "servers_key";

	private static Configuration configuration;

	private static Dictionary properties;

	/**
	 * The list of servers that exist for the service
	 */
	private static final List<Server> SERVERS = new ArrayList<Server>();

	private static InstanceManagerLog log;

	private static boolean initialised = false;

	/**
	 * This must run before saveServers, which throws until initialised is set.
	 */
	static void init(Configuration configuration, InstanceManagerLog log) {
		ServerCache.log = log;
		ServerCache.configuration = configuration;
		properties = configuration.getProperties();
		// on first run properties may not have been set we can just ignore this.
		if (properties == null) {
			properties = new Properties();
		}
		loadServers();
		// The flag is set after loading, so saveServers cannot persist a half-loaded list.
		synchronized (ServerCache.class) {
			initialised = true;
		}
	}

	/**
	 * Load the list of servers that are stored in the configuration
	 */
	@SuppressWarnings("unchecked")
	private static void loadServers() {
		synchronized (SERVERS) {
			SERVERS.clear();
			// get the serialized servers as a string, then use serialize to turn into a list of key map
			String serversJson = (String) properties.get(SERVERS_KEY);

			if (serversJson == null) {
				return;
			}

			log.log(Level.FINEST, "loadServers : " + prettyJson(serversJson));

			List<Map<String, Object>> servers = (List) SerializeJson.deSerialize(serversJson);
			// for each of the maps create a Server and add it to the list, this will create all the instances and cluster objects that belong to that server
			for (Object serverMapObject : servers) {
				Map<String, Object> serverMap = (Map<String, Object>) serverMapObject;
				Server server = new Server(serverMap);
				SERVERS.add(server);
				// Servers stored with type "unknown" are handed to ServerInstanceTracker to be
				// resolved later.
				if (server.getType().equals("unknown")) {
					ServerInstanceTracker.holdForUpdate(server);
				}
			}

			log.log(Level.INFO, "loadServers : " + servers.size());
		}
	}

	/**
	 * Save all the servers to the configuration storage
	 */
	public static void saveServers() {
		synchronized (ServerCache.class) {
			if (!initialised) {
				throw new IllegalStateException("ServerCache has not been initalized");
			}
		}

		// get the servers and serialize them into a string
		String json;
		synchronized (SERVERS) {
			// SERVERS is serialized and stored under its lock, so an older list is never stored
			// after a newer one.
			json = SerializeJson.serialize(SERVERS).toString();
			log.log(Level.FINEST, "saveServers : " + prettyJson(json));
			// save the servers list to the config
			properties.put(SERVERS_KEY, json);
			try {
				configuration.update(properties);
			} catch (IOException e) {
				log.log(Level.WARNING, "Failed to saveServer list", e);
			}
		}
	}

	/**
	 * Get a copy of the servers
	 */
	public static List<Server> getServersCopy() {
		final List<Server> servers = new ArrayList<>();
		synchronized (SERVERS) {
			for (Server server : SERVERS) {
				// Each element is copied, unlike getServers, which shares the same Server objects.
				servers.add(Server.copy(server));
			}
		}
		return servers;
	}

	/**
	 * Check to see if there are no longer any instances for a railo installation that we can remove. These will have been removed if the Railo instances and
	 * corresponding embedded tomcat instances are uninstalled from FR.
	 */
	public static void checkRailoInstallations() {
		// The loop iterates a snapshot, so deleteServer can remove entries from SERVERS while it
		// runs.
		List<Server> servers = getServers();

		for (Server server : servers) {
			if (server.getType().startsWith("Railo")) {
				File tomcatDir = new File(server.getServerRoot() + "/tomcat");
				for (Server tomcatServer : servers) {
					// Paths are compared as strings built from the server root plus "/tomcat", so
					// a different separator or form of the path will not match.
					if (tomcatServer.getServerRoot().getPath().equals(tomcatDir.getPath())) {
						List<Instance> tomcatInstances = tomcatServer.getInstances();
						boolean canRemove = true;
						for (Instance instance : tomcatInstances) {
							if (instance.getFrInstance() != null) {
								canRemove = false;
								break;
							}
						}
						if (canRemove) {
							deleteServer(tomcatServer);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Add a new server to the list of servers. Then save those servers back to the configuration.
	 *
	 * @param server
	 */
	public void addServer(Server server) {
		synchronized (SERVERS) {
			// saveServers is called while still holding the SERVERS lock; the lock is re-entrant,
			// so the nested synchronized block does not deadlock.
			if (SERVERS.add(server)) {
				saveServers();
			}
		}

	}

	/**
	 * Based on the server id get the {@link com.valbevan.fusionreactor.instancemanager.internal.servers.Server}
	 */
	public static Server getServer(String serverId) {
		synchronized (SERVERS) {
			for (Server server : SERVERS) {
				if (server.getId().equals(serverId)) {
					return server;
				}
			}
		}
		return null;
	}

	/**
	 * Get a snapshot of the list of {@link com.valbevan.fusionreactor.instancemanager.internal.servers.Server}s
	 */
	public static List<Server> getServers() {
		synchronized (SERVERS) {
			return new ArrayList<>(SERVERS);
		}

	}

	/**
	 * Add/get a {@link com.valbevan.fusionreactor.instancemanager.internal.servers.Server} based on the root and type.
	 *
	 * @param type
	 *           - The type of the server
	 * @param root
	 *           - The location on disk of the server
	 * @return - The matching existing or newly created {@link Server}
	 */
	public static Server addServer(String type, File root) {
		Server newServer = new Server(type, root);
		synchronized (SERVERS) {
			for (Server oldServer : SERVERS) {
				// first check if we are migrating from tomcat to lucee
				if (type.startsWith("Lucee") && oldServer.getType().startsWith("Tomcat")) {
					File oldRoot = oldServer.getServerRoot();
					boolean oldParent = root.equals(oldRoot.getParentFile());

					if (oldParent) {
						log.log(Level.INFO, "Migrating tomcat instance " + oldRoot.getAbsolutePath() + " to Lucee " + root.getAbsolutePath());
						oldServer.setServerRoot(root);
						oldServer.setType(newServer.getType());
						oldServer.setDisplayType(newServer.getDisplayType());
						for (Instance instance : oldServer.getInstances()) {
							instance.setRoot(root);
						}

						if (oldServer.getType().equals(type)) {
							oldServer.scanForInstances();
							return oldServer;
						}
					}
				}

				File oldRoot = oldServer.getServerRoot();
				// For the same root, a legacy generic type with a different display name is
				// retyped in place instead of adding a second server.
				if (oldRoot.equals(root)) {
					String oldServerType = oldServer.getType();

					if ((oldServerType.equals("Jetty") || oldServerType.startsWith("Tomcat")
							|| oldServerType.equals("GF3") || oldServerType.equals("CF-Multi") || oldServerType.equals("Railo")
							|| oldServerType.equals("JBoss")) && !oldServer.getDisplayType().equals(newServer.getDisplayType())) {
						log.log(Level.INFO,
								"Migrating server " + root.getAbsolutePath() + " from " + oldServerType + " to " + newServer.getDisplayType());
						oldServer.setType(newServer.getType());
						oldServer.setDisplayType(newServer.getDisplayType());
					}

					if (oldServer.getType().equals(type)) {
						oldServer.scanForInstances();
						return oldServer;
					}
				}
			}
			// When nothing matches, the new server is scanned and added, but it is not saved;
			// callers must call saveServers.
			newServer.scanForInstances();
			// we didn't find a match so add this one to the list

			SERVERS.add(newServer);
			return newServer;
		}
	}

	private static boolean checkIfServerIsLegacyPerformed = false;

	public static void checkIfServerIsLegacy() {
		// This check is done outside the lock, so two concurrent first calls may both run the
		// scan; the scan only sets fields, so a repeat has no further effect.
		if (checkIfServerIsLegacyPerformed) {
			return;
		}
		synchronized (SERVERS) {

			for (Server server : SERVERS) {
				File root = server.getServerRoot();
				String type = server.getType();
				if (type.equals("Jetty") || type.equals("CF-Multi")) {
					List<IServerInstance> allTracked = ServerInstanceTracker.getAllTracked();
					for (IServerInstance iServerInstance : allTracked) {
						// Skips a tracked type whose id equals the stored generic type, so a
						// server is only moved to a more specific legacy type.
						if (iServerInstance.getId().equals(type)) {
							continue;
						}
						if (iServerInstance instanceof ILegacySupport) {
							if (iServerInstance.isMatch(root)) {
								server.setType(iServerInstance.getId());
								server.setDisplayType(iServerInstance.getDisplayName());
							}
						}
					}
				}
			}
		}
		checkIfServerIsLegacyPerformed = true;

	}

	/**
	 * Remove a given server
	 *
	 * @param server
	 */
	public static void deleteServer(Server server) {
		synchronized (SERVERS) {
			if (SERVERS.remove(server)) {
				saveServers();
			}
		}
	}

	public static List<Instance> getAllInstances() {
		List instances = new ArrayList();
		synchronized (SERVERS) {
			for (Server server : SERVERS) {
				instances.addAll(server.getInstances());
			}
		}
		return instances;
	}

	public static Instance findInstance(String id) {
		synchronized (SERVERS) {
			for (Server server : SERVERS) {
				Instance instance = server.getInstance(id);
				if (instance != null) {
					return instance;
				}
			}
		}
		return null;
	}

	private static String prettyJson(String json) {

		if (json == null) {
			return null;
		}

		StringWriter str = new JSonPrettyStringWriter();

		str.append(json);

		return str.toString();
	}
}
