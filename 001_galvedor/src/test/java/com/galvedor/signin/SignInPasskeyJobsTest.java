/*
 * Exercises passkey sign-in, the passkey offer, reauthentication and the list of signed-in devices
 * through the TestStart console. The type helper expands short references and turns a "key ID"
 * command into a passkey answer that echoes the challenge the console last printed, so a ceremony
 * can be finished with a chosen credential ID. Fixed command arrays for signing in, passing the
 * e-mail gate and signing out are joined by all into one list. The checks search the combined
 * output for "shown:" lines and field values, and server settings are changed through the
 * ServerShell singleton.
 */
package com.galvedor.signin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.TestStart;
import com.galvedor.server.ServerShell;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Passkeys, the passkey offer, reauthentication and signed-in devices, typed through the start. */
class SignInPasskeyJobsTest
{
	/**
	 * Captures the challenge from a printed "passkey: waiting get" or "waiting create" line, up to
	 * the next quote.
	 */
	private static final Pattern CHALLENGE = Pattern.compile("passkey: waiting \\w+ options=\\{\"challenge\":\"([^\"]+)\"");
	/**
	 * Includes the newline, so it matches only the account screen itself and not a field path
	 * under it.
	 */
	private static final String ACCOUNT = "shown: SignIn:/vs/signin/account\n";
	private static final String FAILED = "passkey/message = The passkey did not work. Try again or use another way.";
	/**
	 * Password sign-in of the administrator, typed from the start screen.
	 */
	private static final String[] ADMIN = { "set start/identifier admin", "press start/next", "set password/password Start-Here-731",
			"press password/signIn" };
	/**
	 * Answers the administrator e-mail gate that follows a first sign-in.
	 */
	private static final String[] FIRST = { "set adminEmail/address admin@galvedor.net", "press adminEmail/save" };
	/**
	 * After these the chooser comes up, still listing the account.
	 */
	private static final String[] SIGN_OUT = { "press entry/account", "press account/signOut" };

	/**
	 * Types the commands (a reference without a module is one of SignIn:/vs/signin) and returns what they showed;
	 * "key ID" answers the waiting ceremony with the credential ID and the challenge shown last.
	 */
	private static String type(TestStart t, String... commands)
	{
		// Each command's output is appended before the next command is built, so a key command
		// sees challenges printed earlier in the same call.
		StringBuilder shown = new StringBuilder();
		for (String c : commands)
		{
			// Two rewrites: "key ID" becomes a passkey answer, and set, press or show followed by
			// a reference with no colon gets the prefix, e.g. "press start/next" becomes "press
			// SignIn:/vs/signin/start/next"; open, passkey and references naming a module such as
			// ServerAdmin: pass unchanged.
			if (c.startsWith("key "))
			{
				Matcher m = CHALLENGE.matcher(shown);
				String challenge = null;
				// The loop keeps the last match, so a challenge from an earlier ceremony in the
				// same output is passed over.
				while (m.find())
					challenge = m.group(1);
				// Example: "key cred-admin" with challenge abc becomes passkey
				// {"id":"cred-admin","challenge":"abc"}.
				c = "passkey {\"id\":\"" + c.substring(4) + "\",\"challenge\":\"" + challenge + "\"}";
			}
			else if (c.matches("(set|press|show) [^: ]+( .*)?"))
				c = c.replaceFirst(" ", " SignIn:/vs/signin/");
			shown.append(t.run(c));
		}
		return shown.toString();
	}

	private static String[] all(Object... parts)
	{
		// Flattens arrays and single strings in their given order; any other argument type fails
		// the String cast.
		return Stream.of(parts).flatMap(p -> p instanceof String[] a ? Stream.of(a) : Stream.of((String) p)).toArray(String[]::new);
	}

	/** The administrator signs in by password for the first time and creates a passkey when it is offered. */
	private static TestStart withPasskey()
	{
		TestStart t = new TestStart(true);
		// Create on the offer answers the creation ceremony with cred-admin, and staying signed in
		// lets later steps start from a signed-in session.
		type(t, all(ADMIN, FIRST, "press offer/create", "key cred-admin", "press offer/continue", "press stay/yes"));
		return t;
	}

