package com.valbevan.fusionreactor.instancemanager.internal.option;

import java.io.File;

/**
 * An option that works on a file: the config file it edits or the command it runs. The file may
 * be null.
 */
public abstract class FileOption extends Option {

    /**
     * Null for options that change no file, such as ManualInstallOption.
     */
    private final File file;

    protected FileOption(OptionMethod method, String description, File file) {
        super(method, description);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * @return the absolute path of the file, or null when there is none
     */
    public String getPath() {
        // Callers must handle null for file-less options.
        return file == null ? null : file.getAbsolutePath();
    }
}
