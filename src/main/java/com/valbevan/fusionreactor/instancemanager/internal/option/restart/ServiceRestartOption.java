/*
 * Starts and stops a Windows service as the restart method for an instance, naming the service
 * through serviceName, which must be set before start or stop. Each operation finds the service by
 * display name and then by service name, and asks WindowsServices to start or stop it. It then
 * polls by display name until the target state appears or the START_WAIT period ends. Lookup, XML
 * parsing and I/O failures are logged and turned into an InstanceManagerException, as is a
 * timeout.
 */
package com.valbevan.fusionreactor.instancemanager.internal.option.restart;

import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.internal.IMLog;
import com.valbevan.fusionreactor.instancemanager.internal.option.OptionMethod;
import com.valbevan.fusionreactor.toolkit.win.WindowsServices;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ServiceRestartOption extends RestartOption {

    /**
     * Matched against the service display name first and the service name second; no default is
     * set, so setServiceName must be called before start or stop.
     */
    private String serviceName;

    /**
     * Directory given at construction and returned by getDir; the no-argument constructor leaves
     * it null.
     */
    private File rootDir;

    public ServiceRestartOption() {
        this(null);
    }

    public ServiceRestartOption(File rootDir) {
        // Registers this option under OptionMethod.Service with its label, and marks it as the
        // default unless setIsDefault(false) is called later.
        super(OptionMethod.Service, "Using the Windows Service", null);
        isDefault = true;
        this.rootDir = rootDir;
    }

    public File getDir() {
        return rootDir;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returns this so the name can be set in a chain, for example new
     * ServiceRestartOption(dir).setServiceName(name).
     */
    public ServiceRestartOption setServiceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    @Override
    public void start(IInstance instance) throws InstanceManagerException {
        IMLog.info("Starting '" + getServiceName() + "' service");
        try {
            WindowsServices.IService service = WindowsServices.getServiceByDisplayName(getServiceName());
            if (service == null) {
                // if not found, check for name of service instead.
                service = WindowsServices.getServiceByName(getServiceName());
            }
            if (service == null) {
                throw new IOException("Service '" + getServiceName() + "' not found");
            }

            // The start request is only issued here; success is judged by the state polled below.
            WindowsServices.start(service);

            // wait to see the service is running; the display name is kept, as a lookup may
            // return null while the listing changes.
            String displayName = service.getDisplayName();
            // Re-reads the state until it is RUNNING, and returning ends start normally. The
            // deadline is fixed once from currentTimeMillis, so with a START_WAIT of 30000 a
            // service that is running after 10 seconds returns then, and one still starting at 30
            // seconds falls through to the final check.
            for (long end = System.currentTimeMillis() + START_WAIT; System.currentTimeMillis() < end; ) {
                service = WindowsServices.getServiceByDisplayName(displayName);
                if (service != null && service.getState() == WindowsServices.IState.RUNNING) {
                    return;
                }
            }

            // one last check once the wait has run out
            service = WindowsServices.getServiceByDisplayName(displayName);
            if (service != null && service.getState() == WindowsServices.IState.RUNNING) {
                return;
            }

            // InstanceManagerException is not one of the caught types, so this leaves the method
            // directly; the message carries HTML breaks so it can be shown in a page.
            throw new InstanceManagerException("Cannot start service '" + getServiceName() + "' please check the application server logs for more information" +
                    "<br>This may also be due to permission issues. Please ensure that the user of your server and FRAM both have read and write access" +
                    " to the FusionReactor instance folder at {FusionReactor directory}/instance/{instance name}<br />" +
                    "FRAM must also have the permissions to configure and start your server.");

        } catch (IOException ex) {
            // Lookup and parsing failures, and a service not found, are only logged; they lead to
            // the same exception as a timeout below.
            IMLog.error("start failed", ex);
        } catch (ParserConfigurationException ex) {
            IMLog.error("start failed", ex);
        } catch (SAXException ex) {
            IMLog.error("start failed", ex);
        }

        // Reached only after a caught lookup or parsing failure, giving callers the same message
        // as a timeout.
        throw new InstanceManagerException("Cannot start service '" + getServiceName() + "' please check the application server logs for more information"
                + "<br>This may also be due to permission issues. Please ensure that the user of your server and FRAM both have read and write access"
                + " to the FusionReactor instance folder at {FusionReactor directory}/instance/{instance name}<br />"
                + "FRAM must also have the permissions to configure and start your server.");
    }

    @Override
    public void stop(IInstance instance) throws InstanceManagerException {
        IMLog.info("Stopping '" + getServiceName() + "' service");
        try {
            WindowsServices.IService service = WindowsServices.getServiceByDisplayName(getServiceName());

            if (service == null) {
                // if not found, check for name of service instead.
                service = WindowsServices.getServiceByName(getServiceName());
            }
            if (service == null) {
                throw new IOException("Service '" + getServiceName() + "' not found");
            }
            WindowsServices.stop(service);

            // wait to see the service is gone; the display name is kept, as a lookup may return
            // null while the listing changes.
            String displayName = service.getDisplayName();
            // Uses the same START_WAIT deadline as start, but waits for STOPPED rather than
            // RUNNING.
            for (long end = System.currentTimeMillis() + START_WAIT; System.currentTimeMillis() < end; ) {
                service = WindowsServices.getServiceByDisplayName(displayName);
                if (service != null && service.getState() == WindowsServices.IState.STOPPED) {
                    return;
                }
            }

            // one last check once the wait has run out
            service = WindowsServices.getServiceByDisplayName(displayName);
            if (service != null && service.getState() == WindowsServices.IState.STOPPED) {
                return;
            }

            // Thrown past the catch clauses, which handle only lookup and parsing exceptions.
            throw new InstanceManagerException("Cannot stop service '" + getServiceName() + "' please check the application server logs for more information");

        } catch (IOException ex) {
            IMLog.error("stop failed", ex);
        } catch (ParserConfigurationException ex) {
            IMLog.error("stop failed", ex);
        } catch (SAXException ex) {
            IMLog.error("stop failed", ex);
        }

        // Reached only after a caught failure, with the same message as a timeout.
        throw new InstanceManagerException("Cannot stop service '" + getServiceName() + "' please check the application server logs for more information");
    }

    @Override
    public ServiceRestartOption setIsDefault(boolean b) {
        super.setIsDefault(b);
        return this;
    }
}
