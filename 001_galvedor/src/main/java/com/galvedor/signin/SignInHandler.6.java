package com.galvedor.signin;

import com.galvedor.ILog;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.signin.SignInFlow.Ceremony;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.PasskeyInfo;
import com.galvedor.user.PasskeyRegistration;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import java.util.List;

@VS(ref = "SignIn:/vs/signin")
public class SignInHandler {
	private IUserAuthenticationUI auth;
	private SignInTexts texts;
	private SignInFlow flow;
	private RememberedAccounts accounts;

	/**
	 * Shows the passkey screen while the ceremony runs in the client: only cancelling is offered.
	 */
	private void passkeyWaiting(IClientSessionGyro clientGyro, Ceremony ceremony) {
		String lc = lc(clientGyro);
		// ENROL, REGISTER and FACTOR create a passkey and get the create title. The other
		// ceremonies use an existing passkey.
		boolean create = ceremony == Ceremony.ENROL || ceremony == Ceremony.REGISTER || ceremony == Ceremony.FACTOR;
		flow.ceremony = ceremony;
		flow.set("passkey/title", texts.get(lc, create ? "signin.passkey.create.title" : "signin.passkey.title"));
		flow.set("passkey/text", texts.get(lc, "signin.passkey.text"));
		flow.set("passkey/message", "");
		flow.visible("passkey/go", false);
		flow.visible("passkey/other", false);
		flow.visible("passkey/cancel", true);
		flow.visible("passkey/changeAccount", false);
		flow.show(clientGyro, "passkey", "cancel", false);
	}

	/**
	 * Continues after a passkey ceremony could not be started, depending on the ceremony and the result.
	 */
	private void passkeyUnavailable(IClientSessionGyro clientGyro, Ceremony ceremony, SigninResult rc) {
		String lc = lc(clientGyro);
		// PENDING_EXPIRED is tested first, so an expired pending state ends in expired() whatever
		// the ceremony was.
		if (rc == SigninResult.PENDING_EXPIRED) {
			expired(clientGyro);
		} else if (ceremony == Ceremony.FACTOR) {
			factorUnavailable(clientGyro, rc);
		} else if (ceremony == Ceremony.REGISTER && rc == SigninResult.RECENT_SIGNIN_REQUIRED) {
			showReauth(clientGyro, "signin.reauth.action.passkey",
					() -> showPasskey(clientGyro, Ceremony.REGISTER, null));
		} else if (ceremony == Ceremony.REGISTER) {
			passkeyDone(clientGyro, rc == SigninResult.PASSKEYS_NOT_AVAILABLE ? texts.get(lc, "signin.keys.unavailable")
					: securityRefusal(clientGyro, rc));
		} else if (ceremony == Ceremony.SECOND_FACTOR) {
			tryAnotherWay(clientGyro);
		} else if (ceremony == Ceremony.SIGN_IN) {
			startAgain(clientGyro, texts.get(lc, "signin.passkey.failed"));
		} else if (rc == SigninResult.RECENT_SIGNIN_REQUIRED) {
			expired(clientGyro);
		} else {
			// A null result is treated as SYSTEM_FAILURE. A mapped screen of 1 shows the service
			// screen; any other value cancels the pending state.
			SignInTexts.Mapped m = SignInTexts.forResult(rc == null ? SigninResult.SYSTEM_FAILURE : rc);
			if (m.screen() == 1) {
				service(clientGyro, m.titleID(), m.textID());
			} else {
				cancelPending(clientGyro);
			}
		}
	}

