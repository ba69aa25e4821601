package com.galvedor.signin;
import com.galvedor.ILog;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSActions;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSBaseEventWithTrigger;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.StringMapProp;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.server.ServerShell;
import com.galvedor.server.user.AdministratorAccess;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.user.EmailVerificationState;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.PasskeyInfo;
import com.galvedor.user.SignedInDevice;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles the virtual screens of the sign-in dialogue: reauthentication, the passkey list,
 * the administrator e-mail address ask and the &#8220;Stay signed in?&#8221; step.
 * <p>The authentication work itself runs behind {@link IUserAuthenticationUI}.</p>
 */
@VS(ref = "SignIn:/vs/signin")
public class SignInHandler 
{
	private IUserAuthenticationUI auth;
	private SignInTexts texts;
	private SignInFlow flow;
	private RememberedAccounts accounts;

	/** The answer to &#8220;Stay signed in?&#8221; kept on the device, <code>null</code> while none is known,
	 * see {@link #stayAnswer(IClientSessionGyro)}. */
	private Boolean stayAnswer;
	/** Whether {@link #stayAnswer} has been read from the device. */
	private boolean stayAnswerRead;

	/** Arms the passkey ceremony of the reauthentication screen; the answer arrives at {@link #onReauthAnswer}.
	 * If no ceremony can be started, the passkey button is hidden. */
	private void armReauth(IClientSessionGyro clientGyro)
	{
		try
		{
			String options = auth.startPasskeyAssertion(clientGyro, false);
			flow.arm(clientGyro, "reauth", "passkey", false, options,
				  (json, error) -> onReauthAnswer(clientGyro, json, error));
		}
		catch (UserException exc)
		{
			flow.visible("reauth/passkey", false);
		}
	}

	/** Arms the passkey ceremony of the reauthentication screen when none is pending or answered.
	 *
	 * @param event The action event. */
	@OnVSAction(name = "reauth/passkey")
	public void onReauthPasskey(VSActionEvent event)
	{
		IClientSessionGyro clientGyro = client((VSBaseEventWithTrigger<?>) event);
		// A ceremony that is pending or already answered is left alone, so a second press does not
		// start another one.
		if (flow.take("reauth", "passkey") || flow.wasAnswered("reauth", "passkey")) return;
		armReauth(clientGyro);
	}

	/** Gets the answer of the passkey ceremony armed on the reauthentication screen.
	 * Success confirms the reauthentication; on an error or a refusal the message is shown and the ceremony is re-armed.
	 *
	 * @param clientGyro The client.
	 * @param json The ceremony answer.
	 * @param error The error when the ceremony did not finish, otherwise <code>null</code>. */
	private void onReauthAnswer(IClientSessionGyro clientGyro, String json, String error)
	{
		String lc = lc(clientGyro);
		if (error != null)
		{
			flow.set("reauth/message", texts.get(lc, passkeyErrorTextID(clientGyro, error), "host", pageHost(clientGyro)));
			// Re-armed so the passkey button works again after the error.
			armReauth(clientGyro);
			return;
		}
		try
		{
			auth.finishPasskeyAssertion(clientGyro, json);
		}
		catch (UserException exc)
		{
			SigninResult result = exc.getAuthenticationResult();
			// A failure without a result is treated as a system failure. Screen-1 results show the
			// generic passkey failure text on this screen rather than their own.
			SignInTexts.Mapped mapped = SignInTexts.forResult(result == null ? SigninResult.SYSTEM_FAILURE : result);
			flow.set("reauth/message", texts.get(lc, mapped.screen() == 1 ? "signin.passkey.failed" : mapped.textID(),
				  										"minutes", "15", "app", appName(lc)));
			// The ceremony is re-armed so the user can try again without another press.
			armReauth(clientGyro);
			return;
		}
		confirmed(clientGyro);
	}

