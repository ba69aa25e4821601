/*
 * Drives the user name and password sign-in wizard through TestStart by sending text commands
 * (set, press, show, open) to paths under the SignIn VS and comparing the lines they echo back.
 * Each test builds its own TestStart(true). Some tests change server settings, mail senders or
 * database rows directly between commands, through ServerShell and DBUtilities. The password reset
 * test reads the queued mail file from the test directory to get the reset token, and then opens
 * the wizard with that token.
 */
package com.galvedor.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.TestStart;
import com.galvedor.prop.MailProps;
import com.galvedor.server.ServerShell;
import com.galvedor.server.Start;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The jobs of the user name and password wizard: its panels, the form, the account panel and the password reset by mail. */
class SignInWizardJobsTest
{
	/**
	 * Prefix for every field and action path, so a command reads like "set
	 * SignIn:/vs/signin/userPass/user admin".
	 */
	private static final String VS = "SignIn:/vs/signin/";

	@Test
	void withoutProvidersThePanelsDropTheProviderBlockAndTheTemplate()
	{
		TestStart t = new TestStart(true);
		// The seed configuration names no providers, so both panels show only these three empty
		// containers.
		List<String> empty = List.of("swap (UIContainer)", "swap/signIn (UIContainer)", "swap/extSignIn (UIContainer)");
		assertEquals(empty, t.run("show SignIn:/panel/desktop/desktopSignIn").lines().toList());
		assertEquals(empty, t.run("show SignIn:/panel/mobile/mobileSignIn").lines().toList());
		// Only the desktop panel focuses the user field.
		assertEquals(1, t.started.split("focus: " + VS + "userPass/user\\R", -1).length - 1, t.started);
	}

	@Test
	void twoProvidersGetOneButtonEachWithTheirImageAndASeparatorBetween() throws Exception
	{
		// A temporary directory gets a copy of the seed config with the empty providers line
		// replaced by "Alpha,Beta". If the seed lacks that exact line, the file is written
		// unchanged and the expected list fails.
		File dir = Files.createTempDirectory("galvedor").toFile();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("galvedor/seed/server-config.properties"))
		{
			String seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Files.writeString(new File(dir, "server-config.properties").toPath(), seed.replace("signin.providers=\n", "signin.providers=Alpha,Beta\n"));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Start start = new Start(new PrintStream(out, true, StandardCharsets.UTF_8), dir, true);
		// Drops the startup output so that only the two show commands are compared.
		out.reset();
		start.command("show SignIn:/panel/desktop/desktopSignIn");
		start.command("show " + VS + "userPass/providers");
		List<String> shown = out.toString(StandardCharsets.UTF_8).lines().toList();
		// Each provider gets a radio button with its image reference and a label, and the
		// separator appears only between the two providers.
		assertEquals(List.of("swap (UIContainer)", "swap/signIn (UIContainer)", "swap/signIn/separator (UILabel)",
				"swap/signIn/orText (UILabel) Or sign in with", "swap/signIn/spacer (UILabel)", "swap/signIn/externalSignIn (UIContainer)",
				"swap/signIn/externalSignIn/providers (UILabel) An external provider", "swap/extSignIn (UIContainer)",
				"swap/extSignIn/Alpha (UIRadioButton) <img src='SignIn:/images/Alpha'> &nbsp; Alpha",
				"swap/extSignIn/provider1Label (UILabel) for Alpha", "swap/extSignIn/separator (UILabel)",
				"swap/extSignIn/Beta (UIRadioButton) <img src='SignIn:/images/Beta'> &nbsp; Beta",
				"swap/extSignIn/provider1Label (UILabel) for Beta", "userPass/providers = Alpha or Beta."), shown);
	}

	@Test
	void signInWithUserNameAndPassword()
	{
		TestStart t = new TestStart(true);
		// After signing in, the account panel's name field shows the stored full name of the
		// signed-in user.
		String shown = t.run("set " + VS + "userPass/user admin", "set " + VS + "userPass/password Start-Here-731",
				"press " + VS + "userPass/signIn", "press " + VS + "entry/account", "show " + VS + "account/name");
		assertTrue(shown.contains("account/name = Administrator"), shown);
		assertEquals("admin", t.start.getAppSession().getAuthenticatedUser().userName);
	}

	@Test
	void rememberMeFillsTheFormOnTheNextOpening()
	{
		TestStart t = new TestStart(true);
		t.run("set " + VS + "userPass/user admin", "set " + VS + "userPass/password Start-Here-731",
				"set " + VS + "userPass/rememberMe true", "press " + VS + "userPass/signIn");
		// Reopening with rememberMe on refills the user field and the checkbox.
		String shown = t.run("open", "show " + VS + "userPass");
		assertTrue(shown.contains("userPass/user = admin\n") && shown.contains("userPass/rememberMe = true\n"), shown);
		// The user field still holds admin from the reopened form, so only the password is typed
		// again.
		t.run("set " + VS + "userPass/password Start-Here-731", "set " + VS + "userPass/rememberMe false", "press " + VS + "userPass/signIn");
		shown = t.run("open", "show " + VS + "userPass");
		assertTrue(shown.contains("userPass/user = \n") && shown.contains("userPass/rememberMe = false\n"), shown);
	}

