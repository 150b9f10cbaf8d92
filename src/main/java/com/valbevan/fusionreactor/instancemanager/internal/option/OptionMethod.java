package com.valbevan.fusionreactor.instancemanager.internal.option;

/**
 * How an agent is installed or a server is started and stopped. The names are stored with each
 * instance and sent by the forms.
 */
public enum OptionMethod {
    Manual,
    Service,
    Script,
    Config,
    Unknown;

    /**
     * The same as name(). Renaming a constant changes the stored values and form values it
     * matches.
     */
    public String getName() {
        return name();
    }

    /**
     * @return the method whose name matches the value, ignoring case, or Unknown
     */
    public static OptionMethod fromString(Object value) {
        if (value != null) {
            // Trimmed and matched ignoring case, e.g. " config " gives Config. Null, no match and
            // "unknown" all give Unknown.
            String name = value.toString().trim();
            for (OptionMethod method : values()) {
                if (method.name().equalsIgnoreCase(name)) {
                    return method;
                }
            }
        }
        return Unknown;
    }
}