	/** Confirms the reauthentication with the password.
	 *
	 * @param event The action event. */
	@OnVSAction(name = "reauth/confirm")
	public void onReauthConfirm(VSActionEvent event)
	{
		IClientSessionGyro clientGyro = client((VSBaseEventWithTrigger<?>) event);
		String lc = lc(clientGyro);
		String password = flow.get("reauth/password");
		// An empty password is refused here and never sent to reauthenticate.
		if (password.isEmpty()) {
			flow.set("reauth/message", texts.get(lc, "signin.password.error.empty"));
			return;
		}
		SigninResult result;
		try {
			result = auth.reauthenticate(clientGyro, password);
		}
		catch (IllegalStateException exc) {
			// On this exception the flow starts over at enter() instead of showing a message.
			enter(clientGyro);
			return;
		}
		// The password is cleared before any outcome is shown, so it never stays in the field
		// after a try.
		flow.set("reauth/password", "");
		if (result == SigninResult.SUCCESS)
			confirmed(clientGyro);
		else if (SignInTexts.forResult(result).textID().equals("signin.password.error.invalid"))
			flow.set("reauth/message", texts.get(lc, "signin.change.error.current"));
		else
			refused(clientGyro, result, "reauth/message");
	}

	/** Finishes a successful reauthentication: runs the pending action, or shows the security page when there is none.
	 *
	 * @param clientGyro The client. */
	private void confirmed(IClientSessionGyro clientGyro)
	{
		// The action is taken and cleared before it runs because it may call showReauth again, for
		// example when the server still answers RECENT_SIGNIN_REQUIRED, and that stores a new
		// action; clearing after the run would drop that new action.
		Runnable action = flow.reauthAction;
		flow.reauthAction = null;
		if (action == null) 
			showSecurity(clientGyro, null);
		else	
			action.run();
	}

	/** Cancels the reauthentication without doing the action.
	 *
	 * @param event The action event. */
	@OnVSAction(name = "reauth/cancel")
	public void onReauthCancel(VSActionEvent event)
	{
		// The pending action is dropped, so a later reauthentication cannot run it.
		flow.reauthAction = null;
		IClientSessionGyro clientGyro = client((VSBaseEventWithTrigger<?>) event);
		if (flow.hostReturn != null)
			returnToHost(clientGyro);
		else	
			showSecurity(clientGyro, null);
	}

	/** Starts the registration of a new passkey for the signed-in user, after a reauthentication when the
	 * last sign-in is not recent.
	 *
	 * @param event The action event.
	 */
	@OnVSActions({@OnVSAction(name = "security/passkeyAdd"), @OnVSAction(name = "keys/add")})
	public void onSecurityPasskeyAdd(VSActionEvent event) 
	{
		IClientSessionGyro clientGyro = client((VSBaseEventWithTrigger<?>) event);
		if (signedInUser() == null) {
			enter(clientGyro);
			return;
		}
		// The page to come back to after the registration is kept here.
		flow.passkeyReturn = "keys".equals(flow.current) ? "keys" : "security";	// adding from the passkey page returns there
		if (auth.isRecentlyAuthenticated(clientGyro)) {
			showPasskey(clientGyro, SignInFlow.Ceremony.REGISTER, null);
		}
		else {
			showReauth(clientGyro, "signin.reauth.action.passkey", () -> showPasskey(clientGyro, SignInFlow.Ceremony.REGISTER, null));
		}
	}

	/** Opens the passkey list of the signed-in user.
	 *
	 * @param event The action event.
	 */
	@OnVSAction(name = "security/passkeysOpen")
	public void onSecurityPasskeys(VSActionEvent event) 
	{
		IClientSessionGyro clientGyro = client((VSBaseEventWithTrigger<?>) event);
		if (signedInUser() == null) {
			enter(clientGyro);
		} else {
			showKeys(clientGyro, null);
		}
	}

