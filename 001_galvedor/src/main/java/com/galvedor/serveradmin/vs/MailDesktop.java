package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.MailProps;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.IVSTableRowSelectionListener;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableRowSelection;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.IAuthenticatedUser;

import jakarta.mail.MessagingException;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * ServerAdmin's Mail page: the mail senders of the server settings
 * (MailProps: host, sender address, common BCCs, a password stored in the
 * secrets store), the queue directories that hold their mail, and the queue
 * directories that belong to no sender.
 *
 * The configuration file is saved on every edit.
 *
 */
@VS(ref="ServerAdmin:/vs/mail")
public class MailDesktop implements IVSTableRowSelectionListener
{
  /**
   * The prefix of the queue directory a new sender gets. renameSender moves only a directory named
   * with it.
   */
  static final String QUEUE_PREFIX = "MailQueue-";

  static final String TEST_SUBJECT = "iiziServer test mail";

  private final ServerShell server;
  private IAppSessionGyro appGyro; //Set when the page is created.

  private VSGroup mailGroup;
  private VSTable senders;
  private VSTable orphans;

  private VSAction rename;
  private VSAction makeDefault;
  private VSAction remove;
  private VSAction testMail;

  private VSAction nameSave;
  private VSAction orphanMoveTo;
  private VSAction orphanDelete;

  private VSField status;

  //Edit panel
  private VSField editName;
  private VSField host;
  private VSField port;
  private VSField startTLS;
  private VSField serverIDCheck;
  private VSField defaultSender;
  private VSField defaultReplyTo;
  private VSField defaultBCCs;
  private VSField directory;
  private VSField userName;
  private VSField password;
  private VSField testTo;
  private VSField testStatus;

  //Name dialog: adding a new sender (renaming is null) or renaming one
  private VSField nameTitle;
  private VSField nameField;
  private VSField nameError;

  private final List<String> names = new ArrayList<String>(); //The names in the sender table rows
  private final List<File> orphanDirs = new ArrayList<File>(); //The directories in the orphan table rows

  private String selected; //The configured sender that is shown in the edit panel, the name as string
  private String renaming; //The name that is being renamed, null when a new sender is added in the name dialog

  private boolean refreshing; //The edit panel is being filled, no user edits must be processed

  public MailDesktop()
  {
    server = ServerShell.getInstance();
  }

  @OnVSCreate(name="mail")
  public void onMailCreate(VSCreateEvent aEvent) throws PropException
  {
    VirtualSpace vs = aEvent.getVirtualSpace();
    appGyro = aEvent.getAppSessionGyro();

    mailGroup = vs.getGroup("mail");

    senders   = vs.getTable("mail/senders");
    orphans   = vs.getTable("mail/orphans");

    rename      = vs.getAction("mail/rename");
    makeDefault = vs.getAction("mail/makeDefault");
    remove      = vs.getAction("mail/remove");

    status = vs.getField("mail/status");

    editName         = vs.getField("mail/edit/name");
    host             = vs.getField("mail/edit/host");
    port             = vs.getField("mail/edit/port");
    startTLS         = vs.getField("mail/edit/startTLS");
    serverIDCheck    = vs.getField("mail/edit/serverIDCheck");
    defaultSender    = vs.getField("mail/edit/defaultSender");
    defaultReplyTo   = vs.getField("mail/edit/defaultReplyTo");
    defaultBCCs      = vs.getField("mail/edit/defaultBCCs");
    directory        = vs.getField("mail/edit/directory");
    userName         = vs.getField("mail/edit/userName");
    password         = vs.getField("mail/edit/password");
    testTo           = vs.getField("mail/edit/testTo");
    testStatus       = vs.getField("mail/edit/testStatus");
    testMail         = vs.getAction("mail/edit/testMail");

    nameTitle        = vs.getField("mail/nameDialog/title");
    nameField        = vs.getField("mail/nameDialog/name");
    nameError        = vs.getField("mail/nameDialog/errorMessage");
    nameSave         = vs.getAction("mail/nameDialog/save");

    orphanMoveTo     = vs.getAction("mail/orphanMoveTo");
    orphanDelete     = vs.getAction("mail/orphanDelete");

    senders.addListener(this);
    orphans.addListener(this);

    refreshSenders();
  }

  public void onRowSelection(VSTableRowSelection aSelection)
  {
    if (refreshing)
    {
      return; //The selections caused by repainting are not user actions
    }

    try
    {
      // Only the two tables register this listener, so any other table is the orphan table.
      if (aSelection.getTable() == senders)
      {
        int inx = senders.getSelectedIndex();

        // The bounds check leaves nothing selected for an index that names does not have, such as
        // -1 for a cleared selection.
        selected = inx >= 0 && inx < names.size() ? names.get(inx) : null;

        refreshing = true; //The edit panel is filled, the onEditChange() of the edit fields must not be processed

        try
        {
          refreshEdit();
        }
        finally
        {
          refreshing = false;
        }
      }
      else
      {
        updateOrphanActions();
      }
    }
    catch (PropException e)
    {
      ILog.WARNING(getClass(), "The Mail page could not show the selected sender: " + e.getMessage());
    }
  }

