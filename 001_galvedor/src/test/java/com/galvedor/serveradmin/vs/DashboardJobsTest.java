/*
 * Drives the dashboard of the server admin through TestStart's typed commands (show, press, set,
 * select, answer) and checks the text each run returns, along with files in the test's directory.
 * Each test builds its own TestStart, and its commands run in order, so state set by one run is
 * seen by the next. The value helper reads a number out of shown text, which lets the figures test
 * compare two snapshots. signIn opens the sign-in entry before signing in as admin, which the
 * update test needs before a correct password is accepted.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.TestStart;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DashboardJobsTest
{
	private static final String D = "ServerAdmin:/vs/dashboard/";
	/**
	 * S nests under D and names the server panel, which holds the update, restart and stop
	 * actions.
	 */
	private static final String S = D + "dashboard/server/";

	/**
	 * The first "field = digits" match wins, and the field is used as a regex. A field whose name
	 * ends another field's name, like "current" inside "xcurrent", could read the wrong value if
	 * that one comes first. When nothing matches, the assertion fails with the whole shown text as
	 * its message.
	 */
	private static long value(String shown, String field)
	{
		Matcher m = Pattern.compile(field + " = (\\d+)").matcher(shown);
		assertTrue(m.find(), shown);
		return Long.parseLong(m.group(1));
	}

	private static void signIn(TestStart t)
	{
		t.run("press SignIn:/vs/signin/entry/open");
		t.signInAdmin();
	}

	@Test
	void showsTheServerFiguresAndRefreshesThem()
	{
		TestStart t = new TestStart(false);
		// This snapshot is taken before compact and refresh, so the second one can be compared
		// with it.
		String first = t.run("show " + D + "dashboard");
		String out = t.run("press " + D + "dashboard/os/compact", "press " + D + "dashboard/os/refresh", "show " + D + "dashboard");
		// current and elapsed may stay equal between snapshots, but they must not go back.
		assertTrue(value(out, "current") >= value(first, "current") && value(out, "elapsed") >= value(first, "elapsed"), out);
		// rcvTotal has to grow strictly between the two shows, while sentTotalSize only needs to
		// be non-zero.
		assertTrue(value(out, "rcvTotal") > value(first, "rcvTotal") && value(out, "sentTotalSize") > 0, out);
		assertTrue(value(out, "appCurr") >= 1 && value(out, "totalCurr") >= 1, out);
		assertTrue(out.contains("licenseText\">: <IZ type=\"tt\" ref=\"ServerAdmin:/text/texts-en/licenseMissingText\">"), out);
		assertTrue(out.contains("userWarn = 0\n") && out.contains("userMax = 1\n") && out.contains("web/tableAsOf = -\n"), out);
		assertTrue(out.contains("osName = " + System.getProperty("os.name")), out);
		long jvm = value(out, "totalJVMMemorySize");
		// Checking that the JVM total differs from physical memory shows the two fields are not
		// filled from the same figure.
		assertTrue(jvm <= Runtime.getRuntime().maxMemory() && jvm != value(out, "totalPhysicalMemorySize"), out);
		assertTrue(value(out, "freeJVMMemorySize") <= jvm, out);
	}

	@Test
	void savesTheConfigurationAnotherTabChangedAndRestarts() throws IOException
	{
		TestStart t = new TestStart(false);
		File config = new File(t.directory, "server-config.properties");
		// restart is cleared first, so the "restart = true" seen later must come from this
		// application edit and updateSave. The key is four fixed characters followed by 35 k's.
		t.run("set ServerAdmin:/vs/dashboard/restart false", "select ServerAdmin:/vs/applications/applications/applications 0",
				"press ServerAdmin:/vs/applications/applications/editApp",
				"set ServerAdmin:/vs/applications/applicationDetails/keyGoogleMaps AIza" + "k".repeat(35),
				"press ServerAdmin:/vs/applications/applicationDetails/save");
		// Emptying the configuration file on disk means the later check for the key can only pass
		// if saveSettings rewrote the file.
		Files.writeString(config.toPath(), "");
		// The first "answer 0" confirms the save question. After it, the settings page's save
		// action is disabled and saveCount is back to 0.
		String out = t.run("press " + D + "updateSave", "show " + D + "restart", "press " + D + "saveSettings", "answer 0",
				"show ServerAdmin:/vs/settings/settings/saveSettings", "show " + D + "saveCount");
		assertTrue(out.contains("restart = true") && out.contains("Save configuration: Save server configuration?"), out);
		assertTrue(out.contains("settings/saveSettings (action) [disabled]") && out.contains("saveCount = 0"), out);
		assertTrue(out.contains("Restart Server: The changes take effect when the server restarts. Restart it now?"), out);
		assertTrue(Files.readString(config.toPath()).contains("app.demo.keyGoogleMaps=AIza"));
		// This "answer 0" confirms the restart question. The restart flag and the save message are
		// then cleared, and saveSettings reports itself hidden.
		String restarted = t.run("answer 0", "show " + D);
		assertTrue(restarted.contains("message = The server is restarting: every connection closes in a moment."), restarted);
		assertTrue(restarted.contains("restart = false") && restarted.contains("saveMessage = \n"), restarted);
		assertTrue(t.run("press " + D + "saveSettings").contains("hidden: " + D + "saveSettings"));
	}

	@Test
	void saveStateShowsAndHidesTheSavePanels()
	{
		TestStart t = new TestStart(false);
		String panel = "show ServerAdmin:/vs/ports/serverAction";
		// updateSave makes the ports page's serverAction visible, and resetSave hides it again.
		assertTrue(t.run("press " + D + "updateSave", panel).contains("serverAction (action)\n"));
		assertTrue(t.run("press " + D + "resetSave", panel).contains("[hidden]"));
		// Both flags and the message are cleared, so the next line shows what setting save alone
		// produces.
		t.run("set " + D + "restart false", "set " + D + "saveMessage ");
		String save = t.run("set " + D + "save true", "show " + D + "saveMessage", panel);
		assertTrue(save.contains("saveMessage = Save\nserverAction (action)\n"), save);
		// Raising restart while save is already true changes the label from Save to Restart.
		String restart = t.run("set " + D + "restart true", "show " + D + "saveMessage", panel);
		assertTrue(restart.contains("saveMessage = Restart\nserverAction (action)\n"), restart);
		// With restart still true, turning save off and on again ends with the panel hidden.
		String again = t.run("set " + D + "save false", "set " + D + "save true", panel);
		assertTrue(again.contains("[hidden]"), again);
	}

	@Test
	void choosesAnUpdatePackage() throws IOException
	{
		TestStart t = new TestStart(false);
		File updates = new File(t.directory, "updates");
		// No directory is created here, so these writes need an updates directory that already
		// exists in the test directory.
		Files.writeString(new File(updates, "b.jar").toPath(), "");
		Files.writeString(new File(updates, "a.jar").toPath(), "");
		Files.writeString(new File(updates, "notes.txt").toPath(), "");
		// Only the text before the CRLF shows up as "Last update: OK".
		Files.writeString(new File(updates, "update.result").toPath(), "OK\r\nmore");
		// Only the .jar files are listed, in name order, even though b.jar was written first.
		String listed = t.run("press " + S + "refresh", "show " + D + "dashboard/server");
		assertTrue(listed.contains("updateFiles = a.jar\nb.jar\n") && listed.contains("message = Last update: OK\n"), listed);
		// Each pair is a typed file name and the message pressing choose gives. The cases are:
		// empty clears the choice, a path is refused, a non-.jar is refused, a missing file is
		// named with the absolute updates path, and a.jar is accepted.
		String[][] cases = { { "", "No update is pending." },
				{ "../a.jar", "The update file is a name of the updates directory, not a path: ../a.jar" },
				{ "notes.txt", "An update package is a .jar file: notes.txt" },
				{ "c.jar", "No such file in the updates directory " + updates.getAbsolutePath() + ": c.jar" },
				{ "a.jar", "Update pending: a.jar. Press \"Restart and update\" to install it;" } };
		for (String[] c : cases)
		{
			String out = t.run("set " + S + "updateFile " + c[0], "press " + S + "choose", "show " + S + "message");
			assertTrue(out.contains("message = " + c[1]), out);
		}
		// The last case, a.jar, stays pending after the loop.
		assertTrue(t.run("show " + S + "pending").contains("pending = a.jar"));
	}

	@Test
	void updatesWithThePasswordOfTheSignedInUser() throws IOException
	{
		TestStart t = new TestStart(false);
		File updates = new File(t.directory, "updates");
		Files.writeString(new File(updates, "a.jar").toPath(), "");
		t.run("set " + S + "updateFile a.jar", "press " + S + "choose");
		// typed[i] pairs with said[i]. The right password is refused while nobody is signed in.
		String[] typed = { "", "Start-Here-731" };
		String[] said = { "Enter your password to update the server.", "You are not signed in." };
		for (int i = 0; i < typed.length; i++)
			assertTrue(t.run("set " + S + "password " + typed[i], "press " + S + "update", "show " + S + "message")
					.contains("message = " + said[i]));
		signIn(t);
		String wrong = t.run("set " + S + "password wrong-one", "press " + S + "update", "show " + S + "message");
		assertTrue(wrong.contains("message = The password is not right."), wrong);
		// A correct password brings up the confirmation question and empties the password field.
		String asked = t.run("set " + S + "password Start-Here-731", "press " + S + "update", "show " + S + "password");
		assertTrue(asked.contains("Update Server: The server installs a.jar and restarts.") && asked.contains("password = \n"), asked);
		String done = t.run("answer 0", "show " + S + "message");
		assertTrue(done.contains("message = The server is updating and restarting: every connection closes in a moment."), done);
		// Confirming writes update.request holding the chosen file name and a newline.
		assertEquals("a.jar\n", Files.readString(new File(updates, "update.request").toPath()));
		// This empties the chosen file and presses choose. As in the first case of the previous
		// test, that reports that no update is pending.
		t.run("set " + S + "updateFile ", "press " + S + "choose");
	}

	@Test
	void restartsAndStopsTheServer()
	{
		TestStart t = new TestStart(false);
		// The first "answer 1" declines. Only the second press, confirmed with 0, restarts, after
		// which both restart and stop are disabled.
		String restart = t.run("press " + S + "restart", "answer 1", "press " + S + "restart", "answer 0", "show " + D + "dashboard/server");
		assertTrue(restart.contains("Restart Server: The server restarts now.") && restart.contains("message = The server is restarting"), restart);
		assertTrue(restart.contains("restart (action) [disabled]") && restart.contains("stop (action) [disabled]"), restart);
		// A refresh after the restart changes the message to "going down".
		String stop = t.run("press " + S + "refresh", "show " + S + "message");
		assertTrue(stop.contains("message = The server is going down."), stop);
		// A fresh TestStart is needed because stop is disabled on the restarted one.
		t = new TestStart(false);
		String stopped = t.run("press " + S + "stop", "answer 0", "show " + S + "message");
		assertTrue(stopped.contains("Stop Server: The server stops now.") && stopped.contains("message = The server is stopping: every connection"
				+ " closes in a moment. Start it again from its service or its start script."), stopped);
		// Once the server is stopping, pressing stop again asks nothing.
		assertFalse(t.run("press " + S + "stop").contains("Stop Server"));
	}
}
