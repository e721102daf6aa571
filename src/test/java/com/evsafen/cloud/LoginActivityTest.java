/*
 * Drives LoginActivity against the local service, mostly through the app's launcher. It covers
 * finding the server, accepting and refusing credentials, timeouts, remembering the password and
 * the help button. Two tests put a bare ServerSocket in the service's place. It accepts a
 * connection but never answers, which keeps a request open for exactly as long as the test wants.
 */
package com.evsafen.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void launcherStartsLoginScreenAndFindsCloudServer() {
		LoginActivity login = launch();
		assertTrue(login.getApplicationContext() instanceof CRApp);
		assertNotNull(login.findViewById(R.id.chkRememberPassword));
		assertNotNull(login.findViewById(R.id.btnHelp));
		// The address found is the service's own, which the app reaches only through the proxy set
		// in startCloud.
		assertEquals("localhost:" + cloud.port(), app.userModel.getHostAddr());
	}

	@Test
	public void loginWhileServerLookupPendsAsksToRetryThenReportsUnreachableServer() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			// Sends the app's requests to a socket that accepts connections but never answers, so
			// the host lookup stays pending.
			System.setProperty("http.proxyPort", "" + silent.getLocalPort());
			LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
			// accept blocks until the lookup has connected, so the click below surely happens
			// while the lookup is still pending.
			Socket lookup = silent.accept();
			login.findViewById(R.id.btnLogin).performClick();
			assertEquals("Looking for Acme Server, please try again.", ShadowToast.getTextOfLatestToast());
			// Closing the connection ends the lookup with an error, which must then show the
			// unreachable-server toast.
			lookup.close();
		}
		await("the error", () -> "Error Reaching Acme Server.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loginWithRightPasswordWelcomesAndOpensSiteList() {
		SiteListActivity sites = logIn("demo", "rain123");
		assertEquals("Welcome demo!", ShadowToast.getTextOfLatestToast());
		assertEquals("5b1f0c2e-7a44-4d1a-9e3b-2f6c8d0a1b27", app.userModel.getGuid());
		assertNotNull(sites);
	}

	@Test
	public void wrongPasswordOrEmptyUserNameIsRefused() {
		LoginActivity login = launch();
		for (String[] attempt : new String[][] { { "demo", "wrong" }, { "", "rain123" } }) {
			// Clearing the toasts makes the await below wait for this attempt's answer instead of
			// seeing the previous one.
			ShadowToast.reset();
			submit(login, attempt[0], attempt[1]);
			await("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("Invalid User Name or Password.", ShadowToast.getTextOfLatestToast());
			// After a refusal the button is enabled again so the user can retry.
			assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
		}
	}

	@Test
	public void timeOutOfAnEarlierLoginLeavesTheRetryWaiting() throws Exception {
		LoginActivity login = launch();
		long first = System.currentTimeMillis();
		submit(login, "demo", "wrong");
		await("the answer", () -> "Invalid User Name or Password.".equals(ShadowToast.getTextOfLatestToast()));
		try (ServerSocket silent = new ServerSocket(0)) {
			// accept gives up after 10 s, failing the test if the retry never connects.
			silent.setSoTimeout(10000);
			// Points the model straight at the silent socket, so the retry hangs instead of
			// reaching the service.
			app.userModel.setHostAddr("localhost:" + silent.getLocalPort());
			// Starting the retry 4 s after the first login puts its 25 s deadline near first+29 s,
			// well after the first one's deadline at first+25 s.
			idleUntil(first + 4000);
			submit(login, "demo", "rain123");
			try (Socket retry = silent.accept()) {
				// the first login's 25 s are up, the retry's are not
				idleUntil(first + 27000);
				// A disabled button here means the first login's timeout did not end the retry's
				// wait.
				assertFalse(login.findViewById(R.id.btnLogin).isEnabled());
			}
		}
		// Leaving the try closes both sockets, so the retry fails and the button comes back.
		await("the retry's answer", () -> login.findViewById(R.id.btnLogin).isEnabled());
	}

	private static void idleUntil(long time) throws InterruptedException {
		while (System.currentTimeMillis() < time) {
			// Unlike await, this runs main-thread work until a fixed time instead of until a
			// condition, so delayed callbacks due before then fire.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void rememberedPasswordIsFilledOnNextStartOnlyWhenTicked() {
		LoginActivity login = launch();
		((CheckBox) login.findViewById(R.id.chkRememberPassword)).setChecked(true);
		submit(login, "demo", "rain123");

		// The next launch starts without waiting for the first login's answer.
		LoginActivity again = launch();
		assertEquals("demo", text(again, R.id.txtUname).getText().toString());
		assertEquals("rain123", text(again, R.id.txtPwd).getText().toString());
		((CheckBox) again.findViewById(R.id.chkRememberPassword)).setChecked(false);
		// Logging in with the box unticked keeps the user name for the next start but drops the
		// password.
		again.findViewById(R.id.btnLogin).performClick();

		LoginActivity third = launch();
		assertEquals("demo", text(third, R.id.txtUname).getText().toString());
		assertEquals("", text(third, R.id.txtPwd).getText().toString());
	}

	@Test
	public void helpOpensSupportPage() {
		LoginActivity login = launch();
		login.findViewById(R.id.btnHelp).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.acme.example/Support/ContactUs.aspx", intent.getDataString());
	}
}
