/*
 * Checks that RememberedAccounts keeps the newest accounts across pages of the same device, and
 * that a declined passkey offer stays snoozed for thirty days. Each test uses its own device name.
 */
package com.galvedor.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.signin.RememberedAccounts.Account;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RememberedAccountsTest
{

	/** A new page on the device: a new app session with a client of that device. */
	private static ClientSessionGyro page(String device)
	{
		// Each call builds a new app session and client for the named device, as a reload of the
		// page would.
		return new ClientSessionGyro(new AppSessionGyro(null, System.out), device, Map.of(), Map.of());
	}


	@Test
	void theNewestFiveAccountsOutliveAReload()
	{
		final RememberedAccounts accounts = RememberedAccounts.load(page("reload"));
		// Trace: six accounts keep user6 to user2, newest first. The case variant then replaces
		// user2 and moves to the front, which gives the five listed below.
		for (int i = 1; i <= 6; i++)
			accounts.remember(new Account("user" + i + "@example.com", "User " + i, "password"));
		// The same identifier in other case replaces the account and makes it the newest.
		accounts.remember(new Account("USER2@example.com", "Two · Deux", "passkey"));
		accounts.save(page("reload"));
		assertEquals(List.of(new Account("USER2@example.com", "Two · Deux", "passkey"),
				new Account("user6@example.com", "User 6", "password"),
				new Account("user5@example.com", "User 5", "password"),
				new Account("user4@example.com", "User 4", "password"),
				new Account("user3@example.com", "User 3", "password")),
				RememberedAccounts.load(page("reload")).list());

		// Clearing and saving empties what the next load finds.
		accounts.clear();
		accounts.save(page("reload"));
		assertTrue(RememberedAccounts.load(page("reload")).isEmpty());
	}


	@Test
	void notNowOfThePasskeyOfferHoldsForThirtyDays()
	{
		final long now = 1_700_000_000_000L;
		// One day in milliseconds is 86,400,000.
		final long day = 24L * 60 * 60 * 1000;
		assertFalse(RememberedAccounts.isOfferSnoozed(page("snooze"), now));
		assertTrue(RememberedAccounts.snoozeOffer(page("snooze"), now));
		// The snooze ends exactly thirty days after now: one millisecond before, it still holds,
		// and at that instant it no longer does.
		assertTrue(RememberedAccounts.isOfferSnoozed(page("snooze"), now + 30 * day - 1));
		assertFalse(RememberedAccounts.isOfferSnoozed(page("snooze"), now + 30 * day));
	}

}
