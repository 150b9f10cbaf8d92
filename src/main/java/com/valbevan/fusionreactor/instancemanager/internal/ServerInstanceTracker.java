package com.valbevan.fusionreactor.instancemanager.internal;

import com.valbevan.fusionreactor.instancemanager.IServerInstance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Server;
import com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.legacy.ILegacySupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of server types, keyed by type id. Types are added and removed as their components
 * come and go.
 */
public class ServerInstanceTracker {

	/**
	 * Registration order decides which type retypes a held server first. HELD is also only touched
	 * while holding this map's lock.
	 */
	private static final Map<String, IServerInstance> TRACKED = new LinkedHashMap<String, IServerInstance>();

	/**
	 * Stored servers of type "unknown" waiting for a tracked type that matches their root.
	 */
	private static final List<Server> HELD = new ArrayList<Server>();

	public static void addServerInstance(IServerInstance serverInstance) {
		synchronized (TRACKED) {
			// A type with an id already present replaces the earlier one.
			TRACKED.put(serverInstance.getId(), serverInstance);
			Iterator<Server> held = HELD.iterator();
			while (held.hasNext()) {
				// Held servers stay held until some type matches their root.
				if (retype(held.next(), serverInstance)) {
					held.remove();
				}
			}
		}
	}

	public static void removeServerInstance(IServerInstance serverInstance) {
		synchronized (TRACKED) {
			// Removes only the object registered under the id, so unbinding a replaced type leaves
			// its replacement. Servers retyped earlier keep their type.
			if (TRACKED.get(serverInstance.getId()) == serverInstance) {
				TRACKED.remove(serverInstance.getId());
			}
		}
	}

	/**
	 * @return the tracked type with this id, or null
	 */
	public static IServerInstance find(String id) {
		synchronized (TRACKED) {
			return TRACKED.get(id);
		}
	}

	public static List<IServerInstance> getAllTracked() {
		synchronized (TRACKED) {
			// A copy, so callers can iterate without holding the lock.
			return new ArrayList<IServerInstance>(TRACKED.values());
		}
	}

	/**
	 * Retypes an "unknown" server as soon as a tracked type matches its root, now or when that
	 * type is added. The server is not saved here, as this runs while ServerCache loads.
	 */
	public static void holdForUpdate(Server server) {
		synchronized (TRACKED) {
			for (IServerInstance serverInstance : TRACKED.values()) {
				if (retype(server, serverInstance)) {
					return;
				}
			}
			// No tracked type matched yet, so addServerInstance will try again for each new type.
			HELD.add(server);
		}
	}

	private static boolean retype(Server server, IServerInstance serverInstance) {
		// Always runs with TRACKED locked, so scanForInstances runs under that lock too. The type
		// id "unknown" never retypes a server.
		if (serverInstance.getId().equals("unknown") || !serverInstance.isMatch(server.getServerRoot())) {
			return false;
		}
		server.setType(serverInstance.getId());
		server.setDisplayType(serverInstance.getDisplayName());
		server.scanForInstances();
		return true;
	}

	/**
	 * @return id to display name of the types a server can be added as: all but the legacy ones
	 */
	public static Map<String, String> getSupportedServersMap() {
		Map<String, String> map = new HashMap<String, String>();
		for (IServerInstance serverInstance : getAllTracked()) {
			// Legacy types cannot be chosen for a new server, but getAllTrackedServersMap still
			// lists them.
			if (!(serverInstance instanceof ILegacySupport)) {
				map.put(serverInstance.getId(), serverInstance.getDisplayName());
			}
		}
		return map;
	}

	/**
	 * @return id to display name of every tracked type
	 */
	public static Map<String, String> getAllTrackedServersMap() {
		Map<String, String> map = new HashMap<String, String>();
		for (IServerInstance serverInstance : getAllTracked()) {
			map.put(serverInstance.getId(), serverInstance.getDisplayName());
		}
		return map;
	}
}
