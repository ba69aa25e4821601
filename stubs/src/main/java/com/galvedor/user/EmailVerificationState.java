// Stand-in for the application platform: the account's e-mail address and whether it is verified.
package com.galvedor.user;

/** isPending: an address is set and not verified yet. */
public record EmailVerificationState(String email, boolean isVerified, boolean isPending)
{
}
