/*
 * Drives a server settings screen by mapping the fields and tables of a virtual space onto server
 * setting keys and back. onSettingsCreate binds every member to its path, registers this object as
 * row-selection listener on both tables, and calls refreshSettings, which copies the stored
 * settings into the fields and then validates them once with a null event. Each later edit of a
 * listed field goes to onSettingsChange: it validates every field and, when all pass,
 * applySettings writes the fields into the server settings and flush writes the configuration
 * file. The refreshing flag is shared by these paths so values pushed in by the code are not
 * treated as user edits. onSettingsCreate must run before any other handler, since every field is
 * assigned there.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.UISpinner;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.IVSTableRowSelectionListener;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableRowSelection;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.io.IOException;

/**
 * Implements the row-selection callback so that picking a row in either the environment table or
 * the log level table can mark the dashboard as needing a restart.
 */
@VS(ref = "ServerAdmin:/vs/settings")
public class SettingsDesktop implements IVSTableRowSelectionListener {

	/**
	 * Assigned from the creation event; all path lookups in onSettingsCreate go through it.
	 */
	private VirtualSpace nsSettings;

	/**
	 * Singleton captured when the object is built; refreshSettings and applySettings both reach
	 * the live ServerSettings through it.
	 */
	private final ServerShell server = ServerShell.getInstance();
	
	// GENERAL
	private VSField settingsDescription;
	private VSField settingsEnvironment;
	/**
	 * Default environment name as read at the last refresh; applySettings falls back to it when no
	 * environment row is selected.
	 */
	private String defaultEnvironment;
	/**
	 * One single-column row per configured environment, holding its atom name; the selected row
	 * becomes $defaultConfigEnv on apply.
	 */
	private VSTable envTable;
	
	// DATABASE
	private VSField settingsAutoCreate;
	/**
	 * Directory and host/port are treated as mutually exclusive by onSettingsChange, which
	 * disables one side while the other holds text.
	 */
	private VSField settingsDBDirectory;
	private VSField settingsHostName;
	private VSField settingsHostPort;
	private VSField settingsAutoStart;
	
	// WEB SERVER
	private VSField settingsExternalServer;
	private VSField settingsRootDirectory;
	private VSField settingsDirectoryListing;
	private VSField settingsGZip;
	
	//AUTHENTICATION
	private VSField settingsRealm;
	private VSField settingsRealmFile;
	private VSField settingsBasicAuth;
	
	//LOGGING
	private VSField settingsLoggingFile;
	private VSField settingsMaxLog;
	/**
	 * Row index is the stored $logLevel minus one, so the first row stands for level 1.
	 */
	private VSTable settingsLogLevelTable;
	private VSField settingsLogConsole;
	private VSField settingsHistorySize;
	
	//UPLOAD FILES
	private VSField settingsAllowUpload;
	private VSField settingsMaxFileSize;
	private VSField settingsUploadDirectory;
	/**
	 * This field and the upload fields after it are looked up with getFieldNull and may be null
	 * when the space lacks them; refreshInteger, saveInteger, checkRange, checkTypes and setNull
	 * each skip a null field.
	 */
	private VSField settingsUploadServerQuota;
	private VSField settingsUploadSessionQuota;
	private VSField settingsUploadMaxFiles;
	private VSField settingsUploadChunkSize;
	private VSField settingsUploadIdleTimeout;
	private VSField settingsUploadStartTimeout;
	private VSField settingsUploadMaxPause;
	private VSField settingsUploadTypes;

	//SECURITY
	private VSField settingsMaxKeyAge;
	
	//TRANSACTION
	private VSField settingsMinTrans;
	private VSField settingsMaxTrans;
	private VSField settingsTransCount;
	
	//GEOLOCATION
	private VSField settingsMaxHistorySize;
	
	//SAVE
	private VSField settingsValid;
	/**
	 * Dashboard action in another space, executed after an explicit save.
	 */
	private VSAction resetSaveButton;
	/**
	 * Dashboard flag set to true when a table row selection changes outside a refresh.
	 */
	private VSField restart;

	//CONNECTION
	private VSAction testConnection;
	private VSField stateConnection;

	/**
	 * True while refreshSettings is writing values into the fields; onRowSelection and
	 * onSettingsChange check it to tell code-driven updates from user edits.
	 */
	private boolean refreshing;