  /**
   * Fills the sender table and the edit panel from the settings and the
   * orphan table from the directories of the server.
   */
  private void refreshSenders() throws PropException
  {
    // While refreshing is set, the row selections made by setSelection and the values set in the
    // edit panel are not processed by onRowSelection and onEditChange. The finally clears the flag
    // even when a fill fails.
    refreshing = true;
    try
    {
      ServerSettings settings = server.getServerSettings();
      MailProps[] all = (MailProps[])settings.getProps(MailProps.class);
      MailProps def = MailProps.findDefaultSender(all);

      // names and the table rows are rebuilt together, because the row index of a selection is
      // used as the index in names.
      names.clear();
      senders.clear();

      for (MailProps mp : all)
      {
        String name = mp.getPropName();
        names.add(name);

        String h = mp.getString("host");
        IntProp p = (IntProp)mp.getProp("port", IntProp.class);
        // The port shown is 25 when the sender has no port setting, and "-" is shown when there is
        // no host. Example: host "mx1" without a port shows "mx1:25".
        String hostPort = (h != null && !h.isEmpty())? h + ":" + (p != null? p.getInt() : 25) : "-";

        senders.addRow(new Value[] {
          new Value(name),
          new Value(mp == def? "yes" : "-"),
          new Value(hostPort),
          new Value(orDash(mp.getString("defaultSender"))),
          new Value(orDash(mp.getString("directory"))),
          new Value(countMails(queueDirectory(mp))),
          new Value(stateOf(name, mp))
        });
      }

      // The previous selection is kept when that sender still exists. Otherwise the default sender
      // is selected, and otherwise no row (-1) is selected and the edit panel is emptied.
      int inx = selected != null? names.indexOf(selected) : -1;

      if (inx < 0 && def != null)
      {
        inx = names.indexOf(def.getPropName());
      }

      selected = inx >= 0? names.get(inx) : null;

      senders.setSelection(inx);

      refreshEdit();

      refreshOrphans(all);
    }
    finally
    {
      refreshing = false;
    }
  }

  /**
   * The state of a sender for the table: ready, disposed, or why its mail
   * sender could not be had.
   */
  private String stateOf(String aName, MailProps aMP)
  {
    try
    {
      // A sender that has not been built yet is built through the server, so a build error shows
      // in the table as "failed: " followed by its message.
      MailSender ms = aMP.getMailSender();

      if (ms == null)
      {
        ms = server.getMailSender(aName);
      }

      return ms.isDisposed()? "disposed" : "ready";
    }
    catch (Exception e)
    {
      return "failed: " + e.getMessage();
    }
  }

  /**
   * Fills the edit panel from the selected sender. The password is never
   * filled in, the field is always left empty.
   */
  private void refreshEdit() throws PropException
  {
    MailProps mp = selected != null? sender(selected) : null;
    boolean has = mp != null;
    MailProps def = MailProps.findDefaultSender((MailProps[])server.getServerSettings().getProps(MailProps.class));
    boolean isDefault = has && mp == def;
    IntProp p = has? (IntProp)mp.getProp("port", IntProp.class) : null;

    editName        .set_String(has? selected : null);
    host            .set_String(has? mp.getString("host") : null);
    port            .set_Integer(p != null? p.getInt() : null);
    startTLS        .set_Boolean(has && mp.getBool("STARTTLS"));
    serverIDCheck   .set_Boolean(has && mp.getBool("serverIDCheck"));
    defaultSender   .set_String(has? mp.getString("defaultSender") : null);
    defaultReplyTo  .set_String(has? mp.getString("defaultReplyTo") : null);
    defaultBCCs     .set_String(has? mp.getString("defaultBCCs") : null);
    directory       .set_String(has? mp.getString("directory") : null);
    userName        .set_String(has? mp.getString("userName") : null);
    password        .set_String(null);
    testStatus      .set_String(null);
    // An address that is already typed is kept across refills. Only an empty field gets the
    // administrator's own address.
    if (trimmed(testTo) == null)
    {
      testTo.set_String(adminEmail());
    }

    //The edits need a selected sender; the default sender cannot be renamed, removed or made the default again
    for (VSField f : new VSField[] {host, port, startTLS, serverIDCheck, defaultSender, defaultReplyTo, defaultBCCs, directory, userName, password, testTo})
    {
      f.setEnabled(has);
    }
    testMail.setEnabled(has);
    rename.setEnabled(has && !isDefault);
    remove.setEnabled(has && !isDefault);
    makeDefault.setEnabled(has && !isDefault);
  }

  /**
   * Fills the orphan table with the directories in the server's current
   * directory that look like mail queues but are not the queue directory of
   * any configured sender.
   */
  private void refreshOrphans(MailProps[] aAll) throws PropException
  {
    // Paths are compared in canonical form, so the settings "MailQueue-x" and "./MailQueue-x"
    // match the same directory.
    Set<String> configured = new HashSet<String>();

    for (MailProps mp : aAll)
    {
      File d = queueDirectory(mp);

      if (d != null)
      {
        configured.add(canonical(d));
      }
    }

    orphanDirs.clear();
    orphans.clear();

    // Only the top level of the current directory is searched. listFiles gives null when the
    // directory cannot be read, and the table is then left empty.
    File[] dirs = server.getCurrentDirectory().listFiles();

    if (dirs != null)
    {
      for (File d : dirs)
      {
        if (d.isDirectory() && !configured.contains(canonical(d)) && looksLikeQueue(d))
        {
          orphanDirs.add(d);
          orphans.addRow(new Value[] {
            new Value(d.getName()),
            new Value(countMails(d))
          });
        }
      }
    }

    // The rows are rebuilt, so an old selection index would point at another directory.
    orphans.setSelection(-1);

    updateOrphanActions();
  }

  /**
   * The "Move to default" can only move the mail to the queue of the default
   * sender, so a default sender must exist.
   */
  private void updateOrphanActions()
  {
    int inx = orphans.getSelectedIndex();
    // The bounds check stops a selection that outlived a refill from enabling the actions.
    boolean has = inx >= 0 && inx < orphanDirs.size();

    orphanMoveTo.setEnabled(has && MailProps.findDefaultSender((MailProps[])server.getServerSettings().getProps(MailProps.class)) != null);
    orphanDelete.setEnabled(has);
  }

  /**
   * Re-fills the tables and logs, for every sender, how many mails wait in
   * its queue directory.
   */
  @OnVSAction(name="mail/refreshList")
  public void onRefresh(VSActionEvent aEvent) throws PropException
  {
    refreshSenders();

    StringBuilder sb = new StringBuilder("Mail page refreshed from ServerAdmin:");

    for (MailProps mp : (MailProps[])server.getServerSettings().getProps(MailProps.class))
    {
      File dir = queueDirectory(mp);

      sb.append(" \"").append(mp.getPropName()).append("\" waiting=").append(countMails(dir)).append(" in ").append(dir != null? dir.getPath() : "-").append(';');
    }

    ILog.INFO(getClass(), sb.toString());
  }