	/**
	 * A passkey cannot become a second factor: back to the security screen, the protection choice or the start.
	 */
	private void factorUnavailable(IClientSessionGyro clientGyro, SigninResult rc) {
		String lc = lc(clientGyro);
		String reason = rc == SigninResult.PASSKEYS_NOT_AVAILABLE ? texts.get(lc, "signin.keys.unavailable")
				: securityRefusal(clientGyro, rc);
		flow.ceremony = null;
		flow.drop();
		// Coming from the security screen, a required recent sign-in asks for confirmation and
		// then restarts the FACTOR ceremony.
		if (flow.fromSecurity && rc == SigninResult.RECENT_SIGNIN_REQUIRED) {
			showReauth(clientGyro, "signin.reauth.action.passkey",
					() -> showPasskey(clientGyro, Ceremony.FACTOR, null));
		} else if (flow.fromSecurity) {
			flow.fromSecurity = false;
			flow.fromChoice = false;
			showSecurity(clientGyro, reason);
		} else if (rc != SigninResult.PENDING_EXPIRED && rc != SigninResult.RECENT_SIGNIN_REQUIRED) {
			if (choices(clientGyro).contains("totp")) {
				showProtect(clientGyro);
				// When no refusal text was found, the unavailable text is shown instead.
				flow.set("protect/message", reason != null ? reason : texts.get(lc, "signin.keys.unavailable"));
			} else {
				startAgain(clientGyro, reason != null ? reason : texts.get(lc, "signin.keys.unavailable"));
			}
		} else {
			expired(clientGyro);
		}
	}

	@OnVSAction(name = "passkey/go")
	public void onPasskeyGo(VSActionEvent event) {
		IClientSessionGyro clientGyro = client(event);
		// The waiting screen is shown only when the armed ceremony was taken. When it was already
		// answered, nothing happens, so a late click changes no screen.
		if (flow.take("passkey", "go")) {
			passkeyWaiting(clientGyro, flow.ceremony);
		} else if (!flow.wasAnswered("passkey", "go") && flow.ceremony != null) {
			/* Nothing was taken nor answered: the passkey screen is shown again. */
			showPasskey(clientGyro, flow.ceremony, null);
		}
	}

	@OnVSAction(name = "passkey/other")
	public void onPasskeyOther(VSActionEvent event) {
		IClientSessionGyro clientGyro = client(event);
		flow.drop();
		if (flow.ceremony == Ceremony.SECOND_FACTOR) {
			tryAnotherWay(clientGyro);
			return;
		}
		flow.ceremony = null;
		// With a known identifier, the password screen is shown and "forgot" returns there.
		if (flow.identifier != null && !flow.identifier.isEmpty()) {
			flow.forgotReturn = "password";
			showPassword(clientGyro, flow.identifier);
		} else {
			showStart(clientGyro, "", false);
		}
	}

	@OnVSAction(name = "passkey/cancel")
	public void onPasskeyCancel(VSActionEvent event) {
		IClientSessionGyro clientGyro = client(event);
		Ceremony c = flow.ceremony;
		flow.drop();
		// In a FACTOR ceremony started from the protection choice, cancelling returns to that
		// choice. When started from neither the choice nor security, the passkey screen is shown
		// again. When started from security, it falls through with fromSecurity cleared.
		if (c == Ceremony.FACTOR && (flow.fromChoice || !flow.fromSecurity)) {
			if (flow.fromChoice) {
				flow.ceremony = null;
				showProtect(clientGyro);
			} else {
				showPasskey(clientGyro, c, null);
			}
			return;
		}
		// For these ceremonies cancelling never leaves the passkey screen; it is shown again with
		// the same ceremony.
		if (c == Ceremony.PENDING || c == Ceremony.SECOND_FACTOR || c == Ceremony.ENROL) {
			showPasskey(clientGyro, c, null);
			return;
		}
		if (c == Ceremony.FACTOR) {
			flow.fromSecurity = false;
		}
		flow.ceremony = null;
		// passkeyReturn must not be null here, since a switch on a null String throws
		// NullPointerException. An unknown value returns to the start screen.
		switch (flow.passkeyReturn) {
			case "keys":
				showKeys(clientGyro, null);
				break;
			case "choose":
				showChoose(clientGyro, null);
				break;
			case "password":
				showPassword(clientGyro, flow.identifier);
				break;
			case "security":
				showSecurity(clientGyro, null);
				break;
			default:
				showStart(clientGyro, flow.identifier, false);
		}
	}

