package com.galvedor.signin;

import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.NotFoundException;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSActions;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSBaseEventWithTrigger;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.barcode.BarcodeException;
import com.galvedor.barcode.BarcodeURN;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.device.DeviceParameter;
import com.galvedor.device.SignInPermissions;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IToaster;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.mail.MailSender;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.passwordpolicy.PasswordPolicyException;
import com.galvedor.passwordpolicy.PasswordPolicyResult;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringMapProp;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.image.SVGInfo;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.selector.LanguageMatch;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.services.IServiceCreator;
import com.galvedor.server.user.AdministratorAccess;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.mfa.MFAUser;
import com.galvedor.signin.SignInFlow.Ceremony;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.EmailVerificationState;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.PasskeyInfo;
import com.galvedor.user.PasskeyRegistration;
import com.galvedor.user.SignInMethods;
import com.galvedor.user.SignInPolicy;
import com.galvedor.user.SignedInDevice;
import com.galvedor.user.SigninResult;
import com.galvedor.user.TotpEnrolment;
import com.galvedor.user.UserException;
import com.galvedor.user.UserInfoBase;
import com.galvedor.user.UserLocaleString;
import com.galvedor.user.UserProfileInfo;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import jakarta.mail.NoSuchProviderException;
import jakarta.mail.internet.AddressException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.validator.routines.EmailValidator;
import org.xml.sax.SAXException;

@VS(ref = "SignIn:/vs/signin")
public class SignInHandler
{

	/** Maximum length of a sign-in identifier (an e-mail address). */
	private static final int MAXIMUM_IDENTIFIER_LENGTH = 254;

	/** How many minutes the sign-in throttling lasts, as text. */
	private static final String THROTTLE_MINUTES = "15";

	/** The base text table, in English. */
	private static final String BASE_TEXT_TABLE_NAME = "texts-en";

	/** The parameter that carries the sign-in status. */
	static final String STATUS_PARAMETER = "signin-status";

	/** How many device rows are offered. */
	static final int DEVICE_ROWS = 8;

	/** How many passkey rows are offered. */
	static final int PASSKEY_ROWS = 8;

	// The sign-in's services inside the application.
	private VirtualSpace vs;
	private AppSessionGyro appGyro;
	private IUserAuthenticationUI auth;
	// The sign-in's texts.
	private SignInTexts texts;
	// The part that holds the screens and the progress.
	private SignInFlow flow;
	// The remembered accounts, and the client they were loaded for.
	private RememberedAccounts accounts;
	private IClientSessionGyro accountsClient;
	// Tells that one of the sign-in's entry actions arrived.
	private boolean entered;
	// The prefix of the module, cut out of the handler's reference.
	private String module;
	// The followed signed-in user and its listener.
	private AuthenticatedUser followedUser;
	private Runnable followListener;
	// The status text of the security center.
	private String securityStatus;
	// The cached answer to staying signed in, and whether it was read.
	private Boolean stayAnswer;
	/**
	 * This tells an answer that was never read apart from one that was read as null.
	 */
	private boolean stayAnswerRead;


	/**
	 * This sets up the sign-in when its VS is created: its services, its texts
	 * and its flow. When the module is the application itself, the start is
	 * entered on the next post, unless an entry action arrived first.
	 *
	 * @param vsc The information about the creation of the VS.
	 */
	@OnVSCreate(name = "")
	public void onCreate(VSCreateEvent vsc) throws ValueConversionException
	{
		vs = vsc.getVirtualSpace();
		appGyro = (AppSessionGyro) vsc.getAppSessionGyro();
		auth = appGyro.getUserAuthenticationUI();
		flow = new SignInFlow(vs, appGyro);
		// The module prefix is the reference up to and including ":/".
		final String ref = vs.getReferencePropName();
		// The prefix runs up to and including ":/", so a reference of "SignIn:/vs/signin" gives
		// the prefix "SignIn:/" (the colon sits at index 6, and the cut ends at 8).
		module = ref.substring(0, ref.indexOf(':') + 2);
		final String TEXT_TABLE_PATH = module + BaseModules.TEXT
				.getModuleDirectory() + '/' + BASE_TEXT_TABLE_NAME;
		TextTable table = vs.getPropFromReference(TEXT_TABLE_PATH);
		// Texts get the client's string provider only when a client session exists.
		final IClientSessionGyro clientGyro = client(null);
		texts = new SignInTexts(table,
				clientGyro == null ? null : clientGyro.getKStringInfoProvider());
		flow.hidden("password/identifier");
		flow.hidden("change/identifier");
		flow.hidden("reauth/identifier");
		flow.hidden("email/identifier");
		// Entering is deferred to the next post so that an entry action arriving in the meantime
		// decides the first screen instead; the flag below keeps the start from being shown twice.
		if (isApplication())
			appGyro.post(() ->
			{
				// An entry action that arrived meanwhile has already entered.
				if (entered)
					return;
				enter(client(null));
			});
		// The user and password form of the sign-in wizard.
		this.projectNameReference = vs.getReferencePropName();
		this.projectNameReference = this.projectNameReference.substring(0, projectNameReference.indexOf(':') + 2);
		
		this.authProviders = appGyro.getAppFactory().getExternalAuthenticationProviderMap();
		
		this.clientGyro = appGyro.getClientSessionGyros()[0];		// Signing in always as first
		assert this.clientGyro != null : "Client session not found";
		
		this.localeInfo = appGyro.getLocale();
		this.locale = this.localeInfo.getLocale();
		String lc = appGyro.getLanguageCode();
		if (!vs.getField("userPass/languageCode").set_String(lc)) {
			this.onLanguageCode(null);
		}
		
		
		this.infoProvider = this.clientGyro.getKStringInfoProvider();
		this.textTable = vs.getPropFromReference(this.projectNameReference + BaseModules.TEXT.getModuleDirectory() + '/' + BASE_TEXT_TABLE_NAME);
		assert this.textTable != null : "Base text table not found";
		
		StringBuilder sb = new StringBuilder();
		int cc = this.authProviders.size();
		int ii = 0;
		for (AuthenticationProvider authProvider: this.authProviders.keySet()) {
			if (ii++ > 0) {
				sb.append(textTable.getPlainTextID(ii == cc ? "provider.list.or" : "provider.list.comma", languageCode, ii == cc ? " or " : ", ", infoProvider));
			}
			sb.append(authProvider.getLocalizedName(this.clientGyro));
		}
		if (cc > 0) {
			sb.append('.');
		}
		vs.getField("userPass/providers").set_String(sb.toString());
		this.providerCreator = new ProviderCreator(vs, this.authProviders);
		
		this.authProvider = vs.getField("extSignIn/authProvider");
		this.rememberProvider = vs.getField("extSignIn/rememberProvider");
		
		this.user = vs.getField("userPass/user");
		this.password = vs.getField("userPass/password");
		this.rememberMe = vs.getField("userPass/rememberMe");
		this.autoSignIn = vs.getField("userPass/autoSignIn");
		
		this.userAuthenticationUI = this.appGyro.getUserAuthenticationUI();
		setDefaultSignInPermissions(this.permissions = permissions(this.clientGyro));
		this.permissions = this.userAuthenticationUI.initialize(this.clientGyro, this.permissions, this.user, this.password, this.rememberMe, this.autoSignIn, this.authProvider);
		this.passwordPolicy = this.userAuthenticationUI.getPasswordPolicy();
		
		SignInPermissions sp = defaultPermissions;
		boolean allow = sp != null && (sp.isRememberUserAllowed() || sp.isAutoSignInProviderAllowed());
		this.rememberMe.setEnabled(allow);
		this.rememberProvider.set_Boolean(allow);
	}


	/** This tells whether the first module project of the application is this VS's root. */
	private boolean isApplication()
	{
		final ModuleProjectPropCnr[] projects = appGyro.getAppFactory().getModuleProjects();
		// Without any module project this is never the application.
		return projects.length > 0 && projects[0].getPropName().equals(vs.getRootParent()
				.getPropName());
	}


	/**
	 * This enters the sign-in from the host.
	 *
	 * @param vsae The information about the trigger event itself.
	 */
	@OnVSAction(name = "entry/open")
	public void onEntryOpen(VSActionEvent vsae)
	{
		host(vsae);
		enter(client(vsae));
	}


	/**
	 * This enters the screen for creating an account; when self sign-up is
	 * off, the start is shown instead.
	 *
	 * @param vsae The information about the trigger event itself.
	 */
	@OnVSAction(name = "entry/create")
	public void onEntryCreate(VSActionEvent vsae)
	{
		// This is set before anything else, so that the deferred start posted at creation does
		// nothing.
		entered = true;
		host(vsae);
		final IClientSessionGyro clientGyro = client(vsae);
		fillTexts(clientGyro);
		// With self sign-up off, the request is logged and the start is shown.
		if (policy(clientGyro).selfSignUp() == false)
		{
			ILog.INFO(getClass(), "SignIn's entry/create was triggered while self"
					+ " sign-up is off: the start is shown instead");
			enter(clientGyro);
			return;
		}
		showCreate(clientGyro, "");
	}


	/** This shows the security center, or the start when nobody is signed in. */
	@OnVSAction(name = "entry/security")
	public void onEntrySecurity(VSActionEvent vsae)
	{
		entered = true;
		host(vsae);
		IClientSessionGyro clientGyro = client(vsae);
		fillTexts(clientGyro);
		if (signedInUser() == null)
			enter(clientGyro);
		else
			showSecurity(clientGyro, null);
	}


	/**
	 * This shows the account screen with the signed-in user's name and e-mail
	 * address, or the start when nobody is signed in.
	 */
	@OnVSAction(name = "entry/account")
	public void onEntryAccount(VSActionEvent vsae)
	{
		entered = true;
		host(vsae);
		IClientSessionGyro clientGyro = client(vsae);
		fillTexts(clientGyro);
		final AuthenticatedUser user = signedInUser();
		if (user == null)
		{
			enter(clientGyro);
			return;
		}
		final BasicUserInfo basic = user.getBasicUserInfo();
		flow.set("account/name", displayName(user, user.userName));
		// Without an e-mail address, the user name is shown.
		flow.set("account/email", basic.email == null || basic.email.isEmpty()
				? user.userName : basic.email);
		flow.show(clientGyro, "account", null, false);
	}


	/**
	 * This asks the signed-in user to confirm again before the host's action
	 * runs; a recent enough confirmation returns to the host right away.
	 */
	@OnVSAction(name = "entry/reauth")
	public void onEntryReauth(VSActionEvent vsae)
	{
		entered = true;
		host(vsae);
		IClientSessionGyro clientGyro = client(vsae);
		fillTexts(clientGyro);
		if (signedInUser() == null)
		{
			enter(clientGyro);
			return;
		}
		// The reference of the host's action to run after the confirmation.
		String reauthReturn = flow.get("entry/reauthReturn");
		// An empty reference becomes null, so that the return hands over instead of looking up a
		// VS action.
		flow.hostReturn = reauthReturn.isEmpty() ? null : reauthReturn;
		// A recent confirmation needs no new one.
		if (auth.isRecentlyAuthenticated(clientGyro))
		{
			returnToHost(clientGyro);
			return;
		}
		// What the confirmation is for, or a default text.
		String reauthFor = flow.get("entry/reauthFor");
		// Without a stated purpose, a default "continue" text is shown.
		showReauthFor(clientGyro, reauthFor.isEmpty() ? texts.get(lc(clientGyro),
				"signin.reauth.action.continue") : reauthFor,
				() -> returnToHost(clientGyro));
	}


	/**
	 * This shows a service notice with its title and text, and offers to retry
	 * when nobody is signed in or to sign out otherwise.
	 *
	 * @param vsae The information about the trigger event itself.
	 */
	@OnVSAction(name = "entry/notice")
	public void onEntryNotice(VSActionEvent vsae)
	{
		entered = true;
		IClientSessionGyro clientGyro = client(vsae);
		fillTexts(clientGyro);
		boolean signedIn = signedInUser() != null;
		flow.set("service/title", flow.get("entry/noticeTitle"));
		flow.set("service/text", flow.get("entry/noticeText"));
		flow.visible("service/retry", signedIn == false);
		flow.visible("service/signOut", signedIn);
		// The focus goes to the button that is visible: sign out when signed in, retry otherwise.
		flow.show(clientGyro, "service", signedIn ? "signOut" : "retry", false);
	}


	/**
	 * This returns to the host after the confirmation: it runs the host's VS
	 * action when the reference names one, and otherwise hands over.
	 *
	 * @param clientGyro The client session.
	 */
	private void returnToHost(IClientSessionGyro clientGyro)
	{
		// The return target and the pending action are cleared before anything runs, so each
		// confirmation returns at most once.
		String hostReturn = flow.hostReturn;
		flow.hostReturn = null;
		flow.reauthAction = null;
		final GProp prop = hostReturn == null ? null
				: appGyro.getRuntimePropFromReference(hostReturn, true);
		// A null or unknown reference gives no VS action, which leads to the warning and the
		// hand-over below.
		if (prop instanceof VSAction action)
		{
			// The flow is left before the host's action runs, and the action runs through its
			// virtualized component.
			flow.leave(clientGyro);
			((VSAction) appGyro.getVirtualizedVSComponent(action)).invokeExecute(clientGyro);
			return;
		}
		ILog.WARNING(getClass(), "SignIn has no host action to return to after the"
				+ " confirmation: the reference " + hostReturn + " names no VS action");
		flow.handOver(clientGyro);
	}


