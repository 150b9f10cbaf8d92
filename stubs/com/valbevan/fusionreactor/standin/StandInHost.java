/*
 * Stand-in for the console's OSGi runtime: the host program that loads the Instance Manager plug-in. It provides the
 * host's services, creates the plug-in's components, binds their references through their bind methods and activates
 * them as the OSGi runtime would, then lets a user drive the pages by typing commands on standard input.
 */
package com.valbevan.fusionreactor.standin;

import com.valbevan.fusionreactor.api.StandInVersion;
import com.valbevan.fusionreactor.capi.log.StandInLoggerService;
import com.valbevan.fusionreactor.config.osgi.StandInConfiguration;
import com.valbevan.fusionreactor.instancemanager.IServerInstance;
import com.valbevan.fusionreactor.instancemanager.internal.IMLog;
import com.valbevan.fusionreactor.instancemanager.internal.InstanceManagerComponent;
import com.valbevan.fusionreactor.instancemanager.internal.Processor;
import com.valbevan.fusionreactor.instancemanager.internal.pages.ConfigPage;
import com.valbevan.fusionreactor.instancemanager.internal.pages.InstanceManager;
import com.valbevan.fusionreactor.instancemanager.internal.pages.InstanceManagerDebugPage;
import com.valbevan.fusionreactor.instancemanager.internal.pages.ScanSystem;
import com.valbevan.fusionreactor.instancemanager.internal.pages.newwizard.InstallWizard;
import com.valbevan.fusionreactor.instancemanager.internal.pages.newwizard.ManualWizard;
import com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.Other;
import com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.adobe.coldfusion.*;
import com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.legacy.Unknown;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notifications.StandInNotificationService;
import com.valbevan.fusionreactor.plugin.api.StandInLicenseService;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * Plays the OSGi runtime with fixed lists instead of a service registry: services and server types
 * are created up front, each component is wired once by reflection, and no service events ever
 * happen, unlike a real OSGi framework.
 */
public class StandInHost {

  private final File home;
  private final File configAdminFile;
  private final Properties configAdminStore = new Properties();
  private final Map<String, Configuration> configurations = new HashMap<>();
  private final List<Object> services = new ArrayList<>();
  private final List<Object> serverTypes = new ArrayList<>();
  private final Map<String, PageContributorImpl> pages = new LinkedHashMap<>();
  private final StandInLoggerService logger;
  private final StandInNotificationService notifications = new StandInNotificationService();
  private final InstanceManager instanceManager = new InstanceManager();

  public StandInHost(File dataDir, String version) throws Exception {
    home = new File(dataDir, "home");
    File instanceLocation = new File(home, "instance/fram");
    instanceLocation.mkdirs();
    new File(home, "etc/lib").mkdirs();
    AgentJar.write(new File(home, "etc/lib/fusionreactor.jar"), version);

    StandInConfiguration configuration = new StandInConfiguration(new File(dataDir, "fusionreactor.properties"));
    configuration.setInitial("instance_location", instanceLocation.getAbsolutePath());
    configuration.setInitial("org.osgi.service.http.port", "8088");
    configuration.setInitial("fram.target", "http://localhost:8088");
    configAdminFile = new File(dataDir, "configadmin.properties");
    if(configAdminFile.exists()) {
      try(FileInputStream in = new FileInputStream(configAdminFile)) {
        configAdminStore.load(in);
      }
    }
    logger = new StandInLoggerService(new File(dataDir, "logs"));
    logger.getLogger("instance-manager");

    services.add(configuration);
    services.add(proxy(ConfigurationAdmin.class, (method, args) ->
        method.getName().equals("getConfiguration") ? configuration((String) args[0]) : null));
    services.add(new StandInVersion(version));
    services.add(logger);
    services.add(notifications);
    services.add(new StandInLicenseService());

    serverTypes.add(new Coldfusion11Solr());
    serverTypes.add(new Coldfusion2016());
    serverTypes.add(new Coldfusion2016Solr());
    serverTypes.add(new Coldfusion2018());
    serverTypes.add(new Coldfusion2018Express());
    serverTypes.add(new Coldfusion2018Solr());
    serverTypes.add(new Coldfusion2021());
    serverTypes.add(new Coldfusion2021Express());
    serverTypes.add(new Coldfusion2021Solr());
    serverTypes.add(new Coldfusion2023());
    serverTypes.add(new Coldfusion2023Express());
    serverTypes.add(new Coldfusion2023Solr());
    serverTypes.add(new Unknown());
    serverTypes.add(new Other());

    IMLog imLog = new IMLog();
    start(imLog);
    services.add(imLog);
    for(Object type : serverTypes) {
      start(type);
    }
    start(new InstanceManagerComponent());
    start(new Processor());
    for(PageContributorImpl page : new PageContributorImpl[] { instanceManager, new ScanSystem(), new InstallWizard(),
        new ManualWizard(), new ConfigPage(), new InstanceManagerDebugPage() }) {
      start(page);
      pages.put((String) call(page, "getPageUrlId"), page);
    }
  }