	@Test
	void signsInWithAPasskeyFromTheStartTheChooserAndThePasswordScreen()
	{
		TestStart t = withPasskey();
		// From start, passkey sign-in runs a get ceremony without an identifier and signs in.
		String out = type(t, all(SIGN_OUT, "press choose/useAnother", "press start/passkey", "key cred-admin", "press entry/account"));
		assertTrue(out.contains("passkey: waiting get") && out.contains(ACCOUNT), out);
		out = type(t, all(SIGN_OUT, "show choose"));
		// The chooser now lists passkey as the account's method.
		assertTrue(out.contains("choose/account1 = Administrator · admin@galvedor.net · passkey"), out);
		// Picking a passkey account starts the ceremony at once, without the password screen.
		out = type(t, "press choose/pick1", "key cred-admin", "press entry/account");
		assertTrue(out.contains(ACCOUNT), out);
		// An aborted ceremony followed by passkey/other goes back to the password screen with its
		// field focused.
		out = type(t, all(SIGN_OUT, "press choose/useAnother", "set start/identifier admin", "press start/next", "press password/passkey",
				"passkey AbortError", "press passkey/other"));
		assertTrue(out.contains("passkey: waiting get") && out.endsWith("shown: SignIn:/vs/signin/password\nfocus: SignIn:/vs/signin/password/password\n"), out);
		// NotAllowedError then cancel also returns to the password screen; a third try with the
		// right key signs in.
		out = type(t, "press password/passkey", "passkey NotAllowedError", "press passkey/cancel", "press password/passkey", "key cred-admin",
				"press entry/account");
		assertTrue(out.contains("shown: SignIn:/vs/signin/password\n") && out.contains(ACCOUNT), out);
	}

	@Test
	void thePasskeyTheServerRequiresIsCreatedThenAskedFor()
	{
		TestStart t = new TestStart(true);
		// REQUIRED makes a password sign-in without a passkey continue into creating one; the
		// passkey screen offers changeAccount, which leads back to start.
		ServerShell.getInstance().getServerSettings().setString("signin.passkeys", "REQUIRED");
		String out = type(t, all(ADMIN, "show passkey"));
		assertTrue(out.contains("passkey: waiting create") && out.contains("passkey/changeAccount (action)\n"), out);
		assertTrue(type(t, "press passkey/changeAccount").contains("shown: SignIn:/vs/signin/start\n"));
		out = type(t, all(ADMIN, "key cred-admin"));
		assertTrue(out.contains("shown: SignIn:/vs/signin/adminEmail"), out);
		type(t, all(FIRST, "press stay/no", SIGN_OUT));
		out = type(t, all(ADMIN, "key cred-admin", "press entry/account"));
		// On the next sign-in the get options list cred-admin as the only allowed credential.
		assertTrue(out.contains("\"allowCredentials\":[{\"type\":\"public-key\",\"id\":\"cred-admin\"}]") && out.contains(ACCOUNT), out);
	}

	@Test
	void aCancelledStaleOrOtherUsersAnswerShowsItsTextAndSignsNobodyIn()
	{
		TestStart t = new TestStart(true);
		// Bob creates an account and adds cred-bob from the security page, then signs out to the
		// chooser.
		type(t, all("press start/createAccount", "set create/email bob@galvedor.net", "set create/password Bob-Pass-4821",
				"set create/confirm Bob-Pass-4821", "press create/submit", "press entry/security", "press security/passkeyAdd", "key cred-bob",
				SIGN_OUT, "press choose/useAnother"));
		ServerShell.getInstance().getServerSettings().setString("signin.passkeys", "REQUIRED");
		// Three failing answers: another user's credential, a refused ceremony, and the right
		// credential with a challenge that was never issued; each shows the failure text and
		// reaches no e-mail gate.
		for (String[] answer : new String[][] { all(ADMIN, "key cred-bob"), { "press passkey/go", "passkey NotAllowedError" },
				{ "press passkey/go", "passkey {\"id\":\"cred-admin\",\"challenge\":\"stale\"}" } })
		{
			String out = type(t, all(answer, "show passkey"));
			assertTrue(out.contains(FAILED) && !out.contains("adminEmail"), out);
		}
		assertTrue(type(t, "press passkey/go", "key cred-admin").contains("shown: SignIn:/vs/signin/adminEmail"));
		type(t, all(FIRST, "press stay/no", SIGN_OUT));
		// Once the administrator has a passkey, answering with Bob's still fails and no account
		// page opens.
		String out = type(t, all(ADMIN, "key cred-bob", "show passkey", "press entry/account"));
		assertTrue(out.contains(FAILED) && !out.contains(ACCOUNT), out);
	}

	@Test
	void thePasskeyOfferCreatesOneOrWaitsAfterNotNow()
	{
		TestStart t = new TestStart(true);
		String out = type(t, all(ADMIN, FIRST, "press offer/notNow", SIGN_OUT, "press choose/useAnother", ADMIN));
		// Splitting on the offer line with limit -1 gives 2 parts only if the offer appeared
		// exactly once, so after notNow the second sign-in skips it.
		assertTrue(out.split("shown: SignIn:/vs/signin/offer\n", -1).length == 2, out);
		// A new device name brings the offer back; creating cred-phone shows the ready status and
		// a continue action that leads to stay.
		out = type(t, all("open env.device=" + t.directory.getName(), ADMIN, "press offer/create", "key cred-phone", "show offer", "press offer/continue"));
		assertTrue(out.contains("offer/status = Your passkey is ready.") && out.contains("offer/continue (action)\n")
				&& out.endsWith("shown: SignIn:/vs/signin/stay\nfocus: SignIn:/vs/signin/stay\n"), out);
	}

