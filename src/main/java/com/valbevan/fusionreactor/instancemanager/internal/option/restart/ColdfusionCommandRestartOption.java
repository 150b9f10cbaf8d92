/*
 * Fills in the launcher's single argument, then hands start or stop to CommandRestartOption.
 */
package com.valbevan.fusionreactor.instancemanager.internal.option.restart;

import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;

import java.io.File;

/**
 * Starts and stops ColdFusion with its launcher: "coldfusion start" and "coldfusion stop", both
 * awaited.
 */
public class ColdfusionCommandRestartOption extends CommandRestartOption {

    public ColdfusionCommandRestartOption(File coldfusion) {
        super(coldfusion);
    }

    @Override
    public void start(IInstance instance) throws InstanceManagerException {
        // args and waitFor are inherited fields shared by start and stop, so each call sets both
        // again before delegating.
        args = new String[]{"start"};
        waitFor = true;
        super.start(instance);
    }

    @Override
    public void stop(IInstance instance) throws InstanceManagerException {
        args = new String[]{"stop"};
        waitFor = true;
        super.stop(instance);
    }
}
