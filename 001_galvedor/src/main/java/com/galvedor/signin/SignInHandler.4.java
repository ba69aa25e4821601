package com.galvedor.signin;
import com.galvedor.ILog;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSActions;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.user.EmailVerificationState;
import com.galvedor.user.SignInMethods;
import com.galvedor.user.SignInPolicy;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;

/** Serves the sign-in screens. */
@VS(ref="SignIn:/vs/signin")
public class SignInHandler
	{
	private AppSessionGyro appGyro;
	private IUserAuthenticationUI auth;
	private SignInTexts texts;
	private SignInFlow flow;
	private RememberedAccounts accounts;
	//	account whose info listener is currently installed
	private AuthenticatedUser followedUser;
	//	created once; follow moves it from account to account
	private Runnable followListener;
	//	status last shown on the Security page; the info listener redraws the page with it
	private String securityStatus;
	private Boolean stayAnswer;

	/**
	 *	Confirms the authenticator app enrolment with the typed code.
	 */
	@OnVSAction(name="setup/turnOn")
	public void onSetupTurnOn(VSActionEvent aEvent)
		{
		IClientSessionGyro clientGyro = client(aEvent);
		String lc = lc(clientGyro);
		String code = flow.get("setup/code").trim();
		if (code.isEmpty())
			{
			//	a blank code is not sent
			flow.set("setup/message", texts.get(lc, "signin.mfa.error.empty"));
			return;
			}
		String[] codes;
		try
			{
			codes = auth.confirmTotpEnrolment(clientGyro, code);
			}
		catch (UserException rather)
			{
			SigninResult rc = rather.getAuthenticationResult();
			// The typed code is emptied on every refusal, so a rejected code is never left in the
			// field.
			flow.set("setup/code", "");
			if (rc == SigninResult.INVALID_CODE)
				{
				flow.set("setup/message", texts.get(lc, "signin.totp.error"));
				driftNamed(clientGyro, rc, "setup/message");
				}
			else
				{
				if (rc == SigninResult.TOO_MANY_CODES)
					{
					//	the enrolment can no longer be confirmed: offer to start over
					clearSetup(clientGyro);
					flow.set("setup/message", texts.get(lc, "signin.totp.tooMany"));
					flow.show(clientGyro, "setup", "startOver", false);
					}
				else if (rc == SigninResult.SECOND_FACTOR_NOT_ENROLLED || rc == SigninResult.PENDING_EXPIRED)
					{
					//	the enrolment is gone: a fresh one has to be started
					clearSetup(clientGyro);
					// When the setup was offered right after a sign-in by code, losing the
					// enrolment still completes that sign-in as a success instead of leaving the
					// user on the setup screen.
					if (flow.setupAfterCode)
						{
						flow.setupAfterCode = false;
						signedInBySecondStep(clientGyro, SigninResult.SUCCESS);
						}
					else if (flow.fromSecurity)
						{
						showSecurity(clientGyro, texts.get(lc, "signin.totp.expired"));
						}
					else
						{
						expired(clientGyro);
						}
					}
				else
					{
					refused(clientGyro, rc, "setup/message");
					}
				}
			return;
			}
		//	trusts this device for two-step verification when the box was ticked and the policy allows it
		boolean trust = policy(clientGyro).trustDeviceDays() > 0 && "true".equals(flow.get("setup/trust"));
		// The box is reset whatever happens, so the next setup starts unticked.
		flow.set("setup/trust", "false");
		if (trust)
			{
			// Recorded even when the trust cannot be applied yet because no account is signed in.
			flow.trustTicked = true;
			if (signedInUser() != null)
				{
				if (!auth.trustDeviceForMFA(clientGyro, true))
					{
					//	the two-step setup stands; the device is just not trusted
					ILog.WARNING(getClass(), "SignIn could not trust the device for two-step verification at the enrolment");
					}
				}
			else
				{
				//	no account is signed in yet: the sign-in still waits for its passkey
				ILog.INFO(getClass(), "SignIn does not trust the device at the enrolment: the sign-in waits for its passkey");
				}
			}
		// The key and QR code are cleared only after codes were returned. When the enrolment
		// succeeds they leave the form before the recovery codes show.
		clearSetup(clientGyro);
		showCodes(clientGyro, codes);
		}

	/**
	 *	Leaves the authenticator app setup, emptying its key and QR code.
	 */
	@OnVSAction(name="setup/back")
	public void onSetupBack(VSActionEvent aEvent)
		{
		IClientSessionGyro clientGyro = client(aEvent);
		clearSetup(clientGyro);
		if (flow.setupAfterCode)
			{
			flow.setupAfterCode = false;
			signedInBySecondStep(clientGyro, SigninResult.SUCCESS);
			}
		else if (flow.fromSecurity && !flow.fromChoice)
			{
			//	opened from Security: go back there
			showSecurity(clientGyro, null);
			}
		else
			{
			showProtect(clientGyro);
			}
		}

	private void clearSetup(IClientSessionGyro aClient)
		{
		flow.set("setup/key", "");
		flow.set("setup/code", "");
		flow.otpauth = null;
		flow.image(aClient, "setup", "qr", null);
		}

	/**
	 *	Shows the recovery codes until the user confirms that they are saved.
	 */
	private void showCodes(IClientSessionGyro aClient, String[] aCodes)
		{
		// An empty list skips the codes page and goes on as if they had been saved.
		if (aCodes.length == 0)
			{
			//	no codes to show
			afterCodes(aClient);
			return;
			}
		flow.set("codes/text", texts.get(lc(aClient), "signin.codes.text"));
		flow.set("codes/list", String.join("\n", aCodes));
		flow.set("codes/saved", "false");
		// Continue stays disabled until the saved box is ticked; onCodesSaved enables it.
		flow.enabled("codes/continue", false);
		flow.show(aClient, "codes", "saved", false);
		}

	/** The codes can only be left once the user says they have been kept. */
	@OnVSChange(name="codes/saved")
	public void onCodesSaved(VSChangeEvent aEvent)
		{
		flow.enabled("codes/continue", "true".equals(flow.get("codes/saved")));
		}

	@OnVSAction(name="codes/continue")
	public void onCodesContinue(VSActionEvent aEvent)
		{
		IClientSessionGyro clientGyro = client(aEvent);
		// This check repeats the enabled state, so the action does nothing while the box is
		// unticked.
		if (!"true".equals(flow.get("codes/saved"))) return;
		//	the codes are cleared from the form before going on
		flow.set("codes/list", "");
		flow.set("codes/saved", "false");
		afterCodes(clientGyro);
		}

	/**
	 *	Leaves the codes: back to Security when the setup came from there, otherwise on with the sign-in.
	 */
	private void afterCodes(IClientSessionGyro aClient)
		{
		// Both flags are reset before moving on, so a later setup does not inherit them.
		flow.fromChoice = false;
		flow.setupAfterCode = false;
		if (flow.fromSecurity)
			{
			flow.fromSecurity = false;
			// Renewal takes precedence over passkeyFactor; when neither is set, the authenticator
			// app message is used.
			showSecurity(aClient, texts.get(lc(aClient), flow.renewal ? "signin.security.codesSaved"
			                                              : (flow.passkeyFactor ? "signin.passkey.factorDone" : "signin.totp.done")));
			// The flags are reset only after they picked the message above.
			flow.renewal = false;
			flow.passkeyFactor = false;
			}
		else if (auth.getPendingSignIn(aClient) != null)
			{
			//	a sign-in is still pending
			passkeyPending(aClient, auth.getPendingSignIn(aClient));
			}
		else
			{
			signedInBySecondStep(aClient, SigninResult.SUCCESS);
			}
		}

	/**
	 *	Message for a refused change on the Security page; null when there is nothing to add.
	 */
	private String securityRefusal(IClientSessionGyro aClient, SigninResult aRc)
		{
		String lc = lc(aClient);
		//	both need a fresh sign-in
		if (aRc == SigninResult.SECOND_FACTOR_REQUIRED || aRc == SigninResult.RECENT_SIGNIN_REQUIRED)
			{
			return texts.get(lc, "signin.security.signInAgain");
			}
		// null leaves the status line empty.
		if (aRc == SigninResult.SECOND_FACTOR_ALREADY_ENROLLED || aRc == SigninResult.SECOND_FACTOR_NOT_ENROLLED)
			{
			return null;
			}
		// A null result is treated as a system failure. Results mapped to screen 1 get the generic
		// system-failure text.
		SignInTexts.Mapped m = SignInTexts.forResult(aRc == null ? SigninResult.SYSTEM_FAILURE : aRc);
		return texts.get(lc, m.screen() == 1 ? "signin.common.systemFailure" : m.textID(),
		    "minutes", "15", "app", appName(lc));
		}

	@OnVSAction(name="account/security")
	public void onAccountSecurity(VSActionEvent aEvent)
		{
		showSecurity(client(aEvent), null);
		}

	@OnVSAction(name="account/signOut")
	public void onSignOut(VSActionEvent aEvent)
		{
		//	signs out but keeps the account remembered on this device
		signOut(client(aEvent), false);
		}

	@OnVSAction(name="account/signOutForget")
	public void onSignOutForget(VSActionEvent aEvent)
		{
		signOut(client(aEvent), true);
		}

	@OnVSAction(name="account/close")
	public void onAccountClose(VSActionEvent aEvent)
		{
		flow.handOver(client(aEvent));
		}

	/**
	 *	Signs the user out, forgetting the account on this device when asked to.
	 */
	private void signOut(IClientSessionGyro aClient, boolean aForget)
		{
		AuthenticatedUser user = signedInUser();
		String status = "signedOut";
		// Forgetting needs a signed-in user; without one this is a plain sign-out.
		if (aForget && user != null)
			{
			RememberedAccounts ra = accounts(aClient);
			String id = identifierOf(ra, user);
			ra.remove(id);
			ra.save(aClient);
			//	also clears the remembered user
			auth.rememberUser(aClient, null, false, false, permissions(aClient));
			status = "removed:" + displayName(user, id);
			}
		// The status is written and the history cleared before signing out.
		writeStatus(aClient, status);
		appGyro.clearAppHistory();
		// When signOut returns false, the entry screen is shown from here.
		if (!auth.signOut(aClient, false)) enter(aClient);
		}

	/**
	 *	The identifier this account is remembered under, matched by user name or e-mail; the user name when none matches.
	 */
	private static String identifierOf(RememberedAccounts aRA, AuthenticatedUser aUser)
		{
		String email = aUser.getBasicUserInfo().email;
		for (RememberedAccounts.Account a : aRA.list())
			{
			// Matching ignores case and goes in list order; the first account whose identifier
			// equals either the user name or the e-mail wins.
			if (a.identifier().equalsIgnoreCase(aUser.userName)) return a.identifier();
			if (email != null && a.identifier().equalsIgnoreCase(email)) return a.identifier();
			}
		// Without a match, the user name is used as the identifier to remove.
		return aUser.userName;
		}

	/**
	 *	Listens to the signed-in account's info so that the Security page is redrawn when it changes.
	 */
	private void follow(AuthenticatedUser aUser)
		{
		// Returning on the same account keeps the listener from being added to it twice.
		if (aUser == followedUser) return;
		// The listener is taken off the previous account before switching, so only one account
		// ever redraws this page.
		if (followedUser != null && followListener != null) followedUser.removeInfoListener(followListener);
		followedUser = aUser;
		if (aUser == null) return;
		// The listener and the dispose hook are made on the first follow only. Later calls reuse
		// the same Runnable, so removeInfoListener finds it.
		if (followListener == null)
			{
			//	the redraw goes through the app's queue and happens only while the Security page shows
			followListener = () -> appGyro.post(() ->
				{
				if (appGyro.isDisposed()) return;
				// A notice that arrives after another account signed in, or while another page
				// shows, is dropped. The redraw reuses the status last shown.
				if ("security".equals(flow.current) && signedInUser() == followedUser) showSecurity(client(null), securityStatus);
				});
			//	lets go of the account when the app is disposed
			appGyro.addDisposeListener(gyro -> follow(null));
			}
		aUser.addInfoListener(followListener);
		}

	private void showSecurity(IClientSessionGyro aClient, String aStatus)
		{
		// Kept for the info listener, which redraws with the same status line.
		securityStatus = aStatus;
		follow(signedInUser());
		String lc = lc(aClient);
		SignInMethods methods = auth.getSignInMethods(aClient);
		// Without methods or a recorded change, the password shows masked.
		long changed = methods == null ? 0 : methods.lastPasswordChange();
		flow.set("security/password", changed > 0
			? texts.get(lc, "signin.security.passwordChanged", "date", date(aClient, changed)) : "••••••••");
		EmailVerificationState state = auth.getEmailVerificationState(aClient);
		String email;
		// A null or empty e-mail both show as "none".
		if (state.email() == null || state.email().isEmpty()) email = texts.get(lc, "signin.security.emailNone");
		else email = state.email() + " · " + texts.get(lc, state.isVerified() ? "signin.security.verified" : "signin.security.unverified");
		String pending = auth.getPendingEmailChange(aClient);
		if (pending != null) email += " · " + texts.get(lc, "signin.security.emailChanging", "email", pending);
		flow.set("security/email", email);
		//	the resend link only while verification is pending
		flow.visible("security/resend", state.isPending());
		AuthenticatedUser signedIn = signedInUser();
		boolean nameIsEmail = signedIn != null && state.email() != null
		    && signedIn.userName.trim().equalsIgnoreCase(state.email().trim());
		// An external account is recognized by the "EXT:" prefix of its password hash.
		boolean external = signedIn != null && signedIn.getBasicUserInfo().getPasswordHash().startsWith("EXT:");
		//	no e-mail change where the user name is the e-mail or the account is external
		flow.visible("security/emailChange", signedIn != null && !nameIsEmail && !external);
		flow.set("security/emailNote", nameIsEmail ? texts.get(lc, "signin.security.emailIsName") : "");
		flow.visible("security/emailNote", nameIsEmail);
		int n = devices(aClient).size();
		// Only exactly one device uses the singular text; zero uses the count text.
		flow.set("security/devices", n == 1 ? texts.get(lc, "signin.security.devicesOne")
		                            : texts.get(lc, "signin.security.devicesCount", "n", Integer.toString(n)));
		// The stay-signed-in row shows only outside isIiziRun and when the server allows staying.
		boolean stayRow = !isIiziRun(aClient) && serverLetsStay();
		flow.set("security/stayTitle", texts.get(lc, "signin.security.stay"));
		flow.set("security/stay", texts.get(lc, Boolean.TRUE.equals(stayAnswer(aClient)) ? "signin.security.on" : "signin.security.off"));
		flow.visible("security/stayTitle", stayRow);
		flow.visible("security/stay", stayRow);
		flow.visible("security/stayChange", stayRow);
		SignInPolicy policy = policy(aClient);
		// on means the authenticator app is set up; factor means any second factor exists.
		boolean on = methods != null && methods.get("totp") != null;
		boolean factor = methods != null && methods.hasSecondFactor();
		boolean second = policy.secondFactor() != SignInPolicy.SecondFactor.OFF;
		boolean offered = second && policy.allows("totp");
		// choice needs more than one method to pick from.
		boolean choice = second && !factor && choices(aClient).size() > 1;
		boolean required = policy.secondFactor() == SignInPolicy.SecondFactor.REQUIRED;
		String app = appName(lc);
		//	no second factor yet, but one can be turned on
		boolean none = second && !factor && (offered || choice);
		flow.set("security/twoStep", texts.get(lc, "signin.security.twoStep") + (none
		    ? " · " + texts.get(lc, "signin.security.off") + (required ? " · " + texts.get(lc, "signin.security.required", "app", app) : "")
		    : ""));
		flow.set("security/totp", texts.get(lc, "signin.security.totp")
		    + " · " + texts.get(lc, on ? "signin.security.on" : "signin.security.off")
		    + (required ? " · " + texts.get(lc, "signin.security.required", "app", app) : ""));
		// The Two-step row shows when the app is set up, can be offered, or another factor exists.
		flow.visible("security/twoStep", on || offered || factor);
		flow.visible("security/totp", (on || offered) && factor);
		// Set up shows when another factor protects the account but the app, though offered, is
		// not set up.
		flow.visible("security/totpSetUp", factor && !on && offered);
		// Turn on shows only when no second factor exists yet.
		flow.visible("security/turnOn", none);
		flow.visible("security/totpRemove", on);
		boolean codes = methods != null && methods.get("recovery") != null;
		int left = methods == null ? 0 : methods.recoveryCodesLeft();
		flow.set("security/recovery", texts.get(lc, "signin.security.recovery") + " · " + texts.get(lc, "signin.security.recoveryLeft", "n", Integer.toString(left)));
		flow.visible("security/recovery", codes);
		flow.visible("security/newCodes", codes);
		//	which second factor is asked for first, offered only when the account has both the authenticator app and a passkey
		boolean both = on && methods.get("passkey") != null;
		// The first entry of the methods list is the factor asked for first.
		String first = both ? methods.methods().get(0).kind() : null;
		flow.set("security/firstTitle", texts.get(lc, "signin.security.first"));
		flow.set("security/first", !both ? "" : texts.get(lc, "passkey".equals(first) ? "signin.protect.passkey" : "signin.protect.totp"));
		flow.visible("security/firstTitle", both);
		flow.visible("security/first", both);
		flow.visible("security/firstChange", both);
		//	passkeys only where the page can use them
		boolean pk = auth.isPasskeyUsableOnPage(aClient);
		// Passkeys are not counted where the page cannot use them, which also hides the open link.
		int keys = pk ? passkeys(aClient).size() : 0;
		flow.set("security/passkeysTitle", texts.get(lc, "signin.security.passkeys"));
		flow.set("security/passkeys", keys == 0 ? texts.get(lc, "signin.security.passkeysNone")
		    : (keys == 1 ? texts.get(lc, "signin.security.passkeysOne") : texts.get(lc, "signin.security.passkeysCount", "n", Integer.toString(keys))));
		flow.visible("security/passkeysTitle", pk);
		flow.visible("security/passkeys", pk);
		flow.visible("security/passkeyAdd", pk);
		flow.visible("security/passkeysOpen", keys > 0);
		//	account notices show as off unless a signed-in account wants them
		boolean notices = signedIn != null && auth.isAccountNoticesWanted(aClient);
		flow.set("security/noticesTitle", texts.get(lc, "signin.security.notices"));
		flow.set("security/notices", texts.get(lc, notices ? "signin.security.on" : "signin.security.off")
		    + " · " + texts.get(lc, "signin.security.noticesAlways"));
		// The message line is emptied on every redraw; only the status carries over.
		flow.set("security/status", aStatus);
		flow.set("security/message", "");
		flow.show(aClient, "security", null, false);
		}

	/**
	 *	Sets up the authenticator app from the Security page.
	 */
	@OnVSActions({@OnVSAction(name="security/totpSetUp"), @OnVSAction(name="security/turnOn")})
	public void onSecurityTotpSetUp(VSActionEvent aEvent)
		{
		IClientSessionGyro clientGyro = client(aEvent);
		if (signedInUser() == null)
			{
			enter(clientGyro);
			return;
			}
		SignInMethods set = auth.getSignInMethods(clientGyro);
		// Without a second factor, the protect screen lets the user choose one first.
		if (set != null && set.hasSecondFactor())
			{
			//	a second factor already exists: go straight to the authenticator app setup
			flow.fromChoice = false;
			beginSetup(clientGyro, true, "security/status", false);
			}
		else
			{
			protect(clientGyro, true);
			}
		}

	/**
	 *	Switches which second factor is asked for first, after a recent sign-in.
	 */
	@OnVSAction(name="security/firstChange")
	public void onSecurityFirst(VSActionEvent aEvent)
		{
		IClientSessionGyro clientGyro = client(aEvent);
		if (signedInUser() == null)
			{
			enter(clientGyro);
			return;
			}
		if (auth.isRecentlyAuthenticated(clientGyro))
			{
			toggleFirst(clientGyro);
			}
		else
			{
			// After the user signs in again, the switch runs from the start.
			showReauth(clientGyro, "signin.reauth.action.first", () -> toggleFirst(clientGyro));
			}
		}

	/** The switch itself; the methods are read again here. */
	private void toggleFirst(IClientSessionGyro aClient)
		{
		SignInMethods set = auth.getSignInMethods(aClient);
		// The methods are read again because the reauth callback may run long after the click.
		// Anything but a passkey first, including no methods at all, switches to "passkey": totp →
		// passkey, null → passkey, passkey → totp.
		String first = set == null || set.methods().isEmpty() ? null : set.methods().get(0).kind();
		String next = "passkey".equals(first) ? "totp" : "passkey";
		String status = auth.setPreferredSecondFactor(aClient, next)
		    ? null
		    : texts.get(lc(aClient), "signin.security.firstFailed");
		//	the page is redrawn from the current methods either way
		showSecurity(aClient, status);
		}

	@OnVSAction(name="security/totpRemove")
	public void onSecurityTotpRemove(VSActionEvent aEvent)
		{
		IClientSessionGyro clientGyro = client(aEvent);
		if (signedInUser() == null)
			{
			enter(clientGyro);
			return;
			}
		removeTotp(clientGyro);
		}

	/**
	 *	Removes the authenticator app, asking for a recent sign-in when needed.
	 */
	private void removeTotp(IClientSessionGyro aClient)
		{
		SigninResult rc = auth.removeSecondFactor(aClient, "totp");
		if (rc == SigninResult.RECENT_SIGNIN_REQUIRED)
			{
			// The retry after reauth calls this method again, so a second RECENT_SIGNIN_REQUIRED
			// asks again.
			showReauth(aClient, "signin.reauth.action.twoStep", () -> removeTotp(aClient));
			return;
			}
		//	the message says whether a passkey still protects the account
		SignInMethods methods = rc == SigninResult.SUCCESS ? auth.getSignInMethods(aClient) : null;
		String done = methods != null && methods.hasSecondFactor()
		    ? "signin.security.totpRemovedPasskey" : "signin.security.totpRemoved";
		showSecurity(aClient, rc == SigninResult.SUCCESS
			? texts.get(lc(aClient), done)
			: securityRefusal(aClient, rc));
		}

	@OnVSAction(name="security/newCodes")
	public void onSecurityNewCodes(VSActionEvent aEvent)
		{
		IClientSessionGyro clientGyro = client(aEvent);
		if (signedInUser() == null)
			{
			enter(clientGyro);
			return;
			}
		newCodes(clientGyro);
		}

	private void newCodes(IClientSessionGyro aClient)
		{
		String[] codes;
		try
			{
			codes = auth.regenerateRecoveryCodes(aClient);
			}
		catch (UserException rather)
			{
			if (rather.getAuthenticationResult() == SigninResult.RECENT_SIGNIN_REQUIRED)
				{
				showReauth(aClient, "signin.reauth.action.twoStep", () -> newCodes(aClient));
				}
			else
				{
				showSecurity(aClient, securityRefusal(aClient, rather.getAuthenticationResult()));
				}
			return;
			}
		//	back to Security once the new codes are saved
		flow.fromSecurity = true;
		flow.renewal = true;
		showCodes(aClient, codes);
		}

	@OnVSAction(name="security/change")
	public void onSecurityChange(VSActionEvent aEvent)
		{
		flow.mustChangeOld = null;
		showChange(client(aEvent), false);
		}

	@OnVSAction(name="security/resend")
	public void onSecurityResend(VSActionEvent aEvent)
		{
		resend(client(aEvent), "security/status", "security/message");
		}

	@OnVSAction(name="security/emailChange")
	public void onSecurityEmailChange(VSActionEvent aEvent)
		{
		IClientSessionGyro clientGyro = client(aEvent);
		if (signedInUser() == null)
			{
			enter(clientGyro);
			return;
			}
		showEmail(clientGyro);
		}

	private void showEmail(IClientSessionGyro aClient)
		{
		AuthenticatedUser user = signedInUser();
		String lc = lc(aClient);
		flow.set("email/text", texts.get(lc, "signin.email.text"));
		// Without a signed-in user, the identifier typed earlier in the flow is shown.
		flow.set("email/identifier", user != null ? user.userName : flow.identifier);
		flow.set("email/address", "");
		flow.set("email/password", "");
		flow.set("email/message", "");
		flow.show(aClient, "email", "address", true);
		}

	}
