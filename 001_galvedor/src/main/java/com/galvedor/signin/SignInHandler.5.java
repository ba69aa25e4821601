package com.galvedor.signin;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSBaseEventWithTrigger;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.passwordpolicy.PasswordPolicyResult;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.signin.SignInFlow.Ceremony;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.SignedInDevice;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import java.util.List;

/**
 * The handler of the app's sign-in app.
 */
@VS(ref = "SignIn:/vs/signin")
public class SignInHandler {

	/** The run's application gyro. */
	private AppSessionGyro appGyro;

	/** The authentication service the screens call. */
	private IUserAuthenticationUI auth;

	/** The localized texts. */
	private SignInTexts texts;

	/** The flow state of the open screen. */
	private SignInFlow flow;

	/** The remembered accounts. */
	private RememberedAccounts accounts;

	/** The "Keep me signed in?" choice of the session: {@code null} until the user gave one. */
	private Boolean stayAnswer;

	@OnVSAction(name = "email/save")
	public void onEmailSave(final VSActionEvent event) {
		final IClientSessionGyro clientGyro = client(event);
		final String lc = lc(clientGyro);
		// Checked before any field is read, so a run without a signed-in user never submits a
		// change.
		if (signedInUser() == null) {
			enter(clientGyro);
			return;
		}
		// The address is trimmed but the password is used exactly as typed.
		final String address = flow.get("email/address").trim();
		final String password = flow.get("email/password");
		if (!EmailAddressForm.isWellFormed(address)) {
			flow.set("email/message", texts.get(lc, "signin.create.error.email"));
			return;
		}
		if (password.isEmpty()) {
			flow.set("email/message", texts.get(lc, "signin.password.error.empty"));
			return;
		}
		final SigninResult rc;
		try {
			rc = auth.requestEmailChange(clientGyro, address, password);
		} catch (final IllegalStateException exc) {
			// The run lost the account: back to the entry point.
			enter(clientGyro);
			return;
		}
		// The password is cleared whatever the result; the early returns above keep it in the
		// field.
		flow.set("email/password", "");
		if (rc == SigninResult.SUCCESS) {
			flow.set("email/address", "");
			showSecurity(clientGyro, texts.get(lc, "signin.email.sent", "email", address));
		}
		else if (rc == SigninResult.SUCCESS_NOT_SIGNED_IN) {
			// No longer signed in: back to the entry point.
			enter(clientGyro);
		}
		else if (SignInTexts.forResult(rc).textID().equals("signin.password.error.invalid")) {
			// The current password was not accepted.
			flow.set("email/message", texts.get(lc, "signin.change.error.current"));
		}
		else {
			refused(clientGyro, rc, "email/message");
		}
	}

	@OnVSAction(name = "email/cancel")
	public void onEmailCancel(final VSActionEvent event) {
		showSecurity(client(event), null);
	}

	@OnVSAction(name = "security/devicesOpen")
	public void onSecurityDevices(final VSActionEvent event) {
		showDevices(client(event), null);
	}

	@OnVSAction(name = "security/stayChange")
	public void onSecurityStay(final VSActionEvent event) {
		final IClientSessionGyro clientGyro = client(event);
		final AuthenticatedUser user = signedInUser();
		if (user == null) {
			enter(clientGyro);
			return;
		}
		// No answer yet (null) counts as "off", so the first change turns staying signed in on.
		final boolean on = ! Boolean.TRUE.equals(stayAnswer(clientGyro));
		answerStay(clientGyro, on);
		if (on) {
			// Staying signed in also remembers the account.
			final String id = ((flow.identifier != null) && ! flow.identifier.isEmpty()) ? flow.identifier : user.userName;
			remember(clientGyro, new RememberedAccounts.Account(id, displayName(user, id), "password"));
		}
		showSecurity(clientGyro, null);
	}

	@OnVSAction(name = "security/noticesChange")
	public void onSecurityNotices(final VSActionEvent event) {
		final IClientSessionGyro clientGyro = client(event);
		if (signedInUser() == null) {
			enter(clientGyro);
			return;
		}
		// Changing the account notices needs a recent authentication.
		if (auth.isRecentlyAuthenticated(clientGyro)) {
			toggleNotices(clientGyro);
		}
		else {
			// The toggle runs later, after reauthentication, and reads the notices state at that
			// time.
			showReauth(clientGyro, "signin.reauth.action.notices", () -> toggleNotices(clientGyro));
		}
	}

