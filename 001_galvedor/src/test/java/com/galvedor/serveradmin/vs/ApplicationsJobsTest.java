/*
 * Drives the applications page of the ServerAdmin VS through typed commands, each test on a new
 * server in its own temporary directory. Each step is checked three ways: the printed table and
 * fields, the server-config.properties written in that directory, and whether ServerShell still
 * finds the application by name or alias. Command-line applications such as ServerAdmin are listed
 * but cannot be edited or deleted.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.TestStart;
import com.galvedor.server.ServerShell;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ApplicationsJobsTest
{
	/**
	 * Pane prefixes: A is the applications VS, D its applicationDetails group, so "press " + D +
	 * "save" presses the details' save action.
	 */
	private static final String A = "ServerAdmin:/vs/applications/";
	private static final String D = A + "applicationDetails/";

	/**
	 * The configuration the server wrote in its own directory, read after a save to check which
	 * app.* keys it holds.
	 */
	private static String config(TestStart t) throws IOException
	{
		return Files.readString(new File(t.directory, "server-config.properties").toPath());
	}

	private static String demoFile(TestStart t)
	{
		return new File(t.directory, "apps/demo.app").getAbsolutePath();
	}

	@Test
	void listsConfiguredAndCommandLineApplications()
	{
		TestStart t = new TestStart(false);
		String cmd = t.run("select " + A + "applications/applications 1", "press " + A + "applications/refresh", "show " + A + "applications");
		// Columns are environment, name, aliases, ports, groups and file; the command-line row has
		// "-" and blanks, and the star marks the row selected just before.
		assertTrue(cmd.contains("0: default | demo | showcase | http | default | " + new File(t.directory, "apps/demo.app")), cmd);
		assertTrue(cmd.contains("* 1: - | ServerAdmin |  |  |  | "), cmd);
		assertTrue(cmd.contains("applications/rowInfo = This application was started from the command line"), cmd);
		assertTrue(cmd.contains("applications/editApp (action) [disabled]"), cmd);
		// Row 0 comes from the configuration, so it has no info text and both edit and delete are
		// enabled.
		String conf = t.run("select " + A + "applications/applications 0", "show " + A + "applications");
		assertTrue(conf.contains("applications/rowInfo = \n") && conf.contains("applications/editApp (action)\n"), conf);
		assertTrue(conf.contains("applications/deleteApp (action)\n"), conf);
	}

	@Test
	void addLoadsTheApplicationAndWritesTheConfiguration() throws IOException
	{
		TestStart t = new TestStart(false);
		// The file is named from the working directory, the environment chosen from its list.
		String file = new File("").getAbsoluteFile().toPath().relativize(new File(demoFile(t)).toPath()).toString();
		// Selections are by row index: tableEnv 1 gives staging, groups 0 and 2 give
		// administrators and users, ports row 1 gives https, as the assertions read them back.
		String out = t.run("press " + A + "applications/addApp", "set " + D + "name shop", "set " + D + "file " + file,
				"set " + D + "aliases store", "set " + D + "description Shop", "select " + D + "tableEnv 1",
				"select " + D + "selectedGroups 0 2", "select " + D + "ports 1", "press " + D + "addPort",
				"press " + D + "save", "press " + A + "applications/refresh", "show " + A + "applications");
		assertTrue(out.contains("1: staging | shop | store | https | administrators, users | " + file), out);
		// The lookup goes by the alias store, so the alias must be known once the application is
		// loaded.
		assertNotNull(ServerShell.getInstance().getApplication("store"));
		String c = config(t);
		assertTrue(c.contains("app.shop.env=staging\n") && c.contains("app.shop.ports=https\n")
				&& c.contains("app.shop.groups=administrators,users\n"), c);
	}

	@Test
	void addShowsWhyTheInputIsRefused() throws IOException
	{
		TestStart t = new TestStart(false);
		String opened = t.run("press " + A + "applications/addApp", "show " + D + "save");
		assertTrue(opened.contains("save (action) [disabled]"), opened);
		String[][] cases = {
				{ "name demo", "name = demo error: Application name already exists." },
				{ "name showcase", "error: Application name already exists." },
				{ "name a b", "error: Application Name not available" },
				{ "file " + new File(t.directory, "apps/none.app"), "error: File does not exist." },
				{ "aliases 1x", "Alias \"1x\" is not a valid application ID: it must start with a letter" },
				{ "aliases shop", "Alias \"shop\" is the application ID itself." },
				{ "aliases showcase", "Alias \"showcase\" is already used by application \"demo\" of environment \"default\"; this application is for environment \"default\"." },
				{ "aliases ServerAdmin", "Alias \"ServerAdmin\" is already the ID or an alias of a loaded application." } };
		// A valid name and file first, so each case below fails only on the one field it sets.
		t.run("set " + D + "name shop", "set " + D + "file " + demoFile(t));
		for (String[] c : cases)
		{
			// After each check the name, file and aliases are put back, so a case never carries
			// its fault into the next one.
			String out = t.run("set " + D + c[0], "show " + A + "applicationDetails", "set " + D + "name shop",
					"set " + D + "file " + demoFile(t), "set " + D + "aliases ");
			assertTrue(out.contains(c[1]) && out.contains("save (action) [disabled]"), out);
		}
		// These two faults are read from errorMessage after save is pressed, unlike the cases
		// above, whose errors print with the field.
		String env = t.run("set " + D + "env nowhere", "press " + D + "save", "show " + D + "errorMessage");
		assertTrue(env.contains("errorMessage = Environment \"nowhere\" does not exist."), env);
		String key = t.run("set " + D + "env default", "set " + D + "keyGoogleMaps abc", "press " + D + "save", "show " + D + "errorMessage");
		assertTrue(key.contains("errorMessage = The Google Maps key is not an API key"), key);
		// Neither refused save may leave a trace in the file or among the loaded applications.
		assertFalse(config(t).contains("app.shop"));
		assertNull(ServerShell.getInstance().getApplication("shop"));
	}

	@Test
	void portsMoveBetweenTheTables()
	{
		TestStart t = new TestStart(false);
		String out = t.run("press " + A + "applications/addApp", "press " + D + "addPort", "select " + D + "ports 0",
				"press " + D + "addPort", "select " + D + "selectedPorts 0", "press " + D + "removePort",
				"select " + D + "ports 0", "press " + D + "addPort", "show " + D + "ports", "show " + D + "selectedPorts");
		// The end state must list only http among the available ports, with https first among the
		// selected ones.
		assertTrue(out.contains("applicationDetails/ports\n    0: http\napplicationDetails/selectedPorts\n    0: https\n"), out);
	}

	@Test
	void editSavesReloadsAndAsksForARestart() throws IOException
	{
		TestStart t = new TestStart(false);
		// The restart flag is cleared first, so restart = true below can only come from this save.
		String out = t.run("set ServerAdmin:/vs/dashboard/restart false", "select " + A + "applications/applications 0",
				"press " + A + "applications/editApp", "show " + D + "env", "set " + D + "description Changed",
				"set " + D + "aliases showcase, promo", "set " + D + "file " + demoFile(t), "select " + D + "selectedGroups 0",
				"press " + D + "save", "show " + A + "applications", "show ServerAdmin:/vs/dashboard/restart");
		assertTrue(out.contains("applicationDetails/env = default\n"), out);
		assertTrue(out.contains("0: default | demo | showcase,promo | http | administrators | " + demoFile(t)), out);
		assertTrue(out.contains("restart = true"), out);
		assertNotNull(ServerShell.getInstance().getApplication("promo"));
		String c = config(t);
		assertTrue(c.contains("app.demo.aliases=showcase,promo\n") && c.contains("app.demo.descr=Changed\n"), c);
	}

	@Test
	void anEditWhoseFileDoesNotLoadKeepsTheApplicationAsItWas() throws IOException
	{
		TestStart t = new TestStart(false);
		// The apps directory is no loadable file, so the save fails; the configuration save
		// answered Yes with 0 must still not write the changed description.
		String out = t.run("select " + A + "applications/applications 0", "press " + A + "applications/editApp",
				"set " + D + "description Changed", "set " + D + "file " + new File(t.directory, "apps"), "press " + D + "save",
				"set ServerAdmin:/vs/dashboard/save true", "press " + A + "serverAction", "answer 0", "show " + A + "applications");
		assertTrue(out.contains("message: Save application: Save application failed: "), out);
		assertTrue(out.contains("0: default | demo | showcase | http | default | " + demoFile(t)), out);
		assertNotNull(ServerShell.getInstance().getApplication("showcase"));
		assertFalse(config(t).contains("Changed"), config(t));
	}

	@Test
	void editNamesTheEntrysEnvironmentAndRaisesTheFlagOnAKeyChange()
	{
		TestStart t = new TestStart(false);
		t.run("press " + A + "applications/addApp", "set " + D + "name shop", "set " + D + "file " + demoFile(t),
				"set " + D + "aliases store", "set " + D + "env staging", "press " + D + "save");
		// A key of 39 characters, "AIza" then 35 x's, passes where "abc" was refused, and changing
		// it raises the restart flag.
		String key = t.run("set ServerAdmin:/vs/dashboard/restart false", "select " + A + "applications/applications 0",
				"press " + A + "applications/editApp", "set " + D + "keyGoogleMaps AIza" + "x".repeat(35),
				"press " + D + "save", "show ServerAdmin:/vs/dashboard/restart");
		assertTrue(key.contains("restart = true"), key);
		// Row 0 is demo in environment default, so the alias store, taken by shop in staging, is
		// refused with both environments named.
		String conflict = t.run("select " + A + "applications/applications 0", "press " + A + "applications/editApp",
				"set " + D + "aliases store", "show " + D + "aliases");
		assertTrue(conflict.contains("of environment \"staging\"; this application is for environment \"default\"."), conflict);
		// The editor stays open while its application is deleted, so the save that follows finds
		// no entry to change.
		String gone = t.run("press " + A + "applications/editApp", "press " + A + "applications/deleteApp", "answer 0",
				"press " + D + "save", "show " + D + "errorMessage");
		assertTrue(gone.contains("errorMessage = The application is no longer in the configuration."), gone);
	}

	@Test
	void deleteRemovesTheSelectedApplications() throws IOException
	{
		TestStart t = new TestStart(false);
		// Rows 0 and 1 are demo and the command-line ServerAdmin: demo leaves the file and takes
		// its alias showcase with it, while ServerAdmin fails and stays as row 0.
		String out = t.run("select " + A + "applications/applications 0 1", "press " + A + "applications/deleteApp", "answer 0",
				"show " + A + "applications/applications");
		assertTrue(out.contains("Delete application failed: ServerAdmin (not in the configuration) ."), out);
		assertTrue(out.contains("applications/applications\n  * 0: - | ServerAdmin"), out);
		assertFalse(config(t).contains("app.demo"));
		assertNull(ServerShell.getInstance().getApplication("showcase"));
	}

	@Test
	void serverActionSavesAndMenuOpensTheAccount()
	{
		TestStart t = new TestStart(false);
		// Raising the save flag makes serverAction ask before saving the configuration.
		String save = t.run("set ServerAdmin:/vs/dashboard/save true", "press ServerAdmin:/vs/dashboard/updateSave",
				"press " + A + "serverAction");
		assertTrue(save.contains("Save configuration: Save server configuration? [0] Yes [1] No"), save);
		// Answer 1 declines the save; the menu's account action then shows the sign-in start
		// screen.
		String account = t.run("answer 1", "press " + A + "menu/account");
		assertTrue(account.contains("shown: SignIn:/vs/signin/start"), account);
	}
}
