package com.valbevan.fusionreactor.instancemanager.internal.pages.newwizard;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.instancemanager.IServerInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerLog;
import com.valbevan.fusionreactor.instancemanager.Status;
import com.valbevan.fusionreactor.instancemanager.helpers.ApplicationHelper;
import com.valbevan.fusionreactor.instancemanager.helpers.FileHelper;
import com.valbevan.fusionreactor.instancemanager.helpers.OSHelper;
import com.valbevan.fusionreactor.instancemanager.helpers.ProcessHelper;
import com.valbevan.fusionreactor.instancemanager.internal.IMLog;
import com.valbevan.fusionreactor.instancemanager.internal.ServerCache;
import com.valbevan.fusionreactor.instancemanager.internal.ServerInstanceTracker;
import com.valbevan.fusionreactor.instancemanager.internal.edcontrols.ServersHelper;
import com.valbevan.fusionreactor.instancemanager.internal.option.FileOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.Option;
import com.valbevan.fusionreactor.instancemanager.internal.option.OptionMethod;
import com.valbevan.fusionreactor.instancemanager.internal.option.restart.ServiceRestartOption;
import com.valbevan.fusionreactor.instancemanager.internal.pages.InstanceManager;
import com.valbevan.fusionreactor.instancemanager.internal.servers.FrInstance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Instance;
import com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.adobe.coldfusion.ICFRuntimeUser;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TabSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.OptionsField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.PasswordField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.helpers.HelpTool;
import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Declarative Services component activated at once, ignoring any configuration; the three
 * mandatory references below are injected through the bind and unbind methods at the end of the
 * class.
 */
@Component(
	immediate = true,
	policy = ConfigurationPolicy.IGNORE
)
public class InstallWizard extends Wizard {
	/**
	 * Read once when the class loads; Boolean.getBoolean is true only when the system property's
	 * value is "true" ignoring case, and then the new-instance password fields lose isRequired,
	 * though the confirm field keeps its passMatch check.
	 */
	private static final boolean doNotRequirePassword = Boolean.getBoolean("fr.im.norequired.password");

	/**
	 * Mandatory unary reference, so the component is not activated without it; it supplies the
	 * HTTP port that seeds new-instance ports and the "instance_location" path used for the agent
	 * line and the permissions hint on the confirm page.
	 */
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
	private IConfiguration configuration;
	/**
	 * Its platform type decides whether the ED field appears on the settings page and whether the
	 * ED row appears in the confirm table.
	 */
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
	private IODLicenseService odl;
	/**
	 * Used for the runtime-user warning in addUnixSettings and handed to the base class through
	 * getLog.
	 */
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
	private InstanceManagerLog log;

	protected String getPageTitle() {
		return "Configure Instance";
	}

	/**
	 * This id is fed to Link.reactorCommand for the Next button of the settings page and the
	 * Previous button of the confirm page, so both requests route back to this wizard.
	 */
	protected String getPageUrlId() {
		return "installWizard";
	}

	/**
	 * Declarative Services creates the component through a public no-argument constructor, so this
	 * must stay even though it does nothing.
	 */
	public InstallWizard() {

	}

	//	page 1
	public void settings( PopUpPageBuilder popupPageBuilder, List<Instance> instances ) throws IOException {
		// The settings page is built per instance in request order; iid is the submitted instance
		// id string when parameters exist, otherwise ProcessHelper builds it from the instances,
		// and it is carried into the Next URL so the confirm page gets the same set.
		String iid = parameters != null ? (String) parameters.get( "iid" ) : ProcessHelper.createInstancesString( instances );

		// set port to configuration port
		int newInstancePort = Integer.parseInt( configuration.getStringValue( "org.osgi.service.http.port" ) );

		popupPageBuilder.setHelpLink( HelpTool.getHelp().getURL( "instance.manager" ).toString() );
		popupPageBuilder.hideClose(); // close button
		popupPageBuilder.setFooter( "Click '?' (Top right corner) for more information" );

		// One tab section holds one tab page per instance, each keyed by the instance id; that key
		// is also what setSelected uses further down.
		TabSectionBuilder tabs = popupPageBuilder.addTabSection( "_instances", "" );

		// count is the 1-based position of the current instance, used to select the last tab when
		// returning from the confirm page; disablePrevious stays true unless this render came from
		// that return and at least one instance shows the form.
		int count = 0;
		boolean disablePrevious = true;

		// If both the "upgrade" and "uninstall" keys are present, upgrade wins because it is
		// tested first.
		String stage = "install";

		// Determine the current stage
		if( parameters.containsKey( "upgrade" ) ) {
			stage = "upgrade";
		} else if( parameters.containsKey( "uninstall" ) )
			stage = "uninstall";

		for( Instance instance : instances ) {
			count++;
			TabPageBuilder tabPageBuilder = tabs.addTabPage( instance.getId(), instance.getServer().getDisplayType() + " " + instance.getName() );
			FormSectionBuilder formSectionBuilder = tabPageBuilder.addFormSection( "configForm " + instance.getId(), "FusionReactor Configuration" );
			formSectionBuilder.setShowHeader( false );

			// Because && binds tighter than ||, the form shows when not uninstalling and either
			// there is no FR instance, or upgrading one below major version 5, or installing over
			// one above 4; for example, an upgrade of version 4 gets the form, an install over
			// version 4 gets the old-version notice, and an upgrade of version 6 falls to the
			// restart branch.
			if( !stage.equals( "uninstall" ) && ( instance.getFrInstance() == null || !stage.equals( "install" ) && instance.getFrInstance().getMajorVersion() < 5 || instance.getFrInstance() != null && stage.equals( "install" ) && instance.getFrInstance().getMajorVersion() > 4 ) ) {

				String settingsPort = "";

				// Only a new instance gets a fresh port; an existing one keeps its stored port,
				// and an empty stored port stays empty, which the port field's help text says
				// disables the internal web server.
				if( instance.getFrInstance() == null ) {
					// The counter is bumped before probing and then set to whatever
					// getNextAvailablePort returns; with an HTTP port of 8088 the first new
					// instance probes from 8089, and a second new instance probes from one past
					// the first result, so two new tabs are not offered the same start value.
					newInstancePort++;
					newInstancePort = ProcessHelper.getNextAvailablePort( newInstancePort );
					settingsPort = String.valueOf( newInstancePort );
				} else {
					if( instance.getFrInstance().getPort().equals( "" ) ) {
						settingsPort = "";
					} else {
						settingsPort = instance.getFrInstance().getPort();
					}
				}

				// The field-level precedence (submitted value, then existing instance, then
				// default) lives in createInstanceSettings; the port passed here is only the last
				// fallback.
				createInstanceSettings( parameters, instance, formSectionBuilder, settingsPort );
				// Only new instances get an admin password to set here; for existing instances
				// addEDField may add its own password pair under the same field names.
				if( instance.getFrInstance() == null ) {
					addPasswordFields( instance, formSectionBuilder );
				}

				// The ED section depends on the licence platform type, not on the server type.
				if( odl.getPlatformType().isEnterprise() ) {
					addEDField( instance, formSectionBuilder );
				}

				// The user and group selectors appear only off Windows and when OSHelper reports
				// the process is running as root.
				if( !OSUtils.isWindows() && OSHelper.isRoot() ) {
					addUnixSettings( instance, formSectionBuilder );
				}

				addOptions( instance, formSectionBuilder );

				// A "previous" parameter means the user came back from the confirm page; the last
				// instance's tab is selected and each form opens on its "options-" header, which
				// must match the header id that addOptions creates.
				if( parameters.get( "previous" ) != null ) {
					if( count == instances.size() ) {
						tabs.setSelected( instance.getId() );
					}
					formSectionBuilder.setSelectedTab( "options-" + instance.getId() );
					disablePrevious = false;
				}

				// All five scripts are registered for every form instance even when the matching
				// controls are not added; each function name is a fixed prefix plus the id with
				// hyphens removed, which must match the names given to setEventFunction in
				// addOptions and addEDField.
				popupPageBuilder.addJsSource( buildConfigNameToggle( instance ) );
				popupPageBuilder.addJsSource( buildToggleOptions( instance ) );
				popupPageBuilder.addJsSource( buildEDPasswordToggle( instance ) );
				popupPageBuilder.addJsSource( buildTomcatInstallToggle( instance ) );
				popupPageBuilder.addJsSource( buildTomcatRestartToggle( instance ) );
			} else if( parameters.containsKey( "upgrade" ) || parameters.containsKey( "uninstall" ) ) {

				// A null FR instance can reach this branch only when uninstalling, and this test
				// handles that case, so the later branches always have an FR instance to read.
				if( parameters.containsKey( "uninstall" ) && instance.getFrInstance() == null ) {
					tabPageBuilder.addTextSection( "Unable to uninstall, FusionReactor is not installed on this instance", " center alert alert-info" );

				} else if( instance.getFrInstance().getStartOption().equalsIgnoreCase( "Manual" ) ) {
					tabPageBuilder.addTextSection( "This server has been set to be handled manually. Please ensure your server has been stopped before continuing.", " center alert alert-info" );

				} else {
					// Upgrade or uninstall of an instance whose form is not shown reduces to the
					// restart selector and a running or stopped note.
					addRestartTab( instance, formSectionBuilder );
				}

			} else {
				// Reached only in the install stage for an existing FR instance at major version 4
				// or below.
				tabPageBuilder.addTextSection( "This is an old version of FusionReactor, please go back and upgrade this instance before performing any new processes.", " center alert alert-info" );
			}
		}

		IControl prev = popupPageBuilder.addBottomButton( "prev", "Previous", "" );
		prev.setIcon( IControl.Icon.arrowLeft );
		// On a fresh visit Previous is disabled because this is the first page; the empty URL
		// argument means the event carries no target.
		prev.setDisabled( disablePrevious );
		prev.setEventFunction( "prevTab", new String[] { "", "", "imModalButtonEvent" } );

		IControl next = popupPageBuilder.addBottomButton( "next", "Next", "" );
		next.setIcon( IControl.Icon.arrowRight );
		// The stage value in this query string names the page to render next, and iid carries the
		// instance ids forward.
		String paramString = "&stage=confirm&iid=" + iid; //used to specify next page, passing the instance ids

		// The same upgrade-before-uninstall precedence as the stage detection above, so the
		// confirm page derives the same stage.
		if( parameters.containsKey( "upgrade" ) ) {
			paramString += "&upgrade=true";
		} else if( parameters.containsKey( "uninstall" ) ) {
			paramString += "&uninstall=true";
		}

		// Next routes back to this wizard through getPageUrlId with the confirm stage, so the
		// following request renders the confirm method.
		next.setEventFunction( "nextTab", new String[] { Link.reactorCommand( this.getPageUrlId(), paramString ), "imSubmitFormStatic", "imModalButtonEvent" } );
	}