	/** Flips the optional account notices and shows the refreshed settings. */
	private void toggleNotices(final IClientSessionGyro clientGyro) {
		// Reads the current state and flips it; a failed set shows a message, while success clears
		// the status with null.
		final boolean on = ! auth.isAccountNoticesWanted(clientGyro);
		final String status = auth.setAccountNoticesWanted(clientGyro, on) ? null
				: texts.get(lc(clientGyro), "signin.security.noticesFailed");
		showSecurity(clientGyro, status);
	}

	@OnVSAction(name = "security/back")
	public void onSecurityBack(final VSActionEvent event) {
		flow.handOver(client(event));
	}

	/** Shows the "Keep me signed in?" screen. */
	private void showStay(final IClientSessionGyro clientGyro) {
		final String lc = lc(clientGyro);
		flow.set("stay/text", texts.get(lc, "signin.stay.text"));
		flow.set("stay/note", texts.get(lc, "signin.stay.note"));
		final AuthenticatedUser user = signedInUser();
		// The typed identifier comes first, then the user name, then an empty string.
		final String id = (flow.identifier != null && ! flow.identifier.isEmpty()) ? flow.identifier
				: (user != null) ? user.userName : "";
		// Without a signed-in user only the identifier is shown, and it may be empty.
		flow.set("stay/account", (user == null) ? id
				: displayName(user, id) + " \u00b7 " + id);
		flow.show(clientGyro, "stay", null, false);
	}

	@OnVSAction(name = "stay/yes")
	public void onStayYes(final VSActionEvent event) {
		final IClientSessionGyro clientGyro = client(event);
		answerStay(clientGyro, true);
		flow.handOver(clientGyro);
	}

	@OnVSAction(name = "stay/no")
	public void onStayNo(final VSActionEvent event) {
		final IClientSessionGyro clientGyro = client(event);
		answerStay(clientGyro, false);
		flow.handOver(clientGyro);
	}

	/**
	 * Shows the signed-in devices of the user signed in on this run: name, application, date of use, and sign-out
	 * buttons. Only the eight lines of the screen are available.
	 */
	private void showDevices(final IClientSessionGyro clientGyro, final String status) {
		final String lc = lc(clientGyro);
		final List<SignedInDevice> list = devices(clientGyro);
		flow.devices = list;
		// One instant is shared by every line, so all devices are judged trusted or not at the
		// same time.
		final long now = System.currentTimeMillis();
		boolean others = false;
		for (int ii = 1; ii <= 8; ++ii) {
			final SignedInDevice d = (ii <= list.size()) ? list.get(ii - 1) : null;
			flow.set("devices/device" + ii, (d == null) ? "" : describe(clientGyro, d, now));
			flow.visible("devices/device" + ii, d != null);
			flow.visible("devices/signOut" + ii, (d != null) && ! d.current());
			others |= (d != null) && ! d.current();
		}
		// Only the first eight devices get a line. With 11 devices, more is 3 and the "more" text
		// names 3; with none, the "none" text shows; with 1 to 8, the field is empty.
		final int more = list.size() - 8;
		flow.set("devices/more", (more > 0) ? texts.get(lc, "signin.devices.more", "n", Integer.toString(more))
				: list.isEmpty() ? texts.get(lc, "signin.devices.none") : "");
		// "Sign out everywhere else" also covers the devices hidden from the eight lines.
		flow.visible("devices/signOutAll", others || (more > 0));
		flow.set("devices/status", status);
		flow.show(clientGyro, "devices", null, true);
	}

	/** The one line describing a signed-in device on the screen. */
	private String describe(final IClientSessionGyro clientGyro, final SignedInDevice d, final long now) {
		final String lc = lc(clientGyro);
		String name = ((d.deviceName() != null) && ! d.deviceName().isBlank()) ? d.deviceName()
				: texts.get(lc, "signin.devices.unknown");
		// The application is appended only when it differs from this app's id; a null appID adds
		// nothing.
		if ((d.appID() != null) && ! d.appID().equals(appGyro.getAppID())) {
			name += " \u00b7 " + d.appID();
		}
		String s = name + " \u00b7 "
				+ (d.current() ? texts.get(lc, "signin.devices.this")
						: texts.get(lc, "signin.devices.active", "when", dateTime(clientGyro, d.lastUsed())));
		if (d.isMfaTrusted(now)) {
			s += " \u00b7 " + texts.get(lc, "signin.devices.trusted", "date", date(clientGyro, d.mfaTrustedUntil()));
		}
		return s;
	}

