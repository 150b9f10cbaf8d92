package com.valbevan.fusionreactor.instancemanager.helpers;

import com.valbevan.fusionreactor.instancemanager.IFrInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.internal.IMLog;
import com.valbevan.fusionreactor.instancemanager.internal.ServerCache;
import com.valbevan.fusionreactor.instancemanager.internal.option.OptionMethod;
import com.valbevan.fusionreactor.instancemanager.internal.servers.FrInstance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Instance;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Static helpers for the install, upgrade and uninstall processes.
 */
public class ProcessHelper {

    /**
     * @param iid           comma separated ids of Instances held by ServerCache
     * @param installedOnly when true (the uninstall stage) only instances with an agent installed
     *                      are returned
     * @return the live instances for the ids, in order; unknown ids are skipped
     */
    public static List<Instance> parseInstancesString(String iid, boolean installedOnly) {
        List<Instance> instances = new ArrayList<Instance>();
        // A null id string gives an empty list rather than an error.
        if (iid == null) {
            return instances;
        }
        // Ids are trimmed, so "a, b" and "a,b" select the same instances.
        for (String id : iid.split(",")) {
            Instance instance = ServerCache.findInstance(id.trim());
            // Unknown ids are skipped. A repeated id keeps only its first position, e.g. "b,a,b"
            // gives [b, a].
            if (instance == null || instances.contains(instance)) {
                continue;
            }
            // This filter applies only when installedOnly is set. Otherwise instances without an
            // agent are kept.
            if (installedOnly && instance.getFrInstance() == null) {
                continue;
            }
            instances.add(instance);
        }
        return instances;
    }

    /**
     * @return the ids of the instances joined with ","
     */
    public static String createInstancesString(List<Instance> instances) {
        // Gives the form parseInstancesString reads back. An empty list gives "" and there is
        // never a trailing comma.
        StringBuilder iid = new StringBuilder();
        for (Instance instance : instances) {
            if (iid.length() > 0) {
                iid.append(',');
            }
            iid.append(instance.getId());
        }
        return iid.toString();
    }

    /**
     * Maps a stored start option (install false) or install option (install true) to its method. A
     * missing or unknown name, or one that does not fit the kind of option, gives Manual.
     */
    public static OptionMethod updateOption(String option, boolean install) {
        OptionMethod method = OptionMethod.fromString(option);
        // fromString trims and ignores case. A start option may not be Config and an install
        // option may not be Script, e.g. ("config", false) gives Manual and ("Service", true)
        // gives Service.
        if (method == OptionMethod.Unknown || method == (install ? OptionMethod.Script : OptionMethod.Config)) {
            return OptionMethod.Manual;
        }
        return method;
    }

    /**
     * @return true when the submitted settings for the instance differ from its agent's, or the
     *         instance has no agent yet. Settings missing from the parameters count as unchanged.
     */
    public static boolean checkForChanges(Instance instance, Map parameters) {
        // The agent must be a FrInstance, or this cast throws ClassCastException.
        FrInstance frInstance = (FrInstance) instance.getFrInstance();
        if (frInstance == null) {
            return true;
        }
        String id = instance.getId();
        // Form keys are the field name plus the instance id, e.g. "fri_port" + "3" is "fri_port3".
        // A null cloud group compares as "", so an empty field is not a change. Booleans compare
        // as "true"/"false". Evaluation stops at the first change.
        return changed(parameters.get("fri_name" + id), frInstance.getName())
            || changed(parameters.get("fri_cloud_group" + id), frInstance.getCloudGroup() == null ? "" : frInstance.getCloudGroup())
            || changed(parameters.get("fri_port" + id), frInstance.getPort())
            || changed(parameters.get("fri_address" + id), frInstance.getAddress())
            || changed(parameters.get("fri_listen_all" + id), String.valueOf(frInstance.isListenAll()))
            || changed(parameters.get("j2ee_active" + id), String.valueOf(frInstance.isJ2EEActive()))
            || changed(parameters.get("installation" + id), frInstance.getInstallOption())
            || changed(parameters.get("restart" + id), frInstance.getStartOption());
    }

