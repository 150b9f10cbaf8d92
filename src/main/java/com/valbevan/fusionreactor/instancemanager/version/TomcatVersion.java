/*
 * Maps the integers 6 through 10 onto matching constants.
 */
package com.valbevan.fusionreactor.instancemanager.version;

public enum TomcatVersion {
    TOMCAT6,
    TOMCAT7,
    TOMCAT8,
    TOMCAT9,
    TOMCAT10,
    UNKNOWN;
    public static TomcatVersion versionForValue(int value) {
        switch(value) {
            case 6:
                return TOMCAT6;
            case 7:
                return TOMCAT7;
            case 8:
                return TOMCAT8;
            case 9:
                return TOMCAT9;
            case 10:
                return TOMCAT10;
        }
        // Any value with no case lands here, for example 5 or 11, so callers must handle UNKNOWN
        // rather than expect a match.
        return UNKNOWN;
    }
}
