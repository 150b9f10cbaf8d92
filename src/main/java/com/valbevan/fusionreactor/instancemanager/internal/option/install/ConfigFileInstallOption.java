package com.valbevan.fusionreactor.instancemanager.internal.option.install;

import com.valbevan.fusionreactor.instancemanager.IFrInstance;
import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.helpers.FileHelper;
import com.valbevan.fusionreactor.instancemanager.helpers.ProcessHelper;
import com.valbevan.fusionreactor.instancemanager.internal.option.OptionMethod;
import com.valbevan.fusionreactor.toolkit.JvmtiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs the agent by editing a server's config file. Subclasses that keep the JVM options on
 * one "key=value" line use {@link #installArgs} and {@link #uninstallArgs}.
 */
public abstract class ConfigFileInstallOption extends InstallOption {

  /**
   * Agent options an earlier install may have left: any fusionreactor.jar javaagent, the debug
   * library's agentpath and the cloud group.
   */
  private static final Pattern EARLIER_AGENT_OPTIONS = Pattern.compile(
      "[ \\t]+(-javaagent:[^\\s\"']*fusionreactor\\.jar|-agentpath:[^\\s\"']*frjvmti|-Dfr\\.cloud\\.group=)[^\\s\"']*");

  public ConfigFileInstallOption(String description, File file) {
    super(OptionMethod.Config, description, file);
  }

  /**
   * @throws InstanceManagerException when the file is missing or cannot be read and written
   */
  public void checkFilePermission() throws InstanceManagerException {
    // Needs a non-null file, which every subclass here passes.
    File file = getFile();
    if (!file.exists()) {
      throw new InstanceManagerException("Could not find file " + file.getAbsolutePath());
    }
    if (!file.canRead() || !file.canWrite()) {
      throw new InstanceManagerException("Unable to read and write " + file.getAbsolutePath() + ". Please check the file permissions.");
    }
  }

  /**
   * The options install adds, in order: getOpts(), the debug library's -agentpath when it is
   * available, and getCloudGroupOpts() when not empty.
   */
  protected List<String> getAgentOptions(IFrInstance frInstance, boolean debugLibraryAvailable) {
    List<String> options = new ArrayList<String>();
    // Install appends each option with one space and uninstall removes " " + option. Both use this
    // list, so the text matches as long as the settings do not change.
    options.add(frInstance.getOpts());
    if (debugLibraryAvailable) {
      options.add(JvmtiHelper.getJvmtiAgentPath(frInstance.getHome().getAbsolutePath()));
    }
    // An empty cloud group option is left out, so no stray space is written.
    if (!frInstance.getCloudGroupOpts().isEmpty()) {
      options.add(frInstance.getCloudGroupOpts());
    }
    return options;
  }

  /**
   * Removes earlier agent options, writes a backup, then appends " " + each agent option to the
   * value of the first line starting with key (inside its closing quote, if the value is quoted).
   */
  protected void installArgs(IInstance instance, boolean debugLibraryAvailable, String key) throws InstanceManagerException {
    // Clearing first means a reinstall does not duplicate options. It may already write the file,
    // so the backup below holds the cleaned content.
    uninstallArgs(instance, key);
    // Repeated here because uninstallArgs returns quietly when the file is missing, while install
    // must fail.
    checkFilePermission();
    File file = getFile();
    String content = FileHelper.readFile(file);
    Matcher matcher = linePattern(key).matcher(content);
    // Nothing has been written yet, because uninstallArgs found no line either.
    if (!matcher.find()) {
      throw new InstanceManagerException("Could not find the " + key + " line in " + file.getAbsolutePath(),
          "Please add the JVM arguments manually", "Install Failed");
    }
    // Every install writes a new backup before the file changes.
    FileHelper.writeFile(ProcessHelper.createBackupFile(file), content);

    StringBuilder added = new StringBuilder();
    // The instance must have an agent here.
    for (String option : getAgentOptions(instance.getFrInstance(), debugLibraryAvailable)) {
      added.append(' ').append(option);
    }
    String line = matcher.group();
    int end = line.length();
    // Only a quote that ends the line is kept last, e.g. JAVA_OPTIONS="-Xmx1g" becomes
    // JAVA_OPTIONS="-Xmx1g -a".
    if (line.endsWith("\"") || line.endsWith("'")) {
      end--;
    }
    String newLine = line.substring(0, end) + added + line.substring(end);
    // Only the first matching line changes. Later lines with the same key stay as they are.
    FileHelper.writeFile(file, content.substring(0, matcher.start()) + newLine + content.substring(matcher.end()));
  }

  /**
   * Removes this instance's agent options, and any earlier agent options, from the first line
   * starting with key. The file is only written when it changes.
   */
  protected void uninstallArgs(IInstance instance, String key) throws InstanceManagerException {
    File file = getFile();
    // A missing file has no options to remove, so this is not an error.
    if (!file.exists()) {
      return;
    }
    checkFilePermission();
    String content = FileHelper.readFile(file);
    Matcher matcher = linePattern(key).matcher(content);
    if (!matcher.find()) {
      return;
    }
    String line = matcher.group();
    String cleaned = line;
    if (instance.getFrInstance() != null) {
      // True, so the debug -agentpath is removed even if the install did not add it.
      for (String option : getAgentOptions(instance.getFrInstance(), true)) {
        // Removes the exact text an install would add with the current settings. Text written
        // under older settings is left to the pattern below.
        cleaned = cleaned.replace(" " + option, "");
      }
    }
    // Each match takes its leading space or tab and runs up to the next space or quote, e.g. "
    // -Dfr.cloud.group=g" is removed whole.
    cleaned = EARLIER_AGENT_OPTIONS.matcher(cleaned).replaceAll("");
    // An unchanged line leaves the file untouched.
    if (!cleaned.equals(line)) {
      FileHelper.writeFile(file, content.substring(0, matcher.start()) + cleaned + content.substring(matcher.end()));
    }
  }

  private static Pattern linePattern(String key) {
    // MULTILINE makes ^ and $ match at line ends, and .* stops at the newline. The key is quoted,
    // so "." is literal. The key must follow only spaces or tabs, so a line like "#java.args="
    // does not match.
    return Pattern.compile("^[ \\t]*" + Pattern.quote(key) + ".*$", Pattern.MULTILINE);
  }
}
