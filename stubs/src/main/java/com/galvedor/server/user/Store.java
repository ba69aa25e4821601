// Stand-in for the application platform: the tables of the sign-in service besides the accounts (tokens, codes, passkeys, devices).
package com.galvedor.server.user;

import com.galvedor.user.PasskeyInfo;
import com.galvedor.user.SignedInDevice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

/** Every method works on the caller's connection; the caller commits. */
class Store
{
	static final SecureRandom RANDOM = new SecureRandom();

	/** A once-usable token: its user, the address it is for (or null) and when it was made. */
	record Token(long userID, String address, long created)
	{
	}

	static String random(int bytes)
	{
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static String sha256(String s)
	{
		try
		{
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... values) throws SQLException
	{
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			if (values[i] == null)
				ps.setNull(i + 1, java.sql.Types.VARCHAR);
			else
				ps.setObject(i + 1, values[i]);
		return ps;
	}

	private static int update(Connection c, String sql, Object... values) throws SQLException
	{
		try (PreparedStatement ps = prepare(c, sql, values))
		{
			return ps.executeUpdate();
		}
	}

	private static long queryLong(Connection c, String sql, Object... values) throws SQLException
	{
		try (PreparedStatement ps = prepare(c, sql, values); ResultSet rs = ps.executeQuery())
		{
			return rs.next() ? rs.getLong(1) : 0;
		}
	}

	// ---- tokens (kind "reset" or "verify"); only their hash is kept ----

	static String newToken(Connection c, String kind, long userID, String address, long ttlMillis) throws SQLException
	{
		String token = random(24);
		long now = System.currentTimeMillis();
		update(c, "INSERT INTO GV_TOKENS (HASH, KIND, USER_ID, ADDRESS, CREATED, EXPIRES) VALUES (?, ?, ?, ?, ?, ?)",
				sha256(token), kind, userID, address, now, now + ttlMillis);
		return token;
	}

	/** The token while it lives: null when it is unknown, of another kind or expired. */
	static Token find(Connection c, String kind, String token) throws SQLException
	{
		if (token == null)
			return null;
		try (PreparedStatement ps = prepare(c, "SELECT USER_ID, ADDRESS, CREATED FROM GV_TOKENS WHERE HASH = ? AND KIND = ? AND EXPIRES > ?",
				sha256(token), kind, System.currentTimeMillis()); ResultSet rs = ps.executeQuery())
		{
			return rs.next() ? new Token(rs.getLong(1), rs.getString(2), rs.getLong(3)) : null;
		}
	}

	/** Uses up the token; what find gives. */
	static Token take(Connection c, String kind, String token) throws SQLException
	{
		Token t = find(c, kind, token);
		if (token != null)
			update(c, "DELETE FROM GV_TOKENS WHERE HASH = ?", sha256(token));
		return t;
	}

	/** The newest live token of the kind for the user, or null. */
	static Token latest(Connection c, String kind, long userID) throws SQLException
	{
		try (PreparedStatement ps = prepare(c, "SELECT USER_ID, ADDRESS, CREATED FROM GV_TOKENS WHERE KIND = ? AND USER_ID = ?"
				+ " AND EXPIRES > ? ORDER BY CREATED DESC", kind, userID, System.currentTimeMillis()); ResultSet rs = ps.executeQuery())
		{
			return rs.next() ? new Token(rs.getLong(1), rs.getString(2), rs.getLong(3)) : null;
		}
	}

	static void dropTokens(Connection c, String kind, long userID) throws SQLException
	{
		update(c, "DELETE FROM GV_TOKENS WHERE KIND = ? AND USER_ID = ?", kind, userID);
	}

	// ---- recovery codes; only their hash is kept ----

	/** Replaces the codes of the user with ten new ones. */
	static String[] newRecoveryCodes(Connection c, long userID) throws SQLException
	{
		dropRecoveryCodes(c, userID);
		String chars = "abcdefghjkmnpqrstuvwxyz23456789";
		String[] codes = new String[10];
		for (int i = 0; i < codes.length; i++)
		{
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < 8; j++)
				sb.append(j == 4 ? "-" : "").append(chars.charAt(RANDOM.nextInt(chars.length())));
			codes[i] = sb.toString();
			update(c, "INSERT INTO GV_RECOVERY (USER_ID, CODE_HASH) VALUES (?, ?)", userID, sha256(normal(codes[i])));
		}
		return codes;
	}

	private static String normal(String code)
	{
		return code.replaceAll("[\\s-]", "").toLowerCase();
	}

	static int recoveryCodesLeft(Connection c, long userID) throws SQLException
	{
		return (int)queryLong(c, "SELECT COUNT(*) FROM GV_RECOVERY WHERE USER_ID = ?", userID);
	}

	/** Uses up the code when it is one of the user's. */
	static boolean useRecoveryCode(Connection c, long userID, String code) throws SQLException
	{
		return update(c, "DELETE FROM GV_RECOVERY WHERE USER_ID = ? AND CODE_HASH = ?", userID, sha256(normal(code))) > 0;
	}

	static int dropRecoveryCodes(Connection c, long userID) throws SQLException
	{
		return update(c, "DELETE FROM GV_RECOVERY WHERE USER_ID = ?", userID);
	}

	// ---- passkeys: the credential id and who it belongs to ----

	static List<PasskeyInfo> passkeys(Connection c, long userID) throws SQLException
	{
		List<PasskeyInfo> list = new ArrayList<>();
		try (PreparedStatement ps = prepare(c, "SELECT ID, NICKNAME, CREATED, LAST_USED FROM GV_PASSKEYS WHERE USER_ID = ? ORDER BY CREATED",
				userID); ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
				list.add(new PasskeyInfo(rs.getString(1), rs.getString(2), rs.getLong(3), rs.getLong(4)));
		}
		return list;
	}

	/** The user the credential is registered to, 0 for none. */
	static long passkeyOwner(Connection c, String id) throws SQLException
	{
		return queryLong(c, "SELECT USER_ID FROM GV_PASSKEYS WHERE ID = ?", id);
	}

	static void addPasskey(Connection c, long userID, String id, String nickname) throws SQLException
	{
		update(c, "INSERT INTO GV_PASSKEYS (ID, USER_ID, NICKNAME, CREATED) VALUES (?, ?, ?, ?)", id, userID, nickname,
				System.currentTimeMillis());
	}

	static void passkeyUsed(Connection c, String id) throws SQLException
	{
		update(c, "UPDATE GV_PASSKEYS SET LAST_USED = ? WHERE ID = ?", System.currentTimeMillis(), id);
	}

	static int renamePasskey(Connection c, long userID, String id, String nickname) throws SQLException
	{
		return update(c, "UPDATE GV_PASSKEYS SET NICKNAME = ? WHERE USER_ID = ? AND ID = ?", nickname, userID, id);
	}

	/** Removes one passkey of the user, or all of them when id is null. */
	static int removePasskeys(Connection c, long userID, String id) throws SQLException
	{
		return id == null ? update(c, "DELETE FROM GV_PASSKEYS WHERE USER_ID = ?", userID)
				: update(c, "DELETE FROM GV_PASSKEYS WHERE USER_ID = ? AND ID = ?", userID, id);
	}

	// ---- devices: one row per user, device and application ----

	/** Records that the user signed in on the device and application now. */
	static void signedIn(Connection c, long userID, String device, String app, String name) throws SQLException
	{
		long now = System.currentTimeMillis();
		if (update(c, "UPDATE GV_DEVICES SET ACTIVE = TRUE, LAST_USED = ?, DEVICE_NAME = ? WHERE USER_ID = ? AND DEVICE_ID = ? AND APP_ID = ?",
				now, name, userID, device, app) == 0)
			update(c, "INSERT INTO GV_DEVICES (USER_ID, DEVICE_ID, APP_ID, DEVICE_NAME, LAST_USED, ACTIVE) VALUES (?, ?, ?, ?, ?, TRUE)",
					userID, device, app, name, now);
	}

	static void setRemember(Connection c, long userID, String device, String app, boolean remember) throws SQLException
	{
		update(c, "UPDATE GV_DEVICES SET REMEMBER = ? WHERE USER_ID = ? AND DEVICE_ID = ? AND APP_ID = ?", remember, userID, device, app);
	}

	static void setMfaUntil(Connection c, long userID, String device, String app, long until) throws SQLException
	{
		update(c, "UPDATE GV_DEVICES SET MFA_UNTIL = ? WHERE USER_ID = ? AND DEVICE_ID = ? AND APP_ID = ?", until, userID, device, app);
	}

	static boolean isMfaTrusted(Connection c, long userID, String device) throws SQLException
	{
		return queryLong(c, "SELECT COUNT(*) FROM GV_DEVICES WHERE USER_ID = ? AND DEVICE_ID = ? AND MFA_UNTIL > ?", userID, device,
				System.currentTimeMillis()) > 0;
	}

	/** The user that stays signed in on the device and application, 0 for none. */
	static long rememberedUser(Connection c, String device, String app) throws SQLException
	{
		return queryLong(c, "SELECT USER_ID FROM GV_DEVICES WHERE DEVICE_ID = ? AND APP_ID = ? AND REMEMBER = TRUE ORDER BY LAST_USED DESC",
				device, app);
	}

	/** The devices the user is signed in on; current is the given device and application. */
	static List<SignedInDevice> devices(Connection c, long userID, String device, String app) throws SQLException
	{
		List<SignedInDevice> list = new ArrayList<>();
		try (PreparedStatement ps = prepare(c, "SELECT DEVICE_ID, DEVICE_NAME, APP_ID, LAST_USED, MFA_UNTIL FROM GV_DEVICES"
				+ " WHERE USER_ID = ? AND ACTIVE = TRUE ORDER BY LAST_USED DESC", userID); ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
				list.add(new SignedInDevice(rs.getString(1), rs.getString(2), rs.getString(3),
						rs.getString(1).equals(device) && rs.getString(3).equals(app), rs.getLong(4), rs.getLong(5)));
		}
		return list;
	}

	/**
	 * Signs the user out of the device and application (all of them when device is null): it is no longer signed in,
	 * kept signed in or trusted for the second step. Returns how many rows had any of these.
	 */
	static int endDevices(Connection c, long userID, String device, String app) throws SQLException
	{
		String where = " WHERE USER_ID = ? AND (ACTIVE = TRUE OR REMEMBER = TRUE OR MFA_UNTIL > 0)";
		return device == null ? update(c, "UPDATE GV_DEVICES SET ACTIVE = FALSE, REMEMBER = FALSE, MFA_UNTIL = 0" + where, userID)
				: update(c, "UPDATE GV_DEVICES SET ACTIVE = FALSE, REMEMBER = FALSE, MFA_UNTIL = 0" + where
						+ " AND DEVICE_ID = ? AND APP_ID = ?", userID, device, app);
	}

	/** The device is signed out; its trust for the second step stays. */
	static void signedOut(Connection c, long userID, String device, String app) throws SQLException
	{
		update(c, "UPDATE GV_DEVICES SET ACTIVE = FALSE, REMEMBER = FALSE WHERE USER_ID = ? AND DEVICE_ID = ? AND APP_ID = ?",
				userID, device, app);
	}
}
