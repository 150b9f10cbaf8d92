package com.valbevan.fusionreactor.instancemanager.helpers;

import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class OSHelper {

	private static final int USER_INDEX = 2;
	private static final int GROUP_INDEX = 3;

	public static boolean isRoot() {
		String user = getUser();
		// This is a prefix match on user.name, so a user such as "rootadmin" also counts.
		return user.startsWith("root");
	}

	/**
	 * Get all the possible users for this machine by reading a file or processing user dscl on a mac
	 * 
	 * @return A Map of the users available on this machine
	 */
	public static Map<String, String> getAllUsers() {
		Map<String, String> allUsers = new HashMap<String, String>();

		// the way to get all the users on mac is different to almost all other unix versions
		if (OSUtils.isMac()) {
			Scanner scanner;
			try {
				// On a Mac, each output line of dscl is one name, and it is used as both the key
				// and the value.
				Process process = Runtime.getRuntime().exec("dscl . -list /Users");
				scanner = new Scanner(process.getInputStream());

				while (scanner.hasNextLine()) {
					String user = scanner.nextLine();
					allUsers.put(user, user);
				}
				scanner.close();

			} catch (Exception e) {
				return allUsers;
			}
		} else {

			// get the passwd file
			try (Scanner scanner = new Scanner(new File("/etc/passwd"))) {

				while (scanner.hasNextLine()) {
					String user = scanner.nextLine();
					// Keeps the text before the first ':'. A line without ':' throws, and the
					// method returns only the users gathered up to that line.
					user = user.substring(0, user.indexOf(":"));
					allUsers.put(user, user);
				}
			} catch (Exception e) {
				return allUsers;
			}
		}
		return allUsers;

	}

	/**
	 * Get the possible groups that may exist in this machine by reading a file or running dscl on a mac
	 * 
	 * @return A Map of the possible groups
	 */
	public static Map<String, String> getAllGroups() {
		Map<String, String> allGroups = new HashMap<String, String>();

		// again the process of getting a list of groups on macs differs
		if (OSUtils.isMac()) {
			Scanner scanner;
			try {
				Process process = Runtime.getRuntime().exec("dscl . -list /Groups");
				scanner = new Scanner(process.getInputStream());

				while (scanner.hasNextLine()) {
					String group = scanner.nextLine();
					allGroups.put(group, group);
				}
				scanner.close();

			} catch (Exception e) {
				return allGroups;
			}
		} else {

			// get the group file
			try (Scanner scanner = new Scanner(new File("/etc/group"))) {

				while (scanner.hasNextLine()) {
					String group = scanner.nextLine();
					// This has the same truncation rule as getAllUsers; a malformed line ends the
					// scan early and the partial map is returned.
					group = group.substring(0, group.indexOf(":"));
					allGroups.put(group, group);
				}
			} catch (Exception e) {
				return allGroups;
			}
		}
		return allGroups;
	}

	/**
	 * Get the owning user of the given location
	 */
	public static String getUser(File locationRoot) {
		return runCommand(locationRoot, USER_INDEX);
	}

	/**
	 * Get the owning group of the given location
	 */
	public static String getGroup(File locationRoot) {
		return runCommand(locationRoot, GROUP_INDEX);
	}

	/**
	 * Lists the given location and splits the entry for the location itself into columns, the index'th column is our value
	 */
	private static String runCommand(File locationRoot, int index) {
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "ls", "-la", locationRoot.getAbsolutePath() });
			// get the input stream and create a buffered reader for that stream
			InputStream is = process.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;

			// read each line until we find one that ends with .
			while ((line = br.readLine()) != null) {
				// With "ls -la" on a directory, the "." entry is the directory itself. For a plain
				// file no line ends with ".", so the result is "Unknown".
				if (line.endsWith(".")) {
					break;
				}
			}
			br.close();
			if (line == null) {
				return "Unknown";
			}
			// split the line containing the data we want
			String[] split = line.split("\\s+");
			if (split.length <= index) {
				return "Unknown";
			} else {
				return split[index].trim();
			}
		} catch (Exception e) {
			return "Unknown";
		}

	}

	/**
	 * Do we own the given file
	 */
	public static boolean weOwn(File instanceFolder) {
		String user = getUser(instanceFolder);
		String us = getUser();
		// Comparison ignores case and surrounding whitespace; an "Unknown" owner never matches a
		// real user.
		return us.trim().equalsIgnoreCase(user.trim());
	}

	/**
	 * Get the user that the current process is being run under
	 */
	public static String getUser() {
		return System.getProperty("user.name");
	}
}
