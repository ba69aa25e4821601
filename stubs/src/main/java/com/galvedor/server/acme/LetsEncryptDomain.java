// Stand-in for the application platform: a domain named for certificates; no certificate is ever requested.
package com.galvedor.server.acme;

public class LetsEncryptDomain
{
	private final String domain;

	public LetsEncryptDomain(String domain)
	{
		this.domain = domain;
	}

	public String getDomain()
	{
		return domain;
	}
}
