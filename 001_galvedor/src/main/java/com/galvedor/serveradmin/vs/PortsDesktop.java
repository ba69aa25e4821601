package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.SessionInfo;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSState;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSStateEvent;
import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IMessageBox;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSTableRowSelectionListener;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableRowSelection;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.acme.LetsEncryptDomain;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.prop.ServerAppConfig;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.prop.WebServerPortConfig;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.LocaleString;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;

/**
 * Virtual space for the port configurations.
 */
@VS(ref = "ServerAdmin:/vs/ports")
public class PortsDesktop {

	/** The table with all the ports. */
	private VSTable portList;

	/** Name of the port. */
	static final String COL_NAME = "name";
	/** The type. */
	static final String COL_TYPE = "type";
	/** The port used. */
	static final String COL_PORT_USED = "portUsed";
	/** The state of the port. */
	static final String COL_STATE = "state";
	/** The port. */
	static final String COL_PORT = "port";
	/** The bind address. */
	static final String COL_BIND = "bind";
	/** The LetsEncrypted domains associated with the port. */
	static final String COL_DOMAINS = "LE-domain";
	/** The optional description. */
	static final String COL_DESCR = "descr";

	/** All the columns of the table. */
	static final String[] COLUMNS = {
			COL_NAME, COL_TYPE, COL_PORT_USED, COL_STATE, COL_PORT, COL_BIND, COL_DOMAINS,
			COL_DESCR
	};

	/** The minimum port. */
	private static final int MIN_PORT = 1;
	/** The maximum port. */
	private static final int MAX_PORT = 65535;

	/** The details group. */
	private VSGroup portDetails;
	/** The port group. */
	private VSGroup portGroup;

	/** The port that is actually used. */
	private VSField portUsed;
	/** The configured port number. */
	private VSField port;
	/** The description. */
	private VSField portDescription;
	/** The name of the port. */
	private VSField portName;
	/** Any error message. */
	private VSField portError;
	/** The bind address. */
	private VSField portBind;

	/** The protocol field. */
	private VSField portProtocol;
	/** The protocols combobox. */
	private VSTable portProtocols;

	/** The domains not part of the port configuration. */
	private VSTable availableDomains;

	/** The domains of the port configuration. */
	private VSTable selectedDomains;

	/** The ports that are being displayed in the list. */
	private WebServerPortConfig[] ports;

	/**
	 * The port, which was selected from the ports-table, that is being edited.
	 * The value is <code>null</code> if a new port is being added.
	 */
	private WebServerPortConfig editedPort;

	/** The action to save the <code>editedPort</code>. */
	private VSAction portSave;
	/** Start the port, but do not open it. */
	private VSAction startPort;
	/** Open the port. */
	private VSAction openPort;
	/** Stop the port (if opened, will be closed too). */
	private VSAction stopPort;
	/** Close the port (will not be stopped). */
	private VSAction closePort;
	/** The action to add a domain to the port configuration. */
	private VSAction addPortDomain;
	/** The action to delete a domain from the port configuration. */
	private VSAction deletePortDomain;
	/** Delete port. */
	private VSAction deletePort;
	/** Edit port. */
	private VSAction editPort;

	/** The virtual space of the ports. */
	VirtualSpace nsMain;

	/** The server configuration. */
	private ServerSettings serverSettings;

	/**
	 * Create the virtual space of the ports.
	 * 
	 * @param createEvent The on-create-event.
	 * @throws KStringException On malformed texts.
	 */
	@OnVSCreate(name = "")
	public void onPortsCreate(VSCreateEvent createEvent) throws KStringException {
		nsMain = createEvent.getVirtualSpace();

		portList = createEvent.getTable("ports/portList");
		portDetails = nsMain.getGroup("portDetails");
		portGroup = nsMain.getGroup("ports");

		portUsed = nsMain.getField("portDetails/portUsed");
		port = nsMain.getField("portDetails/port");
		portDescription = nsMain.getField("portDetails/description");
		portName = nsMain.getField("portDetails/name");
		portError = nsMain.getField("portDetails/errorMessage");
		portBind = nsMain.getField("portDetails/bind");
		portProtocol = nsMain.getField("portDetails/protocol");
		portProtocols = nsMain.getTable("portDetails/protocols");

		portSave = nsMain.getAction("portDetails/save");
		startPort = createEvent.getAction("ports/start");
		openPort = createEvent.getAction("ports/open");
		stopPort = createEvent.getAction("ports/stop");
		closePort = createEvent.getAction("ports/close");
		editPort = createEvent.getAction("ports/edit");
		deletePort = createEvent.getAction("ports/delete");

		availableDomains = nsMain.getTable("portDetails/domains");
		selectedDomains = nsMain.getTable("portDetails/selectedDomains");
		addPortDomain = nsMain.getAction("portDetails/addDomain");
		deletePortDomain = nsMain.getAction("portDetails/deleteDomain");
		// Both domain actions stay enabled; their handlers ignore an empty or unsuitable
		// selection.
		addPortDomain.setEnabled(true);
		deletePortDomain.setEnabled(true);

		// The settings must be set before refreshPortList, which reads the port configurations
		// from them.
		serverSettings = ServerShell.getInstance().getServerProperties().getServerSettings();
		refreshPortList();
		portList.addListener(new PortListener());
		// This runs after refreshPortList has set the action states, so edit and delete start
		// disabled whatever was selected.
		editPort.setEnabled(false);
		deletePort.setEnabled(false);

		availableDomains.addListener(new DomainListener());
		selectedDomains.addListener(new DomainListener());
	}

