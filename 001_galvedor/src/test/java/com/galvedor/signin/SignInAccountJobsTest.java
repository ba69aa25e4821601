/*
 * Runs the SignIn account jobs end to end through typed commands: forgotten password, sign-up,
 * address verification, and the changes of password and address. Mails land as numbered .eml files
 * in the MailQueue folder. lastMail reads the newest of them, and token pulls the prt or verify
 * value out of its link, so each link step depends on the mail sent just before it. The test then
 * opens that token on a new page with "open name=token". line picks one member's line from a
 * transcript so that whole lines can be compared exactly.
 */
package com.galvedor.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.TestStart;
import com.galvedor.server.ServerShell;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The forgotten password, the new account, the e-mail verification and the password and address changes. */
class SignInAccountJobsTest
{
	/**
	 * Prefix of every SignIn screen path; members are appended as screen/member.
	 */
	private static final String S = "SignIn:/vs/signin/";

	/** The last mail written to the default sender's queue. */
	private static String lastMail(TestStart t) throws IOException
	{
		// A missing folder gives null, which the next assertion turns into a clear failure.
		File[] mails = new File(t.directory, "MailQueue").listFiles((d, n) -> n.endsWith(".eml"));
		assertTrue(mails != null && mails.length > 0, "no mail in the queue");
		// Names are compared as integers, so 10.eml counts as newer than 9.eml, which a string
		// compare would reverse.
		return Files.readString(Arrays.stream(mails)
				.max(Comparator.comparingInt(f -> Integer.parseInt(f.getName().replace(".eml", "")))).get().toPath());
	}

	/** The token of the link in the last mail, "prt" or "verify". */
	private static String token(TestStart t, String name) throws IOException
	{
		// The value is the run of letters, digits, underscores and hyphens after ?name=, for
		// example abc_12 from ?prt=abc_12.
		Matcher m = Pattern.compile("\\?" + name + "=([A-Za-z0-9_-]+)").matcher(lastMail(t));
		assertTrue(m.find(), "no " + name + " link in the mail");
		return m.group(1);
	}

	private static String line(String shown, String member)
	{
		// Matching member plus a space keeps reset from also matching resetDone; a missing line
		// yields "", so an assertEquals fails showing an empty value.
		return shown.lines().filter(l -> l.startsWith(member + " ")).findFirst().orElse("");
	}

	/** Signs the administrator in, gives a real address, declines to stay, and opens Security. */
	private static TestStart administratorInSecurity()
	{
		TestStart t = new TestStart(true);
		t.signInAdmin();
		// The real address is given, and declining to stay leaves the entry able to open Security.
		t.run("set " + S + "adminEmail/address ada@lindqvist.se", "press " + S + "adminEmail/save", "press " + S + "stay/no");
		assertTrue(t.run("press " + S + "entry/security").contains("shown: " + S + "security"));
		return t;
	}

	private static String signUp(TestStart t, String email, String password, String confirm)
	{
		// Both the create and the verify screens are shown at the end, so the caller can read a
		// refusal or a success from the same text.
		return t.run("press " + S + "start/createAccount", "set " + S + "create/email " + email,
				"set " + S + "create/password " + password, "set " + S + "create/confirm " + confirm,
				"press " + S + "create/submit", "show " + S + "create", "show " + S + "verify");
	}

