package com.quarirex.vbaby;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that run against the server stand-in: a Session for each test. */
public abstract class SessionTest {
	Session s;

	@Before
	public void startSession() throws Exception {
		s = new Session();
	}

	@After
	public void closeSession() {
		s.close();
	}
}
