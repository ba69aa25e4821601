package com.galvedor.signin;

import com.galvedor.ILog;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.PasskeyInfo;
import com.galvedor.user.SignInMethods;
import com.galvedor.user.SignedInDevice;
import com.galvedor.user.SigninResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BiConsumer;

/**
 * The screens and the progress of the sign-in. The screens are the groups of
 * the sign-in's VS, and their members are named "screen/member", e.g.
 * "totp/code". The flow shows the screens, puts the passkey ceremonies behind
 * their buttons, and gives the focus back to the host at the end.
 */
public class SignInFlow
{

	/** The ceremonies of the passkey screen. */
	public enum Ceremony
	{
		/** Signing in with a passkey. */
		SIGN_IN,
		/** A passkey as the second step of a sign-in. */
		SECOND_FACTOR,
		/** The passkey that a pending sign-in requires. */
		PENDING,
		/** Creating the passkey that a pending sign-in requires. */
		ENROL,
		/** A signed-in user adds a passkey. */
		REGISTER,
		/** Creating a passkey as the second factor. */
		FACTOR
	}

	/** Where a sign-in goes next. */
	public enum Next
	{
		/** A second factor is asked for. */
		SECOND_FACTOR,
		/** The password has to be changed. */
		CHANGE_PASSWORD,
		/** A passkey has to be created before the sign-in ends. */
		PASSKEY_SIGNUP,
		/** A passkey has to be used before the sign-in ends. */
		APP_DOWN,
		/** Signed in, nothing is pending. */
		DONE
	}

	/** The screens that offer Cancel: those before anybody is signed in. */
	private static final Set<String> CANCELLABLE = Set.of("start", "classic", "choose", "lang",
			"password", "forgot", "sent", "reset", "resetDone", "resetInvalid", "create", "passkey",
			"totp", "other", "recovery", "protect", "setup");

	/** The timer that runs the delayed work of every flow. */
	private static final Timer TIMER = new Timer("SignIn", true);

	/** The states of a button that has a passkey ceremony behind it. */
	private enum State
	{
		ARMED, TAKEN, ANSWERED
	}

	/** A ceremony put behind a button, and its state. */
	private static final class Arming
	{
		State state = State.ARMED;
	}

	/** The name of the screen shown last, or null when none is shown. */
	public String current;
	/** The identifier typed or picked; the one the password screen signs in with. */
	public String identifier = "";
	/** The identifier of the pending sign-in. */
	public String pendingIdentifier;
	/** The e-mail address of a sign-up that is still pending. */
	public String signUpEmail;
	/** Whether the first step was the password. */
	public boolean byPassword;
	/** Whether the change screen is in forced mode. */
	public boolean mustChange;
	/** The expired password, held for the forced change. */
	public String mustChangeOld;
	/** The screen that the forgotten password returns to: "classic" or "password". */
	public String forgotReturn;
	/** The screen that the language choice returns to. */
	public String langReturn = "start";
	/** The screen that "other ways" returns to. */
	public String otherReturn = "totp";
	/** The screen that a cancelled or finished passkey ceremony returns to. */
	public String passkeyReturn = "start";
	/** The ceremony of the passkey screen. */
	public Ceremony ceremony;
	/** Whether the setup or the factor was opened from the Security page. */
	public boolean fromSecurity;
	/** Whether the setup or the factor was opened from the choice of factors. */
	public boolean fromChoice;
	/** Whether the user asked to set up the app after a recovery code. */
	public boolean appAfterCode;
	/** Whether the setup runs because of appAfterCode. */
	public boolean setupAfterCode;
	/** Whether the codes screen shows regenerated codes. */
	public boolean renewal;
	/** Whether the codes screen follows a passkey made second factor. */
	public boolean passkeyFactor;
	/** Whether "trust this device" was ticked. */
	public boolean trustTicked;
	/** The result of a passed recovery code, held while the warning shows. */
	public SigninResult recoveryResult;
	/** The otpauth URI of the authenticator app enrolment. */
	public String otpauth;
	/** The number of the clock loop that runs; older loops stop. */
	public int clockSerial;
	/** The id of the current passkey autofill, 0 for none. */
	public int autofill;
	/** The passkey capabilities of the client, null until known. */
	public EnvProps.PasskeyCapabilities caps;
	/** Whether the passkey was offered in this flow. */
	public boolean offered;
	/** Whether the entry parameters were read. */
	public boolean entryRead;
	/** Whether the sign-in kept on the device was tried. */
	public boolean resumeTried;
	/** The token of the password reset link. */
	public String resetToken;
	/** The reference of the host's action to run after a reauthentication. */
	public String hostReturn;
	/** The action to run once the reauthentication is confirmed. */
	public Runnable reauthAction;
	/** The signed-in devices as drawn. */
	public List<SignedInDevice> devices = List.of();
	/** The passkeys as drawn. */
	public List<PasskeyInfo> keys = List.of();
	/** The id of the passkey being renamed. */
	public String renaming;