	/** Signs out one of the devices on the screen, refusing a stale list and the device in use. */
	private void revoke(final VSActionEvent event, final int n) {
		final IClientSessionGyro clientGyro = client(event);
		final String lc = lc(clientGyro);
		if (signedInUser() == null) {
			enter(clientGyro);
			return;
		}
		// n is 1-based and comes from the eight sign-out handlers. flow.devices is the list of the
		// last showDevices, so a line past its end gives no device.
		final SignedInDevice d = (n <= flow.devices.size()) ? flow.devices.get(n - 1) : null;
		final String status;
		// The device in use is never signed out here, and a stale list may no longer hold the line.
		if ((d == null) || d.current() || ! auth.revokeSignedInDevice(clientGyro, d)) {
			status = texts.get(lc, "signin.devices.gone");
		}
		else {
			status = texts.get(lc, "signin.devices.signedOut", "name",
					(d.deviceName() != null && ! d.deviceName().isBlank()) ? d.deviceName()
							: texts.get(lc, "signin.devices.unknown"));
		}
		showDevices(clientGyro, status);
	}

	@OnVSAction(name = "devices/signOut1")
	public void onDeviceSignOut1(final VSActionEvent event) {
		revoke(event, 1);
	}

	@OnVSAction(name = "devices/signOut2")
	public void onDeviceSignOut2(final VSActionEvent event) {
		revoke(event, 2);
	}

	@OnVSAction(name = "devices/signOut3")
	public void onDeviceSignOut3(final VSActionEvent event) {
		revoke(event, 3);
	}

	@OnVSAction(name = "devices/signOut4")
	public void onDeviceSignOut4(final VSActionEvent event) {
		revoke(event, 4);
	}

	@OnVSAction(name = "devices/signOut5")
	public void onDeviceSignOut5(final VSActionEvent event) {
		revoke(event, 5);
	}

	@OnVSAction(name = "devices/signOut6")
	public void onDeviceSignOut6(final VSActionEvent event) {
		revoke(event, 6);
	}

	@OnVSAction(name = "devices/signOut7")
	public void onDeviceSignOut7(final VSActionEvent event) {
		revoke(event, 7);
	}

	@OnVSAction(name = "devices/signOut8")
	public void onDeviceSignOut8(final VSActionEvent event) {
		revoke(event, 8);
	}

	@OnVSAction(name = "devices/signOutAll")
	public void onDevicesSignOutAll(final VSActionEvent event) {
		final IClientSessionGyro clientGyro = client(event);
		if (signedInUser() == null) {
			enter(clientGyro);
			return;
		}
		// n is the count the service reports as signed out.
		final int n = auth.revokeOtherSignedInDevices(clientGyro);
		showDevices(clientGyro, texts.get(lc(clientGyro), "signin.devices.signedOutAll", "n", Integer.toString(n)));
	}

	@OnVSAction(name = "devices/back")
	public void onDevicesBack(final VSActionEvent event) {
		showSecurity(client(event), null);
	}

	// ---- language -----------------------------------------------------------------------------------------------

	@OnVSAction(name = "lang/en")
	public void onLangEn(final VSActionEvent event) {
		language(event, "en");
	}

	@OnVSAction(name = "lang/fr")
	public void onLangFr(final VSActionEvent event) {
		language(event, "fr");
	}

	@OnVSAction(name = "lang/sv")
	public void onLangSv(final VSActionEvent event) {
		language(event, "sv");
	}

	@OnVSAction(name = "lang/back")
	public void onLangBack(final VSActionEvent event) {
		final IClientSessionGyro clientGyro = client(event);
		// The choose screen is rebuilt by showChoose; any other screen is shown by name, with the
		// focus on "identifier".
		if ("choose".equals(flow.langReturn)) {
			showChoose(clientGyro, null);
		}
		else {
			flow.show(clientGyro, flow.langReturn, "identifier", false);
		}
	}

	/** Changes the language of the run and returns to the screen the user requested it on, in the new language. */
	private void language(final VSActionEvent event, final String code) {
		final IClientSessionGyro clientGyro = client(event);
		// The locale is set first because fillTexts and the screens read the language from the
		// run.
		clientGyro.setLocale(LocaleInfo.getLocaleInfo(code));
		fillTexts(clientGyro);
		final String back = flow.langReturn;
		if ("choose".equals(back)) {
			showChoose(clientGyro, null);
		}
		else {
			flow.show(clientGyro, back, "identifier", false);
		}
	}

