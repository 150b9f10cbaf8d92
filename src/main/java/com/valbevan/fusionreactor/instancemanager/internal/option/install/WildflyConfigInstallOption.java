/*
 * Adds agent options to a startup script's JAVA_OPTS and removes them again. install first calls
 * uninstall to clear earlier agent lines, writes the unmodified text to a backup file, then
 * appends or inserts a JAVA_OPTS line suited to the host OS. uninstall deletes lines carrying a
 * -javaagent for fusionreactor.jar and strips the package name from comma lists.
 */
package com.valbevan.fusionreactor.instancemanager.internal.option.install;

import com.valbevan.fusionreactor.instancemanager.IFrInstance;
import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.helpers.FileHelper;
import com.valbevan.fusionreactor.instancemanager.helpers.ProcessHelper;
import com.valbevan.fusionreactor.toolkit.JvmtiHelper;
import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;

public class WildflyConfigInstallOption extends ConfigFileInstallOption {

  private static final String JAVA_OPTS_SET = ":JAVA_OPTS_SET";

  public WildflyConfigInstallOption(File script) {
    super("Automatically configure the " + script.getName() + " file", script);
  }

  @Override
  public void install(IInstance instance, boolean debugLibraryAvailable) throws InstanceManagerException {
    // Clearing first keeps repeated installs from stacking duplicate JAVA_OPTS lines.
    uninstall(instance);
    File installFile = getFile();
    checkFilePermission();
    // add the agent
    String content = FileHelper.readFile(installFile);
    // The backup receives the text as read, before any agent options are added.
    File installFileBack = ProcessHelper.createBackupFile(installFile);
    FileHelper.writeFile(installFileBack, content);
    content = addJavaArgsToContent(content, instance, debugLibraryAvailable);
    FileHelper.writeFile(installFile, content);
  }

  @Override
  public void uninstall(IInstance instance) throws InstanceManagerException {
    File installFile = getFile();
    if (!installFile.exists()) {
      return;
    }
    checkFilePermission();
    // remove the agent
    removeArgs(installFile, instance.getFrInstance());
  }

  private String addJavaArgsToContent(String content, IInstance instance, boolean debugLibraryAvailable) {
    StringBuilder newContent = new StringBuilder(content);
    String opts;
    // With the debug library, the JVMTI agent path built from the instance home is appended after
    // the usual options.
    if (debugLibraryAvailable) {
      opts = instance.getFrInstance().getOpts() + " " + JvmtiHelper.getJvmtiAgentPath(instance.getFrInstance().getHome().getAbsolutePath());
    } else {
      opts = instance.getFrInstance().getOpts();
    }
    if (OSUtils.isWindows()) {
      if (content.contains(JAVA_OPTS_SET)) {
        // after the label's line, which the script jumps to when JAVA_OPTS is already set
        int labelEnd = newContent.indexOf("\n", newContent.indexOf(JAVA_OPTS_SET));
        return labelEnd < 0 ? newContent + "\nset \"JAVA_OPTS=%JAVA_OPTS% " + opts + "\""
            : newContent.insert(labelEnd + 1, "set \"JAVA_OPTS=%JAVA_OPTS% " + opts + "\"\n").toString();
      } else {
      return newContent + "\nset \"JAVA_OPTS=%JAVA_OPTS% " + opts + "\"";
      }
    } else {
      // Non-Windows scripts get a shell assignment that extends the existing $JAVA_OPTS value.
      return newContent + "\nJAVA_OPTS=\"$JAVA_OPTS " + opts + "\"";
    }
  }
  
  private void removeArgs(File confFile, IFrInstance frInstance) throws InstanceManagerException {
    if (!confFile.exists()) {
      throw new InstanceManagerException("Could not find file " + confFile.getAbsolutePath() + " to add arguments to.");
    }
    // clean up old arguments
    String content = FileHelper.readFile(confFile);
    String[] lines = content.split(FileHelper.EOL);
    // A single element means the EOL separator never occurred, so the text is re-split on plain
    // newlines.
    if (lines.length <= 1) {
      lines = content.split("\n");
    }
    for (String line : lines) {
      if (line.matches(".*-javaagent:.*fusionreactor\\.jar([^\\\"\\s])*.*")) {
        // Every occurrence of the matching line's text becomes empty, but its line break stays.
        content = content.replace(line, "");
      }
    }

    // Only the first form found is removed, e.g. "x,com.valbevan.fusionreactor,y" becomes "x,y" by
    // dropping the leading comma with the name.
    if (content.contains(",com.valbevan.fusionreactor")) {
      content = content.replace(",com.valbevan.fusionreactor", "");
    } else if (content.contains("com.valbevan.fusionreactor,")) {
      content = content.replace("com.valbevan.fusionreactor,", "");
    } else if (content.contains("com.valbevan.fusionreactor")) {
      content = content.replace("com.valbevan.fusionreactor", "");
    }
    FileHelper.writeFile(confFile, content);
  }

}