	/**
	 * Builds the core settings block; each field name is a base name with the instance id
	 * appended, e.g. "fri_name" with id "a-1" gives "fri_namea-1", so several tabs share one
	 * submission without collisions, and every later parameters lookup depends on that exact
	 * naming.
	 */
	public void createInstanceSettings( Map parameters, Instance instance, FormSectionBuilder fsb, String port ) {
		fsb.addHeader( "instanceSettings-" + instance.getId(), "Configure Settings" );

		//---- FR Name ----//
		String fri_name = parameters.containsKey( "fri_name" + instance.getId() ) ? parameters.get( "fri_name" + instance.getId() ).toString() : null;
		// A submitted name wins; otherwise an existing instance's stored name is used; a new
		// instance with nothing submitted gets an empty field.
		fri_name = fri_name == null && instance.getFrInstance() != null ? instance.getFrInstance().getName() : fri_name;
		TextField frName = fsb.addTextField( "fri_name" + instance.getId(), "FR Instance Name", "A unique, descriptive name that identifies this FusionReactor instance. Choose a specific name that clearly distinguishes this instance from others in your environment (avoid generic names like 'CF2023'). This name is critical for proper metrics separation in FR Cloud. Without a unique identifier, data from different instances will be merged, making troubleshooting and monitoring impossible. Required value.", fri_name == null ? "" : fri_name );
		// Required, no whitespace and usable as a folder name; the confirm page uses this name as
		// a directory segment in the agent jar path and the permissions hint.
		frName.addKnownValidation( IControl.Validation.isRequired ).addKnownValidation( IControl.Validation.doesNotContainWhiteSpace ).addKnownValidation( IControl.Validation.isNotInvalidFolderName );

		// An existing instance's name is locked, and the confirm table reads the name from the FR
		// instance rather than from the submitted value in that case.
		if( instance.getFrInstance() != null ) {
			frName.setDisabled( true );
		}

		//---- FR Cloud Group ----//
		String fri_cloud_group = (String) parameters.get( "fri_cloud_group" + instance.getId() );
		// Same precedence as the name: submitted value, then the existing instance's cloud group,
		// else an empty field.
		if( fri_cloud_group == null && instance.getFrInstance() != null ) {
			fri_cloud_group = instance.getFrInstance().getCloudGroup();
		}
		TextField frCloudGroup = fsb.addTextField( "fri_cloud_group" + instance.getId(), "FR Cloud Group", "An optional setting which will group FR instances in the cloud for better identification and management. Only supported by ColdFusion, Tomcat and Lucee.", fri_cloud_group == null ? "" : fri_cloud_group );
		frCloudGroup.addKnownValidation( IControl.Validation.doesNotContainWhiteSpace );

		//---- FR Port ----//
		TextField tf = fsb.addTextField( "fri_port" + instance.getId(), "FR Port", "The port for the internal web server. <br /> Leave blank to disable internal web server", parameters.get( "fri_port" + instance.getId() ) == null ? port : parameters.get( "fri_port" + instance.getId() ).toString() );
		// The optional-port validation lets the field stay empty, which the field's help text ties
		// to disabling the internal web server.
		tf.addKnownValidation( IControl.Validation.isPortOptional );

		//---- Listen On ----//

		boolean listenOnAll = true;

		// Boolean.valueOf treats only "true" (ignoring case) as true, so any other submitted text
		// selects the specific-address option; with nothing submitted, a new instance defaults to
		// all addresses.
		String existingListenOn = (String) parameters.get( "fri_listen_all" + instance.getId() );

		if( existingListenOn != null ) {
			listenOnAll = Boolean.valueOf( existingListenOn ).booleanValue();
		} else if( instance.getFrInstance() != null ) {
			listenOnAll = instance.getFrInstance().isListenAll();
		}

		fsb.addBooleanSelector( "fri_listen_all" + instance.getId(), "Listen On", "If \"Specific IP Address (Selected Below)\", FusionReactor will only be available on the \"FR Address\" below", "All Addresses", "Specific IP Address (Selected Below)", listenOnAll );

		//---- FR Address ----//
		List<String> addresses = ProcessHelper.buildAddressList();

		String friAddress = (String) parameters.get( "fri_address" + instance.getId() );
		if( friAddress == null ) {
			if( instance.getFrInstance() != null ) {
				friAddress = instance.getFrInstance().getAddress();
			} else {
				friAddress = ProcessHelper.getFirstOrDefault( addresses, "127.0.0.1", instance );
			}
		}

		// The offered choices are exactly the detected address list, converted to an array of the
		// same size.
		fsb.addDropDownSelector( "fri_address" + instance.getId(), "FR Address", "The IP address that the internal web server will listen on", addresses.toArray( new String[ addresses.size() ] ), friAddress );

		//---- J2EE Active ----//
		String j2eeActive = (String) parameters.get( "j2ee_active" + instance.getId() );
		// A submitted value is parsed with Boolean.valueOf; otherwise ProcessHelper.getJ2eeActive
		// supplies the default for this instance.
		fsb.addBooleanSelector( "j2ee_active" + instance.getId(), "External web server access", "Should FusionReactor be accessible from the J2EE (external) web server. For more information please see <a target='_blank' href='" + HelpTool.getHelp().getURL( "isapi.fr" ).toString() + "'>ISAPI and FusionReactor</a>.", "Enabled", "Disabled", j2eeActive != null ? Boolean.valueOf( j2eeActive ).booleanValue() : ProcessHelper.getJ2eeActive( instance ) );
	}

	/**
	 * Adds the admin password pair for a new instance; the first field is "password" plus id and
	 * the confirm field is "fri_password" plus id, and the ED toggle script addresses both by
	 * those names.
	 */
	public void addPasswordFields( Instance instance, FormSectionBuilder fsb ) {
		//---- Page Add FR details ----//
		fsb.addHeader( "instancePassword-" + instance.getId(), "Instance Password" );
		fsb.addDescriptionField( "Here you will need to set an Administrator password for the FusionReactor instance.<br />"
			+ "This is what you will use the first time you log into your server.", " center alert alert-info" );

		// The refill value is read from the confirm field's name and written into both fields, so
		// after a round trip to the confirm page and back both hold the same text and passMatch
		// still holds.
		String existingPassword = (String) parameters.get( "fri_password" + instance.getId() );

		//--- Password ----//
		PasswordField fri_password = fsb.addPasswordTextField( "password" + instance.getId(), "Instance Admin password", "" );
		fri_password.setValue( existingPassword != null ? existingPassword : "" );
		if( !doNotRequirePassword ) {
			fri_password.addKnownValidation( IControl.Validation.isRequired );
		}

		//--- Confirm Password ----//
		PasswordField fri_password_confirm = fsb.addPasswordTextField( "fri_password" + instance.getId(), "Confirm password", "" );
		fri_password_confirm.setValue( existingPassword != null ? existingPassword : "" );
		if( !doNotRequirePassword ) {
			fri_password_confirm.addKnownValidation( IControl.Validation.isRequired );
		}
		// passMatch is a named validation added to the confirm field only; buildEDPasswordToggle
		// sets the same name back when it re-enables the field.
		fri_password_confirm.addValidation( "passMatch" );
	}

