/*
 * Turns an integer into a version constant: 3 and 4 are recognized, and any other value gives
 * UNKNOWN.
 */
package com.valbevan.fusionreactor.instancemanager.version;

public enum RailoVersion {
    Railo3,
    Railo4,
    UNKNOWN;

    public static RailoVersion versionForValue(int value) {
        switch(value) {
            case 3:
                return RailoVersion.Railo3;
            case 4:
                return RailoVersion.Railo4;
        }
        return UNKNOWN;
    }
}
