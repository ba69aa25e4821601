// Stand-in for the application platform: the answers of a licence validation.
package com.galvedor.license;

public enum ValidateReply
{
	NOT_REGISTERED, VALID_TRIAL, VALID, DEACTIVATED, REVOKED, EXPIRED, NOT_VERIFIABLE
}