	/**
	 * Builds the ED section; a new instance gets only a Yes/No selector, while an existing one
	 * also gets an explanation, a toggle event and, if it is not yet in the ED, a password pair.
	 */
	public void addEDField( Instance instance, FormSectionBuilder fsb ) {

		fsb.addHeader( "enterpriseDashboard-" + instance.getId(), "Enterprise Dashboard" );

		// The cast is to the concrete FrInstance type because ServersHelper.containsServer takes
		// that type.
		FrInstance frInstance = (FrInstance) instance.getFrInstance();

		String existingSelection = (String) parameters.get( "ed_add" + instance.getId() );
		String title = "Include in FRAM Enterprise Dashboard?";

		if( frInstance == null ) {
			// For a new instance with nothing submitted the selector defaults to Yes.
			fsb.addBooleanSelector( "ed_add" + instance.getId(), title, "Should this instance be automatically added to the Enterprise Dashboard", "Yes", "No", existingSelection == null ? true : Boolean.valueOf( existingSelection ).booleanValue() );
		} else {

			// For an existing instance, a submitted choice wins; otherwise the default is whether
			// ServersHelper already lists this server.
			boolean inED = existingSelection != null ? Boolean.valueOf( existingSelection ).booleanValue() : ServersHelper.containsServer( frInstance );

			fsb.addDescriptionField( "If you wish to add this server to the ED you will need to enter the password you use to login to your server. If you enter this password incorrectly you can edit it in the ED \"Manage Servers\".", " center alert alert-info" );
			// The event name must match the function that buildEDPasswordToggle emits for this
			// instance, which enables or disables the password pair when the selector changes.
			fsb.addBooleanSelector( "ed_add" + instance.getId(), title, title, "Yes", "No", inED ).setEventFunction( "toggleEdPassword" + instance.getId().replaceAll( "-", "" ), new String[0] );

			//--- Password ----//
			if( !ServersHelper.containsServer( frInstance ) && frInstance != null ) {
				PasswordField fri_password = fsb.addPasswordTextField( "password" + instance.getId(), "Admin password", "" );
				fri_password.setValue( "" );

				//--- Confirm Password ----//
				PasswordField fri_password_confirm = fsb.addPasswordTextField( "fri_password" + instance.getId(), "Confirm password", "" );
				fri_password_confirm.setValue( "" );

				fri_password.setDisabled( !inED );
				fri_password_confirm.setDisabled( !inED );
			}
		}


	}

	/**
	 * Builds Unix ownership selectors; the defaults come from the owner user and group of the
	 * instance's location root, and the description shows those owners so the user can compare
	 * them.
	 */
	public void addUnixSettings( Instance instance, FormSectionBuilder fsb ) {
		fsb.addHeader( "permissionSettings-" + instance.getId(), "Permissions" );
		String user = OSHelper.getUser( instance.getLocationRoot() );
		String group = OSHelper.getGroup( instance.getLocationRoot() );

		StringBuilder message = new StringBuilder();
		message.append( "Select the user and group the server runs as.  This controls the permission of the FusionReactor files and <b>MUST</b> match the runtime user of the server.<br/>" );
		message.append( "<br/>The directory: <b>" ).append( instance.getLocationRoot() ).append( "</b>" );
		message.append( "<br/>Is owned by the user: <b>" ).append( user ).append( "</b> and the group: <b>" ).append( group ).append( "</b>" );

		// If the server type's tracker entry implements ICFRuntimeUser, its reported runtime user
		// replaces the directory owner as the default user.
		IServerInstance serverInstance = ServerInstanceTracker.find( instance.getServer().getType() );
		if( serverInstance instanceof ICFRuntimeUser ) {
			ICFRuntimeUser cfrtu = (ICFRuntimeUser) serverInstance;
			String runtimeUser = cfrtu.getRuntimeUser( instance );
			if( runtimeUser != null ) {
				message.append( "<br/>The " ).append( instance.getServer().getDisplayType() ).append( " runtime user is <b>" ).append( runtimeUser ).append(
					"</b>" );
				user = runtimeUser;
			} else {
				// Without a detected runtime user the directory owner stays the default, and only
				// a warning is logged.
				log.log( Level.WARNING, "Could not detect runtime user from " + instance.getName() );
			}
		}
		fsb.addDescriptionField( message.toString(), " center alert alert-info" );

		// When the owner lookup yields the literal "Unknown", the default falls back to "nobody",
		// which the map below always contains.
		if( user.equals( "Unknown" ) ) {
			user = "nobody";
		}
		// "nobody" is seeded first so the fallback default is always selectable; putAll comes
		// after, so a same-named entry from OSHelper overwrites it.
		Map<String, String> users = new HashMap<>();
		users.put( "nobody", "nobody" );
		users.putAll( OSHelper.getAllUsers() );

		String existingFriUser = (String) parameters.get( "fri_user" + instance.getId() );

		// Precedence for the selected user: submitted value, then the existing instance's
		// "fri_user" property, then the default worked out above.
		if( existingFriUser == null && instance.getFrInstance() != null ) {
			existingFriUser = instance.getFrInstance().getProperty( "fri_user" );
		}

		fsb.addDropDownSelector( "fri_user" + instance.getId(), "User", "Select the runtime user for " + instance.getServer().getDisplayType(), users, existingFriUser != null ? existingFriUser : user );

		// Same scheme for the group: "Unknown" becomes "bin", "bin" is always in the map, and a
		// submitted value or the instance's "fri_group" property wins over the default.
		if( group.equals( "Unknown" ) ) {
			group = "bin";
		}
		Map<String, String> groups = new HashMap<>();
		groups.put( "bin", "bin" );
		groups.putAll( OSHelper.getAllGroups() );

		String existingFriGroup = (String) parameters.get( "fri_group" + instance.getId() );

		if( existingFriGroup == null && instance.getFrInstance() != null ) {
			existingFriGroup = instance.getFrInstance().getProperty( "fri_group" );
		}

		fsb.addDropDownSelector( "fri_group" + instance.getId(), "Group", "Select the runtime group for " + instance.getServer().getDisplayType(), groups, existingFriGroup != null ? existingFriGroup : group );
	}

	/**
	 * Maps the stored values "None" and "Restart Server" to the labels "No" and "Yes"; the default
	 * is "Restart Server" unless a value was submitted.
	 */
	private SelectField addRestartSelector( Instance instance, FormSectionBuilder fsb ) {
		Map<String, String> effectOnServer = new HashMap<String, String>();
		effectOnServer.put( "None", "No" );
		effectOnServer.put( "Restart Server", "Yes" );

		String existingEffect = (String) parameters.get( "effectOnServer" + instance.getId() );

		SelectField effectOnServerField = fsb.addDropDownSelector( "effectOnServer" + instance.getId(), "Restart Server", "Your server will need to be restarted for the changes to take effect. <br /> \n Choose \"Yes\" to allow us to restart your server, or \"No\" if you want to restart the server yourself  after the installation process.", effectOnServer, existingEffect != null ? existingEffect : "Restart Server" );

		String restartOption = (String) parameters.get( "restart" + instance.getId() );

		// The start option is the submitted "restart" value if present, else the existing
		// instance's stored one, so choosing Manual on the options block also locks this selector
		// on the next render.
		if( restartOption == null && instance.getFrInstance() != null ) {
			restartOption = instance.getFrInstance().getStartOption();
		}

		// A Manual start option forces "None" and disables the field, since the wizard cannot
		// restart a server it is told to leave alone.
		if( restartOption != null && restartOption.equals( "Manual" ) ) {
			effectOnServerField.setDisabled( true );
			effectOnServerField.setValue( "None" );
		}

		return effectOnServerField;

	}

