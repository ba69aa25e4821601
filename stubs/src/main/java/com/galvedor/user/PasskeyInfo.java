// Stand-in for the application platform: a passkey registered to the account.
package com.galvedor.user;

public class PasskeyInfo
{
	public String id;
	public String nickname;
	public long created;
	public long lastUsed;

	public PasskeyInfo(String id, String nickname, long created, long lastUsed)
	{
		this.id = id;
		this.nickname = nickname;
		this.created = created;
		this.lastUsed = lastUsed;
	}
}
