/*
 * Maps the integers 6 to 9 onto matching constants, with UNKNOWN for anything else.
 */
package com.valbevan.fusionreactor.instancemanager.version;

public enum JettyVersion {
    JETTY6,
    JETTY7,
    JETTY8,
    JETTY9,
    UNKNOWN;
    public static JettyVersion versionForValue(int value) {
        switch(value) {
            case 6:
                return JETTY6;
            case 7:
                return JETTY7;
            case 8:
                return JETTY8;
            case 9:
                return JETTY9;
        }
        // Reached for any value outside 6 to 9, such as 5 or 10.
        return UNKNOWN;
    }
}
