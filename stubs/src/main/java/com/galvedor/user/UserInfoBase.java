// Stand-in for the application platform: the base of user information objects.
package com.galvedor.user;

public class UserInfoBase
{
}
