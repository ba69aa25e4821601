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
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.user.AccountEmailChange;
import com.galvedor.server.user.AccountNotices;
import com.galvedor.server.user.AdminAccountChanges;
import com.galvedor.server.user.AdministratorAccess;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.MailLinkBase;
import com.galvedor.server.user.PasswordResetMail;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserSessionEnder;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.SigninResult;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The users page: lists, creates, edits and deletes users. Another account's email address,
 * password and devices need the administrator's sign-in confirmed first; your own are only read
 * here.
 */
@VS(ref = "ServerAdmin:/vs/users")
public class UsersDesktop {

    private VSGroup userGroup = null;
    private VSAction editUserAction = null;
    private VSAction deleteUserAction = null;
    private VSTable userTable = null;
    VirtualSpace nsMain;

    private BasicUserInfo editedUser = null;
    // Kinds of the device actions
    private static final int SIGN_OUT_DEVICES = 1;
    private static final int RESET_METHODS = 2;
    private VSField confirmTextField = null;
    private VSField confirmPwField = null;
    private VSAction signOutDevicesAction = null;
    private VSAction resetMethodsAction = null;
    private VSAction userSaveAction = null;
    private VSAction userAddGroupAction = null;
    private VSAction userDeleteGroupAction = null;
    private VSTable availableGroupTable = null;
    private VSTable selectedGroupTable = null;

    private VSField userNameField = null;
    private VSField emailField = null;
    private VSField pwField = null;
    private VSField pw2Field = null;
    private VSField pwResetField = null;
    private VSField mustChangeField = null;
    private VSField disabledReasonField = null;

    // user's stats

    private VSField createdField = null;
    private VSField lastLoginField = null;
    private VSField failedLoginField = null;
    private VSField failedCountField = null;

    @OnVSCreate(name = "")
    public void onUsersCreate(VSCreateEvent event) throws ValueConversionException, NotFoundException, SQLException {
        // The fields must be fetched before onRefreshUsers, which fills userTable.
        nsMain = event.getVirtualSpace();

        // Retrieve components

        editUserAction = nsMain.getAction("users/editUser");
        deleteUserAction = nsMain.getAction("users/deleteUser");
        userTable = nsMain.getTable("users/users");
        // Edit and delete stay disabled until a user row is selected; see onUsersTableCreate.
        editUserAction.setEnabled(false);
        deleteUserAction.setEnabled(false);
        userNameField = nsMain.getField("userDetails/userName");
        emailField = nsMain.getField("userDetails/email");
        pwField = nsMain.getField("userDetails/password1");
        pw2Field = nsMain.getField("userDetails/password2");
        pwResetField = nsMain.getField("userDetails/reinitPassword");
        mustChangeField = nsMain.getField("userDetails/mustChange");
        disabledReasonField = nsMain.getField("userDetails/disabledReason");
        createdField = nsMain.getField("userDetails/created");
        lastLoginField = nsMain.getField("userDetails/lastLogin");
        failedLoginField = nsMain.getField("userDetails/failedLogin");
        failedCountField = nsMain.getField("userDetails/failCount");
        availableGroupTable = nsMain.getTable("userDetails/groups");
        selectedGroupTable = nsMain.getTable("userDetails/selectedGroups");
        userAddGroupAction = nsMain.getAction("userDetails/addGroup");
        userDeleteGroupAction = nsMain.getAction("userDetails/deleteGroup");
        userSaveAction = nsMain.getAction("userDetails/save");
        signOutDevicesAction = nsMain.getAction("userDetails/signOutDevices");
        resetMethodsAction = nsMain.getAction("userDetails/resetSignInMethods");
        confirmTextField = nsMain.getField("userDetails/confirmText");
        confirmPwField = nsMain.getField("userDetails/confirmPassword");

        userGroup = nsMain.getGroup("users");
        // User add/remove group

        userAddGroupAction.setEnabled(true);
        userDeleteGroupAction.setEnabled(true);

        onRefreshUsers(null);
    }