	@Test
	void aForgottenPasswordIsResetByTheMailedLink() throws IOException
	{
		TestStart t = new TestStart(true);
		// Going back and opening the form again must keep the identifier typed on the start
		// screen.
		String shown = t.run("set " + S + "start/identifier admin", "press " + S + "start/next",
				"press " + S + "password/forgot", "press " + S + "forgot/back", "press " + S + "password/forgot",
				"show " + S + "forgot/identifier", "press " + S + "forgot/send", "show " + S + "sent/text");
		assertTrue(shown.contains("forgot/identifier = admin"));
		// The text is the same whether or not the account exists.
		assertTrue(shown.contains("sent/text = If admin has an account, a link to reset the password was sent to it."));
		String mail = lastMail(t);
		assertTrue(mail.contains("To: admin@localhost"));
		assertTrue(mail.contains("http://localhost:18080/app/SignIn/?prt="), mail);
		assertTrue(t.run("press " + S + "sent/back").contains("shown: " + S + "start"));

		// The token opens the reset screen on a new page, where a short password and a different
		// confirmation bring up their messages.
		shown = t.run("open prt=" + token(t, "prt"), "set " + S + "reset/password short",
				"set " + S + "reset/confirm shorter", "show " + S + "reset");
		assertTrue(shown.contains("shown: " + S + "reset"));
		assertEquals("reset/rules = The password must have at least 8 characters.", line(shown, "reset/rules"));
		assertEquals("reset/message = The passwords do not match.", line(shown, "reset/message"));
		shown = t.run("set " + S + "reset/password Chosen-Anew-4821", "set " + S + "reset/confirm Chosen-Anew-4821",
				"press " + S + "reset/save", "press " + S + "resetDone/signIn");
		assertTrue(shown.contains("shown: " + S + "resetDone"));
		assertTrue(shown.contains("shown: " + S + "start"));
		// the new password signs in, the old one no longer does
		shown = t.run("set " + S + "start/identifier admin", "press " + S + "start/next",
				"set " + S + "password/password Start-Here-731", "press " + S + "password/signIn",
				"show " + S + "password/message", "set " + S + "password/password Chosen-Anew-4821",
				"press " + S + "password/signIn");
		assertEquals("password/message = Wrong e-mail address or password.", line(shown, "password/message"));
		// The new password gets past sign-in to the screen that asks the administrator for an
		// address.
		assertTrue(shown.contains("shown: " + S + "adminEmail"));
	}

	@Test
	void aResetLinkWorksOnceAndAnUnknownOneNever() throws IOException
	{
		TestStart t = new TestStart(true);
		t.run("set " + S + "start/identifier admin", "press " + S + "start/next", "press " + S + "password/forgot",
				"press " + S + "forgot/send");
		String prt = token(t, "prt");
		// ends runs in step with links: the first use of the token succeeds, its second use fails,
		// and an unknown token fails.
		String[] ends = { "resetDone", "resetInvalid", "resetInvalid" };
		String[] links = { prt, prt, "no-such-token" };
		for (int i = 0; i < links.length; i++)
		{
			String shown = t.run("open prt=" + links[i], "set " + S + "reset/password Chosen-Anew-4821",
					"set " + S + "reset/confirm Chosen-Anew-4821", "press " + S + "reset/save");
			// The reset screen opens for every token, and the outcome appears only at save; the
			// newline makes the screen name match whole.
			assertTrue(shown.contains("shown: " + S + "reset\n"), shown);
			assertTrue(shown.contains("shown: " + S + ends[i] + "\n"), shown);
		}
		// From the invalid screen the user can ask again through the forgot screen.
		assertTrue(t.run("press " + S + "resetInvalid/again").contains("shown: " + S + "forgot\n"));
	}

	@Test
	void anAccountIsCreatedAndItsAddressAskedToBeVerified() throws IOException
	{
		TestStart t = new TestStart(true);
		String shown = signUp(t, "eva@lindqvist.se", "Fresh-Pass-5512", "Fresh-Pass-5512");
		assertTrue(shown.contains("shown: " + S + "verify"));
		assertEquals("verify/text = A link was sent to eva@lindqvist.se. Open it to verify your address.",
				line(shown, "verify/text"));
		// verification is not required by the server's settings, so it can wait
		assertEquals("verify/later (action)", line(shown, "verify/later"));
		assertTrue(lastMail(t).contains("To: eva@lindqvist.se"));
		// Deferring the verification leads on to the stay question.
		assertTrue(t.run("press " + S + "verify/later").contains("shown: " + S + "stay"));
	}

