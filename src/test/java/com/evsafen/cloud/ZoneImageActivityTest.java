/*
 * Tests ZoneImageActivity, a three-tab screen reached from the status screen's zone image button:
 * tab 0 takes or picks an image, tab 1 lists the zones, and tab 2 uploads. The tests play the
 * outside apps themselves. choose clicks an entry of the "Select Image" dialog and captures the
 * request sent out. photo writes an 800x600 PNG where the camera or picker would, and
 * receiveResult hands the answer back. The helpers find views by their child position in each
 * tab's LinearLayout, so they depend on the layout's order. A finished upload lands in the
 * service's image folder.
 */
package com.evsafen.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ZoneImageActivityTest extends AppTestBase {

	@Test
	public void cameraPictureIsScaledAndShownThenNextGoesToZoneTab() throws Exception {
		ZoneImageActivity screen = openZoneImage();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, takePhoto(screen).getAction());
		// The 800x600 picture is shown at 480x360, scaled by 0.6 on both sides, so the 4:3 shape
		// is kept.
		assertSize(480, 360, shown(screen));

		// Child 3 of the image panel is the next button, which moves to tab 1.
		imagePanel(screen).getChildAt(3).performClick();
		assertEquals(1, tabs(screen).getCurrentTab());
	}

	@Test
	public void cameraPictureIsShownWhenScreenWasRecreatedMeanwhile() throws Exception {
		ControllerStatusActivity status = openController(0, 0);
		status.findViewById(R.id.btnZoneImage).performClick();
		ActivityController<ZoneImageActivity> screen = Robolectric.buildActivity(ZoneImageActivity.class,
				shadowOf(status).getNextStartedActivity()).setup();
		// The camera request is kept so its output file can be written and the same request
		// answered after the screen is recreated.
		Intent camera = choose(screen.get(), 0);
		photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// recreate replaces the activity with a new instance built from saved state. The result
		// then reaches the new instance, so the picture shows only if that instance still knows
		// where the camera was told to write.
		screen.recreate();
		shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertSize(480, 360, shown(screen.get()));
		// Built outside open, so this test tears the screen down itself.
		screen.pause().stop().destroy();
	}

	@Test
	public void cancelledPickKeepsImageAndPickedFileIsShown() throws Exception {
		ZoneImageActivity screen = openZoneImage();
		Intent picker = choose(screen, 1);
		// Source 1 sends a chooser intent, not a direct camera request.
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		shadowOf(screen).receiveResult(picker, Activity.RESULT_CANCELED, null);
		// A cancelled pick leaves the initial 48x48 image in place.
		assertSize(48, 48, shown(screen));

		File file = photo(folder.newFile("lawn.png"));
		// The picked file comes back as the result's data URI, the way a picker app answers.
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertSize(480, 360, shown(screen));
	}

	@Test
	public void zoneTabListsZonesAndPickGoesToUploadTab() {
		ZoneImageActivity screen = openZoneImage();
		ListView zones = zoneTab(screen);
		assertEquals("01: Lawn", zones.getItemAtPosition(0));
		assertEquals("03: Drip Line", zones.getItemAtPosition(2));
		// Picking row 2 (zone 3) moves to the upload tab, index 2.
		zones.performItemClick(null, 2, 2);
		assertEquals(2, tabs(screen).getCurrentTab());
	}

	@Test
	public void uploadKeepsImageForPickedZone() throws Exception {
		ZoneImageActivity screen = openZoneImage();
		takePhoto(screen);
		// Row 1 is zone index 1, which appears in the kept file's name.
		zoneTab(screen).performItemClick(null, 1, 1);
		upload(screen);
		await("the upload", () -> "Upload Complete.".equals(ShadowToast.getTextOfLatestToast()));

		// The service names the file from the site id, controller index, zone index and the
		// upload's file name.
		byte[] kept = Files.readAllBytes(new File(images, "1001_0_1_zone_Android.jpg").toPath());
		assertTrue(kept.length > 0);
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, new byte[] { kept[0], kept[1] });
	}

	@Test
	public void uploadWithoutZoneIsRefused() throws Exception {
		ZoneImageActivity screen = openZoneImage();
		takePhoto(screen);
		// The zone list is opened and loaded, but no row is picked, so the upload tab is reached
		// by hand.
		zoneTab(screen);
		tabs(screen).setCurrentTab(2);
		upload(screen);
		await("the upload", () -> ShadowToast.getTextOfLatestToast() != null);
		// With no zone picked the service's upload handler answers 404, and the toast shows that
		// code.
		assertEquals("Upload Failed, Error Code: 404", ShadowToast.getTextOfLatestToast());
	}

	private ZoneImageActivity openZoneImage() {
		ControllerStatusActivity status = openController(0, 0);
		status.findViewById(R.id.btnZoneImage).performClick();
		// Clearing the toasts drops those shown while the status screen opened, so later awaits on
		// the latest toast see only this screen's.
		ShadowToast.reset();
		return next(status, ZoneImageActivity.class);
	}

	/** Picks the image source in the "Select Image" dialog; returns the request sent to the camera or picker. */
	private static Intent choose(ZoneImageActivity screen, int source) {
		imagePanel(screen).getChildAt(1).performClick();
		// Item 0 starts the camera (ACTION_IMAGE_CAPTURE); item 1 starts a chooser.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		// Idling runs the item's handler, so the camera or chooser request has been started before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	/** Plays the camera's part: it writes its picture to the file the request names. */
	private static Intent takePhoto(ZoneImageActivity screen) throws Exception {
		Intent camera = choose(screen, 0);
		photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		return camera;
	}

	/** Writes an 800x600 picture, as the camera or another app would. */
	private static File photo(File file) throws Exception {
		// The camera's output path may lie in a directory that does not exist yet, and
		// ImageIO.write cannot create a file there.
		file.getParentFile().mkdirs();
		// A blank RGB image: only its size matters, since the screen scales it.
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private static ListView zoneTab(ZoneImageActivity screen) {
		tabs(screen).setCurrentTab(1);
		ListView zones = (ListView) tabs(screen).getCurrentView();
		// The zones load in the background, so the helper waits for all three before returning.
		await("the zone list", () -> zones.getCount() == 3);
		return zones;
	}

	private static void upload(ZoneImageActivity screen) {
		((LinearLayout) tabs(screen).getCurrentView()).getChildAt(1).performClick();
		assertTrue(screen.isFinishing());
	}

	private static TabHost tabs(ZoneImageActivity screen) {
		return (TabHost) screen.findViewById(R.id.my_tabhost);
	}

	private static LinearLayout imagePanel(ZoneImageActivity screen) {
		// getCurrentView returns only the current tab's content, so the helper first switches to
		// tab 0; calling it therefore changes the tab on screen.
		tabs(screen).setCurrentTab(0);
		return (LinearLayout) tabs(screen).getCurrentView();
	}

	private static Bitmap shown(ZoneImageActivity screen) {
		// Child 2 of the image panel is the preview image.
		return ((BitmapDrawable) ((ImageView) imagePanel(screen).getChildAt(2)).getDrawable()).getBitmap();
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		assertEquals(width, bitmap.getWidth());
		assertEquals(height, bitmap.getHeight());
	}
}