    private static boolean changed(Object submitted, String current) {
        // A null value means the field was not submitted, which counts as unchanged.
        return submitted != null && !submitted.toString().equals(current);
    }

    /**
     * @return the Implementation-Version of the jar's manifest, e.g. "8.2.1"
     */
    public static String getVersionFromJar(File jar) throws InstanceManagerException {
        try {
            JarFile jarFile = new JarFile(jar);
            try {
                Manifest manifest = jarFile.getManifest();
                // A jar without a manifest, or without the attribute, ends in the exception below,
                // as does a read error.
                String version = manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
                if (version != null) {
                    return version;
                }
            } finally {
                // Runs on the early return too, so the jar is always closed.
                jarFile.close();
            }
        } catch (IOException e) {
            IMLog.warn("Cannot read " + jar.getAbsolutePath(), e);
        }
        throw new InstanceManagerException("Unable to read the FusionReactor version from " + jar.getAbsolutePath());
    }

    /**
     * @return a file next to the given one, named after it with a time stamp and ".bak", that does
     *         not exist yet
     */
    public static File createBackupFile(File file) {
        // The stamp has second precision, e.g. jvm.config becomes jvm.config.<yyyyMMddHHmmss>.bak.
        // A second backup in the same second gets -1, then -2, and so on.
        String base = file.getName() + "." + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // getAbsoluteFile gives a bare relative name such as "jvm.config" a parent folder.
        // getParentFile would return null for it.
        File backup = new File(file.getAbsoluteFile().getParentFile(), base + ".bak");
        for (int i = 1; backup.exists(); i++) {
            backup = new File(file.getAbsoluteFile().getParentFile(), base + "-" + i + ".bak");
        }
        return backup;
    }

    /**
     * @return the first port from the given one up that no stored agent instance uses and that
     *         can be bound on this machine; the given port if none is free
     */
    public static int getNextAvailablePort(int port) {
        // Ports of all stored agents count as used, whether or not those agents are running.
        List<String> used = new ArrayList<String>();
        for (Instance instance : ServerCache.getAllInstances()) {
            if (instance.getFrInstance() != null) {
                used.add(instance.getFrInstance().getPort());
            }
        }
        // 65535 is the highest TCP port. When nothing is free, the given port comes back even
        // though it is taken, so callers cannot assume it is free.
        for (int candidate = port; candidate <= 65535; candidate++) {
            if (!used.contains(String.valueOf(candidate)) && isFree(candidate)) {
                return candidate;
            }
        }
        return port;
    }

    private static boolean isFree(int port) {
        try {
            // Only shows that the port could be bound at this moment. Another process may take it
            // afterwards.
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return the IPv4 addresses of this machine's network interfaces
     */
    public static List<String> buildAddressList() {
        List<String> addresses = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The JDK returns null when the machine has no network interfaces.
            if (interfaces == null) {
                return addresses;
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are left out and repeats are dropped. Loopback addresses are
                    // kept. Order follows the interface list.
                    if (address instanceof Inet4Address && !addresses.contains(address.getHostAddress())) {
                        addresses.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            // On failure the addresses found so far are still returned.
            IMLog.warn("Cannot list the network addresses", e);
        }
        return addresses;
    }

    /**
     * @return the first address, or the default when there are none
     */
    public static String getFirstOrDefault(List<String> addresses, String defaultAddress, Instance instance) {
        String address = addresses.isEmpty() ? defaultAddress : addresses.get(0);
        // The instance is only used for this log line, but it must not be null.
        IMLog.debug("Default address for " + instance.getName() + " is " + address);
        return address;
    }

    /**
     * @return whether external web server access is on for the instance's agent; on for a new
     *         agent
     */
    public static boolean getJ2eeActive(Instance instance) {
        IFrInstance frInstance = instance.getFrInstance();
        // Also casts, so the agent must be a FrInstance.
        return frInstance == null || ((FrInstance) frInstance).isJ2EEActive();
    }
}
