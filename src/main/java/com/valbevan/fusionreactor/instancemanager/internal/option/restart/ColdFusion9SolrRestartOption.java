/*
 * Runs a command to start or stop the Solr server, choosing its arguments by operating system.
 * Each method sets the inherited args and waitFor fields before delegating to the superclass.
 */
package com.valbevan.fusionreactor.instancemanager.internal.option.restart;

import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;

/**
 * This restart option is for the ColdFusion 9 Solr server
 */
public class ColdFusion9SolrRestartOption extends CommandRestartOption {


    public ColdFusion9SolrRestartOption(File command) {
        super(command);
        // Off Windows this option is the default; on Windows it is not.
        isDefault = !OSUtils.isWindows();
    }

    @Override
    public void start(IInstance inst) throws InstanceManagerException {
        // On Windows args is left unchanged.
        if( !OSUtils.isWindows() )
            args = new String[]{"start"};

        waitFor = false;
        super.start(inst);
        if( !OSUtils.isWindows() ) {
            try {
                // Off Windows, start returns only after a 15 second pause; an interruption ends
                // the pause early without error.
                Thread.sleep(15000);
            } catch(InterruptedException ex) {
                // ignore
            }
        }
    }

    @Override
    public void stop(IInstance inst) throws InstanceManagerException {
        if( OSUtils.isWindows() )
            args = new String[]{"--stop"};
        else
            args = new String[]{"stop"};

        // Unlike start, stop sets waitFor to true.
        waitFor = true;
        super.stop(inst);
    }

}
