package com.galvedor;

import com.galvedor.server.Start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Drives the program the way a user does through the start: typed commands, then what was shown.
 * Each instance starts a server of its own on the seed data, in a new directory.
 */
public final class TestStart
{
	private final ByteArrayOutputStream shown = new ByteArrayOutputStream();
	public final File directory;
	public final Start start;
	/** What the start printed while starting. */
	public final String started;

	public TestStart(boolean signInAlone)
	{
		try
		{
			directory = Files.createTempDirectory("galvedor").toFile();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		start = new Start(new PrintStream(shown, true, StandardCharsets.UTF_8), directory, signInAlone);
		started = shown.toString(StandardCharsets.UTF_8);
	}

	/** Starts on the server directory given, which may hold its own server-config.properties. */
	public TestStart(boolean signInAlone, File directory)
	{
		this.directory = directory;
		start = new Start(new PrintStream(shown, true, StandardCharsets.UTF_8), directory, signInAlone);
		started = shown.toString(StandardCharsets.UTF_8);
	}

	/** Signs the seed administrator in with its password from the start screen, up to the first gate; returns what it showed. */
	public String signInAdmin()
	{
		return run("set SignIn:/vs/signin/start/identifier admin", "press SignIn:/vs/signin/start/next",
				"set SignIn:/vs/signin/password/password Start-Here-731", "press SignIn:/vs/signin/password/signIn");
	}

	/** Runs the commands, one a line, and returns what they printed. */
	public String run(String... commands)
	{
		shown.reset();
		for (String c : commands)
			start.command(c);
		return shown.toString(StandardCharsets.UTF_8);
	}
}