  public File home() {
    return home;
  }

  public INotificationService notifications() {
    return notifications;
  }

  /** Runs one page command in the form Link.reactorCommand writes it, "id&key=value&...", and returns the page JSON. */
  public String page(String command) throws Exception {
    String[] parts = command.split("&");
    PageContributorImpl page = pages.get(parts[0]);
    if(page == null) {
      throw new IllegalArgumentException("No page " + parts[0]);
    }
    Map<String, Object> parameters = new HashMap<>();
    for(int i = 1; i < parts.length; i++) {
      int eq = parts[i].indexOf('=');
      if(eq > 0) {
        parameters.put(parts[i].substring(0, eq), URLDecoder.decode(parts[i].substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return page.runPage(parameters);
  }

  /** Runs one typed command line and returns what the host prints for it. */
  public String run(String line) throws Throwable {
    String[] words = line.trim().split("\\s+");
    switch(words[0]) {
      case "":
        return "";
      case "toc":
        return SerializeJson.serialize(instanceManager.getTocContributions()).toString();
      case "layout-cf2023":
        ColdFusion2023StandIn.layout(new File(words[1]));
        return "Laid out ColdFusion 2023 in " + new File(words[1]).getAbsolutePath();
      case "obsv-install":
      case "obsv-status":
      case "obsv-uninstall":
        return ObservabilityCommands.run(words, logger);
      default:
        StringBuilder out = new StringBuilder(page(line.trim()));
        out.append("\nnotifications:");
        for(INotification notification : notifications.getManagerInstance().getNotifications()) {
          out.append(" [").append(notification.getTitle()).append("]");
        }
        return out.toString();
    }
  }

  /** Binds every reference of the component through its bind methods, then calls its activate method. */
  private void start(Object component) throws Exception {
    // References are found by method name, not from a component description as Declarative
    // Services does: each one-argument method whose name starts with bind gets the first matching
    // service, or every server type when it takes IServerInstance.
    for(Class<?> c = component.getClass(); c != Object.class; c = c.getSuperclass()) {
      for(Method method : c.getDeclaredMethods()) {
        if(method.getName().startsWith("bind") && method.getParameterCount() == 1) {
          method.setAccessible(true);
          Class<?> type = method.getParameterTypes()[0];
          for(Object service : type == IServerInstance.class ? serverTypes : services) {
            if(type.isInstance(service)) {
              method.invoke(component, service);
              if(type != IServerInstance.class) {
                break;
              }
            }
          }
        }
      }
    }
    // Only an activate(ComponentContext) method is called; Declarative Services also accepts other
    // activate signatures, such as one taking no arguments or a Map, which are skipped here.
    for(Class<?> c = component.getClass(); c != Object.class; c = c.getSuperclass()) {
      try {
        Method activate = c.getDeclaredMethod("activate", ComponentContext.class);
        activate.setAccessible(true);
        activate.invoke(component, componentContext());
        return;
      } catch(NoSuchMethodException e) {
        // look in the superclass
      }
    }
  }

  private ComponentContext componentContext() {
    Map<ServiceReference<?>, Object> references = new HashMap<>();
    BundleContext bundleContext = proxy(BundleContext.class, (method, args) -> {
      // Only the String form of getServiceReference is answered, by an interface a service's class
      // or superclass declares directly; the Class form gives null here, unlike OSGi.
      if(method.getName().equals("getServiceReference") && args[0] instanceof String) {
        for(Object service : services) {
          for(Class<?> c = service.getClass(); c != null; c = c.getSuperclass()) {
            for(Class<?> i : c.getInterfaces()) {
              if(i.getName().equals(args[0])) {
                ServiceReference<?> reference = proxy(ServiceReference.class, (m, a) -> null);
                references.put(reference, service);
                return reference;
              }
            }
          }
        }
        return null;
      }
      return method.getName().equals("getService") ? references.get(args[0]) : null;
    });
    // getProperties gives null here, whereas OSGi gives the component's properties.
    return proxy(ComponentContext.class, (method, args) ->
        method.getName().equals("getBundleContext") ? bundleContext : null);
  }

  private Configuration configuration(String pid) {
    return configurations.computeIfAbsent(pid, p -> proxy(Configuration.class, (method, args) -> {
      switch(method.getName()) {
        case "getProperties":
          Hashtable<String, Object> properties = new Hashtable<>();
          for(String key : configAdminStore.stringPropertyNames()) {
            if(key.startsWith(p + "#")) {
              properties.put(key.substring(p.length() + 1), configAdminStore.getProperty(key));
            }
          }
          return properties.isEmpty() ? null : properties;
        // update with no argument does nothing here, and values are stored and read back as
        // strings, so an Integer comes back as a String, unlike Configuration Admin, which keeps
        // types.
        case "update":
          if(args != null && args.length == 1) {
            Dictionary<?, ?> dictionary = (Dictionary<?, ?>) args[0];
            configAdminStore.keySet().removeIf(key -> ((String) key).startsWith(p + "#"));
            for(Enumeration<?> keys = dictionary.keys(); keys.hasMoreElements(); ) {
              Object key = keys.nextElement();
              configAdminStore.setProperty(p + "#" + key, String.valueOf(dictionary.get(key)));
            }
            try(FileOutputStream out = new FileOutputStream(configAdminFile)) {
              configAdminStore.store(out, "Stand-in host: ConfigurationAdmin configurations");
            }
          }
          return null;
        default:
          return null;
      }
    }));
  }

  private interface Handler {
    Object handle(Method method, Object[] args) throws Exception;
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Handler handler) {
    return (T) Proxy.newProxyInstance(StandInHost.class.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
      switch(method.getName()) {
        case "equals":
          return p == args[0];
        case "hashCode":
          return System.identityHashCode(p);
        case "toString":
          return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(p));
        default:
          return handler.handle(method, args);
      }
    });
  }

  private static Object call(Object target, String name) throws Exception {
    for(Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
      try {
        Method method = c.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
      } catch(NoSuchMethodException e) {
        // look in the superclass
      }
    }
    throw new NoSuchMethodException(name);
  }

  public static void main(String[] args) throws Exception {
    StandInHost host = new StandInHost(new File(System.getProperty("im.data", "im-data")), System.getProperty("im.version", "8.0.0"));
    System.out.println("Instance Manager stand-in host ready. Type a page command (e.g. instanceManager), toc, layout-cf2023 DIR,"
        + " obsv-install FOLDER APIKEY key=value..., obsv-status, obsv-uninstall FOLDER, or quit.");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    // Quitting exits without calling any deactivate or unbind method, unlike an OSGi runtime
    // shutting down.
    for(String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
      try {
        System.out.println(host.run(line));
      } catch(Throwable t) {
        System.out.println("error: " + t);
      }
    }
    System.exit(0);
  }
}