	// The sign-in's VS and its app session.
	private final VirtualSpace vs;
	private final AppSessionGyro appGyro;
	// The ceremonies put behind buttons, by pane name, and the environment they run in.
	private final Map<String, Arming> armings = new HashMap<>();
	private EnvProps environment;
	// Where the sign-in was entered from.
	private boolean assist;
	private IVSComponent hostFocus;
	private String returnRef;


	/**
	 * This makes the flow of the sign-in's VS.
	 *
	 * @param vs The sign-in's VS.
	 * @param appGyro Its app session.
	 */
	public SignInFlow(VirtualSpace vs, AppSessionGyro appGyro)
	{
		this.vs = vs;
		this.appGyro = appGyro;
	}


	/**
	 * This tells where a sign-in goes next from its result.
	 *
	 * @param info The information of the sign-in.
	 */
	public static Next route(IUserAuthenticationInfo info)
	{
		return route(info.getSigninResult());
	}


	/**
	 * This tells where a sign-in goes next from its result: the second factor,
	 * the password change, the passkey to create or to use, or done.
	 *
	 * @param rc The result of the sign-in.
	 */
	public static Next route(SigninResult rc)
	{
		if (rc == SigninResult.SUCCESS_SECOND_FACTOR_REQUIRED)
			return Next.SECOND_FACTOR;
		if (rc == SigninResult.SUCCESS_PASSKEY_ENROLMENT_REQUIRED)
			return Next.PASSKEY_SIGNUP;
		if (rc == SigninResult.SUCCESS_PASSKEY_REQUIRED)
			return Next.APP_DOWN;
		return rc != null && rc.mustChangePassword() ? Next.CHANGE_PASSWORD : Next.DONE;
	}


	/**
	 * This tells the screen of the second step of a pending sign-in: the first
	 * passkey or app in the order of the methods, else "recovery" while codes
	 * are left, where the app can be set up after the code, else "protect" to
	 * set up a second factor.
	 *
	 * @param methods The methods of the pending sign-in.
	 */
	public static String secondStep(SignInMethods methods)
	{
		for (var method : methods.methods())
			if ("passkey".equals(method.kind()) || "totp".equals(method.kind()))
				return method.kind();
		return methods.recoveryCodesLeft() > 0 ? "recovery" : "protect";
	}


	/**
	 * This tells whether a passkey is offered after a sign-in: after the
	 * password, on a device with a platform authenticator where passkeys can be
	 * used, to an account with none, unless "Not now" still holds.
	 */
	public static boolean offersPasskey(boolean byPassword, boolean platform, boolean available,
			boolean has, boolean snoozed)
	{
		return byPassword && platform && available && !has && !snoozed;
	}


	/**
	 * The screen container that holds a trigger: its nearest container.
	 *
	 * @param trigger The component that triggered, or null.
	 * @return The container, or null when there is none.
	 */
	public static UIContainer containerOf(UIComp trigger)
	{
		for (PropCnr prop = trigger == null ? null : trigger.getParent(); prop != null; prop = prop
				.getParent())
			if (prop instanceof UIContainer container)
				return container;
		return null;
	}


	/**
	 * This tells whether "Stay signed in?" is asked: not in the native run app,
	 * only when the server lets users stay, and only when no answer is kept.
	 */
	public static boolean asksToStaySignedIn(boolean runApp, boolean server, Boolean answer)
	{
		return !runApp && server && answer == null;
	}


	/**
	 * This tells whether the account must still verify its e-mail address.
	 *
	 * @param methods The sign-in methods of the account, or null.
	 */
	public static boolean asksToVerifyEmail(SignInMethods methods)
	{
		return methods != null && methods.mustVerifyEmail();
	}


