package com.galvedor.signin;

import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSActions;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.SignInPolicy;
import com.galvedor.user.UserException;
import java.util.List;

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
	// The remembered accounts.
	private RememberedAccounts accounts;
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
	public void onCreate(VSCreateEvent vsc)
	{
		vs = vsc.getVirtualSpace();
		appGyro = (AppSessionGyro) vsc.getAppSessionGyro();
		auth = appGyro.getUserAuthenticationUI();
		flow = new SignInFlow(vs, appGyro);
		// The module prefix is the reference up to and including ":/".
		final String ref = vs.getReferencePropName();
		// The prefix runs up to and including ":/", so a reference of "SignIn:/vs/signin" gives
		// the prefix "SignIn:/" (the colon sits at index 6, and the cut ends at 8).
		String module = ref.substring(0, ref.indexOf(':') + 2);
		this.module = module;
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
		final IClientSessionGyro gyro = clientGyro;
		// A null environment, or a request that returns 0, routes at once; otherwise routing waits
		// for the capabilities callback, which stores them first. A shown reset screen is never
		// replaced by the route.
		if (env == null || env.requestPasskeyCapabilities((capabilities) ->
		{
			flow.caps = capabilities;
			if (reset == false)
				route(gyro);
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
			showStart(clientGyro, "", false);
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
		List<RememberedAccounts.Account> devices = accounts(clientGyro).list();
		// The five rows show the remembered accounts; the rest are hidden.
		for (int i = 0; i < 5; i++)
		{
			final int row = i + 1;
			boolean present = i < devices.size();
			flow.set("choose/account" + row,
					present ? describe(lc, devices.get(i)) : "");
			flow.visible("choose/pick" + row, present);
			flow.visible("choose/remove" + row, present);
		}
		flow.set("choose/status", status);
		flow.show(clientGyro, "choose", null, false);
		armChoose(clientGyro, devices);
	}


	/**
	 * This arms a passkey assertion on each row whose account last signed in
	 * with a passkey, when passkeys are usable on the page.
	 */
	private void armChoose(IClientSessionGyro clientGyro, List<RememberedAccounts.Account> devices)
	{
		// Without any account that last used a passkey, no assertion is started at all.
		if (devices.stream().noneMatch(account -> "passkey".equals(account.method())))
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
			ILog.FINE(getClass(), "SignIn signs in no account of S03 with a"
					+ " passkey: " + ue.getAuthenticationResult());
			return;
		}
		flow.passkeyReturn = "choose";
		// Row numbers are one-based, so list index 0 arms pick1.
		for (int i = 0; i < devices.size(); i++)
			if ("passkey".equals(devices.get(i).method()))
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
		List<RememberedAccounts.Account> devices = accounts(clientGyro).list();
		// A row past the end of the list, for example after another removal, is ignored.
		if (row > devices.size())
			return;
		final RememberedAccounts.Account account = devices.get(row - 1);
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
		List<RememberedAccounts.Account> devices = accounts.list();
		if (row > devices.size())
			return;
		final RememberedAccounts.Account account = devices.get(row - 1);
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

}