	/**
	 * This records where the sign-in was entered from: on demand, when the
	 * focused panel belongs to another module, or as the application's entry
	 * gate otherwise, together with the host's VS focus.
	 *
	 * @param vsae The information about the trigger event itself.
	 */
	private void host(VSActionEvent vsae)
	{
		final IClientSessionGyro client = client(vsae);
		final UIComp current = client == null ? null : client.getCurrentFocus();
		final UIPanelBase panel = current == null ? null : current.getUIPanel();
		// The sign-in counts as opened on demand only when a focused panel exists and lies outside
		// this module's prefix; without a client session or a focus it is the entry gate.
		boolean assist = panel != null && !panel.getReferencePropName().startsWith(module);
		IVSComponent focus = appGyro.getCurrentFocus();
		// A focused action counts by its nearest owning component that is no action.
		for (PropCnr prop = focus instanceof VSAction action ? action.getParent() : null;
				prop != null; prop = prop.getParent())
			if (prop instanceof VSComponent vsc && (prop instanceof VSAction) == false)
			{
				focus = vsc;
				break;
			}
		// The current component is non-null whenever assist is true, because assist needs its
		// panel.
		flow.hostEntered(assist, assist ? current.getReferencePropName() : null, focus,
				flow.get("entry/return"));
		ILog.INFO(getClass(), "SignIn entered " + (assist ? "on demand from the host's "
				+ current.getReferencePropName() + " (VS focus " + (focus == null ? "none"
						: focus.getReferencePropName()) + ")" : "as the application's entry gate"));
	}


	/**
	 * This cancels the sign-in: it stops what is pending, forgets what was
	 * typed in and returns the focus to the host. Nobody is signed in by it.
	 *
	 * @param vsae The information about the trigger event itself.
	 */
	@OnVSAction(name = "host/cancel")
	public void onHostCancel(VSActionEvent vsae)
	{
		final IClientSessionGyro clientGyro = client(vsae);
		// Only screens that offer Cancel accept it.
		if (flow.cancellable(flow.current) == false)
		{
			ILog.INFO(getClass(), "SignIn's Cancel was triggered on the screen "
					+ flow.current + ", where it is not offered: ignored");
			return;
		}
		// The pending sign-in is stopped and the typed-in values are cleared before the focus goes
		// back to the host.
		auth.cancelPendingSignIn(clientGyro);
		forgetPending();
		// Whatever was typed in is forgotten.
		flow.identifier = "";
		for (String pane : new String[]
		{
				"start/identifier", "start/message", "classic/identifier",
				"classic/password", "classic/message", "password/password",
				"password/message", "forgot/identifier", "forgot/message",
				"reset/password", "reset/confirm", "reset/rules", "reset/message",
				"create/name", "create/email", "create/password", "create/confirm",
				"create/rules", "create/message", "totp/code", "totp/message",
				"recovery/code", "recovery/message", "setup/code", "setup/message"
		})
			flow.set(pane, "");
		ILog.INFO(getClass(), "SignIn was cancelled on the screen " + flow.current
				+ ": nobody is signed in by it, the focus returns to the host");
		flow.cancel(clientGyro);
	}


	/**
	 * This enters the sign-in: a password reset link is shown first; otherwise
	 * the passkey capabilities are requested and the first screen is routed
	 * once they arrive, or at once when none are requested.
	 *
	 * @param clientGyro The client session.
	 */
	void enter(IClientSessionGyro clientGyro)
	{
		// The flag is set even without a client session, which then shows nothing.
		entered = true;
		if (clientGyro == null)
			return;
		fillTexts(clientGyro);
		final boolean reset = routeReset(clientGyro);
		flow.byPassword = false;
		final EnvProps env = clientGyro.getEnvironment();
		// A null environment, or a request that returns 0, routes at once; otherwise routing waits
		// for the capabilities callback, which stores them first. A shown reset screen is never
		// replaced by the route.
		if (env == null || env.requestPasskeyCapabilities((capabilities) ->
		{
			flow.caps = capabilities;
			if (reset == false)
				route(clientGyro);
		}) == 0)
			if (reset == false)
				route(clientGyro);
	}


	/**
	 * This catches a password reset link, which carries its token as the entry
	 * parameter {@code prt}, and shows the reset screen. The entry parameters
	 * are read only once.
	 *
	 * @param clientGyro The client session.
	 * @return Whether the reset screen was shown.
	 */
	private boolean routeReset(IClientSessionGyro clientGyro)
	{
		// The flag is set before the parameter is read, so that a link is acted on only once even
		// when the token is missing.
		if (flow.entryRead)
			return false;
		flow.entryRead = true;
		final String token = clientGyro.getEntryParameter("prt");
		if (token == null || token.isEmpty())
			return false;
		flow.resetToken = token;
		flow.set("reset/password", "");
		flow.set("reset/confirm", "");
		flow.set("reset/rules", "");
		flow.set("reset/message", "");
		flow.show(clientGyro, "reset", "password", false);
		return true;
	}


	/**
	 * This decides the first screen: a resumed session needs none, remembered
	 * accounts show the chooser, and otherwise the start is shown.
	 *
	 * @param clientGyro The client session.
	 */
	private void route(IClientSessionGyro clientGyro)
	{
		// After enter() this returns false, since the entry parameters have already been read
		// there.
		if (routeReset(clientGyro))
			return;
		// A resume is tried once, when nobody is signed in.
		boolean dead = false;
		if (flow.resumeTried == false && signedInUser() == null)
		{
			flow.resumeTried = true;
			if (resume(clientGyro))
				return;
			dead = true;
		}
		String status = readStatus(clientGyro);
		// A refused resume on a device that should have stayed signed in is explained.
		if (status == null && dead && (isIiziRun(clientGyro) ||
				Boolean.TRUE.equals(stayAnswer(clientGyro))))
			status = texts.get(lc(clientGyro), "signin.choose.deviceGone");
		if (accounts(clientGyro).isEmpty() == false)
			showChoose(clientGyro, status);
		else
		{
			showStart(clientGyro, "", false);
			if (status != null)
				flow.set(flow.current + "/message", status);
		}
	}


	/**
	 * This shows the start screen, or the classic form when passkey sign-in is
	 * not available.
	 *
	 * @param clientGyro The client session.
	 * @param identifier The identifier to fill in.
	 * @param history Passed on to the flow when the screen is shown.
	 */
	private void showStart(IClientSessionGyro clientGyro, String identifier, boolean history)
	{
		SignInPolicy policy = policy(clientGyro);
		// All pane names are built from the screen name, for example "classic/identifier"; only
		// the classic form has a password field to clear, and only the start screen is armed.
		boolean classicOnly = auth.isPasskeySignInAvailable(clientGyro) == false;
		String screen = classicOnly ? "classic" : "start";
		flow.set(screen + "/identifier", identifier);
		flow.set(screen + "/message", "");
		if (classicOnly)
			flow.set("classic/password", "");
		flow.visible(screen + "/createAccount", policy.selfSignUp());
		flow.visible(screen + "/newHere", policy.selfSignUp());
		flow.show(clientGyro, screen, "identifier", history);
		if (classicOnly == false)
			armStart(clientGyro);
	}

	/////////////////////////////////////////////////////////////////////////////
	// START
	/////////////////////////////////////////////////////////////////////////////

	/** This is the start screen's passkey button. */
	@OnVSAction(name = "start/passkey")
	public void onStartPasskey(VSActionEvent vsae)
	{
		clicked(client(vsae), "start", "passkey");
	}


	/** This goes from the start screen's identifier to the password screen. */
	@OnVSAction(name = "start/next")
	public void onStartNext(VSActionEvent vsae)
	{
		IClientSessionGyro clientGyro = client(vsae);
		// The identifier is trimmed before it is checked, and a failed check leaves the start
		// screen as it is.
		final String identifier = flow.get("start/identifier").trim();
		if (checkIdentifier(clientGyro, identifier, "start/message") == false)
			return;
		flow.forgotReturn = "password";
		showPassword(clientGyro, identifier);
	}


	/** This signs in through the classic form, with the password. */
	@OnVSAction(name = "classic/signIn")
	public void onClassicSignIn(VSActionEvent vsae)
	{
		IClientSessionGyro clientGyro = client(vsae);
		final String identifier = flow.get("classic/identifier").trim();
		if (checkIdentifier(clientGyro, identifier, "classic/message") == false)
			return;
		// The identifier is stored, and the forgotten-password path is told to return to the
		// classic form.
		flow.identifier = identifier;
		flow.forgotReturn = "classic";
		signIn(vsae, clientGyro, identifier, "classic/password", "classic/message");
	}


	/** This opens the account creation from both start screens. */
	@OnVSActions({
		@OnVSAction(name = "start/createAccount"),
		@OnVSAction(name = "classic/createAccount")
	})
	public void onCreateAccount(VSActionEvent vsae)
	{
		IClientSessionGyro clientGyro = client(vsae);
		// A typed-in identifier is kept only when it is a well-formed e-mail address.
		final String identifier = flow.get(flow.current == null ? "start/identifier"
				: flow.current + "/identifier").trim();
		showCreate(clientGyro, EmailAddressForm.isWellFormed(identifier) ? identifier : "");
	}


	/** This opens the language choice and remembers the screen to return to. */
	@OnVSActions({
		@OnVSAction(name = "start/language"),
		@OnVSAction(name = "classic/language"),
		@OnVSAction(name = "choose/language")
	})
	public void onLanguage(VSActionEvent vsae)
	{
		IClientSessionGyro clientGyro = client(vsae);
		// Without a current screen, the language choice returns to the start.
		flow.langReturn = flow.current == null ? "start" : flow.current;
		flow.set("lang/current", texts.get(lc(clientGyro), "signin.lang.current",
				"language", languageName(lc(clientGyro))));
		flow.show(clientGyro, "lang", null, true);
	}

	/////////////////////////////////////////////////////////////////////////////
	// CHOOSE
	/////////////////////////////////////////////////////////////////////////////

	private void showChoose(IClientSessionGyro clientGyro, String status)
	{
		String lc = lc(clientGyro);
		List<RememberedAccounts.Account> remembered = accounts(clientGyro).list();
		// The five rows show the remembered accounts; the rest are hidden.
		for (int i = 0; i < RememberedAccounts.MAXIMUM_ACCOUNTS; i++)
		{
			final int row = i + 1;
			boolean present = i < remembered.size();
			flow.set("choose/account" + row,
					present ? describe(lc, remembered.get(i)) : "");
			flow.visible("choose/pick" + row, present);
			flow.visible("choose/remove" + row, present);
		}
		flow.set("choose/status", status);
		flow.show(clientGyro, "choose", null, false);
		armChoose(clientGyro, remembered);
	}


	/**
	 * This arms a passkey assertion on each row whose account last signed in
	 * with a passkey, when passkeys are usable on the page.
	 */
	private void armChoose(IClientSessionGyro clientGyro, List<RememberedAccounts.Account> remembered)
	{
		// Without any account that last used a passkey, no assertion is started at all.
		if (remembered.stream().noneMatch(account -> "passkey".equals(account.method())))
			return;
		if (auth.isPasskeyUsableOnPage(clientGyro) == false)
			return;
		String options;
		try
		{
			// One assertion is started, and its options are shared by every passkey row armed
			// below.
			options = auth.startPasskeyAssertion(clientGyro, false);
		}
		catch (UserException ue)
		{
			ILog.FINE(getClass(), "SignIn signs in no account of the chooser with a"
					+ " passkey: " + ue.getAuthenticationResult());
			return;
		}
		flow.passkeyReturn = "choose";
		// Row numbers are one-based, so list index 0 arms pick1.
		for (int i = 0; i < remembered.size(); i++)
			if ("passkey".equals(remembered.get(i).method()))
				flow.arm(clientGyro, "choose", "pick" + (i + 1), false, options,
						(json, error) -> onPasskeyAnswer(clientGyro,
								SignInFlow.Ceremony.SIGN_IN, json, error));
	}


	/** The account description: display name, identifier and last sign-in method. */
	private String describe(String lc, RememberedAccounts.Account account)
	{
		// Any method other than password or passkey is shown as a provider name.
		final String lastMethod = "password".equals(account.method())
				? texts.get(lc, "signin.choose.last.password")
				: "passkey".equals(account.method())
				? texts.get(lc, "signin.choose.last.passkey")
				: texts.get(lc, "signin.choose.last.provider", "provider", account.method());
		String name = account.displayName();
		// The name is left out when it is empty or equals the identifier ignoring case, giving
		// "identifier · method" instead of "name · identifier · method".
		if (name == null || name.isEmpty() || name.equalsIgnoreCase(account.identifier()))
			return account.identifier() + " \u00b7 " + lastMethod;
		return name + " \u00b7 " + account.identifier() + " \u00b7 " + lastMethod;
	}


	/** This picks the account of a row: with its passkey, or through the password screen. */
	private void pick(VSActionEvent vsae, int row)
	{
		final IClientSessionGyro clientGyro = client(vsae);
		List<RememberedAccounts.Account> remembered = accounts(clientGyro).list();
		// A row past the end of the list, for example after another removal, is ignored.
		if (row > remembered.size())
			return;
		final RememberedAccounts.Account account = remembered.get(row - 1);
		// A passkey account falls back to the password screen when passkeys are not usable on the
		// page.
		boolean passkey = "passkey".equals(account.method())
				&& auth.isPasskeyUsableOnPage(clientGyro);
		if (passkey)
		{
			flow.identifier = account.identifier();
			clicked(clientGyro, "choose", "pick" + row);
			return;
		}
		flow.forgotReturn = "password";
		showPassword(clientGyro, account.identifier());
	}


