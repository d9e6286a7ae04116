package com.garrolor.g_ignitionmobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrolor.g_ignitionmobile.host.WebPhone;

import org.junit.Test;

import java.security.Permission;
import java.util.List;

import com.google.gson.JsonObject;

import standin.web.WebStandIn;

public class CsUncaughtExceptionHandlerTest extends WebPhone {

	/** The handler ends the process after storing the report; here the end is stopped at System.exit. */
	@SuppressWarnings("removal")
	private static final class NoExit extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("process ends");
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void aCrashIsStoredAndSentOnTheNextStartThenDeleted() throws Exception {
		start();
		// Earlier reports are counted so the new one is found at index before.
		int before = WebStandIn.errorReports().size();
		SecurityManager manager = System.getSecurityManager();
		System.setSecurityManager(new NoExit());
		try {
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("crash for the report");
			});
			worker.start();
			// join returns once the handler has run on the worker thread.
			worker.join();
		} finally {
			System.setSecurityManager(manager);
		}
		assertEquals("1", queryFirst("SELECT COUNT(*) FROM ErrorData"));

		// The next start is a new process: the handler's statics are fresh.
		setStatic(CsUncaughtExceptionHandler.class, "sContext", null);
		start();

		// Sending happens after start returns, so the row count is polled until it drops to zero.
		waitFor(() -> "0".equals(queryFirst("SELECT COUNT(*) FROM ErrorData")));
		List<JsonObject> reports = WebStandIn.errorReports();
		assertEquals(before + 1, reports.size());
		assertTrue(reports.get(before).get("error").getAsString().contains("crash for the report"));
	}
}