    @OnVSChanges({@OnVSChange(name = "userDetails/userName"),
            @OnVSChange(name = "userDetails/email"),
            @OnVSChange(name = "userDetails/password1"),
            @OnVSChange(name = "userDetails/password2"),
            @OnVSChange(name = "userDetails/disabledReason"),
            @OnVSChange(name = "userDetails/reinitPassword"),
            @OnVSChange(name = "userDetails/mustChange")})
    public void onUserValuesChanged(VSChangeEvent event) throws ValueConversionException, NotFoundException {
        String name = userNameField.get_String();
        String email = emailField.get_String();
        String password = pwField.get_String();
        String password2 = pw2Field.get_String();
        String disabled = disabledReason(disabledReasonField.get_String());
        String disabledOld = editedUser == null ? null : editedUser.getDisabledReasonText();
        Boolean reinit = pwResetField.get_Boolean();
        // For a new user reinitOld is the opposite of reinit, so that term always differs and only
        // valid decides the save. For an edited user it is false, so ticking the reset alone
        // enables the save.
        Boolean reinitOld = editedUser == null ? !reinit : false;
        Boolean valid = false;
        boolean changed = false;

        userNameField.setMessage(null, -1);
        emailField.clearMessage();
        pwField.clearMessage();
        pw2Field.clearMessage();
        String err = null;

        if (editedUser == null) {
            // New user: sign-up test. The error message should be displayed in VS.
            valid = name != null && name.length() >= 5 &&
                    email != null && email.length() >= 5 && email.contains("@") &&
                    password != null &&
                    password.equals(password2) &&
                    password.length() > 4;
            if (name != null && name.length() >= 5) userNameField.clearMessage();
            else err = "Must be filled (min 5 characters)";
            if (err != null) {
                userNameField.setErrorMessage(err);
                err = null;
            }
            if (email != null && email.length() >= 5) {
                if (email.contains("@")) emailField.clearMessage();
                else err = "Must have @";
            } else err = "Must be filled (min 5 characters)";
            if (err != null) {
                emailField.setErrorMessage(err);
                err = null;
            }
            if (password != null && password.length() >= 5) pwField.clearMessage();
            else err = "Incorrect password (min 5 characters)";
            if (err != null) {
                pwField.setErrorMessage(err);
                err = null;
            }
            if (password2 != null && password2.length() >= 5) {
                if (!password2.equals(password)) err = "Confirmation password doesn't match";
                else pw2Field.clearMessage();
            } else err = "Incorrect password (min 5 characters)";
            if (err != null) {
                pw2Field.setErrorMessage(err);
                err = null;
            }
        } else {
            // Modification: something was changed

            userNameField.clearMessage();
            emailField.clearMessage();
            pwField.clearMessage();
            pw2Field.clearMessage();

            // The email address and password are credentials: another account's are changed
            // here, your own go through Account. The other fields are saved here.
            String newEmail = emailOf(email);
            // newEmail is the field trimmed, or null when blank, so surrounding spaces alone are
            // not a change.
            boolean emailChanged = !Objects.equals(newEmail, editedUser.email);
            boolean passwordTyped = (password != null && !password.isEmpty())
                    || (password2 != null && !password2.isEmpty());
            valid = true;
            // On your own account the message goes to the email field when the email changed,
            // otherwise to the password field, and the save stays disabled.
            if (isOwnAccount() && (emailChanged || passwordTyped)) {
                (emailChanged ? emailField : pwField).setErrorMessage("Your own email address and password are changed in Sign-in & security (the menu Account), where your current password is asked. Groups and the other fields are saved here.");
                valid = false;
            } else {
                // Emptying an existing user's email address is refused; an unchanged address is
                // not checked again.
                if (emailChanged && newEmail == null) {
                    emailField.setErrorMessage("An email address is required");
                    valid = false;
                } else if (emailChanged && !EmailAddressForm.isWellFormed(newEmail)) {
                    emailField.setErrorMessage("Enter a valid email address");
                    valid = false;
                }
                if (passwordTyped && !Objects.equals(password, password2)) {
                    pw2Field.setErrorMessage("Confirmation password doesn't match");
                    valid = false;
                }
            }
            changed = emailChanged || passwordTyped;
        }
        // Save is enabled only for valid input that differs from the loaded user: a credential
        // change, another disabled reason, or the reset checkbox against reinitOld.
        userSaveAction.setEnabled(valid && (changed || !Objects.equals(disabledOld, disabled) || !reinitOld.equals(reinit)));
    }

    @OnVSAction(name = "userDetails/save")
    public void onSaveUser(VSActionEvent event) throws SQLException, NotFoundException, ValueConversionException, FocusException {
        // reset + (resume or not) of the selected user
        boolean resetPW = Boolean.TRUE.equals(pwResetField.get_Boolean());
        // Writing another account's email address or password, by the form or by the reset,
        // needs the administrator's own sign-in confirmed first.
        if (changesAnotherAccountsCredentials(resetPW)
                && !confirmed(event, "change another account's email address or password", "Save"))
            return;
        saveOrAskReset(event, resetPW);
    }

    /** True when this save writes another account's email address or password. */
    private boolean changesAnotherAccountsCredentials(boolean resetPW) {
        // A new user or your own account returns false. A blank email field counts as no change,
        // and any non-empty typed password counts as a change.
        if (editedUser == null || isOwnAccount()) return false;
        String email = emailOf(emailField.get_String());
        String password = pwField.get_String();
        return resetPW
                || (email != null && !email.equals(editedUser.email))
                || (password != null && !password.isEmpty());
    }