	@Test
	void anAccountIsRefusedForAMismatchAnInvalidOrTakenAddressAndWhenSignUpIsOff()
	{
		TestStart t = new TestStart(true);
		// Three bad inputs are tried in turn, each with its own message, and then the taken
		// administrator address.
		String shown = signUp(t, "eva@lindqvist.se", "Fresh-Pass-5512", "Fresh-Pass-5521");
		assertEquals("create/message = The passwords do not match.", line(shown, "create/message"));
		shown = signUp(t, "eva-at-lindqvist.se", "Fresh-Pass-5512", "Fresh-Pass-5512");
		assertEquals("create/message = Enter a valid e-mail address.", line(shown, "create/message"));
		shown = signUp(t, "admin@localhost", "Fresh-Pass-5512", "Fresh-Pass-5512");
		assertEquals("create/message = An account with this e-mail address already exists.", line(shown, "create/message"));
		assertTrue(t.run("press " + S + "create/signIn").contains("shown: " + S + "start"));

		// sign-up turned off while the form is open: the server refuses it
		t.run("press " + S + "start/createAccount");
		// The setting is changed on the server directly while the form is still open, so only the
		// submit can refuse it.
		ServerShell.getInstance().getServerSettings().setString("signin.selfSignUp", "false");
		shown = t.run("set " + S + "create/email eva@lindqvist.se", "set " + S + "create/password Fresh-Pass-5512",
				"set " + S + "create/confirm Fresh-Pass-5512", "press " + S + "create/submit", "show " + S + "create/message");
		assertEquals("create/message = New accounts cannot be created for SignIn.", line(shown, "create/message"));
		// a new page offers no sign-up, and the entry shows the start instead
		shown = t.run("open", "show " + S + "start/createAccount", "press " + S + "entry/create");
		assertEquals("start/createAccount (action) [hidden]", line(shown, "start/createAccount"));
		assertTrue(shown.contains("shown: " + S + "start\n") && !shown.contains("shown: " + S + "create\n"), shown);
	}

	@Test
	void theAddressIsVerifiedByTheMailedLinkAtTheGateAfterSignIn() throws IOException
	{
		TestStart t = new TestStart(true);
		// Turning on the verification requirement hides the later action.
		ServerShell.getInstance().getServerSettings().setString("signin.verifyEmail", "true");
		String shown = signUp(t, "eva@lindqvist.se", "Fresh-Pass-5512", "Fresh-Pass-5512");
		assertEquals("verify/later (action) [hidden]", line(shown, "verify/later"));
		// Signing out from the verify screen leads to the screen that chooses a remembered
		// account.
		assertTrue(t.run("press " + S + "verify/signOut").contains("shown: " + S + "choose"));

		// Signing in again stops at the verify gate, and checking before the link is opened
		// reports the address as not verified.
		shown = t.run("press " + S + "choose/pick1", "set " + S + "password/password Fresh-Pass-5512",
				"press " + S + "password/signIn", "press " + S + "verify/checked", "show " + S + "verify");
		assertEquals("verify/text = SignIn needs a verified e-mail address. Open the link that was sent to eva@lindqvist.se.",
				line(shown, "verify/text"));
		assertEquals("verify/status = The address is not verified yet.", line(shown, "verify/status"));
		// a new link only after a while
		shown = t.run("press " + S + "verify/resend", "show " + S + "verify/message");
		assertEquals("verify/message = A link was sent a moment ago. Wait a few minutes before you ask again.",
				line(shown, "verify/message"));
		// the next visit of the screen starts without it
		shown = t.run("press " + S + "verify/signOut", "press " + S + "choose/pick1", "set " + S + "password/password Fresh-Pass-5512",
				"press " + S + "password/signIn", "show " + S + "verify/message");
		assertEquals("verify/message = ", line(shown, "verify/message"));
		// Opening the mailed verify link, then checking, lets the sign-in go on to the passkey
		// offer.
		shown = t.run("open verify=" + token(t, "verify"), "press " + S + "verify/checked");
		assertTrue(shown.contains("e-mail address verified"));
		assertTrue(shown.contains("shown: " + S + "offer"));
	}

