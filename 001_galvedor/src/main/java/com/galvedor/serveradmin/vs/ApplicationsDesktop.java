/*
 * Backs the applications screen of the ServerAdmin virtual space. It lists every application
 * configured in each environment, plus loaded applications that have no configuration entry, and
 * it drives one add/edit dialog that validates the input and writes the entry back. onAppsCreate
 * must run first, because it looks up every component field the other handlers use. Add and edit
 * share the dialog fields, and isAppAdded and editedConfig tell onApplicationValueChange and
 * onSaveApplication which mode is active. Saving changes the in-memory configuration, checks it,
 * then loads or reloads the application, and undoes the change on failure. Only after that does it
 * write the file through flush and rebuild the table.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.prop.ServerAppConfig;
import com.galvedor.server.prop.ServerAppConfigs;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.prop.WebServerPortConfig;
import com.galvedor.text.KString;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@VS( ref = "ServerAdmin:/vs/applications" )
public class ApplicationsDesktop
{
/**
 * Marker put in the environment column for applications that are loaded but have no configuration
 * entry. updateRowState and definition use it to treat such rows as not editable.
 */
static final String NO_ENVIRONMENT = "-";
/**
 * Component handles are resolved by path in onAppsCreate. They stay null until that handler runs,
 * so every other handler depends on it having run.
 */
private VSTable applicationsTable;
private VSField appName;
private VSField appDescription;
private VSField appFile;
private VSField appAliases;
private VSField appKeyGoogleMaps;
private VSField appEnvField;
/**
 * Lists all groups; the selected rows become the groups of the saved entry.
 */
private VSTable appGroups;
/**
 * One row per environment name, filled by fillEnvironments. allNames and the environment
 * preselection read its first column.
 */
private VSTable appEnv;
/**
 * appPorts and appSelectedPorts together hold the configured ports: assigned ones in
 * appSelectedPorts, the rest in appPorts. onAddPort and onRemovePort move rows between them.
 */
private VSTable appPorts;
private VSTable appSelectedPorts;
private VSAction appSave;
private VSAction appDelete;
private VSAction appEdit;
private VSGroup applications;
private VSField rowInfo;
private VirtualSpace mainVS;
private VSField errorMessage;
// true => applications are added; applications are edited if false
private Boolean isAppAdded;
// edited application; null for a new one
private ServerAppConfig editedConfig;

/**
 * Caches the components and starts in edit mode with edit and delete disabled until a row is
 * selected. It then loads the environment list and fills the table with no row selected.
 */
@OnVSCreate( name = "" )
public void onAppsCreate( VSCreateEvent event ) throws NotFoundException, PropException, IOException, ServerApplicationSetupException
  {
  mainVS = event.getVirtualSpace();

  applicationsTable = mainVS.getTable( "applications/applications" );
  appName = mainVS.getField( "applicationDetails/name" );
  appFile = mainVS.getField( "applicationDetails/file" );
  appGroups = mainVS.getTable( "applicationDetails/selectedGroups" );
  applications = mainVS.getGroup( "applications" );
  appSave = mainVS.getAction( "applicationDetails/save" );
  appDelete = mainVS.getAction( "applications/deleteApp" );
  appEdit = mainVS.getAction( "applications/editApp" );
  appDescription = mainVS.getField( "applicationDetails/description" );
  appAliases = mainVS.getField( "applicationDetails/aliases" );
  appKeyGoogleMaps = mainVS.getField( "applicationDetails/keyGoogleMaps" );
  appEnvField = mainVS.getField( "applicationDetails/env" );
  appEnv = mainVS.getTable( "applicationDetails/tableEnv" );
  appPorts = mainVS.getTable( "applicationDetails/ports" );
  appSelectedPorts = mainVS.getTable( "applicationDetails/selectedPorts" );
  rowInfo = mainVS.getField( "applications/rowInfo" );
  errorMessage = mainVS.getField( "applicationDetails/errorMessage" );

  // isAppAdded is a Boolean object, and onApplicationValueChange unboxes it. Setting it here keeps
  // it from being null when that happens.
  isAppAdded = false;
  appDelete.setEnabled( false );
  appEdit.setEnabled( false );

  fillEnvironments();

  // With no selection, onRefreshApplications reads -1 as the index to restore.
  applicationsTable.setSelection( -1 );
  onRefreshApplications( null );
  }

/**
 * The selection listener keeps the edit and delete actions and the row info text in step with the
 * selected row.
 */