    /**
     * The client that triggered the event, or else the application's first client; null when
     * there is none.
     */
    private static IClientSessionGyro clientOf(VSActionEvent event) {
        IClientSessionGyro client = event.getTriggerClientSessionGyro();
        if (client == null) {
            // Without a triggering client the application's first client is used; an application
            // without clients gives null.
            IClientSessionGyro[] all = event.getAppSessionGyro().getClientSessionGyros();
            if (all.length > 0) client = all[0];
        }
        return client;
    }

    /** True when the event's client has confirmed its own sign-in recently. */
    private static boolean isRecentlyAuthenticated(VSActionEvent event) {
        IClientSessionGyro client = clientOf(event);
        return client != null && event.getAppSessionGyro().getUserAuthenticationUI().isRecentlyAuthenticated(client);
    }

    /**
     * True when the administrator's own sign-in is confirmed, recently or by the password typed in
     * the confirmation field. Otherwise asks for it and returns false.
     */
    private boolean confirmed(VSActionEvent event, String what, String button) throws ValueConversionException {
        String password = confirmPwField.get_String();
        // The typed password is never kept in the field.
        confirmPwField.set_String("");
        confirmPwField.clearMessage();
        // A recent sign-in of the administrator's client needs no password again.
        if (isRecentlyAuthenticated(event)) return true;
        if (password == null || password.isEmpty()) {
            askConfirmation(event, what, button, null);
            return false;
        }
        SigninResult result;
        try {
            // Without a signed-in client, reauthenticate throws IllegalStateException. That case
            // is reported as a refusal, not thrown.
            result = event.getAppSessionGyro().getUserAuthenticationUI().reauthenticate(clientOf(event), password);
        } catch (IllegalStateException ex) {
            // No signed-in client to confirm.
            askConfirmation(event, what, button, "You are not signed in.");
            return false;
        }
        if (result == SigninResult.SUCCESS) return true;
        // SUCCESS returned above, so only refusals reach this switch.
        String message = switch (result) {
            case INVALID_PASSWORD, INVALID_USER_OR_PASSWORD -> "The password is not right.";
            case TOO_MANY_INVALID_LOGINS_RETRY_LATER -> "Too many attempts: try again later.";
            default -> "The password could not be checked: " + result;
        };
        askConfirmation(event, what, button, message);
        return false;
    }

    /**
     * Tells what the action needs the administrator's own password for, with the reason of a
     * refusal when there is one, and puts the focus on the password field.
     */
    private void askConfirmation(VSActionEvent event, String what, String button, String refused) {
        if (refused != null) confirmPwField.setErrorMessage(refused);
        // Whichever button closes the box, the focus goes to the confirmation password field.
        event.getAppSessionGyro().messageBox(choice -> confirmPwField.requestFocus(), refused == null ? 1 : 3, "Confirm it is you", (refused == null ? "" : refused + " ") + "To " + what + ", confirm your sign-in: enter your own password in \"Your password\" and click " + button + " again.");
    }

    /**
     * Shows or hides the field with which the administrator confirms his own sign-in before
     * acting on another account. Emptied each time.
     */
    private void showConfirmation(boolean on) throws ValueConversionException {
        // Shown only for another existing account. Both fields are emptied on every load, so no
        // typed password carries over to the next user.
        confirmTextField.set_String(on ? "Your password:" : "");
        confirmPwField.set_String("");
        confirmPwField.clearMessage();
        confirmTextField.setVisible(on);
        confirmPwField.setVisible(on);
    }

    /** The administrator is typing the password again: the last refusal is cleared. */
    @OnVSChange(name = "userDetails/confirmPassword")
    public void onConfirmPasswordChanged(VSChangeEvent event) {
        confirmPwField.clearMessage();
    }

    /**
     * "Reset and mail a new password" mails a working password to the account's address: when
     * that address is not verified the administrator is asked first. Otherwise it is saved at once.
     */
    private void saveOrAskReset(VSActionEvent event, boolean resetPW) throws SQLException, NotFoundException, ValueConversionException, FocusException {
        // Only an edited user with an unverified address is asked first; choice 0 is "Reset and
        // mail". The callback cannot throw, so a failure there is only logged.
        // An address changed in the same save is not verified either, and the reset mails to it.
        String newEmail = emailOf(emailField.get_String());
        boolean emailChanges = editedUser != null && newEmail != null && !newEmail.equals(editedUser.email);
        if (editedUser != null && resetPW && (emailChanges || !AccountEmailChange.isVerified(editedUser))) {
            String name = editedUser.userName;
            String mailTo = emailChanges ? newEmail : editedUser.email;
            String address = mailTo == null || mailTo.isBlank() ? "no email address" : "the email address \"" + mailTo + "\"";
            event.getAppSessionGyro().messageBox(choice -> {
                if (choice == 0) {
                    try {
                        saveUser(event, true);
                    } catch (Exception ex) {
                        ILog.WARNING(this.getClass(), "Failed saving user '" + name + "': " + ex.getMessage());
                    }
                }
            }, 3, "Reset and mail a new password", "User " + name + " has " + address + ", which is NOT verified: nobody confirmed that the mailbox is the user's. A working password would be mailed to it.\n\nReset the password and mail it anyway?", new String[]{"Reset and mail", "Cancel"});
        } else {
            saveUser(event, resetPW);
        }
    }

