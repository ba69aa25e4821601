// Stand-in for the application platform: the sign-in service of an app session, as the sign-in screens call it.
package com.galvedor.gyro;

import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.device.SignInPermissions;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.passwordpolicy.PasswordPolicyException;
import com.galvedor.passwordpolicy.PasswordPolicyResult;
import com.galvedor.prop.vs.VSField;
import com.galvedor.user.EmailVerificationState;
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

import java.util.List;

public interface IUserAuthenticationUI
{
	SignInPermissions initialize(IClientSessionGyro c, SignInPermissions permissions, VSField user, VSField password,
			VSField rememberMe, VSField autoSignIn, VSField authProvider);

	PasswordPolicy getPasswordPolicy();

	PasswordPolicyResult validatePassword(IClientSessionGyro c, String user, String password);

	SignInPolicy getSignInPolicy(IClientSessionGyro c);

	IUserAuthenticationInfo performInternalLogin(IClientSessionGyro c, String user, String password) throws UserException;

	IUserAuthenticationInfo performInternalSignup(IClientSessionGyro c, UserProfileInfo profile, String password, int options)
			throws UserException, PasswordPolicyException;

	IUserAuthenticationInfo performDeviceSignIn(IClientSessionGyro c, SignInPermissions permissions) throws UserException;

	boolean saveUser(IClientSessionGyro c, AuthenticationProvider provider, String user, String password, boolean remember,
			SignInPermissions permissions);

	boolean rememberUser(IClientSessionGyro c, AuthenticationProvider provider, boolean remember, boolean autoSignIn,
			SignInPermissions permissions);

	boolean signOut(IClientSessionGyro c, boolean everywhere);

	boolean isRecentlyAuthenticated(IClientSessionGyro c);

	SigninResult reauthenticate(IClientSessionGyro c, String password);

	SigninResult getPendingSignIn(IClientSessionGyro c);

	void cancelPendingSignIn(IClientSessionGyro c);

	SignInMethods getSignInMethods(IClientSessionGyro c);

	SigninResult verifySecondFactor(IClientSessionGyro c, String method, String code, int trustDays);

	int getCodeClockOffset(IClientSessionGyro c);

	boolean trustDeviceForMFA(IClientSessionGyro c, boolean trust);

	TotpEnrolment beginTotpEnrolment(IClientSessionGyro c) throws UserException;

	TotpEnrolment restartTotpEnrolment(IClientSessionGyro c) throws UserException;

	String[] confirmTotpEnrolment(IClientSessionGyro c, String code) throws UserException;

	String[] regenerateRecoveryCodes(IClientSessionGyro c) throws UserException;

	String[] enrolPasskeySecondFactor(IClientSessionGyro c) throws UserException;

	boolean setPreferredSecondFactor(IClientSessionGyro c, String kind);

	SigninResult removeSecondFactor(IClientSessionGyro c, String kind);

	void requestPasswordReset(IClientSessionGyro c, String identifier, String baseUrl);

	SigninResult completePasswordReset(IClientSessionGyro c, String token, String password) throws PasswordPolicyException;

	SigninResult changePassword(IClientSessionGyro c, String user, String oldPassword, String newPassword)
			throws PasswordPolicyException;

	EmailVerificationState getEmailVerificationState(IClientSessionGyro c);

	String getPendingEmailChange(IClientSessionGyro c);

	SigninResult requestEmailChange(IClientSessionGyro c, String address, String password);

	SigninResult resendVerificationMail(IClientSessionGyro c);

	boolean isAccountNoticesWanted(IClientSessionGyro c);

	boolean setAccountNoticesWanted(IClientSessionGyro c, boolean wanted);

	SignedInDevice[] getSignedInDevices(IClientSessionGyro c);

	boolean revokeSignedInDevice(IClientSessionGyro c, SignedInDevice device);

	int revokeOtherSignedInDevices(IClientSessionGyro c);

	boolean isPasskeySignInAvailable(IClientSessionGyro c);

	boolean isPasskeyUsableOnPage(IClientSessionGyro c);

	String getPasskeyRelyingPartyID(IClientSessionGyro c);

	String startPasskeyAssertion(IClientSessionGyro c, boolean discoverable) throws UserException;

	IUserAuthenticationInfo finishPasskeyAssertion(IClientSessionGyro c, String json) throws UserException;

	String startPasskeyRegistration(IClientSessionGyro c) throws UserException;

	PasskeyRegistration finishPasskeyRegistration(IClientSessionGyro c, String json, String nickname) throws UserException;

	List<PasskeyInfo> listPasskeys(IClientSessionGyro c);

	SigninResult renamePasskey(IClientSessionGyro c, String id, String nickname);

	SigninResult removePasskey(IClientSessionGyro c, String id);
}