	/**
	 * Used for upgrade or uninstall of instances whose settings form is not shown; the stage word
	 * is only used in the description text.
	 */
	public void addRestartTab( Instance instance, FormSectionBuilder fsb ) {
		//---- Page restart ----//
		fsb.addHeader( "restart-" + instance.getId(), "Restart Server" );
		SelectField restartField = addRestartSelector( instance, fsb );
		String stage = "uninstall";
		if( parameters.containsKey( "upgrade" ) ) {
			stage = "upgrade";
		}
		// The server's current status overrides whatever value addRestartSelector chose, including
		// a submitted one: running gives "Restart Server", anything else gives "None".
		if( ApplicationHelper.isRunning( instance.getFrInstance() ) == Status.RUNNING ) {
			restartField.setValue( "Restart Server" );
			fsb.addDescriptionField( "Your server is currently running. Here you can set whether your server is restarted using your set Start / Stop option after completing the " + stage + " process." );
		} else {
			restartField.setValue( "None" );
			fsb.addDescriptionField( "Your server is currently stopped. Here you can set whether your server is restarted using your set Start / Stop option after completing the " + stage + " process." );
		}
	}

	/**
	 * Builds the start/stop and install option selectors from the server type's option lists,
	 * trims the Service choice when no services are found, and adds the service name, restart and,
	 * for multi-server types, config file fields.
	 */
	public void addOptions( Instance instance, FormSectionBuilder fsb ) {
		//---- Page options ----//
		fsb.addHeader( "options-" + instance.getId(), "Options" );

		IServerInstance serverInstance = ServerInstanceTracker.find( instance.getServer().getType() );
		Map<String, String> restartOptions = new HashMap<String, String>();
		Map<String, String> services = new HashMap<String, String>();
		Map<String, String> installationOptions = new HashMap<String, String>();
		// Only an existing instance above major version 4 pre-selects its stored start and install
		// options; older or new instances start with no selection and take a default below.
		String selectedRestartKey = instance.getFrInstance() != null && instance.getFrInstance().getMajorVersion() > 4 ? instance.getFrInstance().getStartOption() : null;
		String selectedInstallationKey = instance.getFrInstance() != null && instance.getFrInstance().getMajorVersion() > 4 ? instance.getFrInstance().getInstallOption() : null;
		// Options are keyed by method name, so a later option with the same method replaces an
		// earlier description; the first option marked default whose method is not Manual becomes
		// the selection when none was pre-selected.
		for( Option option : serverInstance.getRestartOptions( instance ) ) {
			restartOptions.put( option.getMethod().getName(), option.getDescription() );
			if( selectedRestartKey == null && option.isDefault() && !option.getMethod().equals( OptionMethod.Manual ) ) {
				selectedRestartKey = option.getMethod().getName();
			}
		}

		for( Option option : serverInstance.getInstallOptions( instance ) ) {
			installationOptions.put( option.getMethod().getName(), option.getDescription() );
			if( selectedInstallationKey == null && option.isDefault() && !option.getMethod().equals( OptionMethod.Manual ) ) {
				selectedInstallationKey = option.getMethod().getName();
			}
		}

		// If either list offers Service, the Windows-style service lookup runs in the Service
		// restart option's directory, or the instance root when that directory is null.
		if( restartOptions.containsKey( OptionMethod.Service.getName() ) || installationOptions.containsKey( OptionMethod.Service.getName() ) ) {
			ServiceRestartOption restartOption = (ServiceRestartOption) ApplicationHelper.matchRestartMethod( instance, OptionMethod.Service );

			File serviceRoot = restartOption.getDir();
			if( serviceRoot == null ) {
				serviceRoot = instance.getLocationRoot();
			}

			IMLog.info( "Service Lookup for Directory : " + serviceRoot.getAbsolutePath() );
			List<String> serviceNames = ApplicationHelper.getDisplayNames( serviceRoot );
			IMLog.info( "Services Found : " + serviceNames.toString() );
			for( String serviceName : serviceNames ) {
				services.put( serviceName, serviceName );
			}

			// With no services found, Service is removed from both lists, and a selection that
			// pointed at Service is cleared so the fallback below picks another key.
			if( services.isEmpty() ) {
				//Didn't match any services
				restartOptions.remove( OptionMethod.Service.getName() );
				installationOptions.remove( OptionMethod.Service.getName() );
				selectedRestartKey = selectedRestartKey != null && !selectedRestartKey.equals( OptionMethod.Service.getName() ) ? selectedRestartKey : null;
				selectedInstallationKey =
					selectedInstallationKey != null && !selectedInstallationKey.equals( OptionMethod.Service.getName() ) ? selectedInstallationKey : null;
			}
		}

		// A submitted value always wins; otherwise, with nothing selected, Script is chosen if
		// offered and Manual otherwise; for example, a list holding only Script and Manual with
		// neither marked default yields Script.
		String restart = (String) parameters.get( "restart" + instance.getId() );
		if( restart != null ) {
			selectedRestartKey = restart;
		} else if( selectedRestartKey == null ) {
			selectedRestartKey = restartOptions.containsKey( OptionMethod.Script.getName() ) ? OptionMethod.Script.getName() : OptionMethod.Manual.getName();
		}

		SelectField restartField = fsb.addDropDownSelector( "restart" + instance.getId(), "Start / Stop Option", "The option you would like to use to Start/Stop FusionReactor from the server", restartOptions, selectedRestartKey );
		String installation = (String) parameters.get( "installation" + instance.getId() );
		if( installation != null ) {
			selectedInstallationKey = installation;
		} else if( selectedInstallationKey == null ) {
			// Install options follow the same rule, with Config as the preferred fallback before
			// Manual.
			selectedInstallationKey = installationOptions.containsKey( OptionMethod.Config.getName() ) ? OptionMethod.Config.getName() : OptionMethod.Manual.getName();
		}

		SelectField installationField =
			fsb.addDropDownSelector( "installation" + instance.getId(), "Install / Uninstall", "The default option you would like to use to install/uninstall FusionReactor from the server", installationOptions, selectedInstallationKey );

		// On Windows, when Service is a restart option, there is more than one install option, and
		// the display type contains one of the two lower-case substrings checked, the two
		// selectors drive each other through the paired toggle scripts; otherwise both just enable
		// or disable the service name field.
		if( OSUtils.isWindows() && restartOptions.containsKey( OptionMethod.Service.getName() ) && installationOptions.size() > 1 && ( instance.getServer().getDisplayType().toLowerCase().contains( "tomcat" ) || instance.getServer().getDisplayType().toLowerCase().contains( "railo" ) ) ) {
			restartField.setEventFunction( "toggleTomcatRestartOptions" + instance.getId().replaceAll( "-", "" ), new String[0] ); //attach the restart event
			installationField.setEventFunction( "toggleTomcatInstallOptions" + instance.getId().replaceAll( "-", "" ), new String[0] ); //attach the install event
		} else {
			restartField.setEventFunction( "toggleOptions" + instance.getId().replaceAll( "-", "" ), new String[0] );//attach the restart event
			installationField.setEventFunction( "toggleOptions" + instance.getId().replaceAll( "-", "" ), new String[0] );//attach the install event
		}

		// The service name field exists only when services were found; its preselection is the
		// submitted value, then matchServiceName on the instance name, then the first value of the
		// HashMap, whose order is unspecified.
		if( !services.isEmpty() ) {
			String selectedServiceName = (String) parameters.get( "service_name" + instance.getId() );
			if( selectedServiceName == null ) {
				selectedServiceName = ApplicationHelper.matchServiceName( services, instance.getName() );
			}

			SelectField serviceName =
				fsb.addDropDownSelector( "service_name" + instance.getId(), "Service Name", "The name of the Service", services, selectedServiceName != null ? selectedServiceName : services.values().iterator().next() );
			serviceName.setDisabled( true );
			// Both keys are non-null here because each was set from a parameter or a fallback; the
			// field is enabled only when either selection is Service, mirroring toggleOptions in
			// the browser.
			if( selectedInstallationKey.equals( OptionMethod.Service.getName() ) || selectedRestartKey.equals( OptionMethod.Service.getName() ) ) {
				serviceName.setDisabled( false );
			}
		}

		// The restart selector comes after the option fields; its return value is not needed here.
		addRestartSelector( instance, fsb );


		OptionsField optionsField = null;
		// Multi-server types get a config file selector only for new instances or those below
		// major version 5; this replaces the installation field's event with toggleConfigName.
		if( ( instance.getFrInstance() == null || instance.getFrInstance().getMajorVersion() < 5 ) && instance.getServer().getDisplayType().contains( "Multi-Server" ) ) {
			installationField.setEventFunction( "toggleConfigName" + instance.getId().replaceAll( "-", "" ), new String[0] );//attach the event

			Map<String, String> values = new HashMap<String, String>();

			File instanceRoot = instance.getLocationRoot();
			// The bin directory is found two levels above the instance root, e.g. a root of /a/b/c
			// gives /a/bin, and every file there ending in ".config" becomes a choice.
			File bin = new File( instanceRoot.getParentFile().getParent(), "bin" );
			for( File file : bin.listFiles() ) {
				if( file.getName().endsWith( ".config" ) ) {
					values.put( file.getName(), file.getName() );
				}
			}

			String existingConfigFile = (String) parameters.get( "config_file" + instance.getId() );
			// Without a submitted value the default is the instance name plus "_jvm.config", which
			// may or may not be one of the listed files.
			optionsField = new OptionsField( "config_file" + instance.getId(), "Config File Name", values, existingConfigFile != null ? existingConfigFile : instance.getName() + "_jvm.config" );
			optionsField.setInfo( "The name of the Config File you wish to use" );
			optionsField.addKnownValidation( IControl.Validation.isRequired );
			( (FormSection) fsb.getSection() ).addField( optionsField );
		}

		// An existing instance above major version 4 that was not installed manually has its
		// install option, and any config file field, locked.
		if( instance.getFrInstance() != null && !instance.getFrInstance().getInstallOption().equals( OptionMethod.Manual.getName() ) && instance.getFrInstance().getMajorVersion() > 4 ) {
			installationField.setDisabled( true );
			if( optionsField != null ) {
				optionsField.setDisabled( true );
			}
		}
	}

