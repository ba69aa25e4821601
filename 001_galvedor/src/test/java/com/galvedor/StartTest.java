/*
 * Starts a full server through TestStart and checks by typed commands that every admin VS comes up
 * with its account menu, and that a sign-in-only start shows the sign-in start screen.
 */
package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest
{
	@Test
	void bringsUpEveryVSAndReachesTheirHandlers()
	{
		TestStart t = new TestStart(false);
		assertFalse(t.started.contains("error"), t.started);
		for (String vs : new String[] { "applications", "dashboard", "mail", "ports", "settings", "users" })
			assertTrue(t.run("show ServerAdmin:/vs/" + vs).contains("menu/account (action)"), vs);
		String users = t.run("press ServerAdmin:/vs/users/users/refresh", "show ServerAdmin:/vs/users/users");
		assertTrue(users.contains("0: admin | admin@localhost | en | "), users);
	}

	@Test
	void signInAloneShowsItsStartScreenOnTheNextPost()
	{
		TestStart t = new TestStart(true);
		assertTrue(t.started.contains("shown: SignIn:/vs/signin/start"), t.started);
		// An empty identifier prints as "start/identifier = " followed by a line break, and no
		// member may show as hidden.
		String start = t.run("show SignIn:/vs/signin/start");
		assertTrue(start.contains("start/identifier = \n") && !start.contains("[hidden]"), start);
	}
}