	/**
	 * Routes the answer of the Passkey ceremony to the operation it belongs to.
	 */
	private void onPasskeyAnswer(IClientSessionGyro clientGyro, Ceremony ceremony, String json, String error) {
		String lc = lc(clientGyro);
		flow.ceremony = ceremony;
		if (error != null) {
			// The host parameter is filled for texts that name the page's host.
			showPasskey(clientGyro, ceremony, texts.get(lc, passkeyErrorTextID(clientGyro, error), "host", pageHost(clientGyro)));
			return;
		}
		switch (ceremony) {
			case SECOND_FACTOR:
				verifyPasskey(clientGyro, json);
				break;
			case REGISTER:
			case ENROL:
			case FACTOR:
				registered(clientGyro, ceremony, json);
				break;
			default: {
				IUserAuthenticationInfo info;
				try {
					info = auth.finishPasskeyAssertion(clientGyro, json);
				} catch (UserException e) {
					passkeyRefused(clientGyro, ceremony, e.getAuthenticationResult());
					return;
				}
				signedInByPasskey(clientGyro, info);
			}
		}
	}

	/**
	 * Maps the class of a failed passkey ceremony to the text that follows from it: InvalidStateError is a passkey
	 * already known, NotAllowedError and AbortError end the ceremony in the client, any other is a refusal of the
	 * Browser and logged as such.
	 */
	private String passkeyErrorTextID(IClientSessionGyro clientGyro, String error) {
		if ("InvalidStateError".equals(error)) {
			return "signin.passkey.exists";
		}
		if (!("NotAllowedError".equals(error) || "AbortError".equals(error))) {
			/* The relying party ID and the page's host are logged, as a mismatch of the two is a likely cause. */
			ILog.WARNING(getClass(), "A passkey ceremony of SignIn was refused by the Browser with " + error +
					" (not the user's cancel): the relying party ID is \"" + auth.getPasskeyRelyingPartyID(clientGyro) +
					"\" and the page's host \"" + pageHost(clientGyro) + "\"; a relying party ID must be equal to the " +
					"page's host or a domain suffix of it");
			return "signin.passkey.notPossible";
		}
		ILog.FINE(getClass(), "A passkey ceremony of SignIn ended in the client: " + error);
		return "signin.passkey.failed";
	}

	/**
	 * The host of the page, or "?" where it is unknown.
	 */
	private static String pageHost(IClientSessionGyro clientGyro) {
		// Every step is null-guarded, so logs and texts get "?" instead of failing.
		String host = clientGyro != null && clientGyro.getClientSessionInfo() != null ? clientGyro.getClientSessionInfo().getDomain() : null;
		return host != null && !host.isEmpty() ? host : "?";
	}

	private void passkeyRefused(IClientSessionGyro clientGyro, Ceremony ceremony, SigninResult rc) {
		String lc = lc(clientGyro);
		// A switch on a null enum throws NullPointerException, so a missing result is mapped to
		// SYSTEM_FAILURE first.
		if (rc == null) {
			rc = SigninResult.SYSTEM_FAILURE;
		}
		switch (rc) {
			case INVALID_PASSKEY:
			case PASSKEY_REQUEST_EXPIRED:
				/** The user can try again. */
				showPasskey(clientGyro, ceremony, texts.get(lc, "signin.passkey.failed"));
				break;
			case PENDING_EXPIRED:
				expired(clientGyro);
				break;
			case APP_ACCESS_DENIED:
				/** Only a pending or second step ends in no access; any other ceremony takes the mapping below. */
				if (ceremony == Ceremony.PENDING || ceremony == Ceremony.SECOND_FACTOR) {
					noAccess(clientGyro);
					break;
				}
			// APP_ACCESS_DENIED falls through into default on purpose when the ceremony is neither
			// PENDING nor SECOND_FACTOR. A break above this label would skip the mapped text.
			default:
				SignInTexts.Mapped m = SignInTexts.forResult(rc);
				if (m.screen() == 1) {
					service(clientGyro, m.titleID(), m.textID());
				} else {
					// The mapped texts take fixed parameters: minutes "15" and the app name. The
					// same values are passed in onOfferAnswer, so keep the two in step.
					showPasskey(clientGyro, ceremony, texts.get(lc, m.textID(), "minutes", "15", "app", appName(lc)));
				}
		}
	}