@OnVSCreate( name = "applications/applications" )
public void onAppTableCreate( VSCreateEvent event )
  {
  ((VSTable)event.getSource()).addListener( selection -> updateRowState() );
  }

/**
 * Only the first selected row counts. Edit and delete are enabled when that row has a real
 * environment name. A row marked with NO_ENVIRONMENT shows commandLineText in rowInfo, and no
 * selection clears rowInfo. Example: a row whose environment column is "-" disables both actions
 * and shows the text.
 */
private void updateRowState()
  {
  VSRow row = applicationsTable.getFirstSelectedRow();
  boolean editable = (row != null) && !NO_ENVIRONMENT.equals( row.getValue( 0 ).toString() ); // in the configuration?
  appEdit.setEnabled( editable );
  appDelete.setEnabled( editable );
  try
    {
    rowInfo.set_String( ((row != null) && !editable) ? commandLineText() : "" );
    }
  catch( ValueConversionException e )
    {
    ILog.WARNING( getClass(), "Cannot set the application row text: " + e );
    }
  }

/**
 * Text for applications started from the command line, not in the configuration.
 */
private String commandLineText()
  {
  // Asks the text table for the commandLineAppText entry in the client's language, or with null
  // when there is no client session. A formatted text is converted to plain text. If the table is
  // not a TextTable or has no such entry, the fixed English text below is returned.
  GProp<?> prop = mainVS.getAppSessionGyro().getRuntimePropFromReference( "ServerAdmin:/text/texts-en", true );
  IClientSessionGyro client = mainVS.getClientSessionGyro();

  if( prop instanceof TextTable )
    {
    KString ks = ((TextTable)prop).getTextID( "commandLineAppText", client != null ? client.getLanguageCode() : null, null );
    if( ks != null ) return ks.isPLAIN() ? ks.getRawString() : ks.getPLAINString( null );
    }
  return "This application was started from the command line: it is not in the configuration and cannot be edited here."; 
  }

/**
 * Rebuilds appEnv from scratch, one row per ServerConfigEnvProps, named by its atom. Clearing
 * first keeps repeated calls from doubling the rows.
 */
private void fillEnvironments()
  {
  ServerSettings settings = ServerShell.getInstance().getServerSettings();
  appEnv.clear();
  for( ServerConfigEnvProps env: settings.getAllProps( ServerConfigEnvProps.class ) )
    appEnv.addRow( new Value[]{ new Value( env.getPropAtom().getAtomName() ) } );
  }

/**
 * Rebuilds the table in two passes. First come the non-disposed entries of every environment, then
 * every loaded application whose ID has no entry in any environment, shown with NO_ENVIRONMENT and
 * empty ports, groups and file. updateRowState, onEditApp and onDeleteApplication read the
 * environment and ID as columns 0 and 1.
 */
@OnVSAction( name = "applications/refresh" )
public void onRefreshApplications( VSActionEvent event ) throws ValueConversionException, NotFoundException
  {
  // The selection is restored by position, not by ID. After an add or a delete, the same index may
  // therefore select a different application.
  int appInd = applicationsTable.getSelectedIndex();
  applicationsTable.clear();

  ServerShell shell = ServerShell.getInstance();
  ServerSettings settings = shell.getServerSettings();

  // applications configured in the server
  for( ServerConfigEnvProps env: settings.getAllProps( ServerConfigEnvProps.class ) )
    for( ServerAppConfig app: env.getServerAppConfigs().getServerAppConfigs() )
      if( !app.isDisposed() )
        {
        // A null file name is shown as an empty cell.
        String fn = app.getFileName();
        Value[] values = new Value[]
          {
          new Value( env.getPropAtom().getAtomName() ),
          new Value( app.getAppID() ),
          new Value( join( app.getAliasNames(), "," ) ),
          new Value( join( app.getPortNames(), "," ) ),
          new Value( join( app.getGroupNames(), ", " ) ),
          new Value( fn != null ? fn : "" )
          };
        applicationsTable.addRow( values );
        }

  // applications loaded without being in the configuration
  for( AppFactory factory: shell.getApplications() )
    {
    String id = factory.getAppID();
    // An application counts as unconfigured only if its ID is found in no environment's
    // configuration.
    if( settings.findServerAppConfig( id ) == null )
      {
      AppDefinition def = factory.getAppDefinition();
      // Aliases of a loaded application come from its definition, or none when it has no
      // definition. Sorting puts them in alphabetical order, so {b, a} shows as "a,b".
      String[] aliases = def != null ? def.getAppAliases().toArray( new String[0] ) : new String[0];
      Arrays.sort( aliases );
      Value[] values = new Value[]
        {
        new Value( NO_ENVIRONMENT ),
        new Value( id ),
        new Value( join( aliases, "," ) ),
        new Value( "" ),
        new Value( "" ),
        new Value( "" ),
        };
      applicationsTable.addRow( values );
      }
    }
  applicationsTable.setSelection( appInd );
  // Called here so that the actions and rowInfo match the restored selection.
  updateRowState();
  }

