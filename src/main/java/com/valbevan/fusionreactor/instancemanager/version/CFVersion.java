/*
 * Converts an integer version number into a version constant, returning UNKNOWN for any value
 * without a case.
 */
package com.valbevan.fusionreactor.instancemanager.version;

public enum CFVersion {
    CF6,
    CF7,
    CF8,
    CF9,
    CF10,
    CF11,
    CF2016,
    CF2018,
    CF2021,
    CF2023,
    CF2025,
    UNKNOWN;
    /**
     * Inputs mix small numbers 6 to 11 with four-digit years from 2016, so 12 or 2017 give
     * UNKNOWN. Ordinals are not versions: CF2016 has ordinal 6.
     */
    public static CFVersion versionForValue(int value) {
        switch(value) {
            case 6:
                return CF6;
            case 7:
                return CF7;
            case 8:
                return CF8;
            case 9:
                return CF9;
            case 10:
                return CF10;
            case 11:
                return CF11;
            case 2016:
                return CF2016;
            case 2018:
                return CF2018;
            case 2021:
                return CF2021;
            case 2023:
                return CF2023;
            case 2025:
                return CF2025;
        }
        return UNKNOWN;
    }
}
