/*
 * Builds the Instance Manager page, which lists discovered application servers and their agent
 * instances with controls to scan, add, install, upgrade, uninstall, stop and restart, and carries
 * out the actions those controls request. Each request enters doCommand, which first hands any
 * "stage" parameter to dostage. dostage either returns a ResponsePage that is attached to the
 * freshly built page, or writes its own popup through setPageString and returns null, which makes
 * doCommand stop. The page is rebuilt on every request from a copy of the ServerCache, and the
 * inherited request parameters map is read throughout. The "No installed instances" notification
 * is created and removed by title from both the render path and the stage handlers, using the
 * manager and source fetched in activate.
 */
package com.valbevan.fusionreactor.instancemanager.internal.pages;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.capi.ux.toc.TOCSection;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.instancemanager.IFrInstance;
import com.valbevan.fusionreactor.instancemanager.IServerInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerLog;
import com.valbevan.fusionreactor.instancemanager.NotificationSource;
import com.valbevan.fusionreactor.instancemanager.helpers.ApplicationHelper;
import com.valbevan.fusionreactor.instancemanager.helpers.ProcessHelper;
import com.valbevan.fusionreactor.instancemanager.internal.Processor;
import com.valbevan.fusionreactor.instancemanager.internal.ServerCache;
import com.valbevan.fusionreactor.instancemanager.internal.ServerInstanceTracker;
import com.valbevan.fusionreactor.instancemanager.internal.scanner.SystemScanner;
import com.valbevan.fusionreactor.instancemanager.internal.servers.FrInstance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Instance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Server;
import com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.legacy.ILegacySupport;
import com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.legacy.Unknown;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationManager;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.OptionsField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.HelpTool;
import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Modified;