	/**
	 * Refresh the list.
	 * 
	 * @param refreshEvent The refresh event.
	 */
	@OnVSAction(name = "ports/refresh")
	public void onRefreshPorts(VSActionEvent refreshEvent) {
		refreshPortList();
	}

	/**
	 * Refresh the port list.
	 */
	private void refreshPortList() {
		// This guard only matters if the refresh runs before the create handler has looked up the
		// table; it logs and returns instead of failing with a null reference.
		if (portList == null) {
			ILog.SEVERE(getClass(), "portList variable is null");
			return;
		}
		// The selected index is read before clear(), which drops the rows, so the same position
		// can be selected again after the rebuild.
		int ind = portList.getSelectedIndex();
		portList.clear();
		// Resolve the column indexes by field name so that the cells are
		// placed correctly even if a column is removed, inserted or moved in
		// the virtual space configuration.
		int cName = column(COL_NAME);
		int cType = column(COL_TYPE);
		int cPortUsed = column(COL_PORT_USED);
		int cState = column(COL_STATE);
		int cPort = column(COL_PORT);
		int cBind = column(COL_BIND);
		int cDomains = column(COL_DOMAINS);
		int cDescr = column(COL_DESCR);
		// The array is sized by the table's column count, so every index returned by column()
		// fits. It is refilled for every row before addRow.
		Value[] values = new Value[portList.getColumnCount()];
		// The ports array is replaced on every refresh and its order matches the table rows. Row i
		// must stay ports[i], because the action handlers index ports by the selected row.
		ports = serverSettings.getPortConfigurations();
		for (WebServerPortConfig c : ports) {
			values[cName] = new Value(c.getName());
			String protocolString;
			// Protocol 0 is shown as HTTP and 1 as HTTPS; any other value shows "-". The save
			// handler stores the selected index of the protocols table as this number.
			switch (c.getProtocol()) {
				case 0:
					protocolString = "HTTP";
					break;
				case 1:
					protocolString = "HTTPS";
					break;
				default:
					protocolString = "-";
					break;
			}
			values[cType] = new Value(protocolString);
			IPortController controller = c.getController();
			// The port actually used comes from the controller's configuration and can differ from
			// the configured port. It stays empty when there is no controller.
			values[cPortUsed] = new Value(controller != null ? controller.getConfiguration().port : null);
			values[cState] = new Value(
					controller != null ? (controller.getState().toString().toLowerCase()) : "-");
			values[cPort] = new Value(c.getPort());
			String bind = c.getBindAddress();
			// A null or empty bind address is shown as "*".
			values[cBind] = new Value(bind != null && !bind.isEmpty() ? bind : "*");
			String domain = c.getDomainNames();
			values[cDomains] = new Value(domain != null && !domain.isEmpty() ? domain : "-");
			values[cDescr] = new Value(c.getDescription());
			portList.addRow(values);
		}
		// If the list shrank below the old selection, the last row is selected instead. For
		// example, old index 4 with 3 rows selects row 2. With no rows this gives -1, and an old
		// index of -1 stays -1.
		if (ind < portList.getRowCount()) {
			portList.setSelection(ind);
		} else {
			portList.setSelection(portList.getRowCount() - 1);
		}
		// Update the actions for the re-selected row.
		updatePortActionStates();
	}

	/**
	 * Return the index of a column by its field name.
	 * 
	 * @param name The column field name.
	 * @return The column index.
	 */
	private int column(String name) {
		VSColumnHeader header = portList.getColumnHeader(name);
		// An unknown column name throws, so a renamed column in the virtual space fails loudly
		// instead of writing into the wrong cell.
		if (header == null) {
			throw new IllegalStateException(
					"ports/portList has no column '" + name + "'");
		}
		return header.getColumnIndex();
	}

	/**
	 * Return the value field of a cell addressed by its column field name.
	 * 
	 * @param row The row.
	 * @param name The column field name.
	 * @return The value field of the cell.
	 */
	private static VSField cell(VSRow row, String name) {
		// Same rule as column(), but applied to an existing row's cells.
		VSField field = row.getFieldOfColumn(name);
		if (field == null) {
			throw new IllegalStateException(
					"ports/portList has no column '" + name + "'");
		}
		return field;
	}