  /**
   * One of the settings of the selected sender is changed: it is checked,
   * flushed to the configuration file and the sender is configured again.
   */
  @OnVSChanges( {
    @OnVSChange(name="mail/edit/host"),
    @OnVSChange(name="mail/edit/port"),
    @OnVSChange(name="mail/edit/startTLS"),
    @OnVSChange(name="mail/edit/serverIDCheck"),
    @OnVSChange(name="mail/edit/defaultSender"),
    @OnVSChange(name="mail/edit/defaultReplyTo"),
    @OnVSChange(name="mail/edit/defaultBCCs"),
    @OnVSChange(name="mail/edit/directory"),
    @OnVSChange(name="mail/edit/userName"),
    @OnVSChange(name="mail/edit/password")
  })
  public void onEditChange(VSChangeEvent aEvent) throws PropException
  {
    if (refreshing || selected == null)
    {
      return;
    }

    boolean valid = true;

    // The checks are combined with &= rather than &&, so every field gets its error message in one
    // pass.
    valid &= checkRange(port, 1, 65535, "Erroneous port (1-65535)");
    valid &= checkAddresses(defaultSender, false);
    valid &= checkAddresses(defaultReplyTo, false);
    valid &= checkAddresses(defaultBCCs, true);
    // An empty directory is refused rather than removed, because applyEdit moves the queue only
    // when a directory is given.
    if (trimmed(directory) == null)
    {
      directory.setErrorMessage("A queue directory is required: the sender cannot be built without one");
      valid = false;
    }
    else
    {
      directory.setErrorMessage(null);
    }
    if (!valid)
    {
      return;
    }

    // The sender is looked up again by name. When it is gone, nothing is changed.
    MailProps mp = sender(selected);

    if (mp == null)
    {
      return;
    }

    String said = applyEdit(mp);

    flush();

    mp.resetInstance(); //Configures the sender from the new settings when it is needed next time
    refreshSenders();

    if (said != null)
    {
      status.set_String(said);
    }
  }

  /**
   * Sets the edited values to the MailProps, stores a typed password as a
   * secret PasswordProp and moves the queue when the directory changes.
   * Returns what is to be shown about the password and the queue move, or
   * null when there is nothing to say.
   */
  private String applyEdit(MailProps aMP) throws PropException
  {
    String said = null;

    setOrRemove(aMP, "host", trimmed(host));
    if (!port.isNull())
    {
      aMP.setInt("port", port.get_Integer());
    }
    else
    {
      aMP.removeProp("port");
    }
    aMP.setBool("STARTTLS", Boolean.TRUE.equals(startTLS.get_Boolean()));
    aMP.setBool("serverIDCheck", Boolean.TRUE.equals(serverIDCheck.get_Boolean()));
    setOrRemove(aMP, "defaultSender", trimmed(defaultSender));
    setOrRemove(aMP, "defaultReplyTo", trimmed(defaultReplyTo));
    setOrRemove(aMP, "defaultBCCs", trimmed(defaultBCCs));
    setOrRemove(aMP, "userName", trimmed(userName));

    String pw = password.get_String(); //The password is stored only when it is typed

    // An empty field leaves the stored password as it is, since the field is always emptied when
    // it is shown.
    if (pw != null && !pw.isEmpty())
    {
      // Without a secrets context the typed password is not kept at all. Only the message reports
      // it.
      if (server.getServerSettings().getSecretsContext() == null)
      {
        said = "The password was not stored: the configuration has no secrets context ($secretsContext). Set it in the Designer, or store the password with the secrets tool.";
      }
      else
      {
        PasswordProp pp = (PasswordProp)aMP.getProp("password", PasswordProp.class);

        // The PasswordProp is created on the first typed password and reused afterwards.
        if (pp == null)
        {
          pp = new PasswordProp(Atom.get("password"));
          aMP.addProp(pp);
        }

        pp.setPropValue(pw);
        pp.setPropSecret(true); //The password is kept as a secret
        said = "The password of \"" + aMP.getPropName() + "\" is stored in the secrets store.";
      }

      //The password is not shown: the field is emptied after the event has been processed
      if (appGyro != null)
      {
        appGyro.post(() ->
        {
          try
          {
            password.set_String(null);
          }
          catch (PropException e)
          {
            ILog.WARNING(getClass(), "The Mail page's password field could not be emptied: " + e.getMessage());
          }
        });
      }
    }

    String oldDir = aMP.getString("directory");
    String newDir = trimmed(directory);

    // An unchanged directory moves nothing. moveQueue does not throw, so the new setting is stored
    // whatever the move managed to do.
    if (newDir != null && !newDir.equals(oldDir))
    {
      aMP.resetInstance(); //The old queue is not in use when its contents are moved
      // With no old directory there is no queue to move, and only the setting changes.
      File from = oldDir != null && !oldDir.isEmpty()? resolve(oldDir) : null;
      String moved = moveQueue(from, resolve(newDir), "the queue directory of \"" + aMP.getPropName() + "\" changed");
      aMP.setString("directory", newDir);
      // Both messages are kept when a password and a directory change in the same event.
      said = said == null? moved : said + " " + moved;
    }

    return said;
  }

  @OnVSAction(name="mail/add")
  public void onAdd(VSActionEvent aEvent) throws PropException
  {
    renaming = null;
    openNameDialog("New mail sender", "");
  }

  @OnVSAction(name="mail/rename")
  public void onRename(VSActionEvent aEvent) throws PropException
  {
    MailProps mp = selected != null? sender(selected) : null;
    if (mp == null)
    {
      return;
    }

    if (isDefault(mp))
    {
      status.set_String("The default mail sender \"" + selected + "\" cannot be renamed. Make another sender the default first.");
      return;
    }

    renaming = selected;
    openNameDialog("Rename the mail sender \"" + selected + "\"", selected);
  }

  private void openNameDialog(String aTitle, String aName) throws PropException
  {
    nameTitle.set_String(aTitle);
    nameField.set_String(aName);
    nameField.clearMessage();
    nameError.set_String("");
    nameSave.setEnabled(false);
    nameField.requestFocus();
  }

  @OnVSChange(name="mail/nameDialog/name")
  public void onNameChange(VSChangeEvent aEvent) throws PropException
  {
    String refusal = nameRefusal(trimmedOrEmpty(nameField));

    nameError.set_String(refusal != null? refusal : "");
    nameSave.setEnabled(refusal == null);
  }

