/*
 * Checks ControllerStatusActivity against the local service for each controller state in the data
 * file. It covers the status text, the hold button's label, the clear-alerts and manual-run
 * buttons and the traffic light colour. It also covers the override, clear, hold and stop commands
 * and the polling thread's lifetime. Most tests open a screen, change state through the UI or
 * directly through WebHandler, then await a later refresh, since the screen sees changes only by
 * polling. Expected date texts are built with the default SimpleDateFormat, so they follow the
 * JVM's locale and time zone.
 */
package com.evsafen.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ControllerStatusActivityTest extends AppTestBase {

	/**
	 * Exact pixel colours that light() is compared with; any change in the drawn colours breaks
	 * these tests.
	 */
	private static final int GREEN = Color.rgb(0, 170, 0), YELLOW = Color.rgb(240, 200, 0), RED = Color.rgb(210, 0, 0);

	@Test
	public void idleControllerShowsAllZonesOffAndGreenLight() {
		ControllerStatusActivity status = openController(0, 0);
		assertEquals("Front Yard", text(status, R.id.textControllerName).getText().toString());
		assertEquals("ALL ZONES CURRENTLY OFF", text(status, R.id.textControllerStatus).getText().toString());
		assertEquals("Hold", text(status, R.id.btnHold).getText().toString());
		assertEquals(GREEN, light(status));
		assertFalse(status.findViewById(R.id.btnClearAlerts).isEnabled());
		assertTrue(status.findViewById(R.id.btnManualRun).isEnabled());
	}

	@Test
	public void weatherHoldIsOverridden() throws Exception {
		ControllerStatusActivity status = openController(0, 1);
		// Controller 1 of site 0 starts on a rain shut-off. Its hold-until time goes through
		// shown, so the expected text uses the JVM's short date-time format.
		assertEquals("ON RAIN SHUT-OFF until " + shown("2027-01-02T08:00:00"), statusText(status));
		assertEquals(YELLOW, light(status));
		assertTrue(status.findViewById(R.id.btnClearAlerts).isEnabled());
		// While a weather hold is on, the hold button reads Override, and pressing it clears the
		// hold, so the next poll reports all zones off.
		press(status, "Override");
		await("the answer", () -> "Hold Cleared.".equals(ShadowToast.getTextOfLatestToast()));
		await("the refresh", () -> statusText(status).equals("ALL ZONES CURRENTLY OFF"));
	}

	@Test
	public void clearAlertsTurnsLightGreen() {
		ControllerStatusActivity status = openController(0, 2);
		assertEquals(RED, light(status));
		status.findViewById(R.id.btnClearAlerts).performClick();
		await("the answer", () -> "Alerts Cleared.".equals(ShadowToast.getTextOfLatestToast()));
		await("the refresh", () -> light(status) == GREEN);
		assertFalse(status.findViewById(R.id.btnClearAlerts).isEnabled());
	}

	@Test
	public void holdUntilPickedDateThenResume() throws Exception {
		ControllerStatusActivity status = openController(0, 0);
		// BUTTON_NEGATIVE answers the question with no, so only this controller is held.
		String until = hold(status, AlertDialog.BUTTON_NEGATIVE);
		await("the hold", () -> statusText(status).equals("Schedule on Hold until " + until));
		assertEquals("Resume", text(status, R.id.btnHold).getText().toString());
		// Manual runs are disabled while the schedule is held.
		assertFalse(status.findViewById(R.id.btnManualRun).isEnabled());

		press(status, "Resume");
		await("the answer", () -> "Hold Cleared.".equals(ShadowToast.getTextOfLatestToast()));
		await("the refresh", () -> statusText(status).equals("ALL ZONES CURRENTLY OFF"));
		assertEquals("Hold", text(status, R.id.btnHold).getText().toString());
	}

	@Test
	public void holdForAllControllersReachesTheOthersOfTheSite() throws Exception {
		ControllerStatusActivity status = openController(0, 0);
		// BUTTON_POSITIVE sends the hold to every controller of the site; controller 2 is then
		// opened directly to check that it got the same until date.
		String until = hold(status, AlertDialog.BUTTON_POSITIVE);
		await("the hold", () -> statusText(status).equals("Schedule on Hold until " + until));
		ControllerStatusActivity other = openPicked(2);
		await("the other's hold", () -> statusText(other).equals("Schedule on Hold until " + until));
	}

	@Test
	public void runningZoneCountsDownAndStopCancelsIt() {
		ControllerStatusActivity status = openController(0, 0);
		RainController controller = app.userModel.getSite(0).getControllers().elementAt(0);
		// Starts the run outside the UI, so the test covers how the screen shows a run it did not
		// start itself.
		new WebHandler().manualZoneRun(app.userModel, "1001", controller, "2", "300");
		await("the run", () -> statusText(status).startsWith("02: Flower Beds ON 0"));
		// The run lasts 300 s, which counts down from 05:00. A poll taken soon after the start
		// shows 05:00 or 04:xx, so the pattern allows both.
		assertTrue(statusText(status).matches("02: Flower Beds ON 0[45]:\\d\\d"));
		// Manual runs are disabled while a zone runs.
		assertFalse(status.findViewById(R.id.btnManualRun).isEnabled());

		press(status, "Stop");
		await("the answer", () -> "Run Cancelled.".equals(ShadowToast.getTextOfLatestToast()));
		await("the refresh", () -> statusText(status).equals("ALL ZONES CURRENTLY OFF"));
	}

	@Test
	public void stopReportsFailureWhenCloudIsUnreachable() {
		ControllerStatusActivity status = openController(0, 0);
		RainController controller = app.userModel.getSite(0).getControllers().elementAt(0);
		new WebHandler().manualZoneRun(app.userModel, "1001", controller, "2", "300");
		await("the run", () -> statusText(status).startsWith("02: Flower Beds ON 0"));
		// With the service gone the cancel call fails, and the screen must show the failure toast
		// instead of the cancelled one.
		cloud.stop();
		press(status, "Stop");
		// showedToast looks through every toast shown so far, so a later toast does not hide this
		// one.
		await("the answer", () -> ShadowToast.showedToast("Failed attempt to cancel run."));
	}

	@Test
	public void destroyedScreenStopsPolling() {
		openController(0, 0);
		// Snapshot of the pollers already alive (those of the screen openController opened), so
		// that after removeAll only the new screen's thread is left.
		Set<Thread> before = pollers();
		// Built outside open so the test can destroy it itself. It reuses the site and controller
		// selection that openController left behind.
		ActivityController<ControllerStatusActivity> screen = Robolectric.buildActivity(ControllerStatusActivity.class,
				new Intent(app, ControllerStatusActivity.class)).setup();
		Set<Thread> its = pollers();
		its.removeAll(before);
		// Exactly one new poller, so the screen starts a single polling thread.
		assertEquals(1, its.size());
		screen.pause().stop().destroy();
		// isAlive turns false only once the thread's run has returned, so this shows that
		// destroying the screen ends its polling loop.
		await("the poll to end", () -> !its.iterator().next().isAlive());
	}

	private static Set<Thread> pollers() {
		Set<Thread> pollers = new HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getEnclosingClass() == ControllerStatusActivity.class)
				pollers.add(thread);
		return pollers;
	}

	@Test
	public void eachHoldCodeAndAlertStateGivesItsTextLabelAndLight() throws Exception {
		// One row for each controller of site 1, in list order: the expected status text, then the
		// hold button's label.
		String[][] office = {
				{ "ON FREEZE SHUT-OFF until " + shown("2027-01-03T06:00:00"), "Override" },
				{ "RAIN SENSOR HOLD " + shown("2027-01-04T07:00:00"), "Override" },
				{ "FLOW SENSOR HOLD", "Override" },
				{ "RAIN TIMER HOLD", "Override" },
				{ "ALL ZONES CURRENTLY OFF", "Hold" } };
		ControllerStatusActivity entrance = openController(1, 0);
		for (int i = 0; i < office.length; i++) {
			// Index 0 reuses the screen openController opened. The others are opened directly with
			// a new controller index, so the site picked through the lists stays selected.
			ControllerStatusActivity status = i == 0 ? entrance : openPicked(i);
			assertEquals(office[i][0], statusText(status));
			assertEquals(office[i][1], text(status, R.id.btnHold).getText().toString());
		}
		// Entrance has a warning and an error: the clear button is on and the light is left as it was
		assertTrue(entrance.findViewById(R.id.btnClearAlerts).isEnabled());
		assertEquals(GREEN, light(entrance));
	}

	/** Sets a hold through the date picker, answering the "ALL controllers?" question with the given button. */
	private String hold(ControllerStatusActivity status, int allControllers) {
		press(status, "Hold");
		// The date picker is the newest dialog the Hold press opened.
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		Calendar date = Calendar.getInstance();
		// Ten days ahead keeps the hold in the future on whatever day the test runs.
		date.add(Calendar.DAY_OF_MONTH, 10);
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the date callback, which opens the "ALL controllers?" question; without it
		// getLatestAlertDialog would still return the picker.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(allControllers).performClick();
		// The expected text is the picked day at midnight, in line with the service storing holds
		// at 00:00:00. The default SimpleDateFormat is the short style and shows no seconds, so
		// only hour and minute are cleared.
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		return SimpleDateFormat.getInstance().format(date.getTime());
	}

	/** The status screen of another controller of the picked site, after its first refresh. */
	private ControllerStatusActivity openPicked(int controller) {
		// Only the controller index changes; the site chosen earlier through the lists stays as it
		// is.
		app.selectedControllerIndex = controller;
		ControllerStatusActivity status = open(ControllerStatusActivity.class, new Intent(app, ControllerStatusActivity.class));
		await("the first refresh", () -> !statusText(status).isEmpty());
		return status;
	}

	private static void press(ControllerStatusActivity status, String label) {
		Button hold = (Button) status.findViewById(R.id.btnHold);
		// The same button serves as Hold, Resume, Override and Stop, so each press also asserts
		// which of these modes the screen is in.
		assertEquals(label, hold.getText().toString());
		hold.performClick();
	}

	private static String shown(String holdUntil) throws Exception {
		// The service's local timestamp is parsed and formatted in the same default zone, so the
		// wall-clock time is kept and only the format changes to the one the screen uses.
		return SimpleDateFormat.getInstance().format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(holdUntil));
	}

	private static String statusText(ControllerStatusActivity status) {
		return text(status, R.id.textControllerStatus).getText().toString();
	}

	/** The colour of the traffic light; the screen is short, so the light must lie horizontally. */
	private static int light(ControllerStatusActivity status) {
		Bitmap light = ((BitmapDrawable) ((ImageView) status.findViewById(R.id.imageTrafficLight)).getDrawable()).getBitmap();
		assertEquals(144, light.getWidth());
		assertEquals(44, light.getHeight());
		// (72, 22) is the centre of the 144x44 bitmap, where the lit colour is sampled.
		return light.getPixel(72, 22);
	}
}