	@Test
	void thePasswordIsChangedFromSecurity()
	{
		TestStart t = administratorInSecurity();
		// Back leaves the change screen and the form is opened again before a wrong current
		// password is tried.
		String shown = t.run("press " + S + "security/change", "press " + S + "change/back",
				"press " + S + "security/change", "set " + S + "change/current Not-The-One-1",
				"set " + S + "change/password Chosen-Anew-4821", "set " + S + "change/confirm Chosen-Anew-4821",
				"press " + S + "change/save", "show " + S + "change/message");
		assertEquals("change/message = The current password is not right.", line(shown, "change/message"));
		// With the right current password the change succeeds and returns to Security with its
		// status.
		shown = t.run("set " + S + "change/current Start-Here-731", "press " + S + "change/save",
				"show " + S + "security/status");
		assertEquals("security/status = Your password was changed.", line(shown, "security/status"));
	}

	@Test
	void aPasswordSetByTheAdministratorMustBeChangedAtSignIn()
	{
		TestStart t = new TestStart(false);
		String u = "ServerAdmin:/vs/users/userDetails/";
		t.signInAdmin();
		// The administrator adds a user whose password must be reset, then signs out through the
		// account screen.
		t.run("set " + S + "adminEmail/address ada@lindqvist.se", "press " + S + "adminEmail/save",
				"press " + S + "stay/no", "press ServerAdmin:/vs/users/users/addUser", "set " + u + "userName borje",
				"set " + u + "email bo@lindqvist.se", "set " + u + "password1 Temp-Pass-7731",
				"set " + u + "password2 Temp-Pass-7731", "set " + u + "reinitPassword true", "press " + u + "save",
				"press " + S + "entry/account", "press " + S + "account/signOut");
		// The temporary password signs in but forces the change screen, which hides back so the
		// change cannot be skipped.
		String shown = t.run("set " + S + "start/identifier borje", "press " + S + "start/next",
				"set " + S + "password/password Temp-Pass-7731", "press " + S + "password/signIn", "show " + S + "change");
		assertTrue(shown.contains("shown: " + S + "change"));
		assertEquals("change/text = Your password must be changed before you go on.", line(shown, "change/text"));
		assertEquals("change/back (action) [hidden]", line(shown, "change/back"));
		shown = t.run("set " + S + "change/password Own-Choice-9902", "set " + S + "change/confirm Own-Choice-9902",
				"press " + S + "change/save");
		// After the change the sign-in goes on to the passkey offer.
		assertTrue(shown.contains("shown: " + S + "offer"), shown);
	}

	@Test
	void theAddressIsChangedAfterTheNewOneIsVerified() throws IOException
	{
		TestStart t = administratorInSecurity();
		// the address given at sign-in was mailed a moment ago
		String shown = t.run("press " + S + "security/resend", "show " + S + "security/message");
		assertEquals("security/message = A link was sent a moment ago. Wait a few minutes before you ask again.",
				line(shown, "security/message"));
		// Cancelling and reopening the form must still work before a wrong password is tried.
		shown = t.run("press " + S + "security/emailChange", "press " + S + "email/cancel",
				"press " + S + "security/emailChange", "set " + S + "email/address bo@lindqvist.se",
				"set " + S + "email/password Wrong-Password-1", "press " + S + "email/save", "show " + S + "email/message");
		assertEquals("email/message = The current password is not right.", line(shown, "email/message"));
		shown = t.run("set " + S + "email/password Start-Here-731", "press " + S + "email/save", "show " + S + "security");
		assertEquals("security/status = A link was sent to bo@lindqvist.se. Open it to finish the change.",
				line(shown, "security/status"));
		// Until the link is opened the old address stays current and the new one is shown as
		// pending.
		assertEquals("security/email = ada@lindqvist.se · not verified · changing to bo@lindqvist.se",
				line(shown, "security/email"));
		assertTrue(lastMail(t).contains("To: bo@lindqvist.se"));
		// Opening the verify link and coming back to Security completes the change.
		shown = t.run("open verify=" + token(t, "verify"), "press " + S + "entry/security", "show " + S + "security/email");
		assertEquals("security/email = bo@lindqvist.se · verified", line(shown, "security/email"));
	}
}