	/** This forgets the account of a row and shows the screen anew. */
	private void remove(VSActionEvent vsae, int row)
	{
		final IClientSessionGyro clientGyro = client(vsae);
		RememberedAccounts accounts = accounts(clientGyro);
		List<RememberedAccounts.Account> remembered = accounts.list();
		if (row > remembered.size())
			return;
		final RememberedAccounts.Account account = remembered.get(row - 1);
		// The removal is saved before the screen is shown anew; removing the last account shows
		// the start instead of the chooser.
		accounts.remove(account.identifier());
		accounts.save(clientGyro);
		// The message names the account by its display name, or by its identifier when there is
		// none.
		final String name = account.displayName() == null || account.displayName()
				.isEmpty() ? account.identifier() : account.displayName();
		if (accounts.isEmpty())
			showStart(clientGyro, "", false);
		else
			showChoose(clientGyro, texts.get(lc(clientGyro), "signin.choose.removed",
					"name", name));
	}


	/** The row listeners of the chooser. */
	@OnVSAction(name = "choose/pick1")
	public void onPick1(VSActionEvent vsae) { pick(vsae, 1); }
	@OnVSAction(name = "choose/pick2")
	public void onPick2(VSActionEvent vsae) { pick(vsae, 2); }
	@OnVSAction(name = "choose/pick3")
	public void onPick3(VSActionEvent vsae) { pick(vsae, 3); }
	@OnVSAction(name = "choose/pick4")
	public void onPick4(VSActionEvent vsae) { pick(vsae, 4); }
	@OnVSAction(name = "choose/pick5")
	public void onPick5(VSActionEvent vsae) { pick(vsae, 5); }
	@OnVSAction(name = "choose/remove1")
	public void onRemove1(VSActionEvent vsae) { remove(vsae, 1); }
	@OnVSAction(name = "choose/remove2")
	public void onRemove2(VSActionEvent vsae) { remove(vsae, 2); }
	@OnVSAction(name = "choose/remove3")
	public void onRemove3(VSActionEvent vsae) { remove(vsae, 3); }
	@OnVSAction(name = "choose/remove4")
	public void onRemove4(VSActionEvent vsae) { remove(vsae, 4); }
	@OnVSAction(name = "choose/remove5")
	public void onRemove5(VSActionEvent vsae) { remove(vsae, 5); }

	/** The "use another account" entry into the start screen. */
	@OnVSAction(name = "choose/useAnother")
	public void onUseAnother(VSActionEvent vsae)
	{
		showStart(client(vsae), "", true);
	}

	/////////////////////////////////////////////////////////////////////////////
	// PASSWORD
	/////////////////////////////////////////////////////////////////////////////

	private void showPassword(IClientSessionGyro clientGyro, String identifier)
	{
		// This identifier is the one the password screen's sign-in uses, since that screen has no
		// identifier field it reads from.
		flow.identifier = identifier;
		flow.set("password/identifier", identifier);
		flow.set("password/chip", identifier);
		flow.set("password/password", "");
		flow.set("password/message", "");
		flow.show(clientGyro, "password", "password", true);
		// The passkey button is offered and armed when passkeys are usable on the page.
		boolean passkey = auth.isPasskeyUsableOnPage(clientGyro);
		flow.visible("password/passkey", passkey);
		if (passkey)
			try
			{
				String options = auth.startPasskeyAssertion(clientGyro, false);
				flow.passkeyReturn = "password";
				flow.arm(clientGyro, "password", "passkey", false, options,
						(json, error) -> onPasskeyAnswer(clientGyro,
								SignInFlow.Ceremony.SIGN_IN, json, error));
			}
			catch (UserException ue)
			{
				// When no assertion can be started, the button is hidden rather than an error
				// being shown.
				flow.visible("password/passkey", false);
			}
	}


	/** This is the password screen's passkey button. */
	@OnVSAction(name = "password/passkey")
	public void onPasswordPasskey(VSActionEvent vsae)
	{
		clicked(client(vsae), "password", "passkey");
	}


	@OnVSAction(name = "password/signIn")
	public void onPasswordSignIn(VSActionEvent vsae)
	{
		signIn(vsae, client(vsae), flow.identifier, "password/password", "password/message");
	}


	/** This is the way back to the identifier when the user changes it. */
	@OnVSAction(name = "password/changeAccount")
	public void onChangeAccount(VSActionEvent vsae)
	{
		// The start is shown again with the identifier already filled in.
		showStart(client(vsae), flow.identifier, true);
	}


  //------------------------------------------------------------------------------------------------------------------
  // PRIVATE FIELDS
  //------------------------------------------------------------------------------------------------------------------



  //------------------------------------------------------------------------------------------------------------------
  // METHODS
  //------------------------------------------------------------------------------------------------------------------

  // Signing in by password, the forgotten password and its reset, and the
  // password change.

  private void signIn( VSActionEvent ae_, IClientSessionGyro clientGyro_, String identifier_,
                       String passwordField_, String messageField_ )
  {
    // An empty password is refused here, before any call to the server, and the message field is
    // left holding that text.
    String lc = lc( clientGyro_ );
    String password = flow.get( passwordField_ );
    if ( password.isEmpty() )
    {
      flow.set( messageField_, texts.get( lc, "signin.password.error.empty" ) );
      return;
    }

    IUserAuthenticationInfo info;
    try
    {
      info = auth.performInternalLogin( clientGyro_, identifier_, password );
    }
    catch ( UserException ex )
    {
      // A refused login leaves the flow untouched: no pending identifier is kept and the entered
      // password stays in its field.
      refused( clientGyro_, ex.getAuthenticationResult(), messageField_ );
      return;
    }
    // The message is cleared only once the login has gone through. Each branch below clears the
    // password field itself.
    flow.set( messageField_, "" );

    switch ( SignInFlow.route( info ) )
    {
      case SECOND_FACTOR:
        signal( ae_, clientGyro_ );
        flow.set( passwordField_, "" );
        flow.pendingIdentifier = identifier_;
        flow.byPassword = true;
        secondStep( clientGyro_ );
        break;

      case CHANGE_PASSWORD:
        // An expired password: hold the entered password so the forced change
        // can use it, then hand off to the change screen in forced mode (no
        // "back").
        flow.mustChangeOld = password;
        flow.set( passwordField_, "" );
        flow.byPassword = true;
        // The account is remembered before the forced change. signal is not called on this route;
        // it is called once the change is saved in onChangeSave.
        rememberAccount( clientGyro_, identifier_, info );
        showChange( clientGyro_, true );
        break;

      case PASSKEY_SIGNUP:
      case APP_DOWN:
        signal( ae_, clientGyro_ );
        flow.set( passwordField_, "" );
        flow.pendingIdentifier = identifier_;
        // byPassword is not set on this route, unlike the others.
        passkeyPending( clientGyro_, info.getSigninResult() );
        break;

      default:
        signal( ae_, clientGyro_ );
        flow.set( passwordField_, "" );
        flow.byPassword = true;
        rememberAccount( clientGyro_, identifier_, info );
        complete( clientGyro_ );
    }
  }

  @OnVSActions ( { @OnVSAction( name = "password/forgot" ), @OnVSAction( name = "classic/forgot" ) } )
  public void onForgot( VSActionEvent ae_ )
  {
    IClientSessionGyro clientGyro = client( ae_ );
    // In classic mode the identifier comes from the classic form's own field.
    final String identifier = "classic".equals( flow.current ) ? flow.get( "classic/identifier" ).trim()
                                                               : flow.identifier;
    // Records which form to go back to, so that "forgot/back" returns to the form that was left.
    flow.forgotReturn = "classic".equals( flow.current ) ? "classic" : "password";
    flow.set( "forgot/identifier", identifier );
    flow.set( "forgot/message", "" );
    flow.show( clientGyro, "forgot", "identifier", true );
  }

  @OnVSAction ( name = "forgot/send" )
  public void onForgotSend( VSActionEvent ae_ )
  {
    IClientSessionGyro clientGyro = client( ae_ );
    String identifier = flow.get( "forgot/identifier" ).trim();
    if ( !checkIdentifier( clientGyro, identifier, "forgot/message" ) )
    {
      return;
    }
    // The reset link is built on the external base URL; without one no reset
    // is requested and the problem is logged.
    String base = clientGyro.getClientSessionInfo().getExternalBaseURL();
    if ( base == null )
    {
      ILog.SEVERE( getClass(), "SignIn did not request a password reset: the client session has no external base URL (no domain of its connection)" );
    }
    else
    {
      try
      {
        auth.requestPasswordReset( clientGyro, identifier, base + "/app/" + appGyro.getAppID() + "/" );
      }
      catch ( NullPointerException ex )
      {
        // A null pointer thrown by the request ends on the service screen, and the sent screen is
        // not shown.
        ILog.SEVERE( getClass(), "SignIn could not request a password reset: the external base URL is " + base, ex );
        service( clientGyro, "signin.service.unavailable.title", "signin.common.systemFailure" );
        return;
      }
    }

    // The sent screen is shown whether a reset was requested or not.
    flow.set( "sent/text", texts.get( lc( clientGyro ), "signin.forgot.sent.text", "identifier", identifier ) );
    flow.show( clientGyro, "sent", null, false );
  }

  @OnVSAction ( name = "forgot/back" )
  public void onForgotBack( VSActionEvent ae_ )
  {
    IClientSessionGyro clientGyro = client( ae_ );
    if ( "classic".equals( flow.forgotReturn ) )
    {
      flow.show( clientGyro, "classic", "identifier", false );
    }
    else
    {
      showPassword( clientGyro, flow.identifier );
    }
  }

  @OnVSAction ( name = "sent/back" )
  public void onSentBack( VSActionEvent ae_ )
  {
    showStart( client( ae_ ), flow.identifier, false );
  }

  @OnVSChange ( name = "reset/password" )
  public void onResetPasswordChanged( VSChangeEvent ce_ )
  {
    // Passwords are checked without a user name here. Typing only warns about a mismatch once the
    // confirm field has text.
    rules( client( null ), null, "reset/password", "reset/rules" );
    repeated( client( null ), "reset", false );
  }

  @OnVSChange ( name = "reset/confirm" )
  public void onResetConfirmChanged( VSChangeEvent ce_ )
  {
    repeated( client( null ), "reset", false );
  }

  @OnVSAction ( name = "reset/save" )
  public void onResetSave( VSActionEvent ae_ )
  {
    IClientSessionGyro clientGyro = client( ae_ );
    String password = flow.get( "reset/password" );
    if ( password.isEmpty() )
    {
      flow.set( "reset/message", texts.get( lc( clientGyro ), "signin.password.error.empty" ) );
      return;
    }
    // The order of checks is empty, then mismatch, then missing token. None of them reaches the
    // server.
    if ( !repeated( clientGyro, "reset", true ) )
    {
      return;
    }
    // Without a reset token there is nothing to complete.
    if ( flow.resetToken == null )
    {
      flow.show( clientGyro, "resetInvalid", null, false );
      return;
    }

    SigninResult rc;
    try
    {
      rc = auth.completePasswordReset( clientGyro, flow.resetToken, password );
    }
    catch ( PasswordPolicyException ex_ )
    {
      policyRefused( clientGyro, ex_.getResult(), "reset/message" );
      return;
    }
    // The entered passwords are cleared after any server answer. Only a policy refusal returns
    // earlier and keeps them.
    flow.set( "reset/password", "" );
    flow.set( "reset/confirm", "" );

    if ( rc == SigninResult.SUCCESS )
    {
      // The token is used up.
      flow.resetToken = null;
      flow.show( clientGyro, "resetDone", null, false );
      return;
    }

    SignInTexts.Mapped m = SignInTexts.forResult( rc );
    if ( m.screen() == SignInTexts.RESET_INVALID )
    {
      // Results mapped to screen 2 leave the reset link unusable: the token
      // is dropped.
      flow.resetToken = null;
      flow.show( clientGyro, "resetInvalid", null, false );
    }
    else
    {
      // Any other refusal keeps the token.
      refused( clientGyro, rc, "reset/message" );
    }
  }

  @OnVSAction ( name = "resetDone/signIn" )
  public void onResetDoneSignIn( VSActionEvent ae_ )
  {
    // No identifier is brought along from a finished reset.
    flow.identifier = "";
    // The empty identifier is set on the flow as well as on the start screen, so later screens do
    // not bring back an old one.
    showStart( client( ae_ ), "", false );
  }

  @OnVSAction ( name = "resetInvalid/again" )
  public void onResetAgain( VSActionEvent ae_ )
  {
    // Back to the forgot form with an empty identifier.
    IClientSessionGyro clientGyro = client( ae_ );
    // Going back from this forgot form leads to the password screen, not the classic form.
    flow.forgotReturn = "password";
    flow.set( "forgot/identifier", "" );
    flow.set( "forgot/message", "" );
    flow.show( clientGyro, "forgot", "identifier", false );
  }

  // Changing the password: from the security screen, or forced right after
  // sign-in when the password has expired. In the forced variant there is no
  // way back.

