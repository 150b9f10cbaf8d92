/*
 * Sends instance-manager log messages to the bound IFusionLoggerService under the name
 * "instance-manager", and falls back to console output when no service is bound. The constructor
 * stores the new object in a static field, so the static debug, info, warn and error helpers can
 * reach it. bindLogService and unbindLogService set and clear the service that log uses. Before
 * any instance is built, debug and info messages are dropped, while warn and error still print to
 * the console.
 */
package com.valbevan.fusionreactor.instancemanager.internal;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerLog;

import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class IMLog implements InstanceManagerLog {

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IFusionLoggerService logService;

	/**
	 * The most recently constructed component; the static helpers read it once into a local before
	 * using it.
	 */
	private static IMLog instance = null;

	public IMLog() {
		instance = this;
	}

	@Activate
	protected void activate(ComponentContext context) {

	}

	@Deactivate
	protected void deactivate(ComponentContext context) {
	}

	@Modified
	protected void modified(ComponentContext context) {

	}

	@Override public void log(String message) {
		log(Level.INFO, message);
	}

	@Override public void log(Level level, String message) {
		log(level, message, null);
	}

	@Override public void log(Level level, String message, Throwable t) {
		// The field is read once, so an unbind that runs during this call cannot null it between
		// the check and the call.
		final IFusionLoggerService log = logService;
		if (log != null) {
			if (t == null) {
				log.log("instance-manager", level, message);
			} else {
				log.log("instance-manager", level, message, t);
			}
		} else {
			// Without a service, only WARNING (900) and SEVERE (1000) are printed; FINE (500) and
			// INFO (800) are dropped.
			if (level.intValue() >= Level.WARNING.intValue()) {
				System.out.println("FusionReactor InstanceManager - " + level.getName() + ":" + message);
				if (t != null) {
					t.printStackTrace(System.out);
				}
			}
		}

	}

	public final static void debug(String message) {
		debug(message, null);
	}

	public final static void debug(String message, Throwable t) {
		IMLog impl = instance;
		if (impl != null) {
			impl.log(Level.FINE, message, t);
		}
	}

	public final static void info(String message) {
		info(message, null);
	}

	public final static void info(String message, Throwable t) {
		IMLog impl = instance;
		if (impl != null) {
			impl.log(Level.INFO, message, t);
		}
	}

	public final static void warn(String message) {
		warn(message, null);
	}

	public final static void warn(String message, Throwable t) {
		IMLog impl = instance;
		if (impl != null) {
			impl.log(Level.WARNING, message, t);
		} else {
			System.out.println("FusionReactor InstanceManager - " + Level.WARNING.getName() + ":" + message);
			if (t != null) {
				t.printStackTrace(System.out);
			}
		}
	}

	public final static void error(String message) {
		error(message, null);
	}

	public final static void error(String message, Throwable t) {
		IMLog impl = instance;
		if (impl != null) {
			impl.log(Level.SEVERE, message, t);
		} else {
			// With no instance, the message goes to stderr; when there is no throwable it is also
			// echoed to stdout with the prefix.
			System.err.println(message);
			if (t != null) {
				t.printStackTrace(System.err);
			} else {
				System.out.println("FusionReactor InstanceManager - " + Level.SEVERE.getName() + ":" + message);
				if (t != null) {
					t.printStackTrace(System.out);
				}
			}
		}
	}

	protected void bindLogService(IFusionLoggerService logService) {
		this.logService = logService;
	}

	protected void unbindLogService(IFusionLoggerService service) {
		// Only the service currently held is cleared, so a late unbind of an old service keeps a
		// newer bound one.
		if (logService == service) {
			logService = null;
		}
	}
}
