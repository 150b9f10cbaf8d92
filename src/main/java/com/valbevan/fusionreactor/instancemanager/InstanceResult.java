package com.valbevan.fusionreactor.instancemanager;

import java.io.File;

/**
 * An instance found by {@link IServerInstance#scanForInstances(File)}: its folder and name.
 */
public class InstanceResult {

    /**
     * Both values are set once, at construction.
     */
    private final File root;
    private final String name;

    public InstanceResult(File root, String name) {
        this.root = root;
        this.name = name;
    }

    public File getRoot() {
        return root;
    }

    public String getName() {
        return name;
    }
}
