/*
 * Drives the Settings page of ServerAdmin with typed commands and checks both the transcript that
 * run returns and the server-config.properties file kept in the start's directory. Each test gets
 * its own start from PortsDesktopJobsTest.start, so every test begins from the seed settings.
 * Commands inside one run call act in order, and a later run continues the same session. That is
 * why a database directory set in one run still makes the form not valid in the next. The config
 * helper rereads the file on every call, so each assertion sees what had been written by then.
 */
package com.galvedor.serveradmin.vs;

import static com.galvedor.serveradmin.vs.PortsDesktopJobsTest.freePort;
import static com.galvedor.serveradmin.vs.PortsDesktopJobsTest.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.TestStart;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The jobs of the Settings page, typed as a user does, on the seed settings. */
class SettingsDesktopJobsTest
{
	/**
	 * Prefix of every settings member path; appending a group and a field gives a full path such
	 * as ServerAdmin:/vs/settings/settings/general/description.
	 */
	private static final String S = "ServerAdmin:/vs/settings/settings/";

	/**
	 * JUnit 5 makes a new instance for each test method by default, so this initializer gives
	 * every test its own start on two free ports.
	 */
	private final TestStart t = PortsDesktopJobsTest.start(freePort(), freePort());

	private String config() throws IOException
	{
		// Reads the whole file as UTF-8; a missing file makes Files.readString throw an
		// IOException, which fails the test.
		return Files.readString(new File(t.directory, "server-config.properties").toPath(), StandardCharsets.UTF_8);
	}

	@Test
	void theFormShowsTheServerSettings()
	{
		// Showing the page itself lists every group; in a row list the chosen row carries the
		// asterisk, so default is the loaded environment and INFO the loaded log level.
		String shown = t.run("show ServerAdmin:/vs/settings");

		assertTrue(has(shown, "settings/general/description = Galvedor server"), shown);
		assertTrue(has(shown, "  * 0: default") && has(shown, "    1: staging"), shown);
		assertTrue(has(shown, "  * 2: INFO"), shown);
		assertTrue(has(shown, "settings/database/databaseDirectory = "), shown);
		assertTrue(has(shown, "settings/uploadFiles/fileUploadMaxSize = 100") && has(shown, "settings/transaction/minLenght = 64"), shown);
		assertTrue(has(shown, "settings/settingsValid = true"), shown);
	}

	@Test
	void aValidChangeIsWrittenAtOnceAndRaisesRestart() throws IOException
	{
		String shown = t.run("set " + S + "general/description Renamed", "set " + S + "security/maxServerKeyAge 30",
				"show " + S + "settingsValid", "show ServerAdmin:/vs/dashboard/restart");

		assertTrue(has(shown, "settings/settingsValid = true") && has(shown, "restart = true"), shown);
		// The file uses its own keys, not the field names, and the trailing newline makes each
		// match end at the end of the value.
		assertTrue(config().contains("descr=Renamed\n") && config().contains("$maxServerKeyAge=30\n"), config());
	}

	@Test
	void anInvalidChangeShowsItsMessageAndWritesNothing() throws IOException
	{
		// The three values break three different rules, so each field shows its own message after
		// its value.
		String shown = t.run("set " + S + "uploadFiles/fileUploadMaxSize 2000", "set " + S + "uploadFiles/permittedTypes image/png, text",
				"set " + S + "database/portNumber 70000", "show " + S + "uploadFiles", "show " + S + "database/portNumber",
				"show " + S + "settingsValid");
		assertTrue(has(shown, "settings/uploadFiles/fileUploadMaxSize = 2000 error: Erroneous upload size (1-1024) MB"), shown);
		assertTrue(has(shown, "settings/uploadFiles/permittedTypes = image/png, text error: Erroneous media type \"text\":"
				+ " use type/subtype or type/*, separated by commas"), shown);
		// With no database directory the port shows its range.
		assertTrue(has(shown, "settings/database/portNumber = 70000 error: Erroneous port (1-65535)"), shown);
		assertTrue(has(shown, "settings/settingsValid = false"), shown);
		// The seed upload size is still stored and no port key appears, which shows that an
		// invalid form writes none of its values.
		assertTrue(config().contains("$upload.maxSize=100\n") && !config().contains("$dbPort"), config());

		// With a directory the port says the two exclude each other.
		shown = t.run("set " + S + "database/databaseDirectory db", "show " + S + "database/portNumber");
		// Once a directory is set the port field turns disabled and its message changes from the
		// range to the conflict between the two.
		assertTrue(shown.contains("portNumber = 70000 [disabled] error: Database directory should not be specified together"
				+ " with database settings. They are mutually exclusive."), shown);
	}

	@Test
	void theChosenRowsAreStoredAndAResetNumberGoesBackToTheServerDefault() throws IOException
	{
		// Rows are chosen by index; log level row 4 is stored as 5, so the stored value is not the
		// row index, and the reset removes its key.
		t.run("select " + S + "general/environments 1",
				"select " + S + "logging/logLevelTable 4", "press " + S + "logging/resetHistoryLog");
		assertTrue(config().contains("$defaultConfigEnv=staging\n") && config().contains("$logLevel=5\n"), config());
		// A reset deletes the key rather than writing a number, so the server's default applies
		// again.
		assertFalse(config().contains("$logHistorySize"), config());

		// With no environment row chosen, the default stays the one the form was loaded with.
		String shown = t.run("select " + S + "general/environments", "press " + S + "transaction/resetMinLen",
				"show " + S + "transaction/minLenght");
		assertTrue(has(shown, "settings/transaction/minLenght = "), shown);
		assertTrue(config().contains("$defaultConfigEnv=default\n") && !config().contains("$cache.minLength"), config());
	}

	@Test
	void saveAppliesTheFormAndTheDashboardWritesIt() throws IOException
	{
		// A database directory makes the form not valid, so the change alone is not written.
		t.run("set " + S + "database/databaseDirectory db", "set " + S + "general/description Renamed");
		// The seed description is still stored because the directory left the form not valid.
		assertTrue(config().contains("descr=Galvedor server\n"), config());

		// The save applies the form as it stands, and the dashboard's save writes it.
		String shown = t.run("press " + S + "saveSettings", "press ServerAdmin:/vs/settings/serverAction", "answer 0", "answer 1",
				"press ServerAdmin:/vs/settings/menu/account");
		assertTrue(has(shown, "message: Save configuration: Save server configuration? [0] Yes [1] No"), shown);
		// The account menu hands the page over to SignIn.
		assertTrue(has(shown, "shown: SignIn:/vs/signin/start"), shown);
		assertTrue(config().contains("descr=Renamed\n"), config());
	}
}
