package com.valbevan.fusionreactor.instancemanager.internal.supportedTypes;

import java.io.File;
import java.io.FileFilter;

/**
 * Filters for the instance folders under a server root.
 */
public class InstanceFilters {

    /**
     * Accepts the instance folders under a ColdFusion 10 or later server root (cfusion and any
     * added instance): folders that hold bin/jvm.config.
     */
    public static class CF10InstanceFilter implements FileFilter {

        public boolean accept(File file) {
            // Plain files are refused first. Folders without bin/jvm.config, such as jre, are
            // skipped.
            return file.isDirectory() && new File(file, "bin/jvm.config").isFile();
        }
    }
}