/**
 * Returns an empty string for a null or empty array. Example: {"a", "b"} with "," gives "a,b".
 */
static String join( String[] names, String sep )
  {
  if( names == null ) return( "" );
  StringBuilder sb = new StringBuilder();
  for( String name: names )
    {
    if( sb.length() > 0 ) sb.append( sep );
    sb.append( name );
    }
  return( sb.toString() );
  }

/**
 * Returns the first-column text of each selected row, in the order getSelectedRows returns them.
 */
private static String[] selectedNames( VSTable table )
  {
  VSRow[] rows = table.getSelectedRows();
  String[] names = new String[rows.length];
  for( int i = 0; i < rows.length; i++ ) names[i] = rows[i].getValue( 0 ).toString();
  return( names );
  }

/**
 * Like selectedNames, but over every row. It is used for the environment list and for the assigned
 * ports, where selection does not matter.
 */
private static String[] allNames( VSTable table )
  {
  VSRow[] rows = table.getRows();
  String[] names = new String[rows.length];
  for( int i = 0; i < rows.length; i++ ) names[i] = rows[i].getValue( 0 ).toString();
  return( names );
  }

/**
 * Aliases configured in an application configuration.
 */
static Set<String> aliases( ServerAppConfig ac )
  {
  // Keeps the configured order, drops repeated names and returns a set that cannot be modified.
  // Example: {x, y, x} gives [x, y].
  return( Collections.unmodifiableSet( new LinkedHashSet<>( Arrays.asList( ac.getAliasNames() ) )));
  }

/**
 * Loads all groups into appGroups and selects those named in groups. It then splits the configured
 * ports between the two port lists: names in ports go to appSelectedPorts and the rest to
 * appPorts. Null arrays preselect nothing, as for a new application.
 */
private void fillDialogTables( String[] groups, String[] ports ) throws SQLException
  {
  appGroups.clear();
  List<Integer> sel = new ArrayList<>();
  int i = 0;
  for( GroupInfo group: GroupInfo.getAllGroups( true ) )
    {
    Value[] values = new Value[]{ new Value( group.getName() ), new Value( group.getDescription() ) };
    appGroups.addRow( values );
    // i counts the rows added so far, so it equals this group's row index. Example: with groups a,
    // b and c listed and groups = {c}, the selection is [2].
    if( groups != null && Arrays.asList( groups ).contains( group.getName() ) ) sel.add( i );
    i++;
    }
  // Clearing first means an empty sel leaves nothing selected instead of the previous dialog's
  // choice.
  appGroups.clearSelection();
  if( !sel.isEmpty() ) appGroups.setSelection( sel.stream().mapToInt( Integer::intValue ).toArray() );

  appPorts.clear();
  appSelectedPorts.clear();
  // A name in ports that matches no configured port appears in neither list, so a later save drops
  // it.
  List<String> selected = ports != null ? Arrays.asList( ports ) : Collections.emptyList();
  for( WebServerPortConfig port: ServerShell.getInstance().getServerSettings().getPortConfigurations() )
    {
    String name = port.getName();
    if( selected.contains( name ) ) appSelectedPorts.addRow( new Value[]{ new Value( name ) } );
    else appPorts.addRow( new Value[]{ new Value( name ) } );
    }
  appPorts.clearSelection();
  appSelectedPorts.clearSelection();
  }

/**
 * Switches the shared dialog to add mode. It clears all fields, makes name and environment
 * editable, preselects the default environment and disables save until onApplicationValueChange
 * finds the input valid.
 */
