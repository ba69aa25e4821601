/*
 * Covers the second step at sign-in, turning on two-step protection, the authenticator app,
 * recovery codes and the security page, all typed through the TestStart console. totp computes the
 * app code from the setup key the console shows, so a test can type a valid, old or drifted code.
 * Small helpers expand "@" to the view's prefix, read a field's value from the output, answer a
 * waiting passkey ceremony and collect the ten recovery codes. again begins a new session on the
 * same device and signs in, which is how the tests reach the second step repeatedly. Policies go
 * into the shared server settings through ServerShell.
 */
package com.galvedor.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.TestStart;
import com.galvedor.server.ServerShell;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The second step at sign-in, two-step protection, the authenticator app, recovery codes and the security page. */
class SignInTwoStepJobsTest
{
	/**
	 * Prefix put in place of "@" by run.
	 */
	private static final String V = "SignIn:/vs/signin/";

	/** The code an authenticator app shows for the setup key, steps 30-second steps from now (RFC 6238). */
	static String totp(String key, int steps) throws Exception
	{
		// The setup key is printed in groups of four with spaces, which are removed before
		// decoding.
		String k = key.replace(" ", "");
		// Each base32 character carries 5 bits: 32 characters × 5 / 8 = 20 bytes.
		byte[] secret = new byte[k.length() * 5 / 8];
		long buffer = 0;
		for (int i = 0, bits = 0, n = 0; i < k.length(); i++)
		{
			// indexOf maps A–Z to 0–25 and 2–7 to 26–31; new bits enter at the low end of buffer.
			buffer = buffer << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(k.charAt(i));
			// Once 8 or more bits are pending, the top 8 of them are written and 8 subtracted; the
			// shift uses the count left after subtracting.
			if ((bits += 5) >= 8)
				secret[n++] = (byte)(buffer >> (bits -= 8));
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret, "HmacSHA1"));
		// The counter is the current 30-second step plus steps, as 8 big-endian bytes: steps 1 is
		// the next step's code, -5 is the one from 150 seconds ago.
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000 + steps).array());
		// The low 4 bits of the last of the 20 HMAC-SHA1 bytes pick an offset; 4 bytes from there
		// with the sign bit cleared, modulo 1000000, give the six-digit code, zero-padded.
		return String.format("%06d", (ByteBuffer.wrap(h, h[19] & 15, 4).getInt() & 0x7fffffff) % 1000000);
	}

	/** The text after "path = " in what was shown. */
	private static String value(String shown, String path)
	{
		// Multiline mode makes ^ and $ match at each line, and the quoted path matches literally;
		// a missing line fails with the whole output.
		Matcher m = Pattern.compile("(?m)^" + Pattern.quote(path) + " = (.*)$").matcher(shown);
		assertTrue(m.find(), path + " in " + shown);
		return m.group(1);
	}

	private static String run(TestStart t, String... commands)
	{
		// "@setup/key" becomes "SignIn:/vs/signin/setup/key".
		return t.run(Arrays.stream(commands).map(c -> c.replace("@", V)).toArray(String[]::new));
	}

	private static void policy(String key, String value)
	{
		ServerShell.getInstance().getServerSettings().setString(key, value);
	}

	/** Answers the passkey ceremony that waits, with a new credential id. */
	private static String passkey(TestStart t, String shown, String id)
	{
		// Uses the first challenge in shown, so shown should hold only the ceremony being
		// answered.
		Matcher m = Pattern.compile("passkey: waiting \\w+ options=\\{\"challenge\":\"([^\"]+)\"").matcher(shown);
		assertTrue(m.find(), shown);
		return t.run("passkey {\"id\":\"" + id + "\",\"challenge\":\"" + m.group(1) + "\"}");
	}

	/** Types a code from the key shown on the setup screen and turns the app on; returns what was shown then. */
	private static String turnOn(TestStart t) throws Exception
	{
		String key = value(run(t, "show @setup/key"), "setup/key");
		// The code for the current step is typed, so a test that calls this near a step boundary
		// still lands within one step.
		return run(t, "set @setup/code " + totp(key, 0), "press @setup/turnOn", "show @codes");
	}

	private static List<String> codes(String shown)
	{
		// Takes the rest of the codes/list line and the lines after it, ten in all; strip and
		// split turn them into ten codes.
		Matcher m = Pattern.compile("(?m)^codes/list = ((?:.+\\n){10})").matcher(shown);
		assertTrue(m.find(), shown);
		return List.of(m.group(1).strip().split("\\n"));
	}

	private static String saved(TestStart t)
	{
		// Ticking saved is what makes continue usable.
		return run(t, "set @codes/saved true", "press @codes/continue");
	}

	/** Signed in, the app set up from the security page; returns the recovery codes. */
	private static List<String> withApp(TestStart t) throws Exception
	{
		t.signInAdmin();
		run(t, "press @entry/security", "press @security/turnOn", "press @protect/totp");
		List<String> codes = codes(turnOn(t));
		saved(t);
		return codes;
	}

	/** A new session on the same device, at the second step. */
	private static String again(TestStart t)
	{
		// open starts a new session; the sign-in that follows stops at the second step when one is
		// set and the device is not trusted.
		t.run("open");
		return t.signInAdmin();
	}

	@Test
	void j8_theAppCodePassesTheSecondStepAndTrustSkipsItNextTime() throws Exception
	{
		TestStart t = new TestStart(true);
		t.signInAdmin();
		String key = value(run(t, "press @entry/security", "press @security/turnOn", "press @protect/totp", "show @setup/key"),
				"setup/key");
		// This code belongs to the step already used at setup, so sign-in refuses it below.
		String used = totp(key, 0);
		run(t, "set @setup/code " + used, "press @setup/turnOn");
		saved(t);
		assertTrue(again(t).contains("shown: " + V + "totp\n"));
		// The app text names the issuer and the account label.
		assertTrue(value(run(t, "show @totp"), "totp/text").contains("SignIn (admin@localhost)"));
		assertEquals("Enter the code.", value(run(t, "press @totp/verify", "show @totp/message"), "totp/message"));
		// the code of a step already used
		assertEquals("That code is not right. Try again.",
				value(run(t, "set @totp/code " + used, "press @totp/verify", "show @totp/message"), "totp/message"));
		// The next step's code is accepted and trust is set; sign-in moves on to the e-mail gate.
		String in = run(t, "set @totp/code " + totp(key, 1), "set @totp/trust true", "press @totp/verify");
		assertTrue(in.contains("shown: " + V + "adminEmail"), in);
		// The trusted device skips the app step on the next sign-in.
		assertFalse(again(t).contains(V + "totp"));
	}

	@Test
	void aCodeFarOffNamesTheDriftAndTooManyCodesStopTheStep() throws Exception
	{
		TestStart t = new TestStart(true);
		String key = value(t.signInAdmin() + run(t, "press @entry/security", "press @security/turnOn", "press @protect/totp", "show @setup/key"), "setup/key");
		// 6 steps ahead is 180 seconds, the drift the message names.
		assertTrue(value(run(t, "set @setup/code " + totp(key, 6), "press @setup/turnOn", "show @setup/message"), "setup/message")
				.contains("180"));
		run(t, "set @setup/code " + totp(key, 0), "press @setup/turnOn", "set @codes/saved true", "press @codes/continue");
		again(t);
		// 5 steps behind is 150 seconds.
		assertTrue(value(run(t, "set @totp/code " + totp(key, -5), "press @totp/verify", "show @totp/message"), "totp/message")
				.contains("150"));
		// With the drifted code these make five failures; after that even a valid code gets the
		// too-many message.
		for (int i = 0; i < 4; i++)
			run(t, "set @totp/code 000000", "press @totp/verify");
		String shown = run(t, "set @totp/code " + totp(key, 1), "press @totp/verify", "show @totp/message");
		assertEquals("Too many wrong codes. Wait a while and try again.", value(shown, "totp/message"));
		assertTrue(run(t, "press @totp/changeAccount").contains("shown: " + V + "start"));
	}

	@Test
	void j8_aRecoveryCodeWorksOnceAndTheLastFewAreWarnedOf() throws Exception
	{
		TestStart t = new TestStart(true);
		List<String> codes = withApp(t);
		again(t);
		String other = run(t, "press @totp/other", "show @other");
		// With only the app and recovery codes, the other-ways screen hides the passkey and app
		// setup choices.
		assertTrue(other.contains("other/passkey (action) [hidden]") && other.contains("other/setUpApp (action) [hidden]"));
		assertTrue(run(t, "press @other/back").contains("shown: " + V + "totp"));
		String in = run(t, "press @totp/other", "press @other/recovery", "set @recovery/code " + codes.get(0), "press @recovery/verify");
		assertTrue(in.contains("shown: " + V + "adminEmail"), in);
		again(t);
		// The first code is used already, so typing it again is refused.
		run(t, "press @totp/other", "press @other/recovery", "set @recovery/code " + codes.get(0), "press @recovery/verify");
		assertEquals("That recovery code is not valid.", value(run(t, "show @recovery/message"), "recovery/message"));
		// Codes 1 to 6 are used, one per session; with code 7 eight of ten are gone, leaving 2,
		// which brings the warning.
		for (int i = 1; i < 7; i++)
		{
			assertTrue(run(t, "set @recovery/code " + codes.get(i), "press @recovery/verify").contains("adminEmail"));
			again(t);
			run(t, "press @totp/other", "press @other/recovery");
		}
		String low = run(t, "set @recovery/code " + codes.get(7), "press @recovery/verify", "show @recovery");
		assertTrue(value(low, "recovery/message").contains("Only 2 recovery codes"), low);
		// The warning swaps verify for continue, which finishes the sign-in.
		assertTrue(low.contains("recovery/continue (action)\n") && low.contains("recovery/verify (action) [hidden]"));
		assertTrue(run(t, "press @recovery/continue").contains("shown: " + V + "adminEmail"));
	}

	@Test
	void j8_withOnlyRecoveryCodesLeftTheAppIsSetUpAfterACode() throws Exception
	{
		TestStart t = new TestStart(true);
		// With the second factor required, signing in leads to the protect chooser; creating
		// passkey key-1 there shows ten codes.
		policy("signin.secondFactor", "REQUIRED");
		t.signInAdmin();
		List<String> codes = codes(passkey(t, run(t, "press @protect/passkey"), "key-1") + run(t, "show @codes"));
		saved(t);
		// the passkey itself is removed, its recovery codes stay
		run(t, "press @entry/security", "press @security/passkeysOpen", "press @keys/remove1");
		// With neither a passkey nor the app, the second step is the recovery screen.
		assertTrue(again(t).contains("shown: " + V + "recovery"));
		String other = run(t, "press @recovery/other", "show @other");
		assertTrue(other.contains("other/setUpApp (action)\n") && other.contains("other/totp (action) [hidden]"));
		String shown = run(t, "press @other/setUpApp", "show @recovery");
		// Asking for app setup before a code only explains, and hides the setup action.
		assertEquals("Sign in with a recovery code first. Then you can set up the authenticator app.", value(shown, "recovery/message"));
		assertTrue(shown.contains("recovery/setUpApp (action) [hidden]"));
		// A valid code leads on to app setup; turnOn then shows the e-mail gate, not new codes.
		assertTrue(run(t, "set @recovery/code " + codes.get(0), "press @recovery/verify").contains("shown: " + V + "setup"));
		assertTrue(turnOn(t).contains("shown: " + V + "adminEmail"));
		assertTrue(value(run(t, "press @entry/security", "show @security"), "security/totp").startsWith("Authenticator app · On"));
	}

	@Test
	void j9_theProtectChooserAtSignInTurnsOnAPasskey()
	{
		TestStart t = new TestStart(true);
		policy("signin.secondFactor", "REQUIRED");
		String shown = t.signInAdmin() + run(t, "show @protect");
		assertTrue(shown.contains("shown: " + V + "protect"));
		// At sign-in protect lists totp, hides back and offers changeAccount.
		assertTrue(shown.contains("protect/totp (action)\nprotect/back (action) [hidden]\nprotect/changeAccount (action)\n"), shown);
		assertTrue(run(t, "press @protect/changeAccount").contains("shown: " + V + "start"));
		t.signInAdmin();
		shown = passkey(t, run(t, "press @protect/passkey"), "key-1") + run(t, "show @codes");
		assertEquals(10, codes(shown).size());
		assertTrue(saved(t).contains("shown: " + V + "adminEmail"));
	}

	@Test
	void theChooserShowsOnlyWithTwoOrMoreFactors() throws Exception
	{
		TestStart t = new TestStart(true);
		policy("signin.secondFactor", "REQUIRED");
		policy("signin.passkeys", "false");
		String shown = t.signInAdmin();
		// With passkeys off only the app is left, so the chooser is skipped and setup comes at
		// once.
		assertFalse(shown.contains(V + "protect"));
		assertTrue(shown.contains("shown: " + V + "setup"));
		assertTrue(turnOn(t).contains("shown: " + V + "codes"));
	}

	@Test
	void j10_theAppIsSetUpWithItsKeyAndQrCode() throws Exception
	{
		TestStart t = new TestStart(true);
		t.signInAdmin();
		String setup = run(t, "press @entry/security", "press @security/turnOn", "press @protect/totp", "show @setup");
		String key = value(setup, "setup/key");
		// Eight groups of four base32 characters: 32 characters, 160 bits.
		assertTrue(key.matches("([A-Z2-7]{4} ){7}[A-Z2-7]{4}"), key);
		assertEquals("image SignIn-totp-qr", value(setup, "setup/qr"));
		// Off a phone the QR image is shown and the open action hidden.
		assertTrue(setup.contains("setup/open (action) [hidden]"));
		setup = run(t, "press @setup/startOver", "show @setup");
		// startOver makes a different key and says the app must be set up again.
		assertNotEquals(key, value(setup, "setup/key"));
		assertEquals("A new key was made. Add it to your authenticator app again.", value(setup, "setup/message"));
		// back goes to protect, and back from there to security, the page it was opened from.
		assertTrue(run(t, "press @setup/back").contains("shown: " + V + "protect"));
		assertTrue(run(t, "press @protect/back").contains("shown: " + V + "security"));
		run(t, "press @security/turnOn", "press @protect/totp");
		String shown = turnOn(t);
		assertEquals(10, codes(shown).size());
		// continue stays disabled until saved is ticked.
		assertTrue(shown.contains("codes/continue (action) [disabled]"));
		saved(t);
		shown = run(t, "show @security");
		assertEquals("The authenticator app is turned on.", value(shown, "security/status"));
		assertEquals("Authenticator app · On", value(shown, "security/totp"));
		assertEquals("Recovery codes · 10 left", value(shown, "security/recovery"));
	}

	@Test
	void aWrongSetupCodeIsRefusedUntilTooManyThenStartOverWorks() throws Exception
	{
		TestStart t = new TestStart(true);
		t.signInAdmin();
		run(t, "press @entry/security", "press @security/turnOn", "press @protect/totp");
		assertEquals("That code is not right. Check the app and try again.",
				value(run(t, "set @setup/code 000000", "press @setup/turnOn", "show @setup/message"), "setup/message"));
		for (int i = 0; i < 4; i++)
			run(t, "set @setup/code 000000", "press @setup/turnOn");
		String key = value(run(t, "show @setup/key"), "setup/key");
		// After five wrong codes even the right one is refused: focus moves to startOver and the
		// key is blanked.
		String shown = run(t, "set @setup/code " + totp(key, 0), "press @setup/turnOn", "show @setup");
		assertTrue(shown.contains("focus: " + V + "setup/startOver"), shown);
		assertEquals("", value(shown, "setup/key"));
		// startOver gives a fresh key, and the setup then succeeds.
		run(t, "press @setup/startOver");
		assertTrue(turnOn(t).contains("shown: " + V + "codes"));
	}

	@Test
	void onAPhoneTheSetupOpensTheApp() throws Exception
	{
		TestStart t = new TestStart(true);
		// A phone device type makes setup show an open action in place of the QR code.
		t.run("open env.deviceType=phone");
		t.signInAdmin();
		String setup = run(t, "press @entry/security", "press @security/turnOn", "press @protect/totp", "show @setup");
		assertEquals("", value(setup, "setup/qr"));
		assertTrue(setup.contains("setup/open (action)\n") && setup.contains("setup/qrText =  [hidden]"));
		String key = value(setup, "setup/key").replace(" ", "");
		// The link carries the account label, with its @ written as %40, and the key without
		// spaces as secret.
		assertTrue(run(t, "press @setup/open").contains("open window: otpauth://totp/SignIn:admin%40localhost?secret=" + key));
	}

	/** Signed in with the app and a passkey as second steps. */
	private static TestStart withAppAndPasskey() throws Exception
	{
		TestStart t = new TestStart(true);
		t.signInAdmin();
		passkey(t, run(t, "press @entry/security", "press @security/turnOn", "press @protect/passkey"), "key-1");
		saved(t);
		// With a passkey already on, this opens app setup straight from the security page.
		run(t, "press @security/totpSetUp");
		// the codes of the passkey stay, so none are shown
		assertTrue(turnOn(t).contains("shown: " + V + "security"));
		return t;
	}

	@Test
	void j15_theSecurityPageShowsTheSecondSteps() throws Exception
	{
		TestStart t = new TestStart(true);
		t.signInAdmin();
		String shown = run(t, "press @entry/security", "show @security");
		// With nothing turned on the line ends in "· Off", and the remove and new-codes actions
		// are hidden.
		assertEquals("Two-step verification · Off", value(shown, "security/twoStep"));
		assertTrue(shown.contains("security/totpRemove (action) [hidden]") && shown.contains("security/newCodes (action) [hidden]"));
		t = withAppAndPasskey();
		shown = run(t, "show @security");
		// With two factors on, the line has no "· Off" and the passkey is the factor asked first.
		assertEquals("Two-step verification", value(shown, "security/twoStep"));
		assertEquals("1 passkey", value(shown, "security/passkeys"));
		assertEquals("Passkey", value(shown, "security/first"));
		// handed over: the page is no longer shown
		assertTrue(run(t, "press @security/back", "show @security/back").contains("security/back (action) [hidden]"));
	}

	@Test
	void j20_removingTheAppAfterConfirmingLeavesThePasskey() throws Exception
	{
		TestStart t = withAppAndPasskey();
		// kept signed in on the device, the next session is not a recent sign-in
		run(t, "press @security/stayChange", "open", "press @entry/security");
		assertEquals("Confirm it is you to change two-step verification.",
				value(run(t, "press @security/totpRemove", "show @reauth"), "reauth/text"));
		// Cancelling the confirmation returns to the security page with the app still on.
		assertTrue(run(t, "press @reauth/cancel").contains("shown: " + V + "security"));
		run(t, "press @security/totpRemove", "set @reauth/password Start-Here-731");
		String shown = run(t, "press @reauth/confirm", "show @security");
		// Confirming with the password removes the app and the status says the passkey remains.
		assertEquals("The authenticator app was removed. Your passkey still protects your account.", value(shown, "security/status"));
		assertEquals("Authenticator app · Off", value(shown, "security/totp"));
	}

	@Test
	void j21_newRecoveryCodesReplaceTheOldOnes() throws Exception
	{
		TestStart t = new TestStart(true);
		List<String> old = withApp(t);
		List<String> fresh = codes(run(t, "press @security/newCodes", "show @codes"));
		// New codes from the security page do not include the first old one.
		assertFalse(fresh.contains(old.get(0)));
		saved(t);
		assertEquals("Your new recovery codes are saved. The old ones no longer work.", value(run(t, "show @security"), "security/status"));
		again(t);
		// An old code is refused at sign-in after the new ones are saved.
		run(t, "press @totp/other", "press @other/recovery", "set @recovery/code " + old.get(0), "press @recovery/verify");
		assertEquals("That recovery code is not valid.", value(run(t, "show @recovery/message"), "recovery/message"));
	}

	@Test
	void j22_theFactorAskedFirstSwitches() throws Exception
	{
		TestStart t = withAppAndPasskey();
		assertEquals("Authenticator app", value(run(t, "press @security/firstChange", "show @security/first"), "security/first"));
		// With the app asked first, the next sign-in's second step is the app.
		assertTrue(again(t).contains("shown: " + V + "totp"));
	}

	@Test
	void j23_accountNoticesAndStayingSignedInToggle()
	{
		TestStart t = new TestStart(true);
		t.signInAdmin();
		run(t, "press @entry/security");
		// Each press flips the setting: from On to Off, then back to On.
		assertTrue(value(run(t, "press @security/noticesChange", "show @security/notices"), "security/notices").startsWith("Off"));
		assertTrue(value(run(t, "press @security/noticesChange", "show @security/notices"), "security/notices").startsWith("On"));
		// Staying signed in starts off, so one press turns it on.
		assertEquals("On", value(run(t, "press @security/stayChange", "show @security/stay"), "security/stay"));
	}
}