	@Test
	void aRefusedSignInSaysWhy()
	{
		TestStart t = new TestStart(true);
		// Three refusals in order: a wrong password, a password under 8 characters (a message
		// dialog, not a toast), and a 255-character name, one over the 254 limit.
		String shown = t.run("set " + VS + "userPass/user admin", "set " + VS + "userPass/password Wrong-Pass-999",
				"press " + VS + "userPass/signIn", "set " + VS + "userPass/password abc", "press " + VS + "userPass/signIn",
				"set " + VS + "userPass/user " + "a".repeat(255), "press " + VS + "userPass/signIn");
		assertEquals(List.of("toast ERROR: Wrong e-mail address or password.",
				"message: Invalid password: The password must have at least 8 characters. [0] OK",
				"toast ERROR: User name is maximum 254 characters long"), shown.lines().toList());
		// None of the refused attempts leaves a user signed in.
		assertNull(t.start.getAppSession().getAuthenticatedUser());
	}

	@Test
	void changeTheLanguageOnTheForm()
	{
		TestStart t = new TestStart(true);
		String shown = t.run("set " + VS + "userPass/languageCode fr", "show " + VS + "userPass/language");
		assertEquals(List.of("toast: French", "userPass/language = French"), shown.lines().toList());
	}

	@Test
	void createAnAccountOnTheAccountPanel()
	{
		TestStart t = new TestStart(true);
		String shown = t.run("set " + VS + "userPass/user ann@example.com", "press " + VS + "userPass/createAccount",
				"set " + VS + "account/accountUser ann", "press " + VS + "account/emailAsUser",
				"set " + VS + "account/accountPassword1 Tree-House-4411", "set " + VS + "account/accountPassword2 Tree-House-4411",
				"press " + VS + "account/accountDone", "show " + VS + "account/accountUser");
		assertTrue(shown.contains("focus: " + VS + "account/accountUser\ntoast: Account created\naccount/accountUser = ann@example.com\n"), shown);
		assertEquals("ann@example.com", t.start.getAppSession().getAuthenticatedUser().userName);
	}

	@Test
	void anAccountWhoseSignInWaitsForASecondStepIsCreated()
	{
		TestStart t = new TestStart(true);
		// Changes the setting on the shared server instance before any command. The expected
		// output matches a normal account creation, and no sign-in is checked.
		ServerShell.getInstance().getServerSettings().setString("signin.secondFactor", "REQUIRED");
		String shown = t.run("set " + VS + "userPass/user ann@example.com", "press " + VS + "userPass/createAccount",
				"set " + VS + "account/accountPassword1 Tree-House-4411", "set " + VS + "account/accountPassword2 Tree-House-4411",
				"press " + VS + "account/accountDone");
		assertEquals(List.of("focus: " + VS + "account/accountUser", "toast: Account created"), shown.lines().toList());
	}

	@Test
	void anAccountIsRefusedForUntypedOrDifferentPasswordsAndATakenAddress()
	{
		TestStart t = new TestStart(true);
		// Each press of Done meets a different check. With no password the length error shows.
		// With only the first password the mismatch error shows. With both passwords
		// admin@localhost is refused as already taken.
		String shown = t.run("set " + VS + "userPass/user admin@localhost", "press " + VS + "userPass/createAccount",
				"press " + VS + "account/accountDone", "set " + VS + "account/accountPassword1 Tree-House-4411",
				"press " + VS + "account/accountDone", "set " + VS + "account/accountPassword2 Tree-House-4411",
				"press " + VS + "account/accountDone");
		assertEquals(List.of("focus: " + VS + "account/accountUser", "toast ERROR: The password must have at least 8 characters.",
				"toast ERROR: Passwords do not match", "toast ERROR: An account with this e-mail address already exists."), shown.lines().toList());
	}

