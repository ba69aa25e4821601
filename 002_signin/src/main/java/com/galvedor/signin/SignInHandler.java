package com.galvedor.signin;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.NotFoundException;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.barcode.BarcodeException;
import com.galvedor.barcode.BarcodeURN;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.device.SignInPermissions;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IToaster;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.passwordpolicy.PasswordPolicyResult;
import com.galvedor.prop.GColor;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.selector.LanguageMatch;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.services.IServiceCreator;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.mfa.MFAUser;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.galvedor.user.UserInfoBase;
import com.galvedor.user.UserLocaleString;

import jakarta.mail.MessagingException;
import jakarta.mail.NoSuchProviderException;
import jakarta.mail.internet.AddressException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * Handler for sign in screen.
 *
 */
@VS(ref="SignIn:/vs/signin")
public class SignInHandler {
	
	private static SignInPermissions defaultPermissions = SignInPermissions.NONE;
	
	/**
	 * Maximum user name is 254 characters. This is the maximum length email address.
	 */
	private static final int MAXIMUM_USER_NAME_LENGTH = 254;
	
	private static final String BASE_TEXT_TABLE_NAME = "texts-en";
	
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
	
	
	private AppSessionGyro appGyro;
	private Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> authProviders;
	private ProviderCreator providerCreator;
	private ClientSessionGyro clientGyro;
	private IUserAuthenticationUI userAuthenticationUI;
	
	private VirtualSpace vs;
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
	

	@OnVSCreate(name="")
	public void onCreate(VSCreateEvent event) throws ValueConversionException {
		this.vs = event.getVirtualSpace();
		this.projectNameReference = vs.getReferencePropName();
		this.projectNameReference = this.projectNameReference.substring(0, projectNameReference.indexOf(':') + 2);
		
		this.appGyro = (AppSessionGyro) event.getAppSessionGyro();
		this.authProviders = appGyro.getAppFactory().getExternalAuthenticationProviderMap();
		
		this.clientGyro = appGyro.getClientSessionGyros()[0];		// Signing in always as first
		assert this.clientGyro != null : "Client session not found";
		
		this.localeInfo = appGyro.getLocale();
		this.locale = this.localeInfo.getLocale();
		String lc = appGyro.getLanguageCode();
		if (!vs.getField("userPass/languageCode").set_String(lc)) {
			this.onLanguageCode(null);
		}
		
		
		this.infoProvider = clientGyro.getKStringInfoProvider();
		this.textTable = (TextTable) vs.getPropFromReference(this.projectNameReference + BaseModules.TEXT.getModuleDirectory() + '/' + BASE_TEXT_TABLE_NAME);
		assert this.textTable != null : "Base text table not found";
		
		StringBuilder sb = new StringBuilder();
		int cc = this.authProviders.size();
		int ii = 0;
		for (AuthenticationProvider authProvider: this.authProviders.keySet()) {
			if (ii++ > 0) {
				sb.append(textTable.getPlainTextID(ii == cc ? "provider.list.or" : "provider.list.comma", ii == cc ? " or " : ", ", languageCode, infoProvider));
			}
			sb.append(authProvider.getLocalizedName(clientGyro));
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
		this.permissions = this.userAuthenticationUI.initialize(this.clientGyro, this.permissions, this.user, this.password, this.rememberMe, this.autoSignIn, this.authProvider);
		this.passwordPolicy = this.userAuthenticationUI.getPasswordPolicy();
		
		SignInPermissions sp = defaultPermissions;
		boolean allow = sp != null && (sp.isRememberUserAllowed() || sp.isAutoSignInProviderAllowed());
		this.rememberMe.setEnabled(allow);
		this.rememberProvider.set_Boolean(allow);
	}
	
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
		if (!rc.returnCode.equals(PasswordPolicyResult.ReturnCode.VALID)) {
			String msg = rc.getLocalizedText(clientGyro.getClientSessionInfo(), null);
			this.appGyro.messageBox(null, 3, "Invalid password", msg);
			return;
		}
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
			this.appGyro.toast("Failed saving \"Remember Me\" settings", IToaster.Type.ERROR);
		}
	
	}
	
	@OnVSAction(name="changePassword/change")
	public void onPasswordChange(VSActionEvent event) {
		// TODO
	}
	
	@OnVSAction(name="userPass/createAccount")
	public void onCreateAccount(VSActionEvent event) throws ValueConversionException, FocusException {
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
	public void onEmailSameAsUser(VSActionEvent event) {
		// TODO
	}
	
	@OnVSChange(name="account/accountPassword1")
	public void onAccountPassword1Changed(VSChangeEvent event) {
		// TODO
	}
	
	@OnVSChange(name="account/accountPassword2")
	public void onAccountPassword2Changed(VSChangeEvent event) {
		// TODO
	}
	
	@OnVSAction(name="account/accountDone")
	public void onAccountDone(VSActionEvent event) {
		// TODO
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
				authUser = UserAuthentication.getInstance().getUser(user);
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
		StringBuilder password = new StringBuilder();
		try {
			 reason = bui.resetPassword(password);
			 if (reason != null) {
				 this.appGyro.toast(reason.english, IToaster.Type.ERROR);
				 return;
			 }
		} catch (NotFoundException e) {
			this.appGyro.toast("User not found", IToaster.Type.ERROR);
			return;
		} catch (IllegalStateException e) {
			ILog.SEVERE(this.getClass(), "Failed resetting password for user \"" + bui.userName + "\" with ID " + bui.id, e);
			this.appGyro.toast("Server state error", IToaster.Type.ERROR);
			return;
		} catch (SQLException e) {
			ILog.SEVERE(this.getClass(), "Failed resetting password for user \"" + bui.userName + "\" with ID " + bui.id, e);
			this.appGyro.toast("Server database error", IToaster.Type.ERROR);
			return;
		}
		String msg = "Your password has been reset.\n\nNew password is ${password}\n\nBest regards,\nThe Acme team";
		email = bui.email;
		try {
			Mail mail = mailSender.createMailWithDefaults();
			mail.setSubject("Password reset");
			mail.addDestination(email);
			mail.setText(msg.replace("${password}", password));
			mail.send();
			this.appGyro.toast("Mail sent to " + email);
		} catch (MessagingException e) {
			ILog.SEVERE(this.getClass(), "Failed sending mail with reset password to user \"" + bui.userName + "\" with ID " + bui.id + ", email " + email, e);
			this.appGyro.toast("Send mail failed", IToaster.Type.ERROR);
		}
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
