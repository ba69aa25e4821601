// Stand-in for the application platform: a signed-in user.
package com.galvedor.user;

public interface IAuthenticatedUser
{
}