	/**
	 * Loads every stored setting into its field, then calls onSettingsChange(null) so messages,
	 * enabled states and settingsValid match the loaded values without anything being saved.
	 */
	private void refreshSettings() throws PropException, KStringException {

		// Set before any field or table is touched, so selection and change callbacks raised by
		// these writes do not flag a restart or save.
		refreshing = true;
		ServerSettings serverSettings = server.getServerProperties()
				.getServerSettings();

		// ENVIRONMENTS
		ServerConfigEnvProps[] env = (ServerConfigEnvProps[]) serverSettings
				.getAllProps(ServerConfigEnvProps.class);
		// Each environment's atom name is compared with this name to find the row to select.
		String tmpEnv = serverSettings
				.getDefaultServerConfigurationEnvironmentName();
		defaultEnvironment = tmpEnv;
		// A one-element array reused for every row, since the table has a single name column.
		Value[] values = new Value[1];		
		envTable.clear();
		// Stays 0 when no environment name matches, so the first row is selected; with
		// environments dev and prod and default prod, selected ends as 1.
		int selected=0;
		for (int i = 0; i < env.length; i++) {
			String tmpName;
			if ((tmpName = env[i].getPropAtom().getAtomName()).equals(tmpEnv))
				selected = i;
			values[0] = new Value(tmpName);
			envTable.addRow(values);
		}
		envTable.setSelection(selected);

		// GENERAL
		settingsDescription.set_String(serverSettings.getDescription());
		
		// DATABASE
		settingsAutoCreate.set_Boolean(serverSettings.getBool("$dbAutoCreate",
				true));
		settingsDBDirectory.set_String(serverSettings.getString("$dbDirectory"));
		settingsHostName.set_String(serverSettings.getString("$dbHost"));
		IntProp tmpInt;
		// A missing $dbPort leaves the field null, so the spinner shows empty rather than 0; the
		// same ternary is repeated for the other integer settings below.
		settingsHostPort.set_Integer((tmpInt = (IntProp) serverSettings
				.getProp("$dbPort", IntProp.class)) != null ? tmpInt.getInt()
						: null);
		// getBool with a default of true makes an absent $dbAutoStart show as checked, as with
		// $dbAutoCreate and $logToConsole; the upload, web server and authentication flags are
		// read without a default.
		settingsAutoStart.set_Boolean(serverSettings.getBool("$dbAutoStart",
				true));

		// LOGGING
		settingsLoggingFile
				.set_String(serverSettings.getString("$logFileName"));
		settingsMaxLog
				.set_Integer((tmpInt = (IntProp) serverSettings.getProp(
						"$maxLogFileSize", IntProp.class)) != null ? tmpInt
								.getInt() : null);
		// Stored level is 1-based and the table index 0-based: $logLevel 3 selects row 2, and a
		// missing level gives -1, meaning no selection.
		settingsLogLevelTable
				.setSelection((tmpInt = (IntProp) serverSettings.getProp(
						"$logLevel", IntProp.class)) != null ? tmpInt.getInt() - 1 : -1);
		settingsLogConsole.set_Boolean(serverSettings.getBool("$logToConsole",
				true));
		settingsHistorySize
				.set_Integer((tmpInt = (IntProp) serverSettings.getProp(
						"$logHistorySize", IntProp.class)) != null ? tmpInt
								.getInt() : null);

		// UPLOAD
		settingsAllowUpload.set_Boolean(serverSettings.getBool("$upload.allow"));
		settingsMaxFileSize
			.set_Integer((tmpInt = (IntProp) serverSettings.getProp(
						"$upload.maxSize", IntProp.class)) != null ? tmpInt
								.getInt() : null);
		settingsUploadDirectory.set_String(serverSettings.getString("$upload.dir"));
		// The helper is used here because these upload fields may be absent from the space.
		refreshInteger(settingsUploadServerQuota, serverSettings,"$upload.quota.server");
		refreshInteger(settingsUploadSessionQuota, serverSettings,"$upload.quota.session");
		refreshInteger(settingsUploadMaxFiles, serverSettings,"$upload.maxFiles");
		refreshInteger(settingsUploadChunkSize, serverSettings,"$upload.chunkSize");
		refreshInteger(settingsUploadIdleTimeout, serverSettings,"$upload.idleTimeout");
		refreshInteger(settingsUploadStartTimeout, serverSettings,"$upload.startTimeout");
		refreshInteger(settingsUploadMaxPause, serverSettings,"$upload.maxPause");
		// The media type list is optional in the space, so it is only filled when the field
		// exists.
		if (settingsUploadTypes != null) {
			settingsUploadTypes.set_String(serverSettings.getString("$upload.types"));
		}

		// SECURITY
		settingsMaxKeyAge
				.set_Integer((tmpInt = (IntProp) serverSettings.getProp(
						"$maxServerKeyAge", IntProp.class)) != null ? tmpInt
								.getInt() : null);

		// WEBSERVER
		settingsExternalServer.set_String(serverSettings.getString("$extServerURL"));
		settingsRootDirectory.set_String(serverSettings.getString("$fileProviderRoot"));
		settingsDirectoryListing.set_Boolean(serverSettings.getBool("$dirList"));
		settingsGZip.set_Boolean(serverSettings.getBool("$gzip"));
		
		// AUTHENTICATION
		settingsRealm.set_String(serverSettings.getString("$realm"));
		settingsRealmFile.set_String(serverSettings.getString("$realmProperties"));
		settingsBasicAuth.set_Boolean(serverSettings.getBool("$auth.basic"));
		
		// TRANSACTION
		settingsMinTrans.set_Integer((tmpInt = (IntProp)serverSettings.getProp("$cache.minLength",IntProp.class)) !=null ?tmpInt.getInt():null);
		settingsMaxTrans.set_Integer((tmpInt = (IntProp) serverSettings.getProp("$cache.maxLength",IntProp.class)) !=null ?tmpInt.getInt():null);
		settingsTransCount.set_Integer((tmpInt = (IntProp) serverSettings.getProp("$cache.count",IntProp.class)) !=null ?tmpInt.getInt():null);
		
		// GEOLOCATION
		settingsMaxHistorySize.set_Integer((tmpInt = (IntProp) serverSettings.getProp("$maxLocationHistory",IntProp.class)) !=null ?tmpInt.getInt():null);

		// Cleared before validation so the final call runs with normal state; the null event keeps
		// onSettingsChange from applying, flushing or flagging a restart.
		refreshing = false;
		onSettingsChange(null);
	}