  /**
   * An explanation of what is wrong with the given name, or null when it can
   * be used: Atom's name rules apply, the name is not the name of the
   * renamed sender and a sender with the same name does not exist already
   * (names are case-sensitive).
   */
  private String nameRefusal(String aName)
  {
    if (aName.isEmpty())
    {
      return "Enter a name.";
    }

    String err = Atom.validateName(aName, false);
    if (err != null)
    {
      return "The name " + err + ".";
    }

    if (aName.equals(renaming))
    {
      return "The name is unchanged.";
    }

    for (MailProps mp : (MailProps[])server.getServerSettings().getProps(MailProps.class))
    {
      if (mp.getPropName().equals(aName))
      {
        return "The name \"" + aName + "\" is already a mail sender's (names are case-sensitive).";
      }
    }

    return null;
  }

  @OnVSAction(name="mail/nameDialog/save")
  public void onNameSave(VSActionEvent aEvent) throws PropException
  {
    String name = trimmedOrEmpty(nameField);
    // The name is checked again because the settings may have changed since the check made on the
    // last keystroke.
    String refusal = nameRefusal(name);
    if (refusal != null)
    {
      nameError.set_String(refusal);
      return;
    }

    String said;

    if (renaming == null)
    {
      said = addSender(name);
    }
    else
    {
      said = renameSender(renaming, name);
    }

    // Set before the refill, so the new or renamed sender is the selected row.
    selected = name;

    mailGroup.requestFocusEx(); //Closes the modal dialog and focuses the Mail page

    refreshSenders();

    status.set_String(said);
  }

  /**
   * Adds a new mail sender with the queue directory MailQueue-<name> and
   * registers it in the settings. The new sender is not made the default
   * sender when other senders exist. The configuration file is saved right
   * away.
   *
   * @return The message shown to the administrator
   */
  private String addSender(String aName) throws PropException
  {
    ServerSettings settings = server.getServerSettings();

    MailProps mp = new MailProps(Atom.get(aName));
    // Example: the name "alerts" gives the directory "MailQueue-alerts", relative to the server's
    // current directory.
    mp.setString("directory", QUEUE_PREFIX + aName);

    // The new sender is marked as not the default only when other senders exist. The first sender
    // keeps the flag that a new MailProps has.
    if (((MailProps[])settings.getProps(MailProps.class)).length > 0)
    {
      mp.setDefaultSender(false);
    }

    settings.addProp(mp);

    flush();

    ILog.INFO(getClass(), "Mail sender \"" + aName + "\" added from ServerAdmin, queue directory " + QUEUE_PREFIX + aName);

    return "Mail sender \"" + aName + "\" added. Enter its host and sender address below.";
  }

  /**
   * Renames a mail sender and moves its MailQueue-<name> directory along
   * with it, so that the mail that have not been sent are not left behind.
   * A directory with a custom name is not touched.
   *
   * @return The message shown to the administrator
   */
  private String renameSender(String aOldName, String aNewName) throws PropException
  {
    MailProps mp = sender(aOldName);

    if (mp == null)
    {
      return "The mail sender \"" + aOldName + "\" is gone.";
    }

    // Checked again here because onRename checked the default sender when the dialog opened, and
    // the default may have changed before Save.
    if (isDefault(mp))
    {
      return "The default mail sender \"" + aOldName + "\" cannot be renamed. Make another sender the default first.";
    }

    mp.resetInstance(); //The old queue is not in use while it is moved
    mp.renameProp(Atom.get(aNewName));

    String said = "Mail sender \"" + aOldName + "\" renamed to \"" + aNewName + "\".";

    String dir = mp.getString("directory");

    // Only the generated directory name follows the rename. "MailQueue-alerts" becomes
    // "MailQueue-notify" when "alerts" is renamed to "notify"; any other directory setting stays
    // as it is.
    if ((QUEUE_PREFIX + aOldName).equals(dir))
    {
      said += " " + moveQueue(resolve(dir), resolve(QUEUE_PREFIX + aNewName), "the mail sender was renamed");
      mp.setString("directory", QUEUE_PREFIX + aNewName);
    }

    flush();

    ILog.INFO(getClass(), "Mail sender \"" + aOldName + "\" renamed to \"" + aNewName + "\" from ServerAdmin");

    return said;
  }

  /**
   * Switches the default sender of the server over to the selected sender.
   */
  @OnVSAction(name="mail/makeDefault")
  public void onMakeDefault(VSActionEvent aEvent) throws PropException
  {
    MailProps mp = selected != null? sender(selected) : null;
    if (mp == null)
    {
      return;
    }

    ServerSettings settings = server.getServerSettings();
    MailProps[] all = (MailProps[])settings.getProps(MailProps.class);
    MailProps was = MailProps.findDefaultSender(all);

    if (was == mp)
    {
      status.set_String("\"" + selected + "\" is the default mail sender already.");
      return;
    }

    // Every sender's flag is set, so afterwards exactly the selected one is the default.
    for (MailProps o : all)
    {
      o.setDefaultSender(o == mp);
    }

    if (was != null)
    {
      was.resetInstance(); //Not the default any more
    }
    mp.resetInstance(); //This is the default now, the sender is configured again when it is needed

    flush();

    ILog.INFO(getClass(), "Mail sender \"" + selected + "\" is the default mail sender now (from ServerAdmin)" + (was != null? ", was \"" + was.getPropName() + "\"" : ""));

    refreshSenders();

    status.set_String("\"" + selected + "\" is the default mail sender now.");
  }

