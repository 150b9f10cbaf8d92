/*
 * Runs as an immediate declarative-services component that ignores its own configuration. activate
 * runs only once its three mandatory references are bound, and its steps depend on them in turn.
 * It first sets FrInstance.ROOT from the IConfiguration, then loads ServerCache from the
 * Configuration Admin record under PID using the log, and last passes the IConfiguration to
 * ServersHelper. Server types use a separate dynamic reference and can bind before or after
 * activation.
 */
package com.valbevan.fusionreactor.instancemanager.internal;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.instancemanager.IServerInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerLog;
import com.valbevan.fusionreactor.instancemanager.internal.edcontrols.ServersHelper;
import com.valbevan.fusionreactor.instancemanager.internal.servers.FrInstance;

import java.io.File;
import java.io.IOException;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * Starts the instance manager: points new instances at the agent's instance folder, loads the stored servers and hands
 * the server types to the {@link ServerInstanceTracker}.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class InstanceManagerComponent {

  /** The configuration pid the servers list is stored under, as the configuration page shows it. */
  public static final String PID = "com/valbevan/fusionreactor/instancemanager/internal/InstanceManagerComponent";

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ConfigurationAdmin configurationAdmin;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private InstanceManagerLog log;

  /**
   * Zero or more server types may be bound, and they can change while the component is active;
   * each one goes through bindServerInstance and unbindServerInstance, which forward it to the
   * tracker.
   */
  @Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC,
      referenceInterface = IServerInstance.class, bind = "bindServerInstance", unbind = "unbindServerInstance")
  private IServerInstance serverInstance;

  @Activate
  protected void activate(ComponentContext context) throws IOException {
    // Takes the parent folder of the configured path, e.g. "/opt/fr/instance/tomcat1" gives
    // "/opt/fr/instance"; a path with no parent gives null.
    FrInstance.ROOT = new File(configuration.getStringValue("instance_location")).getParent();
    // getConfiguration(PID, null) creates the record, unbound to any location, when none exists
    // yet; an IOException here fails activation.
    ServerCache.init(configurationAdmin.getConfiguration(PID, null), log);
    ServersHelper.setConfig(configuration);
  }

  protected void bindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
    this.configurationAdmin = configurationAdmin;
  }

  protected void unbindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
    // Clears the field only when the departing service is the one held, so a replacement bound
    // before the old one's unbind is kept; the other unbind methods do the same.
    if(this.configurationAdmin == configurationAdmin) {
      this.configurationAdmin = null;
    }
  }

  protected void bindConfiguration(IConfiguration configuration) {
    this.configuration = configuration;
  }

  protected void unbindConfiguration(IConfiguration configuration) {
    if(this.configuration == configuration) {
      this.configuration = null;
    }
  }

  protected void bindLog(InstanceManagerLog log) {
    this.log = log;
  }

  protected void unbindLog(InstanceManagerLog log) {
    if(this.log == log) {
      this.log = null;
    }
  }

  protected void bindServerInstance(IServerInstance serverInstance) {
    ServerInstanceTracker.addServerInstance(serverInstance);
  }

  /**
   * The tracker removes the type only if the object stored under its id is this same object.
   */
  protected void unbindServerInstance(IServerInstance serverInstance) {
    ServerInstanceTracker.removeServerInstance(serverInstance);
  }
}
