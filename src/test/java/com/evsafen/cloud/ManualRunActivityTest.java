/*
 * Tests ManualRunActivity, opened from the Manual Run button of the first controller's status
 * screen. It covers the zone list, the duration bar, the run the screen sends and cancelling.
 * manualRun follows the started intent and waits until that controller's three zones are loaded.
 * The run test then watches the status screen's polls while moving the service's clock forward.
 */
package com.evsafen.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.SeekBar;

import java.util.TimeZone;

import org.junit.Test;

public class ManualRunActivityTest extends AppTestBase {

	@Test
	public void zoneListNumbersZonesFromOneAndAllTicksEveryZone() {
		ManualRunActivity run = openManualRun();
		ListView zones = (ListView) run.findViewById(R.id.zoneListView);
		assertEquals("Front Yard", text(run, R.id.textControllerName).getText().toString());
		assertEquals("01: Lawn", zones.getItemAtPosition(0));
		assertEquals("03: Drip Line", zones.getItemAtPosition(2));
		// Run is disabled while no zone is ticked.
		assertFalse(run.findViewById(R.id.btnRun).isEnabled());

		run.findViewById(R.id.btnAll).performClick();
		assertEquals(3, zones.getCheckedItemCount());
		assertTrue(run.findViewById(R.id.btnRun).isEnabled());
	}

	@Test
	public void durationMovesInHalfMinuteStepsAlsoInHalfHourTimeZone() {
		TimeZone zone = TimeZone.getDefault();
		// A zone whose offset from UTC includes half an hour; the duration text must not shift
		// with it. The old default is restored in finally so later tests keep their zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			ManualRunActivity run = openManualRun();
			assertEquals("Duration: 02:00 Minutes", text(run, R.id.textDuration).getText().toString());
			((SeekBar) run.findViewById(R.id.seekBarDuration)).setProgress(5);
			assertEquals("Duration: 02:30 Minutes", text(run, R.id.textDuration).getText().toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void zoneListOpenedAgainHoldsEachZoneOnceAndItsFailureIsReported() {
		ControllerStatusActivity status = openController(0, 0);
		for (int visit = 0; visit < 2; visit++) {
			status.findViewById(R.id.btnManualRun).performClick();
			// Opening the screen twice checks that loading the zones again does not add them a
			// second time.
			manualRun(status);
		}
		RainController controller = app.userModel.getSite(0).getControllers().elementAt(0);
		assertEquals(3, controller.getZoneList().size());
		cloud.stop();
		// With the service stopped, getZoneList reports the failure by returning false.
		assertFalse(new WebHandler().getZoneList(app.userModel, "1001", controller));
	}

	@Test
	public void runSendsTickedZonesOneAfterAnotherAndStatusCountsDown() {
		ControllerStatusActivity status = openController(0, 0);
		status.findViewById(R.id.btnManualRun).performClick();
		ManualRunActivity run = manualRun(status);
		ListView zones = (ListView) run.findViewById(R.id.zoneListView);
		// Ends with zones 2 and 3 ticked, so the run starts at zone 2.
		for (int row : new int[] { 0, 1, 2, 0 }) // zone 1 is ticked, then unticked again
			zones.performItemClick(null, row, row);
		((SeekBar) run.findViewById(R.id.seekBarDuration)).setProgress(1);
		run.findViewById(R.id.btnRun).performClick();
		// Run closes the screen at once; the run shows up only on the status screen.
		assertTrue(run.isFinishing());

		await("the run", () -> text(status, R.id.textControllerStatus).getText().toString().startsWith("02: Flower Beds ON 00:"));
		assertEquals("Stop", text(status, R.id.btnHold).getText().toString());
		// Each ticked zone runs for the set duration in turn, so moving the service's clock 30 s
		// ends zone 2's turn, and the next poll shows zone 3.
		cloud.advance(30000);
		await("the second zone", () -> text(status, R.id.textControllerStatus).getText().toString().startsWith("03: Drip Line ON 00:"));
	}

	@Test
	public void cancelClosesWithoutRun() {
		ControllerStatusActivity status = openController(0, 0);
		status.findViewById(R.id.btnManualRun).performClick();
		ManualRunActivity run = manualRun(status);
		run.findViewById(R.id.btnAll).performClick();
		run.findViewById(R.id.btnCancel).performClick();
		assertTrue(run.isFinishing());
		// Reads the summary straight from the service. Active zone 0 means nothing runs, so Cancel
		// sent no run.
		RainController controller = new WebHandler().getRainControllerSummary(app.userModel, "1001", 0);
		assertEquals(0, controller.getActiveZone());
	}

	private ManualRunActivity openManualRun() {
		ControllerStatusActivity status = openController(0, 0);
		status.findViewById(R.id.btnManualRun).performClick();
		return manualRun(status);
	}

	private ManualRunActivity manualRun(ControllerStatusActivity status) {
		ManualRunActivity run = next(status, ManualRunActivity.class);
		ListView zones = (ListView) run.findViewById(R.id.zoneListView);
		await("the zone list", () -> zones.getCount() == 3);
		return run;
	}
}