  /**
   * Removes the selected sender after asking whether its waiting mail are
   * moved to the default sender's queue or deleted.
   */
  @OnVSAction(name="mail/remove")
  public void onRemove(VSActionEvent aEvent) throws PropException
  {
    MailProps mp = selected != null? sender(selected) : null;
    if (mp == null)
    {
      return;
    }

    final String name = selected;

    if (isDefault(mp))
    {
      status.set_String("The default mail sender \"" + name + "\" cannot be removed. Make another sender the default first.");
      return;
    }

    // The queue directory and the count are taken when the question is asked. The answer is
    // processed later, in the message box callback.
    File dir = queueDirectory(mp);
    final int waiting = countMails(dir);

    IAppSessionGyro gyro = aEvent.getAppSessionGyro();

    if (waiting > 0)
    {
      final MailProps def = MailProps.findDefaultSender((MailProps[])server.getServerSettings().getProps(MailProps.class));
      String defName = def != null? def.getPropName() : null;
      File defDir = def != null? queueDirectory(def) : null;

      // defDir is null both when there is no default sender and when the default sender has no
      // queue directory. In both cases only deleting is offered.
      if (defDir == null)
      {
        // Button 0 is the first label. Cancel (index 1) does nothing.
        gyro.messageBox((aButton) ->
        {
          if (aButton == 0) //"Delete the mail"
          {
            mp.resetInstance(); //The sender is removed, its queue is not in use
            removeSender(name, deleteQueue(dir, "the mail sender \"" + name + "\" was removed"));
          }
        },
        2, "Remove mail sender",
        "The mail sender \"" + name + "\" has " + waiting + " mail(s) waiting in " + dir.getPath() +
          ", and no default sender can take them. Delete the " + waiting + " mail(s) and remove the sender?",
        new String[] { "Delete the mail", "Cancel" });
      }
      else
      {
        // The button indexes follow the labels: 0 moves, 1 deletes, and 2 (Cancel) does nothing.
        gyro.messageBox((aButton) ->
        {
          if (aButton == 0) //"Move to ..."
          {
            mp.resetInstance();
            String said = moveQueue(dir, defDir, "the mail sender \"" + name + "\" was removed");
            def.resetInstance(); //Get its queue directory in use next time
            removeSender(name, said);
          }
          else if (aButton == 1) //"Delete the mail"
          {
            mp.resetInstance();
            removeSender(name, deleteQueue(dir, "the mail sender \"" + name + "\" was removed"));
          }
        },
        2, "Remove mail sender",
        "The mail sender \"" + name + "\" has " + waiting + " mail(s) waiting in " + dir.getPath() +
          ". Move them to the queue of the default sender \"" + defName + "\" (" + defDir.getPath() + "), or delete them?",
        new String[] { "Move to " + defName, "Delete the mail", "Cancel" });
      }
    }
    else
    {
      // Nothing is waiting, so the queue is not touched. removeSender still removes an empty queue
      // directory.
      gyro.messageBox((aButton) ->
      {
        if (aButton == 0)
        {
          removeSender(name, null);
        }
      },
      2, "Remove mail sender",
      "Remove the mail sender \"" + name + "\"?",
      new String[] { "Yes", "No" });
    }
  }

  /**
   * Removes the named sender from the settings and saves the configuration
   * file right away. An empty queue directory is removed too, so that there
   * is one orphan less for the Administrator to delete.
   *
   * @param aSaid What the queue handling of the removal said, to the status line
   */
  private void removeSender(String aName, String aSaid)
  {
    try
    {
      // The sender is looked up by name again because the callback runs after the question. When
      // it is gone, nothing happens.
      MailProps mp = sender(aName);
      if (mp == null)
      {
        return;
      }
      mp.resetInstance(); //The sender is not in use while it is removed

      //The queue of the sender was either moved along or deleted before this.
      //If it really is empty, there is one directory less for the Administrator
      //to hunt for. The directories that still have files in them stay where
      //they are, it is always the Administrator's call whether they get deleted.
      File dir = queueDirectory(mp);
      String[] left = dir != null && dir.isDirectory()? dir.list() : null;

      // list() gives null for a missing or unreadable directory, and nothing is deleted then.
      if (left != null && left.length == 0 && dir.delete())
      {
        ILog.INFO(getClass(), "Removed the empty queue directory " + dir.getPath() + " of the mail sender \"" + aName + "\"");
      }

      server.getServerSettings().removeProp2(mp);

      flush();

      ILog.INFO(getClass(), "Mail sender \"" + aName + "\" removed from ServerAdmin");

      // Clearing selected lets refreshSenders fall back to the default sender.
      if (aName.equals(selected))
      {
        selected = null;
      }

      refreshSenders();

      status.set_String("Mail sender \"" + aName + "\" removed." + (aSaid != null? " " + aSaid : ""));
    }
    catch (PropException e)
    {
      // Logged rather than thrown, since this runs from message box callbacks.
      ILog.WARNING(getClass(), "Remove mail sender \"" + aName + "\" failed: " + e.getMessage());
    }
  }

  /**
   * Sends a test mail through the selected sender to the given address.
   * The sender is configured from the settings the way every send of the
   * server configures the sender, so what is sent is what the server would
   * send itself.
   */
  @OnVSAction(name="mail/edit/testMail")
  public void sendTestMail(VSActionEvent aEvent) throws PropException
  {
    if (selected == null)
    {
      return;
    }

    String to = trimmed(testTo);
    // The address is checked before any sender is built, so an ill-formed address never reaches
    // the mail sender.
    if (to == null || !EmailAddressForm.isWellFormed(to))
    {
      testTo.setErrorMessage("Erroneous address: " + (to != null? to : ""));
      testStatus.set_String("Enter the recipient's address first.");
      return;
    }
    testTo.setErrorMessage(null);

    try
    {
      MailSender ms = server.getMailSender(selected); //Configured from the settings, the way the server sends its own mail

      Mail mail = ms.createMailWithDefaults();

      mail.addDestination(to);
      mail.setSubject(TEST_SUBJECT);
      mail.setText("This test mail was sent from the Mail page of ServerAdmin through the mail sender \"" +
        selected + "\" of the server \"" + server.getServerSettings().getDescription() + "\".");

      mail.send();

      testStatus.set_String("Sent to " + to + " through \"" + selected + "\".");

      // The address is masked in the log. Only the status line shows it in full.
      ILog.INFO(getClass(), "Test mail sent from ServerAdmin through the mail sender \"" + selected + "\" to " + EmailAddressForm.masked(to));
    }
    catch (NotFoundException | MessagingException | IOException e)
    {
      testStatus.set_String("Failed: " + e.getMessage());
      ILog.WARNING(getClass(), "Test mail from ServerAdmin through the mail sender \"" + selected + "\" to " + EmailAddressForm.masked(to) + " failed: " + e.getMessage());
    }
  }

