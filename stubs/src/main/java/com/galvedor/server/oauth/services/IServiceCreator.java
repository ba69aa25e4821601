// Stand-in for the application platform: makes the service of an external sign-in provider (none is rebuilt).
package com.galvedor.server.oauth.services;

import com.galvedor.server.oauth.AbstractOAuthService;

public interface IServiceCreator<T extends AbstractOAuthService>
{
}