@OnVSAction( name = "applications/addApp" )
public void onAddApp( VSActionEvent event ) throws FocusException, NotFoundException, ValueConversionException, SQLException
  {
  isAppAdded = true;
  editedConfig = null;
  appName.set_String( "" );
  appFile.set_String( "" );
  appDescription.set_String( "" );
  appAliases.set_String( "" );
  appKeyGoogleMaps.set_String( "" );
  errorMessage.set_String( "" );
  appName.setReadOnly( false );
  appEnvField.setReadOnly( false );

  fillEnvironments();
  String[] envNames = allNames( appEnv );
  // indexOf returns -1 when the default environment is not listed, and Math.max turns that into 0,
  // the first row. With no environments at all, envNames is empty and the field is set to "".
  int defaultIndex = Math.max( 0, Arrays.asList( envNames ).indexOf(
    ServerShell.getInstance().getServerSettings().getDefaultServerConfigurationEnvironmentName() ) );
  appEnv.setSelection( defaultIndex );
  appEnvField.set_String( envNames.length > 0 ? envNames[defaultIndex] : "" );

  // No change event has run yet, so the empty name and file get the same messages the validator
  // would give them.
  appName.setErrorMessage( "Application name must be filled." );
  appFile.setErrorMessage( "File does not exist." );
  appAliases.clearMessage();
  appSave.setEnabled( false );

  fillDialogTables( null, null );
  appName.requestFocus();
  }

/**
 * Loads the selected configured row into the dialog in edit mode. Name and environment become
 * read-only because the entry is identified by them. Messages are cleared and save starts enabled
 * without running onApplicationValueChange.
 */
@OnVSAction( name = "applications/editApp" )
public void onEditApp( VSActionEvent event ) throws ValueConversionException, NotFoundException, FocusException, SQLException
  {
  VSRow row = applicationsTable.getFirstSelectedRow();
  if( row == null ) return;
  String envName = row.getValue( 0 ).toString();
  String id = row.getValue( 1 ).toString();

  ServerAppConfig ac = definition( envName, id );
  // Gives null for a NO_ENVIRONMENT row, an unknown environment or a missing entry. updateRowState
  // then recomputes the actions for the row.
  if( ac == null )
    {
    ILog.WARNING( getClass(), "Cannot edit application \"" + id + "\" of environment \"" + envName + "\": not in the configuration" );
    updateRowState();
    return;
    }

  isAppAdded = false;
  editedConfig = ac;
  fillEnvironments();
  // indexOf yields -1 if the environment is no longer listed; that value is passed to setSelection
  // as it is.
  int envIndex = Arrays.asList( allNames( appEnv ) ).indexOf( envName );
  appEnv.setSelection( envIndex );
  appEnvField.set_String( envName );
  appName.set_String( id );
  String fn = ac.getFileName();
  appFile.set_String( fn != null ? fn : "" );
  String descr = ac.getDescription();
  appDescription.set_String( descr != null ? descr : "" );
  appAliases.set_String( join( ac.getAliasNames(), "," ) );
  String key = ac.getKeyGoogleMaps();
  appKeyGoogleMaps.set_String( key != null ? key : "" );
  errorMessage.set_String( "" );
  appName.clearMessage();
  appFile.clearMessage();
  appAliases.clearMessage();
  appName.setReadOnly( true );
  appEnvField.setReadOnly( true );

  fillDialogTables( ac.getGroupNames(), ac.getPortNames() );
  appSave.setEnabled( true );
  appDescription.requestFocus();
  }

/*
 * Returns the configured application if it was found
 * @param envName - the name of the environment in which the app is searched.
 * @param id - application ID
 */
private static ServerAppConfig definition( String envName, String id )
  {
  // The marker is never looked up as an environment name, so command-line rows always give null.
  if( NO_ENVIRONMENT.equals( envName ) ) return( null );
  ServerConfigEnvProps env =  
    (ServerConfigEnvProps) ServerShell.getInstance().getServerSettings().getProp( envName, ServerConfigEnvProps.class );
  return( env != null ? env.getServerAppConfigs().getServerAppConfig( id ) : null );
  }

/**
 * Revalidates name, file and aliases together after any of them changes. Each check sets or clears
 * its own field message, and save is enabled only when all three pass.
 */
@OnVSChanges( {
              @OnVSChange( name = "applicationDetails/name" ),
              @OnVSChange( name = "applicationDetails/file" ),
              @OnVSChange( name = "applicationDetails/aliases" )
              } )
