package com.valbevan.fusionreactor.plugin.ui.extendables;

import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * Stand-in for the host console's API: the base of a page. The host runs a page through runPage
 * with the request's parameters and gets back the page string the page set.
 */
public abstract class PageContributorImpl {

  private static final String NO_LICENSE = "noLicense";

  /** The current request's parameters (a mutable copy). */
  @SuppressWarnings("rawtypes")
  protected Map parameters = new HashMap();

  protected ComponentContext context;

  private String pageString = "";

  protected void activate(ComponentContext context) {
    this.context = context;
  }

  protected abstract void doCommand() throws Exception;

  protected abstract String getPageUrlId();

  /** A page that needs a licence level returns it; the default needs none. */
  protected String getRequiredLicenceLevel() {
    return NO_LICENSE;
  }

  protected void setPageString(String pageString) {
    this.pageString = pageString;
  }

  protected String buildBundleResourceLink(String path) {
    return "/plugin/resources" + (path.startsWith("/") ? path : "/" + path);
  }

  /**
   * Runs the page for one request. A page that needs a licence gets an error response instead of
   * running unless the host's IODLicenseService says it is licensed.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public synchronized String runPage(Map<String, ?> params) throws Exception {
    parameters = new HashMap(params);
    pageString = "";
    String licence = getRequiredLicenceLevel();
    if(!NO_LICENSE.equals(licence) && !isLicensed()) {
      return ResponsePage.errorResponse("Licence required", "The page '" + getPageUrlId() + "' needs the licence level '" + licence + "'.").toJSONString();
    }
    doCommand();
    return pageString;
  }

  private boolean isLicensed() {
    BundleContext bundleContext = context == null ? null : context.getBundleContext();
    if(bundleContext == null) {
      return false;
    }
    ServiceReference<?> reference = bundleContext.getServiceReference(IODLicenseService.class.getName());
    if(reference == null) {
      return false;
    }
    Object service = bundleContext.getService(reference);
    return service instanceof IODLicenseService && ((IODLicenseService) service).isLicensed();
  }
}