	/**
	 * Enable the port actions start, open, close and stop based on the
	 * <b>state</b> of the selected port configuration.
	 */
	private void updatePortActionStates() {
		boolean enableStart = false;
		boolean enableOpen = false;
		boolean enableClose = false;
		boolean enableStop = false;
		int ind = portList.getSelectedIndex();
		if (ind >= 0) {
			// This relies on ports being aligned with the table rows, which refreshPortList keeps.
			IPortController c = ports[ind].getController();
			if (c != null) {
				// STARTING allows only stop, STARTED allows open or stop, OPEN allows close or
				// stop, STOPPED allows start, and CLOSED allows open. Any other state, and a
				// missing controller, enables none of the four.
				switch (c.getState()) {
					case STARTING:
						enableStop = true;
						break;
					case STARTED:
						enableOpen = true;
						enableStop = true;
						break;
					case OPEN:
						enableClose = true;
						enableStop = true;
						break;
					case STOPPED:
						enableStart = true;
						break;
					case CLOSED:
						enableOpen = true;
						break;
					default:
						break;
				}
			}
		}
		startPort.setEnabled(enableStart);
		openPort.setEnabled(enableOpen);
		closePort.setEnabled(enableClose);
		stopPort.setEnabled(enableStop);
		editPort.setEnabled(ind >= 0);
		// Edit and delete need any selection.
		deletePort.setEnabled(ind >= 0);
	}

	/**
	 * A port configuration was selected.
	 * This method enables the actions for starting, opening, closing, stopping,
	 * editing and removing the port configuration.
	 * 
	 * @param state The state event.
	 */
	@OnVSState(name = "ports/portList")
	public void onPortStateChanged(VSStateEvent state) {
		if (state.getState() == IVSComponentState.State.SELECTED) {
			updatePortActionStates();
		}
	}

	/**
	 * The save-action.
	 * This method is triggered when the save-action was requested by the user.
	 * 
	 * @param actionEvent The action-event.
	 * @throws NotFoundException On inconsistent application environment.
	 * @throws PropException On an internal error in the ServerAdmin server
	 *                       application.
	 */
	@OnVSAction(name = "portDetails/save")
	public void onSavePort(VSActionEvent actionEvent)
			throws NotFoundException, PropException {

		// A null editedPort means the details were loaded for a new port by loadPort(-1).
		boolean newPort = editedPort == null;

		String name = portName.get_String();
		name = name != null ? name.trim() : "";
		// Keep the old name, because application references use it.
		String oldName = newPort ? null : editedPort.getName();

		// The name to check for duplicates. When unnamed, the port stays
		// indexed by its propName.
		String checkName = name.isEmpty() ? (newPort ? null : editedPort.getPropName()) : name;

		String error = null;
		// All checks run before anything is created or changed, so a rejected save leaves the
		// settings untouched.
		if (name.length() > 64) {
			error = "The port configuration name is longer than 64 characters.";
		} else if (name.indexOf(',' ) >= 0) {
			error = "The port configuration name cannot contain a comma.";
		} else if (checkName != null) {
			for (WebServerPortConfig other : serverSettings.getPortConfigurations()) {
				// Identity comparison skips the edited configuration itself, so saving under its
				// unchanged name is not a duplicate.
				if (other != editedPort && checkName.equals(other.getName())) {
					error = "The name \"" + checkName + "\" is already the name of the port configuration '"
							+ other.getPortDescription() + "'.";
					break;
				}
			}
		}
		if (error != null) {
			portError.set_String(error);
			portName.setErrorMessage(error);
			return;
		}
		portError.set_String("");
		portName.clearMessage();

		if (newPort) {
			// The new configuration is created only after validation passed, with a unique atom
			// based on "port".
			editedPort = new WebServerPortConfig(serverSettings.createUniqueAtom("port"));
		}
		String description = "";
		String bind = "";
		if (portDescription.get_String() != null) {
			description = portDescription.get_String();
		}
		if (portBind.get_String() != null) {
			bind = portBind.get_String();
		}
		editedPort.setInt("port", port.get_Integer());
		// The protocol is stored as the selected row index of the protocols table (0 is HTTP, 1 is
		// HTTPS, as shown in the list).
		editedPort.setInt("protocol", portProtocols.getSelectedIndex());
		editedPort.setString(Atom.DESCR, description);
		editedPort.setString("bindAddress", bind);
		// An empty name removes the property, so the configuration goes back to being unnamed
		// rather than holding an empty name.
		if (name.isEmpty()) {
			editedPort.removeProp("name");
		} else {
			editedPort.setString("name", name);
		}
		// The domains are joined with commas and no spaces. For example, rows "A" and "B" give
		// "A,B"; no rows give "".
		String list = "";
		VSRow[] rows = selectedDomains.getRows();
		for (int ii = 0; ii < rows.length; ii++) {
			list += rows[ii].getValue(0).toString();
			if (ii != rows.length - 1) {
				list += ",";
			}
		}
		editedPort.setString("domainNames", list);

		// A new configuration is added to the settings. An existing one was changed in place, and
		// only its visible row is updated here.
		if (newPort) {
			serverSettings.addProp(editedPort);
		} else {
			// Write the row cells by column field name.
			VSRow row = portList.getFirstSelectedRow();
			// The type text is taken from the first column of the protocol row the configuration
			// now holds.
			int index = editedPort.getProtocol();
			Value[] rowValues = portProtocols.getRowValues(index);
			String type = rowValues[0].value.toString();
			cell(row, COL_NAME).set_String(editedPort.getName());
			cell(row, COL_TYPE).set_String(type);
			cell(row, COL_PORT).set_Integer(editedPort.getPort());
			cell(row, COL_BIND).set_String(editedPort.getBindAddress());
			cell(row, COL_DOMAINS).set_String(editedPort.getDomainNames());
			cell(row, COL_DESCR).set_String(editedPort.getDescription());
		}

		// Save the configuration changes.
		flush(actionEvent);

		// Warn about applications that still name the old name.
		if (oldName != null && !oldName.equals(editedPort.getName())) {
			String naming = applicationsNaming(oldName);
			if (!naming.isEmpty()) {
				actionEvent.getAppSessionGyro().messageBox(null, 2,
						"Port configuration renamed",
						"The port configuration \"" + oldName + "\" is now named \""
								+ editedPort.getName() + "\". These applications still name \"" + oldName
								+ "\" in their port configurations and are not served on it until corrected: "
								+ naming + ".",
						new String[] { "OK" });
			}
		}

		// Flag the dashboard to save the settings and to restart the server.
		actionEvent.getAppSessionGyro().<VSField>getRuntimePropFromReference("ServerAdmin:/vs/dashboard/save", true).set_Boolean(true);
		actionEvent.getAppSessionGyro().<VSField>getRuntimePropFromReference("ServerAdmin:/vs/dashboard/restart", true).set_Boolean(true);
		
		// The refresh rebuilds ports, so a newly added configuration gets its row and the action
		// states are updated.
		onRefreshPorts(null);
		
		portGroup.requestFocusEx();
	}