public void onApplicationValueChange( VSChangeEvent event ) throws ValueConversionException, NotFoundException
  {
  boolean validN = false;
  boolean validF = false;
  boolean validA = true;
  ServerShell shell = ServerShell.getInstance();
  ServerSettings settings = shell.getServerSettings();

  // Application Name validation
  String id = appName.get_String();
  if( id == null || id.length() == 0 ) appName.setErrorMessage( "Application name must be filled." );
  else
    {
    // Uniqueness is checked only when adding. In edit mode the name is read-only and equals the
    // edited entry's ID, which would otherwise match itself.
    if( isAppAdded
        && ((shell.getApplication( id ) != null) || (settings.findServerAppConfig( id ) != null)) )
      appName.setErrorMessage( "Application name already exists." );
    else
      {
      // The checks run in order: empty, then already used, then Atom.isValidName. A name that is
      // both used and invalid therefore reports "already exists".
      if( !Atom.isValidName( id ) ) appName.setErrorMessage( "Application Name not available" ); 
      else
        {
        validN = true;
        appName.clearMessage();
        }
      }
    }  

  String filePath = appFile.get_String();
  // The file check is skipped only when editing an entry that has no file name and the field is
  // left empty; validF is then true. A new entry always needs a path to an existing file.
  boolean noFileEntry = !isAppAdded && editedConfig != null && editedConfig.getFileName() == null
                        && (filePath == null || filePath.isEmpty());
  if( !noFileEntry && (filePath == null || filePath.length() == 0 || !new File( filePath ).exists()) ) 
    appFile.setErrorMessage( "File does not exist." );
  else
    {
    validF = true;
    appFile.clearMessage();
    }

  String err = null;
  // Aliases validation: valid as application IDs, distinct from the ID and aliases of every
  // other configured application, and not the ID or alias of a loaded application
  String aliases = appAliases.get_String();
  if( aliases != null )
    for( String alias: aliases.split( "," ) )
      {
      alias = alias.trim();
      // Empty pieces, such as those from "a,,b" or a trailing comma, are skipped.
      if( alias.isEmpty() ) continue;
      IServer.InvalidAppID invalid = IServer.validateAppID( alias );
      if( invalid != null )
        err = "Alias \"" + alias + "\" is not a valid application ID: " + invalid.englishText;
      else if( alias.equals( id ) )
        err = "Alias \"" + alias + "\" is the application ID itself.";
      else
        {
        // Matching the edited entry itself is allowed, so keeping an existing alias while editing
        // is not reported.
        ServerAppConfig aliasApp = settings.findServerAppConfig( alias );
        if( aliasApp != null && aliasApp != editedConfig )
          err = "Alias \"" + alias + "\" is already used by application \"" + aliasApp.getAppID()
                + "\" of environment \"" + environmentName( aliasApp )
                + "\"; this application is for environment \"" + appEnvField.get_String() + "\".";
        else if( aliasApp == null && shell.getApplication( alias ) != null )
          err = "Alias \"" + alias + "\" is already the ID or an alias of a loaded application.";
        }
      // Only the first error is reported; the remaining aliases are not checked.
      if( err != null ) break;
      }
  if( err != null )
    {
    appAliases.setErrorMessage( err );
    validA = false;
    }
  else appAliases.clearMessage();

  appSave.setEnabled( validF && validN && validA );
  }

/**
 * Returns the name of the environment that holds the entry, or NO_ENVIRONMENT when it has none.
 */
private static String environmentName( ServerAppConfig ac )
  {
  ServerConfigEnvProps env = ac.getServerConfigEnvironment();
  return( env != null ? env.getPropName() : NO_ENVIRONMENT );
  }

/**
 * Applies the dialog in add or edit mode. Each path first changes the in-memory entry, then runs
 * checkApplicationDefinitions and loads the application, and restores the previous state if either
 * step fails. Input errors set errorMessage and return early. Exceptions reach the outer catch,
 * which logs them and shows a message box. The file is written and the table rebuilt only on
 * success.
 */
