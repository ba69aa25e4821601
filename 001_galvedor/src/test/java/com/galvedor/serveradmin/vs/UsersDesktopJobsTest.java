/*
 * Drives the Users page of ServerAdmin as the administrator after a sign-in through SignIn, and
 * checks the transcript, the users list and the mails queued in the MailQueue folder. The signIn
 * helpers prepare one of two states. A fresh sign-in lets account changes go through directly. A
 * sign-in kept on the device and reopened counts as not recent, so changes to another account's
 * credentials first ask for the administrator's password. addBobby leaves the details form open on
 * the added user, and most tests then change that form and save. signInAs opens a new page and
 * signs in another user, so a test can check what a saved change does to that user's sign-in.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.TestStart;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The jobs of the Users page, typed by the administrator after signing in through SignIn. */
class UsersDesktopJobsTest
{
	/**
	 * U is the page, D the user details form under it, and S the SignIn paths used for signing in
	 * and for the pages it hands over to.
	 */
	private static final String U = "ServerAdmin:/vs/users/", D = U + "userDetails/", S = "SignIn:/vs/signin/";
	/**
	 * Start of the message in which the page asks the administrator to confirm the sign-in before
	 * a change to another account.
	 */
	private static final String CONFIRM = "message: Confirm it is you: ";

	/**
	 * A new instance per test method gives each test its own start.
	 */
	private final TestStart t = new TestStart(false);

	/** Signs the administrator in, gives the real address asked at the first sign-in, and answers the screens up to the
	 * hand-over; with stay, the device keeps the sign-in. */
	private void signIn(boolean stay)
	{
		// Opens SignIn from its entry before the administrator's credentials are typed.
		t.run("press " + S + "entry/open");
		t.signInAdmin();
		// The first sign-in asks for a real address; after saving it the passkey offer is declined
		// and the stay question is answered.
		String shown = t.run("set " + S + "adminEmail/address admin@galvedor-mail.net", "press " + S + "adminEmail/save",
				"press " + S + "offer/notNow", "press " + S + (stay ? "stay/yes" : "stay/no"));
		// The transcript must have reached the stay screen, or the later steps would run on the
		// wrong page.
		assertTrue(shown.contains("shown: " + S + "stay"), shown);
	}

	/** A new page on the device that kept the administrator's sign-in: signed in, but not recently. */
	private void signInEarlier()
	{
		// With stay the device keeps the sign-in, so the new page opened next is reached without
		// typing the password again.
		signIn(true);
		// This sign-in is not recent, which is why emailChangeWaitsForTheAdministratorsPassword
		// and signOutOfAllDevicesAfterTheConfirmation meet the confirmation message first.
		t.run("open", "press " + S + "entry/open");
	}

	/** Signs a user in on a new page and returns what the password step showed. */
	private String signInAs(String user, String password)
	{
		// Callers look in the returned text for the change screen, the no-access message or the
		// wrong-password message.
		return t.run("open", "press " + S + "entry/open", "set " + S + "start/identifier " + user, "press " + S + "start/next",
				"set " + S + "password/password " + password, "press " + S + "password/signIn", "show " + S + "password/message");
	}

	/** Adds user bobby through the form, the reset unticked, and opens it for editing. */
	private void addBobby()
	{
		// The new user is row 1 because the administrator is row 0; selecting it and pressing edit
		// reopens the details form on that user.
		t.run("press " + U + "users/addUser", "set " + D + "userName bobby", "set " + D + "email bobby@galvedor-mail.net",
				"set " + D + "password1 Bobby-Pass-42", "set " + D + "password2 Bobby-Pass-42", "set " + D + "reinitPassword false",
				"press " + D + "save", "select " + U + "users/users 1", "press " + U + "users/editUser");
	}

	private String[] mails() throws IOException
	{
		// listFiles returns null when the folder is missing; the length check turns that into an
		// empty array. The order of the files is not sorted, so callers compare counts or search
		// with anyMatch.
		File[] files = new File(t.directory, "MailQueue").listFiles((d, n) -> n.endsWith(".eml"));
		String[] texts = new String[files == null ? 0 : files.length];
		for (int i = 0; i < texts.length; i++)
			texts[i] = Files.readString(files[i].toPath());
		return texts;
	}