    private void saveUser(VSActionEvent event, boolean resetPW) throws SQLException, NotFoundException, ValueConversionException, FocusException {
        String userName = userNameField.get_String();
        String password = pwField.get_String();
        // Only a new user gets a password hash here; an edited user's password goes through
        // setPassword.
        String hash = "";
        if (editedUser == null) {
            hash = UserAuthentication.getInstance().createNewPasswordHash(userName, password);
        }
        String email = emailField.get_String();
        String disabled = disabledReason(disabledReasonField.get_String());

        // The names of the selected groups, from the first column.

        VSField[] cells = selectedGroupTable.getColumnHeader(0).getCells();
        String[] groups = new String[cells.length];

        // We keep the index of the selected user to keep the user selection on the Users page after user creation or update.

        int tableIndex = userTable.getSelectedIndex();

        for (int i = 0; i < groups.length; i++) {
            groups[i] = cells[i].get_String();
        }
        try (Connection conn = DBUtilities.getPooledConnection()) {
            if (editedUser == null) {
                GroupInfo[] groupInfos = new GroupInfo[groups.length];
                for (int i = 0; i < groups.length; i++)
                    groupInfos[i] = GroupInfo.getGroup(groups[i], false);
                // New users get the server's default locale language.
                BasicUserInfo user = BasicUserInfo.createNewUser(conn, userName, hash, resetPW, email, Locale.getDefault().getLanguage(), false, null, groupInfos);
                if (disabled != null)
                    user.setDisabledReason(conn, disabled);
                conn.commit();
            } else {
                try {
                    // groups

                    GroupInfo[] groupInfos = editedUser.getGroups(false);
                    // All groups are removed and the selected ones are added again, then both are
                    // committed together. An SQLException here is rolled back and shown, and the
                    // credential steps below still run.
                    editedUser.removeGroups(conn, groupInfos);

                    if (groups.length > 0) {
                        groupInfos = new GroupInfo[groups.length];
                        for (int i = 0; i < groups.length; i++) {
                            groupInfos[i] = GroupInfo.getGroup(groups[i], false);
                        }
                        editedUser.addGroups(conn, groupInfos);
                    }
                    if (!Objects.equals(disabled, editedUser.getDisabledReasonText()))
                        editedUser.setDisabledReason(conn, disabled);

                    conn.commit();
                } catch (SQLException ex) {
                    ILog.WARNING(this.getClass(), "Failed update user: " + ex.getMessage());
                    conn.rollback();
                    event.getAppSessionGyro().messageBox(null, 3, "User " + editedUser.userName, "The groups and the disabled reason were not saved: " + ex.getMessage());
                }

                // Credentials: email address, password and reset.
                List<String> messages = new ArrayList<>();
                boolean refused = false;
                // The email address is changed before the reset because changeEmail reads
                // editedUser again, so a reset in the same save mails the new address. The |= does
                // not short-circuit, so every step runs and its message is collected even after an
                // earlier refusal.
                refused |= changeEmail(event, emailOf(email), messages);
                refused |= setPassword(event, password, resetPW, messages);
                if (resetPW) {
                    String err = onResetPassword(editedUser);
                    if (err != null) {
                        messages.add(err);
                        refused = true;
                    } else
                        messages.add("The password is reset and mailed to \"" + editedUser.email + "\"; " + editedUser.userName + " must change it at the next sign-in.");
                }
                // All messages of this save are shown in one box, separated by blank lines.
                if (!messages.isEmpty())
                    event.getAppSessionGyro().messageBox(null, refused ? 3 : 1, "User " + editedUser.userName, String.join("\n\n", messages));
            }
        } catch (Exception ex) {
            // Any failure is logged and shown; the refresh and the selection below still run.
            ILog.WARNING(this.getClass(), "Failed create user: " + ex.getMessage());
            event.getAppSessionGyro().messageBox(null, 3, "Save user", "User " + userName + " was not saved: " + ex.getMessage());
        }
        onRefreshUsers(null);
        userGroup.requestFocusEx();
        if (tableIndex >= 0) userTable.setSelection(tableIndex);
    }

