// Stand-in for the application platform: a user account as the users database holds it.
package com.galvedor.server.db;

import com.galvedor.NotFoundException;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.user.UserLocaleString;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BasicUserInfo
{
	/** The columns that update() may set. */
	private static final Set<String> COLUMNS = Set.of("EMAIL", "EMAIL_VERIFIED", "LAST_LOGIN", "LAST_FAIL", "FAIL_COUNT",
			"TOTP_SECRET", "TOTP_LABEL", "TOTP_LAST_STEP", "PASSKEY_FACTOR", "FIRST_FACTOR", "NOTICES", "MUST_CHANGE");

	/** How many earlier passwords are kept for the policy. */
	public static final int HISTORY = 5;

	private static final SecureRandom RANDOM = new SecureRandom();

	public final long id;
	public String userName;
	public String email;
	public long created;
	public String[] langCodes;
	private boolean emailVerified, mustChange, passkeyFactor, notices;
	private String passwordHash, fullName, disabledReason, totpSecret, totpLabel, firstFactor;
	private long pwChanged, lastLogin, lastFail, totpLastStep;
	private int failCount;
	private GroupInfo[] groups;

	private BasicUserInfo(long id)
	{
		this.id = id;
	}

	/** The user of that id, or null. */
	public static BasicUserInfo load(Connection c, long id) throws SQLException
	{
		BasicUserInfo u = new BasicUserInfo(id);
		return u.read(c) ? u : null;
	}

	/** The user whose name is the identifier, else whose e-mail address is (ignoring case), or null. */
	public static BasicUserInfo find(Connection c, String identifier) throws SQLException
	{
		for (String sql : new String[] { "SELECT ID FROM GV_USERS WHERE USER_NAME = ?",
				"SELECT ID FROM GV_USERS WHERE LOWER(EMAIL) = LOWER(?) ORDER BY ID" })
			try (PreparedStatement ps = c.prepareStatement(sql))
			{
				ps.setString(1, identifier);
				try (ResultSet rs = ps.executeQuery())
				{
					if (rs.next())
						return load(c, rs.getLong(1));
				}
			}
		return null;
	}

	private boolean read(Connection c) throws SQLException
	{
		try (PreparedStatement ps = c.prepareStatement("SELECT * FROM GV_USERS WHERE ID = ?"))
		{
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
					return false;
				userName = rs.getString("USER_NAME");
				email = rs.getString("EMAIL");
				emailVerified = rs.getBoolean("EMAIL_VERIFIED");
				passwordHash = rs.getString("PASSWORD_HASH");
				mustChange = rs.getBoolean("MUST_CHANGE");
				String langs = rs.getString("LANGS");
				langCodes = langs == null || langs.isEmpty() ? null : langs.split(",");
				fullName = rs.getString("FULL_NAME");
				created = rs.getLong("CREATED");
				pwChanged = rs.getLong("PW_CHANGED");
				lastLogin = rs.getLong("LAST_LOGIN");
				lastFail = rs.getLong("LAST_FAIL");
				failCount = rs.getInt("FAIL_COUNT");
				disabledReason = rs.getString("DISABLED_REASON");
				totpSecret = rs.getString("TOTP_SECRET");
				totpLabel = rs.getString("TOTP_LABEL");
				totpLastStep = rs.getLong("TOTP_LAST_STEP");
				passkeyFactor = rs.getBoolean("PASSKEY_FACTOR");
				firstFactor = rs.getString("FIRST_FACTOR");
				notices = rs.getBoolean("NOTICES");
			}
		}
		groups = GroupInfo.ofUser(c, id);
		return true;
	}

	public void refreshFromDB(Connection c) throws SQLException
	{
		if (!read(c))
			throw new NotFoundException("User id not found: " + id);
	}

	public static long[] getUserIDs(Connection c) throws SQLException
	{
		List<Long> ids = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement("SELECT ID FROM GV_USERS ORDER BY ID"); ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		return ids.stream().mapToLong(Long::longValue).toArray();
	}

	/** Adds a user in the given groups (null entries are skipped); the caller commits. */
	public static BasicUserInfo createNewUser(Connection c, String userName, String hash, boolean resetPassword, String email,
			String lang, boolean emailVerified, String fullName, GroupInfo[] groups) throws SQLException
	{
		long now = System.currentTimeMillis();
		long id;
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO GV_USERS (USER_NAME, EMAIL, EMAIL_VERIFIED, PASSWORD_HASH,"
				+ " MUST_CHANGE, LANGS, FULL_NAME, CREATED, PW_CHANGED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] { "ID" }))
		{
			ps.setString(1, userName);
			ps.setString(2, email == null || email.isBlank() ? null : email.trim());
			ps.setBoolean(3, emailVerified);
			ps.setString(4, hash == null ? "" : hash);
			ps.setBoolean(5, resetPassword);
			ps.setString(6, lang);
			ps.setString(7, fullName);
			ps.setLong(8, now);
			ps.setLong(9, now);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys())
			{
				rs.next();
				id = rs.getLong(1);
			}
		}
		BasicUserInfo u = new BasicUserInfo(id);
		u.addGroups(c, groups);
		if (hash != null && !hash.isEmpty())
			u.remember(c, hash, now);
		u.read(c);
		return u;
	}

	public UserLocaleString getDisabledReason()
	{
		return disabledReason == null ? null : new UserLocaleString(disabledReason);
	}

	public String getDisabledReasonText()
	{
		return disabledReason;
	}

	/** A null reason enables the user; the caller commits. */
	public void setDisabledReason(Connection c, String reason) throws SQLException
	{
		try (PreparedStatement ps = c.prepareStatement("UPDATE GV_USERS SET DISABLED_REASON = ? WHERE ID = ?"))
		{
			ps.setString(1, reason);
			ps.setLong(2, id);
			ps.executeUpdate();
		}
		disabledReason = reason;
	}

	/** The groups; reload reads them again from the database. */
	public GroupInfo[] getGroups(boolean reload) throws SQLException
	{
		if (reload)
			try (Connection c = DBUtilities.getPooledConnection())
			{
				groups = GroupInfo.ofUser(c, id);
			}
		return groups.clone();
	}

	public void removeGroups(Connection c, GroupInfo[] remove) throws SQLException
	{
		for (GroupInfo g : remove)
			if (g != null)
				try (PreparedStatement ps = c.prepareStatement("DELETE FROM GV_MEMBERS WHERE USER_ID = ? AND GROUP_ID = ?"))
				{
					ps.setLong(1, id);
					ps.setLong(2, g.gid);
					ps.executeUpdate();
				}
		groups = GroupInfo.ofUser(c, id);
	}

	public void addGroups(Connection c, GroupInfo[] add) throws SQLException
	{
		for (GroupInfo g : add)
			if (g != null)
				try (PreparedStatement ps = c.prepareStatement("INSERT INTO GV_MEMBERS (USER_ID, GROUP_ID) SELECT ?, ? FROM GV_GROUPS"
						+ " WHERE ID = ? AND NOT EXISTS (SELECT 1 FROM GV_MEMBERS WHERE USER_ID = ? AND GROUP_ID = ?)"))
				{
					ps.setLong(1, id);
					ps.setLong(2, g.gid);
					ps.setLong(3, g.gid);
					ps.setLong(4, id);
					ps.setLong(5, g.gid);
					ps.executeUpdate();
				}
		groups = GroupInfo.ofUser(c, id);
	}

	public boolean isInGroup(String name)
	{
		for (GroupInfo g : groups)
			if (g.getName().equals(name))
				return true;
		return false;
	}

	/**
	 * Sets a random password that must be changed at the next sign-in, and writes it to outNewPassword. Returns why the
	 * password cannot be reset, or null.
	 */
	public UserLocaleString resetPassword(StringBuilder outNewPassword) throws SQLException
	{
		if (passwordHash.startsWith("EXT:"))
			return new UserLocaleString("The account signs in with an external provider: it has no password to reset");
		String pw = randomPassword();
		try (Connection c = DBUtilities.getPooledConnection())
		{
			if (!read(c))
				throw new NotFoundException("User id not found: " + id);
			setPassword(c, UserAuthentication.hash(pw), true);
			c.commit();
		}
		outNewPassword.append(pw);
		return null;
	}

	/** Sets the password, which must be changed at the next sign-in; the caller commits. */
	public void resetPassword(Connection c, String newPassword) throws SQLException
	{
		setPassword(c, UserAuthentication.hash(newPassword), true);
	}

	/** Sets the password hash and clears the failure count; the caller commits. */
	public void setPassword(Connection c, String hash, boolean mustChangeIt) throws SQLException
	{
		long now = System.currentTimeMillis();
		try (PreparedStatement ps = c.prepareStatement("UPDATE GV_USERS SET PASSWORD_HASH = ?, MUST_CHANGE = ?, PW_CHANGED = ?,"
				+ " FAIL_COUNT = 0 WHERE ID = ?"))
		{
			ps.setString(1, hash);
			ps.setBoolean(2, mustChangeIt);
			ps.setLong(3, now);
			ps.setLong(4, id);
			ps.executeUpdate();
		}
		remember(c, hash, now);
		read(c);
	}

	/** Keeps the hash among the last passwords of the account. */
	private void remember(Connection c, String hash, long now) throws SQLException
	{
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO GV_PASSWORDS (USER_ID, HASH, CHANGED) VALUES (?, ?, ?)"))
		{
			ps.setLong(1, id);
			ps.setString(2, hash);
			ps.setLong(3, now);
			ps.executeUpdate();
		}
		List<String> old = getRecentPasswordHashes(c, Integer.MAX_VALUE);
		for (int i = HISTORY; i < old.size(); i++)
			try (PreparedStatement ps = c.prepareStatement("DELETE FROM GV_PASSWORDS WHERE USER_ID = ? AND HASH = ?"))
			{
				ps.setLong(1, id);
				ps.setString(2, old.get(i));
				ps.executeUpdate();
			}
	}

	/** The hashes of the last passwords, the newest first. */
	public List<String> getRecentPasswordHashes(Connection c, int max) throws SQLException
	{
		List<String> list = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement("SELECT HASH FROM GV_PASSWORDS WHERE USER_ID = ? ORDER BY CHANGED DESC"))
		{
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next() && list.size() < max)
					list.add(rs.getString(1));
			}
		}
		return list;
	}

	/** Sets one of the columns of COLUMNS; the caller commits. */
	public void update(Connection c, String column, Object value) throws SQLException
	{
		if (!COLUMNS.contains(column))
			throw new IllegalArgumentException("Not an account column: " + column);
		try (PreparedStatement ps = c.prepareStatement("UPDATE GV_USERS SET " + column + " = ? WHERE ID = ?"))
		{
			if (value == null)
				ps.setNull(1, ps.getParameterMetaData().getParameterType(1));
			else
				ps.setObject(1, value);
			ps.setLong(2, id);
			ps.executeUpdate();
		}
		read(c);
	}

	/** Deletes the account with everything kept for it; the caller commits. */
	public void delete(Connection c) throws SQLException
	{
		for (String table : new String[] { "GV_MEMBERS", "GV_PASSWORDS", "GV_RECOVERY", "GV_PASSKEYS", "GV_DEVICES", "GV_TOKENS" })
			try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE USER_ID = ?"))
			{
				ps.setLong(1, id);
				ps.executeUpdate();
			}
		try (PreparedStatement ps = c.prepareStatement("DELETE FROM GV_USERS WHERE ID = ?"))
		{
			ps.setLong(1, id);
			ps.executeUpdate();
		}
	}

	/** A random password of 14 letters and digits. */
	public static String randomPassword()
	{
		String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 14; i++)
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		return sb.toString();
	}

	public boolean mustChangePassword()
	{
		return mustChange;
	}

	public String getPasswordHash()
	{
		return passwordHash;
	}

	/** The details of the profile; "IZS-FullName" is the full name. */
	public Map<String, Object> getDetails()
	{
		Map<String, Object> map = new HashMap<>();
		if (fullName != null)
			map.put("IZS-FullName", fullName);
		return map;
	}

	public long getLastLogin()
	{
		return lastLogin;
	}

	public long getLastFail()
	{
		return lastFail;
	}

	public int getFailCount()
	{
		return failCount;
	}

	public boolean isEmailVerified()
	{
		return emailVerified;
	}

	public long getPasswordChanged()
	{
		return pwChanged;
	}

	public String getTotpSecret()
	{
		return totpSecret;
	}

	/** "issuer:account" of the authenticator app entry, or null. */
	public String getTotpLabel()
	{
		return totpLabel;
	}

	public long getTotpLastStep()
	{
		return totpLastStep;
	}

	public boolean isPasskeyFactor()
	{
		return passkeyFactor;
	}

	/** The second factor asked for first, or null. */
	public String getFirstFactor()
	{
		return firstFactor;
	}

	public boolean isNoticesWanted()
	{
		return notices;
	}
}
