/*
 * Holds the settings of one agent instance tied to an Instance: id, name, port, address, version,
 * start and install options, cloud group, a string property map and flags. It is built either from
 * values, with home placed under ROOT, or from a map of strings loaded from JSON. toJSONString
 * writes back the same keys, with booleans as "true"/"false" and properties nested as a JSON
 * string. getOpts and getCloudGroupOpts turn the settings into JVM arguments, and the version is
 * parsed for comparison against an IVersion.
 */
package com.valbevan.fusionreactor.instancemanager.internal.servers;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.instancemanager.IFrInstance;
import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FrInstance implements IFrInstance, IJson {
  /**
   * Static and shared by every object; the value constructor reads it to build home, so it must be
   * set before such objects are made, while the JSON constructor ignores it.
   */
  public static String ROOT = "";

  /**
   * These keys are used both to read the JSON map and to write it in toJSONString, so renaming one
   * stops saved data from loading into that field.
   */
  private static final String ID = "id";
  private static final String NAME = "name";
  private static final String PORT = "port";
  private static final String ADDRESS = "address";
  private static final String VERSION = "version";
  private static final String HOME = "home";
  private static final String START_OPTION = "startOption";
  private static final String INSTALL_OPTION = "installOption";
  private static final String LISTEN_ALL = "listenAll";
  private static final String EXTERNAL = "external";
  private static final String PROPERTIES = "properties";
  private static final String CLOUD_GROUP = "cloudGroup";

  private String id;
  private String startOption;
  private String installOption;
  private String name;
  private String port;
  private String address;
  private String version;
  private String cloudGroup;
  private File home = null;
  private boolean listenAll = true;
  private boolean corrupt = false;
  private boolean external = true;
  private Map<String, String> properties = new HashMap<String, String>();
  private Instance instance;

  /**
   * Not written to JSON; each constructor derives it again from the port.
   */
  private boolean webServerActive = true;

  FrInstance(Instance instance, final String id, final String name, final String port, final String address, final String version,
      final String installOption, final String startOption) {
    this.instance = instance;
    this.id = id;
    this.name = name;
    this.port = port;
    this.address = address;
    this.version = version;
    this.installOption = installOption;
    this.startOption = startOption;
    // A null or empty port means no web server.
    if (port == null || port.equals("")) {
      webServerActive = false;
    }
    home = new File(ROOT, name);
  }

  @SuppressWarnings("unchecked")
  public FrInstance(final Map json, final Instance instance) {
    this.instance = instance;
    id = (String) json.get(ID);
    startOption = (String) json.get(START_OPTION);
    installOption = (String) json.get(INSTALL_OPTION);

    name = (String) json.get(NAME);
    port = (String) json.get(PORT);
    // The same rule applies on load: a missing or empty "port" disables the web server.
    if (port == null || port.equals("")) {
      webServerActive = false;
    }
    address = (String) json.get(ADDRESS);
    version = (String) json.get(VERSION);
    cloudGroup = (String) json.get(CLOUD_GROUP);
    // The properties arrive as a JSON string inside the map, and the deserialized result is copied
    // into a new HashMap.
    properties = new HashMap<String, String>((Map) SerializeJson.deSerialize((String) json.get(PROPERTIES)));
    // Boolean.valueOf gives false for null or any text other than "true" (any case), so a missing
    // key loads as false even though the field defaults are true.
    listenAll = Boolean.valueOf((String) json.get(LISTEN_ALL));
    external = Boolean.valueOf((String) json.get(EXTERNAL));
    // The saved absolute path is used as is; a missing "home" key passes null to File and throws
    // NullPointerException.
    home = new File((String) json.get(HOME));
  }

  public String getId() {
    return id;
  }

  @Override
  public String getStartOption() {
    return startOption;
  }

  @Override
  public String getInstallOption() {
    return installOption;
  }

  /**
   * Returns the live map, so changes made through it show up in toJSONString.
   */
  public Map<String, String> getProperties() {
    return properties;
  }

  @Override
  public String getProperty(final String key) {
    return properties.get(key);
  }

  @Override
  public void removeProperty(final String key) {
    properties.remove(key);
  }

  public void setProperty(final String key, final String value) {
    properties.put(key, value);
  }

  public void setStartOption(final String option) {
    this.startOption = option;
  }

  public void setInstallOption(final String option) {
    this.installOption = option;
  }

  /**
   * Sets the same flag as setJ2eeActive, which isJ2EEActive reads.
   */
  public void setExternal(final boolean j2eeActive) {
    this.external = j2eeActive;
  }

  /**
   * @return the name
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * @return the link to the instance
   */
  public String getLink() {
    return "http://" + getAddress() + ":" + getPort() + "";
  }

  /**
   * @return the port
   */
  @Override
  public String getPort() {
    return port;
  }

  /**
   * @return the address
   */
  @Override
  public String getAddress() {
    return address;
  }

  @Override
  public String getVersion() {
    return this.version;
  }

  @Override
  public int getMajorVersion() {
    // The pattern needs three dot-separated digit groups with an optional "-suffix", so
    // "8.2.3-beta" gives 8.
    Matcher m = VERSION_REGEX.matcher(getVersion());
    if (m.matches()) {
      return Integer.parseInt(m.group(1));
    }
    // For other strings, the leading digits are used, so "10" and "10.1" give 10. A non-digit
    // start or an empty version throws NumberFormatException.
    return Integer.valueOf(getVersion().split("\\D", 2)[0]);
  }

  @Override
  public IInstance getInstance() {
    return instance;
  }

  /**
   * @return the home
   */
  @Override
  public File getHome() {
    return home;
  }

  public void setListenAll(final boolean listenAll) {
    this.listenAll = listenAll;
  }

  public boolean doesListenAll() {
    return listenAll;
  }

  public boolean isJ2EEActive() {
    return external;
  }

  @Override
  public String getOpts() {
    // Example: home /opt/fr/a, name a, port 8088, both flags true gives
    // "-javaagent:/opt/fr/a/fusionreactor.jar=name=a,address=8088". When listenAll is false it
    // becomes "address=localhost:8088" for address "localhost", and when external is false
    // ",external=false" is appended.
    return "-javaagent:" + getHome() + File.separator + "fusionreactor.jar=name=" + getName() + ",address=" + (listenAll ? "" : getAddress() + ":")
        + getPort() + (external ? "" : ",external=" + external);
  }

  @Override
  public String toString() {
    return toJSONString();
  }

  @SuppressWarnings("unchecked")
  public String toJSONString() {
    Map<String, String> map = new HashMap<String, String>();

    map.put(ID, id);
    map.put(NAME, name);
    map.put(PORT, port);
    map.put(ADDRESS, address);
    map.put(VERSION, version);
    map.put(CLOUD_GROUP, cloudGroup);
    map.put(LISTEN_ALL, String.valueOf(listenAll));
    map.put(EXTERNAL, String.valueOf(external));
    // Written as an absolute path, which the JSON constructor reads back unchanged.
    map.put(HOME, home.getAbsolutePath());
    map.put(START_OPTION, startOption);
    map.put(INSTALL_OPTION, installOption);
    // Properties are serialized to a string first, so the outer map holds only string values.
    map.put(PROPERTIES, SerializeJson.serialize(properties).toString());

    return SerializeJson.serialize(map).toString();
  }

  @Override
  public boolean isListenAll() {
    return listenAll;
  }

  private static final Pattern VERSION_REGEX = Pattern.compile("(\\d*)\\.(\\d*)\\.(\\d*)(-[\\S]*)?");

  /**
   * Compares major, then minor, then micro, and returns true only if the given version is strictly
   * newer. For "7.2.1" against 7.3.0, the majors tie and 3 > 2, so the result is true. Equal
   * versions, or a version string the pattern does not match (such as "10"), give false.
   */
  public boolean isOldVersion(final IVersion framVersion) {
    Matcher m = VERSION_REGEX.matcher(getVersion());
    if (m.matches()) {
      final int instanceMajor = Integer.parseInt(m.group(1));
      final int instanceMinor = Integer.parseInt(m.group(2));
      final int instanceMicro = Integer.parseInt(m.group(3));
      if (framVersion.getMajor() > instanceMajor) {
        return true;
      } else if (framVersion.getMajor() == instanceMajor) {
        if (framVersion.getMinor() > instanceMinor) {
          return true;
        } else if (framVersion.getMinor() == instanceMinor) {
          if (framVersion.getMicro() > instanceMicro) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public String getCloudGroup() {
    return cloudGroup;
  }

  public void setCloudGroup(final String cloudGroup) {
    this.cloudGroup = cloudGroup;
  }

  /**
   * @return "-Dfr.cloud.group=&lt;group&gt;", or "" when no cloud group is set
   */
  @Override
  public String getCloudGroupOpts() {
    return cloudGroup == null || cloudGroup.isEmpty() ? "" : "-Dfr.cloud.group=" + cloudGroup;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  public void setJ2eeActive(final boolean j2eeActive) {
    this.external = j2eeActive;
  }

  public void setWebServerActive(final boolean webServerActive) {
    this.webServerActive = webServerActive;
  }

  public boolean isWebServerActive() {
    return webServerActive;
  }

  public void setAddress(final String address) {
    this.address = address;
  }

  public void setPort(final String port) {
    this.port = port;
  }

  public void setName(final String name) {
    this.name = name;
  }

  /**
   * Goes through the value constructor, so home is rebuilt from ROOT and name, webServerActive is
   * derived again from port, and listenAll and external fall back to true; only properties and
   * cloudGroup are copied on top. A null source returns null.
   */
  public static FrInstance partialCopy(final FrInstance frInstance, final Instance instance) {
    if (frInstance == null)
      return null;

    FrInstance copy =
        new FrInstance(instance, frInstance.id, frInstance.getName(), frInstance.getPort(), frInstance.getAddress(), frInstance.getVersion(),
            frInstance.getInstallOption(), frInstance.getStartOption());
    // putAll copies the entries into the copy's own map, so later changes to one map do not affect
    // the other.
    copy.properties.putAll(frInstance.properties);
    copy.cloudGroup = frInstance.cloudGroup;
    return copy;

  }

}
