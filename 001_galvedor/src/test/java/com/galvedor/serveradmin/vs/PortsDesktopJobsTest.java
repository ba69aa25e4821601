/*
 * Exercises the Ports page on a TestStart built from the seed server-config.properties on the
 * classpath. Its http and https ports are rewritten to two loopback ports found free when the test
 * instance is made, and a third free port, p3, is kept for added or moved ports. freePort binds an
 * ephemeral loopback socket and closes it again, so the port is only likely to be free still when
 * the server binds it. has compares whole lines, which the row checks need because rows carry
 * leading spaces and a selection star.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.TestStart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The jobs of the Ports page, typed as a user does, on a server whose two ports are free ports of 127.0.0.1. */
class PortsDesktopJobsTest
{
	private static final String P = "ServerAdmin:/vs/ports/";
	private static final String LIST = P + "ports/portList";

	/**
	 * Field initializers run in order, so the ports exist before start uses them. JUnit's new
	 * instance for each test gives every test fresh ports and its own server.
	 */
	private final int p1 = freePort(), p2 = freePort(), p3 = freePort();
	private final TestStart t = start(p1, p2);

	static int freePort()
	{
		// Port 0 lets the system pick a free port, with a backlog of 1, bound to loopback only.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return s.getLocalPort();
		}
		catch (IOException e)
		{
			// The exception is wrapped unchecked so freePort can be called from field
			// initializers.
			throw new UncheckedIOException(e);
		}
	}

	/** A server on the seed settings, its ports http and https moved to the ports given. */
	static TestStart start(int http, int https)
	{
		// If the resource is missing, in is null and the call fails at readAllBytes with a
		// NullPointerException.
		try (InputStream in = PortsDesktopJobsTest.class.getClassLoader().getResourceAsStream("galvedor/seed/server-config.properties"))
		{
			File dir = Files.createTempDirectory("galvedor").toFile();
			// replace only hits the exact seed lines for 18080 and 18443. If the seed changes
			// them, nothing is replaced and the server keeps the seed ports.
			String seed = new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("port.port1.port=18080", "port.port1.port=" + http)
					.replace("port.port2.port=18443", "port.port2.port=" + https);
			Files.writeString(new File(dir, "server-config.properties").toPath(), seed);
			return new TestStart(false, dir);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	static boolean has(String shown, String line)
	{
		return shown.lines().anyMatch(line::equals);
	}

	/**
	 * The file is re-read on every call, so each assertion sees what the latest run wrote.
	 */
	private String config() throws IOException
	{
		return Files.readString(new File(t.directory, "server-config.properties").toPath(), StandardCharsets.UTF_8);
	}

	@Test
	void theListShowsEachPortWithItsStateAndTheActionsTheSelectedStateAllows()
	{
		// Row columns are: name, protocol, running port, state, configured port, address, domains,
		// description. An open port allows close, stop and delete, but not start or open.
		String shown = t.run("select " + LIST + " 1", "press " + P + "ports/refresh", "show " + P + "ports");

		assertTrue(has(shown, "    0: http | HTTP | " + p1 + " | open | " + p1 + " | 127.0.0.1 | - | Administration over HTTP"), shown);
		assertTrue(has(shown, "  * 1: https | HTTPS | " + p2 + " | open | " + p2 + " | 127.0.0.1 | demo.localhost | Applications over HTTPS"), shown);
		assertTrue(has(shown, "ports/close (action)") && has(shown, "ports/stop (action)") && has(shown, "ports/delete (action)"), shown);
		assertTrue(has(shown, "ports/start (action) [disabled]") && has(shown, "ports/open (action) [disabled]"), shown);
	}

	@Test
	void anAddedPortIsWrittenWithItsProtocolAndDomainsAndRaisesSaveAndRestart() throws IOException
	{
		// protocols row 1 is HTTPS. Domain row 0 is added twice and row 0 of the chosen domains is
		// then deleted, so a single domain is written.
		String shown = t.run("press " + P + "ports/add", "set " + P + "portDetails/port " + p3,
				"set " + P + "portDetails/name extra", "set " + P + "portDetails/description Extra",
				"select " + P + "portDetails/protocols 1",
				"select " + P + "portDetails/domains 0", "press " + P + "portDetails/addDomain",
				"select " + P + "portDetails/domains 0", "press " + P + "portDetails/addDomain",
				"select " + P + "portDetails/selectedDomains 0", "press " + P + "portDetails/deleteDomain",
				"press " + P + "portDetails/save", "show " + LIST, "show ServerAdmin:/vs/dashboard/save",
				"show ServerAdmin:/vs/dashboard/restart");

		// A new port has no controller until the server restarts.
		assertTrue(has(shown, "    2: extra | HTTPS |  | - | " + p3 + " | * | admin.localhost | Extra"), shown);
		assertTrue(has(shown, "save = true") && has(shown, "restart = true"), shown);
		// Adding appends port3 to the ports list and stores the protocol as its list index, 1.
		assertTrue(config().contains("ports=port1,port2,port3\n"));
		assertTrue(config().contains("port.port3.name=extra\n") && config().contains("port.port3.protocol=1\n")
				&& config().contains("port.port3.domainNames=admin.localhost\n"), config());
	}

	@Test
	void aProtocolChosenFromItsListIsSaved() throws IOException
	{
		// protocols row 0 is HTTP, and it is saved as index 0.
		String shown = t.run("select " + LIST + " 1", "press " + P + "ports/edit", "show " + P + "portDetails/protocol",
				"select " + P + "portDetails/protocols 0", "press " + P + "portDetails/save", "show " + LIST);

		assertTrue(has(shown, "portDetails/protocol = HTTPS"), shown);
		assertTrue(shown.contains("  * 1: https | HTTP | " + p2 + " |"), shown);
		assertTrue(config().contains("port.port2.protocol=0\n"), config());
	}

	@Test
	void aPortIsRefusedForItsNumberOrName() throws IOException
	{
		// A port outside 1-65535 disables save before any name is checked.
		String shown = t.run("press " + P + "ports/add", "set " + P + "portDetails/port 70000",
				"show " + P + "portDetails/port", "show " + P + "portDetails/save");
		assertTrue(has(shown, "portDetails/port = 70000 error: The port must be between 1 and 65535"), shown);
		assertTrue(has(shown, "portDetails/save (action) [disabled]"), shown);

		// The name checks are a length limit of 64, no comma, and no name another port already
		// has. None of the refused saves adds port3 to the configuration.
		shown = t.run("set " + P + "portDetails/port " + p3, "set " + P + "portDetails/name " + "n".repeat(65),
				"press " + P + "portDetails/save", "show " + P + "portDetails/errorMessage",
				"set " + P + "portDetails/name a,b", "press " + P + "portDetails/save", "show " + P + "portDetails/errorMessage",
				"set " + P + "portDetails/name https", "press " + P + "portDetails/save", "show " + P + "portDetails/name");
		assertTrue(has(shown, "portDetails/errorMessage = The port configuration name is longer than 64 characters."), shown);
		assertTrue(has(shown, "portDetails/errorMessage = The port configuration name cannot contain a comma."), shown);
		assertTrue(has(shown, "portDetails/name = https error: The name \"https\" is already the name of the port configuration"
				+ " 'https: HTTPS port " + p2 + " on 127.0.0.1'."), shown);
		assertFalse(config().contains("port3"));
	}

	@Test
	void renamingAPortWarnsOfTheApplicationsThatNameTheOldName() throws IOException
	{
		// Both the name and the configured port change. The warning lists the applications that
		// still name "http".
		String shown = t.run("select " + LIST + " 0", "press " + P + "ports/edit", "show " + P + "portDetails/port",
				"set " + P + "portDetails/name web", "set " + P + "portDetails/port " + p3,
				"press " + P + "portDetails/save", "show " + LIST);

		assertTrue(has(shown, "portDetails/port = " + p1), shown);
		assertTrue(has(shown, "message: Port configuration renamed: The port configuration \"http\" is now named \"web\"."
				+ " These applications still name \"http\" in their port configurations and are not served on it"
				+ " until corrected: demo (default). [0] OK"), shown);
		// The running port stays where it was started until it is started again.
		assertTrue(has(shown, "  * 0: web | HTTP | " + p1 + " | open | " + p3 + " | 127.0.0.1 | - | Administration over HTTP"), shown);
		assertTrue(config().contains("port.port1.name=web\n") && config().contains("port.port1.port=" + p3 + "\n"));
	}

	@Test
	void portsStartOpenCloseAndStopAndTheOwnPortIsAskedFirst() throws IOException
	{
		// busy holds a loopback port open for this whole block, so starting https on it fails and
		// its state shows as failed.
		try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			int taken = busy.getLocalPort();
			String shown = t.run("select " + LIST + " 1", "press " + P + "ports/stop", "press " + P + "ports/edit",
					"set " + P + "portDetails/port " + taken, "press " + P + "portDetails/save",
					"press " + P + "ports/start", "show " + P + "ports/lastPortOp", "show " + LIST);
			assertTrue(shown.contains("ports/lastPortOp = Ports started: 1 , Errors: Port https (" + taken
					+ " on 127.0.0.1): Address already in use"), shown);
			assertTrue(shown.contains("  * 1: https | HTTPS | " + taken + " | failed |"), shown);
		}

		// Row 0 is the first open port, the one this page is connected through.
		String shown = t.run("select " + LIST + " 0", "press " + P + "ports/stop", "answer 1", "show " + LIST);
		assertTrue(has(shown, "message: Stop port: This page is connected through one of the selected ports: stopping it ends"
				+ " your connection. Stop it anyway? [0] Yes [1] No"), shown);
		assertTrue(shown.contains("  * 0: http | HTTP | " + p1 + " | open |"), shown);

		// Stop, start, open and close take the port through stopped, started, open and closed in
		// turn. Once closed, open is enabled and stop is disabled.
		shown = t.run("press " + P + "ports/stop", "answer 0", "show " + LIST,
				"press " + P + "ports/start", "show " + LIST, "press " + P + "ports/open", "show " + LIST,
				"press " + P + "ports/close", "answer 0", "show " + P + "ports");
		assertTrue(shown.contains("  * 0: http | HTTP | " + p1 + " | stopped |"), shown);
		assertTrue(shown.contains("  * 0: http | HTTP | " + p1 + " | started |"), shown);
		assertTrue(shown.contains("  * 0: http | HTTP | " + p1 + " | open |"), shown);
		assertTrue(shown.contains("message: Close port: "), shown);
		assertTrue(shown.contains("  * 0: http | HTTP | " + p1 + " | closed |"), shown);
		assertTrue(has(shown, "ports/lastPortOp = Ports closed: 0 ") && has(shown, "ports/open (action)")
				&& has(shown, "ports/stop (action) [disabled]"), shown);
	}

	@Test
	void aPortIsDeletedOnlyOnceItIsStopped() throws IOException
	{
		// The first "answer 0" confirms the delete, and the second acknowledges the refusal for an
		// open port.
		String shown = t.run("select " + LIST + " 1", "press " + P + "ports/delete", "answer 0", "answer 0");
		assertTrue(has(shown, "message: Delete port: Delete the selected port? [0] Yes [1] No"), shown);
		assertTrue(has(shown, "message: Delete port: Cannot delete an open or started port. Please stop it first. [0] OK"), shown);
		assertTrue(config().contains("port2"));

		// Once stopped, the port is deleted, and the save flag is raised.
		shown = t.run("press " + P + "ports/stop", "press " + P + "ports/delete", "answer 0", "show " + LIST,
				"show ServerAdmin:/vs/dashboard/save", "show " + P + "ports/delete");
		assertTrue(has(shown, "  * 0: http | HTTP | " + p1 + " | open | " + p1 + " | 127.0.0.1 | - | Administration over HTTP"), shown);
		assertFalse(shown.contains("1: https"), shown);
		assertTrue(has(shown, "save = true"), shown);
		// the first row can be deleted too
		assertTrue(has(shown, "ports/delete (action)"), shown);
		assertTrue(config().contains("ports=port1\n") && !config().contains("port.port2"), config());
	}

	@Test
	void serverActionAsksToSaveAndTheMenuOpensTheAccount() throws IOException
	{
		// A raised restart flag shows the save action.
		String shown = t.run("set ServerAdmin:/vs/dashboard/restart true", "press " + P + "serverAction", "answer 0", "answer 1", "show ServerAdmin:/vs/dashboard/saveMessage",
				"press " + P + "menu/account");

		assertTrue(has(shown, "message: Save configuration: Save server configuration? [0] Yes [1] No"), shown);
		assertTrue(shown.contains("message: Restart Server: "), shown);
		assertTrue(has(shown, "saveMessage = Restart"), shown);
		// Without a sign-in, the menu's account entry shows the sign-in start view.
		assertTrue(has(shown, "shown: SignIn:/vs/signin/start"), shown);
		// The save keeps the http port the test gave it.
		assertTrue(config().contains("port.port1.port=" + p1 + "\n"));
	}
}
