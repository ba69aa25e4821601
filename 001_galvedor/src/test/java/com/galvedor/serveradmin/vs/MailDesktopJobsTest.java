/*
 * Exercises the Mail page through TestStart commands and checks both the shown senders table and
 * the files the page writes. JUnit makes a new instance for each test method, so each test gets
 * its own TestStart in the t field and its own directory. The helpers file, read and abs all work
 * relative to t.directory. Tests lay out queue directories of .eml files, press page actions, and
 * then check the shown senders and orphans. They also read server-config.properties,
 * secrets.properties and the queue directories on disk.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.TestStart;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The jobs of the Mail page, typed as a user does, on queue directories made for each test. */
class MailDesktopJobsTest
{
	private static final String M = "ServerAdmin:/vs/mail/mail/";

	/**
	 * Built once per test instance, so every test starts from a new TestStart.
	 */
	private final TestStart t = new TestStart(false);

	/**
	 * Parent directories are created first, so nested paths like MailQueue/failed/3.eml work. An
	 * existing file is overwritten, and the text is written as UTF-8.
	 */
	private File file(String path, String text) throws IOException
	{
		File f = new File(t.directory, path);
		Files.createDirectories(f.getParentFile().toPath());
		Files.writeString(f.toPath(), text);
		return f;
	}