	/** The name of a language in itself, rather than in the language that is asking: the picker's own labels. */
	private static String languageName(final String code) {
		// A null or unlisted code falls back to English.
		return switch ((code == null) ? "en" : code) {
		case "fr" -> "Français";
		case "sv" -> "Svenska";
		default -> "English";
		};
	}

	/** Fills the localized fields of the sign-in screens that name the app. */
	private void fillTexts(final IClientSessionGyro clientGyro) {
		final String lc = lc(clientGyro);
		final String app = appName(lc);
		flow.set("app/name", app);
		flow.set("start/subtitle", texts.get(lc, "signin.start.subtitle", "app", app));
		flow.set("classic/subtitle", texts.get(lc, "signin.start.subtitle", "app", app));
		flow.set("choose/subtitle", texts.get(lc, "signin.choose.subtitle", "app", app));
		flow.set("start/newHere", texts.get(lc, "signin.start.newHere", "app", app));
		flow.set("classic/newHere", texts.get(lc, "signin.start.newHere", "app", app));
	}

	/** Checks the turn's identifier; returns whether it is worth submitting. */
	private boolean checkIdentifier(final IClientSessionGyro clientGyro, final String id, final String messageField) {
		final String lc = lc(clientGyro);
		if (id.isEmpty()) {
			flow.set(messageField, texts.get(lc, "signin.start.error.empty"));
			return false;
		}
		// Identifiers longer than 254 characters are refused before submission.
		if (id.length() > 254) {
			flow.set(messageField, texts.get(lc, "signin.start.error.tooLong",
					"max", Integer.toString(254)));
			return false;
		}
		flow.set(messageField, "");
		return true;
	}

	/** Shows a refusal according to its screen-or-message decision. */
	private void refused(final IClientSessionGyro clientGyro, SigninResult rc, final String messageField) {
		final String lc = lc(clientGyro);
		// A missing result is treated as a system failure.
		if (rc == null) {
			rc = SigninResult.SYSTEM_FAILURE;
		}
		final SignInTexts.Mapped m = SignInTexts.forResult(rc);
		// Screen 1 means the refusal gets a full service screen; any other value shows it in the
		// message field.
		if (m.screen() == 1) {
			service(clientGyro, m.titleID(), m.textID());
		}
		else {
			// The message texts may use the lockout minutes and the app name.
			flow.set(messageField, texts.get(lc, m.textID(), "minutes", "15", "app", appName(lc)));
		}
	}

	/** Shows a set of password rules the password does not satisfy, in the text of the screen. */
	private void policyRefused(final IClientSessionGyro clientGyro, final PasswordPolicyResult result, final String messageField) {
		flow.set(messageField, policyText(clientGyro, result));
	}

	/** The customer-facing text of a set of password rules the password does not satisfy. */
	private String policyText(final IClientSessionGyro clientGyro, final PasswordPolicyResult result) {
		final String lc = lc(clientGyro);
		// The cases are the ordinals of PasswordPolicyResult.ReturnCode.
		return switch (result.returnCode.ordinal()) {
		case 0 -> "";
		case 1 -> texts.get(lc, "signin.policy.error.tooShort", "n", Integer.toString(result.value));
		case 5 -> texts.get(lc, "signin.policy.error.history");
		case 6, 7, 8 -> texts.get(lc, "signin.policy.error.weak");
		default -> result.getLocalizedText(clientGyro.getClientSessionInfo(), null);
		};
	}

	/**
	 * Fills the rules block below a password field: the rules of the password in the field against the account's
	 * policy, cleared when the field is empty.
	 */
	private void rules(final IClientSessionGyro clientGyro, final String user, final String passwordField,
			final String rulesField) {
		final String password = flow.get(passwordField);
		// An empty password field, or no client, clears the rules without calling the validator.
		if ((clientGyro == null) || password.isEmpty()) {
			flow.set(rulesField, "");
		}
		else {
			final PasswordPolicyResult result = auth.validatePassword(clientGyro, user, password);
			// A null result from the validator shows no rules.
			flow.set(rulesField, (result == null) ? "" : policyText(clientGyro, result));
		}
	}