	/**
	 * Continues a sign-in by passkey: a second step, a pending, a password to change or the completion.
	 */
	private void signedInByPasskey(IClientSessionGyro clientGyro, IUserAuthenticationInfo info) {
		flow.byPassword = false;
		/* The cases follow the order of the SignInFlow.Next constants. */
		switch (SignInFlow.route(info).ordinal()) {
			case 0:
				flow.ceremony = null;
				secondStep(clientGyro);
				break;
			case 2:
			case 3:
				passkeyPending(clientGyro, info.getSigninResult());
				break;
			default: {
				IAuthenticatedUser authenticatedUser = info.getAuthenticatedUser();
				// When the result carries no AuthenticatedUser, the signed-in user is used. When
				// both are null, the user is sent to enter().
				AuthenticatedUser user = authenticatedUser instanceof AuthenticatedUser ? (AuthenticatedUser) authenticatedUser
						: signedInUser();
				// These are taken before forgetPending() runs, so the steps below use these
				// copies.
				String email = flow.signUpEmail;
				String id = flow.pendingIdentifier;
				forgetPending();
				if (user == null) {
					enter(clientGyro);
					break;
				}
				/** Without an identifier from the flow, the e-mail is remembered, else the user name. */
				if (id == null || id.isEmpty()) {
					BasicUserInfo basicUserInfo = user.getBasicUserInfo();
					id = basicUserInfo.email != null && !basicUserInfo.email.isEmpty() ? basicUserInfo.email : user.userName;
				}
				remember(clientGyro, new RememberedAccounts.Account(id, displayName(user, id), "passkey"));
				// A required password change comes before verifying the sign-up e-mail, and that
				// comes before completion.
				if (info.getSigninResult().mustChangePassword() || user.getBasicUserInfo().mustChangePassword()) {
					flow.mustChangeOld = null;
					showChange(clientGyro, true);
				} else if (email != null) {
					showVerify(clientGyro, email, true);
				} else {
					complete(clientGyro);
				}
			}
		}
	}

	/**
	 * Verifies a passkey as the second step.
	 */
	private void verifyPasskey(IClientSessionGyro clientGyro, String json) {
		String lc = lc(clientGyro);
		SigninResult rc = auth.verifySecondFactor(clientGyro, "passkey", json, 0);
		// The trust tick is reset on every verification, whatever the result.
		flow.trustTicked = false;
		/* The cases follow the order of the SigninResult constants. */
		switch (rc.ordinal()) {
			case 0:
			case 2:
				flow.ceremony = null;
				signedInBySecondStep(clientGyro, rc);
				break;
			case 23:
			case 24:
				passkeyPending(clientGyro, rc);
				break;
			case 32:
				startAgain(clientGyro, texts.get(lc, "signin.passkey.refused"));
				break;
			default:
				passkeyRefused(clientGyro, Ceremony.SECOND_FACTOR, rc);
		}
	}