	/** Draws the passkey list of the signed-in user, up to 8 rows, with the rename row hidden.
	 *
	 * @param clientGyro The client.
	 * @param status One-shot line: a confirmation or a reason to retry.
	 */
	private void showKeys(IClientSessionGyro clientGyro, String status) 
	{	
		String lc = lc(clientGyro);
		List<PasskeyInfo> list = passkeys(clientGyro);
		// The list is kept as drawn, so a row button resolves against the rows on screen; any open
		// rename is dropped.
		flow.keys = list;
		flow.renaming = null;
		// There are always 8 rows. Rows past the list are emptied and hidden, so a longer earlier
		// list leaves nothing stale. Example: with 11 keys, rows 1 to 8 are shown and keys/more
		// gets n = 3.
		for (int ii = 1; ii <= 8; ii++) {
			PasskeyInfo k = ii <= list.size() ? list.get(ii - 1) : null;
			flow.set("keys/key" + ii, k == null ? "" : describe(clientGyro, k));
			flow.visible("keys/key" + ii, k != null);
			flow.visible("keys/rename" + ii, k != null);
			flow.visible("keys/remove" + ii, k != null);
		}
		int more = list.size() - 8;
		flow.set("keys/more", more > 0 ? texts.get(lc, "signin.keys.more", "n", Integer.toString(more)) : "");
		flow.set("keys/name", "");
		flow.set("keys/nameLabel", "");
		flow.visible("keys/nameLabel", false);
		flow.visible("keys/name", false);
		flow.visible("keys/save", false);
		flow.visible("keys/cancel", false);
		flow.set("keys/status", status);
		flow.show(clientGyro, "keys", null, !"keys".equals(flow.current));
	}

	/** One key row text: the passkey nickname with its creation day and, if it was used, its last use day.
	 * 
	 * @param clientGyro The client.
	 * @param k The key.
	 */
	private String describe(IClientSessionGyro clientGyro, PasskeyInfo k) 
	{
		String lc = lc(clientGyro);
		String s = k.nickname + " \u00b7 " + texts.get(lc, "signin.keys.created", "date", date(clientGyro, k.created));
		// A lastUsed of 0 or less means never used, so no last-use day is added.
		if (k.lastUsed > 0)
			s += " \u00b7 " + texts.get(lc, "signin.keys.lastUsed", "date", date(clientGyro, k.lastUsed));
		return s;
	}

	/** The passkey of the given list row of the shown page, <code>null</code> if there is none.
	 *
	 * @param n The row, 1 to 8.
	 */
	private PasskeyInfo key(int n) 
	{
		// Rows past the end of the list, such as a button of a row that has since gone, give null.
		return n >= 1 && n <= flow.keys.size() ? flow.keys.get(n - 1) : null;
	}

	/** Opens the rename row for the row key: the name field gets the key nickname.
	 *
	 * @param event The action event.
	 * @param n The row, 1 to 8.
	 */
	private void rename(VSActionEvent event, int n) 
	{
		IClientSessionGyro clientGyro = client((VSBaseEventWithTrigger<?>) event);
		PasskeyInfo k = key(n);
		if (k == null) {
			showKeys(clientGyro, texts.get(lc(clientGyro), "signin.keys.gone"));
			return;
		}
		// The rename keeps the key id, not the row, so the save targets this key even after the
		// list changes.
		flow.renaming = k.id;
		flow.set("keys/nameLabel", texts.get(lc(clientGyro), "signin.keys.name"));
		flow.set("keys/name", k.nickname);
		flow.visible("keys/nameLabel", true);
		flow.visible("keys/name", true);
		flow.visible("keys/save", true);
		flow.visible("keys/cancel", true);
		flow.show(clientGyro, "keys", "name", false);
	}

	/** Saves the rename of the key being renamed.
	 *
	 * @param event The action event.
	 */
	@OnVSAction(name = "keys/save")
	public void onKeysSave(VSActionEvent event) 
	{
		IClientSessionGyro clientGyro = client((VSBaseEventWithTrigger<?>) event);
		// Blank names are refused before the rename target is checked.
		String name = flow.get("keys/name").trim();
		if (name.isEmpty()) {
			flow.set("keys/status", texts.get(lc(clientGyro), "signin.keys.error.empty"));
			return;
		}
		// With no key being renamed, the list is just redrawn.
		if (flow.renaming == null)
			showKeys(clientGyro, null);
		else	
			renameKey(clientGyro, flow.renaming, name);
	}