    /**
     * Sets another account's email address and mails the new address to be verified; true when
     * the change is refused. After a change `editedUser` is read again.
     */
    private boolean changeEmail(VSActionEvent event, String email, List<String> messages) {
        // An empty or unchanged address is neither a change nor a refusal.
        if (email == null || email.equals(editedUser.email)) return false;
        ServerShell server = ServerShell.getInstance();
        BasicUserInfo user = editedUser;
        // The verification link points to the host the administrator's client works with.
        String base = MailLinkBase.of(clientOf(event));
        AdminAccountChanges.Outcome outcome = AdminAccountChanges.setEmail(event.getAppSessionGyro().getAuthenticatedUser(), user, email, mailSender(), Mail::queue, (address) -> server.getEmailVerificationURL(user, address, base), AccountNotices.contextOf(clientOf(event)));
        boolean refused = report("The email address", outcome, messages, "The email address is changed to \"" + email + "\"; it is not verified until the user opens the mail sent to it.");
        // editedUser is read again only after a change that was done, so the later steps of the
        // same save see the new address.
        if (outcome.isDone()) {
            try {
                editedUser = UserAuthentication.getInstance().getUser(user.id).getBasicUserInfo();
            } catch (NotFoundException ex) {
                ILog.WARNING(this.getClass(), "Failed re-reading user '" + user.userName + "' after the email change: " + ex.getMessage());
            }
        }
        return refused;
    }

    /**
     * Sets the typed password on another account; true when it is refused or not used.
     */
    private boolean setPassword(VSActionEvent event, String password, boolean resetPW, List<String> messages) throws ValueConversionException {
        // An empty password means no change, not a refusal.
        if (password == null || password.isEmpty()) return false;
        // The reset wins over a typed password: the typed one is dropped and the save counts as
        // refused.
        if (resetPW) {
            // One password per turn: "Reset and mail a new password" generates and mails its own.
            messages.add("The typed password was not used: \"Reset and mail a new password\" is ticked, and the reset mailed a new one.");
            return true;
        }
        // "Must change" is read from its own field; loadUser ticks it for every user it loads.
        boolean mustChange = Boolean.TRUE.equals(mustChangeField.get_Boolean());
        // The password policy that applies to the edited user.
        PasswordPolicy policy = AdministratorAccess.passwordPolicyFor(ServerShell.getInstance().getServerSettings(), editedUser);
        AdminAccountChanges.Outcome outcome = AdminAccountChanges.setPassword(event.getAppSessionGyro().getAuthenticatedUser(), editedUser, password, mustChange, policy, mailSender(), Mail::queue, AccountNotices.contextOf(clientOf(event)));
        return report("The password", outcome, messages, "The password is changed" + (mustChange ? "; " + editedUser.userName + " must change it at the next sign-in." : "."));
    }

    /** Collects one change of account outcome as a message for display; true when it is a refusal. */
    private static boolean report(String what, AdminAccountChanges.Outcome outcome, List<String> messages, String done) {
        // A refusal adds its reason, and a done change adds its message followed by the outcome's
        // notice, if any.
        if (!outcome.isDone()) {
            messages.add(what + " was not changed: " + outcome.refusal());
            return true;
        }
        // The notice of the outcome, if any, follows the message.
        messages.add(outcome.notice() != null ? done + " " + outcome.notice() : done);
        return false;
    }

    /**
     * Any failure to get the default sender gives null, which is passed on to the account changes.
     */
    private static MailSender mailSender() {
        try {
            return ServerShell.getInstance().getDefaultMailSender();
        } catch (Exception ex) {
            return null;
        }
    }

    private boolean isOwnAccount() {
        return editedUser != null && AdminAccountChanges.isOwnAccount(nsMain.getAppSessionGyro().getAuthenticatedUser(), editedUser);
    }

    /** The field `userDetails/email` as the email address it holds, null when it holds none. */
    private static String emailOf(String field) {
        if (field == null) return null;
        String s = field.trim();
        return s.isEmpty() ? null : s;
    }

    @OnVSAction(name = "userDetails/addGroup")
    public void onUserAddGroup(VSActionEvent event) throws ValueConversionException, NotFoundException {
        // Retrieve selected group(s)

        int[] indices = availableGroupTable.getSelectedIndicies();

        // Do nothing if nothing is selected, two lines are selected or more...

        if (indices.length != 1) return;
        // Acts only on exactly one selected row; no selection or several rows do nothing.
        int selected = indices[0];

        // We copy the selected row to the other table and remove the selected line

        selectedGroupTable.addRow(availableGroupTable.getRowValues(selected));
        availableGroupTable.removeRow(selected);

        // Now selecting the first line of the right table only

        selectedGroupTable.setSelection(0);
        availableGroupTable.setSelection(-1);

        // Moving a group enables the save; a new user's fields must pass the checks of
        // onUserValuesChanged first.
        if (editedUser == null) onUserValuesChanged(null);
        else userSaveAction.setEnabled(true);
    }

