/*
 * Base for pop-up wizard pages driven by a "stage" request parameter. doCommand parses the "iid"
 * parameter into instances, builds a PopUpPageBuilder from the subclass's URL id and title, and
 * reflectively calls the subclass's public method named by the lower-cased stage with that builder
 * and list; the builder's JSON becomes the page. Any failure is logged, then shown as an error
 * page if an InstanceManagerException is in its cause chain, or else rethrown.
 */
package com.valbevan.fusionreactor.instancemanager.internal.pages.newwizard;

import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerLog;
import com.valbevan.fusionreactor.instancemanager.helpers.ProcessHelper;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Instance;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.HelpTool;

import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;

public abstract class Wizard extends PageContributorImpl {

  protected void doCommand() throws Exception {
    try {
      // String.valueOf turns a missing iid into the text "null" instead of throwing.
      String iid = String.valueOf(parameters.get("iid"));
      getLog().log(Level.INFO, "Wizard Command IID " + iid);

      List<Instance> instances = ProcessHelper.parseInstancesString(iid, false);

      PopUpPageBuilder builder = new PopUpPageBuilder(getPageUrlId(), getPageTitle());
      String stage = parameters.get("stage").toString().toLowerCase();
      getLog().log(Level.INFO, "Wizard Command Stage '"+stage+"' for '"+iid+"'");

      // the stage name selects the public handler method of the subclass
      Method method = this.getClass().getMethod(stage, new Class[]{PopUpPageBuilder.class, List.class});
      // getMethod finds only public methods with exactly (PopUpPageBuilder, List); an unknown
      // stage throws NoSuchMethodException. invoke wraps a handler's exception in
      // InvocationTargetException, which is why errorPage walks the cause chain.
      method.invoke(this, builder, instances);

      setPageString(builder.toJSONString());
    } catch(Exception e) {
      getLog().log(Level.SEVERE, "Wizard Command failed", e);
      errorPage(e);
    }
  }

  protected abstract InstanceManagerLog getLog();

  protected abstract String getPageTitle();

  /**
   * The loop keeps the deepest InstanceManagerException: for InvocationTargetException caused by
   * InstanceManagerException caused by IOException, im is the middle one.
   */
  private void errorPage(Exception e) throws Exception {
    InstanceManagerException im = null;
    Throwable t = e;
    while(t != null) {
      if(t instanceof InstanceManagerException) {
        im = (InstanceManagerException) t;
      }
      t = t.getCause();
    }

    if(im != null) {
      PopUpPageBuilder builder = new PopUpPageBuilder("Error", (im.getErrorType() != null ? im.getErrorType() : "Error"));
      // Shows the direct cause's message when it has one, else the outer message; for a failed
      // invoke that direct cause is the handler's own exception.
      builder.addTextSection(e.getCause() == null ? e.getMessage() : (e.getCause().getMessage() == null ? e.getMessage() : e.getCause().getMessage()), " alert alert-error center");

      builder.setHelpLink(HelpTool.getHelp().getURL("instance.manager").toString());
      builder.setFooter("Click '?' (Top right corner) for more information");

      if(im.getErrorMessage() != null) {
        builder.addTextSection(im.getErrorMessage(), " alert alert-info center");
      }
      setPageString(builder.toJSONString());
    } else {
      throw e;
    }

  }


}