	/** Renames the passkey, after a reauthentication if the server asks for one.
	 *
	 * @param clientGyro The client.
	 * @param id The passkey to rename.
	 * @param name The new display name.
	 */
	private void renameKey(IClientSessionGyro clientGyro, String id, String name) 
	{
		String lc = lc(clientGyro);
		SigninResult result;
		try 
		{
			result = auth.renamePasskey(clientGyro, id, name);
		}
		catch (IllegalStateException exc) 
		{
			enter(clientGyro);
			return;
		}
		// After the reauthentication the same id and name are tried again through the stored
		// action.
		if (result == SigninResult.RECENT_SIGNIN_REQUIRED)
			showReauth(clientGyro, "signin.reauth.action.passkeyRename", () -> renameKey(clientGyro, id, name));
		else if (result == SigninResult.SUCCESS)
			showKeys(clientGyro, texts.get(lc, "signin.keys.renamed"));
		else if (result == SigninResult.INVALID_PASSKEY)
			showKeys(clientGyro, texts.get(lc, "signin.keys.gone"));
		else	
			showKeys(clientGyro, securityRefusal(clientGyro, result));
	}

	/** Cancels the rename and returns the plain list.
	 *
	 * @param event The action event.
	 */
	@OnVSAction(name = "keys/cancel")
	public void onKeysCancel(VSActionEvent event) 
	{
		showKeys(client((VSBaseEventWithTrigger<?>) event), null);
	}

	/** Removes the passkey of the row.
	 *
	 * @param event The action event.
	 * @param n The row, 1 to 8.
	 */
	private void removeRow(VSActionEvent event, int n) 
	{
		IClientSessionGyro clientGyro = client((VSBaseEventWithTrigger<?>) event);
		PasskeyInfo k = key(n);
		if (k == null) 
			showKeys(clientGyro, texts.get(lc(clientGyro), "signin.keys.gone"));
		else 
			removeKey(clientGyro, k.id, k.nickname);
	}

	/** Removes the passkey, after a reauthentication if the server asks for one.
	 *
	 * @param clientGyro The client.
	 * @param id The passkey to remove.
	 * @param name The key display name.
	 */
	private void removeKey(IClientSessionGyro clientGyro, String id, String name) 
	{
		String lc = lc(clientGyro);
		SigninResult result;
		try 
		{
			result = auth.removePasskey(clientGyro, id);
		}
		catch (IllegalStateException exc) 
		{
			enter(clientGyro);
			return;
		}
		// The removed text uses the nickname taken when the row was pressed.
		if (result == SigninResult.RECENT_SIGNIN_REQUIRED)
			showReauth(clientGyro, "signin.reauth.action.passkeyRemove", () -> removeKey(clientGyro, id, name));
		else if (result == SigninResult.SUCCESS)
			showKeys(clientGyro, texts.get(lc, "signin.keys.removed", "name", name));
		else if (result == SigninResult.INVALID_PASSKEY)
			showKeys(clientGyro, texts.get(lc, "signin.keys.gone"));
		else	
			showKeys(clientGyro, securityRefusal(clientGyro, result));
	}

	/** Returns from the passkey list to the security page. */
	@OnVSAction(name = "keys/back")
	public void onKeysBack(VSActionEvent event) 
	{
		showSecurity(client((VSBaseEventWithTrigger<?>) event), null);
	}

