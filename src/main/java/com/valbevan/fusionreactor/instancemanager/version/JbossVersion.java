/*
 * Maps the integers 5 through 13 onto matching constants and returns UNKNOWN for anything else.
 */
package com.valbevan.fusionreactor.instancemanager.version;

public enum JbossVersion {
    JBOSS5,
    JBOSS6,
    JBOSS7,
    JBOSS8,
    JBOSS9,
    JBOSS10,
    JBOSS11,
    JBOSS12,
    JBOSS13,
    UNKNOWN;

    /**
     * Each case returns directly, so nothing falls through. A new version needs both a constant
     * and a case, or its value still maps to UNKNOWN.
     */
    public static JbossVersion versionForValue(int value) {
        switch(value) {
            case 5:
                return JBOSS5;
            case 6:
                return JBOSS6;
            case 7:
                return JBOSS7;
            case 8:
                return JBOSS8;
            case 9:
                return JBOSS9;
            case 10:
                return JBOSS10;
            case 11:
                return JBOSS11;
            case 12:
                return JBOSS12;
            case 13:
                return JBOSS13;
        }
        return UNKNOWN;
    }
}