	/**
	 * This shows a screen in place of the one shown before, and focuses its
	 * member, or the screen itself when the member is null. The passkey
	 * ceremonies put behind buttons stay.
	 *
	 * @param clientGyro The client session.
	 * @param screen The name of the screen.
	 * @param focus The member to focus, or null.
	 * @param history Whether the step may be gone back to; the sign-in itself
	 *        goes back through its own buttons only.
	 */
	public void show(IClientSessionGyro clientGyro, String screen, String focus, boolean history)
	{
		if (current != null && !current.equals(screen))
			visible(current, false);
		visible(screen, true);
		current = screen;
		final GProp<?> target = focus == null ? null : component(screen + "/" + focus);
		if (target instanceof VSComponent member)
			member.requestFocus();
		else if (component(screen) instanceof VSComponent group)
			group.requestFocus();
	}


	/**
	 * This sets the text of a field; null shows as empty. A check box takes
	 * "true" or "false".
	 *
	 * @param pane The name "screen/member".
	 * @param value The text, or null.
	 */
	public void set(String pane, String value)
	{
		if (!(component(pane) instanceof VSField field))
		{
			ILog.WARNING(getClass(), "SignIn has no field " + pane + " to set");
			return;
		}
		try
		{
			if (isBoolean(field))
				field.set_Boolean("true".equals(value));
			else
				field.set_String(value);
		}
		catch (ValueConversionException vce)
		{
			ILog.WARNING(getClass(), "SignIn could not set the field " + pane, vce);
		}
	}


	/**
	 * The text of a field, never null; a check box gives "true" or "false".
	 *
	 * @param pane The name "screen/member".
	 */
	public String get(String pane)
	{
		if (!(component(pane) instanceof VSField field))
			return "";
		if (isBoolean(field))
			return Boolean.toString(Boolean.TRUE.equals(field.get_Boolean()));
		final String value = field.get_String();
		return value == null ? "" : value;
	}


	/** This shows or hides a field, an action or a screen. */
	public void visible(String pane, boolean on)
	{
		if (component(pane) instanceof VSComponent component)
			component.setVisible(on);
	}


	/** This enables or disables a field or an action. */
	public void enabled(String pane, boolean on)
	{
		if (component(pane) instanceof VSComponent component)
			component.setEnabled(on);
	}


	/**
	 * This keeps a field in the form without showing it, such as the
	 * identifier next to a password that password managers pair it with. Its
	 * text is still set and read.
	 */
	public void hidden(String pane)
	{
		visible(pane, false);
	}


	/**
	 * This shows an image in a member of a screen; null clears it.
	 *
	 * @param clientGyro The client session.
	 * @param screen The name of the screen.
	 * @param name The name of the member.
	 * @param image The image, or null.
	 */
	public void image(IClientSessionGyro clientGyro, String screen, String name, IImageTarget image)
	{
		if (component(screen + "/" + name) instanceof VSField field)
			field.setImage(image);
	}


	/**
	 * This puts a passkey ceremony behind a button: it runs in the page when
	 * the button is pressed. On the passkey screen it starts at once, unless
	 * the screen shows the outcome of the last try; the button then retries.
	 * Arming a button again replaces its ceremony. The answer is given once,
	 * as (json, null) or (null, error name), unless the ceremony was dropped.
	 *
	 * @param clientGyro The client session.
	 * @param screen The name of the screen.
	 * @param name The name of the button.
	 * @param create Whether a passkey is created, else one is used.
	 * @param options The options of the ceremony.
	 * @param answer Gets the answer.
	 */
	public void arm(IClientSessionGyro clientGyro, String screen, String name, boolean create,
			String options, BiConsumer<String, String> answer)
	{
		final String pane = screen + "/" + name;
		final EnvProps env = clientGyro == null ? null : clientGyro.getEnvironment();
		if (env == null || !(component(pane) instanceof VSAction button))
		{
			ILog.WARNING(getClass(), "SignIn cannot put a passkey ceremony behind " + pane);
			return;
		}
		final Arming arming = new Arming();
		armings.put(pane, arming);
		environment = env;
		final BiConsumer<String, String> once = (json, error) ->
		{
			// An answer of a ceremony that was dropped or replaced reaches nobody.
			if (armings.get(pane) != arming || arming.state == State.ANSWERED)
				return;
			arming.state = State.ANSWERED;
			answer.accept(json, error);
		};
		if ("passkey".equals(screen) && get("passkey/message").isEmpty())
		{
			arming.state = State.TAKEN;
			env.runPasskey(create, options, once);
		}
		else
			env.armPasskey(button, create, options, () ->
			{
				if (armings.get(pane) == arming)
					arming.state = State.TAKEN;
			}, once);
	}