	@OnVSAction(name = "keys/rename1")
	public void onKeyRename1(VSActionEvent event) {rename(event, 1);}
	@OnVSAction(name = "keys/rename2")
	public void onKeyRename2(VSActionEvent event) {rename(event, 2);}
	@OnVSAction(name = "keys/rename3")
	public void onKeyRename3(VSActionEvent event) {rename(event, 3);}
	@OnVSAction(name = "keys/rename4")
	public void onKeyRename4(VSActionEvent event) {rename(event, 4);}
	@OnVSAction(name = "keys/rename5")
	public void onKeyRename5(VSActionEvent event) {rename(event, 5);}
	@OnVSAction(name = "keys/rename6")
	public void onKeyRename6(VSActionEvent event) {rename(event, 6);}
	@OnVSAction(name = "keys/rename7")
	public void onKeyRename7(VSActionEvent event) {rename(event, 7);}
	@OnVSAction(name = "keys/rename8")
	public void onKeyRename8(VSActionEvent event) {rename(event, 8);}
	@OnVSAction(name = "keys/remove1")
	public void onKeyRemove1(VSActionEvent event) {removeRow(event, 1);}
	@OnVSAction(name = "keys/remove2")
	public void onKeyRemove2(VSActionEvent event) {removeRow(event, 2);}
	@OnVSAction(name = "keys/remove3")
	public void onKeyRemove3(VSActionEvent event) {removeRow(event, 3);}
	@OnVSAction(name = "keys/remove4")
	public void onKeyRemove4(VSActionEvent event) {removeRow(event, 4);}
	@OnVSAction(name = "keys/remove5")
	public void onKeyRemove5(VSActionEvent event) {removeRow(event, 5);}
	@OnVSAction(name = "keys/remove6")
	public void onKeyRemove6(VSActionEvent event) {removeRow(event, 6);}
	@OnVSAction(name = "keys/remove7")
	public void onKeyRemove7(VSActionEvent event) {removeRow(event, 7);}
	@OnVSAction(name = "keys/remove8")
	public void onKeyRemove8(VSActionEvent event) {removeRow(event, 8);}

	/** Passes the gates between a freshly signed-in user and the host: the administrator e-mail address ask,
	 * the e-mail verification, the offer, then the &#8220;Stay signed in?&#8221; step.
	 *
	 * @param clientGyro The client.
	 */
	private void complete(IClientSessionGyro clientGyro)
	{
		// Each gate returns true when it showed a screen, and the flow stops there.
		// onAdminEmailSave calls complete() again after a save, so the later gates run then.
		if (adminEmailGate(clientGyro))
			return;
		if (verifyGate(clientGyro))
			return;
		if (offer(clientGyro)) 
			return;
		stayStep(clientGyro);
	}

	/** Asks &#8220;Stay signed in?&#8221; when needed, otherwise keeps the user signed in if so answered and hands over.
	 *
	 * @param clientGyro The client.
	 */
	private void stayStep(IClientSessionGyro clientGyro)
	{
		boolean iiziRun = isIiziRun(clientGyro);
		boolean server = serverLetsStay();
		// The iizi Run app always counts as having answered yes.
		Boolean answer = iiziRun ? Boolean.TRUE : stayAnswer(clientGyro);
		if (SignInFlow.asksToStaySignedIn(iiziRun, server, answer)) {
			showStay(clientGyro);
			return;
		}
		// Staying signed in needs both a yes and the server setting.
		if (Boolean.TRUE.equals(answer) && server)
			staySignedIn(clientGyro);
		flow.handOver(clientGyro);
	}

	/** Shows the e-mail verification screen when the signed-in user has to verify the address.
	 *
	 * @param clientGyro The client.
	 * @return <code>true</code> if the screen was shown.
	 */
	private boolean verifyGate(IClientSessionGyro clientGyro)
	{
		if (signedInUser() != null && SignInFlow.asksToVerifyEmail(auth.getSignInMethods(clientGyro))) {
			EmailVerificationState state = auth.getEmailVerificationState(clientGyro);
			// A missing address is shown as an empty field.
			showVerify(clientGyro, state.email() == null ? "" : state.email(), false);
			return true;
		}
		return false;
	}

	/** Shows the administrator e-mail address screen when the signed-in administrator has no real e-mail address.
	 *
	 * @param clientGyro The client.
	 * @return <code>true</code> if the screen was shown.
	 */
	private boolean adminEmailGate(IClientSessionGyro clientGyro)
	{
		if (!AdministratorAccess.needsRealEmail(signedInUser()))
			return false;
		String lc = lc(clientGyro);
		AuthenticatedUser user = signedInUser();
		// needsRealEmail was given the same user; the null test only guards the text.
		flow.set("adminEmail/text", texts.get(lc, "signin.adminEmail.text", "account", user != null ? user.userName : ""));
		flow.set("adminEmail/address", "");
		flow.set("adminEmail/message", "");
		flow.show(clientGyro, "adminEmail", "address", false);
		return true;
	}

