/*
 * Builds the external-provider part of the sign-in panel as its components are created. When the
 * external sign-in component appears, the wizard caches the session, sign-in handler and provider
 * map. If the map is empty it strips that section, and on desktop it calls the handler's focus
 * step. When the provider container appears, its first radio button and the two labels after it
 * become templates. The wizard swaps them for one button and label per provider, with separators
 * between. The provider handler reads the session and map, which only the first handler sets, so
 * that one must run first.
 */
package com.galvedor.signin.ui;

import com.galvedor.BaseModules;
import com.galvedor.NotFoundException;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.gyro.FocusException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UILabel;
import com.galvedor.prop.ui.UIRadioButton;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.services.IServiceCreator;
import com.galvedor.signin.SignInHandler;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.util.Map;

@UI(ref="SignIn:/panel/wizard")
public class SignInWizard {

	/**
	 * Kept so onCreateProviders can build each provider's localized name.
	 */
	private AppSessionGyro app;
	private SignInHandler signInHandler;
	/**
	 * Each key yields one radio button, in the map's iteration order.
	 */
	private Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> authProvidersMap; 

	@OnUICreate(name="$components/swap/$components/signIn/$components/externalSignIn")
	public void onSignInWithCreated(UICreateEvent e) throws FocusException, NotFoundException {
		app = (AppSessionGyro)e.getAppSessionGyro();
		signInHandler = (SignInHandler)e.getVirtualSpace().getRuntimeClassInstance(SignInHandler.class);

		authProvidersMap = app.getAppFactory().getExternalAuthenticationProviderMap();
		if(authProvidersMap.isEmpty()){
			// No external providers: remove this component and the three before it
			UIComp source = e.getSource();
			PropCnr pc = source.getParent();
			int idx = source.getPropIndex();
			int i = 4;
			// The counter runs 3, 2, 1, 0, so there are four removals, stepping idx down; a source
			// at index 7 removes 7, 6, 5 and 4.
			while(--i >= 0){
				pc.removeProp2(idx--);
			}
		}
		// Only the desktop subclass calls the handler's focus step.
		if(this instanceof DesktopSignInWizard){
			signInHandler.setFocusToUser();
		}
	}

	@OnUICreate(name="$components/swap/$components/extSignIn")
	public void onCreateProviders(UICreateEvent e) throws KStringException{
		FolderURIPropCnr imgCnr = e.getVirtualSpace().getModuleFolder(BaseModules.IMAGE);
		UIContainer uic = (UIContainer)e.getSource();
		UIComps cnr = uic.getCompsCnr();
		// The layout is assumed to be this button, its label at the next index and a separator
		// after that.
		UIRadioButton pcTemplet = (UIRadioButton)cnr.getProp("provider1", UIRadioButton.class);
		int oldIdx = pcTemplet.getPropIndex();
		// The templates are cloned before removal so they outlive their originals.
		pcTemplet = pcTemplet.clone();
		UILabel lcTemplet = ((UILabel)cnr.getProp(oldIdx + 1)).clone();
		UILabel sepTemplet = ((UILabel)cnr.getProp(oldIdx + 2)).clone();
		// The indices go high to low, oldIdx+2, +1, then oldIdx, so each removal leaves lower
		// indices unshifted; with oldIdx 5 it removes 7, 6, 5.
		int i = oldIdx + 3;
		while(--i >= oldIdx){
			cnr.removeProp2(i);
		}
		boolean firstDone = false;
		for(AuthenticationProvider provider : authProvidersMap.keySet()){
			// Separators go only between entries, so three providers add two.
			if(firstDone){
				cnr.addProp2(sepTemplet.clone());
			}
			firstDone = true;
			String s = provider.providerName;
			Atom name = Atom.get(s);
			UIRadioButton rb = pcTemplet.clone();
			// Each clone takes the provider name as its property name, keeping the buttons
			// distinct.
			rb.renameProp2(name);
			// The provider's image is found in the image module folder under the same name.
			rb.setText(new KString(KString.Type.HTML,"<img src='" + imgCnr.getProp(s).getReferencePropName() + "'> &nbsp; " + provider.getLocalizedName(app)));
			cnr.addProp2(rb);
			UILabel lb = lcTemplet.clone();
			// The label is tied to its own button.
			lb.setLabelReference(rb);
			cnr.addProp2(lb);
		}
	}

}
