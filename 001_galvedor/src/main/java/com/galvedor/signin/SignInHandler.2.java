package com.galvedor.signin;

import com.galvedor.ILog;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSActions;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.passwordpolicy.PasswordPolicyException;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.EmailVerificationState;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.SignInMethods;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.galvedor.user.UserProfileInfo;

/**
 * The screen handler of the sign-in component.
 */
@VS( ref = "SignIn:/vs/signin" )
public class SignInHandler
{
  //------------------------------------------------------------------------------------------------------------------
  // PRIVATE FIELDS
  //------------------------------------------------------------------------------------------------------------------

  private AppSessionGyro appGyro;
  private IUserAuthenticationUI auth;

  private SignInTexts texts;
  private SignInFlow flow;
  private RememberedAccounts accounts;

  //------------------------------------------------------------------------------------------------------------------
  // METHODS
  //------------------------------------------------------------------------------------------------------------------

  // Signing in by password, the forgotten password and its reset, and the
  // password change.

  private void signIn( VSActionEvent ae_, IClientSessionGyro clientGyro_, String identifier_,
                       String password_, String message_ )
  {
    // An empty password is refused here, before any call to the server, and the message field is
    // left holding that text.
    String lc = lc( clientGyro_ );
    String password = flow.get( password_ );
    if ( password.isEmpty() )
    {
      flow.set( message_, texts.get( lc, "signin.password.error.empty" ) );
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
      refused( clientGyro_, ex.getAuthenticationResult(), message_ );
      return;
    }
    // The message is cleared only once the login has gone through. Each branch below clears the
    // password field itself.
    flow.set( message_, "" );

    switch ( SignInFlow.route( info ) )
    {
      case SECOND_FACTOR:
        signal( ae_, clientGyro_ );
        flow.set( password_, "" );
        flow.pendingIdentifier = identifier_;
        flow.byPassword = true;
        secondStep( clientGyro_ );
        break;

      case CHANGE_PASSWORD:
        // An expired password: hold the entered password so the forced change
        // can use it, then hand off to the change screen in forced mode (no
        // "back").
        flow.mustChangeOld = password;
        flow.set( password_, "" );
        flow.byPassword = true;
        // The account is remembered before the forced change. signal is not called on this route;
        // it is called once the change is saved in onChangeSave.
        rememberAccount( clientGyro_, identifier_, info );
        showChange( clientGyro_, true );
        break;

      case PASSKEY_SIGNUP:
      case APP_DOWN:
        signal( ae_, clientGyro_ );
        flow.set( password_, "" );
        flow.pendingIdentifier = identifier_;
        // byPassword is not set on this route, unlike the others.
        passkeyPending( clientGyro_, info.getSigninResult() );
        break;

      default:
        signal( ae_, clientGyro_ );
        flow.set( password_, "" );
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
    if ( m.screen() == 2 )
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
    return texts.get( lc, m.textID(), "minutes", "15", "app", appName( lc ) );
  }

  // The service screen: shown when the sign-in cannot go on.

  private void service( IClientSessionGyro clientGyro_, String titleID_, String textID_ )
  {
    String lc = lc( clientGyro_ );
    flow.set( "service/title", texts.get( lc, titleID_ ) );
    flow.set( "service/text", texts.get( lc, textID_, "app", appName( lc ), "support", support( clientGyro_ ),
                                         "minutes", "15" ) );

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

}