	/** Saves the real e-mail address of the administrator and mails the verification link to it.
	 *
	 * @param event The action event.
	 */
	@OnVSAction(name = "adminEmail/save")
	public void onAdminEmailSave(VSActionEvent event)
	{
		IClientSessionGyro clientGyro = client((VSBaseEventWithTrigger<?>) event);
		String lc = lc(clientGyro);
		AuthenticatedUser user = signedInUser();
		if (user == null) {
			enter(clientGyro);
			return;
		}
		String address = flow.get("adminEmail/address").trim();
		// cases follow the declaration order of AdministratorAccess.EmailOutcome
		switch (AdministratorAccess.setRealEmail(user, address).ordinal()) {
			case 0:
			{
				SigninResult mailed = auth.resendVerificationMail(clientGyro);
				if (mailed == SigninResult.SUCCESS) {
					// The field is cleared only when the mail went out; on failure the address
					// stays and appears in the message.
					flow.set("adminEmail/address", "");
					complete(clientGyro);
					break;
				}
				ILog.WARNING(getClass(), "SignIn could not mail the verification link to the new address of administrator \""
					  + user.userName + "\": " + mailed);
				flow.set("adminEmail/message", texts.get(lc, "signin.adminEmail.notSent", "email", address, "why",
					  notSentText(clientGyro, mailed)));
				break;
			}
			case 2:
				complete(clientGyro);
				break;
			case 3:
				flow.set("adminEmail/message", texts.get(lc, "signin.common.systemFailure"));
				break;
			default:
				flow.set("adminEmail/message", texts.get(lc, "signin.adminEmail.error.invalid"));
				break;
		}
	}

	/** Signs out from the administrator e-mail address screen. */
	@OnVSAction(name = "adminEmail/signOut")
	public void onAdminEmailSignOut(VSActionEvent event)
	{
		signOut(client((VSBaseEventWithTrigger<?>) event), false);
	}

	/** Keeps the answer to &#8220;Stay signed in?&#8221; and acts on it; on &#8220;No&#8221; the device forgets
	 * the user and the remembered accounts.
	 *
	 * @param clientGyro The client.
	 * @param yes The answer.
	 */
	private void answerStay(IClientSessionGyro clientGyro, boolean yes)
	{
		// A failed save is only logged; the flow goes on.
		if (!RememberedAccounts.saveStayAnswer(clientGyro, yes))
			ILog.WARNING(getClass(), "SignIn could not keep the answer to \"Stay signed in?\" on the device; it is asked again next time");
		// The flag is set with the value, so stayAnswer() never reloads the device value over this
		// answer. The answer holds for this session even when the device could not keep it.
		stayAnswer = yes;
		stayAnswerRead = true;
		if (yes) {
			staySignedIn(clientGyro);
			return;
		}
		// &#8220;No&#8221; forgets the user on the device: no provider, both flags false.
		auth.rememberUser(clientGyro, null, false, false, permissions(clientGyro));
		// The device trust for two-step verification is applied after the forget, only when it was
		// ticked and a user is signed in.
		if (flow.trustTicked && signedInUser() != null && !auth.trustDeviceForMFA(clientGyro, true))
			ILog.WARNING(getClass(), "SignIn could not keep the trust of the device for two-step verification after \"No\"");
		RememberedAccounts ra = accounts(clientGyro);
		// The remembered accounts are written back only when there was something to clear.
		if (!ra.isEmpty()) {
			ra.clear();
			ra.save(clientGyro);
		}
	}

	/** Keeps the user signed in on the device. */
	private void staySignedIn(IClientSessionGyro clientGyro)
	{
		if (!auth.rememberUser(clientGyro, AuthenticationProvider.Internal, true, true, permissions(clientGyro)))
			ILog.WARNING(getClass(), "SignIn could not keep the user signed in on the device");
	}