  private void showChange( IClientSessionGyro clientGyro_, boolean must_ )
  {
    String lc = lc( clientGyro_ );
    AuthenticatedUser user = signedInUser();

    // After an expired-password sign-in the current password was already entered
    // (and is held in mustChangeOld); ask for it again only when it is not known.
    boolean askCurrent = !must_ || flow.mustChangeOld == null;

    flow.mustChange = must_;
    flow.set( "change/title", texts.get( lc, must_ ? "signin.change.mustTitle" : "signin.change.title" ) );
    flow.set( "change/text", must_ ? texts.get( lc, "signin.change.mustText" ) : "" );
    // The signed-in user's name is preferred. Without one, the identifier the flow kept is shown.
    flow.set( "change/identifier", user != null ? user.userName : flow.identifier );
    flow.set( "change/current", "" );
    flow.set( "change/password", "" );
    flow.set( "change/confirm", "" );
    flow.set( "change/rules", "" );
    flow.set( "change/message", "" );
    flow.visible( "change/current", askCurrent );
    // In forced mode the back button is hidden, and the last argument of show is false.
    flow.visible( "change/back", !must_ );
    flow.show( clientGyro_, "change", askCurrent ? "current" : "password", !must_ );
  }

  @OnVSChange ( name = "change/password" )
  public void onChangePasswordChanged( VSChangeEvent ce_ )
  {
    AuthenticatedUser user = signedInUser();
    rules( client( null ), user != null ? user.userName : null, "change/password", "change/rules" );
    repeated( client( null ), "change", false );
  }

  @OnVSChange ( name = "change/confirm" )
  public void onChangeConfirmChanged( VSChangeEvent ce_ )
  {
    repeated( client( null ), "change", false );
  }

  /**
   * The repeated-password guard of a password screen, checked locally.
   * Both passwords must be the same, non-empty value.
   *
   * @param  clientGyro_ session
   * @param  screen_     screen
   * @param  onClick_    come from the action button click or not (only a changed field)
   *
   * @return true when the password and the repeat yield the same value
   */
  private boolean repeated( IClientSessionGyro clientGyro_, String screen_, boolean onClick_ )
  {
    String password = flow.get( screen_ + "/password" );
    String confirm = flow.get( screen_ + "/confirm" );
    boolean same = !password.isEmpty() && password.equals( confirm );

    String mismatch = texts.get( lc( clientGyro_ ), "signin.password.error.mismatch" );
    String message = flow.get( screen_ + "/message" );
    if ( !same && ( onClick_ || !confirm.isEmpty() ) )
    {
      flow.set( screen_ + "/message", mismatch );
    }
    else if ( message.equals( mismatch ) )
    {
      flow.set( screen_ + "/message", "" );
    }
    return same;
  }

  @OnVSAction ( name = "change/save" )
  public void onChangeSave( VSActionEvent ae_ )
  {
    IClientSessionGyro clientGyro = client( ae_ );
    String lc = lc( clientGyro );
    boolean must = flow.mustChange;

    // After an expired-password sign-in the current password is already known
    // (held in mustChangeOld); otherwise it is whatever the user typed.
    String old = flow.mustChangeOld != null ? flow.mustChangeOld : flow.get( "change/current" );
    String password = flow.get( "change/password" );
    if ( old.isEmpty() || password.isEmpty() )
    {
      flow.set( "change/message", texts.get( lc, "signin.password.error.empty" ) );
      return;
    }
    if ( !repeated( clientGyro, "change", true ) )
    {
      return;
    }

    AuthenticatedUser user = signedInUser();
    String name = user != null ? user.userName : flow.identifier;
    SigninResult rc;
    try
    {
      rc = auth.changePassword( clientGyro, name, old, password );
    }
    catch ( PasswordPolicyException ex_ )
    {
      policyRefused( clientGyro, ex_.getResult(), "change/message" );
      return;
    }
    // A pending result is checked before the success test. Only the second-factor route goes to
    // secondStep; every other pending route goes to the passkey flow.
    if ( rc.isPending() )
    {
      // The change left a sign-in step pending: continue with it.
      if ( SignInFlow.route( rc ) == SignInFlow.Next.SECOND_FACTOR )
      {
        secondStep( clientGyro );
      }
      else
      {
        passkeyPending( clientGyro, rc );
      }
      return;
    }

    if ( rc != SigninResult.SUCCESS )
    {
      // A wrong current password gets its own message; anything else is
      // refused with the entered passwords kept.
      if ( SignInTexts.forResult( rc ).textID().equals( "signin.password.error.invalid" ) )
      {
        flow.set( "change/message", texts.get( lc, "signin.change.error.current" ) );
      }
      else
      {
        refused( clientGyro, rc, "change/message" );
      }
      return;
    }

    // The held and entered passwords are cleared only on success. Every refusal above keeps them.
    signal( ae_, clientGyro );
    // Clear the held and the entered passwords.
    flow.mustChangeOld = null;
    flow.mustChange = false;
    flow.set( "change/current", "" );
    flow.set( "change/password", "" );
    flow.set( "change/confirm", "" );
    // must was read before mustChange was reset, so the forced variant completes the sign-in
    // instead of going back to the security screen.
    if ( must )
    {
      complete( clientGyro );
    }
    else
    {
      showSecurity( clientGyro, texts.get( lc, "signin.change.done" ) );
    }
  }

  @OnVSAction ( name = "change/back" )
  public void onChangeBack( VSActionEvent ae_ )
  {
    showSecurity( client( ae_ ), null );
  }

  // Sign-up.

  private void showCreate( IClientSessionGyro clientGyro_, String email_ )
  {
    String lc = lc( clientGyro_ );
    boolean on = policy( clientGyro_ ).selfSignUp();
    flow.set( "create/name", "" );
    flow.set( "create/email", email_ );
    flow.set( "create/password", "" );
    flow.set( "create/confirm", "" );
    flow.set( "create/rules", "" );
    // When sign-up is closed the message explains it at once, and the fields are shown but
    // disabled.
    flow.set( "create/message", on ? "" : texts.get( lc, "signin.create.disabled", "app", appName( lc ) ) );

    // Closed sign-up never offers the form: only the way to sign in instead.
    flow.visible( "create/submit", on );
    flow.enabled( "create/name", on );
    flow.enabled( "create/email", on );
    flow.enabled( "create/password", on );
    flow.enabled( "create/confirm", on );
    flow.show( clientGyro_, "create", "name", true );
  }

  @OnVSChange ( name = "create/password" )
  public void onCreatePasswordChanged( VSChangeEvent ce_ )
  {
    rules( client( null ), null, "create/password", "create/rules" );
    repeated( client( null ), "create", false );
  }

  @OnVSChange ( name = "create/confirm" )
  public void onCreateConfirmChanged( VSChangeEvent ce_ )
  {
    repeated( client( null ), "create", false );
  }

  @OnVSAction ( name = "create/submit" )
  public void onCreateSubmit( VSActionEvent ae_ )
  {
    IClientSessionGyro clientGyro = client( ae_ );
    String lc = lc( clientGyro );
    String name = flow.get( "create/name" ).trim();
    String email = flow.get( "create/email" ).trim();
    String password = flow.get( "create/password" );

    // The order of checks is e-mail form, then empty password, then mismatch. The name is optional
    // and is not checked.
    if ( !EmailAddressForm.isWellFormed( email ) )
    {
      flow.set( "create/message", texts.get( lc, "signin.create.error.email" ) );
      return;
    }
    if ( password.isEmpty() )
    {
      flow.set( "create/message", texts.get( lc, "signin.password.error.empty" ) );
      return;
    }
    if ( !repeated( clientGyro, "create", true ) )
    {
      return;
    }

    // The profile is built from the e-mail address, the optional name and the
    // session's language.
    UserProfileInfo profile = new UserProfileInfo( email, null, name.isEmpty() ? null : name, null, null, null, email, null, null, lc, null );
    try
    {
      auth.performInternalSignup( clientGyro, profile, password, 0 );
    }
    catch ( UserException ex )
    {
      SigninResult rc = ex.getAuthenticationResult();
      // The second-factor route is tested first, so a pending result routed there never reaches
      // the passkey branch below. rc may be null; it then falls through to refused.
      if ( rc != null && SignInFlow.route( rc ) == SignInFlow.Next.SECOND_FACTOR )
      {
        // Sign-up left a second factor pending: continue with it.
        signal( ae_, clientGyro );
        flow.set( "create/password", "" );
        flow.set( "create/confirm", "" );
        // The flow keeps the e-mail as identifier, as pending identifier and as sign-up e-mail.
        // forgetPending clears the latter two but not the identifier.
        flow.identifier = email;
        flow.pendingIdentifier = email;
        flow.signUpEmail = email;
        secondStep( clientGyro );
      }
      else if ( rc != null && rc.isPending() )
      {
        // Sign-up left another step pending: continue with the passkey flow.
        signal( ae_, clientGyro );
        flow.set( "create/password", "" );
        flow.set( "create/confirm", "" );
        flow.identifier = email;
        flow.pendingIdentifier = email;
        flow.signUpEmail = email;
        passkeyPending( clientGyro, rc );
      }
      else if ( rc == SigninResult.SIGNUP_DISABLED )
      {
        flow.set( "create/message", texts.get( lc, "signin.create.disabled", "app", appName( lc ) ) );
      }
      else
      {
        refused( clientGyro, rc, "create/message" );
      }
      return;
    }
    catch ( PasswordPolicyException ex_ )
    {
      policyRefused( clientGyro, ex_.getResult(), "create/message" );
      return;
    }
    signal( ae_, clientGyro );
    // Remember the new account and ask for its e-mail to be verified.
    flow.identifier = email;
    flow.set( "create/password", "" );
    flow.set( "create/confirm", "" );
    // The display name falls back to the e-mail when no name was given.
    remember( clientGyro, new RememberedAccounts.Account( email, name.isEmpty() ? email : name, "password" ) );
    showVerify( clientGyro, email, true );
  }

  @OnVSAction ( name = "create/signIn" )
  public void onCreateSignIn( VSActionEvent ae_ )
  {
    showStart( client( ae_ ), "", false );
  }

  // E-mail verification.

  private void showVerify( IClientSessionGyro clientGyro_, String email_, boolean afterSignUp_ )
  {
    String lc = lc( clientGyro_ );

    // Verification is required unless this follows sign-up and the sign-in
    // methods do not ask for it.
    boolean required = !afterSignUp_ || SignInFlow.asksToVerifyEmail( auth.getSignInMethods( clientGyro_ ) );

    flow.set( "verify/title", texts.get( lc, afterSignUp_ ? "signin.verify.title" : "signin.verify.required.title" ) );
    flow.set( "verify/text",
            afterSignUp_ ? texts.get( lc, "signin.verify.text", "email", email_ )
                         : texts.get( lc, "signin.verify.required.text", "email", email_, "app", appName( lc ) ) );
    flow.set( "verify/status", "" );
    flow.set( "verify/message", "" );

    // A verification that is not required can be postponed; otherwise the way
    // out is signing out.
    flow.visible( "verify/later", !required );
    flow.visible( "verify/signOut", required );
    flow.show( clientGyro_, "verify", null, false );
  }

  @OnVSAction ( name = "verify/signOut" )
  public void onVerifySignOut( VSActionEvent ae_ )
  {
    signOut( client( ae_ ), false );
  }

  @OnVSAction ( name = "verify/checked" )
  public void onVerifyChecked( VSActionEvent ae_ )
  {
    IClientSessionGyro clientGyro = client( ae_ );
    // The state is read again from the server.
    EmailVerificationState state = auth.getEmailVerificationState( clientGyro );
    // The sign-in is completed only when the server reports the address as verified. Otherwise the
    // screen stays with a status line.
    if ( state.isVerified() )
    {
      complete( clientGyro );
    }
    else
    {
      flow.set( "verify/status", texts.get( lc( clientGyro ), "signin.verify.notYet" ) );
    }
  }

  @OnVSAction ( name = "verify/later" )
  public void onVerifyLater( VSActionEvent ae_ )
  {
    complete( client( ae_ ) );
  }

  @OnVSAction ( name = "verify/resend" )
  public void onVerifyResend( VSActionEvent ae_ )
  {
    resend( client( ae_ ), "verify/status", "verify/message" );
  }

  private void resend( IClientSessionGyro clientGyro_, String statusField_, String messageField_ )
  {
    String lc = lc( clientGyro_ );
    SigninResult rc = auth.resendVerificationMail( clientGyro_ );
    if ( rc == SigninResult.SUCCESS )
    {
      flow.set( messageField_, "" );
      flow.set( statusField_, texts.get( lc, "signin.verify.resent" ) );
    }
    else
    {
      flow.set( statusField_, "" );
      flow.set( messageField_, notSentText( clientGyro_, rc ) );
    }
  }

  /**
   * The text for a resend that the server refused.
   */
  private String notSentText( IClientSessionGyro clientGyro_, SigninResult rc_ )
  {
    String lc = lc( clientGyro_ );
    SignInTexts.Mapped m = SignInTexts.forResult( rc_ );
    return texts.get( lc, m.textID(), "minutes", THROTTLE_MINUTES, "app", appName( lc ) );
  }

  // The service screen: shown when the sign-in cannot go on.

