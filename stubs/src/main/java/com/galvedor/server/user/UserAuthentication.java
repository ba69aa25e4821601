// Stand-in for the application platform: the user store (accounts in the users database, passwords as PBKDF2 hashes).
package com.galvedor.server.user;

import com.galvedor.NotFoundException;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class UserAuthentication
{
	private static final UserAuthentication INSTANCE = new UserAuthentication();
	private static final int ITERATIONS = 20000;

	/** The user objects handed out, by id, so that one account has one object. */
	private final Map<Long, AuthenticatedUser> live = new HashMap<>();

	public static UserAuthentication getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Creates the schema and, when there is no user yet, the groups and the administrator of the classpath resource
	 * galvedor/seed/users.properties.
	 */
	public static void seed()
	{
		Properties p = new Properties();
		try (InputStream in = UserAuthentication.class.getClassLoader().getResourceAsStream("galvedor/seed/users.properties"))
		{
			if (in == null)
				throw new IOException("The resource galvedor/seed/users.properties is missing");
			p.load(in);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		DBUtilities.newDatabase();
		try (Connection c = DBUtilities.getPooledConnection())
		{
			for (String g : p.getProperty("groups", "").split(","))
				if (!g.isBlank())
					GroupInfo.createGroup(c, g.trim(), p.getProperty("group." + g.trim()));
			c.commit();
			List<GroupInfo> groups = new ArrayList<>();
			for (String g : p.getProperty("admin.groups", "").split(","))
				if (!g.isBlank())
					groups.add(GroupInfo.getGroup(g.trim(), true));
			BasicUserInfo.createNewUser(c, p.getProperty("admin.name"), hash(p.getProperty("admin.password")),
					Boolean.parseBoolean(p.getProperty("admin.mustChangePassword")), p.getProperty("admin.email"), "en",
					Boolean.parseBoolean(p.getProperty("admin.emailVerified")), p.getProperty("admin.fullName"),
					groups.toArray(new GroupInfo[0]));
			c.commit();
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("The users could not be seeded: " + e.getMessage(), e);
		}
	}

	/** The user of that name or e-mail address; NotFoundException when there is none. */
	public AuthenticatedUser getUser(String name)
	{
		try (Connection c = DBUtilities.getPooledConnection())
		{
			AuthenticatedUser u = find(c, name);
			if (u == null)
				throw new NotFoundException("User not found: " + name);
			return u;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("The users database failed: " + e.getMessage(), e);
		}
	}

	/** The user of that id; NotFoundException when there is none. */
	public AuthenticatedUser getUser(long id)
	{
		try (Connection c = DBUtilities.getPooledConnection())
		{
			AuthenticatedUser u = getUser(c, id);
			if (u == null)
				throw new NotFoundException("User id not found: " + id);
			return u;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("The users database failed: " + e.getMessage(), e);
		}
	}

	/** The user of that id, or null. */
	public AuthenticatedUser getUser(Connection c, long id) throws SQLException
	{
		return handOut(BasicUserInfo.load(c, id));
	}

	/** The user of that name, or null. */
	public AuthenticatedUser getUser(Connection c, String name) throws SQLException
	{
		BasicUserInfo u = BasicUserInfo.find(c, name);
		return u != null && u.userName.equals(name) ? handOut(u) : null;
	}

	/** The user whose name or e-mail address is the identifier, or null. */
	AuthenticatedUser find(Connection c, String identifier) throws SQLException
	{
		return handOut(BasicUserInfo.find(c, identifier == null ? "" : identifier.trim()));
	}

	/** The one object of the account, holding the info just read. */
	private synchronized AuthenticatedUser handOut(BasicUserInfo info)
	{
		if (info == null)
			return null;
		AuthenticatedUser u = live.get(info.id);
		if (u == null || !u.userName.equals(info.userName))
			live.put(info.id, u = new AuthenticatedUser(info));
		else
			u.take(info);
		return u;
	}

	/** Reads the account again after a change and tells the listeners of its object. */
	void changed(Connection c, long id) throws SQLException
	{
		AuthenticatedUser u;
		synchronized (this)
		{
			u = live.get(id);
		}
		BasicUserInfo info = BasicUserInfo.load(c, id);
		if (u != null && info != null)
			u.changed(info);
	}

	synchronized void forget(long id)
	{
		live.remove(id);
	}

	public String createNewPasswordHash(String user, String password)
	{
		return hash(password);
	}

	/** "PBKDF2$iterations$salt$hash", with a random salt. */
	public static String hash(String password)
	{
		byte[] salt = new byte[16];
		Store.RANDOM.nextBytes(salt);
		return "PBKDF2$" + ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt) + "$"
				+ Base64.getEncoder().encodeToString(pbkdf2(password, salt, ITERATIONS));
	}

	/** Whether the password gives the hash. */
	public static boolean matches(String hash, String password)
	{
		String[] parts = hash == null ? new String[0] : hash.split("\\$");
		if (parts.length != 4 || !parts[0].equals("PBKDF2") || password == null)
			return false;
		byte[] expected = Base64.getDecoder().decode(parts[3]);
		return MessageDigest.isEqual(expected, pbkdf2(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1])));
	}

	private static byte[] pbkdf2(String password, byte[] salt, int iterations)
	{
		try
		{
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