	/**
	 * Builds the confirm summary table for one instance; it throws when the submitted start or
	 * install method no longer matches an option the server type currently reports.
	 */
	private TableSection createConfirmTable( Instance instance ) throws InstanceManagerException {

		String id = instance.getId();

		IServerInstance serverInstance = ServerInstanceTracker.find( instance.getServer().getType() );

		// An install method that OptionMethod.fromString cannot resolve returns Unknown, and the
		// instance's stored install option is looked up instead; this path reads the FR instance,
		// so it relies on one existing.
		OptionMethod installMethod = OptionMethod.fromString( parameters.get( "installation" + id ) );
		List<Option> installOpts = serverInstance.getInstallOptions( instance );

		Option installOption = installMethod == OptionMethod.Unknown ? findByOptionMethod( installOpts, OptionMethod.fromString( instance.getFrInstance().getInstallOption() ) ) : findByOptionMethod( installOpts, installMethod );

		OptionMethod restartMethod = OptionMethod.fromString( parameters.get( "restart" + id ) );
		List<Option> restartOpts = serverInstance.getRestartOptions( instance );
		Option restartOption = findByOptionMethod( restartOpts, restartMethod );
		// Either lookup returning null means the option list changed since the dialog was built,
		// and the table cannot describe the choice.
		if( restartOption == null || installOption == null ) {
			throw new InstanceManagerException( "One or more of the files necessary for this process have been renamed or moved since opening this dialog.", "Please revert the file name(s) and restart this process. ", "We have encountered a problem" );
		}

		TableSectionBuilder tsb = new TableSectionBuilder( new TableSection( "confirm_table", "Confirm" ) );

		tsb.setShowHeader( false );
		// The third column has zero width, so each row shows only a setting label and its value.
		tsb.setHeaders( new String[] { "FusionReactor Setting", "Value", "" }, new double[] { 35.0D, 65.0D, 0.0D } );

		//---- FR Settings ----//
		//------ FR Name ----//
		tsb.addRow( "fri_name_row" + id, new String[] { "<b>Instance Name</b>", escapeHtml( instance.getFrInstance() == null ? (String) parameters.get( "fri_name" + id ) : instance.getFrInstance().getName() ) } );

		//----- FR Cloud Group ----//
		String cloudGroup = (String) parameters.get( "fri_cloud_group" + id );
		// A cloud group that was not submitted falls back to the instance's stored group, or to
		// empty for a new instance.
		if( cloudGroup == null ) {
			cloudGroup = instance.getFrInstance() != null ? instance.getFrInstance().getCloudGroup() : "";
		}

		tsb.addRow( "fri_cloud_group_row" + id, new String[] { "<b>Cloud Group</b>", escapeHtml( cloudGroup ) } );

		//----FR Address ----//
		tsb.addRow( "fri_address_row" + id, new String[] { "<b>Address</b></br>Listening on" + ( parameters.get( "fri_listen_all" + id ).toString().equalsIgnoreCase( "true" ) ? " all addresses" : " selected address" ), "http://" + escapeHtml( (String) parameters.get( "fri_address" + id ) ) + ":" + escapeHtml( (String) parameters.get( "fri_port" + id ) ) } );
		// The J2EE row shows "Enabled" only when the submitted text equals "true" ignoring case.
		tsb.addRow( "j2ee_active_row" + id, new String[] { "<b>J2EE Active</b>", parameters.get( "j2ee_active" + id ).toString().equalsIgnoreCase( "true" ) ? "Enabled" : "Disabled" } );

		tsb.addRow( "restart_row" + id, new String[] { "<b>Restart Option</b>", restartOption.getDescription() } );

		// The service name row appears only when the start/stop method is Service; a Service
		// install method alone does not add it.
		if( parameters.get( "restart" + id ).toString().equalsIgnoreCase( OptionMethod.Service.getName() ) ) {
			tsb.addRow( "service_name_row", new String[] { "Service Name", escapeHtml( parameters.get( "service_name" + id ).toString() ) } );
		}

		tsb.addRow( "installation_row" + id, new String[] { "<b>Installation Option</b>", installOption.getDescription() } );

		// For multi-server types with Config install on new or pre-5 instances, the chosen config
		// file is shown, with ".config" appended when missing, e.g. "inst1_jvm" becomes
		// "inst1_jvm.config".
		if( ( ( instance.getFrInstance() == null ) || ( instance.getFrInstance().getMajorVersion() < 5 ) ) && instance.getServer().getDisplayType().contains( "Multi-Server" ) && parameters.get( "installation" + id ).toString().equalsIgnoreCase( OptionMethod.Config.getName() ) ) {
			String configfilename;
			if( parameters.get( "config_file" + id ).toString().endsWith( ".config" ) ) {
				configfilename = (String) parameters.get( "config_file" + id );
			} else {
				configfilename = parameters.get( "config_file" + id ) + ".config";
			}
			tsb.addRow( "config_file_row", new String[] { "<b>Configuration File</b>", escapeHtml( configfilename ) } );
		}

		// Shown only on enterprise platforms; the value is Yes only for the submitted text "true"
		// ignoring case.
		if( odl.getPlatformType().isEnterprise() ) {
			String edRowText = "Include in FRAM Enterprise Dashboard?";
			String edValue = parameters.get( "ed_add" + id ).toString().equalsIgnoreCase( "true" ) ? "Yes" : "No";
			tsb.addRow( "ed_add_row" + id, new String[] { "<b>" + edRowText + "</b>", edValue } );
		}

		return (TableSection) tsb.getSection();
	}