  private void service( IClientSessionGyro clientGyro_, String titleID_, String textID_ )
  {
    String lc = lc( clientGyro_ );
    flow.set( "service/title", texts.get( lc, titleID_ ) );
    flow.set( "service/text", texts.get( lc, textID_, "app", appName( lc ), "support", support( clientGyro_ ),
                                         "minutes", THROTTLE_MINUTES ) );

    // Retrying is offered, signing out is not.
    flow.visible( "service/retry", true );
    flow.visible( "service/signOut", false );
    flow.show( clientGyro_, "service", null, false );
  }

  /**
   * The support contact shown on the service screen: the one of the policy, or the default text
   * when the policy has none or "-".
   */
  private String support( IClientSessionGyro clientGyro_ )
  {
    String lc = lc( clientGyro_ );
    String support = policy( clientGyro_ ).support();
    // "-" counts the same as no support contact.
    if ( support == null || support.isEmpty() || "-".equals( support ) )
    {
      support = texts.get( lc, "signin.service.support", "app", appName( lc ) );
    }
    return support;
  }

  @OnVSAction ( name = "service/retry" )
  public void onServiceRetry( VSActionEvent ae_ )
  {
    enter( client( ae_ ) );
  }

  @OnVSAction ( name = "service/signOut" )
  public void onServiceSignOut( VSActionEvent ae_ )
  {
    signOut( client( ae_ ), false );
  }

  // Two-step flow: the second step after the first one has gone through.

  /**
   * Cancels the pending sign-in when no second step screen can finish it, and shows the service
   * screen.
   */
  private void cancelPending( IClientSessionGyro clientGyro_ )
  {
    auth.cancelPendingSignIn( clientGyro_ );
    forgetPending();
    service( clientGyro_, "signin.service.unavailable.title", "signin.service.stepMissing.text" );
  }

  private void secondStep( IClientSessionGyro clientGyro_ )
  {
    // The methods of the pending sign-in decide the screen; without a pending
    // sign-in the session has expired.
    SignInMethods methods = auth.getSignInMethods( clientGyro_ );
    if ( methods == null || !methods.pending() )
    {
      expired( clientGyro_ );
      return;
    }

    String screen = SignInFlow.secondStep( methods );

    // The chooser is shown only when there is something to choose.
    if ( "protect".equals( screen ) && !choices( clientGyro_ ).isEmpty() )
    {
      protect( clientGyro_, false );
    }
    else if ( "passkey".equals( screen ) )
    {
      showPasskey( clientGyro_, SignInFlow.Ceremony.SECOND_FACTOR, null );
    }
    else if ( "totp".equals( screen ) )
    {
      showTotp( clientGyro_, null );
    }
    else if ( "recovery".equals( screen ) )
    {
      showRecovery( clientGyro_ );
    }
    else
    {
      cancelPending( clientGyro_ );
    }
  }

  /**
   * The pending sign-in is gone: start again with the session-expired message.
   */
  private void expired( IClientSessionGyro clientGyro_ )
  {
    startAgain( clientGyro_, texts.get( lc( clientGyro_ ), "signin.common.sessionExpired" ) );
  }

  /**
   * Forgets the pending sign-in and goes back to choosing an account, or to the start screen when
   * no account is remembered, showing the status.
   */
  private void startAgain( IClientSessionGyro clientGyro_, String status_ )
  {
    forgetPending();
    if ( !accounts( clientGyro_ ).isEmpty() )
    {
      showChoose( clientGyro_, status_ );
    }
    else
    {
      showStart( clientGyro_, flow.identifier, false );
      flow.set( flow.current + "/message", status_ );
    }
  }

  /**
   * The signed-in user may not use the application: start again with that message.
   */
  private void noAccess( IClientSessionGyro clientGyro_ )
  {
    String lc = lc( clientGyro_ );
    startAgain( clientGyro_, texts.get( lc, "signin.password.error.noAccess", "app", appName( lc ) ) );
  }

  /**
   * Forgets everything the flow kept of the pending sign-in.
   */
  private void forgetPending()
  {
    flow.pendingIdentifier = null;
    flow.signUpEmail = null;
    flow.recoveryResult = null;
    flow.otpauth = null;
    flow.ceremony = null;
    flow.fromChoice = false;
    flow.drop();
  }

  @OnVSActions ( { @OnVSAction( name = "totp/changeAccount" ), @OnVSAction( name = "other/changeAccount" ),
                   @OnVSAction( name = "recovery/changeAccount" ), @OnVSAction( name = "protect/changeAccount" ),
                   @OnVSAction( name = "passkey/changeAccount" ) } )
  public void onTwoStepChangeAccount( VSActionEvent ae_ )
  {
    IClientSessionGyro clientGyro = client( ae_ );
    // The server's pending sign-in is cancelled before the flow forgets its copy. The identifier
    // kept so far is offered again on the start screen.
    auth.cancelPendingSignIn( clientGyro );
    forgetPending();
    showStart( clientGyro, flow.identifier, true );
  }



  /** Shows the authenticator app code screen; "message" is shown below the code field and may be null. */
  private void showTotp(IClientSessionGyro clientGyro, String message) {
    String lc = lc(clientGyro);
    int days = policy(clientGyro).trustDeviceDays();
    String account = twoStepAccount();
    flow.set("totp/title", texts.get(lc, "signin.mfa.totp.title"));
    SignInMethods methods = auth.getSignInMethods(clientGyro);
    SignInMethods.TotpEntry entry = methods != null ? methods.totp() : null;
    // A known entry names its issuer and account, with wording that depends on whether it is
    // stored.
    if (entry != null)
      flow.set("totp/text", texts.get(lc, entry.stored() ? "signin.mfa.totp.textEntry" : "signin.mfa.totp.textEntryOlder",
                                      "issuer", entry.issuer(), "account", entry.account()));
    else
      flow.set("totp/text", account == null ? texts.get(lc, "signin.mfa.totp.text", "app", appName(lc))
                                            : texts.get(lc, "signin.mfa.totp.textAccount", "app", appName(lc), "account", account));
    // The code and trust box are reset on every show of the screen.
    flow.set("totp/code", "");
    flow.set("totp/trust", "false");
    flow.set("totp/trustText", days > 0 ? texts.get(lc, "signin.mfa.trust", "days", Integer.toString(days)) : "");
    // The trust box is hidden when the policy allows no trusted days.
    flow.visible("totp/trust", days > 0);
    flow.set("totp/message", message);
    flow.show(clientGyro, "totp", "code", false);
    tick(clientGyro, "totp");
  }

  /** The account being verified: the identifier that started the sign-in, or the signed-in user. */
  private String twoStepAccount() {
    // A blank identifier counts as absent and falls back to the signed-in user's name.
    if (flow.pendingIdentifier != null && !flow.pendingIdentifier.isBlank()) return flow.pendingIdentifier.trim();
    AuthenticatedUser user = signedInUser();
    return user != null ? user.userName : null;
  }

  @OnVSAction(name = "totp/verify")
  public void onTotpVerify(VSActionEvent event) {
    IClientSessionGyro clientGyro = client(event);
    String code = flow.get("totp/code").trim();
    if (code.isEmpty()) {
      flow.set("totp/message", texts.get(lc(clientGyro), "signin.mfa.error.empty"));
      return;
    }
    int days = policy(clientGyro).trustDeviceDays();
    // Trust is requested only when the policy allows some days and the box is ticked; otherwise 0
    // days are passed.
    boolean trust = days > 0 && "true".equals(flow.get("totp/trust"));
    SigninResult rc = auth.verifySecondFactor(clientGyro, "totp", code, trust ? days : 0);
    flow.set("totp/code", ""); // the code is tried once, right or wrong
    flow.trustTicked = trust;
    afterSecondFactor(clientGyro, rc, "totp/message", "signin.mfa.error.invalid");
    driftNamed(clientGyro, rc, "totp/message");
  }

  /** When the code was refused and the clocks differ, the field says by how many seconds. */
  private void driftNamed(IClientSessionGyro clientGyro, SigninResult rc, String messageField) {
    // The clock offset is fetched only for a refused code; for any other result nothing is
    // changed.
    int seconds = rc == SigninResult.INVALID_CODE ? auth.getCodeClockOffset(clientGyro) : 0;
    // Only the size of the offset is shown, so -30 and +30 both read as 30 seconds. This runs
    // after afterSecondFactor and overwrites its invalid-code text in the same field.
    if (seconds != 0) flow.set(messageField, texts.get(lc(clientGyro), "signin.mfa.error.drift",
                                                       "seconds", Integer.toString(Math.abs(seconds))));
  }

  /** The server's current time, local with its zone, and in UTC. */
  private String serverTime(String lc) {
    Locale locale = Locale.forLanguageTag(lc);
    // the pattern comes from the platform's locale data: 12-hour locales get 12-hour times, the rest the 24-hour one
    String localized = DateTimeFormatterBuilder.getLocalizedDateTimePattern(null, FormatStyle.MEDIUM,
                                                                            IsoChronology.INSTANCE, locale);
    // The time style is taken from the locale's medium pattern: an 'h' hour or an 'a' am/pm marker
    // means a 12-hour locale, for example "h:mm:ss a".
    boolean twelve = localized.indexOf('h') >= 0 || localized.indexOf('a') >= 0;
    // The date part always stays year-month-day; only the hour style and the am/pm text follow the
    // locale.
    DateTimeFormatter f = DateTimeFormatter.ofPattern(twelve ? "yyyy-MM-dd hh:mm:ss a" : "yyyy-MM-dd HH:mm:ss", locale);
    Instant now = Instant.now();
    ZoneId zone = ZoneId.systemDefault();
    return texts.get(lc, "signin.mfa.serverTime",
                     "local", f.format(now.atZone(zone)),
                     "zone", DateTimeFormatter.ofPattern("zzz", locale).format(now.atZone(zone)),
                     "utc", f.format(now.atOffset(ZoneOffset.UTC)));
  }

  /** Refreshes the server clock on the screen once a second while that screen is up. */
  private void tick(IClientSessionGyro clientGyro, String screen) {
    // Raising the serial ends any clock loop already running, so showing a screen again starts one
    // loop, not a second.
    tick(clientGyro, screen, ++flow.clockSerial);
  }

  private void tick(IClientSessionGyro clientGyro, String screen, int serial) {
    // A loop stops once a newer tick has started or another screen is current; without this check
    // every show would add another once-a-second refresh.
    if (serial != flow.clockSerial || !screen.equals(flow.current)) return; // another tick or screen took over
    flow.set(screen + "/clock", serverTime(lc(clientGyro)));
    flow.later(clientGyro, 1000L, () -> tick(clientGyro, screen, serial));
  }

  /** Lists the other second steps the pending sign-in allows. */
  @OnVSActions( {@OnVSAction(name = "totp/other"), @OnVSAction(name = "recovery/other")})
  public void onTryAnotherWay(VSActionEvent event) {
    tryAnotherWay(client(event));
  }

  private void tryAnotherWay(IClientSessionGyro clientGyro) {
    SignInMethods methods = auth.getSignInMethods(clientGyro);
    // Without methods, or once the sign-in is no longer pending, there is nothing to choose from.
    if (methods == null || !methods.pending()) {
      expired(clientGyro);
      return;
    }
    String lc = lc(clientGyro);
    boolean passkey = methods.get("passkey") != null;
    boolean totp = methods.get("totp") != null;
    // Back returns to the screen that was current, or to the app code screen when there was none.
    flow.otherReturn = flow.current == null ? "totp" : flow.current;
    flow.drop();
    flow.visible("other/passkey", passkey);
    flow.visible("other/totp", totp);
    // Recovery is offered only while at least one code is left.
    flow.visible("other/recovery", methods.recoveryCodesLeft() > 0);
    flow.visible("other/setUpApp", offersAppAfterCode(clientGyro, methods));
    flow.set("other/help", texts.get(lc, "signin.other.help", "support", support(clientGyro)));
    // Focus goes to passkey first, then the app, then recovery.
    flow.show(clientGyro, "other", passkey ? "passkey" : totp ? "totp" : "recovery", true);
  }

  /** Whether setting up the authenticator app after a recovery code is offered: only with no passkey or app set up and the app allowed by policy. */
  private boolean offersAppAfterCode(IClientSessionGyro clientGyro, SignInMethods methods) {
    // Offered only during a pending sign-in with recovery codes left.
    if (methods == null || !methods.pending() || methods.recoveryCodesLeft() <= 0) return false;
    boolean passkey = methods.get("passkey") != null;
    boolean totp = methods.get("totp") != null;
    return !passkey && !totp && policy(clientGyro).allows("totp");
  }

  @OnVSActions( {@OnVSAction(name = "other/setUpApp"), @OnVSAction(name = "recovery/setUpApp")})
  public void onSetUpAppAfterCode(VSActionEvent event) {
    IClientSessionGyro clientGyro = client(event);
    // Set before showRecovery so that screen hides the setup button.
    flow.appAfterCode = true;
    showRecovery(clientGyro);
    flow.set("recovery/message", texts.get(lc(clientGyro), "signin.recovery.appAfter"));
    flow.visible("recovery/setUpApp", false);
  }

  @OnVSAction(name = "other/totp")
  public void onOtherTotp(VSActionEvent event) {
    showTotp(client(event), null);
  }

  @OnVSAction(name = "other/passkey")
  public void onOtherPasskey(VSActionEvent event) {
    showPasskey(client(event), SignInFlow.Ceremony.SECOND_FACTOR, null);
  }

