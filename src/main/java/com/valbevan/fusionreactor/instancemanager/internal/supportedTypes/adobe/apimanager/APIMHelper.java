/*
 * Edits the text of an API Manager start script so the Java launch line beginning with APIM_START
 * gets the agent options, and optionally a debug library path, inserted just before the
 * com.adobe.amp.GrootServer main class, or has them stripped again. installStartSHArgs reads the
 * file, writes a backup copy, then hands the instance options to writeArgsStartSH and returns the
 * edited text without saving it.
 */
package com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.adobe.apimanager;

import com.valbevan.fusionreactor.instancemanager.IFrInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.helpers.FileHelper;
import com.valbevan.fusionreactor.instancemanager.helpers.ProcessHelper;
import com.valbevan.fusionreactor.toolkit.JvmtiHelper;
import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper to make installing to API Manager simpler.
 *
 */
public class APIMHelper
{

    public static String writeArgsStartSH( String content, String agentString, String debugLibraryString ) throws InstanceManagerException
    {

        // Without DOTALL the dot stops at line ends, so each match stays on one line, and the
        // greedy group 1 runs up to the last GrootServer on that line.
        Pattern javaArgsPattern = Pattern.compile( "(APIM_START.*)(com\\.adobe\\.amp\\.GrootServer)", Pattern.MULTILINE );
        Matcher match = javaArgsPattern.matcher( content );
        StringBuffer result = new StringBuffer();

        while ( match.find() )
        {
            if ( debugLibraryString != null )
            {
                // Backslashes become forward slashes, and quoteReplacement keeps any $ or \ in the
                // paths literal.
                match.appendReplacement( result, Matcher.quoteReplacement( match.group( 1 ) + agentString.replace( "\\", "/" ) + " " + debugLibraryString.replace( "\\", "/" ) + " com.adobe.amp.GrootServer" ) );
            }
            else
            {
                match.appendReplacement( result, Matcher.quoteReplacement( match.group( 1 ) + agentString.replace( "\\", "/" ) + " com.adobe.amp.GrootServer" ) );
            }

        }

        match.appendTail( result );
        return result.toString();
    }

    public static String removeArgsStartSH( String content ) throws InstanceManagerException
    {
        // For "APIM_START java -javaagent:/x/fusionreactor.jar=a b" group 1 is "APIM_START java",
        // group 2 eats "=a" and group 3 keeps " b", giving "APIM_START java b".
        String remove = "^(\\s*?APIM_START.*)\\s-javaagent:.*fusionreactor\\.jar([^\\\"\\s])*(.*?)$";
        Pattern javaArgsPattern = Pattern.compile( remove, Pattern.MULTILINE );
        Matcher match = javaArgsPattern.matcher( content );
        StringBuffer result = new StringBuffer();

        while ( match.find() )
        {
            String fixedLine = match.group( 1 ) + match.group( 3 );
            // Any JVMTI agent argument matching this OS's pattern is then removed from the rebuilt
            // line.
            fixedLine = fixedLine.replaceAll( JvmtiHelper.getJvmtiAgentRegexForOS(), "" );
            match.appendReplacement( result, Matcher.quoteReplacement( fixedLine ) );
        }

        match.appendTail( result );
        return result.toString();
    }

    public static String installStartSHArgs( File config, IFrInstance instance, boolean debugLibraryAvailable ) throws InstanceManagerException
    {

        // The backup holds the unmodified text, written before any edit is tried.
        String content = FileHelper.readFile( config );

        // take a backup!
        File installFileBack = ProcessHelper.createBackupFile( config );
        // write out the backup
        FileHelper.writeFile( installFileBack, content );

        try
        {
            String jvmArg = null;
            if ( debugLibraryAvailable )
            {
                jvmArg = JvmtiHelper.getJvmtiAgentPath( instance.getHome().getAbsolutePath() );
                if ( OSUtils.isWindows() )
                {
                    // Separators become forward slashes, matching how the agent string is
                    // normalised.
                    jvmArg = jvmArg.replace( File.separator, "/" );
                }
            }
            // insert the agent arguments into the content
            content = writeArgsStartSH( content, instance.getOpts(), jvmArg );
            // Only the edited text is returned; the caller must write it to the file.
            return content;
        }
        catch ( Exception e )
        {
            throw new InstanceManagerException( "Unable to write JVM arguments into config file, Please check your config file is correct at " + config.getAbsolutePath() );
        }
    }

}