	@Test
	void refreshListsTheUsersWithTheirLastSignIn()
	{
		String shown = t.run("show " + U + "users/users");
		// (?s) lets the pattern cross lines; the last column is "-" because the administrator has
		// not signed in yet, and the trailing \s* makes this the last row.
		assertTrue(shown.matches("(?s).*0: admin \\| admin@localhost \\| en \\| \\d{4}-[^|]+ \\| -\\s*"), shown);

		signIn(false);
		shown = t.run("press " + U + "users/refresh", "show " + U + "users/users", "show " + U + "users/editUser");
		// After the sign-in the row shows the address typed at sign-in and a date in the last
		// sign-in column.
		assertTrue(shown.matches("(?s).*0: admin \\| admin@galvedor-mail.net \\| en \\| \\d{4}-[^|]+ \\| \\d{4}-.*"), shown);
		// Edit stays disabled until a row is selected.
		assertTrue(shown.contains("users/editUser (action) [disabled]"), shown);
		// The newline right after "(action)" proves that no "[disabled]" marker follows.
		assertTrue(t.run("select " + U + "users/users 0", "show " + U + "users/editUser").contains("users/editUser (action)\n"));
	}

	@Test
	void addedUserIsListedAndSignsInWithItsPassword()
	{
		signIn(false);
		// A new user's form starts with the default group chosen and the users group offered to be
		// added.
		String shown = t.run("press " + U + "users/addUser", "show " + D + "selectedGroups", "show " + D + "groups");
		assertTrue(shown.contains("0: default | Every account"), shown);
		assertTrue(shown.contains("1: users | "), shown);

		shown = t.run("set " + D + "userName bobby", "set " + D + "email bobby@galvedor-mail.net", "set " + D + "password1 Bobby-Pass-42",
				"set " + D + "password2 Bobby-Pass-42", "select " + D + "groups 1", "press " + D + "addGroup", "press " + D + "save",
				"show " + U + "users/users", "select " + U + "users/users 1", "press " + U + "users/editUser", "show " + D + "selectedGroups");
		// The new user is row 1 and shows "-" because it has never signed in.
		assertTrue(shown.matches("(?s).*1: bobby \\| bobby@galvedor-mail.net \\| en \\| \\d{4}-[^|]+ \\| -\n.*"), shown);
		assertTrue(shown.contains("1: users | "), shown);

		// the reset is ticked for a new user: the password works once, then it must be changed
		shown = signInAs("bobby", "Bobby-Pass-42");
		assertTrue(shown.contains("shown: " + S + "change"), shown);
	}

	@Test
	void addFormShowsItsChecksAndATakenNameAddsNobody()
	{
		signIn(false);
		// Each value breaks one check: the name and the first password are too short, the address
		// has no @, and the confirmation differs.
		String shown = t.run("press " + U + "users/addUser", "set " + D + "userName bob", "set " + D + "email bobby",
				"set " + D + "password1 abc", "set " + D + "password2 abcde", "show " + D + "userName", "show " + D + "email",
				"show " + D + "password1", "show " + D + "password2", "show " + D + "save");
		assertTrue(shown.contains("userName = bob error: Must be filled (min 5 characters)"), shown);
		assertTrue(shown.contains("email = bobby error: Must have @"), shown);
		assertTrue(shown.contains("password1 = abc error: Incorrect password (min 5 characters)"), shown);
		assertTrue(shown.contains("password2 = abcde error: Confirmation password doesn't match"), shown);
		assertTrue(shown.contains("save (action) [disabled]"), shown);
		// matching passwords leave the save disabled while the name and address are refused
		assertTrue(t.run("set " + D + "password1 abcde", "show " + D + "save").contains("save (action) [disabled]"));
		// so does moving a group while the fields are empty
		shown = t.run("press " + U + "users/addUser", "select " + D + "groups 0", "press " + D + "addGroup", "show " + D + "save");
		assertTrue(shown.contains("save (action) [disabled]"), shown);

		// Saving under the taken name admin must leave the list unchanged.
		shown = t.run("set " + D + "userName admin", "set " + D + "email other@galvedor-mail.net", "set " + D + "password1 Other-Pass-1",
				"set " + D + "password2 Other-Pass-1", "press " + D + "save", "show " + U + "users/users");
		// Splitting with limit -1 keeps every piece, so one match gives two pieces and the count
		// is 1.
		assertEquals(1, shown.split("admin \\|", -1).length - 1, shown);
		assertFalse(shown.contains("other@"), shown);
	}

	@Test
	void editedGroupsAndDisabledReasonSaveAndTheUserCannotSignIn()
	{
		signIn(false);
		addBobby();
		// The disabled reason and the added group are saved together, and the form is reopened to
		// read them back.
		String shown = t.run("set " + D + "disabledReason left the company", "select " + D + "groups 1", "press " + D + "addGroup",
				"press " + D + "save", "press " + U + "users/editUser", "show " + D + "selectedGroups", "show " + D + "disabledReason");
		// No message means the save needed no question or confirmation.
		assertFalse(shown.contains("message:"), shown);
		assertTrue(shown.contains("1: users | "), shown);
		assertTrue(shown.contains("disabledReason = left the company"), shown);

		// With the disabled reason stored, the user's correct password no longer gives access to
		// ServerAdmin.
		assertTrue(signInAs("bobby", "Bobby-Pass-42").contains("message = Your account has no access to ServerAdmin."));
	}

