package com.galvedor.signin;

import com.galvedor.ILog;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSActions;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.image.SVGInfo;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.user.SignInMethods;
import com.galvedor.user.SigninResult;
import com.galvedor.user.TotpEnrolment;
import com.galvedor.user.UserException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.xml.sax.SAXException;

@VS(ref = "SignIn:/vs/signin")
public class SignInHandler {
  private IUserAuthenticationUI auth;
  private SignInTexts texts;
  private SignInFlow flow;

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
    switch ($SWITCH_TABLE$com$galvedor$user$SigninResult()[rc.ordinal()]) {
      case 1, 3 -> signedInBySecondStep(clientGyro, rc);
      case 14 -> noAccess(clientGyro);
      case 24, 25 -> passkeyPending(clientGyro, rc);
      case 27 -> flow.set(messageField, texts.get(lc, invalidID));
      case 28 -> flow.set(messageField, texts.get(lc, "signin.mfa.error.tooMany"));
      case 29 -> expired(clientGyro);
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
    else beginSetup(clientGyro, fromSecurity, fromSecurity ? "security/status" : "protect/message", false);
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
    beginSetup(client(event), flow.fromSecurity, flow.fromSecurity ? "security/status" : "protect/message", true);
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

}