    @OnVSAction(name = "userDetails/deleteGroup")
    public void onUserDeleteGroup(VSActionEvent event) throws ValueConversionException, NotFoundException {
        // Retrieve selected group(s)

        int[] indices = selectedGroupTable.getSelectedIndicies();

        // Do nothing if nothing is selected, two lines are selected or more...

        if (indices.length != 1) return;
        // Acts only on exactly one selected row; no selection or several rows do nothing.
        int selected = indices[0];

        // We copy the selected row to the other table and remove the selected line

        availableGroupTable.addRow(selectedGroupTable.getRowValues(selected));
        selectedGroupTable.removeRow(selected);

        // Now selecting the first line of the available groups only

        availableGroupTable.setSelection(0);
        selectedGroupTable.setSelection(-1);

        // Moving a group enables the save; a new user's fields must pass the checks of
        // onUserValuesChanged first.
        if (editedUser == null) onUserValuesChanged(null);
        else userSaveAction.setEnabled(true);
    }

    /**
     * Resets the password of the user and mails the new one. Returns the reason of the failure,
     * or null when the password was reset and mailed.
     */
    public String onResetPassword(BasicUserInfo user) {
        // Returns a reason instead of throwing, so the caller can show it among the other
        // messages.
        if (user == null) {
            return "No user is selected; the password was not reset.";
        }
        try (var conn = DBUtilities.getPooledConnection()) {
            MailSender sender = ServerShell.getInstance().getDefaultMailSender();
            // The reset writes the new password through the callback on the same connection, and
            // Mail::send delivers the mail.
            String err = PasswordResetMail.resetAndMail(conn, user.userName, user.email, sender, p -> user.resetPassword(conn, p), Mail::send);
            if (err == null) {
                // Re-read the user, whose password changed.
                user.refreshFromDB(conn);
            }
            return err;
        } catch (Exception ex) {
            String err = "Failed resetting the password of user '" + user.userName + "': " + ex.getMessage();
            ILog.WARNING(this.getClass(), err);
            return err;
        }
    }

    /**
     * The reason field to null for Active: a non-null reason is what disables a user. A reason of blanks is none.
     */
    private static String disabledReason(String field) {
        // For example "   " gives null, which means active, and "left" stays "left".
        return field == null || field.isBlank() ? null : field;
    }

    @OnVSCreate(name = "userDetails/groups")
    public void onAvailableGroupsCreate(VSCreateEvent event) {
    }

    @OnVSCreate(name = "userDetails/selectedGroups")
    public void onSelectedGroupCreate(VSCreateEvent event) {
    }

    @OnVSAction(name = "users/refresh")
    public void onRefreshUsers(VSActionEvent event) throws ValueConversionException, NotFoundException, SQLException {
        try (var conn = DBUtilities.getPooledConnection()) {
            var userAuth = UserAuthentication.getInstance();
            userTable.clear();
            for (long id : BasicUserInfo.getUserIDs(conn)) {
                AuthenticatedUser au;

                // A missing user aborts the whole refresh, and the table keeps only the rows added
                // before it.
                if ((au = userAuth.getUser(conn, id)) == null) {
                    throw new NotFoundException("User id not found: " + id);
                }

                BasicUserInfo user = au.getBasicUserInfo();
                // Languages are joined with commas, for example ["en", "fr"] gives "en,fr"; no
                // languages give a null cell.
                String langs = user.langCodes != null ? String.join(",", user.langCodes) : null;

                Value[] values =
                        new Value[]{
                                new Value(user.userName),
                                new Value(user.email),
                                new Value(langs),
                                Value.fromLocalDateTime(user.created),
                                Value.fromLocalDateTime(user.getLastLogin())
                        };
                // A last sign-in earlier than the creation is shown as "-" instead of a date.
                if (values[4].toLocalDateTime().isBefore(values[3].toLocalDateTime())) {
                    values[4] = new Value("-");
                }

                userTable.addRow(values);
            }
        }
    }

