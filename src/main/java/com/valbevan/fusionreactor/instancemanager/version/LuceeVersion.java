/*
 * Maps an integer version to a constant, returning UNKNOWN when no case matches.
 */
package com.valbevan.fusionreactor.instancemanager.version;

public enum LuceeVersion {
    Lucee4,
    Lucee5,
    Lucee6,
    Lucee7,
    UNKNOWN;

    public static LuceeVersion versionForValue(int value) {
        switch(value) {
            // Input 3 has no constant of its own and shares Lucee4 with input 4, so both 3 and 4
            // return Lucee4.
            case 3:
                return LuceeVersion.Lucee4;
            case 4:
                return LuceeVersion.Lucee4;
            case 5:
                return LuceeVersion.Lucee5;
            case 6:
                return LuceeVersion.Lucee6;
            case 7:
                return LuceeVersion.Lucee7;
        }
        return UNKNOWN;
    }
}