	//	page 2
	public void confirm( PopUpPageBuilder popupPageBuilder, List<Instance> instances ) throws InstanceManagerException {

		// Confirm page: builds one summary tab per instance, drops those that cannot be installed
		// from the list passed on, and sets the final button to run the chosen stage on the
		// instance manager page.
		String stage = "install";
		if( parameters.containsKey( "upgrade" ) ) {
			stage = "upgrade";
		} else if( parameters.containsKey( "uninstall" ) )
			stage = "uninstall";

		popupPageBuilder.setHelpLink( HelpTool.getHelp().getURL( "instance.manager" ).toString() );
		popupPageBuilder.setHeading( "Confirm Settings" );
		popupPageBuilder.hideClose();
		popupPageBuilder.addCssSource( this.buildBundleResourceLink( "/css/InstanceManagerStyle.css" ) );

		// Each tab's result overwrites this flag, so after the loop it reflects the last instance
		// only, which is what the single-instance confirmation check reads.
		boolean restartNeeded = true;

		TabSectionBuilder tabs = popupPageBuilder.addTabSection( "_confirmation", "" );
		int count = 0;
		// A copy is iterated alongside, so removing old-version instances does not disturb the
		// loop over instances.
		List<Instance> instancesToProcess = new ArrayList<>( instances );

		for( Instance instance : instances ) {

			count++;
			TabPageBuilder tabPageBuilder = tabs.addTabPage( instance.getId(), instance.getServer().getDisplayType() + " " + instance.getName() );

			//standard fusionreactor interface
			if( !stage.equals( "uninstall" ) && ( instance.getFrInstance() == null || stage.equals( "install" ) && instance.getFrInstance().getMajorVersion() > 4 || stage.equals( "upgrade" ) && instance.getFrInstance().getMajorVersion() == 4 ) ) {
				restartNeeded = createStandardConfirmPage( tabPageBuilder, instance, instances.size(), count );
			} else if( stage.equals( "install" ) ) {
				tabPageBuilder.addTextSection( "This is an old version of FusionReactor, please go back and upgrade this instance before performing any new processes.", " center alert alert-info" );
				instancesToProcess.remove( instance );
			} else {
				restartNeeded = createAlternateConfirmPage( tabPageBuilder, instance, instances.size(), count );
			}
		}

		IControl prev = popupPageBuilder.addBottomButton( "prev", "Previous", "" );
		prev.setIcon( IControl.Icon.arrowLeft );
		// Previous goes back to the settings stage with previous=true, the original iid and a
		// stage flag such as "&upgrade=true", which lets settings restore its stage and enable its
		// own Previous button.
		prev.setEventFunction( "prevTab", new String[] { Link.reactorCommand( this.getPageUrlId(), "&stage=settings&previous=true&iid=" + parameters.get( "iid" ) + "&" + stage + "=true" ), "passData", "imModalButtonEvent" } );

		// With several instances the button reads Next, since later tabs remain; with one it reads
		// Confirm.
		IControl iControl = popupPageBuilder.addBottomButton( "next", instances.size() > 1 ? "Next" : "Confirm", "" );

		// A browser confirmation is attached only for a single instance that needs a restart, has
		// both keys submitted and a non-Manual start method; it shows the submitted value, e.g.
		// "Restart Server - <type> <name>".
		if( instances.size() == 1 && restartNeeded && parameters.containsKey( "effectOnServer" + instances.get( 0 ).getId() ) && parameters.containsKey( "restart" + instances.get( 0 ).getId() ) && !parameters.get( "restart" + instances.get( 0 ).getId() ).toString().equals( OptionMethod.Manual.getName() ) ) {
			iControl.setConfirmation( "Are you sure you want to continue? \nWe are going to:\n" + parameters.get( "effectOnServer" + instances.get( 0 ).getId() ) + " - " + instances.get( 0 ).getServer().getDisplayType() + " " + instances.get( 0 ).getName() );
		}

		iControl.setIcon( IControl.Icon.arrowRight );
		// The target is the instance manager page rather than this wizard, carrying the stage and
		// only the ids left in instancesToProcess.
		iControl.setEventFunction( "nextTab", new String[] { Link.reactorCommand( InstanceManager.PAGE_URL_ID, "&stage=" + stage + "&iid=" + ProcessHelper.createInstancesString( instancesToProcess ) ), "passData", "imModalButtonEvent" } );
	}

	/**
	 * Adds the page for the older versions of FR than the latest.
	 */
	private boolean createAlternateConfirmPage( TabPageBuilder tabPageBuilder, Instance instance, int size, int count ) {
		// Starting at true makes the method return false when there is no FR instance to act on;
		// otherwise the stored start option decides.
		boolean isManualRestart = true;
		if( parameters.containsKey( "uninstall" ) && instance.getFrInstance() == null ) {
			tabPageBuilder.addTextSection( "Unable to uninstall, FusionReactor is not installed on this instance", " center alert alert-info" );
		} else {
			isManualRestart = instance.getFrInstance().getStartOption().equalsIgnoreCase( "Manual" );

			// Only "upgrade" or "uninstall" reach this page, and the word is spliced into the
			// messages; "upgrade" gets the irregular form "upgraded" while uninstall gets
			// "uninstalled" by adding "ed".
			String stage = "upgrade";

			if( parameters.containsKey( "uninstall" ) ) {
				stage = "uninstall";
				tabPageBuilder.addTextSection( "We are going to attempt to uninstall FusionReactor from your server.", " center alert alert-warn" );
			} else {
				tabPageBuilder.addTextSection( "We are going to attempt to upgrade FusionReactor to the latest version.", " center alert alert-warn" );
			}

			// A manual start option gets only a stop reminder; otherwise the message depends on
			// whether this is the last or only tab (act on Confirm) or an earlier one (act at the
			// end of the dialog), and on the submitted restart choice.
			if( isManualRestart ) {
				tabPageBuilder.addTextSection( "Ensure your instance is stopped before continuing.", " center alert alert-warn" );

			} else if( size == 1 || count == size ) {
				// The restart choice is read with toString, so this path expects the
				// effectOnServer field from addRestartTab to have been submitted.
				if( parameters.get( "effectOnServer" + instance.getId() ).toString().equals( "Restart Server" ) ) {
					tabPageBuilder.addTextSection( "Once you click <strong>\"Confirm\"</strong> "
						+ "we will attempt to <strong>stop</strong>, <strong>"
						+ stage + " FusionReactor</strong> and <strong>restart</strong> your application server(s) that FusionReactor is being " + ( stage.equals( "upgrade" ) ? "upgraded" : stage + "ed" )
						+ " on.", " center alert alert-warn" );
				} else {
					tabPageBuilder.addTextSection( "Once you click <strong>\"Confirm\"</strong> "
						+ "we will attempt to <strong>stop</strong> and <strong>"
						+ stage + " FusionReactor</strong> for you.", " center alert alert-warn" );
				}
			} else if( count != size ) {
				if( parameters.get( "effectOnServer" + instance.getId() ).toString().equals( "Restart Server" ) ) {
					tabPageBuilder.addTextSection( "We will attempt to <strong>stop</strong>,<strong>"
						+ stage + " FusionReactor</strong> and <strong>restart</strong> your server for you at the end of the dialog, you will still have a chance to confirm your settings before any action is taken on your server.", " center alert alert-warn" );
				} else {
					tabPageBuilder.addTextSection( "We will attempt to <strong>stop</strong> and <strong>"
						+ stage + " FusionReactor</strong> for you at the end of the dialog, you will still have a chance to confirm your settings before any action is taken on your server.", " center alert alert-warn" );
				}
			}

			// An uninstall of a manually installed instance lists the JVM arguments to remove by
			// hand: the stored options plus the cloud group options after a space when they are
			// non-empty.
			if( parameters.containsKey( "uninstall" ) && instance.getFrInstance().getInstallOption().equals( OptionMethod.Manual.getName() ) ) {
				tabPageBuilder.addTextSection( "Please remove the following JVM arguments from the <a target='_blank' href='" + HelpTool.getHelp().getURL( "instance.manager.manual.installation" ).toString() + "'>configuration file</a> for your server:", " center alert alert-warn" );
				String cloudGroupOpts = instance.getFrInstance().getCloudGroupOpts();
				tabPageBuilder.addCodeSection( instance.getFrInstance().getOpts().toString() + ( !cloudGroupOpts.isEmpty() ? " " + cloudGroupOpts : "" ), " alert alert-info" );

				if( isManualRestart ) {
					if( size == 1 || size == count ) {
						tabPageBuilder.addTextSection( "Once you click <strong>\"Confirm\"</strong> you will need to <strong>restart</strong> your server for the changes to take effect", " center alert alert-warn" );

					} else if( count != size ) {
						tabPageBuilder.addTextSection( "At the end of this dialog you will need to <strong>restart</strong> your server for the changes to take effect", " center alert alert-warn" );
					}
				}
			}
		}
		// Tells confirm whether this instance needs a restart step, i.e. whether its start option
		// is not Manual.
		return !isManualRestart;
	}

