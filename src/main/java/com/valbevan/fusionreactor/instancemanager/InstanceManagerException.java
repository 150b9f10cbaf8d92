package com.valbevan.fusionreactor.instancemanager;

/**
 * A failure shown to the user: the message, a hint on what to do (errorMessage), a title
 * (errorType) and, when the step can be skipped, the command the "Continue" button sends.
 */
public class InstanceManagerException extends Exception {

    private final String errorMessage;
    private final String errorType;
    /**
     * Null when the failed step cannot be skipped, which the two shorter constructors always give.
     */
    private final String continueCmd;

    /**
     * Only the message is set: no hint, no title and no Continue command.
     */
    public InstanceManagerException(String message) {
        this(message, null, null, null);
    }

    public InstanceManagerException(String message, String errorMessage, String errorType) {
        this(message, errorMessage, errorType, null);
    }

    /**
     * Any of the three extra values may be null.
     */
    public InstanceManagerException(String message, String errorMessage, String errorType, String continueCmd) {
        super(message);
        this.errorMessage = errorMessage;
        this.errorType = errorType;
        this.continueCmd = continueCmd;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getContinueCmd() {
        return continueCmd;
    }
}