/**
 * Registered as an OSGi service component that is activated immediately and ignores configuration.
 * Its four mandatory references are injected through the bind and unbind methods at the end of the
 * class.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class InstanceManager extends PageContributorImpl implements IUxTocContributor {

    /**
     * Command id of this page. It is reused to build every link back to this page, including the
     * stage links, the TOC entry and the Set Type button.
     */
    public static final String PAGE_URL_ID = "instanceManager";
    /**
     * Shared between page renders and the uninstall stage. Both recompute it from the server cache
     * just before reading it, so no stale value carries across requests.
     */
    private boolean hasFRInstances = false;

    /**
     * The title doubles as the lookup key in getNotification. createNotification and
     * removeNotification therefore find an already registered banner only while this text stays
     * the same.
     */
    private final String FR_INSTANCES_NOTI_TITLE = "No installed instances";
    private final String FR_INSTANCES_NOTI_DESC = "It appears that you have not yet installed any instances of FusionReactor to any of your servers." +
            " It is recommended that you install at least one instance so you can fully utilize FusionReactor." +
            " This notification will be removed once you have installed one or more instances.";

    /**
     * Mandatory reference. The "instance_location" setting is read from it on every install and
     * upgrade.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    /**
     * Mandatory reference. It is passed to isOldVersion to decide which rows get upgrade and
     * configure controls.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IVersion version;
    /**
     * Mandatory reference that records stage requests, failures and server changes.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private InstanceManagerLog log;
    /**
     * Mandatory reference. It registers new notifications and supplies the notification manager in
     * activate.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private INotificationService notifier;

    /**
     * Set in activate. Lookups and deregistration go through this manager, while new notifications
     * are registered through notifier.
     */
    private INotificationManager manager;
    /**
     * Source attached to every notification this class creates. getNotification matches on
     * NotificationSource.ID, so notifications from other sources are never touched.
     */
    private INotificationSource source;

    @Override
    @Activate
    protected void activate(ComponentContext context) {
        // Declarative Services binds mandatory references before activation, so notifier is
        // already usable when manager and source are fetched here.
        super.activate(context);

        manager = notifier.getManagerInstance();
        source = new NotificationSource().getNotificationSource();
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
    }

    @Modified
    protected void modified(ComponentContext context) {
    }

    /**
     * Runs once per page request, and the order matters. A stage command runs before the page is
     * built, so the rendered tables already reflect its effect. A null result from dostage means
     * the stage wrote its own page string, so rendering is skipped.
     */
    protected void doCommand() throws Exception {
        PageBuilder builder = new PageBuilder(getPageUrlId(), "Instance Manager");

        if (parameters.get("stage") != null) {
            ResponsePage response = dostage();
            if (response == null) {
                return;
            }
            // The stage's success or error message rides along on the page built below, which is
            // still rebuilt in full.
            builder.setResponse(response);
        }

        // Optional list of instance ids. On this path it only drives row highlighting and
        // scrolling, never an action.
        String iid = (String) parameters.get("iid");

        List<Instance> iidList = null;
        if (iid != null) {
            // Parsed with the flag false, whereas dostage passes true for the uninstall stage.
            iidList = Collections.synchronizedList(ProcessHelper.parseInstancesString(iid, false));
        }

        builder.addSetHomePageButton();
        builder.addRefreshButton();
        builder.addJsSource(buildBundleResourceLink("/js/InstanceManagerFunctions.1.0.2.js"));

        FormSectionBuilder formSectionBuilder = builder.addFormSection("im_form", "");

        formSectionBuilder.setShowHeader(false);

        formSectionBuilder.addHeader("Scan System");

        // Captured once, so every table built below uses the same scanning state for its updatable
        // flag.
        boolean scanRunning = SystemScanner.isRunning();
        if (SystemScanner.isRunning()) {
            // While a scan runs, the form shows only progress and a cancel button. The hidden
            // timer keeps refreshing the page so the scanning message updates.
            builder.addHiddenRefreshTimer(PageBuilder.RefreshValue.One);

            formSectionBuilder.addDescriptionField("System Scan is Running.<br/>Scanning: " + SystemScanner.getMessage());
            formSectionBuilder.addButtonField("scan_stop", "Cancel Scan", "", "imScanCancel");
        } else {
            File root;
            Map<String, String> options = new HashMap<String, String>();

            // Root choices are each writable drive root on Windows, and elsewhere each directory
            // directly under "/". listFiles returns null on an I/O failure; that case leaves the
            // options empty instead of throwing.
            if (OSUtils.isWindows()) {
                File[] roots = File.listRoots();
                for (File driveRoot : roots) {
                    if (driveRoot.canWrite()) {
                        options.put(driveRoot.getAbsolutePath(), driveRoot.getAbsolutePath());
                    }
                }

            } else {
                root = new File("/");
                if (root.exists()) {
                    File[] listing = root.listFiles();
                    if (listing != null) {
                        for (File file : listing) {
                            if (file.isDirectory()) {
                                options.put(file.getAbsolutePath(), file.getAbsolutePath());
                            }
                        }
                    }
                }
            }

            formSectionBuilder.addButtonField("auto_detect_button", "Automatic Detection", "", getAutoDetectionFunction());

            // The default is the absolute path of "/" in upper case. The field is required and
            // sorted, and it autocompletes typed paths through the autocompleteFilename command,
            // so roots outside the list can also be entered.
            OptionsField rootScan = new OptionsField("scan_root", "Root Scan Directory", options, new File("/").getAbsolutePath().toUpperCase());
            rootScan.setInfo("The directory to scan. E.g. /opt/ or C:\\Program Files\\");
            rootScan.setSort(true);
            rootScan.addKnownValidation(IControl.Validation.isRequired);
            rootScan.setAutoCompleteUrl(Link.reactorCommand("autocompleteFilename"));
            ((FormSection) formSectionBuilder.getSection()).addField(rootScan);

            // A required positive integer giving how many levels below the chosen root the scan
            // goes; it defaults to 2.
            formSectionBuilder.addNumberField("scan_depth", "Scan Depth", "How deep the scan should traverse starting in the above directory.", "2", true, NumberField.NumberFieldType.POSITIVE_INTEGER);
            formSectionBuilder.addButtonField("scan_button", "Scan System", "", "imScanSystem");
        }

        formSectionBuilder.addHeader("Add Server");
        // Offers only the supported server types, whereas the Set Type popup offers every tracked
        // type. "other" is preselected.
        SelectField add_type = formSectionBuilder.addDropDownSelector("add_type", "Select Server", "The type of server you are adding.", ServerInstanceTracker.getSupportedServersMap(), "other");
        add_type.setSort(true);
        add_type.setEventFunction("imSelectChange");
        formSectionBuilder.addTextField("add_name", "Application Name", "The name of your application server in Instance Manager.");
        TextField serverRoot = formSectionBuilder.addTextField("add_root", "Server Root Directory", "The root directory of your application server. E.g. C:\\Tomcat8\\.");
        serverRoot.setAutoCompleteUrl(Link.reactorCommand("autocompleteFilename"));
        formSectionBuilder.addButtonField("add_button", "Add Server", "", "imAddServer");

        // Works on a copy, so the sorting and iteration below do not disturb the cache.
        List<Server> servers = ServerCache.getServersCopy();

        Collections.sort(servers, serverCmp);

        if (servers != null && !servers.isEmpty()) {
            // Both bulk buttons start disabled and are enabled after the loop only if some row
            // qualifies. Any FR instance enables bulk uninstall, and any outdated instance on a
            // non-legacy server enables bulk upgrade.
            boolean disableUninstall = true;
            boolean disableUpgrade = true;

            // Only evaluated when at least one server exists. With an empty cache, the
            // notification is neither created nor removed here.
            hasFRInstances = checkFRInstances(servers);
            if (!hasFRInstances) {
                builder.addTextSection("You currently have no FusionReactor instances. To fully utilize FusionReactor,<br /> it is recommended that you install at least one instance to a server.", " alert alert-info center").setAsUpdatable(true);
                // Severity 1 and not dismissable. createNotification skips the call when a
                // notification with this title already exists, so repeated renders do not stack
                // banners.
                createNotification(source, FR_INSTANCES_NOTI_TITLE, FR_INSTANCES_NOTI_DESC, (short) 1, false);
            } else {
                removeNotification(FR_INSTANCES_NOTI_TITLE);
            }

            // All bulk buttons call submitRowSelections with an installWizard link at
            // stage=settings. They differ only in the upgrade or uninstall flag, so the ticked
            // rows decide which instances are affected.
            CustomSectionBuilder multiActionsBar = builder.addCustomSection("multi_bar", "multi_bar");
            multiActionsBar.setAsUpdatable(true);
            multiActionsBar.addClass("pull-right multi_bar");

            // Install all
            IControl controlInstall = multiActionsBar.addBottomButton("install_all", "Install/Configure FusionReactor Instances", "");
            controlInstall.setClassNames(" btn-info");
            controlInstall.setIcon("icon-plus-sign-alt");
            controlInstall.setEventFunction("submitRowSelections", new String[] { Link.reactorCommand("installWizard") + "&stage=settings" });

            // Upgrade All
            IControl controlUpgrade = multiActionsBar.addBottomButton("upgrade_all", "Upgrade FusionReactor Instances", "");
            controlUpgrade.setClassNames(" btn-info");
            controlUpgrade.setIcon(IControl.Icon.arrowUp);
            controlUpgrade.setEventFunction("submitRowSelections", new String[] { Link.reactorCommand("installWizard") + "&stage=settings&upgrade=true" });
            // Uninstall All
            IControl controlUninstall = multiActionsBar.addBottomButton("remove_all", "Uninstall Selected", "");
            controlUninstall.setClassNames(" btn-info");
            controlUninstall.setIcon(IControl.Icon.trash);
            controlUninstall.setShowLabel(false);
            controlUninstall.setEventFunction("submitRowSelections", new String[] { Link.reactorCommand("installWizard") + "&stage=settings&uninstall=true" });
            // Select All
            IControl control = multiActionsBar.addBottomButton("select_all", "Select All", "");
            control.setClassNames(" btn-info");
            control.setEventFunction("toggleAllRows");

            // One table per server. A server whose root directory has since disappeared is skipped
            // entirely and gets neither a table nor a hide button.
            for (Server server : servers) {
                File root = server.getServerRoot();
                if (!root.exists()) {
                    continue;
                }

                // disableRemove becomes true once any instance of this server has an FR instance,
                // which disables hiding the server. showUninstall is cleared only for servers of
                // the Unknown type.
                boolean disableRemove = false;
                boolean showUninstall = true;

                // Table ids include the server id, so each server's table stays distinct on the
                // page.
                TableSectionBuilder im_table = builder.addTableSection("im_table_" + server.getId(), server.getDisplayType() + "<small> (" + server.getServerRoot() + ") </small>");
                setHeaders(im_table);
                // Tables stop being updatable while a scan is running.
                im_table.setAsUpdatable(!scanRunning);
                IServerInstance serverInstance = ServerInstanceTracker.find(server.getType());
                // Legacy types get warning styling. An Unknown type gets a Set Type button leading
                // to the setServer stage for this server id, and loses per-row uninstall. Any
                // other legacy type is labelled as no longer supported.
                if (serverInstance instanceof ILegacySupport) {
                    im_table.addClass(" alert alert-warn");
                    if (serverInstance instanceof Unknown) {
                        im_table.addTopButton("settype", "Set Type", Link.reactorCommand(getPageUrlId()) + "&stage=setServer&sid=" + server.getId());
                        im_table.addRow("We can not determine this server type. Please set manually.");
                        showUninstall = false;
                    } else {
                        // The stylesheet is added only when a legacy server of a known type is
                        // shown.
                        builder.addCssSource(buildBundleResourceLink("/css/InstanceManagerStyle.css"));
                        im_table.setHeader(server.getDisplayType() + "<small> (" + server.getServerRoot() + ") </small><span class='sub'> - This type of server is no longer supported.</span>");
                    }
                }
                // When the server has no instances, a single placeholder row spanning all six
                // header columns takes the place of instance rows.
                if (server.getInstances().isEmpty()) {
                    Row row = new Row();
                    Cell cell = new Cell("You currently do not have any instances configured for this server.");
                    cell.setColSpan(6);
                    row.addCell(cell);
                    im_table.addRow(row);
                    int[] indexes = { 0, 0 };
                    im_table.sortTableBy(indexes, true);
                }

                for (Instance instance : server.getInstances()) {

                    if (instance == null)
                        continue;

                    // An instance whose location directory has disappeared gets no row.
                    File instanceRoot = instance.getLocationRoot();
                    if (!instanceRoot.exists()) {
                        continue;
                    }
                    // The enum constant name is converted to title case for display. For example,
                    // a constant named STOPPED becomes "Stopped", which is the form the colour
                    // checks below compare against.
                    String running = ApplicationHelper.isRunning(instance.getFrInstance()).name();
                    running = running.substring(0, 1) + running.substring(1, running.length()).toLowerCase();
                    Row row = new Row(instance.getId(), new String[] { instance.getName(), instance.getLocationRoot().getAbsolutePath() });

                    row.setCheckable(true);

                    // Rows whose id appears in the iid list get the "info" class. The row matching
                    // the last id in that list also gets a scroll script, which becomes the page's
                    // load function.
                    if (iidList != null && iidList.size() != 0) {
                        for (Instance ins : iidList) {
                            if (ins.getId().equals(instance.getId()))
                                row.addRowClass("info");
                        }

                        if (instance.getId().equals(iidList.get(iidList.size() - 1).getId())) {
                            builder.addJsSources(buildScrollToInstance(instance));
                            // Hyphens are stripped so the id can form part of a JavaScript
                            // function name. For example, id "a-b-c" gives scrollToInstanceabc,
                            // the same name buildScrollToInstance generates.
                            builder.setOnLoadFunction("scrollToInstance" + instance.getId().replaceAll("-", ""));
                        }
                    }

                    FrInstance frInstance = (FrInstance) instance.getFrInstance();

                    // A non-null FR instance fills the three FR columns. It also blocks hiding
                    // this server and enables the bulk uninstall button.
                    if (frInstance != null) {
                        disableRemove = true;
                        disableUninstall = false;
                        row.addCell(new Cell(frInstance.getName()));
                        row.addCell(new Cell(frInstance.getVersion()));
                        row.addCell(new Cell("<a target='_blank' href='" + frInstance.getLink() + "'>" + frInstance.getLink() + "</a>"));

                        // Status, stop, restart and configure controls appear only for major
                        // versions above 4. Configure is further limited to instances that are not
                        // outdated.
                        if (instance.getFrInstance().getMajorVersion() > 4) {
                            ButtonControl status = new ButtonControl("status" + serverInstance.getId(), running, "");
                            String btnClass = " btn-success";
                            // Any other status text keeps the green success style.
                            if (running.equals("Stopped"))
                                btnClass = " btn-danger";
                            else if (running.equals("Unknown"))
                                btnClass = " btn-warning";

                            // The disabled class leaves the status button as a coloured label
                            // rather than an action.
                            status.setClassNames(btnClass + " im-label disabled");
                            row.addAction(status);

                            // When the instance's start option is "Manual" (in any case), the stop
                            // and restart links go to the manualWizard command. Otherwise they
                            // come back to this page's stop or restart stage with the instance id.
                            ButtonControl stop = new ButtonControl("stop" + serverInstance.getId(), "Stop " + serverInstance.getDisplayName() + " " + instance.getName() + " FusionReactor Instance",
                                    Link.reactorCommand(frInstance.getStartOption().equalsIgnoreCase("Manual") ? "manualWizard" : getPageUrlId(), "&stage=stop&iid=" + instance.getId()), IControl.Icon.stop, "imBackgroundCmd");
                            stop.setShowLabel(false);
                            row.addAction(stop);

                            ButtonControl start = new ButtonControl("start" + serverInstance.getId(), "Restart " + serverInstance.getDisplayName() + " " + instance.getName() + " FusionReactor Instance",
                                    Link.reactorCommand(frInstance.getStartOption().equalsIgnoreCase("Manual") ? "manualWizard" : getPageUrlId(), "&stage=restart&iid=" + instance.getId()),
                                    IControl.Icon.play, "imBackgroundCmd");
                            start.setShowLabel(false);
                            row.addAction(start);
                            if (!frInstance.isOldVersion(version)) {
                                ButtonControl configure = new ButtonControl("configure" + serverInstance.getId(), "Configure " + serverInstance.getDisplayName() + " " + instance.getName() +
                                        " FusionReactor Instance", Link.reactorCommand("installWizard", "&iid=" + instance.getId() + "&stage=settings"), IControl.Icon.edit,
                                        "imBackgroundCmd");
                                configure.setShowLabel(false);
                                row.addAction(configure);
                            }
                        }
                        // Shown for every FR instance except those on Unknown-type servers. On
                        // other legacy servers the button stays, but the row cannot be ticked for
                        // bulk actions.
                        if (showUninstall) {
                            ButtonControl action = new ButtonControl("uninstall" + serverInstance.getId(), "Uninstall " + serverInstance.getDisplayName() + " " + instance.getName() + " FusionReactor Instance",
                                    Link.reactorCommand("installWizard", "&stage=settings&uninstall=true&iid=" + instance.getId()),
                                    IControl.Icon.trash, "imBackgroundCmd");
                            action.setShowLabel(false);
                            row.addAction(action);

                            if (serverInstance instanceof ILegacySupport) {
                                row.setCheckable(false);
                            }
                        }

                        // A per-row upgrade appears only for outdated instances on non-legacy
                        // servers. Any such row also enables the bulk upgrade button.
                        if (frInstance.isOldVersion(version) && !(serverInstance instanceof ILegacySupport)) {
                            disableUpgrade = false;

                            ButtonControl upgrade = new ButtonControl("upgrade" + serverInstance.getId(), "Upgrade  FusionReactor Instance", Link.reactorCommand("installWizard", "&iid=" + instance.getId() + "&stage=settings&upgrade=true"),
                                    IControl.Icon.arrowUp, "imBackgroundCmd");

                            row.addAction(upgrade);
                        }

                    } else {
                        // Placeholders keep the FR Instance Name, Version and Link columns aligned
                        // for instances without an agent.
                        row.addCell(new Cell("-"));
                        row.addCell(new Cell("-"));
                        row.addCell(new Cell("-"));

                        ButtonControl action = new ButtonControl("install" + serverInstance.getId(), "Install FusionReactor Agent", Link.reactorCommand("installWizard", "&iid=" + instance.getId() + "&stage=settings"),
                                "icon-plus-sign-alt", "imBackgroundCmd");

                        // On legacy servers, installing is blocked both for the row button and for
                        // bulk selection.
                        if (serverInstance instanceof ILegacySupport) {
                            action.setDisabled(true);
                            row.setCheckable(false);
                        }

                        row.addAction(action);
                    }

                    im_table.addRow(row);

                    int[] indexes = { 0, 0 };

                    im_table.sortTableBy(indexes, true);

                }

                // When disableRemove is set, the label explains why hiding is unavailable. The
                // button calls updateTable with the remove_server stage and asks for confirmation
                // first.
                ButtonControl removeServer = new ButtonControl("remove" + serverInstance.getId(), disableRemove ? "Uninstall instances before hiding server " + server.getDisplayType() : "Hide server " + server.getDisplayType(), "");
                removeServer.setEventFunction("updateTable", new String[] { Link.reactorCommand(getPageUrlId(), "&stage=remove_server&server=" + server.getId()) });
                removeServer.setConfirmation("Are you sure you want to remove this server, and all the Instances from Instance Manager?");
                removeServer.setClassNames(" close");
                removeServer.setShowLabel(false);

                removeServer.setIcon(IControl.Icon.remove);
                if (disableRemove) {
                    removeServer.setDisabled(true);
                }
                im_table.addTopControl(removeServer);
            }

            // Applied only after all tables are built, because both flags depend on every row.
            controlUninstall.setDisabled(disableUninstall);
            controlUpgrade.setDisabled(disableUpgrade);
        } else {
            builder.addTextSection("You currently have no FusionReactor instances or have not run a system scan.<br /> " +
                    "Click the 'Scan System' button above to search for application servers.<br /><br />" +
                    "<b>Please Note:</b> To fully utilize FusionReactor,<br /> it is recommended that you install at least one instance to a server.", " alert alert-info center").setAsUpdatable(true);
        }
        // The help base is the general help URL cut just after its last slash. For example, a URL
        // ending in "/space/Home" yields one ending in "/space/Instance+Manager".
        String generalHelpLink = HelpTool.getHelp().getURL("general.help.home").toString();
        String baseLink = generalHelpLink.substring(0, generalHelpLink.lastIndexOf("/") + 1);
        builder.setFooter("For Help with Instance Manager please visit <a target='_blank' href=\"" + baseLink + "Instance+Manager\">FusionReactor Help</a>");

        // The table of contents is shown only when the license service reports a license.
        if (isLicensed()) {
            builder.setShowToc(true);
        } else {
            builder.setShowToc(false);
        }

        setPageString(builder.toJSONString());
    }

    /**
     * Looks the license service up in the bundle registry on each call. When no such service is
     * registered, the page is treated as unlicensed.
     */
    private boolean isLicensed() {
        ServiceReference sr = context.getBundleContext().getServiceReference(IODLicenseService.class.getName());
        if (sr != null) {
            IODLicenseService odlService = (IODLicenseService) context.getBundleContext().getService(sr);
            if (odlService.isLicensed()) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Executes the command named by "stage" and is only called when that parameter is present. It
     * returns a ResponsePage to show on the rebuilt page, or null once it has already written a
     * whole page: a confirmation, the Set Type popup or an error popup.
     */
    private ResponsePage dostage() throws Exception {
        String stage = (String) parameters.get("stage");

        String iid = (String) parameters.get("iid");
        log.log(Level.INFO, "InstanceManager Command Stage '" + stage + "' for '" + iid + "'");

        List<Instance> instances = null;
        if (iid != null) {
            // The install, uninstall, upgrade, stop, start and restart cases iterate this list, so
            // those stages depend on an iid being sent.
            instances = Collections.synchronizedList(ProcessHelper.parseInstancesString(iid, stage.equals("uninstall")));
        }

        try {
            ResponsePage page;
            // An unrecognised stage name maps to UNKNOWN, which answers with a success message.
            // The default branch returns null, which makes doCommand stop.
            switch (Stage.fromString(stage)) {
                case ADD_SERVER:
                    return addServer();
                case FORCE_ADD:
                    return forceAdd();
                case SET_SERVER:
                    setServer();
                    return null;
                case SAVE_SET_SERVER:
                    return saveSetServer();
                case REMOVE_SERVER:
                    String serverId = (String) parameters.get("server");
                    Server server = ServerCache.getServer(serverId);
                    // Removing a server that is already gone reports success rather than an error.
                    if (server == null) {
                        return ResponsePage.successResponse("The server has already been removed.");
                    }
                    String serverName = server.getDisplayType();

                    List<Instance> serverInstances = server.getInstances();
                    // Mirrors the disabled hide button in the UI: removal is refused while any
                    // instance of the server still has an FR instance.
                    for (Instance instance : serverInstances) {
                        if (instance.getFrInstance() != null) {
                            log.log(Level.SEVERE, "There is still an FR instance installed on this server. Instance location: " + instance.getLocationRoot());
                            return ResponsePage.errorResponse("There is still an FR instance installed on this server. Instance location: " + instance.getLocationRoot());
                        }
                    }
                    ServerCache.deleteServer(server);
                    return ResponsePage.successResponse("The '" + serverName + "' server has been removed.");
                case INSTALL:
                    // Each action loop removes an instance only after its Processor call returns.
                    // If a call throws, the list still holds the failing instance and every one
                    // after it.
                    Iterator<Instance> iter = instances.iterator();

                    while (iter.hasNext()) {
                        Instance instance = iter.next();
                        // Each install reads the "instance_location" setting again. It also clears
                        // the no-instances notification, since at least one instance now exists.
                        Processor.install(instance, parameters, configuration.getStringValue("instance_location"));

                        iter.remove();

                        removeNotification(FR_INSTANCES_NOTI_TITLE);
                    }
                    return ResponsePage.successResponse("Completed installation process.");
                case UNINSTALL:
                    iter = instances.iterator();

                    while (iter.hasNext()) {
                        Instance instance = iter.next();

                        FrInstance frInstance = (FrInstance) instance.getFrInstance();

                        // Instances without an FR instance are skipped. Major version 5 and above
                        // go through Processor.uninstall, and older ones through Processor.remove.
                        if (instance.getFrInstance() != null) {
                            if (frInstance.getMajorVersion() >= 5) {
                                Processor.uninstall(instance, parameters);
                                // After each uninstall, the cache is re-read so the notification
                                // reflects what is left. createNotification ignores the call when
                                // the banner is already registered.
                                List<Server> servers = ServerCache.getServersCopy();
                                Collections.sort(servers);
                                hasFRInstances = checkFRInstances(servers);
                                if (!hasFRInstances) {
                                    createNotification(source, FR_INSTANCES_NOTI_TITLE, FR_INSTANCES_NOTI_DESC, (short) 1, false);
                                }
                            } else {
                                //Legacy instances
                                Processor.remove(instance, parameters);
                                List<Server> servers = ServerCache.getServersCopy();
                                Collections.sort(servers);
                                // Like the modern branch it recomputes hasFRInstances, but it
                                // creates the banner as dismissable.
                                hasFRInstances = checkFRInstances(servers);
                                if (!hasFRInstances) {
                                    createNotification(source, FR_INSTANCES_NOTI_TITLE, FR_INSTANCES_NOTI_DESC, (short) 1, true);
                                }
                            }
                        }

                        iter.remove();
                    }
                    return ResponsePage.successResponse("Completed uninstall process.");
                case UPGRADE:
                    iter = instances.iterator();
                    while (iter.hasNext()) {
                        Instance instance = iter.next();

                        FrInstance frInstance = (FrInstance) instance.getFrInstance();

                        // Only outdated instances are touched; the others are dropped from the
                        // list unchanged.
                        if (instance.getFrInstance() != null && frInstance.isOldVersion(version)) {
                            if (frInstance.getMajorVersion() >= 5 && frInstance.isOldVersion(version)) {
                                // The upgrade target is the parent of the configured instance
                                // location. For example, "/opt/fr/instance" gives "/opt/fr".
                                Processor.upgrade(instance, parameters, new File(configuration.getStringValue("instance_location")).getParentFile());
                            } else {
                                // Pre-5 instances are first reinstalled with a "skipStart" plus
                                // instance id flag. The flag is set only for that install call and
                                // removed before the upgrade, so it never reaches the upgrade call
                                // or later stages.
                                parameters.put("skipStart" + instance.getId(), "true");
                                Processor.install(instance, parameters, configuration.getStringValue("instance_location"));
                                parameters.remove("skipStart" + instance.getId());
                                Processor.upgrade(instance, parameters, new File(configuration.getStringValue("instance_location")).getParentFile());
                            }
                        }

                        iter.remove();
                    }
                    return ResponsePage.successResponse("Completed upgrade process.");
                // Stop, start and restart each call the matching Processor method once per
                // instance, in list order.
                case STOP:
                    iter = instances.iterator();

                    while (iter.hasNext()) {
                        Instance instance = iter.next();

                        Processor.stop(instance);

                        iter.remove();
                    }
                    return ResponsePage.successResponse("Completed stop process.");
                case START:
                    iter = instances.iterator();

                    while (iter.hasNext()) {
                        Instance instance = iter.next();

                        Processor.start(instance);

                        iter.remove();
                    }
                    return ResponsePage.successResponse("Completed start process.");
                case RESTART:
                    iter = instances.iterator();

                    while (iter.hasNext()) {
                        Instance instance = iter.next();

                        Processor.restart(instance);

                        iter.remove();
                    }
                    return ResponsePage.successResponse("Completed start process.");
                case UNKNOWN:
                    page = ResponsePage.successResponse("Unknown comman.");
                    break;
                default:
                    return null;
            }

            return page;
        } catch (Exception e) {
            // Every exception is logged before the method decides how to report it.
            log.log(Level.SEVERE, "Exception occurred", e);

            InstanceManagerException im = null;
            Throwable t = e;
            // Walks the whole cause chain and keeps the last InstanceManagerException found, which
            // is the one nearest the root cause. For an exception wrapping X, which wraps such an
            // exception, im ends up as that innermost one. An exception with none in its chain is
            // rethrown to the caller.
            while (t != null) {
                if (t instanceof InstanceManagerException) {
                    im = (InstanceManagerException) t;
                }
                t = t.getCause();
            }

            if (im != null) {

                // The popup title is the exception's error type, or "Error" when it has none.
                PopUpPageBuilder builder = new PopUpPageBuilder("Error", im.getErrorType() != null ? im.getErrorType() : "Error");

                if (Stage.fromString(stage) == Stage.INSTALL) {
                    builder.setChatEvent("install-error");
                }

                // Shows the direct cause's message when a cause exists and has a message;
                // otherwise it shows the outer exception's message.
                builder.addTextSection(e.getCause() == null ? e.getMessage() : e.getCause().getMessage() == null ? e.getMessage() : e.getCause().getMessage(), " alert alert-error center");
                builder.addTextSection("For more information click the '?' at the top of the screen " +
                        " or visit the <a href='" + Link.reactorCommand("logs", "&log=instance-manager") +
                        "'><strong>instance-manager.log</strong></a><br/>Please include this log if you wish to contact support via chat or email.", " alert alert-info center");
                builder.setHelpLink(HelpTool.getHelp().getURL("instance.manager").toString());
                builder.setFooter("Click '?' (Top right corner) for more information");
                // When the exception supplies a continue command, closing is removed and Continue
                // becomes the way on. Its link is that command with iid set to the instances still
                // left in the list, which are the failing one and those not yet processed.
                if (im.getContinueCmd() != null) {
                    builder.hideClose();
                    IControl iControl = builder.addBottomButton("continue", "Continue", "");
                    iControl.setEventFunction("passData", new String[] { im.getContinueCmd() + "&iid=" + ProcessHelper.createInstancesString(instances) });
                }

                if (im.getErrorMessage() != null) {
                    builder.addTextSection(im.getErrorMessage(), " alert alert-info center");
                }

                // The popup becomes the whole page. Returning null stops doCommand from building
                // the normal page over it.
                setPageString(builder.toJSONString());
                return null;
            } else {
                throw e;
            }
        }
    }

    private List<String> buildScrollToInstance(Instance instance) {
        List<String> functions = new ArrayList<String>();
        functions.add("func://function scrollToInstance" + instance.getId().replaceAll("-", "") + "(elem, params, stage, event) " + "{" +
                "   \"use strict\";" + "var tableHeight = $('#" + instance.getId() + "').parent().parent().height();" +
                "if($('#" + instance.getId() + "').offset() !== undefined && $('#" + instance.getId() + "').offset() !== null )" +
                "{ $('html, body').animate({" + "         scrollTop: $('#" + instance.getId() + "').offset().top - 50 - tableHeight" +
                "}, 300);" + "}};");
        functions.add("func://$(document).ready(scrollToInstance" + instance.getId().replaceAll("-", "") + "());");
        return functions;
    }

    /**
     * Six columns whose relative widths sum to 100; the last column has no title.
     */
    private void setHeaders(TableSectionBuilder table) {
        table.setHeaders(new String[] { "Server Name", "Location", "FR Instance Name", "Version", "Link", "" }, new double[] { 8, 17, 16, 10, 15, 34 });
    }

    protected String getPageUrlId() {
        return PAGE_URL_ID;
    }

    private List<TOCElement> tocCache;

    /**
     * Built on the first call and then reused from the cache. The entry is visible only to users
     * with at least the instance administrator role.
     */
    public List<TOCElement> getTocContributions() {
        if (tocCache == null) {
            tocCache = new ArrayList<TOCElement>();

            TOCSection im = new TOCSection("Instance Manager", "im");
            im.add(new TOCItem("Instance Manager", false, Link.reactorTocCommand(getPageUrlId(), "im"), false));
            im.setPositionOrdinal(0);
            im.setPositionName("requests");
            im.setVisibilityAuthority(new IVisibilityAuthority.InstanceAdministratorRoleMinimum());
            tocCache.add(im);
        }
        return tocCache;
    }

    /**
     * Restricts this page to administrator users.
     */
    protected String getRequiredUserLevel() {
        return "administrator";
    }

    /**
     * Reported to the base class as the licence level the page needs. The license check in
     * doCommand only toggles the table of contents.
     */
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }

    /**
     * Single shared comparator that orders the server tables on each render.
     */
    private static final ServerComparator serverCmp = new ServerComparator();

    /**
     * Handles the add_server stage from the Add Server form. If the root exists, a confirmation
     * popup offers to add the server as "other" in two cases: the selected type is not "other" and
     * its tracker does not recognise the directory, or the name is "JBoss". Otherwise the server
     * is added directly. A missing directory returns an error response.
     */
    public ResponsePage addServer() {
        String type = (String) parameters.get("add_type");
        String name = (String) parameters.get("add_name");

        String rootArg = (String) parameters.get("add_root");
        File root = new File(rootArg);

        if (root.exists()) {
            IServerInstance serverInstance = ServerInstanceTracker.find(type);

            if (!type.equals("other") && !serverInstance.isMatch(root) || name.equals("JBoss")) {
                PopUpPageBuilder builder = new PopUpPageBuilder("_error", "Please confirm");

                builder.addTextSection("We cannot confirm that this is the application type selected. We can add this server as the type 'other' this will enter it into the UI but will require manual installation of any instances.", " alert alert-info center");

                IControl btn = builder.addBottomButton("_add", "Add", "");
                // The popup's Add button calls back with the forceAdd stage. Root, name and type
                // are URL-escaped so paths with spaces or separators survive the query string.
                btn.setEventFunction("imFormCmd",
                        new String[] { Link.reactorCommand(getPageUrlId(), "&stage=forceAdd&root=" + Formatter.urlEscape(root.getAbsolutePath()) + "&name=" + Formatter.urlEscape(name) + "&type=" + Formatter.urlEscape(type)) });
                builder.showClose("Close");
                setPageString(builder.toJSONString());

                // We use the response page to return update the form page so we don't want anything else to update, setting response to null prevents this.
                return null;
            }
            addServer(root, name, type);
            return ResponsePage.successResponse("Server added.");

        } else {
            log.log(Level.WARNING, "Invalid root.  The path for the server does not exist : " + root);
            return ResponsePage.errorResponse("Invalid Root", "The path for the server does not exist.");
        }
    }

    /**
     * Second step of the confirmation. The server is always added with type "other", whatever type
     * the link carried. A missing name, or the literal text "null", falls back to
     * Instance.DEFAULT.
     */
    public ResponsePage forceAdd() {
        String name = (String) parameters.get("name");

        String rootArg = (String) parameters.get("root");
        File root = new File(rootArg);

        if (root.exists()) {
            addServer(root, name == null ? Instance.DEFAULT : !"null".equals(name) ? name : Instance.DEFAULT, "other");
            return ResponsePage.successResponse("Server added.");
        } else {
            log.log(Level.WARNING, "Invalid root.  The path for the server does not exist : " + root);
            return ResponsePage.errorResponse("Invalid Root", "The path for the server does not exist.");
        }
    }

    /**
     * Registers the server in the cache. It then adds one instance under the given name, or scans
     * the root for instances when no name is given, and saves the cache afterwards.
     */
    private ResponsePage addServer(File root, String name, String type) {
        Server server = ServerCache.addServer(type, root);
        if (name != null)
            server.addInstance(name);
        else
            server.scanForInstances();

        ServerCache.saveServers();
        return ResponsePage.successResponse("Application added.");
    }

    /**
     * Shows a popup listing every tracked server type, with "other" preselected. Save posts the
     * chosen type to the saveSetServer stage for the same sid. Close is hidden, and dostage
     * returns null for this stage, so the popup is the whole page.
     */
    public void setServer() {
        String id = (String) parameters.get("sid");

        PopUpPageBuilder builder = new PopUpPageBuilder("set_server", "Select Server Type");
        builder.addJsSource(buildBundleResourceLink("/js/InstanceManagerFunctions.1.0.2.js"));

        FormSectionBuilder fsb = builder.addFormSection("form", "");
        fsb.setShowHeader(false);

        fsb.addDropDownSelector("type", "Select Type", "", ServerInstanceTracker.getAllTrackedServersMap(), "other");

        IControl control = builder.addBottomButton("save", "Save", "");
        control.setEventFunction("setServerType", new String[] { Link.reactorCommand(getPageUrlId(), "&stage=saveSetServer&sid=" + id) });
        builder.hideClose();
        setPageString(builder.toJSONString());
    }

    /**
     * Only a server still of type "unknown" is retyped. Any other server is saved unchanged and
     * gets the same success message.
     */
    public ResponsePage saveSetServer() {
        String id = (String) parameters.get("sid");
        Server server = ServerCache.getServer(id);

        if (server == null) {
            return ResponsePage.errorResponse("Server not found.");
        }

        if (server.getType().equals("unknown")) {
            String type = (String) parameters.get("type");

            server.setType(type);

            // The instances obtained before the rescan carry each existing FR instance over to the
            // new instance whose name matches case-insensitively. When several new instances
            // match, the last one wins.
            List<Instance> instances = server.getInstances();

            server.clearInstances();
            server.scanForInstances();
            for (Instance oldInstance : instances) {
                IFrInstance frInstance = oldInstance.getFrInstance();
                if (frInstance != null) {
                    Instance instanceByName = null;
                    for (Instance newInstance : server.getInstances()) {
                        if (newInstance.getName().equalsIgnoreCase(oldInstance.getName())) {
                            instanceByName = newInstance;
                        }
                    }
                    if (instanceByName != null) {
                        log.log(Level.INFO, "Found existing instance for " + server.getId() + " " + server.getServerRoot() + " " + frInstance.getAddress() + ":" + frInstance.getPort());
                        instanceByName.setFrInstance((FrInstance) frInstance);
                    }
                }
            }
        }
        ServerCache.saveServers();
        return ResponsePage.successResponse("Server type updated.");
    }

    /**
     * @return The {@link INotification} from the Instance Manager notification source whose title matches. If no notification was found, null will be returned.
     */
    private INotification getNotification(String title) {
        for (INotification noti : manager.getNotifications()) {
            if (noti.getSource().getID().equals(NotificationSource.ID) && noti.getTitle().equals(title)) {
                return noti;
            }
        }
        return null;
    }

    /**
     * Does nothing when a notification with the same title already exists from this source. This
     * keeps repeated renders and uninstall loops from registering duplicates.
     */
    private void createNotification(INotificationSource source, String title, String desc, short severity, boolean dismissable) {
        if (getNotification(title) == null) {
            DefaultNotification notification = new DefaultNotification(title, desc, severity, dismissable, source);
            notification.setBanner(true, 300);
            notifier.registerNotification(notification);
        }
    }

    /**
     * Does nothing when no matching notification exists, so the install loop can call it once per
     * instance.
     */
    private void removeNotification(String title) {
        INotification noti = getNotification(title);
        if (noti != null) {
            manager.deregisterNotification(noti);
        }
    }

    /**
     * @return boolean - true if servers contain at least one FR instance
     */
    private boolean checkFRInstances(List<Server> servers) {
        // Returns at the first FR instance found; an empty list gives false.
        for (Server server : servers) {
            for (Instance instance : server.getInstances()) {
                if (instance.getFrInstance() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the client-side detection function for the host operating system. Systems that are
     * neither Windows nor Linux get an empty string as the button's function.
     */
    public static String getAutoDetectionFunction() {
        if (OSUtils.isWindows()) {
            return "imWindowsAutoDetect";
        }

        if (OSUtils.isLinux()) {
            return "imLinuxAutoDetect";
        }

        return "";
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Clears the field only when the service being unbound is the one currently held. A late
     * unbind of a replaced service therefore does not wipe its successor; the other three unbind
     * methods follow the same rule.
     */
    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindVersion(IVersion version) {
        this.version = version;
    }

    protected void unbindVersion(IVersion version) {
        if (this.version == version) {
            this.version = null;
        }
    }

    protected void bindLog(InstanceManagerLog log) {
        this.log = log;
    }

    protected void unbindLog(InstanceManagerLog log) {
        if (this.log == log) {
            this.log = null;
        }
    }

    protected void bindNotifier(INotificationService notifier) {
        this.notifier = notifier;
    }

    protected void unbindNotifier(INotificationService service) {
        if (notifier == service) {
            notifier = null;
        }
    }

}