  /**
   * Moves the mail of the selected orphan to the queue of the default sender.
   */
  @OnVSAction(name="mail/orphanMoveTo")
  public void onOrphanMoveTo(VSActionEvent aEvent) throws PropException
  {
    File dir = selectedOrphan();
    MailProps def = MailProps.findDefaultSender((MailProps[])server.getServerSettings().getProps(MailProps.class));
    // All are required: the move target is the default sender's queue.
    if (dir == null || def == null || queueDirectory(def) == null)
    {
      return;
    }

    def.resetInstance(); //Get its queue directory in use next time

    String said = moveQueue(dir, queueDirectory(def), "the directory " + dir.getName() + " belongs to no mail sender");

    refreshSenders();

    status.set_String(said);
  }

  /**
   * Deletes the orphan directory, the attachment directories in it and the
   * mail that are waiting in it, after asking.
   */
  @OnVSAction(name="mail/orphanDelete")
  public void onOrphanDelete(VSActionEvent aEvent) throws PropException
  {
    final File dir = selectedOrphan();

    if (dir == null)
    {
      return;
    }

    // The count shown is the one taken when asking, not when deleting.
    int waiting = countMails(dir);

    aEvent.getAppSessionGyro().messageBox((aButton) ->
    {
      if (aButton == 0)
      {
        try
        {
          String said = deleteQueue(dir, "the directory belongs to no mail sender");

          refreshSenders();

          status.set_String(said);
        }
        catch (PropException e)
        {
          ILog.WARNING(getClass(), "Delete queue directory " + dir.getPath() + " failed: " + e.getMessage());
        }
      }
    },
    2, "Delete queue directory",
    "Delete the directory " + dir.getPath() + " and the " + waiting + " mail(s) waiting in it?",
    new String[] { "Yes", "No" });
  }

  private File selectedOrphan()
  {
    int inx = orphans.getSelectedIndex();

    return inx >= 0 && inx < orphanDirs.size()? orphanDirs.get(inx) : null;
  }

  /**
   * A queue directory of the settings is relative to the server's current
   * directory.
   */
  private File resolve(String aDirectory)
  {
    try
    {
      // Path.resolve returns an absolute setting unchanged, so a queue directory may lie outside
      // the current directory.
      return server.getCurrentDirectory().toPath().resolve(aDirectory).toFile();
    }
    catch (InvalidPathException e)
    {
      // A setting that Path rejects is still turned into a File, so the failure shows only when
      // the directory is used.
      return new File(server.getCurrentDirectory(), aDirectory);
    }
  }

  /**
   * The queue directory of the sender, relative to the server's current
   * directory.
   */
  private File queueDirectory(MailProps aMP)
  {
    return aMP.getMailQueueDirectory(server.getCurrentDirectory());
  }

  private static String canonical(File aDirectory)
  {
    try
    {
      return aDirectory.getCanonicalPath();
    }
    catch (IOException e)
    {
      // When the canonical path cannot be had, the absolute path is compared, and links are then
      // not resolved.
      return aDirectory.getAbsolutePath();
    }
  }

  /**
   * A directory looks like a queue when it holds *.eml files,
   * attachments-* entries or a failed entry.
   */
  private static boolean looksLikeQueue(File aDirectory)
  {
    String[] names = aDirectory.list();
    // An unreadable directory is not listed as an orphan.
    if (names == null)
    {
      return false;
    }

    for (String n : names)
    {
      if (isMailFile(n) || n.startsWith("attachments-") || n.equals("failed"))
      {
        return true;
      }
    }

    return false;
  }

  private static boolean isMailFile(String aName)
  {
    // dot > 0 leaves out a name that is only ".eml". The extension is matched ignoring case, so
    // "4.EML" counts, while moved mail are always written with a lower-case .eml.
    int dot = aName.lastIndexOf('.');

    return dot > 0 && aName.substring(dot + 1).equalsIgnoreCase("eml");
  }

  /**
   * The mail waiting in a queue directory, the *.eml files at the top of the
   * directory, not counting the mail moved aside to failed.
   */
  static int countMails(File aDirectory)
  {
    // A null, missing or unlistable directory counts as 0. Files in subdirectories such as failed
    // are not counted.
    String[] names = aDirectory != null && aDirectory.isDirectory()? aDirectory.list() : null;
    if (names == null)
    {
      return 0;
    }

    int n = 0;

    for (String name : names)
    {
      if (isMailFile(name))
      {
        n++;
      }
    }

    return n;
  }

  /**
   * The largest mail index used in the directory, so that a move of mail does
   * not reuse the index of a mail that is waiting in the target queue.
   */
  private static long maxIndex(File aDirectory)
  {
    // Both N.eml and attachments-N count, so an index whose mail is gone but whose attachments
    // remain is not handed out again. Example: 12.eml and attachments-15 give 15. An empty or
    // missing directory gives 0, so renumbered mail start at 1.
    long max = 0;
    String[] names = aDirectory != null && aDirectory.isDirectory()? aDirectory.list() : null;

    if (names != null)
    {
      for (String name : names)
      {
        String base = name;

        if (isMailFile(name))
        {
          base = name.substring(0, name.lastIndexOf('.'));
        }
        else if (name.startsWith("attachments-"))
        {
          base = name.substring("attachments-".length());
        }
        else
        {
          continue;
        }

        try
        {
          // Names such as "notes.eml" are skipped and do not raise the index.
          max = Math.max(max, Long.parseLong(base));
        }
        catch (NumberFormatException aEatThis)
        {
          //Not a part of the queue
        }
      }
    }

    return max;
  }