  @OnVSAction(name = "other/back")
  public void onOtherBack(VSActionEvent event) {
    IClientSessionGyro clientGyro = client(event);
    // Any value other than passkey or recovery returns to the app code screen.
    switch (flow.otherReturn) {
      case "passkey" -> showPasskey(clientGyro, SignInFlow.Ceremony.SECOND_FACTOR, null);
      case "recovery" -> showRecovery(clientGyro);
      default -> showTotp(clientGyro, null);
    }
  }

  @OnVSAction(name = "other/recovery")
  public void onOtherRecovery(VSActionEvent event) {
    showRecovery(client(event));
  }

  private void showRecovery(IClientSessionGyro clientGyro) {
    flow.set("recovery/text", texts.get(lc(clientGyro), "signin.recovery.text"));
    flow.set("recovery/code", "");
    flow.set("recovery/message", "");
    flow.visible("recovery/code", true);
    flow.visible("recovery/verify", true);
    flow.visible("recovery/continue", false);
    flow.visible("recovery/setUpApp",
                 !flow.appAfterCode && offersAppAfterCode(clientGyro, auth.getSignInMethods(clientGyro)));
    flow.show(clientGyro, "recovery", "code", true);
  }

  @OnVSAction(name = "recovery/verify")
  public void onRecoveryVerify(VSActionEvent event) {
    IClientSessionGyro clientGyro = client(event);
    String lc = lc(clientGyro);
    String code = flow.get("recovery/code").trim();
    if (code.isEmpty()) {
      flow.set("recovery/message", texts.get(lc, "signin.mfa.error.empty"));
      return;
    }
    SigninResult rc = auth.verifySecondFactor(clientGyro, "recovery", code, 0);
    flow.set("recovery/code", "");
    // Trust is cleared even when it was ticked on an earlier screen.
    flow.trustTicked = false; // a recovery code is never trusted for later
    // A passed recovery code with few codes left does not finish the sign-in here; the result is
    // kept until the user continues from the warning.
    if ((rc == SigninResult.SUCCESS || rc == SigninResult.SUCCESS_CHANGE_PASSWORD)) {
      SignInMethods methods = auth.getSignInMethods(clientGyro);
      if (methods != null && methods.hasFewRecoveryCodes()) {
        flow.recoveryResult = rc;
        flow.set("recovery/message", texts.get(lc, "signin.recovery.low", "n", Integer.toString(methods.recoveryCodesLeft())));
        flow.visible("recovery/code", false);
        flow.visible("recovery/verify", false);
        // These two buttons are hidden only while the warning shows; onRecoveryContinue shows them
        // again.
        flow.visible("recovery/other", false);
        flow.visible("recovery/changeAccount", false);
        flow.visible("recovery/continue", true);
        flow.show(clientGyro, "recovery", "continue", false);
        return;
      }
    }
    afterSecondFactor(clientGyro, rc, "recovery/message", "signin.recovery.error");
  }

  @OnVSAction(name = "recovery/continue")
  public void onRecoveryContinue(VSActionEvent event) {
    IClientSessionGyro clientGyro = client(event);
    SigninResult rc = flow.recoveryResult;
    flow.recoveryResult = null;
    flow.visible("recovery/other", true);
    flow.visible("recovery/changeAccount", true);
    // Without a kept result, or when no user is signed in any more, the sign-in starts over.
    if (rc != null && signedInUser() != null) signedInBySecondStep(clientGyro, rc);
    else enter(clientGyro);
  }

  /**
   * Handles the result of a second factor: signs in, shows the error in the message field, or leaves the step.
   */
  private void afterSecondFactor(IClientSessionGyro clientGyro, SigninResult rc, String messageField, String invalidID) {
    String lc = lc(clientGyro);
    switch (rc) {
      case SUCCESS, SUCCESS_CHANGE_PASSWORD -> signedInBySecondStep(clientGyro, rc);
      case APP_ACCESS_DENIED -> noAccess(clientGyro);
      case SUCCESS_PASSKEY_REQUIRED, SUCCESS_PASSKEY_ENROLMENT_REQUIRED -> passkeyPending(clientGyro, rc);
      case INVALID_CODE -> flow.set(messageField, texts.get(lc, invalidID));
      case TOO_MANY_CODES -> flow.set(messageField, texts.get(lc, "signin.mfa.error.tooMany"));
      case PENDING_EXPIRED -> expired(clientGyro);
      // Any other result is passed to refused() with the same message field.
      default -> refused(clientGyro, rc, messageField);
    }
  }

  /**
   * Continues after a passed second step: app setup when asked for, a password change when required,
   * the e-mail check after a sign-up, or the end of the sign-in.
   */
  private void signedInBySecondStep(IClientSessionGyro clientGyro, SigninResult rc) {
    AuthenticatedUser user = signedInUser();
    // Read before forgetPending() runs, so the steps below use the values the pending sign-in had.
    String id = flow.pendingIdentifier;
    String email = flow.signUpEmail;
    forgetPending();
    if (user == null) {
      enter(clientGyro);
      return;
    }
    if (id != null) remember(clientGyro, new RememberedAccounts.Account(id, displayName(user, id), "password"));
    // Setting up the app after a recovery code comes before a password change or the e-mail check.
    if (flow.appAfterCode) {
      flow.appAfterCode = false;
      flow.setupAfterCode = true;
      flow.fromChoice = false;
      beginSetup(clientGyro, false, "recovery/message", false);
      return;
    }
    // A password change is asked for when either the result or the user's stored info requires it.
    if (rc.mustChangePassword() || user.getBasicUserInfo().mustChangePassword()) {
      flow.mustChangeOld = null;
      showChange(clientGyro, true);
    } else if (email != null) showVerify(clientGyro, email, true);
    else complete(clientGyro);
  }

  /** The second factors the user may enrol in on this page. */
  private List<String> choices(IClientSessionGyro clientGyro) {
    return policy(clientGyro).enrolmentChoices(auth.isPasskeyUsableOnPage(clientGyro));
  }

  /** Offers a choice of factors, or goes straight to the only one there is. */
  private void protect(IClientSessionGyro clientGyro, boolean fromSecurity) {
    List<String> choices = choices(clientGyro);
    flow.fromSecurity = fromSecurity;
    // The choice screen appears only with two or more factors; with one factor or none, the
    // sign-in goes straight to passkey or app setup.
    flow.fromChoice = choices.size() > 1;
    if (choices.size() > 1) showProtect(clientGyro);
    else if (choices.contains("passkey")) factorPasskey(clientGyro);
    else beginSetup(clientGyro, fromSecurity, fromSecurity ? "security/status" : flow.current + "/message", false);
  }

  private void showProtect(IClientSessionGyro clientGyro) {
    String lc = lc(clientGyro);
    List<String> choices = choices(clientGyro);
    boolean passkey = choices.contains("passkey");
    // The recommended mark appears only when the device reports a platform authenticator; no
    // reported capabilities count as none.
    boolean platform = flow.caps != null && flow.caps.platformAuthenticator();
    boolean totp = choices.contains("totp");
    flow.set("protect/text", texts.get(lc, "signin.protect.text", "app", appName(lc)));
    flow.set("protect/passkeyDescr", platform ? texts.get(lc, "signin.protect.recommended") + " \u00b7 "
                                                + texts.get(lc, "signin.protect.passkeyDescr")
                                              : texts.get(lc, "signin.protect.passkeyDescr"));
    flow.set("protect/totpDescr", texts.get(lc, "signin.protect.totpDescr"));
    flow.set("protect/message", "");
    flow.visible("protect/passkey", passkey);
    flow.visible("protect/passkeyDescr", passkey);
    flow.visible("protect/totp", totp);
    flow.visible("protect/totpDescr", totp);
    flow.visible("protect/back", flow.fromSecurity);
    flow.visible("protect/changeAccount", !flow.fromSecurity);
    // Focus is on passkey when offered, otherwise on the app.
    flow.show(clientGyro, "protect", passkey ? "passkey" : "totp", flow.fromSecurity);
  }

  @OnVSAction(name = "protect/passkey")
  public void onProtectPasskey(VSActionEvent event) {
    factorPasskey(client(event));
  }

  private void factorPasskey(IClientSessionGyro clientGyro) {
    // Remembers which screen the passkey ceremony returns to.
    flow.passkeyReturn = flow.fromSecurity ? "security" : "protect";
    showPasskey(clientGyro, SignInFlow.Ceremony.FACTOR, null);
  }

  @OnVSAction(name = "protect/totp")
  public void onProtectTotp(VSActionEvent event) {
    beginSetup(client(event), flow.fromSecurity, "protect/message", false);
  }

  @OnVSAction(name = "protect/back")
  public void onProtectBack(VSActionEvent event) {
    // Cleared so the security screen is not treated as reached from itself.
    flow.fromSecurity = false;
    showSecurity(client(event), null);
  }

  /** Starts, or starts over, the authenticator app enrolment and shows the setup screen. */
  private void beginSetup(IClientSessionGyro clientGyro, boolean fromSecurity, String messageField, boolean startOver) {
    String lc = lc(clientGyro);
    TotpEnrolment enrolment;
    try {
      enrolment = startOver ? auth.restartTotpEnrolment(clientGyro) : auth.beginTotpEnrolment(clientGyro);
    } catch (UserException e) {
      SigninResult rc = e.getAuthenticationResult();
      // After re-authentication the same setup is tried again, always as coming from the security
      // screen.
      if (fromSecurity && rc == SigninResult.RECENT_SIGNIN_REQUIRED)
        showReauth(clientGyro, "signin.reauth.action.twoStep", () -> beginSetup(clientGyro, true, messageField, startOver));
      else if (fromSecurity) showSecurity(clientGyro, securityRefusal(clientGyro, rc));
      else if (rc == SigninResult.PENDING_EXPIRED || rc == SigninResult.RECENT_SIGNIN_REQUIRED) expired(clientGyro);
      else refused(clientGyro, rc, messageField);
      return;
    }
    boolean phone = isPhone(clientGyro);
    int days = policy(clientGyro).trustDeviceDays();
    // The origin is stored only after enrolment started, so a refusal leaves the earlier value.
    flow.fromSecurity = fromSecurity;
    flow.renewal = false;
    flow.otpauth = enrolment.uri();
    // a phone opens the app directly, other devices scan the QR code
    flow.set("setup/phoneText", phone ? texts.get(lc, "signin.totp.phoneText", "issuer", enrolment.issuer(),
                                                  "account", enrolment.account()) : "");
    // A phone gets the open-app text, other devices the scan-QR text; the key is shown to both.
    flow.set("setup/qrText", phone ? "" : texts.get(lc, "signin.totp.qrText", "issuer", enrolment.issuer(),
                                                    "account", enrolment.account()));
    flow.set("setup/keyText", texts.get(lc, phone ? "signin.totp.keyLabel" : "signin.totp.cantScan"));
    flow.set("setup/key", grouped(enrolment.setupKey()));
    flow.set("setup/code", "");
    flow.set("setup/message", startOver ? texts.get(lc, "signin.totp.restarted") : "");
    flow.set("setup/trust", "false");
    flow.set("setup/trustText", days > 0 ? texts.get(lc, "signin.mfa.trust", "days", Integer.toString(days)) : "");
    flow.visible("setup/trust", days > 0);
    flow.visible("setup/phoneText", phone);
    flow.visible("setup/open", phone);
    flow.visible("setup/qrText", !phone);
    flow.show(clientGyro, "setup", "code", true);
    // A phone gets no QR image, since it opens the app directly.
    flow.image(clientGyro, "setup", "qr", phone ? null : qrImage(enrolment));
    tick(clientGyro, "setup");
  }

  @OnVSAction(name = "setup/startOver")
  public void onSetupStartOver(VSActionEvent event) {
    beginSetup(client(event), flow.fromSecurity, flow.fromSecurity ? "security/status" : "setup/message", true);
  }

  /** The enrolment's QR code as an image, when it is a base64 SVG data URL; null otherwise. */
  private IImageTarget qrImage(TotpEnrolment enrolment) {
    String url = enrolment.qrCode();
    String prefix = "data:image/svg+xml;base64,";
    // Only a base64 SVG data URL is shown as an image; anything else leaves the setup key alone on
    // the screen.
    if (url == null || !url.startsWith(prefix)) return null;
    try {
      String svg = new String(Base64.getDecoder().decode(url.substring(prefix.length())), StandardCharsets.UTF_8);
      return new RuntimeImageDefinition("SignIn-totp-qr", new ClientImageData(SVGInfo.fromString(svg)));
    } catch (IOException | SAXException | IllegalArgumentException e) {
      ILog.WARNING(getClass(), "SignIn could not show the QR code of the authenticator app; the setup key is shown alone", e);
      return null;
    }
  }

  /** The key in groups of four characters, separated by spaces. */
  static String grouped(String key) {
    StringBuilder sb = new StringBuilder();
    // A null key gives an empty string. Example: "ABCDEFGHIJ" becomes "ABCD EFGH IJ", the last
    // group holding what is left.
    for (int ii = 0; key != null && ii < key.length(); ii += 4) {
      if (ii > 0) sb.append(' ');
      sb.append(key, ii, Math.min(key.length(), ii + 4));
    }
    return sb.toString();
  }

