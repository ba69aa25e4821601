/*
 * Builds a radio button, a label and a divider for each configured authentication provider by
 * cloning template components and inserting the copies into a container at consecutive positions.
 * The constructor takes the project name from the virtual space's root parent and uses it in each
 * label's image link.
 */
package com.galvedor.signin;

import com.galvedor.Value;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UILabel;
import com.galvedor.prop.ui.UIRadioButton;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.services.IServiceCreator;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.util.Map;

/**
 * Set up service provider buttons.
 *
 */
public class ProviderCreator {
	
	private final String projectName;
	private final Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> authProviders;
	

	public ProviderCreator(VirtualSpace vs, Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> authProviders) {
		this.projectName = vs.getRootParent().getPropName();
		this.authProviders = authProviders;
	}
	
	/**
	 * Inserts three components per provider, starting at index and incrementing after each. For
	 * example, two providers at index 4 fill positions 4 through 9, in the map's key-set iteration
	 * order.
	 */
	public void createProviders(IClientSessionGyro clientGyro, UIComps container, int index, UIRadioButton radio0, UILabel label0, UILabel divider0) throws PropException, KStringException {
		for (AuthenticationProvider provider: authProviders.keySet()) {
			String name = provider.name();
			UIRadioButton radio = radio0.clone();
			radio.renameProp(Atom.get(name));
			radio.setPropValue("selValue", new Value(provider.name()));
			container.insertProp(radio, index++);
			
			UILabel label = label0.clone();
			label.renameProp(Atom.get(name + "-l"));
			// The image link uses the project name as its scheme and the provider name as the
			// image name.
			label.setText(new KString(KString.Type.HTML, "<img src='" + projectName + "://images/" + name + "'>&nbsp;" + provider.getLocalizedName(clientGyro)));
			container.insertProp(label, index++);
			label.setLabelReference(radio);
			
			UILabel divider = divider0.clone();
			divider.renameProp(Atom.get(name + "-d"));
			container.insertProp(divider, index++);
		}
	}

}
