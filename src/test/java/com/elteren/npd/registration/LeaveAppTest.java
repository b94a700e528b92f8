/*
 * Checks the close-app alert that back raises on the registration screen: Cancel dismisses it and
 * keeps the screen, while Ok finishes the screen, kills the process and exits with status 1.
 * pressEndingTheApp installs a SecurityManager that records the exit status and throws, so the
 * test JVM outlives the app's System.exit. It then restores the previous manager.
 */
package com.elteren.npd.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Process;

import com.elteren.npd.AppRun;
import com.elteren.npd.activities.EditRegistrationNewActivity;

import java.security.Permission;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** The back key on a setup screen: the close-app alert. */
@RunWith(RobolectricTestRunner.class)
public class LeaveAppTest {

	/** Presses the alert's button; the app's System.exit is caught so the test JVM lives on. Returns the exit status. */
	private static int pressEndingTheApp(int which) {
		// A one-element array lets the anonymous manager write the status; it stays -1 if no exit
		// is attempted.
		final int[] status = { -1 };
		SecurityManager before = System.getSecurityManager();
		try {
			System.setSecurityManager(new SecurityManager() {
				// Every other permission is allowed, so nothing else is refused, including putting
				// the previous manager back.
				@Override
				public void checkPermission(Permission perm) {
				}

				@Override
				public void checkExit(int code) {
					status[0] = code;
					// The status is recorded before throwing, and the throw is what stops the
					// exit.
					throw new SecurityException("exit " + code);
				}
			});
		} catch (UnsupportedOperationException e) {
			// A JVM that refuses to install a SecurityManager throws
			// UnsupportedOperationException; the test is then skipped rather than failed.
			Assume.assumeNoException("this JVM cannot stop an exit", e);
		}
		try {
			Steps.press(which);
		} finally {
			// Restored in finally, so later code runs under the previous manager even if the press
			// throws.
			System.setSecurityManager(before);
		}
		return status[0];
	}

	@Test
	public void backOnTheSetupAsksBeforeClosingTheApp() throws Exception {
		// No user is registered, so the launcher opens the registration screen.
		AppRun.standIns();
		Activity registration = AppRun.launch();
		assertTrue(registration instanceof EditRegistrationNewActivity);

		registration.onBackPressed();
		assertEquals("Do you want to close the application ?", Steps.alertText());
		assertEquals("Cancel", Steps.alertButton(Steps.CANCEL));
		Steps.press(Steps.CANCEL);
		assertNull(Steps.alert());
		assertFalse(registration.isFinishing());

		registration.onBackPressed();
		assertEquals("Ok", Steps.alertButton(Steps.OK));
		// Status 1 is the code the app's Ok handler passes to System.exit.
		assertEquals(1, pressEndingTheApp(Steps.OK));
		assertTrue(registration.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
