package com.galvedor.signin;
import com.galvedor.ILog;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSBaseEventWithTrigger;
import com.galvedor.device.DeviceParameter;
import com.galvedor.device.SignInPermissions;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.user.SignInPolicy;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

@VS(ref = "SignIn:/vs/signin")
public class SignInHandler {

    private static final String PARAM_SIGN_IN_STATUS = "signin-status";

    private static final String REASON_REMOVED = "removed:";


    private AppSessionGyro appGyro;

    private IUserAuthenticationUI auth;

    private RememberedAccounts accounts;

    private SignInTexts texts;

    private static SignInPermissions permissions(final IClientSessionGyro clientGyro) {
        final SignInPermissions p = SignInPermissions.builder().withAllowed().withRememberUserAllowed()
            .withAutoSignInUserPasswordAllowed().withAutoSignInProviderAllowed();
        return isIiziRun(clientGyro) ? p.withBiometricsRequired() : p;
    }

    private RememberedAccounts accounts(final IClientSessionGyro clientGyro) {
        // Loaded once per handler and then reused, even when a later call passes a different
        // client.
        if (accounts == null)
            accounts = RememberedAccounts.load(clientGyro);
        return accounts;
    }

    /**
     * Reads the one-time status left on the device, clears it and returns its text, or null.
     */
    private String readStatus(final IClientSessionGyro clientGyro) {
        final DeviceParameter dp = new DeviceParameter(PARAM_SIGN_IN_STATUS);
        if (!clientGyro.getDeviceParameters(new DeviceParameter[]{dp}) || dp.getState() != DeviceParameter.State.SUCCESS
            || dp.getValue() == null)
            return null;
        // Cleared right after a successful read, so the status is shown only once and the next
        // read returns null.
        clientGyro.saveDeviceParameters(new DeviceParameter[]{new DeviceParameter(PARAM_SIGN_IN_STATUS, null)});
        final String v = dp.getValue();
        final String lc = lc(clientGyro);
        // A value such as "removed:X" passes X as the name; any other non-null value gives the
        // signed-out text.
        if (v.startsWith(REASON_REMOVED))
            return texts.get(lc, "signin.choose.removed", "name", v.substring(REASON_REMOVED.length()));
        return texts.get(lc, "signin.choose.signedOut");
    }

    private static void writeStatus(final IClientSessionGyro clientGyro, final String status) {
        clientGyro.saveDeviceParameters(new DeviceParameter[]{new DeviceParameter(PARAM_SIGN_IN_STATUS, status)});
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
        Object o = event == null ? null : event.getTriggerClientSessionGyro();
        if (o == null)
            o = IClientSessionGyro.getSessionInstance();
        if (o == null && appGyro != null) {
            final ClientSessionGyro[] clientSessionGyros = appGyro.getClientSessionGyros();
            if (clientSessionGyros.length > 0)
                o = clientSessionGyros[0];
        }
        // May return null when no client is found at any of the three levels.
        return (IClientSessionGyro)o;
    }
}