	/**
	 * This tells whether the ceremony behind the button was taken by the page
	 * and still waits for its answer.
	 */
	public boolean take(String screen, String name)
	{
		final Arming arming = armings.get(screen + "/" + name);
		return arming != null && arming.state == State.TAKEN;
	}


	/** This tells whether the ceremony behind the button gave its answer. */
	public boolean wasAnswered(String screen, String name)
	{
		final Arming arming = armings.get(screen + "/" + name);
		return arming != null && arming.state == State.ANSWERED;
	}


	/**
	 * This drops every passkey ceremony and the autofill: answers that still
	 * arrive for them reach nobody.
	 */
	public void drop()
	{
		armings.clear();
		autofill = 0;
		if (environment != null)
			environment.disarmPasskeys();
	}


	/**
	 * This runs work once, after a delay, in the app session, unless the
	 * session has ended by then.
	 *
	 * @param clientGyro The client session.
	 * @param delayMillis The delay, in milliseconds.
	 * @param work The work.
	 */
	public void later(IClientSessionGyro clientGyro, long delayMillis, Runnable work)
	{
		TIMER.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				if (!appGyro.isDisposed())
					appGyro.post(() ->
					{
						if (!appGyro.isDisposed())
							work.run();
					});
			}
		}, delayMillis);
	}


	/**
	 * This records where the sign-in was entered from.
	 *
	 * @param assist Whether it was entered on demand from another module,
	 *        else as the application's entry gate.
	 * @param hostComponentRef The reference of the host's focused component.
	 * @param hostFocus The host's VS focus, or null.
	 * @param returnRef The reference of the host's component to return to, or "".
	 */
	public void hostEntered(boolean assist, String hostComponentRef, IVSComponent hostFocus,
			String returnRef)
	{
		this.assist = assist;
		this.hostFocus = hostFocus;
		this.returnRef = returnRef;
	}


	/**
	 * This ends the sign-in and gives the focus back: to the host's return
	 * reference when one was given, else to the host's VS focus. A focus that
	 * lies in the sign-in itself is no host: the application goes on from
	 * where it stands.
	 *
	 * @param clientGyro The client session.
	 */
	public void handOver(IClientSessionGyro clientGyro)
	{
		leave(clientGyro);
		IVSComponent target = null;
		if (returnRef != null && !returnRef.isEmpty() && appGyro.getRuntimePropFromReference(returnRef,
				false) instanceof IVSComponent component)
			target = appGyro.getVirtualizedVSComponent(component);
		else if (hostFocus != null && !hostFocus.getReferencePropName().startsWith(vs
				.getReferencePropName() + "/"))
			target = hostFocus;
		if (target instanceof VSComponent focus)
			focus.requestFocus();
		else
			ILog.INFO(getClass(), "SignIn hands over with no host component to focus");
	}


	/**
	 * This ends the sign-in with nobody signed in by it, and gives the focus
	 * back as handOver does.
	 */
	public void cancel(IClientSessionGyro clientGyro)
	{
		handOver(clientGyro);
	}


	/**
	 * This leaves the sign-in without moving the focus: its screen is hidden
	 * and its ceremonies are dropped.
	 */
	public void leave(IClientSessionGyro clientGyro)
	{
		if (current != null)
			visible(current, false);
		current = null;
		drop();
	}


	/**
	 * This tells whether a screen offers Cancel: the screens before anybody is
	 * signed in, when the sign-in was entered on demand, since the entry gate
	 * has no host to return to.
	 *
	 * @param screen The name of the screen, or null.
	 */
	public boolean cancellable(String screen)
	{
		return assist && screen != null && CANCELLABLE.contains(screen);
	}


	/** The component of a pane name "screen/member" or of a screen, or null. */
	private GProp<?> component(String pane)
	{
		GProp<?> prop = vs;
		for (String name : pane.split("/"))
			prop = prop instanceof PropCnr cnr ? cnr.getProp(name) : null;
		return prop;
	}


	/** This tells whether a field holds a check box's true or false. */
	private static boolean isBoolean(VSField field)
	{
		return field.getValueType() == Boolean.class;
	}

}
