/*
 * Wraps each CommandExecutor.execute overload and writes one log line before the command and one
 * after it. Both lines carry the same sequence number, so a call's start and end can be paired in
 * the log when commands from several threads interleave.
 */
package com.valbevan.fusionreactor.instancemanager.helpers;

import com.valbevan.fusionreactor.instancemanager.internal.IMLog;
import com.valbevan.fusionreactor.toolkit.executors.CommandExecutor;

import java.io.File;

public class CommandExecutorHelper {

    /**
     * Sequence counter shared by every thread, changed only inside the synchronized logStart.
     */
    private static long id = 0;

    /**
     * Logs a line such as "3.executeCommand('C:\Windows\System32\reg.exe' 'Query', 'K')" and
     * returns the id. Reading id while holding the lock gives each caller its own number.
     */
    private static synchronized long logStart(final File command, final String[] args) {
        final StringBuilder builder = new StringBuilder();
        ++id;
        builder.append(id).append(".");
        builder.append("executeCommand(");

        builder.append("'").append(command.getAbsolutePath()).append("' ");

        boolean first = true;

        for (final String arg : args) {
            if (!first) {
                builder.append(", ");
            }

            builder.append("'").append(arg).append("'");
            first = false;
        }

        builder.append(")");

        IMLog.info(builder.toString());
        return id;
    }

    /**
     * Needs no lock, because it uses only the id passed in.
     */
    private static void logEnd(final long endId, final String res) {
        final StringBuilder builder = new StringBuilder();
        builder.append(endId).append(".");
        builder.append("executeCommand=").append(res);
        IMLog.info(builder.toString());
    }

    /**
     * Defaults getErrOutput to false. If CommandExecutor throws, logEnd is skipped, so the start
     * line has no matching end line.
     */
    public static final String execute(final File command, final String[] args)
        throws InterruptedException {
        final long logId = logStart(command, args);
        final String res = CommandExecutor.execute(command, args, false);
        logEnd(logId, res);
        return res;
    }

    public static final String execute(final File command, final String[] args,
        final boolean getErrOutput) throws InterruptedException {
        final long logId = logStart(command, args);
        final String res = CommandExecutor.execute(command, args, getErrOutput);
        logEnd(logId, res);
        return res;
    }

    public static final String execute(final File command, final String[] args,
        final boolean getErrOutput, final File workingDir, final String[] envp)
        throws InterruptedException {
        final long logId = logStart(command, args);
        final String res = CommandExecutor.execute(command, args, getErrOutput, workingDir, envp);
        logEnd(logId, res);
        return res;
    }

    /**
     * Fullest overload: it also passes workingDir, envp and waitFor straight through to
     * CommandExecutor.
     */
    public static final String execute(final File command, final String[] args,
        final boolean getErrOutput, final File workingDir, final String[] envp,
        final boolean waitFor) throws InterruptedException {
        final long logId = logStart(command, args);
        final String res = CommandExecutor
            .execute(command, args, getErrOutput, workingDir, envp, waitFor);
        logEnd(logId, res);
        return res;
    }
}