	/**
	 * Tells the browser that the sign-in form carries accepted credentials, on the screen container the trigger
	 * belongs to, so it can offer to save the password.
	 */
	private static void signal(final VSBaseEventWithTrigger<?> event, final IClientSessionGyro clientGyro) {
		// A null event or a trigger outside any screen container sends no signal.
		final UIContainer form = (event == null) ? null : SignInFlow.containerOf(event.getTriggerUIComp());
		if ((form != null) && (clientGyro != null)) {
			try {
				clientGyro.credentialsAccepted(form);
			}
			catch (final IllegalArgumentException exc) {
				// A failed signal does not stop the sign-in.
				ILog.WARNING(SignInHandler.class, "SignIn could not send the save-password signal", exc);
			}
		}
		else {
			ILog.FINE(SignInHandler.class, "SignIn sends no save-password signal: no screen container triggered the action");
		}
	}

	/** Remembers an account that signed in with the password, repeating the identifier it was typed with. */
	private void rememberAccount(final IClientSessionGyro clientGyro, final String id, final IUserAuthenticationInfo info) {
		final IAuthenticatedUser authenticatedUser = info.getAuthenticatedUser();
		// Falls back to the run's signed-in user; with neither, the identifier doubles as the
		// display name.
		final AuthenticatedUser user = (authenticatedUser instanceof AuthenticatedUser) ? (AuthenticatedUser)authenticatedUser
				: signedInUser();
		remember(clientGyro, new RememberedAccounts.Account(id, (user == null) ? id : displayName(user, id),
				"password"));
	}

	/**
	 * Remembers an account, unless the user declined to stay signed in; an iizi run always remembers it.
	 */
	private void remember(final IClientSessionGyro clientGyro, final RememberedAccounts.Account account) {
		// A null answer, meaning not asked yet, still remembers; only an explicit "no" prevents it
		// outside an iizi run.
		if (isIiziRun(clientGyro) || ! Boolean.FALSE.equals(stayAnswer(clientGyro))) {
			final RememberedAccounts ra = accounts(clientGyro);
			ra.remember(account);
			ra.save(clientGyro);
		}
	}

	// ---- passkey ------------------------------------------------------------------------------------------------

	/**
	 * Arms the start screen's passkey button, when passkeys are usable on the page, and starts the passkey autofill
	 * where the browser supports conditional mediation.
	 */
	private void armStart(final IClientSessionGyro clientGyro) {
		// The button is hidden when passkeys cannot be used on this page.
		if (! auth.isPasskeyUsableOnPage(clientGyro)) {
			flow.visible("start/passkey", false);
			return;
		}
		final String options;
		try {
			// Discoverable: the identifier of the start screen must not narrow the passkeys offered.
			options = auth.startPasskeyAssertion(clientGyro, true);
		}
		catch (final UserException exc) {
			// No passkey on offer: the button is hidden.
			ILog.FINE(getClass(), "SignIn offers no passkey on S01: " + String.valueOf(exc.getAuthenticationResult()));
			flow.visible("start/passkey", false);
			return;
		}
		flow.visible("start/passkey", true);
		flow.passkeyReturn = "start";
		flow.arm(clientGyro, "start", "passkey", false, options,
				(json, error) -> onPasskeyAnswer(clientGyro, Ceremony.SIGN_IN, json, error));
		final EnvProps env = clientGyro.getEnvironment();
		// Without an environment or the conditional-mediation capability, only the button is
		// offered.
		if ((env != null) && (flow.caps != null) && flow.caps.conditionalMediation()) {
			// One-element arrays give the lambdas mutable state while the captured variables stay
			// effectively final.
			final boolean[] first = { true };
			// The id of this autofill: an answer of an autofill that is no longer current is ignored.
			final int[] r = new int[1];
			try {
				r[0] = env.startPasskeyAutofill(() -> {
					// The first request reuses the options above.
					if (first[0]) {
						first[0] = false;
						return options;
					}
					// Later requests get fresh options, re-armed on the start screen when it is still shown.
					final String renewed = auth.startPasskeyAssertion(clientGyro, true);
					// Re-arming keeps the start button on the same fresh options as the autofill,
					// but only while the start screen is still shown.
					if ("start".equals(flow.current)) {
						flow.arm(clientGyro, "start", "passkey", false, renewed,
								(json, error) -> onPasskeyAnswer(clientGyro, Ceremony.SIGN_IN, json, error));
					}
					return renewed;
				}, (json, error) -> {
					// Only the autofill recorded last in flow.autofill is acted on; answers of an
					// earlier autofill are dropped.
					if (flow.autofill != r[0]) {
						return;
					}
					// Cleared before the answer is handled, so a later answer with the same id no
					// longer matches unless that id is 0.
					flow.autofill = 0;
					if (error != null) {
						ILog.FINE(SignInHandler.class, "The passkey autofill of S01 ended: " + error);
					}
					else {
						onPasskeyAnswer(clientGyro, Ceremony.SIGN_IN, json, null);
					}
				});
				// The id is known only once startPasskeyAutofill returns, so flow.autofill is set
				// after the call.
				flow.autofill = r[0];
			}
			catch (final Exception exc) {
				// Without the autofill, the button remains.
				ILog.FINE(getClass(), "SignIn could not start the passkey autofill of S01", exc);
			}
		}
	}