@OnVSAction( name = "applicationDetails/save" )
public void onSaveApplication( VSActionEvent event )
  {
  try
    {
    ServerShell shell = ServerShell.getInstance();
    ServerSettings settings = shell.getServerSettings();
    String id = appName.get_String();
    String filePath = appFile.get_String();
    String description = appDescription.get_String();
    // Aliases are normalized before storing, so " a, b ,a" becomes "a,b".
    String aliases = join( ServerAppConfigSplit.split( appAliases.get_String() ), "," );
    // Groups come from the selected rows. Ports come from every row of the assigned list, whether
    // it is selected or not.
    String groups = join( selectedNames( appGroups ), "," );
    String ports = join( allNames( appSelectedPorts ), "," );

    errorMessage.set_String( "" );

    String keyGoogleMaps = appKeyGoogleMaps.get_String();
    // A null key becomes empty and the key is stripped before checking. Any non-null result from
    // checkKeyGoogleMaps stops the save with that text.
    keyGoogleMaps = keyGoogleMaps == null ? "" : keyGoogleMaps.strip();
    String keyError = ServerConfigEnvProps.checkKeyGoogleMaps( keyGoogleMaps );
    if( keyError != null )
      {
      errorMessage.set_String( keyError + "." );
      return;
      }

    if( isAppAdded )
      {
      String envName = appEnvField.get_String();
      // In add mode the environment field is editable, so the environment is checked for existence
      // here.
      ServerConfigEnvProps env = (ServerConfigEnvProps)settings.getProp( envName, ServerConfigEnvProps.class );
      if( env == null )
        {
        errorMessage.set_String( "Environment \"" + envName + "\" does not exist." );
        return;
        }
      // Optional properties are set only when non-empty, so an empty alias list, port list or key
      // leaves that property absent.
      ServerAppConfig ac = new ServerAppConfig( Atom.get( id ) );
      ac.setString( Atom.get( "fileName" ), filePath );
      ac.setString( Atom.DESCR, description != null ? description : "" );
      ac.setString( Atom.get( "groups" ), groups );
      if( !aliases.isEmpty() ) ac.setString( Atom.get( "aliases" ), aliases );
      if( !ports.isEmpty() ) ac.setString( Atom.get( "ports" ), ports );
      if( !keyGoogleMaps.isEmpty() ) ac.setString( Atom.get( "keyGoogleMaps" ), keyGoogleMaps );
      ServerAppConfigs configs = env.getServerAppConfigs();
      // The entry is added before the duplicate check, which inspects the settings as they
      // currently stand. When duplicates are reported, the entry is removed again and the first
      // message is shown.
      configs.addProp( ac );

      List<String> duplicates = settings.checkApplicationDefinitions( null );
      if( !duplicates.isEmpty() )
        {
        configs.removeProp( ac );
        errorMessage.set_String( duplicates.get( 0 ) + "." );
        return;
        }
      try
        {
        // If loading fails, the entry is removed and the exception rethrown, so a failed add
        // leaves the configuration unchanged and writes nothing.
        AppDefinition app = new AppDefinition( id, aliases( ac ), appEnvField.get_String(), new File( filePath ), true );
        app.loadApplication( shell );
        }
      catch( Throwable exc )
        {
        configs.removeProp( ac );
        throw exc;
        }
      }
    else
      {
      // modify the edited application definition
      ServerAppConfig ac = editedConfig;
      // The entry may have been removed or disposed since the dialog was opened; in that case
      // nothing is changed.
      if( ac == null || ac.isDisposed() )
        {
        errorMessage.set_String( "The application is no longer in the configuration." );
        return;
        }
      
      // The old values are kept so that a later failure can restore the entry. A null or empty old
      // value makes setOrRemove remove that property.
      String oldFile = ac.getFileName();
      String oldDescr = ac.getDescription();
      String oldGroups = ac.getGroupsString();
      String oldAliases = ac.getAliasesString();
      String oldPorts = ac.getPortsString();
      String oldKey = ac.getKeyGoogleMaps();
      
      // setOrRemove removes a property whose field was cleared. The description is always set, and
      // groups are set even when empty.
      setOrRemove( ac, "fileName", filePath );
      ac.setString( Atom.DESCR, description != null ? description : "" );
      ac.setString( Atom.get( "groups" ), groups );
      setOrRemove( ac, "aliases", aliases );
      setOrRemove( ac, "ports", ports );
      setOrRemove( ac, "keyGoogleMaps", keyGoogleMaps );

      List<String> duplicates = settings.checkApplicationDefinitions( null );
      if( !duplicates.isEmpty() )
        {
        setOrRemove( ac, "fileName", oldFile );
        ac.setString( Atom.DESCR, oldDescr != null ? oldDescr : "" );
        setOrRemove( ac, "groups", oldGroups );
        setOrRemove( ac, "aliases", oldAliases );
        setOrRemove( ac, "ports", oldPorts );
        setOrRemove( ac, "keyGoogleMaps", oldKey );
        errorMessage.set_String( duplicates.get( 0 ) + "." );
        return;
        }
      // reload when the application definition file or aliases have changed
      boolean reload = (filePath != null && !filePath.isEmpty())
                        && (!filePath.equals( oldFile ) || !aliases.equals( oldAliases != null ? join( ServerAppConfigSplit.split( oldAliases ), "," ) : "" ));
      if( reload )
        {
        // unload and load again
        AppFactory factory = shell.getApplication( id );
        if( factory != null )
          {
          AppDefinition old = factory.getAppDefinition();
          factory.dispose();
          old.dispose();
          settings.onApplicationUnload( factory );
          }
        // The environment name comes from the entry itself, since the environment field is
        // read-only in edit mode.
        AppDefinition app = new AppDefinition( id, aliases( ac ), ac.getServerConfigEnvironment().getPropName(), new File( filePath ), true );
        try
          {
          app.loadApplication( shell );
          }
        catch( Throwable exc )
          {
          // Loading failed, so the entry gets its old values back and the application that was
          // unloaded is loaded again. The exception is rethrown so the outer catch reports it.
          setOrRemove( ac, "fileName", oldFile );
          ac.setString( Atom.DESCR, oldDescr != null ? oldDescr : "" );
          setOrRemove( ac, "groups", oldGroups );
          setOrRemove( ac, "aliases", oldAliases );
          setOrRemove( ac, "ports", oldPorts );
          setOrRemove( ac, "keyGoogleMaps", oldKey );
          if( factory != null )
            new AppDefinition( id, aliases( ac ), ac.getServerConfigEnvironment().getPropName(), new File( oldFile ), true ).loadApplication( shell );
          throw exc;
          }
        // when the aliases have changed, ask for a server restart
        if( !aliases.equals( oldAliases != null ? join( ServerAppConfigSplit.split( oldAliases ), "," ) : "" ) )
          {
          VSField restart = event.getAppSessionGyro().getRuntimePropFromReference( "ServerAdmin:/vs/dashboard/restart", true );
          restart.set_Boolean( true );
          }
        }
      // A key change with no reload also needs a restart. When reload is true, only an alias
      // change raises the flag.
      if( !reload && !keyGoogleMaps.equals( oldKey != null ? oldKey : "" ) )
        {
        VSField restart = event.getAppSessionGyro().getRuntimePropFromReference( "ServerAdmin:/vs/dashboard/restart", true );
        restart.set_Boolean( true );
        }
      }
    // flush reports a write failure itself, and that failure does not undo the in-memory change.
    flush( event );
    // Focus returns to the applications group, and the table is rebuilt so the new or changed row
    // appears.
    applications.requestFocusEx();
    onRefreshApplications( null );
    }
  catch( Throwable exc )  
    {
    // Both the log entry and the message box use only exc.getMessage(), which can be null.
    ILog.WARNING( getClass(), "Save application failed: " + exc.getMessage() + "." );    
    event.getAppSessionGyro().messageBox( null, 2,
      "Save application", "Save application failed: " + exc.getMessage() + ".", new String[]{ "OK" } );
    }
  }