  /**
   * Moves a file, atomically when the file system supports it.
   */
  private static void move(File aSource, File aTarget) throws IOException
  {
    // An atomic move may replace the target, so a file that is there already is kept.
    if (aTarget.exists())
    {
      throw new FileAlreadyExistsException(aTarget.getPath());
    }
    try
    {
      Files.move(aSource.toPath(), aTarget.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }
    catch (AtomicMoveNotSupportedException aEatThis)
    {
      // Without REPLACE_EXISTING, the plain move fails when the target exists instead of
      // overwriting it.
      Files.move(aSource.toPath(), aTarget.toPath());
    }
  }

  /**
   * Moves all the mail (*.eml files with a numeric name), their attachments
   * and the mail that have been moved aside (failed) from one queue directory
   * to another. It never copies the files nor overwrites the mail of the
   * target queue: a mail whose index is taken gets a new one. Every mail is
   * handled on its own: when one of them cannot be moved, it stays where it
   * is and the others are still moved.
   *
   * @param aWhy Why the mail are moved, to the log
   * @return A short summary of the moving, to be shown to the administrator
   */
  private String moveQueue(File aFrom, File aTo, String aWhy)
  {
    if (aFrom == null || !aFrom.isDirectory())
    {
      return "";
    }

    // The same directory under another spelling, such as a relative and an absolute path, would
    // otherwise be moved onto itself. Nothing is done and the summary is empty.
    if (canonical(aFrom).equals(canonical(aTo)))
    {
      return "";
    }

    int moved = 0;
    int failed = 0;

    try
    {
      Files.createDirectories(aTo.toPath());
    }
    catch (IOException | InvalidPathException e)
    {
      ILog.WARNING(getClass(), "Cannot create the queue directory " + aTo.getPath() + " (" + aWhy + "): " + e.getMessage() + "; the mail stays in " + aFrom.getPath());
      return "The directory " + aTo.getPath() + " could not be created: " + e.getMessage() + ". The mail stays in " + aFrom.getPath() + ".";
    }

    // Taken once before the loop and raised inside it, so the target directory is listed only
    // once.
    long max = maxIndex(aTo);
    String[] names = aFrom.list();

    if (names != null)
    {
      for (String name : names)
      {
        // Only *.eml names drive the move. An attachments-* directory whose mail is missing, or
        // whose mail has a non-numeric name, stays in the source and keeps the source directory in
        // place.
        if (!isMailFile(name))
        {
          continue; //attachments-* are moved along the mail
        }

        long index;

        try
        {
          index = Long.parseLong(name.substring(0, name.lastIndexOf('.')));
        }
        catch (NumberFormatException aEatThis)
        {
          continue; //Not a part of a queue
        }

        // The mail keeps its index unless the target queue already has a mail or an attachments
        // directory with that index; then it takes one above the largest index seen so far.
        // Example: the target holds 3.eml and 7.eml, so max is 7; a moved 3.eml becomes 8.eml, a
        // moved 5.eml stays 5.eml, and max is then 8.
        long target = index;

        if (new File(aTo, target + ".eml").exists() || new File(aTo, "attachments-" + target).exists())
        {
          target = ++max; //Do not mix the mail of the two queues
        }
        else
        {
          // Raising max for kept indexes as well keeps every later renumbered mail above them, so
          // two moved mails never get the same new index.
          max = Math.max(max, target);
        }

        // The attachments are looked up by the old index and moved before the mail file, so the
        // .eml never shows up in the target queue ahead of its attachments. When the attachments
        // cannot be moved, the mail is not moved either.
        File attachments = new File(aFrom, "attachments-" + index);

        try
        {
          if (attachments.isDirectory())
          {
            move(attachments, new File(aTo, "attachments-" + target));
          }

          move(new File(aFrom, name), new File(aTo, target + ".eml"));
          moved++;
        }
        catch (IOException | InvalidPathException e)
        {
          failed++;
          ILog.WARNING(getClass(), "Mail " + name + " could not be moved from " + aFrom.getPath() + " to " + aTo.getPath() + " (" + aWhy + "): " + e.getMessage() + "; it stays where it is");
        }
      }
    }

    //Mail moved aside, the directory failed has to go where the mail themselves went
    File aside = new File(aFrom, "failed");
    // The failed directory keeps its file names in the target. With the plain move, a name that
    // already exists there ends the batch, counts as one failure and leaves the rest of the files
    // where they are.
    if (aside.isDirectory())
    {
      File target = new File(aTo, "failed");
      String[] asideNames = aside.list();
      if (asideNames != null && asideNames.length > 0)
      {
        try
        {
          Files.createDirectories(target.toPath());
          for (String name : asideNames)
          {
            move(new File(aside, name), new File(target, name));
          }
        }
        catch (IOException | InvalidPathException e)
        {
          failed++;
          ILog.WARNING(getClass(), "The mails moved aside in " + aside.getPath() + " could not be moved to " + target.getPath() + ": " + e.getMessage() + "; they stay where they are");
        }
      }
      // The failed directory is removed only when every file has left it.
      String[] rest = aside.list();
      if (rest != null && rest.length == 0)
      {
        aside.delete();
      }
    }

    //The old queue directory is removed when there is nothing left in it
    String[] left = aFrom.list();
    // The source is removed only when it is empty. Files that are not part of a queue keep it, and
    // the summary says so.
    boolean removed = left != null && left.length == 0 && aFrom.delete();

    String said = moved + " mail(s) moved from " + aFrom.getPath() + " to " + aTo.getPath() + "." +
      (failed > 0? " " + failed + " could not be moved and stay in " + aFrom.getPath() + "." : "") +
      (!removed && aFrom.exists()? " The old directory is kept: it is not empty." : "");

    ILog.INFO(getClass(), "Mail queue move (" + aWhy + "): " + said);

    return said;
  }

  /**
   * Deletes the mail, their attachments and the mail that have been moved
   * aside (failed) from the queue directory and the directory itself.
   * Directories that are not empty are kept: they hold files that are not a
   * part of a queue and the Administrator has a say what happens to them.
   */
  private String deleteQueue(File aDirectory, String aWhy)
  {
    // With nothing to delete an empty summary is returned, which callers append as it is.
    if (aDirectory == null || !aDirectory.isDirectory())
    {
      return "";
    }

    int deleted = 0;
    int failed = 0;

    String[] names = aDirectory.list();

    if (names != null)
    {
      for (String name : names)
      {
        File f = new File(aDirectory, name);

        // A mail counts as deleted only when its file is gone. An attachments-* or failed entry
        // that stays counts as a failure, but not as a mail.
        if (isMailFile(name))
        {
          if (deleteTree(f))
          {
            deleted++;
          }
          else
          {
            failed++;
          }
        }
        else if (name.startsWith("attachments-") || name.equals("failed"))
        {
          if (!deleteTree(f))
          {
            failed++;
          }
        }
        //Anything else is not a part of a queue, it is the Administrator's to deal with
      }
    }

    String[] left = aDirectory.list();
    // The directory itself is deleted only when every entry has gone. Anything that is not part of
    // a queue keeps it.
    boolean removed = left != null && left.length == 0 && aDirectory.delete();

    String said = deleted + " mail(s) deleted from " + aDirectory.getPath() + "." +
      (failed > 0? " " + failed + " file(s) could not be deleted." : "") +
      (!removed && aDirectory.exists()? " The directory is kept: it is not empty." : " The directory is removed.");

    ILog.INFO(getClass(), "Mail queue delete (" + aWhy + "): " + said);

    return said;
  }

  private static boolean deleteTree(File aFile)
  {
    boolean ok = true;

    // Children are deleted first, since File.delete fails on a directory that is not empty. A
    // failing child does not stop the others.
    File[] children = aFile.isDirectory()? aFile.listFiles() : null;

    if (children != null)
    {
      for (File c : children)
      {
        ok &= deleteTree(c);
      }
    }

    if (!aFile.delete())
    {
      ok = false;
    }

    return ok;
  }

  private MailProps sender(String aName)
  {
    return aName != null? (MailProps)server.getServerSettings().getProp(aName, MailProps.class) : null;
  }

  private boolean isDefault(MailProps aMP)
  {
    return MailProps.findDefaultSender((MailProps[])server.getServerSettings().getProps(MailProps.class)) == aMP;
  }

  /**
   * The email address of the user that signed in to ServerAdmin, or null
   * when there is no real one.
   */
  private String adminEmail()
  {
    AuthenticatedUser au = null;

    if (appGyro != null)
    {
      IAuthenticatedUser iau = appGyro.getAuthenticatedUser();

      // Only an AuthenticatedUser gives the basic user info; other user types give no address.
      if (iau instanceof AuthenticatedUser)
      {
        au = (AuthenticatedUser)iau;
      }
    }

    String email = au != null && au.getBasicUserInfo() != null? au.getBasicUserInfo().email : null;

    // An address that EmailAddressForm.isRealEmail refuses gives null, which leaves the test field
    // empty.
    return EmailAddressForm.isRealEmail(email)? email : null;
  }

  private static String orDash(String aValue)
  {
    return aValue != null && !aValue.isEmpty()? aValue : "-";
  }

  private static String trimmed(VSField aField) throws PropException
  {
    String s = aField.get_String();

    if (s != null)
    {
      s = s.trim();
    }

    // A blank value becomes null, so setOrRemove removes the setting instead of storing an empty
    // string.
    return s != null && !s.isEmpty()? s : null;
  }

  private static String trimmedOrEmpty(VSField aField) throws PropException
  {
    String s = trimmed(aField);

    // nameRefusal needs a string, so an empty field gives "".
    return s != null? s : "";
  }

  private static void setOrRemove(MailProps aMP, String aName, String aValue) throws PropException
  {
    if (aValue != null)
    {
      aMP.setString(aName, aValue);
    }
    else
    {
      aMP.removeProp(aName);
    }
  }

  private static boolean checkRange(VSField aField, int aMin, int aMax, String aMessage) throws PropException
  {
    Value raw = aField.getRawValue();

    // An empty port is accepted here, and applyEdit then removes the port setting.
    if (!raw.isNull() && !raw.toString().isEmpty())
    {
      int value = aField.get_Integer();

      if (value < aMin || value > aMax)
      {
        aField.setErrorMessage(aMessage);
        return false;
      }
    }

    aField.setErrorMessage(null);

    return true;
  }

  private static boolean checkAddresses(VSField aField, boolean aMulti) throws PropException
  {
    String s = aField.get_String();

    if (s != null && !s.trim().isEmpty())
    {
      // Example: "a@x, b@y" is split at the comma and each part is trimmed. The first ill-formed
      // address is named in the error.
      String[] addresses = aMulti? s.split(",") : new String[] { s };

      for (String address : addresses)
      {
        if (!EmailAddressForm.isWellFormed(address.trim()))
        {
          aField.setErrorMessage("Erroneous address: " + address.trim());
          return false;
        }
      }
    }

    aField.setErrorMessage(null);

    return true;
  }

  /**
   * Saves the ServerSettings to the configuration file, reporting a failure
   * to the administrator.
   */
  private void flush()
  {
    try
    {
      // A failed save is logged and shown but not thrown, so the caller goes on with the settings
      // changed in memory.
      server.saveServerConfig();
      ILog.INFO(getClass(), "Server configuration saved from ServerAdmin: " + server.getServerConfigFile().getAbsolutePath());
    }
    catch (IOException e)
    {
      ILog.SEVERE(getClass(), "Cannot save server configuration: " + server.getServerConfigFile().getAbsolutePath(), e);

      if (appGyro != null) //No session to show the message in otherwise
      {
        appGyro.messageBox(null, 2, "Save configuration",
          "The configuration file could not be saved: " + e.getMessage() + ".",
          new String[] { "OK" });
      }
    }
  }

  @OnVSAction(name="menu/account")
  public void onAccount(VSActionEvent aEvent)
  {
    IAppSessionGyro gyro = aEvent.getAppSessionGyro();

    // The Account action of the SignIn application is run for the client session that triggered
    // this action.
    GProp prop = gyro.getRuntimePropFromReference("SignIn:/vs/signin/entry/account", true);
    // Nothing happens when the reference does not give an action.
    if (prop instanceof VSAction)
    {
      VSAction vsAction = (VSAction)prop;

      VSAction realVsAction = (VSAction)gyro.getVirtualizedVSComponent(vsAction);

      realVsAction.invokeExecute(aEvent.getTriggerClientSessionGyro());
    }
  }
}