	/**
	 * Adds the standard confirmation page.
	 */
	private boolean createStandardConfirmPage( TabPageBuilder tabPageBuilder, Instance instance, int size, int count ) throws InstanceManagerException {
		// A port check failure only adds an error note; inst stays null, so no clash warning
		// follows and the page is still built.
		Instance inst = null;
		try {
			inst = checkPorts( instance );
		} catch( InstanceManagerException e ) {
			tabPageBuilder.addTextSection( "We were unable to determine your port configuration. This may indicate something is wrong with your instances.", " center alert alert-error" );
		}

		String id = instance.getId();
		boolean restartNeeded = true;

		// An option mismatch thrown by createConfirmTable is not caught here and propagates out of
		// confirm.
		tabPageBuilder.addSection( createConfirmTable( instance ) );

		TableSectionBuilder tsb = new TableSectionBuilder( new TableSection( "confirm", "confirm" ) );

		//get the install option
		IServerInstance serverInstance = ServerInstanceTracker.find( instance.getServer().getType() );

		// The same option resolution as createConfirmTable, repeated so installOption can be read
		// below for the config file check and the manual-install branch.
		OptionMethod installMethod = OptionMethod.fromString( parameters.get( "installation" + id ) );
		List<Option> installOpts = serverInstance.getInstallOptions( instance );

		Option installOption = installMethod == OptionMethod.Unknown ? findByOptionMethod( installOpts, OptionMethod.fromString( instance.getFrInstance().getInstallOption() ) ) : findByOptionMethod( installOpts, installMethod );

		//get the restart option
		OptionMethod restartMethod = OptionMethod.fromString( parameters.get( "restart" + id ) );
		List<Option> restartOpts = serverInstance.getRestartOptions( instance );
		Option restartOption = findByOptionMethod( restartOpts, restartMethod );

		// A clash names the other instance; the submitted port is still allowed and the user is
		// only warned.
		if( inst != null ) {
			tabPageBuilder.addTextSection( "The port you have chosen for " + escapeHtml( (String) parameters.get( "fri_name" + instance.getId() ) ) + " is already in use by " + escapeHtml( getInstanceName( inst ) ) + ". Are you sure you want to do this? This can lead to undefined behaviour.", " center alert alert-warn" );
		}

		//---- set the warning message ---//
		if( instance.getFrInstance() != null && !ProcessHelper.checkForChanges( instance, parameters ) && instance.getFrInstance().getMajorVersion() != 4 ) {
			restartNeeded = false;
		} else {
			String effectOnServer = (String) parameters.get( "effectOnServer" + id );

			// For a non-Manual start method with a restart choice submitted, a choice containing
			// "Restart" gives a message by tab position; any other choice means no restart is
			// needed; Manual or a missing choice tells the user to restart by hand and leaves
			// restartNeeded true.
			if( !parameters.get( "restart" + id ).toString().equalsIgnoreCase( OptionMethod.Manual.getName() ) && effectOnServer != null ) {
				if( effectOnServer.contains( "Restart" ) ) {
					if( size == 1 || count == size ) {
						tabPageBuilder.addTextSection( "Once you click <strong>\"Confirm\"</strong> "
							+ "we will attempt to <strong>restart</strong> your application server(s) being modified.", " center alert alert-warn" );

					} else if( count != size ) {
						tabPageBuilder.addTextSection( "We will attempt to restart your server at the end of the dialog, you will still have a chance to confirm your settings before any action is taken on your server.", " center alert alert-warn" );
					}
				} else {
					restartNeeded = false;
				}
			} else {
				if( size == 1 || size == count ) {
					tabPageBuilder.addTextSection( "Once you click <strong>\"Confirm\"</strong> you will need to <strong>restart</strong> your server for the changes to take effect", " center alert alert-warn" );

				} else {
					tabPageBuilder.addTextSection( "At the end of this dialog you will need to <strong>restart</strong> your server for the changes to take effect", " center alert alert-warn" );
				}
			}

			//Check if configuration file for this server already has FR settings.
			if( installMethod != OptionMethod.Manual && instance.getFrInstance() == null ) {
				File configFile;
				String pathToFile = null;

				// For multi-server types the file is serverRoot/bin/ plus the chosen config name,
				// with ".config" appended when missing; for other types the checked file is the
				// install option's own path, which requires that option to be a FileOption, while
				// the path shown comes from matchInstallMethod.
				if( instance.getServer().getDisplayType().contains( "Multi" ) ) {
					String configName;
					if( !parameters.get( "config_file" + id ).toString().endsWith( ".config" ) ) {
						configName = parameters.get( "config_file" + id ) + ".config";
					} else {
						configName = (String) parameters.get( "config_file" + id );
					}
					pathToFile = instance.getServer().getServerRoot() + "/bin/" + configName;
					configFile = new File( pathToFile );
				} else {
					configFile = new File( ( (FileOption) installOption ).getPath() );
					pathToFile = ApplicationHelper.matchInstallMethod( instance, installOption.getMethod() ).getPath();
				}

				if( configFile.exists() ) {
					String content = FileHelper.readFile( configFile );

					// When the file already holds agent arguments the user is told they will be
					// overwritten, naming the button they are about to press.
					if( ApplicationHelper.containsFRArgs( content ) ) {
						String buttonText;

						if( size == 1 ) {
							buttonText = "Confirm";
						} else {
							buttonText = "Next";
						}

						tabPageBuilder.addTextSection( "Your configuration file for this server: " + escapeHtml( pathToFile ) + "<br />already contains FusionReactor JVM Arguments.<br />If you click \"" + buttonText + "\" these will be overwritten.", " center alert alert-warn" );
					}
				}
			}
		}

		// A new instance uses the submitted name and an existing one its stored name, matching the
		// confirm table's Instance Name row.
		String instanceName;
		if( instance.getFrInstance() == null ) {
			instanceName = (String) parameters.get( "fri_name" + id );
		} else {
			instanceName = instance.getFrInstance().getName();
		}

		//User needs to edit their configuration file before continuing
		if( installOption.getMethod().equals( OptionMethod.Manual ) ) {

			// A manual install method cannot edit files, so the page shows the exact arguments the
			// user must paste into the server configuration.
			tabPageBuilder.addTextSection( "Please ensure the following JVM arguments are placed in the <a target='_blank' href='" + HelpTool.getHelp().getURL( "instance.manager.manual.installation" ).toString() + "'>configuration file</a> for your server: ", " center alert alert-warn" );

			String cloudGroup = instance.getFrInstance() == null ? (String) parameters.get( "fri_cloud_group" + id ) : instance.getFrInstance().getCloudGroup();

			tabPageBuilder.addCodeSection( "-javaagent:"
				+ new File( configuration.getStringValue( "instance_location" ) ).getParentFile().getParentFile() + File.separator + "instance" + File.separator + instanceName + File.separator + "fusionreactor.jar=name=" + instanceName
				+ ",address=" + ( !parameters.get( "fri_listen_all" + id ).toString().equalsIgnoreCase( "false" ) ? "" + (String) parameters.get( "fri_port" + id ) : (String) parameters.get( "fri_address" + id ) + ":" + (String) parameters.get( "fri_port" + id ) )
				+ ( !parameters.get( "j2ee_active" + id ).toString().equalsIgnoreCase( "false" ) ? "" : ",external=" + parameters.get( "j2ee_active" + id ).toString() )
				+ ( cloudGroup != null && !cloudGroup.isEmpty() ? " " + "-Dfr.cloud.group="+cloudGroup : "" )
				, " left alert alert-info" );
		}

		//And Lastly the permission settings text!
		if( OSUtils.isLinux() ) {
			// The permissions note appears on Linux only and names the parent of
			// "instance_location" joined with the escaped instance name.
			tabPageBuilder.addTextSection( "Please ensure that the user of your server and FRAM both have read and write access to the FusionReactor instance folder at " + new File( configuration.getStringValue( "instance_location" ) ).getParentFile().getAbsolutePath() + File.separator + escapeHtml( instanceName ), " alert alert-warn center" );
		}
		return restartNeeded;
	}

	/**
	 * Emits a jQuery function named toggleOptions plus the hyphen-free id, since hyphens are not
	 * allowed in a JavaScript identifier; it enables both the "sel_" element and the select for
	 * the service name when either the restart or the install select reads "Service", and disables
	 * them otherwise.
	 */
	private String buildToggleOptions( Instance instance ) {

		String restartElementID = "#restart" + instance.getId();
		String installElementID = "#installation" + instance.getId();
		String serviceNameElementID = "#sel_service_name" + instance.getId();
		String serviceNameSelectID = "#service_name" + instance.getId();

		String func = "func://function toggleOptions" + instance.getId().replaceAll( "-", "" ) + "(elem, params, stage, event) {   \"use strict\";"
			+ "   if( "
			+ "$('" + restartElementID + "').val() == 'Service' || $('" + installElementID + "').val() == 'Service' "
			+ ") {     $('" + serviceNameElementID + "').removeAttr('disabled'); $('" + serviceNameSelectID + "').removeAttr('disabled');"
			+ "   } else {      $('" + serviceNameElementID + "').attr('disabled',true); $('" + serviceNameSelectID + "').attr('disabled',true); }};";

		return func;
	}

	/**
	 * When the restart select changes to Service, the install select is moved to Service and its
	 * visible label updated if that option exists; Script likewise maps to Config; the function
	 * then calls toggleOptions so the service name field follows.
	 */
	private String buildTomcatRestartToggle( Instance instance ) {
		String func;

		String restartElementID = "#restart" + instance.getId();
		String installElementID = "#installation" + instance.getId();

		func = "func://function toggleTomcatRestartOptions" + instance.getId().replaceAll( "-", "" ) + "(elem, params, stage, event) {   \"use strict\";"
			+ "if( $('" + restartElementID + "').val() == 'Service' && $('" + installElementID + " option[value=Service]').length != 0 ) {" +
			"$('" + installElementID + "').val('Service');" +
			"$('#sel_installation" + instance.getId() + "').text('Automatically configure the Windows Service');" +
			"}else if( $('" + restartElementID + "').val() == 'Script' && $('" + installElementID + " option[value=Config]').length != 0 ) {" +
			"$('" + installElementID + "').val('Config');" +
			"$('#sel_installation" + instance.getId() + "').text('Automatically configure the setenv.bat file');" +
			"}toggleOptions" + instance.getId().replaceAll( "-", "" ) + "();};";

		return func;
	}

