/*
 * Drives the SignIn screens through the TestStart console, which takes set, press, show and open
 * commands and returns what they printed. Each test types a path from the start and checks the
 * printed lines. A "shown: <reference>" line marks the screen that came up. A show line reads
 * "path = value", and the tests read a value ending in "[hidden]" as a field that is not on view.
 * Each test builds its own TestStart, while the server settings it changes go through the
 * ServerShell singleton.
 */
package com.galvedor.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.TestStart;
import com.galvedor.server.ServerShell;

import org.junit.jupiter.api.Test;

/** Entering, signing in with a password, remembered accounts, staying signed in, the account page, signing out,
 * the language, Cancel and the service notice, each typed from the start. */
class SignInEntryJobsTest
{
	/**
	 * Module reference and path of the sign-in view: every command names S followed by a
	 * screen/field path such as start/identifier.
	 */
	private static final String S = "SignIn:/vs/signin/";

	/** The line a show command prints for one field of the sign-in. */
	private static String show(TestStart t, String path)
	{
		// strip removes the trailing newline and any space after "=", so an empty field compares
		// equal to "start/identifier =".
		return t.run("show " + S + path).strip();
	}

	private static void assertShown(String out, String screen)
	{
		// Compares whole lines, so a check for "start" cannot match a longer path such as
		// start/identifier; the full output becomes the failure message.
		assertTrue(out.lines().anyMatch(("shown: " + S + screen)::equals), out);
	}

	/** A sign-in through every gate, answering "Stay signed in?". */
	private static String signInAndStay(TestStart t, boolean stay)
	{
		// signInAdmin leaves the session at the administrator e-mail gate, which is where the
		// commands below begin.
		t.signInAdmin();
		// The four commands save an address the gate accepts, decline the passkey offer and answer
		// the stay question; their joined output is returned.
		return t.run("set " + S + "adminEmail/address me@galvedor.se", "press " + S + "adminEmail/save",
				"press " + S + "offer/notNow", "press " + S + "stay/" + (stay ? "yes" : "no"));
	}

	@Test
	void entersAsTheApplicationAndOnDemandFromTheHost()
	{
		// With true, SignIn starts on its own at the start screen with an empty identifier.
		TestStart alone = new TestStart(true);
		assertEquals("start/identifier =", show(alone, "start/identifier"));
		assertEquals("start/subtitle = Sign in to SignIn", show(alone, "start/subtitle"));

		// With false, the host comes first, SignIn opens only on entry/open, and the subtitle
		// names the host instead.
		TestStart both = new TestStart(false);
		assertShown(both.run("press " + S + "entry/open"), "start");
		assertEquals("start/subtitle = Sign in to ServerAdmin", show(both, "start/subtitle"));
	}

	@Test
	void signsInWithAPasswordThroughTheAdministratorEmailGate()
	{
		TestStart t = new TestStart(true);
		assertShown(t.run("set " + S + "start/identifier admin", "press " + S + "start/next"), "password");
		assertEquals("password/chip = admin", show(t, "password/chip"));
		assertShown(t.run("set " + S + "password/password Start-Here-731", "press " + S + "password/signIn"), "adminEmail");
		assertEquals("adminEmail/text = The administrator account admin needs a real e-mail address.", show(t, "adminEmail/text"));

		// This address is refused, so the gate stays up and shows the message checked next.
		t.run("set " + S + "adminEmail/address me@example.org", "press " + S + "adminEmail/save");
		assertEquals("adminEmail/message = Enter a valid e-mail address.", show(t, "adminEmail/message"));
		assertShown(t.run("set " + S + "adminEmail/address me@galvedor.se", "press " + S + "adminEmail/save"), "offer");
		assertShown(t.run("press " + S + "offer/notNow"), "stay");
		// The stay answer is the last question, so no further screen is shown and the stay text
		// becomes hidden.
		String out = t.run("press " + S + "stay/yes");
		assertFalse(out.contains("shown: "), out);
		assertTrue(show(t, "stay/text").endsWith("[hidden]"));
		// Only the account/email line of the combined output is kept; orElse("") makes a missing
		// line fail the comparison instead of throwing.
		assertEquals("account/email = me@galvedor.se", t.run("press " + S + "entry/account", "show " + S + "account/email").lines()
				.filter(l -> l.startsWith("account/email")).findFirst().orElse(""));
	}

