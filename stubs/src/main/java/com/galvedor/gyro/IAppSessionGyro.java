// Stand-in for the application platform: one running application session.
package com.galvedor.gyro;

import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.text.KString;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.SessionUserIdentifier;

public interface IAppSessionGyro
{
	/** The prop of a reference such as "Module:/vs/name/path", "Module:/text/texts-en" or "Module:/panel/path"; null if none. */
	<T extends GProp<?>> T getRuntimePropFromReference(String ref, boolean mustExist);

	IVSComponent getVirtualizedVSComponent(IVSComponent component);

	void messageBox(IMessageBox.Callback callback, int icon, String title, String text);

	void messageBox(IMessageBox.Callback callback, int icon, String title, String text, String[] buttons);

	void messageBox(IMessageBox.Callback callback, IMessageBox.Icon icon, KString title, KString text, KString[] buttons);

	IUserAuthenticationUI getUserAuthenticationUI();

	SessionUserIdentifier getSessionUserIdentifier();

	IClientSessionGyro[] getClientSessionGyros();

	IAuthenticatedUser getAuthenticatedUser();

	void post(Runnable work);
}
