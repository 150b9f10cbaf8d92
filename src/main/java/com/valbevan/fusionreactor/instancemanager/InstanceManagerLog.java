/*
 * Logs instance manager messages, optionally at a java.util.logging level and with a throwable.
 */
package com.valbevan.fusionreactor.instancemanager;

import java.util.logging.Level;

/**
 * The instance manager's log.
 */
public interface InstanceManagerLog {

    void log(String message);

    void log(Level level, String message);

    void log(Level level, String message, Throwable t);
}
