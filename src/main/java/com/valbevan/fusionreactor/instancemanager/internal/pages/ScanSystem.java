/*
 * Handles scan requests by dispatching on the "cmd" request parameter. That parameter names a
 * public no-argument method of this class, which runs and writes the page response. scan starts a
 * background file system scan through SystemScanner using the scan_root and scan_depth parameters.
 * cancel stops a running scan and redirects to the instance manager page. scanerror returns a
 * fixed error toast.
 */
package com.valbevan.fusionreactor.instancemanager.internal.pages;

import com.valbevan.fusionreactor.instancemanager.InstanceManagerLog;
import com.valbevan.fusionreactor.instancemanager.internal.scanner.SystemScanner;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ScanSystem extends PageContributorImpl {

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private InstanceManagerLog log;

  @Override
  protected String getRequiredLicenceLevel() {
    return "noLicense";
  }

  @Override
  protected void doCommand() throws Exception {
    String command = (String) parameters.get("cmd");
    log.log(Level.INFO, "Scan System doCommand " + command);
    try {
      // the "cmd" parameter names the public no-arg method to run
      Method commandMethod = getClass().getMethod(command, new Class[0]);

      // An exception thrown inside the called method arrives here wrapped in
      // InvocationTargetException.
      commandMethod.invoke(this, new Object[] {});
    }
    catch(Exception e) {
      log.log(Level.SEVERE, "Scan System Exception", e);
      // The exception is logged, then rethrown so the caller of doCommand still sees the failure.
      throw e;
    }
  }

  public void cancel() {
    log.log("Cancel Scan System");
    // Stopping happens only when a scan is running. Otherwise the response is an error message and
    // nothing changes.
    if(SystemScanner.isRunning()) {
      SystemScanner.stopScan();
      setPageString(Link.redirectCommand(Link.reactorCommand(InstanceManager.PAGE_URL_ID)));
    }
    else {
      setPageString(ResponsePage.errorResponse("The Server scan is not running.", "").toJSONString());
    }
  }

  public void scanerror() {
    ResponsePage rp = new ResponsePage("Invalid ", "Please enter an integer", ResponsePage.ResponseType.Error);
    rp.setSticky(true);
    rp.setLocation(ResponsePage.Location.toast);
    setPageString(rp.toJSONString());
  }

  public void scan() throws IOException {
    // A missing scan_root makes the File constructor throw NullPointerException. A scan_depth that
    // is not an integer makes Integer.valueOf throw NumberFormatException.
    File root = new File((String) parameters.get("scan_root"));
    int depth = Integer.valueOf((String) parameters.get("scan_depth"));
    log.log("Scan System " + root.getCanonicalPath() + " " + depth);
    // startScan runs only when no scan is running. A false result from startScan also produces the
    // "already in progress" reply.
    if(!SystemScanner.isRunning() && SystemScanner.startScan(root.getCanonicalPath(), depth, log)) {
      setPageString(ResponsePage.successResponse("Starting Scan").toJSONString());
    }
    else {
      setPageString(ResponsePage.errorResponse("Scan already in progress.").toJSONString());
    }
  }

  @Override
  protected String getPageUrlId() {
    return "scanSystem";
  }

  protected void bindLog(InstanceManagerLog log) {
    this.log = log;
  }

  protected void unbindLog(InstanceManagerLog log) {
    if(this.log == log) {
      this.log = null;
    }
  }
}