  @OnVSAction(name = "setup/open")
  public void onSetupOpen(VSActionEvent event) {
    IClientSessionGyro clientGyro = client(event);
    // Nothing happens without an enrolment URI; a failed open is only logged.
    if (flow.otpauth != null && !clientGyro.triggerRemoteOpenWindow(flow.otpauth, "_self"))
      ILog.WARNING(getClass(), "SignIn could not open the authenticator app on the client");
  }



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
		catch (UserException ue)
			{
			SigninResult rc = ue.getAuthenticationResult();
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
		return texts.get(lc, m.screen() == SignInTexts.SERVICE ? "signin.common.systemFailure" : m.textID(),
		    "minutes", THROTTLE_MINUTES, "app", appName(lc));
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
			status = REASON_REMOVED + displayName(user, id);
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
		SignInMethods methods = auth.getSignInMethods(clientGyro);
		// Without a second factor, the protect screen lets the user choose one first.
		if (methods != null && methods.hasSecondFactor())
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
		SignInMethods methods = auth.getSignInMethods(aClient);
		// The methods are read again because the reauth callback may run long after the click.
		// Anything but a passkey first, including no methods at all, switches to "passkey": totp →
		// passkey, null → passkey, passkey → totp.
		String first = methods == null || methods.methods().isEmpty() ? null : methods.methods().get(0).kind();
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
		catch (UserException ue)
			{
			if (ue.getAuthenticationResult() == SigninResult.RECENT_SIGNIN_REQUIRED)
				{
				showReauth(aClient, "signin.reauth.action.twoStep", () -> newCodes(aClient));
				}
			else
				{
				showSecurity(aClient, securityRefusal(aClient, ue.getAuthenticationResult()));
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
		for (int ii = 1; ii <= DEVICE_ROWS; ++ii) {
			final SignedInDevice d = (ii <= list.size()) ? list.get(ii - 1) : null;
			flow.set("devices/device" + ii, (d == null) ? "" : describe(clientGyro, d, now));
			flow.visible("devices/device" + ii, d != null);
			flow.visible("devices/signOut" + ii, (d != null) && ! d.current());
			others |= (d != null) && ! d.current();
		}
		// Only the first eight devices get a line. With 11 devices, more is 3 and the "more" text
		// names 3; with none, the "none" text shows; with 1 to 8, the field is empty.
		final int more = list.size() - DEVICE_ROWS;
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
		if (id.length() > MAXIMUM_IDENTIFIER_LENGTH) {
			flow.set(messageField, texts.get(lc, "signin.start.error.tooLong",
					"max", Integer.toString(MAXIMUM_IDENTIFIER_LENGTH)));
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
		if (m.screen() == SignInTexts.SERVICE) {
			service(clientGyro, m.titleID(), m.textID());
		}
		else {
			// The message texts may use the lockout minutes and the app name.
			flow.set(messageField, texts.get(lc, m.textID(), "minutes", THROTTLE_MINUTES, "app", appName(lc)));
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
			ILog.FINE(getClass(), "SignIn offers no passkey on the start screen: " + String.valueOf(exc.getAuthenticationResult()));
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
			final int[] autofillId = new int[1];
			try {
				autofillId[0] = env.startPasskeyAutofill(() -> {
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
					if (flow.autofill != autofillId[0]) {
						return;
					}
					// Cleared before the answer is handled, so a later answer with the same id no
					// longer matches unless that id is 0.
					flow.autofill = 0;
					if (error != null) {
						ILog.FINE(SignInHandler.class, "The passkey autofill of the start screen ended: " + error);
					}
					else {
						onPasskeyAnswer(clientGyro, Ceremony.SIGN_IN, json, null);
					}
				});
				// The id is known only once startPasskeyAutofill returns, so flow.autofill is set
				// after the call.
				flow.autofill = autofillId[0];
			}
			catch (final Exception exc) {
				// Without the autofill, the button remains.
				ILog.FINE(getClass(), "SignIn could not start the passkey autofill of the start screen", exc);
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
			if (m.screen() == SignInTexts.SERVICE) {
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
				if (m.screen() == SignInTexts.SERVICE) {
					service(clientGyro, m.titleID(), m.textID());
				} else {
					// The mapped texts take fixed parameters: minutes "15" and the app name. The
					// same values are passed in onOfferAnswer, so keep the two in step.
					showPasskey(clientGyro, ceremony, texts.get(lc, m.textID(), "minutes", THROTTLE_MINUTES, "app", appName(lc)));
				}
		}
	}

	/**
	 * Continues a sign-in by passkey: a second step, a pending, a password to change or the completion.
	 */
	private void signedInByPasskey(IClientSessionGyro clientGyro, IUserAuthenticationInfo info) {
		flow.byPassword = false;
		switch (SignInFlow.route(info)) {
			case SECOND_FACTOR:
				flow.ceremony = null;
				secondStep(clientGyro);
				break;
			case PASSKEY_SIGNUP:
			case APP_DOWN:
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
		switch (rc) {
			case SUCCESS:
			case SUCCESS_CHANGE_PASSWORD:
				flow.ceremony = null;
				signedInBySecondStep(clientGyro, rc);
				break;
			case SUCCESS_PASSKEY_REQUIRED:
			case SUCCESS_PASSKEY_ENROLMENT_REQUIRED:
				passkeyPending(clientGyro, rc);
				break;
			case INVALID_PASSKEY:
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
			flow.set("offer/status", texts.get(lc, m.screen() == SignInTexts.SERVICE ? "signin.passkey.failed" : m.textID(), "minutes", THROTTLE_MINUTES, "app", appName(lc)));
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
		IClientSessionGyro clientGyro = client(event);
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
			flow.set("reauth/message", texts.get(lc, mapped.screen() == SignInTexts.SERVICE ? "signin.passkey.failed" : mapped.textID(),
				  										"minutes", THROTTLE_MINUTES, "app", appName(lc)));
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
		IClientSessionGyro clientGyro = client(event);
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
		IClientSessionGyro clientGyro = client(event);
		if (flow.hostReturn != null) {
			flow.hostReturn = null;
			flow.cancel(clientGyro);
		}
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
		IClientSessionGyro clientGyro = client(event);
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
		IClientSessionGyro clientGyro = client(event);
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
		for (int ii = 1; ii <= PASSKEY_ROWS; ii++) {
			PasskeyInfo k = ii <= list.size() ? list.get(ii - 1) : null;
			flow.set("keys/key" + ii, k == null ? "" : describe(clientGyro, k));
			flow.visible("keys/key" + ii, k != null);
			flow.visible("keys/rename" + ii, k != null);
			flow.visible("keys/remove" + ii, k != null);
		}
		int more = list.size() - PASSKEY_ROWS;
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
		IClientSessionGyro clientGyro = client(event);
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
		IClientSessionGyro clientGyro = client(event);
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
		showKeys(client(event), null);
	}

	/** Removes the passkey of the row.
	 *
	 * @param event The action event.
	 * @param n The row, 1 to 8.
	 */
	private void removeRow(VSActionEvent event, int n) 
	{
		IClientSessionGyro clientGyro = client(event);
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
		showSecurity(client(event), null);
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
		IClientSessionGyro clientGyro = client(event);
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
		signOut(client(event), false);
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
			if (mapped.screen() != SignInTexts.SERVICE)
				return false;
			service(clientGyro, mapped.titleID(), mapped.textID());
			return true;
		}
		// A null info means no sign-in is kept on the device.
		if (info == null)
			return false;
		switch (SignInFlow.route(info)) {
			case SECOND_FACTOR:
				fillTexts(clientGyro);
				secondStep(clientGyro);
				return true;
			case CHANGE_PASSWORD:
				// No old password was typed in a device sign-in, so none is carried to the change
				// screen.
				flow.mustChangeOld = null;
				showChange(clientGyro, true);
				return true;
			case PASSKEY_SIGNUP:
			case APP_DOWN:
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



    private static final String REASON_REMOVED = "removed:";






    private static SignInPermissions permissions(final IClientSessionGyro clientGyro) {
        final SignInPermissions p = SignInPermissions.builder().withAllowed().withRememberUserAllowed()
            .withAutoSignInUserPasswordAllowed().withAutoSignInProviderAllowed();
        return isIiziRun(clientGyro) ? p.withBiometricsRequired() : p;
    }

    private RememberedAccounts accounts(final IClientSessionGyro clientGyro) {
        // Loaded once per client and then reused; another client loads its own device's.
        if (accounts == null || accountsClient != clientGyro) {
            accounts = RememberedAccounts.load(clientGyro);
            accountsClient = clientGyro;
        }
        return accounts;
    }

    /**
     * Reads the one-time status left on the device, clears it and returns its text, or null.
     */
    private String readStatus(final IClientSessionGyro clientGyro) {
        final DeviceParameter dp = new DeviceParameter(STATUS_PARAMETER);
        if (!clientGyro.getDeviceParameters(new DeviceParameter[]{dp}) || dp.getState() != DeviceParameter.State.SUCCESS
            || dp.getValue() == null)
            return null;
        // Cleared right after a successful read, so the status is shown only once and the next
        // read returns null.
        clientGyro.saveDeviceParameters(new DeviceParameter[]{new DeviceParameter(STATUS_PARAMETER, null)});
        final String v = dp.getValue();
        final String lc = lc(clientGyro);
        // A value such as "removed:X" passes X as the name; any other non-null value gives the
        // signed-out text.
        if (v.startsWith(REASON_REMOVED))
            return texts.get(lc, "signin.choose.removed", "name", v.substring(REASON_REMOVED.length()));
        return texts.get(lc, "signin.choose.signedOut");
    }

    private static void writeStatus(final IClientSessionGyro clientGyro, final String status) {
        clientGyro.saveDeviceParameters(new DeviceParameter[]{new DeviceParameter(STATUS_PARAMETER, status)});
    }

    private AuthenticatedUser signedInUser() {
        final AuthenticatedUser u = appGyro.getAuthenticatedUser();
        // Returns null when there is no user, the user is undefined or has no basic info.
        return u != null && !u.isUndefined() && u.getBasicUserInfo() != null ? u : null;
    }

    private static String displayName(final AuthenticatedUser user, final String fallback) {
        String full = null;
        // A missing details map or a non-String value throws here, and the fallback is used; blank
        // names fall back too.
        try {
            full = (String)user.getBasicUserInfo().getDetails().get("IZS-FullName");
        }
        catch (final RuntimeException e) {
            // the fallback applies
        }
        return full != null && !full.isBlank() ? full : fallback;
    }

    private SignInPolicy policy(final IClientSessionGyro clientGyro) {
        // A null client or a null policy from auth both give SignInPolicy.DEFAULT.
        final SignInPolicy p = clientGyro == null ? null : auth.getSignInPolicy(clientGyro);
        return p == null ? SignInPolicy.DEFAULT : p;
    }

    private String appName(final String lc) {
        try {
            // Only the first module project is read; an empty array throws and falls through to
            // the app ID, as does an empty name.
            final String name = appGyro.getAppFactory().getModuleProjects()[0].getSettings().getModuleApp().getName(lc);
            if (name != null && !name.isEmpty())
                return name;
        }
        catch (final RuntimeException e) {
            ILog.FINE(getClass(), "SignIn has no application name, the ID is shown", e);
        }
        return appGyro.getAppID();
    }

    private static String date(final IClientSessionGyro clientGyro, final long millis) {
        final Locale locale = Locale.forLanguageTag(lc(clientGyro));
        // Formats in the server's default time zone, not the client's.
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(millis));
    }

    private static String dateTime(final IClientSessionGyro clientGyro, final long millis) {
        final Locale locale = Locale.forLanguageTag(lc(clientGyro));
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale)
            .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(millis));
    }

    private static String lc(final IClientSessionGyro clientGyro) {
        final String lc = clientGyro == null ? null : clientGyro.getLanguageCode();
        // Null or empty language codes become "en".
        return lc != null && !lc.isEmpty() ? lc : "en";
    }

    /**
     * The client of the event, else of the current session, else the first client of the app session.
     */
    private IClientSessionGyro client(final VSBaseEventWithTrigger<?> event) {
        IClientSessionGyro clientGyro = event == null ? null : event.getTriggerClientSessionGyro();
        if (clientGyro == null)
            clientGyro = IClientSessionGyro.getSessionInstance();
        if (clientGyro == null && appGyro != null) {
            final ClientSessionGyro[] clientSessionGyros = appGyro.getClientSessionGyros();
            if (clientSessionGyros.length > 0)
                clientGyro = clientSessionGyros[0];
        }
        // May return null when no client is found at any of the three levels.
        return clientGyro;
    }

	
	private static SignInPermissions defaultPermissions = SignInPermissions.NONE;
	
	/**
	 * Maximum user name is 254 characters. This is the maximum length email address.
	 */
	private static final int MAXIMUM_USER_NAME_LENGTH = 254;
	
	
	/**
	 * Set default sign in permissions.
	 * @param permissions
	 */
	public static void setDefaultSignInPermissions(SignInPermissions permissions) {
		defaultPermissions = permissions;
	}
	
	
	private static final EmailValidator emailValidator = EmailValidator.getInstance(true, true);
	
	private static final GColor successColor = new GColor(0x805CB85C, true);		// Opacity 50%
	private static final GColor warningColor = new GColor(0x80F0AD4E, true);		// Opacity 50%
	private static final GColor errorColor = new GColor(0x80D9534F, true);			// Opacity 50%
	
	
	private Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> authProviders;
	private ProviderCreator providerCreator;
	private ClientSessionGyro clientGyro;
	private IUserAuthenticationUI userAuthenticationUI;
	
	private String projectNameReference;
	
	private IKStringInfoProvider infoProvider;
	private TextTable textTable;
	
	private String languageCode;
	private Locale locale;
	private LocaleInfo localeInfo;
	
	private PasswordPolicy passwordPolicy;
	
	private String newUser;
	private String newPassword;
	private KString accountError;
	
	private SignInPermissions permissions = defaultPermissions;
	
	private UserInfoBase userInfo;
	
	
	// External sign in
	private VSField authProvider;
	private VSField rememberProvider;
	
	// User - password sign in
	private VSField user;
	private VSField password;
	private VSField rememberMe;
	private VSField autoSignIn;
	
	// New account
	private VSField accountUser;
	private VSField accountPassword1;
	private VSField accountPassword2;
	private VSField accountEmail;
	
	// User info
	private VSField infoEmail;
	private VSField infoFullName;
	private VSField infoFirstName;
	private VSField infoLastName;
	private VSField infoPhoneType;
	private VSField infoPhone;
	
	// Profile
	private VSField profilePictureField;
	

	
	public void setFocusToUser() throws FocusException {
		this.user.requestFocusEx();
	}
	
	@OnVSChange(name="userPass/languageCode")
	public void onLanguageCode(VSChangeEvent event) throws ValueConversionException, NotFoundException {
		String lc = vs.getField("userPass/languageCode").get_String();
		boolean changed = !lc.equals(this.languageCode);
		if (changed) {
			String descr = LanguageMatch.getDescription(lc);
			if (descr == null ) {
				descr = "(unknown)";
			}
			if (this.languageCode != null) {
				this.localeInfo = LocaleInfo.getLocaleInfo(lc);
				this.locale = this.localeInfo.getLocale();
				this.clientGyro.setLocale(this.localeInfo);
				this.appGyro.toast(descr);
			}
			this.languageCode = lc;
			vs.getField("userPass/language").set_String(descr);
		}
	}
	
	@OnVSAction(name="userPass/signIn")
	public void onSignIn(VSActionEvent event) throws ValueConversionException {
		String _user = this.user.get_String();
		if (_user.length() > MAXIMUM_USER_NAME_LENGTH) {
			this.appGyro.toast(String.format(this.locale, "User name is maximum %d characters long", MAXIMUM_USER_NAME_LENGTH), IToaster.Type.ERROR);
			return;
		}
		String _password = this.password.get_String();
		PasswordPolicyResult rc = this.passwordPolicy.check(clientGyro.getClientSessionInfo(), _password);
		SignInPermissions sp = defaultPermissions;
		boolean allow = sp != null && (sp.isRememberUserAllowed() || sp.isAutoSignInProviderAllowed());
		boolean _rememberMe = allow && this.rememberMe.get_Boolean();
		
		try {
			IUserAuthenticationInfo authInfo = this.userAuthenticationUI.performInternalLogin(this.clientGyro, _user, _password);
			SigninResult login = authInfo.getSigninResult();
			if (login.mustChangePassword()) {
				vs.getField("changePassword/newPassword1").requestFocus();
				appGyro.toast("Please change your password");
				return;
			}
			if (!this.userAuthenticationUI.saveUser(this.clientGyro, AuthenticationProvider.Internal, _user, _password, _rememberMe, this.permissions)) {
				this.appGyro.toast("Failed saving \"Remember Me\" settings", IToaster.Type.ERROR);
			}
		} catch (UserException e) {
			// The policy names what is wrong with a refused password; it refuses none before the
			// server, as a password set under an older policy still signs in.
			if (!rc.returnCode.equals(PasswordPolicyResult.ReturnCode.VALID)) {
				String msg = rc.getLocalizedText(clientGyro.getClientSessionInfo(), null);
				this.appGyro.messageBox(null, 3, "Invalid password", msg);
				return;
			}
			this.appGyro.toast(texts.get(this.languageCode, SignInTexts.forResult(e.getAuthenticationResult()).textID()), IToaster.Type.ERROR);
		}
	
	}
	
	@OnVSAction(name="changePassword/change")
	public void onPasswordChange(VSActionEvent event) {
		try {
			SigninResult rc = this.userAuthenticationUI.changePassword(this.clientGyro, this.user.get_String(), this.password.get_String(), vs.getField("changePassword/newPassword1").get_String());
			boolean changed = SignInTexts.forResult(rc).screen() == SignInTexts.SUCCESS;
			this.appGyro.toast(changed ? "Password changed" : texts.get(this.languageCode, SignInTexts.forResult(rc).textID()), changed ? IToaster.Type.INFO : IToaster.Type.ERROR);
		} catch (PasswordPolicyException e) {
			this.appGyro.toast(e.getMessage(), IToaster.Type.ERROR);
		}
	}
	
	@OnVSAction(name="userPass/createAccount")
	public void onUserPassCreateAccount(VSActionEvent event) throws ValueConversionException, FocusException {
		if (this.accountUser == null) {
			this.accountUser = vs.getField("account/accountUser");
			this.accountPassword1 = vs.getField("account/accountPassword1");
			this.accountPassword2 = vs.getField("account/accountPassword2");
			this.accountEmail = vs.getField("account/email");
		}
		String userName = this.user.get_String();
		this.accountUser.set_String(userName);
		this.accountPassword1.set_String("");
		this.accountPassword2.set_String("");
		this.accountEmail.set_String(emailValidator.isValid(userName) ? userName : "");
		this.accountUser.requestFocusEx();
	}
	
	@OnVSChange(name="account/accountUser")
	public void onAccountUserChanged(VSChangeEvent event) {
		this.newUser = this.accountUser.get_String();
	}
	
	@OnVSAction(name="account/emailAsUser")
	public void onEmailSameAsUser(VSActionEvent event) throws ValueConversionException {
		this.accountUser.set_String(this.accountEmail.get_String());
	}
	
	@OnVSChange(name="account/accountPassword1")
	public void onAccountPassword1Changed(VSChangeEvent event) {
		this.newPassword = this.accountPassword1.get_String();
		this.onAccountPassword2Changed(event);
	}
	
	@OnVSChange(name="account/accountPassword2")
	public void onAccountPassword2Changed(VSChangeEvent event) {
		if (!this.accountPassword2.get_String().equals(this.newPassword)) {
			this.accountError = KString.newPlainKString("Passwords do not match");
			return;
		}
		PasswordPolicyResult rc = this.passwordPolicy.check(clientGyro.getClientSessionInfo(), this.newPassword);
		this.accountError = rc.returnCode.equals(PasswordPolicyResult.ReturnCode.VALID) ? null : KString.newPlainKString(rc.getLocalizedText(clientGyro.getClientSessionInfo(), null));
	}
	
	@OnVSAction(name="account/accountDone")
	public void onAccountDone(VSActionEvent event) {
		// The passwords are checked again, as a field left as it was fires no change.
		this.onAccountPassword1Changed(null);
		if (this.accountError != null) {
			this.appGyro.toast(this.accountError.toString(), IToaster.Type.ERROR);
			return;
		}
		try {
			this.userAuthenticationUI.performInternalSignup(this.clientGyro, new UserProfileInfo(this.newUser, null, null, null, null, null, this.accountEmail.get_String(), null, null, this.languageCode, null), this.newPassword, 0);
			this.appGyro.toast("Account created");
		} catch (UserException e) {
			// A sign-in that waits for a second step follows an account that was created.
			SignInTexts.Mapped m = SignInTexts.forResult(e.getAuthenticationResult());
			if (m.screen() == SignInTexts.SUCCESS)
				this.appGyro.toast("Account created");
			else
				this.appGyro.toast(texts.get(this.languageCode, m.textID()), IToaster.Type.ERROR);
		} catch (PasswordPolicyException e) {
			this.appGyro.toast(e.getMessage(), IToaster.Type.ERROR);
		}
	}
	
	
	private void getInfoFields() {
		infoEmail = vs.getField("account/email");
		infoFullName = vs.getField("info/fullName");
		infoFirstName = vs.getField("info/firstName");
		infoLastName = vs.getField("info/lastName");
		infoPhoneType = vs.getField("info/phoneType");
		infoPhone = vs.getField("info/phone");
	}
	
	@OnVSAction(name="userPass/forgotUserPassword")
	public void onForgotUserPassword(VSActionEvent event) throws ValueConversionException {
		VSField vsfUser = vs.getField("forgot/user");
		VSField vsfEmail = vs.getField("forgot/email");
		VSField vsfFocus = vsfUser;
		
		String userName = "";
		String emailAddress = "";
		String s = vsfUser.get_String().trim();
		if (s.indexOf('@') > 0 && s.indexOf(' ') < 0 && s.indexOf(',') < 0 && s.indexOf(';') < 0) {
			emailAddress = s;
			vsfFocus = vsfEmail;
		}
		else {
			userName = s;
		}
		vsfUser.set_String(userName);
		vsfEmail.set_String(emailAddress);
		vsfFocus.requestFocus(event.getSource());
	}
	
	@OnVSAction(name="forgot/resetPasswordMail")
	public void onResetPasswordMail(VSActionEvent event) throws ValueConversionException, NotFoundException, BarcodeException, KStringException {
		String user = this.vs.getField("forgot/user").get_String().trim();
		String email = this.vs.getField("forgot/email").get_String().trim().toLowerCase(Locale.ENGLISH);
		this.showScanQRCode(user, email);
		AuthenticatedUser authUser = null;
		if (!user.isEmpty()) {
			try {
				authUser = UserAuthentication.getInstance().getUser(user);
			}
			catch (NotFoundException e) {
				this.appGyro.toast("User name \"" + user + "\" is not found", IToaster.Type.ERROR);
				return;
			}
		}
		else {
			if (email.isEmpty()) {
				this.appGyro.toast("User name or email address must be specified", IToaster.Type.WARNING);
				return;
			}
			try {
				authUser = UserAuthentication.getInstance().getUser(email);
			}
			catch (NotFoundException e) {
				this.appGyro.toast("User with email \"" + email + "\" is not found", IToaster.Type.ERROR);
				return;
			}
		}
		BasicUserInfo bui = authUser.getBasicUserInfo();
		UserLocaleString reason = bui.getDisabledReason();
		if (reason != null) {
			this.appGyro.toast("User is disabled: " + reason.english, IToaster.Type.ERROR);
			return;
		}
		ServerShell server = ServerShell.getInstance();
		IServer.State state = server.getState();
		if (!state.equals(IServer.State.STARTED)) {
			ILog.SEVERE(this.getClass(), "Invalid server state " + state + ": cannot reset password for user \"" + bui.userName + "\" with ID " + bui.id);
			this.appGyro.toast("Server not started", IToaster.Type.ERROR);
			return;
		}
		MailSender mailSender;
		try {
			mailSender = server.getDefaultMailSender();
		} catch (NotFoundException | AddressException | NoSuchProviderException | IOException e) {
			ILog.SEVERE(this.getClass(), "Failed getting default mail sender: cannot reset password for user \"" + bui.userName + "\" with ID " + bui.id, e);
			this.appGyro.toast("Server mail error", IToaster.Type.ERROR);
			return;
		}
		if (mailSender == null) {
			ILog.SEVERE(this.getClass(), "Mail sender not configured in server: cannot reset password for user \"" + bui.userName + "\" with ID " + bui.id);
			this.appGyro.toast("Server mail error", IToaster.Type.ERROR);
			return;
		}
		// The password is not reset here: a link goes to the account's own address, and only the
		// one who opens it chooses the new password.
		String base = this.clientGyro.getClientSessionInfo().getExternalBaseURL();
		if (base == null) {
			ILog.SEVERE(this.getClass(), "No external base URL: cannot mail a password reset link to user \"" + bui.userName + "\" with ID " + bui.id);
			this.appGyro.toast("Server mail error", IToaster.Type.ERROR);
			return;
		}
		this.userAuthenticationUI.requestPasswordReset(this.clientGyro, bui.userName, base + "/app/" + this.appGyro.getAppID() + "/");
		this.appGyro.toast("Mail sent to " + bui.email);
	}
	
	/**
	 * Get provider creator for sign in page.
	 * @return
	 */
	public ProviderCreator getProviderCreator() {
		return providerCreator;
	}
	
	@OnVSAction(name="extSignIn/providerSignIn")
	public void onSignInWithProvider(VSActionEvent event) {
		String provider = this.authProvider.get_String();
		if (provider.isEmpty()) {
			this.appGyro.toast("Please select Sign in provider", IToaster.Type.WARNING);
			return;
		}
		
	}
	
	
	@OnVSAction(name="verify/verifyBack")
	public void onVerifyEmailBack(VSActionEvent event) {
		// TODO
	}

	@OnVSAction(name="notBio/proceed")
	public void onCodeButNoBio(VSActionEvent event) {
		// TODO
	}
	
	@OnVSAction(name="notBio/cancel")
	public void onCancelCodeNoBio(VSActionEvent event) {
		// TODO
	}
	
	
	/* Secret key QR codes */
	
	public void showScanQRCode(String user, String email) throws ValueConversionException, NotFoundException, BarcodeException, KStringException {
		MFAUser mfa = new MFAUser(user, email).generateSecret();
		BarcodeURN bcu = mfa.generateQRCodeData(ErrorCorrectionLevel.Q);
		KString ksSVG = new KString(KString.Type.HTML, "<IMG src='" + bcu.getSVG() + "'>");
		this.vs.getField("scan/account").set_String(user);
		this.vs.getField("scan/qrcode").set_KString(ksSVG);
	}
	

}