/**
 * Removes the property named name when value is null or empty, and sets it otherwise, so a cleared
 * field leaves no empty property.
 */
private static void setOrRemove( ServerAppConfig ac, String name, String value ) throws PropException
  {
  if( value == null || value.isEmpty() ) ac.removeProp( Atom.get( name ) );
  else ac.setString( Atom.get( name ), value );
  }

/**
 * Writes the whole server configuration to its file. An IOException is logged as severe and shown
 * to the user instead of being thrown, so callers carry on with their refresh either way.
 */
private void flush( VSActionEvent event )
  {
  try
    {
    ServerShell.getInstance().saveServerConfig();
    ILog.INFO( getClass(), "Server configuration saved from ServerAdmin: "
                           + ServerShell.getInstance().getServerConfigFile().getAbsolutePath() );
    }
  catch( IOException e )
    {
    ILog.SEVERE( getClass(), "Cannot save server configuration: "
                             + ServerShell.getInstance().getServerConfigFile().getAbsolutePath(), e );
    event.getAppSessionGyro().messageBox( null, 2,
      "Save configuration", "The configuration file could not be saved: " + e.getMessage() + ".", new String[]{ "OK" } );
    }
  }

@OnVSAction( name = "applicationDetails/addPort" )
public void onAddPort( VSActionEvent event )
  {
  // Only the first selected index is used; with no selection nothing happens.
  int si = appPorts.getSelectedIndex();
  if( si == -1 ) return;
  // The row's values are copied to the assigned list before the row is removed from the available
  // list.
  appSelectedPorts.addRow( appPorts.getRowValues( si ) );
  appPorts.removeRow(si);
  appSelectedPorts.clearSelection();
  appPorts.clearSelection();
  }

/**
 * The reverse of onAddPort. The returned port is appended at the end of the available list, so
 * that list's order can drift from the configured order.
 */
