// Replaces a toolkit class: WindowsServices, listing Windows services (wmic) and starting/stopping them (net.exe).
package com.valbevan.fusionreactor.toolkit.win;

import com.valbevan.fusionreactor.toolkit.executors.CommandExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class WindowsServices {

  public interface IService {
    String getServiceName();

    String getDisplayName();

    IState getState();

    /** The service's PathName as wmic reports it: the executable, possibly quoted, and its arguments. */
    String getCommandLine();
  }

  /** The states wmic reports for Win32_Service, e.g. "Start Pending" is START_PENDING. */
  public enum IState {
    STOPPED, START_PENDING, STOP_PENDING, RUNNING, CONTINUE_PENDING, PAUSE_PENDING, PAUSED, UNKNOWN;

    static IState parse(String state) {
      if (state == null) {
        return UNKNOWN;
      }
      try {
        return valueOf(state.trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
      } catch (IllegalArgumentException e) {
        return UNKNOWN;
      }
    }
  }

  private static final class Service implements IService {
    private final String serviceName;
    private final String displayName;
    private final IState state;
    private final String commandLine;

    Service(String serviceName, String displayName, IState state, String commandLine) {
      this.serviceName = serviceName;
      this.displayName = displayName;
      this.state = state;
      this.commandLine = commandLine;
    }

    public String getServiceName() {
      return serviceName;
    }

    public String getDisplayName() {
      return displayName;
    }

    public IState getState() {
      return state;
    }

    public String getCommandLine() {
      return commandLine;
    }
  }

  private WindowsServices() {
  }

  /** All services, from "wmic service get Name,DisplayName,State,PathName /format:rawxml". */
  public static Collection<IService> getServices() throws IOException, ParserConfigurationException, SAXException {
    String xml = run("wmic.exe", "service", "get", "Name,DisplayName,State,PathName", "/format:rawxml");
    // Drop anything before the XML (blank lines, NULs from a wide-character stream).
    xml = xml.replace("\u0000", "");
    int start = xml.indexOf('<');
    if (start < 0) {
      throw new IOException("wmic.exe gave no service list: " + xml.trim());
    }

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder documentBuilder = factory.newDocumentBuilder();
    Document document = documentBuilder.parse(new InputSource(new StringReader(xml.substring(start).trim())));

    List<IService> services = new ArrayList<>();
    NodeList instances = document.getElementsByTagName("INSTANCE");
    for (int i = 0; i < instances.getLength(); i++) {
      Element instance = (Element) instances.item(i);
      String name = null;
      String displayName = null;
      String state = null;
      String pathName = null;
      NodeList properties = instance.getElementsByTagName("PROPERTY");
      for (int p = 0; p < properties.getLength(); p++) {
        Element property = (Element) properties.item(p);
        NodeList values = property.getElementsByTagName("VALUE");
        String value = values.getLength() > 0 ? values.item(0).getTextContent() : null;
        switch (property.getAttribute("NAME")) {
          case "Name":
            name = value;
            break;
          case "DisplayName":
            displayName = value;
            break;
          case "State":
            state = value;
            break;
          case "PathName":
            pathName = value;
            break;
          default:
            break;
        }
      }
      if (name != null) {
        services.add(new Service(name, displayName, IState.parse(state), pathName));
      }
    }
    return services;
  }

  /** The service with this name (compared ignoring case, as Windows does), or null. */
  public static IService getServiceByName(String name) throws IOException, ParserConfigurationException, SAXException {
    for (IService service : getServices()) {
      if (service.getServiceName().equalsIgnoreCase(name)) {
        return service;
      }
    }
    return null;
  }

  /** The service with this display name (compared ignoring case, as Windows does), or null. */
  public static IService getServiceByDisplayName(String displayName)
      throws IOException, ParserConfigurationException, SAXException {
    for (IService service : getServices()) {
      if (service.getDisplayName() != null && service.getDisplayName().equalsIgnoreCase(displayName)) {
        return service;
      }
    }
    return null;
  }

  /** The services whose command line refers to a file in dir or below it (compared ignoring case). */
  public static Collection<IService> getServicesWithPath(File dir)
      throws IOException, ParserConfigurationException, SAXException {
    String prefix = dir.getAbsolutePath().toLowerCase(Locale.ROOT);
    if (!prefix.endsWith(File.separator)) {
      prefix += File.separator;
    }
    List<IService> services = new ArrayList<>();
    for (IService service : getServices()) {
      String commandLine = service.getCommandLine();
      if (commandLine != null && commandLine.toLowerCase(Locale.ROOT).contains(prefix)) {
        services.add(service);
      }
    }
    return services;
  }

  /** Runs "net.exe start name"; the caller checks the state afterwards. */
  public static void start(IService service) throws IOException {
    run("net.exe", "start", service.getServiceName());
  }

  /** Runs "net.exe stop name"; the caller checks the state afterwards. */
  public static void stop(IService service) throws IOException {
    run("net.exe", "stop", service.getServiceName());
  }

  private static String run(String exe, String... args) throws IOException {
    File command = new CommandFinder(exe).find();
    if (command == null) {
      throw new IOException(exe + " not found in the Windows system folder or on PATH");
    }
    try {
      return CommandExecutor.execute(command, args, true);
    } catch (UncheckedIOException e) {
      throw e.getCause();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while running " + exe);
    }
  }
}
