/*
 * Looks up localized sign-in texts and fills in named placeholders, and maps each sign-in result
 * to the screen that should show it. get resolves a text id through the text table for a language,
 * then substitutes "{name}" markers from name/value pairs. forResult is static and uses no
 * instance state; it picks one of the four screen constants and, where needed, a title id and a
 * text id.
 */
package com.galvedor.signin;

import com.galvedor.prop.TextTable;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.user.SigninResult;

public class SignInTexts {

	private final TextTable table;
	private final IKStringInfoProvider infoProvider;
	
	/**
	 * Only the table is checked for null; the info provider is stored as given and handed to every
	 * lookup.
	 */
	public SignInTexts(TextTable table, IKStringInfoProvider infoProvider) {
		if (table == null)
			throw new NullPointerException("table");
		this.table = table;		
		this.infoProvider = infoProvider;
	}
	
	/**
	 * values alternate name and value, so an odd count is rejected before any lookup. For example,
	 * get(lang, id, "name", "Ann") turns "Hi {name}" into "Hi Ann".
	 */
	public String get(String languageCode, String id, String... values) {
		if ((values.length & 1) != 0)
			throw new IllegalArgumentException("The values must be pairs of a name and a value");

		String s = table.getPlainTextID(id, languageCode, id, infoProvider);
		for (int i = 0; i < values.length; i += 2) {
			// Each pair replaces every occurrence of its marker, and a null value becomes an empty
			// string. Pairs apply in order to the already-changed string, so a value containing
			// "{x}" is replaced by a later "x" pair.
			s = s.replace("{" + values[i] + "}", values[i + 1] == null ? "" : values[i + 1]);
		}
		return s;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// A class used to map a signin result to a screen
	
	public record Mapped(int screen, String titleID, String textID) {
		
	}
	
	/**
	 * Screen kinds stored in Mapped.screen: FIELD results carry only a text id and a null title,
	 * while the others carry a title too.
	 */
	public static final int FIELD = 0;
	public static final int SERVICE = 1;
	public static final int RESET_INVALID = 2;
	public static final int SUCCESS = 3;

	/**
	 * Switching on a null result throws NullPointerException.
	 */
	public static Mapped forResult(SigninResult result) {
		switch (result)
		{
			case SUCCESS:
			case SUCCESS_CHANGE_PASSWORD:
			case SUCCESS_SECOND_FACTOR_REQUIRED:
			case SUCCESS_PASSKEY_REQUIRED:
			case SUCCESS_PASSKEY_ENROLMENT_REQUIRED:
				// Every success variant maps to SUCCESS with no texts, even those that still need
				// a password change, second factor or passkey.
				return new Mapped(SUCCESS, null, null);
			case TOO_MANY_INVALID_LOGINS_RETRY_LATER:
				return new Mapped(FIELD, null, "signin.password.error.throttled");
			case USER_NAME_TAKEN:
				return new Mapped(FIELD, null, "signin.create.error.taken");
			case APP_ID_NOT_FOUND:
			case APP_DISABLED:
				return new Mapped(SERVICE, "signin.service.unavailable.title", "signin.service.appDisabled.text");
			case APP_ACCESS_DENIED:
				return new Mapped(FIELD, null, "signin.password.error.noAccess");

			case SERVER_NOT_STARTED:
			case SERVER_STOPPING:
			case SERVER_STOPPED:
			case SERVER_LOGIN_DISABLED:
				return new Mapped(SERVICE, "signin.service.unavailable.title", "signin.service.unavailable.text");
			case SERVER_STARTING:
				return new Mapped(SERVICE, "signin.service.unavailable.title", "signin.service.starting.text");
			case SIGNUP_DISABLED:
				return new Mapped(FIELD, null, "signin.create.disabled");
			case INVALID_RESET_LINK:
				return new Mapped(RESET_INVALID, "signin.reset.invalid.title", "signin.reset.invalid.text");
			case PASSWORD_CHANGE_NOT_ALLOWED:
				return new Mapped(FIELD, null, "signin.common.systemFailure");
			case SECOND_FACTOR_REQUIRED:
			case INVALID_CODE:
			case TOO_MANY_CODES:
			case PENDING_EXPIRED:
			case SECOND_FACTOR_NOT_ENROLLED:
			case SECOND_FACTOR_ALREADY_ENROLLED:
			case SECOND_FACTOR_METHOD_NOT_ALLOWED:
			case INVALID_PASSKEY:
			case PASSKEY_REQUEST_EXPIRED:
			case PASSKEYS_NOT_AVAILABLE:
			case RECENT_SIGNIN_REQUIRED:
				// Results from second-factor and passkey steps reaching this mapping are shown as
				// a service screen saying a step is missing.
				return new Mapped(SERVICE, "signin.service.unavailable.title", "signin.service.stepMissing.text");
			case INVALID_EMAIL:
				return new Mapped(FIELD, null, "signin.create.error.email");
			case EMAIL_CHANGE_NOT_ALLOWED:
				return new Mapped(FIELD, null, "signin.email.error.notAllowed");
			case MAIL_NOT_SENT_NO_ADDRESS:
				return new Mapped(FIELD, null, "signin.mail.notSent.noAddress");
			case MAIL_NOT_SENT_NO_RELAY:
				return new Mapped(FIELD, null, "signin.mail.notSent.noRelay");
			case MAIL_NOT_SENT_REFUSED:
				return new Mapped(FIELD, null, "signin.mail.notSent.refused");
			case MAIL_NOT_SENT_NO_LINK:
				return new Mapped(FIELD, null, "signin.mail.notSent.noLink");
			case MAIL_SENT_RECENTLY:
				return new Mapped(FIELD, null, "signin.verify.resendLater");
			case ADDRESS_SHARED:
				return new Mapped(FIELD, null, "signin.password.error.shared");			
			case SYSTEM_FAILURE:
				return new Mapped(SERVICE, "signin.service.unavailable.title", "signin.common.systemFailure");

			// Any result not listed above, invalid credentials included, shows the
			// invalid-password field error.
			default:	
				return new Mapped(FIELD, null, "signin.password.error.invalid");	
		}
	}

}
