// Stand-in for the application platform: connections to the users database, an embedded in-memory Apache Derby.
package com.galvedor.server.db;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtilities
{
	/** Derby's log goes here rather than to a derby.log file in the working directory. */
	public static final OutputStream DERBY_LOG = OutputStream.nullOutputStream();

	/** Each server start has a database of its own, so a start in the same process begins from the seed. */
	private static int serial;
	private static String url = "jdbc:derby:memory:galvedor0;create=true";

	private static final String[] SCHEMA = {
		"CREATE TABLE GV_USERS (ID BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, USER_NAME VARCHAR(254) NOT NULL UNIQUE,"
			+ " EMAIL VARCHAR(254), EMAIL_VERIFIED BOOLEAN NOT NULL DEFAULT FALSE, PASSWORD_HASH VARCHAR(300) NOT NULL,"
			+ " MUST_CHANGE BOOLEAN NOT NULL DEFAULT FALSE, LANGS VARCHAR(100), FULL_NAME VARCHAR(254), CREATED BIGINT NOT NULL,"
			+ " PW_CHANGED BIGINT NOT NULL DEFAULT 0, LAST_LOGIN BIGINT NOT NULL DEFAULT 0, LAST_FAIL BIGINT NOT NULL DEFAULT 0,"
			+ " FAIL_COUNT INT NOT NULL DEFAULT 0, DISABLED_REASON VARCHAR(1000), TOTP_SECRET VARCHAR(64), TOTP_LABEL VARCHAR(600),"
			+ " TOTP_LAST_STEP BIGINT NOT NULL DEFAULT 0, PASSKEY_FACTOR BOOLEAN NOT NULL DEFAULT FALSE, FIRST_FACTOR VARCHAR(16),"
			+ " NOTICES BOOLEAN NOT NULL DEFAULT TRUE)",
		"CREATE TABLE GV_GROUPS (ID BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, NAME VARCHAR(128) NOT NULL UNIQUE, DESCRIPTION VARCHAR(1000))",
		"CREATE TABLE GV_MEMBERS (USER_ID BIGINT NOT NULL, GROUP_ID BIGINT NOT NULL, PRIMARY KEY (USER_ID, GROUP_ID))",
		"CREATE TABLE GV_PASSWORDS (USER_ID BIGINT NOT NULL, HASH VARCHAR(300) NOT NULL, CHANGED BIGINT NOT NULL)",
		"CREATE TABLE GV_RECOVERY (USER_ID BIGINT NOT NULL, CODE_HASH VARCHAR(64) NOT NULL)",
		"CREATE TABLE GV_PASSKEYS (ID VARCHAR(512) NOT NULL PRIMARY KEY, USER_ID BIGINT NOT NULL, NICKNAME VARCHAR(254),"
			+ " CREATED BIGINT NOT NULL, LAST_USED BIGINT NOT NULL DEFAULT 0)",
		"CREATE TABLE GV_DEVICES (USER_ID BIGINT NOT NULL, DEVICE_ID VARCHAR(200) NOT NULL, APP_ID VARCHAR(200) NOT NULL,"
			+ " DEVICE_NAME VARCHAR(254), LAST_USED BIGINT NOT NULL, MFA_UNTIL BIGINT NOT NULL DEFAULT 0,"
			+ " REMEMBER BOOLEAN NOT NULL DEFAULT FALSE, ACTIVE BOOLEAN NOT NULL DEFAULT FALSE, PRIMARY KEY (USER_ID, DEVICE_ID, APP_ID))",
		"CREATE TABLE GV_TOKENS (HASH VARCHAR(64) NOT NULL PRIMARY KEY, KIND VARCHAR(16) NOT NULL, USER_ID BIGINT NOT NULL,"
			+ " ADDRESS VARCHAR(254), CREATED BIGINT NOT NULL, EXPIRES BIGINT NOT NULL)",
	};

	private static boolean created;

	/** Starts an empty database for a new server start; the schema is made on the next connection. */
	public static synchronized void newDatabase()
	{
		url = "jdbc:derby:memory:galvedor" + ++serial + ";create=true";
		created = false;
	}

	/**
	 * A connection with auto-commit off: callers commit. Closing it rolls back what was not committed, as a pool does
	 * when a connection comes back. The schema is created on the first call.
	 */
	public static Connection getPooledConnection() throws SQLException
	{
		System.setProperty("derby.stream.error.field", DBUtilities.class.getName() + ".DERBY_LOG");
		Connection c = DriverManager.getConnection(url);
		c.setAutoCommit(false);
		synchronized (DBUtilities.class)
		{
			if (!created)
			{
				try (Statement st = c.createStatement())
				{
					for (String sql : SCHEMA)
						st.executeUpdate(sql);
				}
				catch (SQLException e)
				{
					// X0Y32: the tables exist already (another class loader made them)
					if (!"X0Y32".equals(e.getSQLState()))
						throw e;
				}
				c.commit();
				created = true;
			}
		}
		return (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
			(proxy, method, args) ->
			{
				if (method.getName().equals("close") && !c.isClosed())
					c.rollback();
				try
				{
					return method.invoke(c, args);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
			});
	}
}
