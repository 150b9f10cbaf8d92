/*
 * A restart option for servers that the user starts and stops by hand. It carries the Manual
 * method and no file, and both start and stop return at once without running anything.
 */
package com.valbevan.fusionreactor.instancemanager.internal.option.restart;

import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.internal.option.OptionMethod;

/**
 * The user starts and stops the server; nothing is run.
 */
public class ManualRestartOption extends RestartOption {

    public ManualRestartOption() {
        super(OptionMethod.Manual, "Manually start / stop the server", null);
    }

    @Override
    public void start(IInstance instance) {
    }

    @Override
    public void stop(IInstance instance) {
    }
}