	/**
	 * The mirror of the restart toggle: Service install sets restart to Service, and Config
	 * install sets restart to Script, but the Script branch checks for a Script option in the
	 * install select before setting restart; it ends with toggleOptions too.
	 */
	private String buildTomcatInstallToggle( Instance instance ) {
		String func;

		String restartElementID = "#restart" + instance.getId();
		String installElementID = "#installation" + instance.getId();

		func = "func://function toggleTomcatInstallOptions" + instance.getId().replaceAll( "-", "" ) + "(elem, params, stage, event) {   \"use strict\";" +
			"if( $('" + installElementID + "').val() == 'Service' && $('" + installElementID + " option[value=Service]').length != 0) {" +
			"$('" + restartElementID + "').val('Service');" +
			"$('#sel_restart" + instance.getId() + "').text('Using the Windows Service');" +
			"}else if( $('" + installElementID + "').val() == 'Config' && $('" + installElementID + " option[value=Script]').length != 0 ) {" +
			"$('" + restartElementID + "').val('Script');" +
			"$('#sel_restart" + instance.getId() + "').text('Using catalina.bat script');" +
			"}toggleOptions" + instance.getId().replaceAll( "-", "" ) + "();};";

		return func;
	}

	/**
	 * Finds an option of the same OptionMethod as the specified method.
	 *
	 * @param options the options
	 * @param method  the method to search for
	 * @return the option matching the method, or null
	 */
	private static Option findByOptionMethod( List<Option> options, OptionMethod method ) {
		// The first option in list order whose method equals the requested one wins, so later
		// duplicates are never returned.
		for( Option option : options ) {
			if( option.getMethod().equals( method ) ) {
				return option;
			}
		}
		return null;
	}

	/**
	 * Escapes the five HTML-sensitive characters so submitted names, paths and ports can be placed
	 * into page markup; null is returned as null, e.g. a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;, and an apostrophe becomes &#39;.
	 */
	private static String escapeHtml( String value ) {
		if( value == null ) {
			return null;
		}
		StringBuilder sb = new StringBuilder( value.length() );
		for( char c : value.toCharArray() ) {
			switch( c ) {
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}

	/**
	 * Enables the "sel_config_file" element only while the install select reads "Config", since
	 * the config file choice only matters for that method; it is attached to the installation
	 * field for multi-server types.
	 */
	private String buildConfigNameToggle( Instance instance ) {
		String func;

		String installElementID = "#installation" + instance.getId();
		String configElementID = "#sel_config_file" + instance.getId();

		func = "func://function toggleConfigName" + instance.getId().replaceAll( "-", "" ) + "(elem, params, stage, event) {   \"use strict\";"
			+ "   if( "
			+ "$('" + installElementID + "').val() == 'Config' "
			+ ") {     $('" + configElementID + "').removeAttr('disabled')"
			+ "   } else {      $('" + configElementID + "').attr('disabled',true);   }};";

		return func;
	}

	/**
	 * Emits a function that enables the FR address select only when the listen-on control reads
	 * 'false', i.e. when listening on a specific address.
	 */
	private String buildFRAddressToggle( Instance instance ) {
		String func;

		String listenOnElementID = "#fri_listen_all" + instance.getId();
		String addressElementID = "#sel_fri_address" + instance.getId();

		func = "func://function toggleFRAddress" + instance.getId().replaceAll( "-", "" ) + "(elem, params, stage, event) {   \"use strict\";"
			+ "   if( "
			+ "$('" + listenOnElementID + "').val() == 'false' "
			+ ") {     $('" + addressElementID + "').removeAttr('disabled');"
			+ "   } else {      $('" + addressElementID + "').attr('disabled',true);   }};";

		return func;
	}

	/**
	 * When the ED selector reads 'false', both password fields are disabled and lose their
	 * data-validations attribute so the hidden fields do not block submission; otherwise they are
	 * re-enabled, with isRequired on the first field and passMatch on the confirm field.
	 */
	private String buildEDPasswordToggle( Instance instance ) {
		String func;

		String edAddElementID = "#ed_add" + instance.getId();
		String firstPassword = "#password" + instance.getId();
		String passwordConfirm = "#fri_password" + instance.getId();

		func = "func://function toggleEdPassword" + instance.getId().replaceAll( "-", "" ) + "(elem, params, stage, event) {   \"use strict\";"
			+ "   if( "
			+ "$('" + edAddElementID + "').val() == 'false' "
			+ ") {     $('" + firstPassword + "').attr('disabled', true); "
			+ "    $('" + firstPassword + "').removeAttr('data-validations'); "
			+ "    $('" + passwordConfirm + "').attr('disabled', true); "
			+ "    $('" + passwordConfirm + "').removeAttr('data-validations');"
			+ "   } else {      $('" + firstPassword + "').removeAttr('disabled'); "
			+ "     $('" + firstPassword + "').attr('data-validations','isRequired'); "
			+ "     $('" + passwordConfirm + "').removeAttr('disabled'); "
			+ "     $('" + passwordConfirm + "').attr('data-validations','passMatch');"
			+ "   }};";

		return func;
	}

	/**
	 * Gives the base wizard the injected log service.
	 */
	protected InstanceManagerLog getLog() {
		return log;
	}

	/**
	 * Returns the licence level string this page declares to its base class.
	 */
	protected String getRequiredLicenceLevel() {
		return "noLicense";
	}

	/**
	 * Check the port configuration of the specified {@link Instance instance} against other instances.
	 * <p>
	 * This checks all other instances port configurations to see if they are using the same port as this one and returns that instance,
	 * otherwise null.
	 *
	 * @param instance The instance to check
	 * @return an instance with the same port configuration as this one, else null
	 * @throws InstanceManagerException if an error occurs
	 */
	@SuppressWarnings( "rawtypes" )
	private Instance checkPorts( Instance instance ) throws InstanceManagerException {

		// Any failure, including runtime errors, is logged and rethrown as
		// InstanceManagerException, which createStandardConfirmPage catches and turns into an
		// error note.
		try {

			List<Instance> currentInstances = ServerCache.getAllInstances();

			// The instance under check is removed by equality so it is never reported as clashing
			// with itself.
			currentInstances.remove( instance );

			String currentInstPort = (String) parameters.get( "fri_port" + instance.getId() );

			for( Instance inst : currentInstances ) {
				String instPort;
				// Instances that already have an FR instance are compared by their stored port,
				// and new ones by the port submitted for them in this same request.
				if( inst.getFrInstance() != null ) {
					instPort = inst.getFrInstance().getPort();
				} else {
					instPort = (String) parameters.get( "fri_port" + inst.getId() );
				}

				if( instPort != null ) {

					// An empty port means no web server and never counts as a clash; the first
					// match wins, e.g. two new instances both submitted as "8089" flag each other.
					if( !instPort.equals( "" ) && instPort.equals( currentInstPort ) ) {
						return inst;
					}
				}
			}

		} catch( Throwable t ) {
			IMLog.warn( "Cannot check ports", t );
			throw new InstanceManagerException( "Cannot check ports" );
		}

		return null;
	}

	/**
	 * Returns the stored name for an existing instance, the submitted name for a new one, and null
	 * for a null instance or any failure, which is logged.
	 */
	private String getInstanceName( Instance instance ) {
		try {
			if( instance == null ) {
				return null;
			} else if( instance.getFrInstance() != null ) {
				return instance.getFrInstance().getName();
			} else {
				return (String) parameters.get( "fri_name" + instance.getId() );
			}
		} catch( Throwable t ) {
			IMLog.warn( "Failed to get instance name", t );
		}
		return null;
	}

	protected void bindConfiguration( IConfiguration configuration ) {
		this.configuration = configuration;
	}

	/**
	 * Clears the field only when the service being unbound is the one held, so a late unbind of a
	 * replaced service cannot wipe a newer binding.
	 */
	protected void unbindConfiguration( IConfiguration configuration ) {
		if( this.configuration == configuration ) {
			this.configuration = null;
		}
	}

	protected void bindOdl( IODLicenseService odl ) {
		this.odl = odl;
	}

	/**
	 * Same identity check as the configuration unbind, for the licence service.
	 */
	protected void unbindOdl( IODLicenseService odl ) {
		if( this.odl == odl ) {
			this.odl = null;
		}
	}

	protected void bindLog( InstanceManagerLog log ) {
		this.log = log;
	}

	/**
	 * Same identity check for the log service.
	 */
	protected void unbindLog( InstanceManagerLog log ) {
		if( this.log == log ) {
			this.log = null;
		}
	}
}
