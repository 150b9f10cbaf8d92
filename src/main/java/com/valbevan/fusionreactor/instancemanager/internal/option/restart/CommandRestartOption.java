/*
 * Runs a command file to start or stop a server. Both start and stop go through run. run checks
 * the file for the requested action, then executes it from the file's own folder with the args
 * field, waiting for it to end when waitFor is set. An interrupt or a runtime failure becomes an
 * InstanceManagerException whose message names the file's absolute path and the action.
 */
package com.valbevan.fusionreactor.instancemanager.internal.option.restart;

import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.helpers.CommandExecutorHelper;
import com.valbevan.fusionreactor.instancemanager.helpers.FileHelper;
import com.valbevan.fusionreactor.instancemanager.internal.option.OptionMethod;

import java.io.File;

/**
 * Starts and stops a server by running a command with {@link #args} in the command's folder.
 * Subclasses set args (and waitFor) before calling start or stop.
 */
public class CommandRestartOption extends RestartOption {

    /**
     * Passed unchanged on both start and stop, so one args value serves both actions. Empty by
     * default, so the command runs with no arguments.
     */
    protected String[] args = new String[0];

    /** Whether to wait for the command to end. */
    protected boolean waitFor = true;

    public CommandRestartOption(File command) {
        super(OptionMethod.Script, "Using the " + command.getName() + " script", command);
    }

    @Override
    public void start(IInstance instance) throws InstanceManagerException {
        run("start");
    }

    @Override
    public void stop(IInstance instance) throws InstanceManagerException {
        run("stop");
    }

    private void run(String process) throws InstanceManagerException {
        File command = getFile();
        FileHelper.checkFileRestart(command, process);
        try {
            CommandExecutorHelper.execute(command, args, true, command.getAbsoluteFile().getParentFile(), null, waitFor);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // before the exception is wrapped; callers can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new InstanceManagerException("Interrupted while running " + command.getAbsolutePath() + " to " + process + " the server");
        } catch (RuntimeException e) {
            throw new InstanceManagerException("Unable to " + process + " the server using " + command.getAbsolutePath() + ": " + e.getMessage());
        }
    }
}
