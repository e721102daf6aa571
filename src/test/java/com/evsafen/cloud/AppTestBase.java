/*
 * Gives each Robolectric test a fresh local CloudService on a free port, the app under test, and
 * helpers that drive the app's screens the way a user would. startCloud runs before every test and
 * points the JVM's HTTP proxy at the service. Every activity opened through open is recorded, so
 * stopApp can tear all of them down before the service stops. The app's network work finishes on
 * other threads, so the helpers lean on await, which keeps draining the main looper until a
 * condition holds. The navigation helpers chain: launch waits for the host lookup, logIn follows
 * the login's started intent, and openController walks both lists to a status screen.
 */
package com.evsafen.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.app.ListActivity;
import android.widget.TextView;

import cloud.CloudService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app from its launcher against the cloud stand-in, started afresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * TemporaryFolder gives each test a new empty directory and deletes it afterwards, so images
	 * kept by one test never show up in another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	CloudService cloud;
	File images;
	CRApp app;
	/**
	 * Holds every controller made by open, in opening order; stopApp walks it so no activity
	 * outlives its test.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void startCloud() throws Exception {
		images = folder.newFolder("images");
		// Port 0 lets the system pick a free port; port() then reports the one actually bound,
		// which is why the proxy port below is read from the service and not fixed.
		cloud = new CloudService(0, new File("stubs/cloud.xml"), images);
		// The app's fixed addresses reach this machine through the JVM's proxy setting
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + cloud.port());
		app = (CRApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopApp() {
		// Activities are paused, stopped and destroyed in the order they were opened, and only
		// then is the service stopped.
		for (ActivityController<?> controller : started)
			controller.pause().stop().destroy();
		cloud.stop();
	}

	/**
	 * Checks the condition, fails once 15 s have passed without it holding, and otherwise idles
	 * the main looper and sleeps 20 ms before checking again. The condition is checked before the
	 * deadline, so one that turns true late still passes.
	 */
	static void await(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// Robolectric runs work posted to the main thread only when its looper is idled, so
			// without this, results posted by background threads would never reach the views and
			// UI-based conditions would never hold.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Wrapping the interrupt in an unchecked exception lets await be called from
				// lambdas and from tests without throws clauses.
				throw new RuntimeException(e);
			}
		}
	}

	<T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible, so the
		// returned activity is already on screen.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		return controller.get();
	}

	/** Starts the activity that the given one asked for, as Android would. */
	<T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// activity can be followed only once. The assert catches navigation to the wrong screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/** The launcher screen of the app's start, once it has found the cloud server. */
	LoginActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LoginActivity login = open(LoginActivity.class, launcher);
		// Logging in needs the host address found at start, so waiting here keeps tests that log
		// in right away from racing the lookup.
		await("the host lookup", () -> app.userModel.getHostAddr() != null);
		return login;
	}

	SiteListActivity logIn(String user, String password) {
		return logIn(launch(), user, password);
	}

	SiteListActivity logIn(LoginActivity login, String user, String password) {
		submit(login, user, password);
		// peek leaves the intent queued, so next can still consume it.
		await("the login", () -> shadowOf(login).peekNextStartedActivity() != null);
		return next(login, SiteListActivity.class);
	}

	static void submit(LoginActivity login, String user, String password) {
		text(login, R.id.txtUname).setText(user);
		text(login, R.id.txtPwd).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
	}

	/** The status screen of a controller, picked through the site and controller lists. */
	ControllerStatusActivity openController(int site, int controller) {
		// Rows are shifted by one because row 0 of both lists is a header row. For example, site 0
		// and controller 1 click rows 1 and 2.
		SiteListActivity sites = logIn("demo", "rain123");
		click(sites, site + 1);
		ControllerListActivity controllers = next(sites, ControllerListActivity.class);
		click(controllers, controller + 1);
		ControllerStatusActivity status = next(controllers, ControllerStatusActivity.class);
		// The status text starts empty and is filled in by the first refresh, so a non-empty text
		// means the first summary has arrived.
		await("the first refresh", () -> !text(status, R.id.textControllerStatus).getText().toString().isEmpty());
		return status;
	}

	static void click(ListActivity list, int position) {
		// List rows arrive from background loads, so the helper first waits until the adapter
		// holds the row. The position is zero-based, so the count must exceed it.
		await("the list rows", () -> list.getListAdapter().getCount() > position);
		// The item click listener receives the position and the adapter's id; no row view is
		// passed.
		list.getListView().performItemClick(null, position, list.getListAdapter().getItemId(position));
	}

	static TextView text(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}
}