	@Test
	void emailChangeWaitsForTheAdministratorsPassword() throws IOException
	{
		// The sign-in that is not recent makes the address change ask for confirmation.
		signInEarlier();
		addBobby();
		// The count of mails before the change shows later that a refused confirmation sends
		// nothing.
		int before = mails().length;
		String shown = t.run("set " + D + "email bob2@galvedor-mail.net", "press " + D + "save", "answer 0");
		assertTrue(shown.contains(CONFIRM + "To change another account's email address or password, confirm your sign-in"), shown);

		// A wrong password repeats the confirmation message and clears the field, which then shows
		// its error with an empty value.
		shown = t.run("set " + D + "confirmPassword Wrong-Pass-1", "press " + D + "save", "answer 0", "show " + D + "confirmPassword");
		assertTrue(shown.contains(CONFIRM + "The password is not right."), shown);
		assertTrue(shown.contains("confirmPassword =  error: The password is not right."), shown);
		assertEquals(before, mails().length);

		// The administrator's correct password lets the same save go through without another
		// question.
		shown = t.run("set " + D + "confirmPassword Start-Here-731", "press " + D + "save", "show " + U + "users/users");
		assertTrue(shown.contains("message: User bobby: The email address is changed to \"bob2@galvedor-mail.net\"; it is not verified"), shown);
		assertTrue(shown.contains("1: bobby | bob2@galvedor-mail.net |"), shown);
		assertTrue(Arrays.stream(mails()).anyMatch(m -> m.contains("To: bob2@galvedor-mail.net")));
	}

	@Test
	void passwordIsCheckedThenSetAndWorks() throws IOException
	{
		signIn(false);
		addBobby();
		// The mismatch shows its error; the matching pair is then saved and the answer 0 leads to
		// the message that the password was not changed.
		String shown = t.run("set " + D + "password1 short", "set " + D + "password2 shorter", "show " + D + "password2",
				"set " + D + "password2 short", "press " + D + "save", "answer 0");
		assertTrue(shown.contains("password2 = shorter error: Confirmation password doesn't match"), shown);
		assertTrue(shown.contains("message: User bobby: The password was not changed: "), shown);

		shown = t.run("set " + D + "password1 New-Bobby-77", "set " + D + "password2 New-Bobby-77", "press " + D + "save");
		// The user must change the new password at the next sign-in even though the reset box was
		// left unticked.
		assertTrue(shown.contains("message: User bobby: The password is changed; bobby must change it at the next sign-in."), shown);
		assertTrue(Arrays.stream(mails()).anyMatch(m -> m.contains("To: bobby@galvedor-mail.net") && m.contains("password of your account was changed")));
		assertTrue(signInAs("bobby", "New-Bobby-77").contains("shown: " + S + "change"));
	}

	@Test
	void resetAsksAboutTheUnverifiedAddressThenMailsAWorkingPassword() throws IOException
	{
		signIn(false);
		addBobby();
		int before = mails().length;
		// Both saves ask about the unverified address, and answer 1 declines each time; the
		// address is then set back to the original.
		String shown = t.run("set " + D + "reinitPassword true", "press " + D + "save", "answer 1",
				"set " + D + "email bob2@galvedor-mail.net", "press " + D + "save", "answer 1", "set " + D + "email bobby@galvedor-mail.net");
		assertTrue(shown.contains("message: Reset and mail a new password: User bobby has the email address \"bobby@galvedor-mail.net\", which is NOT verified"), shown);
		// an address changed in the same save is the one the reset mails to
		assertTrue(shown.contains("message: Reset and mail a new password: User bobby has the email address \"bob2@galvedor-mail.net\", which is NOT verified"), shown);
		// Declining both questions leaves the queue as it was.
		assertEquals(before, mails().length);

		// Saving again with the original address and answering 0 performs the reset.
		shown = t.run("press " + D + "save", "answer 0");
		assertTrue(shown.contains("message: User bobby: The password is reset and mailed to \"bobby@galvedor-mail.net\"; bobby must change it"), shown);
		String mail = Arrays.stream(mails()).filter(m -> m.contains("Subject: Your new password")).findFirst().orElseThrow();
		assertTrue(mail.contains("To: bobby@galvedor-mail.net"), mail);
		// The password is the first word after "The new password is:" and its whitespace.
		String password = mail.split("The new password is:\\s+")[1].split("\\s")[0];
		// After the reset the old password is refused like a wrong one.
		assertTrue(signInAs("bobby", "Bobby-Pass-42").contains("password/message = Wrong e-mail address or password."));
		assertTrue(signInAs("bobby", password).contains("shown: " + S + "change"));
	}