	/**
	 * Add the selected domain to the list.
	 * This is executed when add domain was clicked.
	 * 
	 * @param actionEvent The add domain action.
	 */
	@OnVSAction(name = "portDetails/addDomain")
	public void onAddDomain(VSActionEvent actionEvent) {
		// -1 means no available domain is selected, so nothing is moved.
		int si = availableDomains.getSelectedIndex();
		if (si == -1) {
			return;
		}
		// The row values are copied before removeRow, because si still addresses that row until it
		// is removed.
		selectedDomains.addRow(availableDomains.getRowValues(si));
		availableDomains.removeRow(si);
		selectedDomains.clearSelection();
		availableDomains.clearSelection();
		portSave.setEnabled(true);
	}

	/**
	 * Delete the selected domain from the list of domains of the configuration
	 * and update the state of the buttons accordingly.
	 * 
	 * @param actionEvent The delete domain action.
	 */
	@OnVSAction(name = "portDetails/deleteDomain")
	public void onDeleteDomain(VSActionEvent actionEvent) {
		int si[] = selectedDomains.getSelectedIndicies();
		// Exactly one selected domain is required; no selection or several selections do nothing.
		if (si.length != 1) {
			return;
		}
		int selected = si[0];
		availableDomains.addRow(selectedDomains.getRowValues(selected));
		selectedDomains.removeRow(selected);
		// The available list cannot be empty here, because a row was just added to it.
		availableDomains.setSelection(0);
		if (selectedDomains.getRowCount() != 0) {
			selectedDomains.setSelection(0);
		}
		portSave.setEnabled(true);
	}

	/**
	 * Check that the port is valid.
	 * 
	 * @param changeEvent The change event.
	 * @throws ValueConversionException On errors.
	 */
	@OnVSChanges({
			@OnVSChange(name = "portDetails/name"),
			@OnVSChange(name = "portDetails/portUsed"),
			@OnVSChange(name = "portDetails/port"),
			@OnVSChange(name = "portDetails/description"),
			@OnVSChange(name = "portDetails/protocol"),
			@OnVSChange(name = "portDetails/bind")
	})
	public void onPortChange(VSChangeEvent changeEvent) throws ValueConversionException {
		// Valid ports are 1 to 65535 inclusive. A null value gets its own message.
		Integer p = port.get_Integer();
		boolean valid = p != null && p.intValue() >= MIN_PORT && p.intValue() <= MAX_PORT;
		port.setErrorMessage(p == null ? "Port must have value"
				: (valid ? null : "The port must be between " + MIN_PORT + " and " + MAX_PORT));
		// Save also requires a protocol selection, so a valid port alone does not enable it.
		valid &= portProtocols.getSelectedIndex() >= 0;
		portProtocol.setErrorMessage(
				portProtocols.getSelectedIndex() < 0 ? "The protocol must be set" : null);
		portSave.setEnabled(valid);
	}