	/**
	 * Runs when the settings space is created; binds each member to its path, fetches the
	 * dashboard props, registers listeners and loads the current values.
	 */
	@OnVSCreate(name = "settings")
	public void onSettingsCreate(VSCreateEvent event) throws PropException,
			KStringException {

		nsSettings = event.getVirtualSpace();

		// GENERAL
		settingsDescription = nsSettings.getField("settings/general/description");
		settingsEnvironment = nsSettings.getField("settings/general/defaultEnvironment");
		envTable = nsSettings.getTable("settings/general/environments");
		
		// DATABASE
		settingsAutoCreate = nsSettings.getField("settings/database/autoCreateTable");
		settingsDBDirectory = nsSettings.getField("settings/database/databaseDirectory");
		settingsHostName = nsSettings.getField("settings/database/hostname");
		settingsHostPort = nsSettings.getField("settings/database/portNumber");
		settingsAutoStart = nsSettings.getField("settings/database/autoStartServer");
		
		// WEB SERVER
		settingsExternalServer = nsSettings.getField("settings/webServer/externalServerURL");
		settingsRootDirectory = nsSettings.getField("settings/webServer/rootDirectory");
		settingsDirectoryListing = nsSettings.getField("settings/webServer/directoryListing");
		settingsGZip = nsSettings.getField("settings/webServer/useGzip");
		
		//AUTHENTICATION
		settingsRealm=nsSettings.getField("settings/authentication/realm");
		settingsRealmFile=nsSettings.getField("settings/authentication/realmPropertiesFile");
		settingsBasicAuth=nsSettings.getField("settings/authentication/basic");
		
		//LOGGING
		settingsLoggingFile = nsSettings.getField("settings/logging/fileName");
		settingsMaxLog = nsSettings.getField("settings/logging/fileLogMaxSize");
		settingsLogLevelTable = nsSettings.getTable("settings/logging/logLevelTable");
		settingsLogConsole = nsSettings.getField("settings/logging/logToConsole");
		settingsHistorySize = nsSettings.getField("settings/logging/historySize");

		//UPLOAD FILES
		settingsAllowUpload = nsSettings.getField("settings/uploadFiles/allowUploadFiles");
		settingsMaxFileSize = nsSettings.getField("settings/uploadFiles/fileUploadMaxSize");
		settingsUploadDirectory = nsSettings.getField("settings/uploadFiles/stagingDirectory");
		// getFieldNull returns null for a missing path, unlike getField used above; the upload
		// limits and permitted types may therefore be missing.
		settingsUploadServerQuota = nsSettings.getFieldNull("settings/uploadFiles/serverQuota");
		settingsUploadSessionQuota = nsSettings.getFieldNull("settings/uploadFiles/sessionQuota");
		settingsUploadMaxFiles = nsSettings.getFieldNull("settings/uploadFiles/maxFiles");
		settingsUploadChunkSize = nsSettings.getFieldNull("settings/uploadFiles/chunkSize");
		settingsUploadIdleTimeout = nsSettings.getFieldNull("settings/uploadFiles/idleTimeout");
		settingsUploadStartTimeout = nsSettings.getFieldNull("settings/uploadFiles/startTimeout");
		settingsUploadMaxPause = nsSettings.getFieldNull("settings/uploadFiles/maxPause");
		settingsUploadTypes = nsSettings.getFieldNull("settings/uploadFiles/permittedTypes");
		
		//SECURITY
		settingsMaxKeyAge = nsSettings.getField("settings/security/maxServerKeyAge");
		
		//TRANSACTION
		settingsMinTrans = nsSettings.getField("settings/transaction/minLenght");
		settingsMaxTrans = nsSettings.getField("settings/transaction/maxLenght");
		settingsTransCount = nsSettings.getField("settings/transaction/count");
		
		//GEOLOCATION
		settingsMaxHistorySize = nsSettings.getField("settings/geolocation/maxHistorySize");
		
		//SAVE
		settingsValid = nsSettings.getField("settings/settingsValid");
		
		testConnection = nsSettings.getAction("settings/database/testConnection");
		
		stateConnection = nsSettings.getField("settings/database/stateConnection");
		
		// Runtime props of the dashboard space, fetched through the session so this screen can
		// drive its reset/save action and restart flag.
		IAppSessionGyro asg = event.getAppSessionGyro();
		resetSaveButton = asg.getRuntimePropFromReference("ServerAdmin:/vs/dashboard/resetSave", true);
		restart = asg.getRuntimePropFromReference("ServerAdmin:/vs/dashboard/restart", true); 

		// Listeners are added before refreshSettings, so any selection events caused by loading
		// arrive while refreshing is true and are ignored.
		settingsLogLevelTable.addListener(this);
		envTable.addListener(this);
		
		refreshSettings();
	}

	@Override
	public void onRowSelection(VSTableRowSelection selection) {
		try {
			if (!refreshing)
				restart.set_Boolean(true);
		} catch (ValueConversionException e) {
			// The conversion failure is logged and swallowed rather than passed to the caller.
			ILog.SEVERE(this.getClass(), "Cannot set the restart flag after a row selection in the settings", e);
		}

	}

