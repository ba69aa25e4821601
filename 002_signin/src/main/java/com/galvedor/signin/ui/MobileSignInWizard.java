/*
 * Binds the shared sign-in wizard handlers to the mobile panel, without the desktop focus step.
 */
package com.galvedor.signin.ui;

import com.galvedor.api.ui.UI;

@UI(ref="SignIn:/panel/mobile/mobileSignIn")
public class MobileSignInWizard extends SignInWizard{

}