	/** The passkey button was triggered: takes the gesture of the page-local flow or drives the passkey ceremony. */
	private void clicked(final IClientSessionGyro clientGyro, final String screen, final String name) {
		// A pending gesture of the page-local flow is taken first. After an answer, a click does
		// nothing here; otherwise the passkey screen opens.
		if (flow.take(screen, name)) {
			passkeyWaiting(clientGyro, Ceremony.SIGN_IN);
		}
		else if (! flow.wasAnswered(screen, name)) {
			flow.passkeyReturn = screen;
			showPasskey(clientGyro, Ceremony.SIGN_IN, null);
		}
	}

	/** Continues a sign-in that needs a passkey: the pending one when it is required, otherwise its enrolment. */
	private void passkeyPending(final IClientSessionGyro clientGyro, final SigninResult rc) {
		// Only SUCCESS_PASSKEY_REQUIRED runs the pending passkey; any other result leads to the
		// enrolment.
		showPasskey(clientGyro, (rc == SigninResult.SUCCESS_PASSKEY_REQUIRED) ? Ceremony.PENDING : Ceremony.ENROL, null);
	}

	/**
	 * Shows the passkey screen for its ceremony and drives it right away; the button is the fallback and, once an
	 * outcome came back, the retry.
	 */
	private void showPasskey(final IClientSessionGyro clientGyro, final Ceremony ceremony, final String message) {
		final String lc = lc(clientGyro);
		// These three ceremonies register a new passkey; all others assert an existing one.
		final boolean create = (ceremony == Ceremony.ENROL) || (ceremony == Ceremony.REGISTER) || (ceremony == Ceremony.FACTOR);
		final String options;
		try {
			options = create ? auth.startPasskeyRegistration(clientGyro) : auth.startPasskeyAssertion(clientGyro, false);
		}
		catch (final UserException exc) {
			passkeyUnavailable(clientGyro, ceremony, exc.getAuthenticationResult());
			return;
		}
		final boolean factor = ceremony == Ceremony.FACTOR;
		// A passkey factor counts as pending unless it was opened from the security settings.
		final boolean pending = (ceremony == Ceremony.PENDING) || (ceremony == Ceremony.SECOND_FACTOR)
				|| (ceremony == Ceremony.ENROL) || (factor && ! flow.fromSecurity);
		flow.ceremony = ceremony;
		// Everything the last try left on the screen must leave with it, whatever ceremony runs now.
		flow.drop();
		flow.set("passkey/title", texts.get(lc, create ? "signin.passkey.create.title" : "signin.passkey.title"));
		// Only an enrolment or a passkey factor gets an introduction.
		flow.set("passkey/text", (ceremony == Ceremony.ENROL) ? texts.get(lc, "signin.passkey.create.text",
				"app", appName(lc)) : factor ? texts.get(lc, "signin.passkey.factor.text", "app", appName(lc)) : "");
		flow.set("passkey/message", message);
		flow.set("passkey/goText", texts.get(lc, (message != null) ? "signin.passkey.retry"
				: create ? "signin.offer.create" : "signin.other.passkey"));
		flow.visible("passkey/go", true);
		// Other ways are offered only to a sign-in or a second factor.
		flow.visible("passkey/other", (ceremony == Ceremony.SIGN_IN) || (ceremony == Ceremony.SECOND_FACTOR));
		// A passkey factor can be cancelled when it was opened from the settings or from a choice.
		flow.visible("passkey/cancel", (ceremony == Ceremony.SIGN_IN) || (ceremony == Ceremony.REGISTER)
				|| (factor && (flow.fromSecurity || flow.fromChoice)));
		flow.visible("passkey/changeAccount", pending);
		flow.show(clientGyro, "passkey", "go", false);
		// The ceremony starts right away; the button retries it.
		flow.arm(clientGyro, "passkey", "go", create, options,
				(json, error) -> onPasskeyAnswer(clientGyro, ceremony, json, error));
	}

}