    private void loadUser(String name) throws SQLException, NotFoundException, ValueConversionException {
        UserAuthentication userAuth = UserAuthentication.getInstance();

        boolean isNew = name == null;
        AuthenticatedUser au;
        if (isNew || (au = userAuth.getUser(name)) == null) {
            editedUser = null;
        } else {
            editedUser = au.getBasicUserInfo();
        }
        // A user deleted since the list was read cannot be loaded.
        if (!isNew && editedUser == null) throw new NotFoundException("User not found: " + name);

        userNameField.set_String(name);
        userNameField.setEnabled(isNew);
        // Your own email address and password are changed in Sign-in & security (the menu
        // Account): here they are read-only.
        boolean own = !isNew && isOwnAccount();
        emailField.set_String(!isNew ? editedUser.email : null);
        emailField.setEnabled(!own);
        pwField.set_String(null);
        pwField.setEnabled(!own);
        pw2Field.set_String(null);
        pw2Field.setEnabled(!own);
        // "Must change" starts ticked on every load.
        mustChangeField.set_Boolean(true);
        mustChangeField.setEnabled(!own);
        // The device actions and the confirmation of the administrator's sign-in are for
        // another's account only.
        signOutDevicesAction.setEnabled(!isNew && !own);
        resetMethodsAction.setEnabled(!isNew && !own);
        showConfirmation(!isNew && !own);
        if (own) emailField.setErrorMessage("Your own email address and password are changed in Sign-in & security (the menu Account), where your current password is asked. Groups and the other fields are saved here.");
        // The reset checkbox starts ticked for a new user and unticked for an existing one.
        pwResetField.set_Boolean(isNew);
        pwResetField.setEnabled(true);
        disabledReasonField.set_String(!isNew ? editedUser.getDisabledReasonText() : null);
        // Zero milliseconds leave the date field empty; a new user always uses zero.
        long millis = !isNew ? editedUser.created : 0;
        LocalDateTime time = millis != 0 ? Value.fromLocalDateTime(millis).toLocalDateTime() : null;
        createdField.set_LocalDateTime(time);
        millis = !isNew ? editedUser.getLastLogin() : 0;
        time = millis != 0 ? Value.fromLocalDateTime(millis).toLocalDateTime() : null;
        lastLoginField.set_LocalDateTime(time);
        millis = !isNew ? editedUser.getLastFail() : 0;
        time = millis != 0 ? Value.fromLocalDateTime(millis).toLocalDateTime() : null;
        failedLoginField.set_LocalDateTime(time);
        failedCountField.set_Integer(!isNew ? editedUser.getFailCount() : null);

        GroupInfo[] allGroups = GroupInfo.getAllGroups(true);
        List<Long> assignedGroups = new ArrayList<>();
        if (!isNew) {
            for (GroupInfo gi : editedUser.getGroups(true)) {
                assignedGroups.add(gi.gid);
            }
        } else {
            // A new user starts with the "default" group selected.
            assignedGroups.add(GroupInfo.getGroup("default", false).gid);
        }

        availableGroupTable.clear();
        selectedGroupTable.clear();
        for (GroupInfo group : allGroups) {
            Value[] values = new Value[]{new Value(group.getName()), new Value(group.getDescription())};
            if (assignedGroups.contains(group.gid)) {
                selectedGroupTable.addRow(values);
            } else {
                availableGroupTable.addRow(values);
            }
        }
        // Loading is not a change: save stays disabled until a field or a group moves.
        userSaveAction.setEnabled(false);
    }


    @OnVSCreate(name = "users/users")
    public void onUsersTableCreate(VSCreateEvent event) {
        ((VSTable) event.getSource()).addListener(selection -> {
            // Edit and delete are enabled exactly when a user row is selected.
            boolean en = userTable.getSelectedIndex() != -1;
            editUserAction.setEnabled(en);
            deleteUserAction.setEnabled(en);
        });
    }

    @OnVSAction(name = "users/addUser")
    public void onAddUser(VSActionEvent event) throws ValueConversionException, SQLException, NotFoundException {
        loadUser(null);
    }

    @OnVSAction(name = "users/editUser")
    public void onEditUser(VSActionEvent event) throws ValueConversionException, SQLException, NotFoundException, FocusException {
        VSRow vsr = userTable.getFirstSelectedRow();
        if (vsr == null) return;
        loadUser(vsr.getValue(0).toString());
    }

    @OnVSAction(name = "users/deleteUser")
    public void onDeleteUser(VSActionEvent event) throws SQLException, NotFoundException, ValueConversionException {
        VSRow vsr = userTable.getFirstSelectedRow();
        String userName = "";
        if (vsr == null) {
            return;
        }
        userName = vsr.getValue(0).toString();
        // Choice 0 is "Yes". The name is read from the row again inside the callback, and the list
        // is refreshed even when the deletion failed.
        event.getAppSessionGyro().messageBox(choice -> {
                    switch (choice) {
                        case 0:
                            try (var conn = DBUtilities.getPooledConnection()) {
                                String name = vsr.getValue(0).toString();
                                UserAuthentication.getInstance().getUser(conn, name).removeAccount(conn);
                            } catch (Exception ex) {
                                ILog.WARNING(this.getClass(), "Failed delete user: " + ex.getMessage());
                                event.getAppSessionGyro().messageBox(null, 4, "Deletion Failed", "The user has not been deleted: " + ex.getMessage());
                            }
                            try {
                                onRefreshUsers(null);
                            } catch (Exception ex) {
                                ILog.WARNING(this.getClass(), "Failed refreshing the users after delete: " + ex.getMessage());
                            }
                            break;
                        default:
                            break;
                    }
                },
                2, "Delete user", "Should user " + userName + " be deleted?", new String[]{"Yes", "No"});

    }

