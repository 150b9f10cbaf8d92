/*
 * Turns an integer into a version constant. 3 and 4 have constants, and every other integer,
 * including 0 or negatives, yields UNKNOWN.
 */
package com.valbevan.fusionreactor.instancemanager.version;

public enum GlassfishVersion {
    GF3,
    GF4,
    UNKNOWN;
    public static GlassfishVersion versionForValue(int value) {
        switch(value) {
            case 3:
                return GF3;
            case 4:
                return GF4;
        }
        return UNKNOWN;
    }
}
