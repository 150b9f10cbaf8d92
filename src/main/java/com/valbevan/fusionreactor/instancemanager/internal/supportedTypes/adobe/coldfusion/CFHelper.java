package com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.adobe.coldfusion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the ColdFusion types.
 */
public class CFHelper {

    /**
     * Matches the launcher's RUNTIME_USER assignment, e.g. RUNTIME_USER="nobody".
     */
    private static final Pattern RUNTIME_USER = Pattern.compile("^\\s*RUNTIME_USER\\s*=\\s*[\"']?([^\"'\\s]*)[\"']?\\s*$");

    /**
     * @param launcher the coldfusion or cfjetty launcher script
     * @return the user named by the script's first RUNTIME_USER line, or null when it names none
     * @throws IOException when the script cannot be read
     */
    public static String getRuntimeUser(File launcher) throws IOException {
        // FileReader reads with the platform default charset. The reader is closed in finally,
        // also when a line matches.
        BufferedReader reader = new BufferedReader(new FileReader(launcher));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = RUNTIME_USER.matcher(line);
                // matches() needs the whole line to fit. Commented-out lines such as
                // #RUNTIME_USER=x, and lines with trailing text, are skipped.
                if (matcher.matches()) {
                    // An empty value such as RUNTIME_USER="" ends the search with null. Later
                    // lines are not read.
                    return matcher.group(1).isEmpty() ? null : matcher.group(1);
                }
            }
            return null;
        } finally {
            reader.close();
        }
    }
}
