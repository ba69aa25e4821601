// Stand-in for the application platform: a client's environment and its page-side passkey ceremonies, answered by the start's "passkey" command.
package com.galvedor.prop;

import com.galvedor.prop.vs.VSAction;
import com.galvedor.server.gyro.ClientSessionGyro;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class EnvProps extends PropCnr
{
	/** What the client's browser can do with passkeys. */
	public record PasskeyCapabilities(boolean platformAuthenticator, boolean conditionalMediation)
	{
	}

	private record Ceremony(boolean create, String options, Runnable taken, BiConsumer<String, String> answer)
	{
	}

	private final ClientSessionGyro client;
	private final StringMapProp clientEnv = new StringMapProp(Atom.get("client"));
	private final Map<VSAction, Ceremony> armed = new HashMap<>();
	private Ceremony pending;
	private BiConsumer<String, String> autofill;
	private int serial;

	public EnvProps(ClientSessionGyro client, Map<String, String> env)
	{
		super(Atom.get("env"));
		this.client = client;
		env.forEach(clientEnv::setValue);
	}

	public StringMapProp getClientEnv()
	{
		return clientEnv;
	}

	private boolean env(String key, boolean dflt)
	{
		String v = clientEnv.getValue(key);
		return v == null ? dflt : Boolean.parseBoolean(v);
	}

	/** Runs the callback after the current command; returns the request id. */
	public int requestPasskeyCapabilities(Consumer<PasskeyCapabilities> callback)
	{
		PasskeyCapabilities caps = new PasskeyCapabilities(env("platformAuthenticator", true), env("conditionalMediation", true));
		client.getAppSessionGyro().post(() -> callback.accept(caps));
		return ++serial;
	}

	/** Starts the autofill with the options of the supplier; returns its id. */
	public int startPasskeyAutofill(Callable<String> options, BiConsumer<String, String> answer) throws Exception
	{
		String o = options.call();
		autofill = answer;
		client.getAppSessionGyro().print("passkey: autofill waiting (get) options=" + o);
		return ++serial;
	}

	/** The next press of the button starts the ceremony: taken runs before the action's handlers. */
	public void armPasskey(VSAction button, boolean create, String options, Runnable taken, BiConsumer<String, String> answer)
	{
		armed.put(button, new Ceremony(create, options, taken, answer));
	}

	public void runPasskey(boolean create, String options, BiConsumer<String, String> answer)
	{
		begin(new Ceremony(create, options, null, answer));
	}

	public void disarmPasskeys()
	{
		armed.clear();
		pending = null;
		autofill = null;
	}

	private void begin(Ceremony c)
	{
		pending = c;
		client.getAppSessionGyro().print("passkey: waiting " + (c.create() ? "create" : "get") + " options=" + c.options());
	}

	/** Called before the handlers of a pressed action: starts the ceremony armed on it, if any. */
	public void pressed(VSAction button)
	{
		Ceremony c = armed.remove(button);
		if (c == null)
			return;
		if (c.taken() != null)
			c.taken().run();
		begin(c);
	}

	/** The page's answer: a JSON text, or the name of an error; goes to the pending ceremony, else the autofill. */
	public void answer(String text)
	{
		boolean json = text.startsWith("{");
		BiConsumer<String, String> to;
		if (pending != null)
		{
			to = pending.answer();
			pending = null;
		}
		else
		{
			to = autofill;
			autofill = null;
		}
		if (to == null)
			client.getAppSessionGyro().print("passkey: nothing is waiting");
		else
			to.accept(json ? text : null, json ? null : text);
	}
}
