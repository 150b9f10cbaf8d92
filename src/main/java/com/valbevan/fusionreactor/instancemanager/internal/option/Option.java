package com.valbevan.fusionreactor.instancemanager.internal.option;

/**
 * A way to install, or to start and stop, an instance, as offered on the install form.
 */
public abstract class Option {

    private final OptionMethod method;
    private final String description;

    /**
     * Protected so subclasses can preselect themselves.
     */
    protected boolean isDefault;

    protected Option(OptionMethod method, String description) {
        this.method = method;
        this.description = description;
    }

    public OptionMethod getMethod() {
        return method;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return true when the form preselects this option
     */
    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Returns this for chaining, typed as Option.
     */
    public Option setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
        return this;
    }
}