    @OnVSAction(name = "serverAction")
    public void onSave(VSActionEvent event) {
        ((VSAction) event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true)).invokeExecute();
    }

    @OnVSAction(name = "menu/account")
    public void onAccount(VSActionEvent event) {
        // The System's Account entry, run on the administrator's client.
        IAppSessionGyro gyro = event.getAppSessionGyro();
        // Runs only when the reference resolves to a VSAction. The virtualized copy is executed on
        // the client that triggered the event.
        if (gyro.getRuntimePropFromReference("SignIn:/vs/signin/entry/account", true) instanceof VSAction account) ((VSAction) gyro.getVirtualizedVSComponent(account)).invokeExecute(event.getTriggerClientSessionGyro());
    }

    // The device actions of another's account: the administrator's sign-in is confirmed first.

    @OnVSAction(name = "userDetails/signOutDevices")
    public void onSignOutDevices(VSActionEvent event) throws ValueConversionException {
        startDevicesAction(event, SIGN_OUT_DEVICES);
    }

    @OnVSAction(name = "userDetails/resetSignInMethods")
    public void onResetSignInMethods(VSActionEvent event) throws ValueConversionException {
        startDevicesAction(event, RESET_METHODS);
    }

    /**
     * An own account's devices and methods go through Account: here it is only told so. For
     * another's account the administrator's sign-in is confirmed first, then the action is
     * described and asked.
     */
    private void startDevicesAction(VSActionEvent event, int kind) throws ValueConversionException {
        // Nothing happens without a loaded user; a new user has no devices.
        if (editedUser == null) return;
        if (isOwnAccount()) {
            event.getAppSessionGyro().messageBox(null, 3, "User " + editedUser.userName, "Your own devices and sign-in methods are managed in Sign-in & security (the menu Account), where your current password is asked.");
            return;
        }
        // The administrator's sign-in is confirmed before the action is described and asked.
        if (!confirmed(event, kind == RESET_METHODS ? "reset another account's sign-in methods" : "sign another account out of all devices", kind == RESET_METHODS ? "Reset sign-in methods" : "Sign out of all devices")) return;
        confirmDevicesAction(event, kind);
    }

    /** Describes the device action and asks the administrator whether to run it. */
    private void confirmDevicesAction(VSActionEvent event, int kind) {
        String name = editedUser.userName;
        String title, text, button;
        if (kind == RESET_METHODS) {
            title = "Reset sign-in methods";
            text = "User " + name + " is signed out of every device and its open sessions end now; its passkeys, authenticator app and recovery codes are deleted. The password is kept: the user signs in with it and sets the methods up again. The user is told by mail.\n\nReset the sign-in methods of " + name + "?";
            button = "Reset";
        } else {
            title = "Sign out of all devices";
            text = "User " + name + " is signed out of every device: the devices that stay signed in and the devices trusted for the second step are forgotten, and its open sessions end now. The password, passkeys and authenticator app are kept.\n\nSign " + name + " out of all devices?";
            button = "Sign out";
        }
        event.getAppSessionGyro().messageBox(choice -> {
            if (choice == 0) runDevicesAction(event, kind);
        }, 2, title, text, new String[]{button, "Cancel"});
    }

    private void runDevicesAction(VSActionEvent event, int kind) {
        BasicUserInfo user = editedUser;
        // editedUser is taken once, so the whole action and its message concern the same user.
        if (user == null) return;
        // Ends the open sessions of the user.
        AdminAccountChanges.ISessionEnder ender = (u, why) -> UserSessionEnder.endAll(u.id, u.userName, why);
        AccountNotices.Context context = AccountNotices.contextOf(clientOf(event));
        AdminAccountChanges.DevicesOutcome outcome = kind == RESET_METHODS ? AdminAccountChanges.resetSignInMethods(event.getAppSessionGyro().getAuthenticatedUser(), user, ender, mailSender(), Mail::queue, context) : AdminAccountChanges.signOutEverywhere(event.getAppSessionGyro().getAuthenticatedUser(), user, ender, mailSender(), Mail::queue, context);
        String message;
        if (!outcome.isDone()) {
            message = (kind == RESET_METHODS ? "The sign-in methods were not reset: " : "The user was not signed out: ") + outcome.refusal();
        } else {
            var done = outcome.done();
            // The reset message counts what was deleted and ended; the sign-out message counts
            // only devices and sessions.
            message = kind == RESET_METHODS ? "The sign-in methods of " + user.userName + " are reset: authenticator app " + (done.secondFactor() ? "deleted (with " + done.recoveryCodes() + " unused recovery codes)" : "none") + ", passkeys deleted: " + done.passkeys() + ", devices signed out: " + done.devices() + ", open sessions ended: " + done.sessions() + "." : user.userName + " is signed out of all devices: devices signed out: " + done.devices() + ", open sessions ended: " + done.sessions() + ".";
            if (outcome.notice() != null) message += " " + outcome.notice();
        }
        event.getAppSessionGyro().messageBox(null, outcome.isDone() ? 1 : 3, "User " + user.userName, message);
    }
}