	/**
	 * Copies the fields into the server settings as they stand, without consulting settingsValid,
	 * then executes the dashboard reset/save action.
	 */
	@OnVSAction(name = "settings/saveSettings")
	public void onSettingsSave(VSActionEvent event) throws PropException {
		applySettings();
		resetSaveButton.invokeExecute();
	}

	 
	/**
	 * Writes each field back to its key: a present value is stored, an absent one removes the key
	 * so the defaults used by refreshSettings apply again, e.g. a removed $dbAutoCreate reads back
	 * as true.
	 */
	private void applySettings() throws PropException {

		String tmpStr;
		Boolean tmpBool;
		ServerSettings serverSettings = server.getServerProperties()
				.getServerSettings();

		// GENERAL
		if ((tmpStr = settingsDescription.get_String()) != null)
			serverSettings.setString(Atom.DESCR,tmpStr);
		else
			serverSettings.removeProp(Atom.DESCR);
		// The environment name is taken from column 0 of the first selected row; with no selection
		// the name from the last refresh is written back.
		VSRow vsr = envTable.getFirstSelectedRow();
		serverSettings.setString("$defaultConfigEnv", vsr != null ? vsr.getValue(0).toString() : defaultEnvironment);
		
		//DATABASE
		if ((tmpBool = settingsAutoCreate.get_Boolean()) != null)
			serverSettings.setBool("$dbAutoCreate", tmpBool);
		else
			serverSettings.removeProp("$dbAutoCreate");
		if ((tmpStr = settingsDBDirectory.get_String()) != null)
			serverSettings.setString("$dbDirectory", tmpStr);
		else
			serverSettings.removeProp("$dbDirectory");
		if ((tmpStr = settingsHostName.get_String()) != null)
			serverSettings.setString("$dbHost",tmpStr);
		else
			serverSettings.removeProp("$dbHost");
		// isNull is tested first so get_Integer is only read when the spinner holds a value; the
		// same order is used for every integer setting.
		if (!settingsHostPort.isNull())
			serverSettings.setInt("$dbPort", settingsHostPort.get_Integer());
		else
			serverSettings.removeProp("$dbPort");
		if ((tmpBool = settingsAutoStart.get_Boolean()) != null)
			serverSettings.setBool("$dbAutoStart", tmpBool);
		else
			serverSettings.removeProp("$dbAutoStart");
		
		//LOGGING
		if ((tmpStr = settingsLoggingFile.get_String()) != null)
			serverSettings.setString("$logFileName", tmpStr);
		else
			serverSettings.removeProp("$logFileName");
		if (!settingsMaxLog.isNull())
			serverSettings.setInt("$maxLogFileSize", settingsMaxLog.get_Integer());
		else
			serverSettings.removeProp("$maxLogFileSize");
		Integer tmpInt;
		// Inverse of the refresh mapping: selected index 2 stores level 3, and index -1 (no row)
		// removes $logLevel.
		if ((tmpInt = settingsLogLevelTable.getSelectedIndex()) > - 1)
			serverSettings.setInt("$logLevel", tmpInt + 1);
		else
			serverSettings.removeProp("$logLevel");
		if ((tmpBool = settingsLogConsole.get_Boolean()) != null)
			serverSettings.setBool("$logToConsole", tmpBool);
		else
			serverSettings.removeProp("$logToConsole");
		if (!settingsHistorySize.isNull())
			serverSettings.setInt("$logHistorySize", settingsHistorySize.get_Integer());
		else
			serverSettings.removeProp("$logHistorySize");
		
		// UPLOAD FILES
		if ((tmpBool = settingsAllowUpload.get_Boolean()) != null)
			serverSettings.setBool("$upload.allow",tmpBool);
		else
			serverSettings.removeProp("$upload.allow");
			
		if (!settingsMaxFileSize.isNull())
			serverSettings.setInt("$upload.maxSize",settingsMaxFileSize.get_Integer());
		else 
			serverSettings.removeProp("$upload.maxSize");
		if ((tmpStr = settingsUploadDirectory.get_String()) != null)
			serverSettings.setString("$upload.dir", tmpStr);
		else
			serverSettings.removeProp("$upload.dir");
		saveInteger(settingsUploadServerQuota, serverSettings,"$upload.quota.server");
		saveInteger(settingsUploadSessionQuota, serverSettings,"$upload.quota.session");
		saveInteger(settingsUploadMaxFiles, serverSettings,"$upload.maxFiles");
		saveInteger(settingsUploadChunkSize, serverSettings,"$upload.chunkSize");
		saveInteger(settingsUploadIdleTimeout, serverSettings,"$upload.idleTimeout");
		saveInteger(settingsUploadStartTimeout, serverSettings,"$upload.startTimeout");
		saveInteger(settingsUploadMaxPause, serverSettings,"$upload.maxPause");
		// Only handled when the field exists in the space; otherwise the stored $upload.types is
		// left as it is.
		if (settingsUploadTypes != null) {
			if ((tmpStr = settingsUploadTypes.get_String()) != null && !(tmpStr = tmpStr.trim()).isEmpty())
				serverSettings.setString("$upload.types", tmpStr);
			else
				serverSettings.removeProp("$upload.types");				
		}

		//SECURITY
		if (!settingsMaxKeyAge.isNull())
			serverSettings.setInt("$maxServerKeyAge",settingsMaxKeyAge.get_Integer());
		else
			serverSettings.removeProp("$maxServerKeyAge");
		
		//WEBSERVER
		if ((tmpStr = settingsExternalServer.get_String()) != null)
			serverSettings.setString("$extServerURL", tmpStr);
		else
			serverSettings.removeProp("$extServerURL");
		if ((tmpStr = settingsRootDirectory.get_String()) != null)
			serverSettings.setString("$fileProviderRoot",tmpStr);
		else
			serverSettings.removeProp("$fileProviderRoot");
		if ((tmpBool = settingsDirectoryListing.get_Boolean()) != null)
			serverSettings.setBool("$dirList",tmpBool);
		else
			serverSettings.removeProp("$dirList");
		if ((tmpBool = settingsGZip.get_Boolean()) != null)
			serverSettings.setBool("$gzip",tmpBool);
		else
			serverSettings.removeProp("$gzip");
		
		//AUTHENTICATION
		if ((tmpStr = settingsRealm.get_String()) != null)
			serverSettings.setString("$realm",tmpStr);
		else
			serverSettings.removeProp("$realm");
		if ((tmpStr = settingsRealmFile.get_String()) != null)
			serverSettings.setString("$realmProperties",tmpStr);
		else
			serverSettings.removeProp("$realmProperties");
		if ((tmpBool = settingsBasicAuth.get_Boolean()) != null)
			serverSettings.setBool("$auth.basic",tmpBool);
		else
			serverSettings.removeProp("$auth.basic");
		
		//TRANSACTION
		if (!settingsMinTrans.isNull())
			serverSettings.setInt("$cache.minLength",settingsMinTrans.get_Integer());
		else
			serverSettings.removeProp("$cache.minLength");
		if (!settingsMaxTrans.isNull())
			serverSettings.setInt("$cache.maxLength",settingsMaxTrans.get_Integer());
		else
			serverSettings.removeProp("$cache.maxLength");
		if (!settingsTransCount.isNull())
			serverSettings.setInt("$cache.count",settingsTransCount.get_Integer());
		else
			serverSettings.removeProp("$cache.count");
		
		//GEOLOCATION
		if (!settingsMaxHistorySize.isNull())
			serverSettings.setInt("$maxLocationHistory", settingsMaxHistorySize.get_Integer());
		else
			serverSettings.removeProp("$maxLocationHistory");
	}
	
