// Stand-in for the application platform: the sign-in service of one app session, over the users database.
package com.galvedor.server.user;

/*
 * Passkeys: there is no authenticator here, and NO SIGNATURE IS CHECKED. A ceremony is a fresh random challenge and
 * an answer that echoes it and names a credential id; registration stores the id for the user.
 *
 * Options of an assertion (startPasskeyAssertion):
 *   {"challenge":"<random>","rpId":"<domain>","timeout":300000,"userVerification":"preferred",
 *    "allowCredentials":[{"type":"public-key","id":"<credential id>"},...]}   (empty when discoverable)
 * Options of a registration (startPasskeyRegistration):
 *   {"challenge":"<random>","rp":{"id":"<domain>","name":"<app id>"},
 *    "user":{"id":"<user id>","name":"<user name>","displayName":"<full name or user name>"},
 *    "pubKeyCredParams":[{"type":"public-key","alg":-7},{"type":"public-key","alg":-257}],"timeout":300000,
 *    "excludeCredentials":[{"type":"public-key","id":"<credential id>"},...]}
 * The page's answer to both: {"id":"<credential id>","challenge":"<the challenge of the options>"}
 *   an assertion must name a credential registered to the user (any user's when discoverable);
 *   a registration must name an id that no account has yet.
 */