	@Test
	void refusesAnEmptyOrOverlongIdentifierAWrongPasswordAndThrottles()
	{
		TestStart t = new TestStart(true);
		t.run("press " + S + "start/next");
		assertEquals("start/message = Enter your e-mail address.", show(t, "start/message"));
		// 250 letters plus "@x.se" (5 characters) makes 255, one over the 254 the message names.
		t.run("set " + S + "start/identifier " + "a".repeat(250) + "@x.se", "press " + S + "start/next");
		assertEquals("start/message = The e-mail address can have at most 254 characters.", show(t, "start/message"));

		t.run("set " + S + "start/identifier admin", "press " + S + "start/next", "press " + S + "password/signIn");
		assertEquals("password/message = Enter your password.", show(t, "password/message"));
		// Five wrong passwords in a row; the message after them is still the plain wrong-password
		// text.
		for (int i = 0; i < 5; i++)
			t.run("set " + S + "password/password wrong" + i, "press " + S + "password/signIn");
		assertEquals("password/message = Wrong e-mail address or password.", show(t, "password/message"));
		// The right password is not tried while the account is throttled.
		String out = t.run("set " + S + "password/password Start-Here-731", "press " + S + "password/signIn");
		assertFalse(out.contains("shown: "), out);
		// The throttle message names a wait of 15 minutes.
		assertEquals("password/message = Too many tries. Wait 15 minutes and try again.", show(t, "password/message"));
	}

	@Test
	void signsInInOneStepWhenPasskeySignInIsOff()
	{
		TestStart t = new TestStart(true);
		// With passkey sign-in turned off in the shared settings, the next open lands on the
		// one-step classic screen that asks for identifier and password together.
		ServerShell.getInstance().getServerSettings().setString("signin.passkeys", "false");
		assertShown(t.run("open"), "classic");
		t.run("set " + S + "classic/identifier admin", "set " + S + "classic/password nope", "press " + S + "classic/signIn");
		assertEquals("classic/message = Wrong e-mail address or password.", show(t, "classic/message"));
		assertShown(t.run("set " + S + "classic/password Start-Here-731", "press " + S + "classic/signIn"), "adminEmail");
	}

	@Test
	void picksUsesAnotherAndForgetsARememberedAccount()
	{
		TestStart t = new TestStart(true);
		t.signInAdmin();
		// Signing out at the gate keeps the account that the sign-in remembered.
		assertShown(t.run("press " + S + "adminEmail/signOut"), "choose");
		assertEquals("choose/status = You are signed out.", show(t, "choose/status"));
		// A remembered account reads as name, identifier and the method last used, separated by
		// middle dots.
		assertEquals("choose/account1 = Administrator · admin · password", show(t, "choose/account1"));
		// Only one account is remembered, so the second pick action is hidden.
		assertTrue(show(t, "choose/pick2").endsWith("[hidden]"));

		// Picking skips the identifier and goes straight to the password with the account filled
		// in.
		assertShown(t.run("press " + S + "choose/pick1"), "password");
		assertEquals("password/chip = admin", show(t, "password/chip"));
		// Each open starts a new entry; while the account is remembered the chooser comes first.
		assertShown(t.run("open"), "choose");
		assertShown(t.run("press " + S + "choose/useAnother"), "start");
		assertShown(t.run("open"), "choose");
		// Forgetting the only account leaves nothing to choose, so the start screen follows.
		assertShown(t.run("press " + S + "choose/remove1"), "start");
		// The forgotten account is gone from the next entry too.
		assertShown(t.run("open"), "start");
	}

	@Test
	void staysSignedInAndResumesOnTheNextEntry()
	{
		TestStart t = new TestStart(true);
		signInAndStay(t, true);
		String out = t.run("open");
		// A kept sign-in makes the next entry resume without showing any sign-in screen.
		assertFalse(out.contains("shown: "), out);
		assertShown(t.run("press " + S + "entry/account"), "account");
		assertEquals("account/name = Administrator", show(t, "account/name"));
	}

	@Test
	void noToStayingSignedInForgetsTheDevice()
	{
		TestStart t = new TestStart(true);
		signInAndStay(t, false);
		// Neither a kept sign-in nor a remembered account: the start, with no message.
		assertShown(t.run("open"), "start");
		assertEquals("start/message =", show(t, "start/message"));
	}

