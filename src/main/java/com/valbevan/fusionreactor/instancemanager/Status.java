package com.valbevan.fusionreactor.instancemanager;

/**
 * Whether an agent instance is running.
 */
public enum Status {
    RUNNING,
    STOPPED,
    /**
     * For when it cannot be determined whether the instance runs.
     */
    UNKNOWN
}
