/*
 * Binds the shared sign-in wizard handlers to the desktop panel, where focus moves to the user.
 */
package com.galvedor.signin.ui;

import com.galvedor.api.ui.UI;

@UI(ref="SignIn:/panel/desktop/desktopSignIn")
public class DesktopSignInWizard extends SignInWizard {


	
}