	/**
	 * Writes the in-memory server configuration to its file; on an IOException the failure is
	 * logged with the file path and shown to the session in a message box instead of being thrown.
	 */
	private void flush(IAppSessionGyro gyro) {
		try {
			ServerShell.getInstance().saveServerConfig();
			ILog.INFO(this.getClass(), "Server configuration saved from ServerAdmin: " + ServerShell.getInstance().getServerConfigFile().getAbsolutePath());
		} catch (IOException e) {
			ILog.SEVERE(this.getClass(), "Cannot save server configuration: " + ServerShell.getInstance().getServerConfigFile().getAbsolutePath(), e);
			gyro.messageBox(null, 2, "Save configuration", "The configuration file could not be saved: "+ e.getMessage() + ".", new String[] {"OK"});
		}
	}

	/**
	 * Only the fields listed here trigger validation and auto-save; the environment and log level
	 * tables are not among them.
	 */
	@OnVSChanges({ 
		@OnVSChange(name = "settings/webServer/useGzip"),
		@OnVSChange(name = "settings/webServer/rootDirectory"),
		@OnVSChange(name = "settings/webServer/externalServerURL"),
		@OnVSChange(name = "settings/webServer/directoryListing"),
		@OnVSChange(name = "settings/uploadFiles/stagingDirectory"),
		@OnVSChange(name = "settings/uploadFiles/fileUploadMaxSize"),
		@OnVSChange(name = "settings/uploadFiles/allowUploadFiles"),
		@OnVSChange(name = "settings/uploadFiles/serverQuota"),
		@OnVSChange(name = "settings/uploadFiles/sessionQuota"),
		@OnVSChange(name = "settings/uploadFiles/maxFiles"),
		@OnVSChange(name = "settings/uploadFiles/chunkSize"),
		@OnVSChange(name = "settings/uploadFiles/idleTimeout"),
		@OnVSChange(name = "settings/uploadFiles/startTimeout"),
		@OnVSChange(name = "settings/uploadFiles/maxPause"),
		@OnVSChange(name = "settings/uploadFiles/permittedTypes"),
		@OnVSChange(name = "settings/transaction/minLenght"),
		@OnVSChange(name = "settings/transaction/maxLenght"),
		@OnVSChange(name = "settings/transaction/count"),
		@OnVSChange(name = "settings/security/maxServerKeyAge"),
		@OnVSChange(name = "settings/logging/logToConsole"),
		@OnVSChange(name = "settings/logging/historySize"),
		@OnVSChange(name = "settings/logging/fileName"),
		@OnVSChange(name = "settings/logging/fileLogMaxSize"),
		@OnVSChange(name = "settings/geolocation/maxHistorySize"),
		@OnVSChange(name = "settings/general/description"),
		@OnVSChange(name = "settings/database/portNumber"),
		@OnVSChange(name = "settings/database/hostname"),
		@OnVSChange(name = "settings/database/databaseDirectory"),
		@OnVSChange(name = "settings/database/autoStartServer"),
		@OnVSChange(name = "settings/database/autoCreateTable"),
		@OnVSChange(name = "settings/authentication/realmPropertiesFile"),
		@OnVSChange(name = "settings/authentication/realm"),
		@OnVSChange(name = "settings/authentication/basic") }) 
	public void onSettingsChange(VSChangeEvent event)
			throws PropException, KStringException {

		boolean valid = true;
		// The directory counts as empty when it is null or holds an empty string; errorMsg is
		// reused for the host, port and directory messages.
		boolean dirEmpty=settingsDBDirectory.isNull() || settingsDBDirectory.get_String().isEmpty();
		String errorMsg = "Database directory should not be specified together with database settings. They are mutually exclusive.";
		
		Value raw;
		int tmpInt;
		// An empty entry means "not set" and is not checked. A non-empty port must be in 1-65535.
		// When a directory is also set, the exclusivity message is shown instead of the range
		// message.
		if (!(raw = settingsHostPort.getRawValue()).isNull() && !raw.toString().isEmpty()
				&& ((tmpInt = settingsHostPort.get_Integer()) < 1 || tmpInt > 65535)) {
			settingsHostPort.setErrorMessage(!dirEmpty?errorMsg:"Erroneous port (1-65535)");
			valid = false;
		} else
			settingsHostPort.setErrorMessage(null);
		if (!dirEmpty) {
			settingsHostName.setMessage(new KString(KString.Type.PLAIN,errorMsg).toPlainKString(),1);
			settingsHostPort.setMessage(new KString(KString.Type.PLAIN,errorMsg).toPlainKString(),1);
			valid = false;
		} else {
			settingsHostName.setErrorMessage(null);
		}
		// Enabled states follow the same exclusivity: with host "db1" and no directory, the
		// directory is disabled and carries the message while host and port stay editable; a
		// directory value disables host and port.
		KString messageKstr = new KString(KString.Type.PLAIN,errorMsg);
		settingsDBDirectory.setMessage(!settingsHostName.isNull() && !settingsHostName.get_String().isEmpty()? messageKstr.toPlainKString():null,1);
		settingsDBDirectory.setEnabled(settingsHostName.isNull() || settingsHostName.get_String().isEmpty());
		settingsHostName.setEnabled(settingsDBDirectory.isNull() || settingsDBDirectory.get_String().isEmpty());
		settingsHostPort.setEnabled(settingsDBDirectory.isNull() || settingsDBDirectory.get_String().isEmpty());
		int maxLogValue;
		// Same pattern as the port check: null or empty raw text skips the range test, so clearing
		// a field does not make the form invalid; 2048 fails here, 0 passes.
		if (!(raw = settingsMaxLog.getRawValue()).isNull() && !raw.toString().isEmpty()
				&& ((maxLogValue = settingsMaxLog.get_Integer()) < 0 || maxLogValue > 1024)) {
			settingsMaxLog.setErrorMessage("Erroneous log size (0-1024) MB");
			valid = false;
		} else
			settingsMaxLog.setErrorMessage(null);
		int historyValue;
		// History size must lie in 100-5000 when entered; 50 sets the message and makes the form
		// invalid.
		if (!(raw = settingsHistorySize.getRawValue()).isNull() && !raw.toString().isEmpty()
				&& ((historyValue = settingsHistorySize.get_Integer()) < 100 ||  historyValue > 5000)) {
			settingsHistorySize.setErrorMessage("Erroneous history size (100-5000)");
			valid = false;
		} else
			settingsHistorySize.setErrorMessage(null);
		
		int maxFileValue;
		// Upload size must lie in 1-1024 MB when entered; 0 fails here.
		if (!(raw = settingsMaxFileSize.getRawValue()).isNull() && !raw.toString().isEmpty()
				&& ((maxFileValue = settingsMaxFileSize.get_Integer()) < 1 || maxFileValue > 1024)) {
			settingsMaxFileSize.setErrorMessage("Erroneous upload size (1-1024) MB");
			valid = false;
		} else
			settingsMaxFileSize.setErrorMessage(null);
		
		//UPLOAD PANEL
		valid &= checkRange(settingsUploadServerQuota,0,1048576,"Erroneous quota (0-1048576) MB, 0 for unlimited");
		valid &= checkRange(settingsUploadSessionQuota,0,1048576,"Erroneous quota (0-1048576) MB, 0 for unlimited");
		valid &= checkRange(settingsUploadMaxFiles,1,10000,"Erroneous file count (1-10000)");
		valid &= checkRange(settingsUploadChunkSize,64,8192,"Erroneous chunk size (64-8192) KB");
		valid &= checkRange(settingsUploadIdleTimeout,60,86400,"Erroneous timeout (60-86400) seconds");
		valid &= checkRange(settingsUploadStartTimeout,10,600,"Erroneous timeout (10-600) seconds");
		valid &= checkRange(settingsUploadMaxPause,60,86400,"Erroneous pause (60-86400) seconds");
		// Accepts a missing field or null text and otherwise checks each comma-separated entry.
		valid &= checkTypes(settingsUploadTypes);
		
		int maxKeyAgeValue;
		// Key age must lie in 7-365 when entered.
		if (!(raw = settingsMaxKeyAge.getRawValue()).isNull() && !raw.toString().isEmpty()
				&& ((maxKeyAgeValue = settingsMaxKeyAge.get_Integer()) < 7 || maxKeyAgeValue > 365)) {
			settingsMaxKeyAge.setErrorMessage("Erroneous value (7-365)");
			valid = false;
		} else
			settingsMaxKeyAge.setErrorMessage(null);
		
		int minTransValue;
		// The minimum and maximum lengths share the 7-1024 range; their relative order is checked
		// separately below.
		if (!(raw = settingsMinTrans.getRawValue()).isNull() && !raw.toString().isEmpty()
				&& ((minTransValue = settingsMinTrans.get_Integer()) < 7 || minTransValue > 1024)) {
			settingsMinTrans.setErrorMessage("Erroneous size (7-1024)");
			valid = false;
		} else
			settingsMinTrans.setErrorMessage(null);
		
		int maxTransValue;
		if (!(raw = settingsMaxTrans.getRawValue()).isNull() && !raw.toString().isEmpty()
				&& ((maxTransValue = settingsMaxTrans.get_Integer()) < 7 || maxTransValue > 1024)) {
			settingsMaxTrans.setErrorMessage("Erroneous size (7-1024)");
			valid = false;
		} else
			settingsMaxTrans.setErrorMessage(null);
		
		// Cross-check run after both range checks, only when the maximum has text and the minimum
		// is set; with min 500 and max 100 both fields get an order message, replacing any range
		// message set above.
		if (!(raw = settingsMaxTrans.getRawValue()).isNull() && !raw.toString().isEmpty()
				&& !settingsMinTrans.isNull()
				&& settingsMinTrans.get_Integer() > settingsMaxTrans.get_Integer()) {
			settingsMaxTrans.setErrorMessage("Maximum size must be higher than minimun size");
			settingsMinTrans.setErrorMessage("Minimum size must be lower than maximum size");
			valid = false;
		} 
		
		int transCountValue;
		// Count must lie in 200-2048 when entered.
		if (!(raw = settingsTransCount.getRawValue()).isNull() && !raw.toString().isEmpty()
				&& ((transCountValue = settingsTransCount.get_Integer()) < 200 || transCountValue > 2048)) {
			settingsTransCount.setErrorMessage("Erroneous count (200-2048)");
			valid = false;
		} else
			settingsTransCount.setErrorMessage(null);
		
		int maxHistoryValue;
		// Unlike the other checks this tests the field's isNull before the raw text; the range is
		// 10-10000.
		if (!settingsMaxHistorySize.isNull() && !settingsMaxHistorySize.getRawValue().toString().isEmpty() && 
				((maxHistoryValue = settingsMaxHistorySize.get_Integer()) < 10 || maxHistoryValue > 10000)) {
			settingsMaxHistorySize.setErrorMessage("Erroneous history size (10-10000)");
			valid = false;
		} else
			settingsMaxHistorySize.setErrorMessage(null);
		
		// Published so the screen can reflect whether the current values passed every check.
		settingsValid.set_Boolean(valid);
		
		// Only a real user edit outside a refresh, with all checks passing, is written into the
		// settings and saved to the file straight away.
		if (event != null && valid && !refreshing) {
			applySettings();
			flush(event.getAppSessionGyro());
		}
		// The restart flag is raised for any user edit outside a refresh, valid or not, through a
		// fresh lookup of the dashboard prop.
		if (event != null && !refreshing) {
			((VSField)event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/restart", true)).set_Boolean(true);
		}
		// The test action is enabled only while a non-empty host name is entered.
		testConnection.setEnabled(!settingsHostName.isNull()&&!settingsHostName.get_String().equals(""));
	}

	/**
	 * Loads one optional integer setting: nothing is done for a null field, and a missing key sets
	 * the field to null so it shows empty.
	 */
	private static void refreshInteger(VSField field, ServerSettings serverSettings, String name) throws PropException {
		if (field != null) {
			IntProp tmpInt;
			field.set_Integer(((tmpInt = (IntProp) serverSettings.getProp(name, IntProp.class)) != null)?tmpInt.getInt():null);
		}
	}
	/**
	 * Stores one optional integer setting: a null field is skipped, an empty field removes the
	 * key, otherwise the value is stored.
	 */
	private static void saveInteger(VSField field, ServerSettings serverSettings, String name) throws PropException {
		if (field != null) {
			if (!field.isNull())
				serverSettings.setInt(name, field.get_Integer());
			else
				serverSettings.removeProp(name);
		}
	}
	
	/**
	 * Returns true for a missing field or empty text; otherwise sets the message and returns false
	 * when the value is outside min..max inclusive, e.g. chunk size 32 with 64-8192 fails, and
	 * clears the message on success.
	 */
	private static boolean checkRange(VSField field, int min, int max, String message) throws PropException {
		if (field == null)
			return true;
		Value raw;
		int tmpInt;
		if (!(raw = field.getRawValue()).isNull() && !raw.toString().isEmpty()
				&& ((tmpInt = field.get_Integer()) < min || tmpInt > max)) {
			field.setErrorMessage(message);
			return false;
		} else
			field.setErrorMessage(null);
		return true;
	}
	
	private static boolean checkTypes(VSField field) {
		if (field == null)
			return true;
		String types;
		if ((types = field.get_String()) != null) {
			for (String type : types.split(",")) {
				int slash;
				if (!(type = type.trim()).isEmpty() && 
					((slash = type.indexOf('/')) < 1 || slash == type.length() - 1 || 
					type.indexOf('/', slash + 1) >= 0 || type.indexOf(' ') >= 0)) {
					field.setErrorMessage("Erroneous media type \"" + type + "\": use type/subtype or type/*, separated by commas");
					return false;
				}
			}
		}
		field.setErrorMessage(null);
		return true;
	}
	
	/**
	 * Clears each given integer field, skipping null ones so the optional upload fields can be
	 * passed as they are; an empty field makes saveInteger and applySettings remove its key.
	 */
	private void setNull(VSField...fields) throws PropException {
		for (VSField field : fields) {
			if (field != null) {
				field.set_Integer(null);
				// Also clear the text held by spinner components bound to the field.
				for (IVSFieldListener listener : field.getFieldListeners()) {
					if (listener instanceof UISpinner)
						((UISpinner)listener).removeProp(Atom.TEXT);
				}
			}
		}
	}
	
	/**
	 * Each reset action clears its field or fields through setNull, so the next apply removes the
	 * matching keys and the defaults take effect.
	 */
	@OnVSAction(name = "settings/database/resetPort")
	public void resetPort(VSActionEvent event) throws PropException {
		setNull(settingsHostPort);
	}
	
	@OnVSAction(name = "settings/logging/resetLoggingMaxSize")
	public void resetLoggingMaxSize(VSActionEvent event) throws PropException {
		setNull(settingsMaxLog);
	}
	
	@OnVSAction(name = "settings/logging/resetHistoryLog")
	public void resetHistoryLog(VSActionEvent event) throws PropException {
		setNull(settingsHistorySize);
	}
	
	@OnVSAction(name = "settings/uploadFiles/resetMaxUpload")
	public void resetMaxUpload(VSActionEvent event) throws PropException {
		setNull(settingsMaxFileSize);
	}
	
	/**
	 * Clears all seven optional upload limits at once; any that the space lacks are null and
	 * skipped.
	 */
	@OnVSAction(name = "settings/uploadFiles/resetUploadLimits")
	public void resetUploadLimits(VSActionEvent event) throws PropException {
		setNull(
			settingsUploadServerQuota,
			settingsUploadSessionQuota,
			settingsUploadMaxFiles,
			settingsUploadChunkSize,
			settingsUploadIdleTimeout,
			settingsUploadStartTimeout,
			settingsUploadMaxPause);
	}
	
	@OnVSAction(name = "settings/security/resetSecurity")
	public void resetSecurity(VSActionEvent event) throws PropException {
		setNull(settingsMaxKeyAge);
	}
	
	@OnVSAction(name = "settings/clients/resetIdleTimeout")
	public void resetIdleTimeout(VSActionEvent event) throws PropException {
		//TODO reset Idle Timeout value
	}
	
	@OnVSAction(name = "settings/clients/resetDormantTimeout")
	public void resetDormantTimeout(VSActionEvent event) throws PropException {
		//TODO reset Dormant Timeout value
	}
	
	@OnVSAction(name = "settings/clients/resetHearthbeatInterval")
	public void resetHearthbeatInterval(VSActionEvent event) throws PropException {
		//TODO reset Hearthbeat Interval value
	}
	
	@OnVSAction(name = "settings/transaction/resetMinLen")
	public void resetMinLen(VSActionEvent event) throws PropException {		
		setNull(settingsMinTrans);
	}
	
	@OnVSAction(name = "settings/transaction/resetMaxLen")
	public void resetMaxLen(VSActionEvent event) throws PropException {
		setNull(settingsMaxTrans);
	}
	
	@OnVSAction(name = "settings/transaction/resetCount")
	public void resetCount(VSActionEvent event) throws PropException {
		setNull(settingsTransCount);
	}
	
	@OnVSAction(name = "settings/geolocation/resetGeolocation")
	public void resetGeolocation(VSActionEvent event) throws PropException {
		setNull(settingsMaxHistorySize);
	}
	
	/**
	 * Forwards the request to the dashboard saveSettings action, which runs in the dashboard
	 * space.
	 */
	@OnVSAction(name = "serverAction")
	public void onSaveSettings(VSActionEvent event) {
		((VSAction)event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true)).invokeExecute();
	}

	//TODO: This function is not yet implemented
	@OnVSAction(name = "settings/database/testConnection")
	public void testConnection(VSActionEvent event) throws ValueConversionException, KStringException {
		event.getAppSessionGyro().messageBox(null, 3, "Test Connection", "Not yet implemented!");
	}

	/**
	 * Runs the sign-in space's account action for the client session that triggered the menu item.
	 */
	@OnVSAction(name ="menu/account")
	public void onAccount(VSActionEvent event) {
        IAppSessionGyro gyro = event.getAppSessionGyro();			
		GProp gprop;
		gprop= gyro.getRuntimePropFromReference("SignIn:/vs/signin/entry/account", true);
		// The lookup may return a non-action prop, in which case nothing happens; otherwise the
		// session's virtualized copy of the action is executed, not the shared definition.
		if (gprop instanceof VSAction) {
			VSAction vsaction;
			vsaction = (VSAction) gprop;
			VSAction action = (VSAction) gyro.getVirtualizedVSComponent(vsaction);
			action.invokeExecute(event.getTriggerClientSessionGyro());								
		}		
	}
}
