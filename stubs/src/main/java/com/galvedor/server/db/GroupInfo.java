// Stand-in for the application platform: a group of users, from the users database.
package com.galvedor.server.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupInfo
{
	/** The groups read last, by name. */
	private static final Map<String, GroupInfo> CACHE = new LinkedHashMap<>();

	public final long gid;
	private final String name;
	private final String description;

	GroupInfo(long gid, String name, String description)
	{
		this.gid = gid;
		this.name = name;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	/** All groups by name; reload reads them again from the database, else the groups read last are used. */
	public static synchronized GroupInfo[] getAllGroups(boolean reload) throws SQLException
	{
		if (reload || CACHE.isEmpty())
		{
			try (Connection c = DBUtilities.getPooledConnection();
					PreparedStatement ps = c.prepareStatement("SELECT ID, NAME, DESCRIPTION FROM GV_GROUPS ORDER BY NAME");
					ResultSet rs = ps.executeQuery())
			{
				CACHE.clear();
				while (rs.next())
					CACHE.put(rs.getString(2), new GroupInfo(rs.getLong(1), rs.getString(2), rs.getString(3)));
			}
		}
		return CACHE.values().toArray(new GroupInfo[0]);
	}

	/** The group of that name, or null. */
	public static synchronized GroupInfo getGroup(String name, boolean reload) throws SQLException
	{
		if (reload || !CACHE.containsKey(name))
			getAllGroups(true);
		return CACHE.get(name);
	}

	/** Adds a group; the caller commits. */
	public static void createGroup(Connection c, String name, String description) throws SQLException
	{
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO GV_GROUPS (NAME, DESCRIPTION) VALUES (?, ?)"))
		{
			ps.setString(1, name);
			ps.setString(2, description);
			ps.executeUpdate();
		}
		synchronized (GroupInfo.class)
		{
			CACHE.clear();
		}
	}

	/** The groups of a user, by name. */
	static GroupInfo[] ofUser(Connection c, long userID) throws SQLException
	{
		List<GroupInfo> list = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement("SELECT G.ID, G.NAME, G.DESCRIPTION FROM GV_GROUPS G"
				+ " JOIN GV_MEMBERS M ON M.GROUP_ID = G.ID WHERE M.USER_ID = ? ORDER BY G.NAME"))
		{
			ps.setLong(1, userID);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					list.add(new GroupInfo(rs.getLong(1), rs.getString(2), rs.getString(3)));
			}
		}
		return list.toArray(new GroupInfo[0]);
	}
}
