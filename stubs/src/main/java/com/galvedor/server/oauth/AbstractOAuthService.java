// Stand-in for the application platform: the base of an external sign-in service (none is rebuilt).
package com.galvedor.server.oauth;

public abstract class AbstractOAuthService
{
}