	@Test
	void managesPasskeys()
	{
		TestStart t = withPasskey();
		String out = type(t, "press entry/security", "press security/passkeysOpen", "press keys/rename1", "set keys/name Laptop",
				"press keys/cancel", "show keys");
		// Cancelling the rename keeps the default name, which begins "Console on ", and hides the
		// name field again.
		assertTrue(out.contains("keys/name =  [hidden]") && out.contains("keys/key1 = Console on "), out);
		// The renamed key lists first and the newly added one second.
		out = type(t, "press keys/rename1", "set keys/name Laptop", "press keys/save", "press keys/add", "key cred-two", "show keys");
		assertTrue(out.contains("keys/status = Your passkey is ready.") && out.contains("keys/key1 = Laptop · created")
				&& out.contains("keys/key2 = Console on "), out);
		// Removing key 2 names it in the status; back returns to the security page.
		out = type(t, "press keys/remove2", "show keys", "press keys/back");
		assertTrue(out.contains("keys/status = The passkey Console on ") && out.contains("keys/key2 =  [hidden]")
				&& out.endsWith("shown: SignIn:/vs/signin/security\nfocus: SignIn:/vs/signin/security\n"), out);
	}

	@Test
	void confirmingItIsMeRunsTheHostsAction()
	{
		TestStart t = withPasskey();
		// reauthReturn names the action run after confirming; with entry/account the account
		// screen appearing proves it ran.
		String host = "set entry/reauthReturn SignIn:/vs/signin/entry/account";
		// reauthFor is the reason that fills the confirmation text.
		String out = type(t, "open", host, "set entry/reauthFor delete the log", "press entry/reauth", "show reauth");
		assertTrue(out.contains("reauth/text = Confirm it is you to delete the log.") && out.contains("reauth/passkey (action)\n")
				&& !out.contains(ACCOUNT), out);
		out = type(t, "set reauth/password wrong-one", "press reauth/confirm", "show reauth");
		assertTrue(out.contains("reauth/message = The current password is not right.") && !out.contains(ACCOUNT), out);
		assertTrue(type(t, "set reauth/password Start-Here-731", "press reauth/confirm").contains(ACCOUNT));
		// Confirming with the passkey also runs the action.
		out = type(t, "open", host, "press entry/reauth", "press reauth/passkey", "key cred-admin");
		assertTrue(out.contains("shown: SignIn:/vs/signin/reauth") && out.contains(ACCOUNT), out);
	}

	@Test
	void cancellingTheConfirmationRunsNotTheHostsAction()
	{
		TestStart t = new TestStart(true);
		type(t, all(ADMIN, FIRST, "press offer/notNow", "press stay/yes"));
		String out = type(t, "open", "set entry/reauthReturn SignIn:/vs/signin/entry/account", "press entry/reauth", "press reauth/cancel");
		// Cancel leaves the account screen unshown, so the host's action was not run.
		assertTrue(out.contains("shown: SignIn:/vs/signin/reauth") && !out.contains(ACCOUNT), out);
	}

	@Test
	void signsOutOtherDevices()
	{
		TestStart t = new TestStart(true);
		type(t, all(ADMIN, FIRST, "press offer/notNow", "press stay/yes"));
		for (String device : new String[] { "phone", "tablet" })
			type(t, all("open env.device=" + t.directory.getName() + device + " env.browser=" + device, ADMIN, "press offer/notNow", "press stay/yes"));
		String out = type(t, "press entry/security", "press security/devicesOpen", "show devices");
		// The tablet, the last to sign in, lists first, and the console session third.
		assertTrue(out.contains("devices/device1 = tablet on ") && out.contains("devices/device2 = phone on ")
				&& out.contains("devices/device3 = Console on "), out);
		// Signing out the console session names it in the status and drops it from the list.
		out = type(t, "press devices/signOut3", "show devices");
		assertTrue(out.contains("devices/status = Console on ") && out.contains("devices/device3 =  [hidden]"), out);
		// signOutAll leaves only the current device, signing out 1 other, the phone.
		out = type(t, "press devices/signOutAll", "show devices", "press devices/back");
		assertTrue(out.contains("devices/status = 1 other devices were signed out.") && out.contains("devices/device2 =  [hidden]")
				&& out.endsWith("shown: SignIn:/vs/signin/security\nfocus: SignIn:/vs/signin/security\n"), out);
		// The phone's next entry finds no kept sign-in and shows the chooser.
		assertTrue(type(t, "open env.device=" + t.directory.getName() + "phone").contains("shown: SignIn:/vs/signin/choose"));
	}
}