	private String read(String path) throws IOException
	{
		return Files.readString(new File(t.directory, path).toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * This joins the name to t.directory without resolving it. That is the same form the page
	 * prints in its status messages, so expected messages can be built from it.
	 */
	private String abs(String dir)
	{
		return new File(t.directory, dir).getPath();
	}

	@Test
	void refreshShowsSendersWithTheirWaitingMailAndTheOrphanQueues() throws IOException
	{
		// Both 1.eml and 2.EML count as waiting, so the extension check ignores case. notes.txt
		// and failed/3.eml do not count.
		file("MailQueue/1.eml", "a");
		file("MailQueue/2.EML", "b");
		file("MailQueue/notes.txt", "not a mail");
		file("MailQueue/failed/3.eml", "moved aside, not waiting");
		file("Old/4.eml", "c");
		// A directory whose only content is a failed subdirectory still lists as an orphan queue,
		// with 0 waiting.
		file("OnlyFailed/failed/5.eml", "d");
		file("docs/readme.txt", "no queue");

		String shown = t.run("press " + M + "refreshList", "show " + M + "senders", "show " + M + "orphans");

		// Row columns are: index (starred when selected), name, default flag, host:port, sender,
		// queue directory, waiting count, state.
		assertTrue(shown.contains("* 0: default | yes | localhost:25 | server@localhost | MailQueue | 2 | ready"), shown);
		assertTrue(shown.contains(": Old | 1"), shown);
		assertTrue(shown.contains(": OnlyFailed | 0"), shown);
		assertFalse(shown.contains("docs"), shown);
	}

	@Test
	void eachEditIsCheckedAndSavedAtOnce() throws IOException
	{
		// A port of 70000 and a BCC list with a bare "nobody" show errors and are not written. The
		// configuration keeps port 25.
		String shown = t.run("set " + M + "edit/host mx.example.org", "set " + M + "edit/port 70000",
				"set " + M + "edit/defaultBCCs a@example.org, nobody", "show " + M + "edit");
		assertTrue(shown.contains("edit/port = 70000 error: Erroneous port (1-65535)"), shown);
		assertTrue(shown.contains("error: Erroneous address: nobody"), shown);
		assertTrue(read("server-config.properties").contains("mail.default.port=25\n"));
		assertFalse(read("server-config.properties").contains("nobody"));

		// Valid edits are written at once. The surrounding spaces of the default sender are
		// trimmed, and a blank directory is refused while MailQueue stays in the file.
		shown = t.run("set " + M + "edit/port 587", "set " + M + "edit/defaultBCCs a@example.org, b@example.org",
				"set " + M + "edit/startTLS true", "set " + M + "edit/serverIDCheck true",
				"set " + M + "edit/defaultSender  news@example.org ", "set " + M + "edit/defaultReplyTo help@example.org",
				"set " + M + "edit/userName mailer", "set " + M + "edit/directory  ", "show " + M + "senders",
				"show " + M + "edit/directory");
		assertTrue(shown.contains("* 0: default | yes | mx.example.org:587 | news@example.org | MailQueue | 0 | ready"), shown);
		String config = read("server-config.properties");
		// Each key must sit on a line of its own, hence the appended "\n". Note that the STARTTLS
		// key is upper case.
		for (String line : new String[] {"mail.default.host=mx.example.org", "mail.default.port=587", "mail.default.STARTTLS=true",
				"mail.default.serverIDCheck=true", "mail.default.defaultSender=news@example.org",
				"mail.default.defaultReplyTo=help@example.org", "mail.default.defaultBCCs=a@example.org, b@example.org",
				"mail.default.userName=mailer", "mail.default.directory=MailQueue"})
			assertTrue(config.contains(line + "\n"), line);
		assertTrue(shown.contains("error: A queue directory is required"), shown);
	}

	@Test
	void aTypedPasswordIsStoredAsASecretAndTheFieldEmptied() throws IOException
	{
		// The password goes to secrets.properties only. The field shows empty afterwards, and
		// server-config.properties never holds it.
		String shown = t.run("set " + M + "edit/password s3cret-Pw", "show " + M + "status", "show " + M + "edit/password");

		assertTrue(shown.contains("status = The password of \"default\" is stored in the secrets store."), shown);
		assertTrue(shown.contains("edit/password = \n"), shown);
		assertTrue(read("secrets.properties").contains("mail.default.password=s3cret-Pw"));
		assertFalse(read("server-config.properties").contains("s3cret-Pw"));
	}

	@Test
	void aNewQueueDirectoryTakesTheWaitingMail() throws IOException
	{
		// The attachments directory moves with the mail but is not counted: the status reports 1
		// mail moved.
		file("MailQueue/1.eml", "first");
		file("MailQueue/attachments-1/a.txt", "attached");

		String shown = t.run("set " + M + "edit/directory Queue2", "show " + M + "status", "show " + M + "senders");

		assertTrue(shown.contains("status = 1 mail(s) moved from " + abs("MailQueue") + " to " + abs("Queue2") + "."), shown);
		assertTrue(shown.contains("* 0: default | yes | localhost:25 | server@localhost | Queue2 | 1 | ready"), shown);
		assertEquals("attached", read("Queue2/attachments-1/a.txt"));
		// Once everything has moved, the old queue directory is removed.
		assertFalse(new File(t.directory, "MailQueue").exists());
		assertTrue(read("server-config.properties").contains("mail.default.directory=Queue2\n"));
	}

	@Test
	void aSenderIsAddedThenRenamedWithItsQueue() throws IOException
	{
		// A new sender gets the queue name MailQueue-alerts, but the directory is not created
		// until mail is written. Its unset host, sender and default flag show as "-".
		String shown = t.run("press " + M + "add", "set " + M + "nameDialog/name alerts", "press " + M + "nameDialog/save",
				"show " + M + "status", "show " + M + "senders");
		assertTrue(shown.contains("status = Mail sender \"alerts\" added. Enter its host and sender address below."), shown);
		assertTrue(shown.contains("* 1: alerts | - | - | - | MailQueue-alerts | 0 | ready"), shown);
		assertFalse(new File(t.directory, "MailQueue-alerts").exists());

		file("MailQueue-alerts/1.eml", "waiting");
		// Renaming moves the queue to MailQueue-notify along with its waiting mail, and rewrites
		// the mailSenders list.
		shown = t.run("press " + M + "rename", "show " + M + "nameDialog/title", "set " + M + "nameDialog/name notify",
				"press " + M + "nameDialog/save", "show " + M + "status", "show " + M + "senders");
		assertTrue(shown.contains("title = Rename the mail sender \"alerts\""), shown);
		assertTrue(shown.contains("status = Mail sender \"alerts\" renamed to \"notify\". 1 mail(s) moved from "
				+ abs("MailQueue-alerts") + " to " + abs("MailQueue-notify") + "."), shown);
		assertTrue(shown.contains("* 1: notify | - | - | - | MailQueue-notify | 1 | ready"), shown);
		assertTrue(read("server-config.properties").contains("mailSenders=default,notify\n"));
	}

	@Test
	void theNameDialogRefusesEmptyInvalidTakenAndUnchangedNames()
	{
		t.run("press " + M + "add");
		// Each row is a refused name and its message. Each one also disables the dialog's save
		// action.
		String[][] refused = {
				{"a b", "The name 'a b' has the character ' ' that a name cannot have."},
				{"", "Enter a name."},
				{"9lives", "The name '9lives' must start with a letter."},
				{"default", "The name \"default\" is already a mail sender's (names are case-sensitive)."}};
		for (String[] r : refused)
		{
			String shown = t.run("set " + M + "nameDialog/name " + r[0], "show " + M + "nameDialog");
			assertTrue(shown.contains("errorMessage = " + r[1]), shown);
			assertTrue(shown.contains("nameDialog/save (action) [disabled]"), shown);
		}
		// "Default" differs from "default" only in case, so it is accepted and saved. Renaming it,
		// typing x and then "Default" again gives "unchanged", while x alone would have been fine.
		String shown = t.run("set " + M + "nameDialog/name Default", "press " + M + "nameDialog/save",
				"press " + M + "rename", "set " + M + "nameDialog/name x", "set " + M + "nameDialog/name Default",
				"show " + M + "nameDialog/errorMessage");
		assertTrue(shown.contains("errorMessage = The name is unchanged."), shown);
	}

	@Test
	void anotherSenderBecomesTheDefault() throws IOException
	{
		// The sender just added is the selected row, so makeDefault moves the default flag to it.
		// The action is then disabled for it.
		String shown = t.run("press " + M + "add", "set " + M + "nameDialog/name second", "press " + M + "nameDialog/save",
				"press " + M + "makeDefault", "show " + M + "senders", "show " + M + "status", "show " + M + "makeDefault");

		assertTrue(shown.contains("0: default | - |"), shown);
		assertTrue(shown.contains("* 1: second | yes |"), shown);
		assertTrue(shown.contains("status = \"second\" is the default mail sender now."), shown);
		assertTrue(shown.contains("makeDefault (action) [disabled]"), shown);
		assertTrue(read("server-config.properties").contains("mail.second.default=true\n"));
	}

	@Test
	void aRemovedSendersMailMovesToTheDefaultOrIsDeleted() throws IOException
	{
		file("MailQueue/1.eml", "default's");
		t.run("press " + M + "add", "set " + M + "nameDialog/name a", "press " + M + "nameDialog/save");
		file("MailQueue-a/1.eml", "a's");
		// With waiting mail, removing asks three ways. Answer 0 moves the mail into the default
		// queue, where it becomes 2.eml because 1.eml is taken.
		String shown = t.run("press " + M + "remove", "answer 0", "show " + M + "status", "show " + M + "senders");
		assertTrue(shown.contains("message: Remove mail sender: The mail sender \"a\" has 1 mail(s) waiting in " + abs("MailQueue-a")
				+ ". Move them to the queue of the default sender \"default\" (" + abs("MailQueue") + "), or delete them?"
				+ " [0] Move to default [1] Delete the mail [2] Cancel"), shown);
		assertTrue(shown.contains("status = Mail sender \"a\" removed. 1 mail(s) moved from " + abs("MailQueue-a") + " to " + abs("MailQueue") + "."), shown);
		assertTrue(shown.contains("* 0: default | yes | localhost:25 | server@localhost | MailQueue | 2 | ready"), shown);
		assertEquals("a's", read("MailQueue/2.eml"));

		t.run("press " + M + "add", "set " + M + "nameDialog/name b", "press " + M + "nameDialog/save");
		file("MailQueue-b/1.eml", "b's");
		// Answer 1 deletes the waiting mail and the queue directory.
		shown = t.run("press " + M + "remove", "answer 1", "show " + M + "status");
		assertTrue(shown.contains("status = Mail sender \"b\" removed. 1 mail(s) deleted from " + abs("MailQueue-b") + ". The directory is removed."), shown);
		assertFalse(new File(t.directory, "MailQueue-b").exists());

		t.run("press " + M + "add", "set " + M + "nameDialog/name c", "press " + M + "nameDialog/save");
		// A sender with no queue on disk gets a plain yes/no question.
		shown = t.run("press " + M + "remove", "answer 0", "show " + M + "status", "show " + M + "senders");
		assertTrue(shown.contains("message: Remove mail sender: Remove the mail sender \"c\"? [0] Yes [1] No"), shown);
		assertTrue(shown.contains("status = Mail sender \"c\" removed.\n"), shown);
		assertFalse(shown.contains("1: "), shown);
		assertTrue(read("server-config.properties").contains("mailSenders=default\n"));
	}

	@Test
	void aTestMailIsWrittenToTheSendersQueue() throws IOException
	{
		// A bad address fails validation, so no mail is written and MailQueue is not even created.
		String shown = t.run("set " + M + "edit/testTo not-an-address", "press " + M + "edit/testMail", "show " + M + "edit/testTo",
				"show " + M + "edit/testStatus");
		assertTrue(shown.contains("testTo = not-an-address error: Erroneous address: not-an-address"), shown);
		assertTrue(shown.contains("testStatus = Enter the recipient's address first."), shown);
		assertFalse(new File(t.directory, "MailQueue").exists());

		// The test mail lands as 1.eml in the sender's queue. refreshList is pressed so the
		// waiting count shows it.
		shown = t.run("set " + M + "edit/testTo someone@example.org", "press " + M + "edit/testMail", "show " + M + "edit/testStatus",
				"press " + M + "refreshList", "show " + M + "senders");
		assertTrue(shown.contains("testStatus = Sent to someone@example.org through \"default\"."), shown);
		assertTrue(shown.contains("* 0: default | yes | localhost:25 | server@localhost | MailQueue | 1 | ready"), shown);
		String mail = read("MailQueue/1.eml");
		assertTrue(mail.contains("To: someone@example.org"), mail);
		assertTrue(mail.contains("From: server@localhost"), mail);
		assertTrue(mail.contains("through the mail sender \"default\""), mail);
	}

	@Test
	void anOrphanQueueMovesIntoTheDefaultQueueAndEveryMailKeepsAnIndexOfItsOwn() throws IOException
	{
		file("MailQueue/1.eml", "kept");
		// attachments-2 marks index 2 as in use even though there is no 2.eml, so moved mail must
		// skip 2.
		file("MailQueue/attachments-2/x.txt", "an index in use");
		file("Old/1.eml", "old 1");
		file("Old/attachments-1/a.txt", "attached to old 1");
		file("Old/3.eml", "old 3");
		file("Old/failed/9.eml", "old failed");

		// Orphan row 0 is Old. Its failed mail also moves into MailQueue/failed but is not counted
		// among the 2 moved.
		String shown = t.run("press " + M + "refreshList", "select " + M + "orphans 0", "press " + M + "orphanMoveTo",
				"show " + M + "status", "show " + M + "orphans");

		assertTrue(shown.contains("status = 2 mail(s) moved from " + abs("Old") + " to " + abs("MailQueue") + "."), shown);
		assertFalse(shown.contains("Old |"), shown);
		assertFalse(new File(t.directory, "Old").exists());
		assertEquals("kept", read("MailQueue/1.eml"));
		assertEquals("old failed", read("MailQueue/failed/9.eml"));
		String[] mails = new File(t.directory, "MailQueue").list((d, n) -> n.endsWith(".eml"));
		Arrays.sort(mails);
		// 1.eml is kept, 2 is skipped, and Old's two mails take 3 and 4.
		assertEquals("[1.eml, 3.eml, 4.eml]", Arrays.toString(mails));
		// The order the two mails are numbered in is not fixed. This finds which number old 1 got,
		// so the check can confirm its attachments directory was renamed with it.
		String old1 = read("MailQueue/3.eml").equals("old 1") ? "3" : "4";
		assertEquals("old 1", read("MailQueue/" + old1 + ".eml"));
		assertEquals("attached to old 1", read("MailQueue/attachments-" + old1 + "/a.txt"));
	}

	@Test
	void aFailedMailWhoseNameIsTakenInTheTargetStaysWhereItIs() throws IOException
	{
		// MailQueue/failed/9.eml already exists, so Old's failed 9.eml cannot move. Both files
		// keep their text and the status counts it as not moved.
		file("MailQueue/failed/9.eml", "kept failed");
		file("Old/1.eml", "old 1");
		file("Old/failed/9.eml", "old failed");

		String shown = t.run("press " + M + "refreshList", "select " + M + "orphans 0", "press " + M + "orphanMoveTo", "show " + M + "status");

		assertTrue(shown.contains("status = 1 mail(s) moved from " + abs("Old") + " to " + abs("MailQueue") + ". 1 could not be moved"), shown);
		assertEquals("kept failed", read("MailQueue/failed/9.eml"));
		assertEquals("old failed", read("Old/failed/9.eml"));
	}

	@Test
	void anOrphanQueueIsDeletedAndOtherFilesKeepItsDirectory() throws IOException
	{
		file("Old/1.eml", "a");
		// The attachments and failed mail are deleted with the queue, but only 1.eml is counted as
		// waiting. notes.txt is not part of the queue and keeps the directory.
		file("Old/attachments-1/a.txt", "b");
		file("Old/failed/2.eml", "c");
		file("Old/notes.txt", "not a part of the queue");

		String shown = t.run("press " + M + "refreshList", "select " + M + "orphans 0", "press " + M + "orphanDelete", "answer 0",
				"show " + M + "status");

		assertTrue(shown.contains("message: Delete queue directory: Delete the directory " + abs("Old") + " and the 1 mail(s) waiting in it? [0] Yes [1] No"), shown);
		assertTrue(shown.contains("status = 1 mail(s) deleted from " + abs("Old") + ". The directory is kept: it is not empty."), shown);
		assertEquals("[notes.txt]", Arrays.toString(new File(t.directory, "Old").list()));
	}

	@Test
	void accountOpensTheSignedInUsersAccount()
	{
		// Signs in as admin first, so the Mail menu's account entry shows the account view.
		String shown = t.run("set SignIn:/vs/signin/userPass/user admin", "set SignIn:/vs/signin/userPass/password Start-Here-731",
				"press SignIn:/vs/signin/userPass/signIn", "press ServerAdmin:/vs/mail/menu/account");

		assertTrue(shown.contains("shown: SignIn:/vs/signin/account"), shown);
	}
}