	/**
	 * The start-port action was triggered.
	 * This method will start the selected port.
	 * 
	 * @param actionEvent The action-event.
	 * @throws ValueConversionException On errors converting between Java
	 *                                  object types.
	 * @throws NotFoundException        On requests to undefined fields.
	 */
	@OnVSAction(name = "ports/start")
	public void onPortStart(VSActionEvent actionEvent)
			throws ValueConversionException, NotFoundException {
		String err = "";
		String msg = "Ports started: ";
		// Several rows may be selected. Rows without a controller are skipped and not listed in
		// the message.
		for (int index : portList.getSelectedIndicies()) {
			IPortController c = ports[index].getController();
			if (c != null) {
				// start returns an error text, or null on success. Errors are collected and do not
				// stop the loop.
				String err0 = c.start(true);
				if (err0 != null) {
					err += err0 + " ";
				}
				// The message lists row indexes, not port numbers. For example, rows 0 and 2 give
				// "Ports started: 0 2 ".
				msg += index + " ";
			}
		}
		// The refresh updates the state column and the enabled actions after the change.
		nsMain.getField("ports/lastPortOp").set_String(msg + (!err.isEmpty() ? (", Errors: " + err) : ""));
		refreshPortList();
	}

	/**
	 * The open-port action was triggered.
	 * This method will open the selected port.
	 * 
	 * @param actionEvent The action-event.
	 * @throws ValueConversionException On errors converting between Java
	 *                             object types.
	 * @throws NotFoundException        On requests to undefined fields.
	 * @throws FocusException      On internal gyro errors.
	 */
	@OnVSAction(name = "ports/open")
	public void onPortOpen(VSActionEvent actionEvent)
			throws ValueConversionException, NotFoundException, FocusException {
		String err = "";
		String msg = "Ports opened: ";
		for (int index : portList.getSelectedIndicies()) {
			IPortController c = ports[index].getController();
			if (c != null) {
				String err0 = c.open(true);
				if (err0 != null) {
					err += err0 + " ";
				}
				msg += index + " ";
			}
		}
		nsMain.getField("ports/lastPortOp").set_String(msg + (!err.isEmpty() ? (", Errors: " + err) : ""));
		refreshPortList();
	}

	/**
	 * The close-port action was triggered.
	 * This method will close the selected port.
	 * 
	 * @param actionEvent The action-event.
	 * @throws ValueConversionException On errors converting between Java
	 *                                  object types.
	 * @throws NotFoundException        On requests to undefined fields.
	 */
	@OnVSAction(name = "ports/close")
	public void onPortClose(VSActionEvent actionEvent)
			throws ValueConversionException, NotFoundException {
		// Closing the port this session runs on would end the session, so the user is asked first.
		if (isOwnPortSelected(actionEvent)) {
			askOwnPort(false);
			return;
		}
		closePorts();
	}

	/**
	 * Close the selected ports.
	 * 
	 * @throws ValueConversionException On errors converting between Java
	 *                             object types.
	 * @throws NotFoundException        On requests to undefined fields.
	 */
	private void closePorts()
			throws ValueConversionException, NotFoundException {
		String err = "";
		String msg = "Ports closed: ";
		for (int index : portList.getSelectedIndicies()) {
			IPortController c = ports[index].getController();
			if (c != null) {
				String err0 = c.close(true);
				if (err0 != null) {
					err += err0 + " ";
				}
				msg += index + " ";
			}
		}
		nsMain.getField("ports/lastPortOp").set_String(msg + (!err.isEmpty() ? (", Errors: " + err) : ""));
		refreshPortList();
	}

	/**
	 * The stop-port action was triggered.
	 * This method will stop the selected port.
	 * 
	 * @param actionEvent The action-event.
	 * @throws ValueConversionException On errors converting between Java
	 *                                  object types.
	 * @throws NotFoundException        On requests to undefined fields.
	 */
	@OnVSAction(name = "ports/stop")
	public void onPortStop(VSActionEvent actionEvent)
			throws ValueConversionException, NotFoundException {
		// Stopping also closes the port, so the same confirmation is needed as for close.
		if (isOwnPortSelected(actionEvent)) {
			askOwnPort(true);
			return;
		}
		stopPorts();

	}

	/**
	 * Stop the selected ports.
	 * 
	 * @throws ValueConversionException On errors converting between Java
	 *                                  object types.
	 * @throws NotFoundException        On requests to undefined fields.
	 */
	private void stopPorts()
			throws ValueConversionException, NotFoundException {
		String err = "";
		String msg = "Ports stopped: ";
		for (int index : portList.getSelectedIndicies()) {
			IPortController c = ports[index].getController();
			if (c != null) {
				String err0 = c.stop(true);
				if (err0 != null) {
					err += err0 + " ";
				}
				msg += index + " ";
			}
		}
		nsMain.getField("ports/lastPortOp").set_String(msg + (!err.isEmpty() ? ", Errors: " + err : ""));
		refreshPortList();
	}