	@Test
	void ownAccountKeepsItsCredentialsReadOnlyAndSavesItsGroups()
	{
		signIn(false);
		// Row 0 is the administrator's own account, whose address, password and device sign-out
		// are disabled here.
		String shown = t.run("select " + U + "users/users 0", "press " + U + "users/editUser", "show " + D + "email",
				"show " + D + "password1", "show " + D + "signOutDevices", "show " + D + "confirmPassword");
		assertTrue(shown.contains("email = admin@galvedor-mail.net [disabled] error: Your own email address and password are changed in Sign-in & security"), shown);
		assertTrue(shown.contains("password1 =  [disabled]"), shown);
		assertTrue(shown.contains("signOutDevices (action) [disabled]"), shown);
		// The confirmation field is hidden on the own account.
		assertTrue(shown.contains("confirmPassword =  [hidden]"), shown);

		// Groups of the own account still save, without any message.
		shown = t.run("select " + D + "groups 0", "press " + D + "addGroup", "press " + D + "save", "press " + U + "users/editUser",
				"show " + D + "selectedGroups");
		assertFalse(shown.contains("message:"), shown);
		assertTrue(shown.contains(": users | "), shown);
	}

	@Test
	void deletedUserLeavesTheList()
	{
		signIn(false);
		addBobby();
		// Answer 0 is the Yes of the delete question.
		String shown = t.run("press " + U + "users/deleteUser", "answer 0", "show " + U + "users/users");
		assertTrue(shown.contains("message: Delete user: Should user bobby be deleted? [0] Yes [1] No"), shown);
		assertFalse(shown.contains("bobby |"), shown);
		// A deleted user gets the same message as a wrong password.
		assertTrue(signInAs("bobby", "Bobby-Pass-42").contains("password/message = Wrong e-mail address or password."));
	}

	@Test
	void signOutOfAllDevicesAfterTheConfirmation() throws IOException
	{
		signInEarlier();
		addBobby();
		// Without the confirmation the sign-out question never appears, and answer 0 only meets
		// the confirmation message.
		String shown = t.run("press " + D + "signOutDevices", "answer 0");
		assertTrue(shown.contains(CONFIRM + "To sign another account out of all devices"), shown);
		assertFalse(shown.contains("message: Sign out of all devices"), shown);

		// The administrator's password unlocks the action, and answer 0 then says Yes to the
		// sign-out question.
		shown = t.run("set " + D + "confirmPassword Start-Here-731", "press " + D + "signOutDevices", "answer 0");
		assertTrue(shown.contains("message: Sign out of all devices: User bobby is signed out of every device"), shown);
		// The counts are 0 because the added user never signed in on any device.
		assertTrue(shown.contains("message: User bobby: bobby is signed out of all devices: devices signed out: 0, open sessions ended: 0."), shown);
	}

	@Test
	void resetSignInMethodsRightAfterSigningIn()
	{
		signIn(false);
		addBobby();
		// Right after a fresh sign-in the reset needs no confirmation.
		String shown = t.run("press " + D + "resetSignInMethods", "answer 0");
		assertFalse(shown.contains(CONFIRM), shown);
		assertTrue(shown.contains("message: User bobby: The sign-in methods of bobby are reset: authenticator app none, passkeys deleted: 0,"), shown);
	}

	@Test
	void serverActionSavesTheConfiguration()
	{
		// Deleting the file first shows that only the Yes answer writes it again.
		File config = new File(t.directory, "server-config.properties");
		assertTrue(config.delete());
		// Setting the restart flag makes the server action offer the save; answer 1 declines it.
		String shown = t.run("set ServerAdmin:/vs/dashboard/restart true", "press " + U + "serverAction", "answer 1");
		assertTrue(shown.contains("message: Save configuration: Save server configuration? [0] Yes [1] No"), shown);
		assertFalse(config.exists());
		shown = t.run("press " + U + "serverAction", "answer 0");
		assertTrue(config.exists());
		// After the save the action goes on to the restart message.
		assertTrue(shown.contains("message: Restart Server: "), shown);
	}

	@Test
	void accountMenuOpensSignInsAccountPage()
	{
		signIn(false);
		// The account menu hands the page over to the account screen of SignIn.
		assertTrue(t.run("press " + U + "menu/account").contains("shown: " + S + "account"));
	}
}