	@Test
	void showsTheAccountPageFromTheHostAndSignsOut()
	{
		TestStart t = new TestStart(false);
		t.run("press " + S + "entry/open");
		signInAndStay(t, true);
		// The host's menu action opens SignIn's account page directly.
		assertShown(t.run("press ServerAdmin:/vs/dashboard/menu/account"), "account");
		assertEquals("account/name = Administrator", show(t, "account/name"));
		assertEquals("account/email = me@galvedor.se", show(t, "account/email"));
		t.run("press " + S + "account/close");
		assertTrue(show(t, "account/name").endsWith("[hidden]"));

		t.run("press ServerAdmin:/vs/dashboard/menu/account");
		// Signing out from the account page leads to the chooser, which still lists the account.
		assertShown(t.run("press " + S + "account/signOut"), "choose");
		assertEquals("choose/status = You are signed out.", show(t, "choose/status"));
		assertEquals("choose/account1 = Administrator · admin · password", show(t, "choose/account1"));
	}

	@Test
	void signingOutAndForgettingTheOnlyAccountSaysSoOnTheStart()
	{
		TestStart t = new TestStart(true);
		signInAndStay(t, true);
		t.run("press " + S + "entry/account");
		// Signing out and forgetting the only account leaves no chooser, so start shows the
		// removal message.
		assertShown(t.run("press " + S + "account/signOutForget"), "start");
		assertEquals("start/message = Administrator was removed from this device.", show(t, "start/message"));
		assertShown(t.run("open"), "start");
	}

	@Test
	void changesTheLanguageAndReturnsToTheScreen()
	{
		TestStart t = new TestStart(true);
		assertShown(t.run("press " + S + "start/language"), "lang");
		assertEquals("lang/current = Language: English", show(t, "lang/current"));
		// Choosing a language returns to the screen the language page was opened from.
		assertShown(t.run("press " + S + "lang/fr"), "start");
		t.run("press " + S + "start/language");
		assertEquals("lang/current = Language: Français", show(t, "lang/current"));
		assertShown(t.run("press " + S + "lang/back"), "start");
	}

	@Test
	void cancelIsNotOfferedAtTheEntryGate()
	{
		TestStart t = new TestStart(true);
		// In standalone mode host/cancel changes nothing: no screen is shown and the typed
		// identifier stays.
		String out = t.run("set " + S + "start/identifier admin", "press " + S + "host/cancel");
		assertFalse(out.contains("shown: "), out);
		assertEquals("start/identifier = admin", show(t, "start/identifier"));
	}

	@Test
	void cancelReturnsToTheHostItWasOpenedFrom()
	{
		TestStart t = new TestStart(false);
		t.run("press ServerAdmin:/vs/dashboard/menu/account", "set " + S + "start/identifier admin");
		String out = t.run("press " + S + "host/cancel");
		// Opened from the host menu, Cancel hands focus back to that menu.
		assertTrue(out.contains("focus: ServerAdmin:/vs/dashboard/menu"), out);
		// The identifier is cleared; an empty value prints as two spaces before "[hidden]".
		assertEquals("start/identifier =  [hidden]", show(t, "start/identifier"));
	}

	@Test
	void showsAServiceNoticeWithRetryOrSignOut()
	{
		TestStart t = new TestStart(true);
		String notice = "set " + S + "entry/noticeTitle Maintenance";
		// Title and text of the notice are set first, then entry/notice brings up the service
		// screen.
		assertShown(t.run(notice, "set " + S + "entry/noticeText Back soon", "press " + S + "entry/notice"), "service");
		assertEquals("service/text = Back soon", show(t, "service/text"));
		// Nobody is signed in yet, so sign out is hidden and retry is offered, leading back to
		// start.
		assertTrue(show(t, "service/signOut").endsWith("[hidden]"));
		assertShown(t.run("press " + S + "service/retry"), "start");

		t.signInAdmin();
		t.run(notice, "press " + S + "entry/notice");
		// Once signed in, the same notice swaps the actions: retry is hidden and sign out leads to
		// the chooser.
		assertTrue(show(t, "service/retry").endsWith("[hidden]"));
		assertShown(t.run("press " + S + "service/signOut"), "choose");
		assertEquals("choose/status = You are signed out.", show(t, "choose/status"));
	}
}
