package com.valbevan.fusionreactor.instancemanager;

import java.io.File;

/**
 * An agent instance installed into an {@link IInstance}.
 */
public interface IFrInstance {

    String getName();

    /**
     * The port is held as text. ProcessHelper.getNextAvailablePort compares it with String.valueOf
     * of each candidate, so only plain digits are recognised as a used port.
     */
    String getPort();

    String getAddress();

    String getVersion();

    int getMajorVersion();

    File getHome();

    /**
     * @return the JVM options that load the agent for this instance
     */
    String getOpts();

    String getStartOption();

    String getInstallOption();

    String getProperty(String key);

    void removeProperty(String key);

    IInstance getInstance();

    boolean isListenAll();

    /**
     * @return the cloud group, or null when none was set
     */
    String getCloudGroup();

    /**
     * @return "-Dfr.cloud.group=&lt;group&gt;", or "" when no cloud group is set
     */
    String getCloudGroupOpts();
}
