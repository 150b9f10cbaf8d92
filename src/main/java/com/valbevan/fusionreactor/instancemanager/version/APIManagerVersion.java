/*
 * Maps an integer to a version constant: 2016 gives APIM2016, and any other value gives UNKNOWN.
 */
package com.valbevan.fusionreactor.instancemanager.version;

public enum APIManagerVersion {
    APIM2016,
    UNKNOWN;
    public static APIManagerVersion versionForValue(int value) {
        switch(value) {
            case 2016: return APIM2016;
        }
        return UNKNOWN;
    }
}
