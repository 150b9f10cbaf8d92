package com.valbevan.fusionreactor.instancemanager.internal.option.restart;

import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.internal.option.FileOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.OptionMethod;

import java.io.File;

/**
 * Starts and stops a server.
 */
public abstract class RestartOption extends FileOption {

    /**
     * How long, in milliseconds, to wait for a server to reach the requested state.
     */
    public static final long START_WAIT = 20000;

    /**
     * file is the command the option runs. It is null for ManualRestartOption.
     */
    protected RestartOption(OptionMethod method, String description, File file) {
        super(method, description, file);
    }

    /**
     * Implementations throw InstanceManagerException when the server cannot be started or stopped.
     */
    public abstract void start(IInstance instance) throws InstanceManagerException;

    public abstract void stop(IInstance instance) throws InstanceManagerException;
}