import com.galvedor.SessionInfo;
import com.galvedor.barcode.BarcodeException;
import com.galvedor.barcode.BarcodeURN;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.device.SignInPermissions;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.passwordpolicy.PasswordPolicyException;
import com.galvedor.passwordpolicy.PasswordPolicyResult;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.user.mfa.MFAUser;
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
import com.galvedor.user.UserProfileInfo;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class UserAuthenticationUI implements IUserAuthenticationUI
{
	static final long MINUTE = 60_000, DAY = 24 * 60 * MINUTE;
	/** How long a pending sign-in, an enrolment and a passkey challenge last. */
	static final long PENDING_TTL = 10 * MINUTE, ENROL_TTL = 10 * MINUTE, CHALLENGE_TTL = 5 * MINUTE;
	/** How long a sign-in counts as recent, and how long a reset link works. */
	static final long RECENT = 5 * MINUTE, RESET_TTL = 60 * MINUTE;
	/** After MAX_FAILS wrong passwords within THROTTLE, the password is not tried until THROTTLE after the last one. */
	static final long THROTTLE = 15 * MINUTE;
	static final int MAX_FAILS = 5, MAX_CODES = 5;

	/** The sessions with a signed-in user, for ending them from elsewhere. */
	private static final Set<UserAuthenticationUI> LIVE = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	/** A sign-in whose first step went through; steps: "second", "passkey" or "passkeyEnrol", the next one first. */
	private static final class Pending
	{
		final long userID;
		final SigninResult base;
		final List<String> steps;
		final long expires = System.currentTimeMillis() + PENDING_TTL;
		int failures;

		Pending(long userID, SigninResult base, List<String> steps)
		{
			this.userID = userID;
			this.base = base;
			this.steps = new ArrayList<>(steps);
		}
	}

	/** An authenticator app enrolment that waits for its first code. */
	private static final class Draft
	{
		final long userID;
		final String secret, issuer, account;
		final boolean forPending;
		final long expires = System.currentTimeMillis() + ENROL_TTL;
		int failures;

		Draft(long userID, String secret, String issuer, String account, boolean forPending)
		{
			this.userID = userID;
			this.secret = secret;
			this.issuer = issuer;
			this.account = account;
			this.forPending = forPending;
		}
	}

	/** userID 0: any user's credential answers. */
	private record Challenge(String value, boolean create, long userID, long expires)
	{
	}

	private record Info(SigninResult getSigninResult, IAuthenticatedUser getAuthenticatedUser) implements IUserAuthenticationInfo
	{
	}

	private interface Work<T>
	{
		T run(Connection c) throws SQLException;
	}

	private final AppSessionGyro app;
	private Pending pending;
	private Draft draft;
	private Challenge challenge;
	/** When the signed-in user last typed the password or answered a passkey. */
	private long recent;
	/** The clock offset in seconds that the last refused code would fit. */
	private int offset;
	/** The device and application the user signed in on. */
	private String device, appID;

	public UserAuthenticationUI(AppSessionGyro app)
	{
		this.app = app;
	}

	// ---- helpers ----

	/** Runs the work on a connection and commits. */
	private static <T> T db(Work<T> work)
	{
		try (Connection c = DBUtilities.getPooledConnection())
		{
			T t = work.run(c);
			c.commit();
			return t;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("The users database failed: " + e.getMessage(), e);
		}
	}

	/** A SigninResult is a refusal; anything else the outcome. */
	private static IUserAuthenticationInfo orThrow(Object o) throws UserException
	{
		if (o instanceof SigninResult r)
			throw new UserException(r);
		return (IUserAuthenticationInfo)o;
	}

	private static PropCnr settings()
	{
		ServerShell s = ServerShell.getInstance();
		return s == null ? null : s.getServerSettings();
	}

	private static SignInPolicy policy()
	{
		return SignInPolicy.of(settings());
	}

	private static String deviceOf(IClientSessionGyro c)
	{
		String d = c instanceof ClientSessionGyro cs ? cs.getDeviceID() : null;
		return d == null ? "" : d;
	}

	private String appOf(IClientSessionGyro c)
	{
		String a = c instanceof ClientSessionGyro cs ? cs.getAppSessionGyro().getAppID() : app.getAppID();
		return a == null ? "" : a;
	}

	private static String deviceName(IClientSessionGyro c)
	{
		return c instanceof ClientSessionGyro cs ? cs.getDeviceName() : null;
	}

	/** The signed-in account as the database has it now, or null. */
	private BasicUserInfo signedIn()
	{
		AuthenticatedUser u = app.getAuthenticatedUser();
		BasicUserInfo info = u == null ? null : u.getBasicUserInfo();
		return info == null ? null : db(c -> BasicUserInfo.load(c, info.id));
	}

	private boolean isRecent()
	{
		return System.currentTimeMillis() - recent < RECENT;
	}

	/** The pending sign-in while it lasts. */
	private Pending pending()
	{
		if (pending != null && pending.expires < System.currentTimeMillis())
			pending = null;
		return pending;
	}

	private static SigninResult resultOf(String step)
	{
		return switch (step)
		{
			case "second" -> SigninResult.SUCCESS_SECOND_FACTOR_REQUIRED;
			case "passkey" -> SigninResult.SUCCESS_PASSKEY_REQUIRED;
			default -> SigninResult.SUCCESS_PASSKEY_ENROLMENT_REQUIRED;
		};
	}

	private static SigninResult base(BasicUserInfo u)
	{
		return u.mustChangePassword() ? SigninResult.SUCCESS_CHANGE_PASSWORD : SigninResult.SUCCESS;
	}

	private static boolean hasFactor(Connection c, BasicUserInfo u) throws SQLException
	{
		return u.getTotpSecret() != null || (u.isPasskeyFactor() && !Store.passkeys(c, u.id).isEmpty());
	}

	/** The steps a password sign-in still needs after the password. */
	private static List<String> steps(Connection c, BasicUserInfo u, IClientSessionGyro client) throws SQLException
	{
		SignInPolicy p = policy();
		List<String> steps = new ArrayList<>();
		boolean second = p.secondFactor() == SignInPolicy.SecondFactor.REQUIRED
				|| (p.secondFactor() == SignInPolicy.SecondFactor.OPTIONAL && hasFactor(c, u));
		if (second && !Store.isMfaTrusted(c, u.id, deviceOf(client)))
			steps.add("second");
		if (p.passkeys() == SignInPolicy.Passkeys.REQUIRED)
			steps.add(Store.passkeys(c, u.id).isEmpty() ? "passkeyEnrol" : "passkey");
		return steps;
	}

	/** Signs the user in when no step is left, else keeps the sign-in pending. */
	private IUserAuthenticationInfo proceed(Connection c, IClientSessionGyro client, BasicUserInfo u, SigninResult base,
			List<String> steps) throws SQLException
	{
		if (steps.isEmpty())
			return new Info(base, signIn(c, client, u));
		pending = new Pending(u.id, base, steps);
		return new Info(resultOf(steps.get(0)), null);
	}

	/** The next step of the pending sign-in went through. */
	private IUserAuthenticationInfo advance(Connection c, IClientSessionGyro client) throws SQLException
	{
		Pending p = pending;
		p.steps.remove(0);
		if (!p.steps.isEmpty())
			return new Info(resultOf(p.steps.get(0)), null);
		return new Info(p.base, signIn(c, client, BasicUserInfo.load(c, p.userID)));
	}

	private AuthenticatedUser signIn(Connection c, IClientSessionGyro client, BasicUserInfo u) throws SQLException
	{
		u.update(c, "LAST_LOGIN", System.currentTimeMillis());
		device = deviceOf(client);
		appID = appOf(client);
		Store.signedIn(c, u.id, device, appID, deviceName(client));
		AuthenticatedUser au = UserAuthentication.getInstance().getUser(c, u.id);
		pending = null;
		draft = null;
		challenge = null;
		recent = System.currentTimeMillis();
		app.setAuthenticatedUser(au);
		LIVE.add(this);
		return au;
	}

	/** Signs this session out. */
	private void end()
	{
		pending = null;
		draft = null;
		challenge = null;
		recent = 0;
		LIVE.remove(this);
		app.setAuthenticatedUser(null);
	}

	/**
	 * Signs the user out of the sessions where it is signed in (only those of the device and application when device
	 * is not null); returns how many.
	 */
	static int endSessions(long userID, String device, String appID, String why)
	{
		List<UserAuthenticationUI> list;
		synchronized (LIVE)
		{
			list = new ArrayList<>(LIVE);
		}
		int n = 0;
		for (UserAuthenticationUI ui : list)
		{
			AuthenticatedUser u = ui.app.getAuthenticatedUser();
			if (u != null && u.getBasicUserInfo() != null && u.getBasicUserInfo().id == userID
					&& (device == null || (device.equals(ui.device) && appID.equals(ui.appID))))
			{
				ui.end();
				ui.app.print("signed out: " + why);
				n++;
			}
		}
		return n;
	}

	/** Checks the password and counts failures; null when right, else the refusal (wrong when simply wrong). */
	private static SigninResult checkPassword(Connection c, BasicUserInfo u, String password, SigninResult wrong) throws SQLException
	{
		long now = System.currentTimeMillis();
		boolean recentFail = now - u.getLastFail() < THROTTLE;
		if (recentFail && u.getFailCount() >= MAX_FAILS)
			return SigninResult.TOO_MANY_INVALID_LOGINS_RETRY_LATER;
		if (!UserAuthentication.matches(u.getPasswordHash(), password))
		{
			u.update(c, "FAIL_COUNT", recentFail ? u.getFailCount() + 1 : 1);
			u.update(c, "LAST_FAIL", now);
			return wrong;
		}
		if (u.getFailCount() > 0)
			u.update(c, "FAIL_COUNT", 0);
		return null;
	}

	private static PasswordPolicy policyFor(BasicUserInfo u)
	{
		return AdministratorAccess.passwordPolicyFor(ServerShell.getInstance() == null ? null : ServerShell.getInstance().getServerSettings(), u);
	}

	/** Mails the text through the default mail sender. */
	private static SigninResult send(String to, String subject, String text)
	{
		MailSender sender;
		try
		{
			sender = ServerShell.getInstance().getDefaultMailSender();
		}
		catch (Exception e)
		{
			sender = null;
		}
		if (sender == null)
			return SigninResult.MAIL_NOT_SENT_NO_RELAY;
		return AccountNotices.mail(to, subject, text, sender, Mail::send) == null ? SigninResult.SUCCESS
				: SigninResult.MAIL_NOT_SENT_REFUSED;
	}

	/** Mails the link that verifies the address for the user. */
	private static SigninResult sendVerification(IClientSessionGyro c, BasicUserInfo u, String address)
	{
		String base = MailLinkBase.of(c);
		if (base == null)
			return SigninResult.MAIL_NOT_SENT_NO_LINK;
		String url = ServerShell.getInstance().getEmailVerificationURL(u, address, base);
		return send(address, "Confirm your email address", "Hello " + u.userName + ",\n\nOpen this link to confirm that " + address
				+ " is the address of your account " + u.userName + ":\n\n" + url + "\n\nIf you did not ask for it, ignore this mail.\n");
	}

	private static String field(String json, String name)
	{
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json == null ? "" : json);
		return m.find() ? m.group(1) : null;
	}

	/** Null when the answer echoes the live challenge of that kind and names a credential, else the refusal. */
	private SigninResult checkAnswer(String json, boolean create)
	{
		Challenge ch = challenge;
		if (ch == null || ch.create() != create || ch.expires() < System.currentTimeMillis() || !ch.value().equals(field(json, "challenge")))
			return SigninResult.PASSKEY_REQUEST_EXPIRED;
		String id = field(json, "id");
		return id == null || id.isBlank() ? SigninResult.INVALID_PASSKEY : null;
	}

	private static String credentials(List<PasskeyInfo> keys)
	{
		return keys.stream().map(k -> "{\"type\":\"public-key\",\"id\":\"" + k.id + "\"}").collect(Collectors.joining(",", "[", "]"));
	}

	private static String quoted(String s)
	{
		return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
	}

	/** The user whose sign-in is pending, else the signed-in user when it signed in recently; refuses otherwise. */
	private long subjectForChange() throws UserException
	{
		Pending p = pending();
		if (p != null)
		{
			if (!"second".equals(p.steps.get(0)))
				throw new UserException(SigninResult.SECOND_FACTOR_METHOD_NOT_ALLOWED);
			return p.userID;
		}
		BasicUserInfo u = signedIn();
		if (u == null)
			throw new UserException(SigninResult.PENDING_EXPIRED);
		if (!isRecent())
			throw new UserException(SigninResult.RECENT_SIGNIN_REQUIRED);
		return u.id;
	}

	/** The clock offset in seconds at which the code would be right, within 5 minutes; 0 for none. */
	private static int drift(String secret, String code)
	{
		long step = MFAUser.matchingStep(secret, code, System.currentTimeMillis(), 10);
		return step < 0 ? 0 : (int)((step - System.currentTimeMillis() / MFAUser.STEP_MILLIS) * (MFAUser.STEP_MILLIS / 1000));
	}

	// ---- the sign-in page ----

	@Override
	public SignInPermissions initialize(IClientSessionGyro c, SignInPermissions permissions, VSField user, VSField password,
			VSField rememberMe, VSField autoSignIn, VSField authProvider)
	{
		if (permissions == null || !permissions.isRememberUserAllowed())
			return permissions;
		BasicUserInfo u = db(conn ->
		{
			long id = Store.rememberedUser(conn, deviceOf(c), appOf(c));
			return id == 0 ? null : BasicUserInfo.load(conn, id);
		});
		if (u != null)
			try
			{
				user.set_String(u.userName);
				rememberMe.set_Boolean(true);
			}
			catch (ValueConversionException e)
			{
				// the fields stay as they are
			}
		return permissions;
	}

	@Override
	public PasswordPolicy getPasswordPolicy()
	{
		return policyFor(null);
	}

	@Override
	public PasswordPolicyResult validatePassword(IClientSessionGyro c, String user, String password)
	{
		BasicUserInfo u = user == null ? null : db(conn -> BasicUserInfo.find(conn, user));
		SessionInfo info = c == null ? null : c.getClientSessionInfo();
		return policyFor(u).check(info, password);
	}

	@Override
	public SignInPolicy getSignInPolicy(IClientSessionGyro c)
	{
		return policy();
	}

	// ---- signing in and out ----

	@Override
	public IUserAuthenticationInfo performInternalLogin(IClientSessionGyro c, String user, String password) throws UserException
	{
		ServerShell s = ServerShell.getInstance();
		if (s != null && s.getState() != IServer.State.STARTED)
			throw new UserException(switch (s.getState())
			{
				case STARTING -> SigninResult.SERVER_STARTING;
				case STOPPING -> SigninResult.SERVER_STOPPING;
				case STOPPED -> SigninResult.SERVER_STOPPED;
				default -> SigninResult.SERVER_NOT_STARTED;
			});
		return orThrow(db(conn ->
		{
			BasicUserInfo u = BasicUserInfo.find(conn, user == null ? "" : user.trim());
			if (u == null)
				return SigninResult.INVALID_USER_OR_PASSWORD;
			SigninResult r = checkPassword(conn, u, password, SigninResult.INVALID_USER_OR_PASSWORD);
			if (r != null)
				return r;
			if (u.getDisabledReason() != null)
				return SigninResult.APP_ACCESS_DENIED;
			pending = null;
			return proceed(conn, c, u, base(u), steps(conn, u, c));
		}));
	}

	@Override
	public IUserAuthenticationInfo performInternalSignup(IClientSessionGyro c, UserProfileInfo profile, String password, int options)
			throws UserException, PasswordPolicyException
	{
		if (!policy().selfSignUp())
			throw new UserException(SigninResult.SIGNUP_DISABLED);
		String email = profile.email == null ? null : profile.email.trim();
		if (!EmailAddressForm.isWellFormed(email))
			throw new UserException(SigninResult.INVALID_EMAIL);
		String name = profile.userName == null || profile.userName.isBlank() ? email : profile.userName.trim();
		PasswordPolicyResult r = new PasswordPolicy(AdministratorAccess.minLength(settings()), name, email, null).check(null, password);
		if (r.returnCode != PasswordPolicyResult.ReturnCode.VALID)
			throw new PasswordPolicyException(r);
		GroupInfo[] groups = db(conn -> new GroupInfo[] { GroupInfo.getGroup("default", true), GroupInfo.getGroup("users", false) });
		BasicUserInfo[] made = new BasicUserInfo[1];
		Object o = db(conn ->
		{
			if (BasicUserInfo.find(conn, name) != null || BasicUserInfo.find(conn, email) != null)
				return SigninResult.USER_NAME_TAKEN;
			made[0] = BasicUserInfo.createNewUser(conn, name, UserAuthentication.hash(password), false, email, profile.languageCode,
					false, profile.fullName, groups);
			pending = null;
			return proceed(conn, c, made[0], SigninResult.SUCCESS, steps(conn, made[0], c));
		});
		IUserAuthenticationInfo info = orThrow(o);
		sendVerification(c, made[0], email);
		if (info.getSigninResult().isPending())
			throw new UserException(info.getSigninResult());
		return info;
	}

	@Override
	public IUserAuthenticationInfo performDeviceSignIn(IClientSessionGyro c, SignInPermissions permissions) throws UserException
	{
		if (permissions == null || !permissions.isAutoSignInUserPasswordAllowed())
			return null;
		return orThrow(db(conn ->
		{
			long id = Store.rememberedUser(conn, deviceOf(c), appOf(c));
			BasicUserInfo u = id == 0 ? null : BasicUserInfo.load(conn, id);
			if (u == null)
				return null;
			if (u.getDisabledReason() != null)
				return SigninResult.APP_ACCESS_DENIED;
			// the sign-in kept on the device went through its steps when it was made
			IUserAuthenticationInfo info = proceed(conn, c, u, base(u), List.of());
			// nobody typed anything: it is not a recent sign-in
			recent = 0;
			return info;
		}));
	}

	@Override
	public boolean saveUser(IClientSessionGyro c, AuthenticationProvider provider, String user, String password, boolean remember,
			SignInPermissions permissions)
	{
		return rememberUser(c, provider, remember, remember, permissions);
	}

	/** Keeps the signed-in user signed in on the device, or (no provider or remember false) forgets it there. */
	@Override
	public boolean rememberUser(IClientSessionGyro c, AuthenticationProvider provider, boolean remember, boolean autoSignIn,
			SignInPermissions permissions)
	{
		BasicUserInfo u = signedIn();
		boolean keep = provider != null && remember;
		if (u == null || (keep && (permissions == null || !permissions.isRememberUserAllowed())))
			return false;
		db(conn ->
		{
			Store.setRemember(conn, u.id, deviceOf(c), appOf(c), keep);
			return null;
		});
		return true;
	}

	/**
	 * Signs the session out (with everywhere, every session and device of the user too). Returns whether the app session
	 * ended with it, which then shows its own start.
	 */
	@Override
	public boolean signOut(IClientSessionGyro c, boolean everywhere)
	{
		BasicUserInfo u = signedIn();
		if (u != null)
		{
			db(conn ->
			{
				if (everywhere)
					Store.endDevices(conn, u.id, null, null);
				else
					Store.signedOut(conn, u.id, deviceOf(c), appOf(c));
				return null;
			});
			if (everywhere)
				endSessions(u.id, null, null, "signed out everywhere");
		}
		end();
		return app.isDisposed();
	}

	@Override
	public boolean isRecentlyAuthenticated(IClientSessionGyro c)
	{
		return app.getAuthenticatedUser() != null && isRecent();
	}

	@Override
	public SigninResult reauthenticate(IClientSessionGyro c, String password)
	{
		BasicUserInfo u = signedIn();
		if (u == null)
			throw new IllegalStateException("Nobody is signed in on the session");
		SigninResult r = db(conn -> checkPassword(conn, u, password, SigninResult.INVALID_PASSWORD));
		if (r != null)
			return r;
		recent = System.currentTimeMillis();
		return SigninResult.SUCCESS;
	}

	// ---- the second step ----

	@Override
	public SigninResult getPendingSignIn(IClientSessionGyro c)
	{
		Pending p = pending();
		return p == null ? null : resultOf(p.steps.get(0));
	}

	@Override
	public void cancelPendingSignIn(IClientSessionGyro c)
	{
		pending = null;
		if (draft != null && draft.forPending)
			draft = null;
	}

	@Override
	public SignInMethods getSignInMethods(IClientSessionGyro c)
	{
		Pending p = pending();
		AuthenticatedUser au = app.getAuthenticatedUser();
		long id = p != null ? p.userID : au != null && au.getBasicUserInfo() != null ? au.getBasicUserInfo().id : 0;
		if (id == 0)
			return null;
		PropCnr settings = settings();
		boolean verify = settings != null && "true".equalsIgnoreCase(settings.getString("signin.verifyEmail"));
		return db(conn ->
		{
			BasicUserInfo u = BasicUserInfo.load(conn, id);
			if (u == null)
				return null;
			boolean totp = u.getTotpSecret() != null;
			boolean passkey = u.isPasskeyFactor() && !Store.passkeys(conn, id).isEmpty();
			int left = Store.recoveryCodesLeft(conn, id);
			List<SignInMethods.Method> list = new ArrayList<>();
			if (passkey && "passkey".equals(u.getFirstFactor()))
				list.add(new SignInMethods.Method("passkey"));
			if (totp)
				list.add(new SignInMethods.Method("totp"));
			if (passkey && !"passkey".equals(u.getFirstFactor()))
				list.add(new SignInMethods.Method("passkey"));
			if (totp || passkey || left > 0)
				list.add(new SignInMethods.Method("recovery"));
			String label = u.getTotpLabel();
			int colon = label == null ? -1 : label.indexOf(':');
			SignInMethods.TotpEntry entry = !totp ? null : colon < 0 ? new SignInMethods.TotpEntry(false, null, null)
					: new SignInMethods.TotpEntry(true, label.substring(0, colon), label.substring(colon + 1));
			return new SignInMethods(p != null, List.copyOf(list), entry, left, u.getPasswordChanged(),
					verify && u.email != null && !u.isEmailVerified());
		});
	}

	@Override
	public SigninResult verifySecondFactor(IClientSessionGyro c, String method, String code, int trustDays)
	{
		Pending p = pending();
		if (p == null)
			return SigninResult.PENDING_EXPIRED;
		if (!"second".equals(p.steps.get(0)))
			return SigninResult.SECOND_FACTOR_METHOD_NOT_ALLOWED;
		if (p.failures >= MAX_CODES)
			return SigninResult.TOO_MANY_CODES;
		offset = 0;
		return db(conn ->
		{
			BasicUserInfo u = BasicUserInfo.load(conn, p.userID);
			if (u == null)
				return SigninResult.PENDING_EXPIRED;
			if (!policy().allows(method))
				return SigninResult.SECOND_FACTOR_METHOD_NOT_ALLOWED;
			boolean ok;
			switch (method)
			{
				case "totp":
					if (u.getTotpSecret() == null)
						return SigninResult.SECOND_FACTOR_NOT_ENROLLED;
					long step = MFAUser.matchingStep(u.getTotpSecret(), code, System.currentTimeMillis(), 1);
					// a code of a step already used is refused
					ok = step > u.getTotpLastStep();
					if (ok)
						u.update(conn, "TOTP_LAST_STEP", step);
					else
						offset = step < 0 ? drift(u.getTotpSecret(), code) : 0;
					break;
				case "recovery":
					if (Store.recoveryCodesLeft(conn, u.id) == 0)
						return SigninResult.SECOND_FACTOR_NOT_ENROLLED;
					ok = Store.useRecoveryCode(conn, u.id, code);
					break;
				default:
					if (!u.isPasskeyFactor())
						return SigninResult.SECOND_FACTOR_NOT_ENROLLED;
					SigninResult r = checkAnswer(code, false);
					if (r != null)
						return r;
					String id = field(code, "id");
					if (Store.passkeyOwner(conn, id) != u.id)
						return SigninResult.INVALID_PASSKEY;
					challenge = null;
					Store.passkeyUsed(conn, id);
					ok = true;
			}
			if (!ok)
			{
				p.failures++;
				return SigninResult.INVALID_CODE;
			}
			IUserAuthenticationInfo info = advance(conn, c);
			int days = Math.min(trustDays, policy().trustDeviceDays());
			if (info.getAuthenticatedUser() != null && days > 0)
				Store.setMfaUntil(conn, u.id, device, appID, System.currentTimeMillis() + days * DAY);
			return info.getSigninResult();
		});
	}

	@Override
	public int getCodeClockOffset(IClientSessionGyro c)
	{
		return offset;
	}

	@Override
	public boolean trustDeviceForMFA(IClientSessionGyro c, boolean trust)
	{
		BasicUserInfo u = signedIn();
		int days = policy().trustDeviceDays();
		if (u == null || (trust && days <= 0))
			return false;
		db(conn ->
		{
			Store.setMfaUntil(conn, u.id, deviceOf(c), appOf(c), trust ? System.currentTimeMillis() + days * DAY : 0);
			return null;
		});
		return true;
	}

	// ---- second factors ----

	@Override
	public TotpEnrolment beginTotpEnrolment(IClientSessionGyro c) throws UserException
	{
		long id = subjectForChange();
		if (!policy().allows("totp"))
			throw new UserException(SigninResult.SECOND_FACTOR_METHOD_NOT_ALLOWED);
		BasicUserInfo u = db(conn -> BasicUserInfo.load(conn, id));
		if (u.getTotpSecret() != null)
			throw new UserException(SigninResult.SECOND_FACTOR_ALREADY_ENROLLED);
		String account = u.email != null ? u.email : u.userName;
		Draft d = new Draft(id, MFAUser.newSecret(), app.getAppID(), account, pending() != null);
		String uri = MFAUser.uri(d.issuer, account, d.secret);
		String qr;
		try
		{
			qr = new BarcodeURN(uri, ErrorCorrectionLevel.M).getSVG();
		}
		catch (BarcodeException e)
		{
			qr = null;
		}
		draft = d;
		return new TotpEnrolment(uri, d.issuer, account, d.secret, qr);
	}

	@Override
	public TotpEnrolment restartTotpEnrolment(IClientSessionGyro c) throws UserException
	{
		draft = null;
		return beginTotpEnrolment(c);
	}

	@Override
	public String[] confirmTotpEnrolment(IClientSessionGyro c, String code) throws UserException
	{
		Draft d = draft;
		if (d == null || d.expires < System.currentTimeMillis())
		{
			draft = null;
			throw new UserException(SigninResult.SECOND_FACTOR_NOT_ENROLLED);
		}
		if (d.forPending && pending() == null)
		{
			draft = null;
			throw new UserException(SigninResult.PENDING_EXPIRED);
		}
		if (d.failures >= MAX_CODES)
			throw new UserException(SigninResult.TOO_MANY_CODES);
		long step = MFAUser.matchingStep(d.secret, code, System.currentTimeMillis(), 1);
		if (step < 0)
		{
			d.failures++;
			offset = drift(d.secret, code);
			throw new UserException(SigninResult.INVALID_CODE);
		}
		String[] codes = db(conn ->
		{
			BasicUserInfo u = BasicUserInfo.load(conn, d.userID);
			u.update(conn, "TOTP_SECRET", d.secret);
			u.update(conn, "TOTP_LABEL", d.issuer + ":" + d.account);
			u.update(conn, "TOTP_LAST_STEP", step);
			if (u.getFirstFactor() == null)
				u.update(conn, "FIRST_FACTOR", "totp");
			String[] list = Store.recoveryCodesLeft(conn, u.id) > 0 ? new String[0] : Store.newRecoveryCodes(conn, u.id);
			if (d.forPending)
				advance(conn, c);
			UserAuthentication.getInstance().changed(conn, u.id);
			return list;
		});
		draft = null;
		return codes;
	}

	@Override
	public String[] regenerateRecoveryCodes(IClientSessionGyro c) throws UserException
	{
		BasicUserInfo u = signedIn();
		if (u == null)
			throw new UserException(SigninResult.SUCCESS_NOT_SIGNED_IN);
		if (!isRecent())
			throw new UserException(SigninResult.RECENT_SIGNIN_REQUIRED);
		Object o = db(conn ->
		{
			if (!hasFactor(conn, u))
				return SigninResult.SECOND_FACTOR_NOT_ENROLLED;
			String[] codes = Store.newRecoveryCodes(conn, u.id);
			UserAuthentication.getInstance().changed(conn, u.id);
			return codes;
		});
		if (o instanceof SigninResult r)
			throw new UserException(r);
		return (String[])o;
	}

	@Override
	public String[] enrolPasskeySecondFactor(IClientSessionGyro c) throws UserException
	{
		long id = subjectForChange();
		if (!policy().allows("passkey"))
			throw new UserException(SigninResult.SECOND_FACTOR_METHOD_NOT_ALLOWED);
		boolean forPending = pending() != null;
		Object o = db(conn ->
		{
			BasicUserInfo u = BasicUserInfo.load(conn, id);
			if (Store.passkeys(conn, id).isEmpty())
				return SigninResult.PASSKEYS_NOT_AVAILABLE;
			if (u.isPasskeyFactor())
				return SigninResult.SECOND_FACTOR_ALREADY_ENROLLED;
			u.update(conn, "PASSKEY_FACTOR", true);
			if (u.getFirstFactor() == null)
				u.update(conn, "FIRST_FACTOR", "passkey");
			String[] codes = Store.recoveryCodesLeft(conn, id) > 0 ? new String[0] : Store.newRecoveryCodes(conn, id);
			if (forPending)
				advance(conn, c);
			UserAuthentication.getInstance().changed(conn, id);
			return codes;
		});
		if (o instanceof SigninResult r)
			throw new UserException(r);
		return (String[])o;
	}

	@Override
	public boolean setPreferredSecondFactor(IClientSessionGyro c, String kind)
	{
		BasicUserInfo u = signedIn();
		return u != null && db(conn ->
		{
			boolean has = "totp".equals(kind) ? u.getTotpSecret() != null
					: "passkey".equals(kind) && u.isPasskeyFactor() && !Store.passkeys(conn, u.id).isEmpty();
			if (has)
			{
				u.update(conn, "FIRST_FACTOR", kind);
				UserAuthentication.getInstance().changed(conn, u.id);
			}
			return has;
		});
	}

	@Override
	public SigninResult removeSecondFactor(IClientSessionGyro c, String kind)
	{
		BasicUserInfo u = signedIn();
		if (u == null)
			return SigninResult.SUCCESS_NOT_SIGNED_IN;
		if (!isRecent())
			return SigninResult.RECENT_SIGNIN_REQUIRED;
		return db(conn ->
		{
			boolean totp = u.getTotpSecret() != null;
			boolean passkey = u.isPasskeyFactor() && !Store.passkeys(conn, u.id).isEmpty();
			if (!"totp".equals(kind) && !"passkey".equals(kind))
				return SigninResult.SECOND_FACTOR_METHOD_NOT_ALLOWED;
			if ("totp".equals(kind) ? !totp : !u.isPasskeyFactor())
				return SigninResult.SECOND_FACTOR_NOT_ENROLLED;
			boolean other = "totp".equals(kind) ? passkey : totp;
			if (!other && policy().secondFactor() == SignInPolicy.SecondFactor.REQUIRED)
				return SigninResult.SECOND_FACTOR_REQUIRED;
			if ("totp".equals(kind))
			{
				u.update(conn, "TOTP_SECRET", null);
				u.update(conn, "TOTP_LABEL", null);
			}
			else
				u.update(conn, "PASSKEY_FACTOR", false);
			u.update(conn, "FIRST_FACTOR", other ? ("totp".equals(kind) ? "passkey" : "totp") : null);
			if (!other)
				Store.dropRecoveryCodes(conn, u.id);
			UserAuthentication.getInstance().changed(conn, u.id);
			return SigninResult.SUCCESS;
		});
	}

	// ---- passwords ----

	@Override
	public void requestPasswordReset(IClientSessionGyro c, String identifier, String baseUrl)
	{
		String[] mail = db(conn ->
		{
			BasicUserInfo u = BasicUserInfo.find(conn, identifier == null ? "" : identifier.trim());
			if (u == null || u.getDisabledReason() != null || u.email == null)
				return null;
			return new String[] { u.email, u.userName, Store.newToken(conn, "reset", u.id, null, RESET_TTL) };
		});
		// an unknown identifier gets no mail, and the page says the same either way
		if (mail != null)
			send(mail[0], "Reset your password", "Hello " + mail[1] + ",\n\nOpen this link to choose a new password for your account "
					+ mail[1] + ":\n\n" + baseUrl + "?prt=" + mail[2] + "\n\nThe link works once, for one hour. If you did not ask for it,"
					+ " ignore this mail.\n");
	}

	@Override
	public SigninResult completePasswordReset(IClientSessionGyro c, String token, String password) throws PasswordPolicyException
	{
		Object o = db(conn ->
		{
			Store.Token t = Store.find(conn, "reset", token);
			BasicUserInfo u = t == null ? null : BasicUserInfo.load(conn, t.userID());
			if (u == null)
				return SigninResult.INVALID_RESET_LINK;
			PasswordPolicyResult r = policyFor(u).check(null, password);
			if (r.returnCode != PasswordPolicyResult.ReturnCode.VALID)
				return r;
			u.setPassword(conn, UserAuthentication.hash(password), false);
			Store.take(conn, "reset", token);
			UserAuthentication.getInstance().changed(conn, u.id);
			return SigninResult.SUCCESS;
		});
		if (o instanceof PasswordPolicyResult r)
			throw new PasswordPolicyException(r);
		return (SigninResult)o;
	}

	/** Changes the password; when nobody is signed in, the account is then signed in as by its password. */
	@Override
	public SigninResult changePassword(IClientSessionGyro c, String user, String oldPassword, String newPassword)
			throws PasswordPolicyException
	{
		BasicUserInfo me = signedIn();
		Object o = db(conn ->
		{
			BasicUserInfo u = BasicUserInfo.find(conn, user == null ? "" : user.trim());
			if (u == null)
				return SigninResult.INVALID_USER_OR_PASSWORD;
			if ((me != null && me.id != u.id) || u.getPasswordHash().startsWith("EXT:"))
				return SigninResult.PASSWORD_CHANGE_NOT_ALLOWED;
			SigninResult r = checkPassword(conn, u, oldPassword, SigninResult.INVALID_PASSWORD);
			if (r != null)
				return r;
			PasswordPolicyResult pr = policyFor(u).check(null, newPassword);
			if (pr.returnCode != PasswordPolicyResult.ReturnCode.VALID)
				return pr;
			u.setPassword(conn, UserAuthentication.hash(newPassword), false);
			UserAuthentication.getInstance().changed(conn, u.id);
			if (me != null)
			{
				recent = System.currentTimeMillis();
				return SigninResult.SUCCESS;
			}
			if (u.getDisabledReason() != null)
				return SigninResult.APP_ACCESS_DENIED;
			pending = null;
			return proceed(conn, c, u, SigninResult.SUCCESS, steps(conn, u, c)).getSigninResult();
		});
		if (o instanceof PasswordPolicyResult r)
			throw new PasswordPolicyException(r);
		return (SigninResult)o;
	}

	// ---- e-mail address ----

	@Override
	public EmailVerificationState getEmailVerificationState(IClientSessionGyro c)
	{
		BasicUserInfo u = signedIn();
		String email = u == null ? null : u.email;
		boolean verified = u != null && AccountEmailChange.isVerified(u);
		return new EmailVerificationState(email, verified, email != null && !verified);
	}

	@Override
	public String getPendingEmailChange(IClientSessionGyro c)
	{
		BasicUserInfo u = signedIn();
		Store.Token t = u == null ? null : db(conn -> Store.latest(conn, "verify", u.id));
		return t != null && t.address() != null && !t.address().equalsIgnoreCase(u.email) ? t.address() : null;
	}

	/** Mails a link to the new address; the address changes when the link is opened. */
	@Override
	public SigninResult requestEmailChange(IClientSessionGyro c, String address, String password)
	{
		BasicUserInfo u = signedIn();
		if (u == null)
			return SigninResult.SUCCESS_NOT_SIGNED_IN;
		if (u.userName.equalsIgnoreCase(u.email) || u.getPasswordHash().startsWith("EXT:"))
			return SigninResult.EMAIL_CHANGE_NOT_ALLOWED;
		if (!EmailAddressForm.isWellFormed(address))
			return SigninResult.INVALID_EMAIL;
		SigninResult r = db(conn ->
		{
			SigninResult wrong = checkPassword(conn, u, password, SigninResult.INVALID_PASSWORD);
			BasicUserInfo other = BasicUserInfo.find(conn, address);
			return wrong != null ? wrong : other != null && other.id != u.id ? SigninResult.ADDRESS_SHARED : null;
		});
		return r != null ? r : sendVerification(c, u, address);
	}

	/** Mails the verification link again: to the address being changed to, else to the unverified address. */
	@Override
	public SigninResult resendVerificationMail(IClientSessionGyro c)
	{
		BasicUserInfo u = signedIn();
		if (u == null)
			return SigninResult.SUCCESS_NOT_SIGNED_IN;
		String changing = getPendingEmailChange(c);
		String to = changing != null ? changing : AccountEmailChange.isVerified(u) ? null : u.email;
		if (to == null)
			return u.email == null ? SigninResult.MAIL_NOT_SENT_NO_ADDRESS : SigninResult.SUCCESS;
		Store.Token t = db(conn -> Store.latest(conn, "verify", u.id));
		if (t != null && System.currentTimeMillis() - t.created() < MINUTE)
			return SigninResult.MAIL_SENT_RECENTLY;
		return sendVerification(c, u, to);
	}

	@Override
	public boolean isAccountNoticesWanted(IClientSessionGyro c)
	{
		BasicUserInfo u = signedIn();
		return u != null && u.isNoticesWanted();
	}

	@Override
	public boolean setAccountNoticesWanted(IClientSessionGyro c, boolean wanted)
	{
		BasicUserInfo u = signedIn();
		return u != null && db(conn ->
		{
			u.update(conn, "NOTICES", wanted);
			UserAuthentication.getInstance().changed(conn, u.id);
			return true;
		});
	}

	// ---- devices ----

	@Override
	public SignedInDevice[] getSignedInDevices(IClientSessionGyro c)
	{
		BasicUserInfo u = signedIn();
		if (u == null)
			throw new IllegalStateException("Nobody is signed in on the session");
		return db(conn -> Store.devices(conn, u.id, deviceOf(c), appOf(c))).toArray(new SignedInDevice[0]);
	}

	@Override
	public boolean revokeSignedInDevice(IClientSessionGyro c, SignedInDevice d)
	{
		BasicUserInfo u = signedIn();
		if (u == null || d == null)
			return false;
		int n = db(conn -> Store.endDevices(conn, u.id, d.deviceID(), d.appID()));
		if (n > 0)
			endSessions(u.id, d.deviceID(), d.appID(), "signed out from another device");
		return n > 0;
	}

	@Override
	public int revokeOtherSignedInDevices(IClientSessionGyro c)
	{
		int n = 0;
		for (SignedInDevice d : getSignedInDevices(c))
			if (!d.current() && revokeSignedInDevice(c, d))
				n++;
		return n;
	}

	// ---- passkeys ----

	@Override
	public boolean isPasskeySignInAvailable(IClientSessionGyro c)
	{
		return policy().passkeys() != SignInPolicy.Passkeys.OFF;
	}

	@Override
	public boolean isPasskeyUsableOnPage(IClientSessionGyro c)
	{
		String rp = getPasskeyRelyingPartyID(c);
		return isPasskeySignInAvailable(c) && rp != null && !rp.isEmpty();
	}

	/** The domain of the client's connection. */
	@Override
	public String getPasskeyRelyingPartyID(IClientSessionGyro c)
	{
		SessionInfo info = c == null ? null : c.getClientSessionInfo();
		return info == null ? null : info.getDomain();
	}

	/** Not discoverable: the passkeys of the pending or signed-in user only. */
	@Override
	public String startPasskeyAssertion(IClientSessionGyro c, boolean discoverable) throws UserException
	{
		if (!isPasskeyUsableOnPage(c))
			throw new UserException(SigninResult.PASSKEYS_NOT_AVAILABLE);
		Pending p = pending();
		AuthenticatedUser au = app.getAuthenticatedUser();
		long id = discoverable ? 0 : p != null ? p.userID : au != null && au.getBasicUserInfo() != null ? au.getBasicUserInfo().id : 0;
		List<PasskeyInfo> keys = id == 0 ? List.of() : db(conn -> Store.passkeys(conn, id));
		if (id != 0 && keys.isEmpty())
			throw new UserException(SigninResult.PASSKEYS_NOT_AVAILABLE);
		challenge = new Challenge(Store.random(32), false, id, System.currentTimeMillis() + CHALLENGE_TTL);
		return "{\"challenge\":\"" + challenge.value() + "\",\"rpId\":" + quoted(getPasskeyRelyingPartyID(c))
				+ ",\"timeout\":" + CHALLENGE_TTL + ",\"userVerification\":\"preferred\",\"allowCredentials\":" + credentials(keys) + "}";
	}

	/** Completes a pending passkey step, confirms the signed-in user, or signs the credential's owner in. */
	@Override
	public IUserAuthenticationInfo finishPasskeyAssertion(IClientSessionGyro c, String json) throws UserException
	{
		SigninResult refused = checkAnswer(json, false);
		if (refused != null)
			throw new UserException(refused);
		long wanted = challenge.userID();
		BasicUserInfo me = signedIn();
		return orThrow(db(conn ->
		{
			String id = field(json, "id");
			long owner = Store.passkeyOwner(conn, id);
			if (owner == 0 || (wanted != 0 && owner != wanted) || (me != null && me.id != owner))
				return SigninResult.INVALID_PASSKEY;
			challenge = null;
			Store.passkeyUsed(conn, id);
			Pending p = pending();
			if (p != null && p.userID == owner && "passkey".equals(p.steps.get(0)))
				return advance(conn, c);
			if (me != null)
			{
				recent = System.currentTimeMillis();
				return new Info(SigninResult.SUCCESS, app.getAuthenticatedUser());
			}
			BasicUserInfo u = BasicUserInfo.load(conn, owner);
			if (u.getDisabledReason() != null)
				return SigninResult.APP_ACCESS_DENIED;
			pending = null;
			// a passkey is both factors at once
			return proceed(conn, c, u, base(u), List.of());
		}));
	}

	/** For the user whose sign-in is pending, else the signed-in user when it signed in recently. */
	@Override
	public String startPasskeyRegistration(IClientSessionGyro c) throws UserException
	{
		if (!isPasskeyUsableOnPage(c))
			throw new UserException(SigninResult.PASSKEYS_NOT_AVAILABLE);
		Pending p = pending();
		long id;
		if (p != null)
			id = p.userID;
		else
		{
			BasicUserInfo me = signedIn();
			if (me == null)
				throw new UserException(SigninResult.PENDING_EXPIRED);
			if (!isRecent())
				throw new UserException(SigninResult.RECENT_SIGNIN_REQUIRED);
			id = me.id;
		}
		BasicUserInfo u = db(conn -> BasicUserInfo.load(conn, id));
		List<PasskeyInfo> keys = db(conn -> Store.passkeys(conn, id));
		String display = (String)u.getDetails().getOrDefault("IZS-FullName", u.userName);
		challenge = new Challenge(Store.random(32), true, id, System.currentTimeMillis() + CHALLENGE_TTL);
		return "{\"challenge\":\"" + challenge.value() + "\",\"rp\":{\"id\":" + quoted(getPasskeyRelyingPartyID(c)) + ",\"name\":"
				+ quoted(app.getAppID()) + "},\"user\":{\"id\":\"" + id + "\",\"name\":" + quoted(u.userName) + ",\"displayName\":"
				+ quoted(display) + "},\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7},{\"type\":\"public-key\",\"alg\":-257}],"
				+ "\"timeout\":" + CHALLENGE_TTL + ",\"excludeCredentials\":" + credentials(keys) + "}";
	}

	/** Stores the credential id; the nickname defaults to the device name. */
	@Override
	public PasskeyRegistration finishPasskeyRegistration(IClientSessionGyro c, String json, String nickname) throws UserException
	{
		SigninResult refused = checkAnswer(json, true);
		if (refused != null)
			throw new UserException(refused);
		long userID = challenge.userID();
		Pending p = pending();
		BasicUserInfo me = signedIn();
		Object o = db(conn ->
		{
			String id = field(json, "id");
			if (Store.passkeyOwner(conn, id) != 0)
				return SigninResult.INVALID_PASSKEY;
			if ((p == null || p.userID != userID) && (me == null || me.id != userID))
				return SigninResult.PENDING_EXPIRED;
			challenge = null;
			String name = nickname != null && !nickname.isBlank() ? nickname : deviceName(c);
			Store.addPasskey(conn, userID, id, name == null ? "Passkey" : name);
			IUserAuthenticationInfo signed = p != null && p.userID == userID && "passkeyEnrol".equals(p.steps.get(0))
					? advance(conn, c) : null;
			UserAuthentication.getInstance().changed(conn, userID);
			return new PasskeyRegistration(id, signed);
		});
		if (o instanceof SigninResult r)
			throw new UserException(r);
		return (PasskeyRegistration)o;
	}

	@Override
	public List<PasskeyInfo> listPasskeys(IClientSessionGyro c)
	{
		BasicUserInfo u = signedIn();
		if (u == null)
			throw new IllegalStateException("Nobody is signed in on the session");
		return db(conn -> Store.passkeys(conn, u.id));
	}

	@Override
	public SigninResult renamePasskey(IClientSessionGyro c, String id, String nickname)
	{
		BasicUserInfo u = signedIn();
		if (u == null)
			throw new IllegalStateException("Nobody is signed in on the session");
		return db(conn -> Store.renamePasskey(conn, u.id, id, nickname) > 0 ? SigninResult.SUCCESS : SigninResult.INVALID_PASSKEY);
	}

	@Override
	public SigninResult removePasskey(IClientSessionGyro c, String id)
	{
		BasicUserInfo u = signedIn();
		if (u == null)
			throw new IllegalStateException("Nobody is signed in on the session");
		if (!isRecent())
			return SigninResult.RECENT_SIGNIN_REQUIRED;
		return db(conn ->
		{
			if (Store.removePasskeys(conn, u.id, id) == 0)
				return SigninResult.INVALID_PASSKEY;
			UserAuthentication.getInstance().changed(conn, u.id);
			return SigninResult.SUCCESS;
		});
	}
}