	/** Resumes a sign-in kept on the device.
	 *
	 * @param clientGyro The client.
	 * @return <code>true</code> if a screen was shown or the user was handed over.
	 */
	private boolean resume(IClientSessionGyro clientGyro)
	{
		IUserAuthenticationInfo info;
		try {
			info = auth.performDeviceSignIn(clientGyro, permissions(clientGyro));
		}
		catch (UserException exc) {
			SigninResult result = exc.getAuthenticationResult();
			SignInTexts.Mapped mapped = SignInTexts.forResult(result == null ? SigninResult.SYSTEM_FAILURE : result);
			// Only screen-1 failures are shown here; others return false, and the caller goes on
			// as if no sign-in was kept.
			if (mapped.screen() != 1)
				return false;
			service(clientGyro, mapped.titleID(), mapped.textID());
			return true;
		}
		// A null info means no sign-in is kept on the device.
		if (info == null)
			return false;
		// cases follow the declaration order of SignInFlow.Next
		switch (SignInFlow.route(info).ordinal()) {
			case 0:
				fillTexts(clientGyro);
				secondStep(clientGyro);
				return true;
			case 1:
				// No old password was typed in a device sign-in, so none is carried to the change
				// screen.
				flow.mustChangeOld = null;
				showChange(clientGyro, true);
				return true;
			case 2:
			case 3:
				fillTexts(clientGyro);
				passkeyPending(clientGyro, info.getSigninResult());
				return true;
			default:
				if (!adminEmailGate(clientGyro) && !verifyGate(clientGyro))
					flow.handOver(clientGyro);
				return true;
		}
	}

	/** The answer to &#8220;Stay signed in?&#8221; kept on the device, read once. */
	private Boolean stayAnswer(IClientSessionGyro clientGyro)
	{
		// With no client nothing is read and the flag stays false, so a later call with a client
		// still reads the device.
		if (!stayAnswerRead && clientGyro != null) {
			stayAnswer = RememberedAccounts.loadStayAnswer(clientGyro);
			stayAnswerRead = true;
		}
		return stayAnswer;
	}

	/** The devices the signed-in user is signed in on, the current one first. */
	private List<SignedInDevice> devices(IClientSessionGyro clientGyro)
	{
		List<SignedInDevice> list = new ArrayList<>();
		if (signedInUser() == null)
			return list;
		SignedInDevice[] all;
		try {
			all = auth.getSignedInDevices(clientGyro);
		}
		catch (IllegalStateException exc) {
			// A failed lookup gives an empty list rather than an error.
			return list;
		}
		for (SignedInDevice d : all) {
			// The current device goes to the front; the others keep their order.
			if (d.current())
				list.add(0, d);
			else
				list.add(d);
		}
		return list;
	}

	/** Whether the client is the iizi Run device app. */
	private static boolean isIiziRun(IClientSessionGyro clientGyro)
	{
		EnvProps env = clientGyro == null ? null : clientGyro.getEnvironment();
		StringMapProp client = env == null ? null : env.getClientEnv();
		// Only the exact string "true" counts; a missing environment means not iizi Run.
		if (client != null && "true".equals(client.getValue("izr.device")))
			return true;
		return false;
	}

	/** Whether the client is a phone; <code>false</code> when it cannot be told. */
	private static boolean isPhone(IClientSessionGyro clientGyro)
	{
		EnvProps env = clientGyro == null ? null : clientGyro.getEnvironment();
		if (env == null)
			return false;
		try {
			// Any runtime failure of the selector counts as not a phone.
			return DeviceMatch.match(env, "dev-isPhone");
		}
		catch (RuntimeException exc) {
			ILog.FINE(SignInHandler.class, "SignIn could not tell whether the client is a phone: the QR code is shown", exc);
			return false;
		}
	}

	/** Whether the server settings allow staying signed in. */
	private static boolean serverLetsStay()
	{
		ServerShell server = ServerShell.getInstance();
		// Without a server instance, staying signed in is not allowed.
		if (server != null && server.getServerSettings().isStaySignedInEnabled())
			return true;
		return false;
	}

}
