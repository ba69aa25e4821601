package com.galvedor.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.signin.SignInFlow.Next;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.SignInMethods;
import com.galvedor.user.SignInMethods.Method;
import com.galvedor.user.SigninResult;

import java.util.List;

import org.junit.jupiter.api.Test;

class SignInFlowTest
{

	@Test
	void aResultRoutesToItsStepInTheOrderTheHandlerSwitchesOn()
	{
		assertEquals(0, SignInFlow.route(SigninResult.SUCCESS_SECOND_FACTOR_REQUIRED).ordinal());
		assertEquals(1, SignInFlow.route(SigninResult.SUCCESS_CHANGE_PASSWORD).ordinal());
		// Both passkey pendings lead to the passkey screen, as cases 2 and 3.
		assertEquals(2, SignInFlow.route(SigninResult.SUCCESS_PASSKEY_ENROLMENT_REQUIRED).ordinal());
		assertEquals(3, SignInFlow.route(SigninResult.SUCCESS_PASSKEY_REQUIRED).ordinal());
		assertEquals(Next.DONE, SignInFlow.route(SigninResult.SUCCESS));
		// A sign-in routes by its result.
		assertEquals(Next.APP_DOWN, SignInFlow.route(new IUserAuthenticationInfo()
		{
			@Override
			public SigninResult getSigninResult()
			{
				return SigninResult.SUCCESS_PASSKEY_REQUIRED;
			}

			@Override
			public IAuthenticatedUser getAuthenticatedUser()
			{
				return null;
			}
		}));
	}


	@Test
	void theSecondStepFollowsTheMethodsOfThePendingSignIn()
	{
		// No second factor: a recovery code while one is left, else a factor is set up first.
		assertEquals("recovery", SignInFlow.secondStep(methods(2, "recovery")));
		assertEquals("protect", SignInFlow.secondStep(methods(0)));
		// The factor asked for first comes first in the methods.
		assertEquals("totp", SignInFlow.secondStep(methods(3, "totp", "passkey", "recovery")));
		assertEquals("passkey", SignInFlow.secondStep(methods(3, "passkey", "totp", "recovery")));
	}


	@Test
	void aPasskeyIsOfferedOnlyWhenEveryConditionHolds()
	{
		assertTrue(SignInFlow.offersPasskey(true, true, true, false, false));
		assertFalse(SignInFlow.offersPasskey(false, true, true, false, false));
		assertFalse(SignInFlow.offersPasskey(true, true, true, true, false));
		assertFalse(SignInFlow.offersPasskey(true, true, true, false, true));
	}


	@Test
	void staySignedInIsAskedOnceWhereTheServerAllowsIt()
	{
		assertTrue(SignInFlow.asksToStaySignedIn(false, true, null));
		assertFalse(SignInFlow.asksToStaySignedIn(false, true, Boolean.FALSE));
		assertFalse(SignInFlow.asksToStaySignedIn(false, false, null));
		assertFalse(SignInFlow.asksToStaySignedIn(true, true, null));
	}


	/** The methods of a pending sign-in, in the order asked for. */
	private static SignInMethods methods(int codesLeft, String... kinds)
	{
		return new SignInMethods(true, List.of(kinds).stream().map(Method::new).toList(), null, codesLeft,
				0, false);
	}

}