	@Test
	void resetAForgottenPasswordByMail() throws Exception
	{
		TestStart t = new TestStart(true);
		// The user name is typed on the forgot panel before it opens, yet focus goes to its e-mail
		// field.
		String shown = t.run("set " + VS + "forgot/user admin@localhost", "press " + VS + "userPass/forgotUserPassword",
				"press " + VS + "forgot/resetPasswordMail");
		assertEquals(List.of("focus: " + VS + "forgot/email", "toast: Mail sent to admin@localhost"), shown.lines().toList());
		// Nothing is reset until the mailed link is opened: the password still signs in.
		t.run("set " + VS + "userPass/user admin", "set " + VS + "userPass/password Start-Here-731", "press " + VS + "userPass/signIn");
		assertEquals("admin", t.start.getAppSession().getAuthenticatedUser().userName);
		// The token from the first queued mail opens the reset panel, where the new password is
		// typed twice.
		shown = t.run("open prt=" + mailedResetToken(t, 1), "set " + VS + "reset/password Chosen-Anew-4821",
				"set " + VS + "reset/confirm Chosen-Anew-4821", "press " + VS + "reset/save");
		assertTrue(shown.contains("shown: " + VS + "resetDone"), shown);
		// Reopens the wizard without a token and signs in with the new password.
		t.run("open", "set " + VS + "userPass/user admin", "set " + VS + "userPass/password Chosen-Anew-4821", "press " + VS + "userPass/signIn");
		assertEquals("admin", t.start.getAppSession().getAuthenticatedUser().userName);
	}

	@Test
	void aPasswordThatMustChangeIsChangedOnItsScreen() throws Exception
	{
		TestStart t = new TestStart(true);
		// A password set under an older policy signs in, and must then be changed.
		try (Connection c = DBUtilities.getPooledConnection())
		{
			// Writes a 6-character password straight to the database, outside the wizard's
			// 8-character rule, and commits it before the wizard reads it.
			BasicUserInfo.find(c, "admin").resetPassword(c, "short1");
			c.commit();
		}
		String shown = t.run("set " + VS + "userPass/user admin", "set " + VS + "userPass/password short1", "press " + VS + "userPass/signIn");
		assertEquals(List.of("focus: " + VS + "changePassword/newPassword1", "toast: Please change your password"), shown.lines().toList());
		// The first new password is too short and refused, and the second is accepted.
		shown = t.run("set " + VS + "changePassword/newPassword1 short", "press " + VS + "changePassword/change",
				"set " + VS + "changePassword/newPassword1 Lake-Side-2024", "press " + VS + "changePassword/change");
		assertEquals(List.of("toast ERROR: The password must have at least 8 characters.", "toast INFO: Password changed"), shown.lines().toList());
		shown = t.run("open", "set " + VS + "userPass/user admin", "set " + VS + "userPass/password Lake-Side-2024",
				"press " + VS + "userPass/signIn");
		assertEquals("admin", t.start.getAppSession().getAuthenticatedUser().userName, shown);
	}

	@Test
	void aResetIsRefusedForAnUnknownOrDisabledUserAndWithoutAMailSender() throws Exception
	{
		TestStart t = new TestStart(true);
		// A trailing space sets the user field to empty, so the second request looks the user up
		// by e-mail address.
		String shown = t.run("set " + VS + "forgot/user nobody", "press " + VS + "forgot/resetPasswordMail",
				"set " + VS + "forgot/user ", "set " + VS + "forgot/email nobody@localhost", "press " + VS + "forgot/resetPasswordMail");
		// Turns off the default sender on every mail configuration, so the next request fails with
		// a server mail error.
		for (MailProps mp : ServerShell.getInstance().getServerSettings().getProps(MailProps.class))
			mp.setDefaultSender(false);
		shown += t.run("set " + VS + "forgot/email admin@localhost", "press " + VS + "forgot/resetPasswordMail");
		try (Connection c = DBUtilities.getPooledConnection())
		{
			// The sender is still off, yet the expected error is the disabled reason, so the
			// disabled check runs before any mail is sent.
			BasicUserInfo.find(c, "admin").setDisabledReason(c, "On leave");
			c.commit();
		}
		shown += t.run("press " + VS + "forgot/resetPasswordMail");
		assertEquals(List.of("toast ERROR: User name \"nobody\" is not found", "toast ERROR: User with email \"nobody@localhost\" is not found",
				"toast ERROR: Server mail error", "toast ERROR: User is disabled: On leave"), shown.lines().toList());
		// No refused request queued a mail: the queue folder is either absent or empty.
		assertTrue(!new File(t.directory, "MailQueue").exists() || new File(t.directory, "MailQueue").list().length == 0);
	}

	/** The reset token of the link in the n-th mail of the default sender's queue. */
	private static String mailedResetToken(TestStart t, int n) throws Exception
	{
		// Queued mails are numbered files, so the first mail is MailQueue/1.eml in the test
		// directory.
		String mail = Files.readString(new File(t.directory, "MailQueue/" + n + ".eml").toPath());
		// The token is the run of letters, digits, underscores and hyphens after "?prt=". find()
		// takes the first match in the mail.
		Matcher m = Pattern.compile("\\?prt=([A-Za-z0-9_-]+)").matcher(mail);
		// On failure, the mail text is shown as the assertion message.
		assertTrue(m.find(), mail);
		return m.group(1);
	}
}