@OnVSAction( name = "applicationDetails/removePort" )
public void onRemovePort( VSActionEvent event )
  {
  int si = appSelectedPorts.getSelectedIndex();
  if( si == -1 ) return;
  appPorts.addRow( appSelectedPorts.getRowValues( si ) );
  appSelectedPorts.removeRow(si);
  appPorts.clearSelection();
  appSelectedPorts.clearSelection();
  }

/**
 * Asks for confirmation and acts only on choice 0, "Yes". For each selected row with a
 * configuration entry, it unloads any loaded instance and then removes the entry from its parent.
 * Rows without an entry and failed removals are collected into one message instead of stopping the
 * loop. The configuration is then written and the table rebuilt.
 */
@OnVSAction( name = "applications/deleteApp" )
public void onDeleteApplication( VSActionEvent event )
  {
  event.getAppSessionGyro().messageBox( choice -> 
    {    
    if( choice == 0 )
      {
      ServerShell shell = ServerShell.getInstance();
      // delete the applications selected in the applications table
      StringBuilder sb = new StringBuilder();
      for( VSRow vsRow : applicationsTable.getSelectedRows() )
        {
        String envName = vsRow.getValue( 0 ).toString();
        String id = vsRow.getValue( 1 ).toString();
        ServerAppConfig ac = definition( envName, id );
        if( ac == null )
          {
          sb.append( id + " (not in the configuration) " );
          continue;
          }
        // unload the application if it is installed into the server
        AppFactory factory;
        // Unloading comes before removing the entry; here the definition is unregistered from the
        // shell.
        if( (factory = shell.getApplication( id )) != null )
          {
          AppDefinition app = factory.getAppDefinition();
          factory.dispose();
          app.dispose();
          shell.unregisterApplication( app );
          }
        // then remove the application definition from the configuration
        try
          {
          ac.getParent().removeProp( ac );
          }
        catch( PropException e )
          {
          sb.append( id + " (" + e.getMessage() + ") " );
          } 
        }
      // After a partial failure the configuration is still written, so entries removed before the
      // failure stay removed.
      if( !sb.isEmpty() )
        {
        ILog.WARNING( getClass(), "Delete application failed: " + sb + "." );
        event.getAppSessionGyro().messageBox( null, 2,
          "Delete application", "Delete application failed: " + sb + ".", new String[]{ "OK" } );
        }
      flush( event );
      try
        {
        // A refresh failure is only logged, since this runs inside the message box callback.
        onRefreshApplications( null );
        }
      catch( ValueConversionException | NotFoundException e )
        {
        ILog.WARNING( getClass(), "Delete application failed: " + e );
        }
      }
    }, 2, "Delete application",
    "Should selected applications be un-loaded and removed from the configuration?", new String[]{ "Yes", "No" } );
  }

/**
 * Forwards to the dashboard by executing its saveSettings action.
 */
@OnVSAction( name = "serverAction" )
public void onServerAction( VSActionEvent event )
  {
  VSAction saveSettings = event.getAppSessionGyro().getRuntimePropFromReference( "ServerAdmin:/vs/dashboard/saveSettings", true );
  saveSettings.invokeExecute();
  }

/**
 * Executes the sign-in space's account action through its virtualized component, for the client
 * that triggered the event. If the reference is not a VSAction, nothing happens.
 */
@OnVSAction( name = "menu/account" )
public void onAccount( VSActionEvent event )
  {
  IAppSessionGyro gyro = event.getAppSessionGyro();
  GProp<?> runtimeProp = gyro.getRuntimePropFromReference( "SignIn:/vs/signin/entry/account", true );
  if( runtimeProp instanceof VSAction )
    {
    VSAction account = (VSAction)runtimeProp;
    ((VSAction)gyro.getVirtualizedVSComponent( account )).invokeExecute( event.getTriggerClientSessionGyro() );
    }
  }

// Splits a comma-separated list into trimmed names, without empty names or duplicates.
static final class ServerAppConfigSplit
  {
  /**
   * Private constructor, so the class is used only through its static split method.
   */
  private ServerAppConfigSplit()
    {
    }
  
  /**
   * Example: " a, b,,a " gives {a, b}, and null gives an empty array.
   */
  static String[] split( String names )
    {
    ArrayList<String> list = new ArrayList<>();
    if( names != null ) for( String name: names.split( "," ) )
      {
      name = name.trim();
      // The first occurrence wins, so the order of first appearance is kept.
      if( !name.isEmpty() && !list.contains( name ) ) list.add( name );
      }
    return( list.toArray( new String[list.size()] ) );
    }
  }
}