	/**
	 * Return the port configuration of the gyro session that the action event
	 * was triggered from.
	 * It reveals if the trigger gyro session communicates over one of the
	 * server ports. The trigger gyro session may be absent or not based on a
	 * port configuration at all.
	 * 
	 * @param actionEvent The action event.
	 * @return The port configuration of the trigger gyro session or
	 *         <code>null</code>.
	 */
	private static PortConfig sessionPortConfig(VSActionEvent actionEvent) {
		// Only a ClientSessionGyro exposes a port configuration; any other or absent trigger
		// session yields null.
		IClientSessionGyro g = actionEvent.getTriggerClientSessionGyro();
		return g instanceof ClientSessionGyro csg
				? csg.getClientEndPoint().getTransactionProcessor().getPortConfig()
				: null;
	}

	/**
	 * Return whether the trigger gyro session runs on a currently selected
	 * port.
	 * A gyro session lives as long as its port stays open, so a session
	 * running on a selected port would end if the port were closed or
	 * stopped.
	 * 
	 * @param actionEvent The action event.
	 * @return <code>true</code> if the trigger gyro session runs on a port
	 *         selected in the port list.
	 */
	private boolean isOwnPortSelected(VSActionEvent actionEvent) {
		PortConfig own = sessionPortConfig(actionEvent);
		if (own != null) {
			for (int index : portList.getSelectedIndicies()) {
				IPortController c = ports[index].getController();
				// The configurations are compared by identity, not by port number.
				if (c != null && c.getConfiguration() == own) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Ask the user whether a port the current gyro session runs on may be
	 * stopped or closed.
	 * 
	 * @param stop <code>true</code> to stop the port, <code>false</code> to
	 *             close it.
	 */
	private void askOwnPort(boolean stop) {
		SessionInfo si = SessionInfo.getSessionInfo();
		nsMain.getAppSessionGyro().messageBox(e -> {
			// Button 0 is Yes; No or dismissing the box does nothing.
			if (e == 0) {
				try {
					if (stop) {
						// The callback acts on the rows selected when the user answers, not when
						// the action was triggered.
						stopPorts();
					} else {
						closePorts();
					}
				} catch (ValueConversionException | NotFoundException ex) {
					ILog.WARNING(getClass(), "Cannot " + (stop ? "stop" : "close")
							+ " the ports: " + ex);
				}
			}
		}, IMessageBox.Icon.question_circle, tt(stop ? "stopPortTitleText" : "closePortTitleText"),
				tt(stop ? "stopOwnPortQuestionText" : "closeOwnPortQuestionText"),
				new KString[] {
						LocaleString.Action_Yes.asKString(si),
						LocaleString.Action_No.asKString(si)
		});
	}

	/**
	 * Return the KString of a ServerAdmin message text table entry.
	 * 
	 * @param id The message id.
	 * @return The KString of the message.
	 */
	private KString tt(String id) {
		try {
			// The text is a reference into the ServerAdmin text table. If it cannot be built, the
			// bare id is shown instead.
			return new KString(KString.Type.PLAIN,
					"{tt=\"ServerAdmin:/text/texts-en/" + id + "\"}");
		} catch (KStringException e) {
			ILog.SEVERE(getClass(), "The text table reference to " + id + " cannot be built: " + e.getMessage());
		}
		return KString.newPlainKString(id);
	}

	/**
	 * Load a port configuration into the details, or clear them for a new
	 * port configuration.
	 * 
	 * @param index The index of the port configuration to be updated or
	 *              <code>-1</code> if a new configuration is created.
	 * @throws SQLException             On errors doing the database operation.
	 * @throws NotFoundException        On missing infrastructural components.
	 * @throws ValueConversionException On unexpected Java object types.
	 * @throws FocusException           On internal errors in the gyro engine.
	 */
	private void loadPort(int index)
			throws SQLException, NotFoundException, ValueConversionException, FocusException {
		// Index -1 means a new configuration; editedPort is then null, which onSavePort relies on.
		boolean newPort = index == -1;
		if (!newPort) {
			WebServerPortConfig[] _ports;
			_ports = serverSettings.getPortConfigurations();
			if (index < _ports.length) {
				editedPort = _ports[index];
			} else {
				String msg = "Cannot find port: " + index + ".";
				ILog.WARNING(getClass(), msg);
				nsMain.getAppSessionGyro().messageBox(null, 2, "Load application",
						msg, new String[] { "OK" });
			}
		} else {
			editedPort = null;
		}

		IPortController controller = newPort ? null : editedPort.getController();
		portUsed.set_Integer(controller != null ? controller.getConfiguration().port : null);
		port.set_Integer(newPort ? null : editedPort.getPort());
		portDescription.set_String(newPort ? null : editedPort.getDescription());
		portBind.set_String(newPort ? null : editedPort.getBindAddress());
		// Only a named configuration shows a name. Unnamed ones show an empty field and stay
		// unnamed on save.
		portName.set_String(!newPort && editedPort.isNamed()
				? editedPort.getString("name").trim() : "");
		portError.set_String("");
		portName.clearMessage();
		// A new configuration defaults to protocol row 0.
		int pi = newPort ? 0 : editedPort.getProtocol();
		portProtocols.setSelection(pi);
		Set<String> selected = null;
		if (editedPort != null) {
			selected = editedPort.getDomainNamesSet();
		}
		availableDomains.clear();
		selectedDomains.clear();
		availableDomains.setSelection(-1);
		selectedDomains.setSelection(-1);

		// Each Let's Encrypt domain goes into exactly one of the two lists, depending on whether
		// the configuration names it.
		for (LetsEncryptDomain domain : serverSettings.getLetsEncryptDomains()) {
			String name = domain.getDomain();
			if (selected != null && selected.contains(name)) {
				selectedDomains.addRow(new Value[] { new Value(name) });
			} else {
				availableDomains.addRow(new Value[] { new Value(name) });
			}
		}
		portDetails.getField("portDetails/port").requestFocus();
		// Save stays disabled until a change event validates the fields or the domain lists are
		// edited.
		portSave.setEnabled(false);
	}

	/**
	 * Create a new Port and open a page for it.
	 * 
	 * @param actionEvent The add-port action event.
	 * @throws ValueConversionException On errors converting between Java
	 *                             object types.
	 * @throws FocusException      On internal gyro errors.
	 * @throws SQLException        On errors doing the database operation.
	 * @throws NotFoundException   On internal infrastructural errors.
	 */
	@OnVSAction(name = "ports/add")
	public void onAddPort(VSActionEvent actionEvent)
			throws ValueConversionException, FocusException, SQLException, NotFoundException {
		loadPort(-1);
	}

	/**
	 * Check if it is alright to delete the selected port.
	 * It is called from the message box callback of
	 * <code>onDeletePort</code>, so the state of the port is checked when the
	 * deletion is confirmed.
	 * 
	 * @return Any error message.
	 */
	private String checkClosedPort() {
		// The state is read from the current settings at confirmation time, because it may have
		// changed while the box was open.
		WebServerPortConfig[] _ports = serverSettings.getPortConfigurations();
		int index = portList.getSelectedIndex();
		if (index >= 0 && index < _ports.length) {
			WebServerPortConfig port = _ports[index];
			IPortController.State state = IPortController.State.UNINITIALIZED;
			if (port.getController() != null) {
				state = port.getController().getState();
			}
			// Only closed, failed, stopped or uninitialized ports, or ports without a controller,
			// may be deleted.
			if (state == IPortController.State.CLOSED ||
					state == IPortController.State.FAILED ||
					state == IPortController.State.STOPPED ||
					state == IPortController.State.UNINITIALIZED) {
				return null;
			}
			return "Cannot delete an open or started port. Please stop it first.";
		}
		// With no selection this reports "Cannot find port: -1.".
		return "Cannot find port: " + index + ".";
	}

	/**
	 * Edit the chosen table row.
	 * 
	 * @param actionEvent The edit-port action event.
	 * @throws ValueConversionException On errors converting between Java
	 *                             object types.
	 * @throws NotFoundException   On internal infrastructural errors.
	 * @throws FocusException      On internal gyro errors.
	 * @throws SQLException        On errors doing the database operation.
	 */
	@OnVSAction(name = "ports/edit")
	public void onEditPort(VSActionEvent actionEvent)
			throws ValueConversionException, NotFoundException, FocusException, SQLException {
		int index = portList.getSelectedIndex();
		if (index >= 0) {
			loadPort(index);
		}
	}

	/**
	 * Delete the chosen row in the table and in the server configuration.
	 * 
	 * @param actionEvent The delete-port action event.
	 * @throws PropException Thrown if something has gone wrong in a
	 *                       transaction.
	 */
	@OnVSAction(name = "ports/delete")
	public void onDeletePort(VSActionEvent actionEvent) throws PropException {
		// Find the applications that name the configuration in their port
		// list to warn about them.
		String naming = "";
		// The applications naming the port are looked up before asking, so the warning can be part
		// of the question.
		int selected = portList.getSelectedIndex();
		WebServerPortConfig[] current = serverSettings.getPortConfigurations();
		if (selected >= 0 && selected < current.length) {
			naming = applicationsNaming(current[selected].getName());
		}
		String question = "Delete the selected port?" + (naming.isEmpty() ? "" :
				" These applications name it in their port configurations and will be "
						+ "served on no port configuration until corrected: " + naming + ".");
		nsMain.getAppSessionGyro().messageBox(e -> {
			if (e == 0) {
				String err = checkClosedPort();
				if (err != null) {
					ILog.WARNING(getClass(), "Delete port: " + err);
					nsMain.getAppSessionGyro().messageBox(null, 2,
							"Delete port", err, new String[] { "OK" });
					return;
				}
				// The selection is read again at confirmation time.
				int index = portList.getSelectedIndex();
				try {
					WebServerPortConfig removed = serverSettings.getPortConfigurations()[index];
					if (!serverSettings.removeProp(removed)) {
						ILog.WARNING(getClass(), "Cannot delete port: " + index + ".");
						nsMain.getAppSessionGyro().messageBox(null, 2,
								"Delete port",
								"Cannot delete port: " + index + ".",
								new String[] { "OK" });
					} else {
						// Detach and dispose the controller of the deleted port.
						IPortController controller = removed.getController();
						// The configuration is detached from the controller before the controller
						// is disposed.
						removed.setConfig(null);
						if (controller != null) {
							controller.dispose();
						}
					}
					// Unlike saving a port, deletion raises only the dashboard save flag and not
					// the restart flag.
					actionEvent.getAppSessionGyro().<VSField>getRuntimePropFromReference("ServerAdmin:/vs/dashboard/save", true).set_Boolean(true);
				} catch (PropException e1) {
					String msg = "Cannot delete port: " + index + ".";
					ILog.WARNING(getClass(), msg + " Error:" + e1);
					nsMain.getAppSessionGyro().messageBox(null, 2,
							"Delete port", msg, new String[] { "OK" });
				}
				// The file is written and the list refreshed even when the removal failed.
				flush(actionEvent);
				refreshPortList();
			}
		}, 2, "Delete port", question, new String[] { "Yes", "No" });

	}

	/**
	 * Return the applications that still name the given port configuration
	 * name in their port configuration.
	 * 
	 * @param name The port configuration name.
	 * @return A comma separated list with the application names and their
	 *         environments, or an empty string if no application names it.
	 */
	private String applicationsNaming(String name) {
		StringBuilder sb = new StringBuilder();
		for (ServerAppConfig app : serverSettings.getAllServerAppConfigs()) {
			// Names are matched exactly against each application's port names.
			if (Arrays.asList(app.getPortNames()).contains(name)) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				// Each entry reads as appID followed by the environment in parentheses, or "-"
				// without an environment.
				sb.append(app.getAppID()).append(" (")
						.append(app.getEnvironment() != null ? app.getEnvironment().getPropName() : ApplicationsDesktop.NO_ENVIRONMENT)
						.append(')');
			}
		}
		return sb.toString();
	}

	/**
	 * Save Settings.
	 * 
	 * @param event action event.
	 */
	private void flush(VSActionEvent event) {
		try {
			// A failed write is reported to the user and is not propagated to the caller.
			ServerShell.getInstance().saveServerConfig();
			ILog.INFO(getClass(), "Server configuration saved from ServerAdmin: "
					+ ServerShell.getInstance().getServerConfigFile().getAbsolutePath());
		} catch (IOException e) {
			ILog.SEVERE(getClass(), "Cannot save server configuration: "
					+ ServerShell.getInstance().getServerConfigFile().getAbsolutePath(), e);
			event.getAppSessionGyro().messageBox(null, 2,
					"Save configuration",
					"The configuration file could not be saved: " + e.getMessage() + ".",
					new String[] { "OK" });
		}
	}

	/** Ignores the selection of domains in the lists. */
	private class DomainListener implements IVSTableRowSelectionListener {
		@Override
		public void onRowSelection(VSTableRowSelection selection) {
		}
		
	}
	
	/** Add a selection listener to the list of available domains. */
	@OnVSCreate(name = "portDetails/domains")
	public void onAvailableDomainsCreate(VSCreateEvent createEvent) {
		VSTable source = ((VSTable) createEvent.getSource());
		// The listener does nothing with the selection events.
		source.addListener(selection -> {});
	}

	/** Add a selection listener to the list of selected domains. */
	@OnVSCreate(name = "portDetails/selectedDomains")
	public void onSelectedDomainCreate(VSCreateEvent createEvent) {
		VSTable source = ((VSTable) createEvent.getSource());
		source.addListener(selection -> {});
	}
	
	/** Updates the port actions on a selection in the port list. */
	private class PortListener implements IVSTableRowSelectionListener {
		@Override
		public void onRowSelection(VSTableRowSelection selection) {
			updatePortActionStates();
		}		
	}

	/**
	 * Save, settings and restart of server.
	 * 
	 * @param actionEvent The action event.
	 */
	@OnVSAction(name = "serverAction")
	public void onSave(VSActionEvent actionEvent) {
		// The save is delegated to the dashboard's saveSettings action.
		actionEvent.getAppSessionGyro().<VSAction>getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true).invokeExecute();
	}

	/**
	 * Account page selector.
	 * 
	 * @param actionEvent The Event triggered.
	 */
	@OnVSAction(name = "menu/account")
	public void onAccount(VSActionEvent actionEvent) {
		IAppSessionGyro appSessionGyro = actionEvent.getAppSessionGyro();
		GProp gProp = appSessionGyro
				.getRuntimePropFromReference("SignIn:/vs/signin/entry/account", true);
		// If the reference does not resolve to an action, nothing happens.
		if (gProp instanceof VSAction) {
			VSAction account = (VSAction) gProp;
			((VSAction) appSessionGyro.getVirtualizedVSComponent(account))
					.invokeExecute(actionEvent.getTriggerClientSessionGyro());
		}
	}

}