	private void registered(IClientSessionGyro clientGyro, Ceremony ceremony, String json) {
		String lc = lc(clientGyro);
		PasskeyRegistration reg;
		try {
			reg = auth.finishPasskeyRegistration(clientGyro, json, null);
		} catch (UserException e) {
			SigninResult rc = e.getAuthenticationResult();
			// For ENROL only, a required recent sign-in counts as expiry. Other ceremonies get the
			// refusal mapping.
			if (ceremony == Ceremony.ENROL && rc == SigninResult.RECENT_SIGNIN_REQUIRED) {
				expired(clientGyro);
			} else {
				passkeyRefused(clientGyro, ceremony, rc);
			}
			return;
		}
		if (ceremony == Ceremony.REGISTER) {
			passkeyDone(clientGyro, texts.get(lc, "signin.offer.done"));
		} else if (ceremony == Ceremony.FACTOR) {
			factorEnrolled(clientGyro);
		} else if (reg.signedIn == null) {
			enter(clientGyro);
		} else {
			signedInByPasskey(clientGyro, reg.signedIn);
		}
	}

	/**
	 * Makes the registered passkey a second factor and shows the recovery codes.
	 */
	private void factorEnrolled(IClientSessionGyro clientGyro) {
		String[] codes;
		try {
			codes = auth.enrolPasskeySecondFactor(clientGyro);
		} catch (UserException e) {
			factorUnavailable(clientGyro, e.getAuthenticationResult());
			return;
		}
		flow.ceremony = null;
		flow.drop();
		flow.renewal = false;
		flow.passkeyFactor = flow.fromSecurity;
		showCodes(clientGyro, codes);
	}

	/**
	 * Returns to the passkeys or to the security screen after a passkey ceremony.
	 */
	private void passkeyDone(IClientSessionGyro clientGyro, String status) {
		flow.ceremony = null;
		flow.drop();
		if ("keys".equals(flow.passkeyReturn)) {
			showKeys(clientGyro, status);
		} else {
			showSecurity(clientGyro, status);
		}
	}

	/**
	 * The passkeys of the account, none where they cannot be listed.
	 */
	private List<PasskeyInfo> passkeys(IClientSessionGyro clientGyro) {
		try {
			return auth.listPasskeys(clientGyro);
		} catch (IllegalStateException e) {
			return List.of();
		}
	}

	/**
	 * After a sign-in, offers a passkey where {@link SignInFlow#offersPasskey} says so and a registration can be
	 * started.
	 */
	private boolean offer(IClientSessionGyro clientGyro) {
		// The offer is made at most once per flow. offered is set only after a registration has
		// started, so a failed start leaves it open for a later call.
		if (flow.offered || signedInUser() == null) {
			return false;
		}
		boolean platform = flow.caps != null && flow.caps.platformAuthenticator();
		// Each check runs only when the one before holds. This avoids listing passkeys and reading
		// the snooze when no passkey is usable. has is false unless available, and snoozed is
		// false when has is true.
		boolean available = flow.byPassword && platform && auth.isPasskeyUsableOnPage(clientGyro);
		boolean has = available && !passkeys(clientGyro).isEmpty();
		boolean snoozed = available && !has && RememberedAccounts.isOfferSnoozed(clientGyro, System.currentTimeMillis());
		if (!SignInFlow.offersPasskey(flow.byPassword, platform, available, has, snoozed)) {
			return false;
		}
		String options;
		try {
			options = auth.startPasskeyRegistration(clientGyro);
		} catch (UserException e) {
			ILog.FINE(getClass(), "SignIn offers no passkey after the sign-in: " + e.getAuthenticationResult());
			return false;
		}
		flow.offered = true;
		String lc = lc(clientGyro);
		flow.set("offer/text", texts.get(lc, "signin.offer.text"));
		flow.set("offer/status", "");
		flow.visible("offer/create", true);
		flow.visible("offer/notNow", true);
		flow.visible("offer/continue", false);
		flow.show(clientGyro, "offer", "create", false);
		flow.arm(clientGyro, "offer", "create", true, options, (json, error) -> onOfferAnswer(clientGyro, json, error));
		return true;
	}

	/**
	 * Starts a new registration and puts it behind the offer's create button.
	 */
	private void armOffer(IClientSessionGyro clientGyro) {
		try {
			String options = auth.startPasskeyRegistration(clientGyro);
			flow.visible("offer/create", true);
			flow.arm(clientGyro, "offer", "create", true, options, (json, error) -> onOfferAnswer(clientGyro, json, error));
		} catch (UserException e) {
			/** Without a registration the button is hidden. */
			flow.visible("offer/create", false);
		}
	}

	@OnVSAction(name = "offer/create")
	public void onOfferCreate(VSActionEvent event) {
		IClientSessionGyro clientGyro = client(event);
		if (flow.take("offer", "create")) {
			flow.set("offer/status", texts.get(lc(clientGyro), "signin.passkey.text"));
			flow.visible("offer/create", false);
		} else if (!flow.wasAnswered("offer", "create")) {
			// When nothing was taken and no answer came, a fresh registration is armed so the
			// button works again.
			armOffer(clientGyro);
		}
	}

	private void onOfferAnswer(IClientSessionGyro clientGyro, String json, String error) {
		String lc = lc(clientGyro);
		if (error != null) {
			flow.set("offer/status", texts.get(lc, passkeyErrorTextID(clientGyro, error), "host", pageHost(clientGyro)));
			// After a client error, a new registration is armed for a retry. If it cannot be
			// started, the create button is hidden.
			armOffer(clientGyro);
			return;
		}
		try {
			auth.finishPasskeyRegistration(clientGyro, json, null);
		} catch (UserException e) {
			SigninResult rc = e.getAuthenticationResult();
			SignInTexts.Mapped m = SignInTexts.forResult(rc == null ? SigninResult.SYSTEM_FAILURE : rc);
			flow.set("offer/status", texts.get(lc, m.screen() == 1 ? "signin.passkey.failed" : m.textID(), "minutes", "15", "app", appName(lc)));
			armOffer(clientGyro);
			return;
		}
		flow.set("offer/status", texts.get(lc, "signin.offer.done"));
		flow.visible("offer/create", false);
		flow.visible("offer/notNow", false);
		flow.visible("offer/continue", true);
		flow.show(clientGyro, "offer", "continue", false);
	}

	/** Keeps "Not now" of the passkey offer on the device. */
	@OnVSAction(name = "offer/notNow")
	public void onOfferNotNow(VSActionEvent event) {
		IClientSessionGyro clientGyro = client(event);
		// A failed snooze is only logged; the flow continues either way.
		if (!RememberedAccounts.snoozeOffer(clientGyro, System.currentTimeMillis())) {
			ILog.WARNING(getClass(), "SignIn could not keep \"Not now\" of the passkey offer on the device; it is offered again next time");
		}
		flow.drop();
		stayStep(clientGyro);
	}

	@OnVSAction(name = "offer/continue")
	public void onOfferContinue(VSActionEvent event) {
		stayStep(client(event));
	}

	/**
	 * Asks the signed-in user to confirm who they are, by password or passkey, before the action runs.
	 */
	private void showReauth(IClientSessionGyro clientGyro, String actionID, Runnable action) {
		showReauthFor(clientGyro, texts.get(lc(clientGyro), actionID), action);
	}

	private void showReauthFor(IClientSessionGyro clientGyro, String what, Runnable action) {
		AuthenticatedUser user = signedInUser();
		if (user == null) {
			enter(clientGyro);
			return;
		}
		String lc = lc(clientGyro);
		String id = identifierOf(accounts(clientGyro), user);
		flow.reauthAction = action;
		flow.set("reauth/text", texts.get(lc, "signin.reauth.text", "action", what));
		flow.set("reauth/chip", displayName(user, id) + " · " + id);
		flow.set("reauth/identifier", user.userName);
		flow.set("reauth/password", "");
		flow.set("reauth/message", "");
		// The passkey button is shown and armed only when passkeys work on this page and the
		// account has at least one.
		boolean passkey = auth.isPasskeyUsableOnPage(clientGyro) && !passkeys(clientGyro).isEmpty();
		flow.visible("reauth/passkey", passkey);
		flow.show(clientGyro, "reauth", "password", true);
		if (passkey) {
			armReauth(clientGyro);
		}
	}

}
