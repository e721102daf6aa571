/*
 * Lets the user take or pick a photo, shrink it to a fixed-size JPEG, choose one zone of the
 * controller currently selected in CRApp, and upload the image for that zone. onCreate starts a
 * background fetch of the zone list and builds three tabs (Image, Zone, Upload), whose buttons and
 * list clicks move the user forward from tab to tab. onActivityResult decodes the chosen file into
 * zoneImage, and the Upload button passes that array, with the checked list position, to an
 * UploadZoneImage task. Both tasks look up the site and controller through CRApp's selected
 * indices, and the Handler fills the shared listItems once the fetch ends.
 */
package com.evsafen.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class ZoneImageActivity extends Activity {
	/**
	 * Request codes that tell onActivityResult whether the result came from the camera or from the
	 * content picker.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_FILE = 2;
	/**
	 * Set to true just before the zone fetch starts and set back to false in the onPostExecute of
	 * both tasks.
	 */
	Boolean pendingHostRequest = false;
	ArrayAdapter<String> adapter;
	/**
	 * Backing list of the adapter; it is changed only by the handler, which then notifies the
	 * adapter.
	 */
	ArrayList<String> listItems = new ArrayList<String>();
	
	private Uri mImageCaptureUri;
	private ImageView imgZone;
	private Bitmap scaledBMP = null;
	/**
	 * JPEG bytes built in onActivityResult and read by UploadZoneImage; it stays null until an
	 * image has been decoded.
	 */
	private byte[] zoneImage;
	private ListView zoneListView;

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and may
	 * touch the adapter. It appends one label per zone to whatever listItems already holds, and a
	 * zone whose lookup throws is skipped after its trace is printed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CRApp crApp = (CRApp) getApplicationContext();
			RainController currentController = crApp.userModel
					.getSite(crApp.selectedSiteIndex).getControllers()
					.elementAt(crApp.selectedControllerIndex);
			for (int i = 0; i < currentController.getNumberOfZones(); i++) {
				
				try {
					Zone zone = currentController.getZoneList()
							.elementAt(i);
					listItems.add(zone.getZoneNamewithNumber());

				} catch (Exception e) {
					e.printStackTrace();
					System.out.print(e.getMessage());
				}
			}
			// Without this call the ListView would not redraw the rows just added.
			adapter.notifyDataSetChanged();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target after the activity is recreated, since the camera result is
		// decoded from this URI.
		if (savedInstanceState != null)
			mImageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");

		// initialize the ListView and adapter
		zoneListView = new ListView(this);
		// The multiple-choice row layout shows a check mark; with single choice mode at most one
		// row is checked, and that row is what the Upload button sends.
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, listItems);

		zoneListView.setAdapter(adapter);
		zoneListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		/*** BEGIN Start GetZoneList Background Thread ***/
		pendingHostRequest = true;
		// The fetch runs before the layout exists; its result reaches the list only through the
		// handler message.
		new GetZoneList().execute();
		/*** END Start GetZoneList Background Thread */

		// Setting zoneimage.xml as ContentView
		setContentView(R.layout.zoneimage);

		// Getting reference to the TabHost defined in the layout
		final TabHost tabHost = (TabHost) findViewById(R.id.my_tabhost);

		// Calling "setup()" method
		// must be called before other methods
		// Otherwise a NullPointerException will be thrown
		tabHost.setup();

		// Create a new tab - Tab1
		TabSpec ts1 = tabHost.newTabSpec("TAB_TAG_1");

		// Set tab label and content by calling setIndicator and setContent
		ts1.setIndicator("Image");

		// imgZone is assigned only inside this factory, and onActivityResult writes the decoded
		// bitmap into it.
		ts1.setContent(new TabContentFactory() {

			public View createTabContent(String tag) {
				// Creating a new LinearLayout
				LinearLayout panel = new LinearLayout(ZoneImageActivity.this);
				panel.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				panel.setOrientation(LinearLayout.VERTICAL);
				TextView lblChooseImage = new TextView(ZoneImageActivity.this);
				Button btnSetImage = new Button(ZoneImageActivity.this);
				final Button btnNextZoneList = new Button(ZoneImageActivity.this);
				imgZone = new ImageView(ZoneImageActivity.this);

				lblChooseImage
						.setText("Pick which image you would like to apply to this zone:");
				lblChooseImage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				lblChooseImage.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

				// Index 0 opens the camera and index 1 the content picker, matching the item check
				// in the dialog listener.
				final String[] items = new String[] { "From Camera",
						"From SD Card" };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						ZoneImageActivity.this,
						android.R.layout.select_dialog_item, items);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ZoneImageActivity.this);

				builder.setTitle("Select Image");
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);

							// The current time in milliseconds makes each capture's file name new,
							// at the root of external storage.
							File file = new File(Environment
									.getExternalStorageDirectory(),
									"tmp_avatar_"
											+ String.valueOf(System
													.currentTimeMillis())
											+ ".jpg");
							// The capture URI is kept in a field, and in the saved state, because the
							// camera result is decoded from this path, not from the returned intent.
							mImageCaptureUri = Uri.fromFile(file);

							try {
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										mImageCaptureUri);
								intent.putExtra("return-data", true);

								startActivityForResult(intent, PICK_FROM_CAMERA);
							} catch (Exception e) {
								e.printStackTrace();
							}
							dialog.cancel();
						} else {
							Intent intent = new Intent();

							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(
									Intent.createChooser(intent,
											"Complete action using"),
									PICK_FROM_FILE);

						}
						
						// Shown as soon as a source is tapped, before any image has come back.
						btnNextZoneList.setVisibility(View.VISIBLE);

					}
				});
				// The dialog is built once per tab content and shown again on each button press.
				final AlertDialog dialog = builder.create();

				btnSetImage.setText("Choose Image...");
				btnSetImage.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				btnSetImage.setPadding(20, 0, 20, 0);
				btnSetImage.setGravity(Gravity.CENTER);

				btnSetImage.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						dialog.show();
					}
				});

				// Placeholder picture until a chosen image replaces it.
				imgZone.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.ic_launcher));

				// INVISIBLE keeps the button's space in the layout, so the panel does not shift
				// when it appears.
				btnNextZoneList.setVisibility(View.INVISIBLE);
				btnNextZoneList.setText("Next: Select Zone");
				btnNextZoneList.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				btnNextZoneList.setPadding(20, 0, 20, 0);
				btnNextZoneList.setGravity(Gravity.CENTER);

				btnNextZoneList.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						// Tab index 1 is the Zone tab, added second.
						tabHost.setCurrentTab(1);
					}
				});

				panel.addView(lblChooseImage);
				panel.addView(btnSetImage);
				panel.addView(imgZone);
				panel.addView(btnNextZoneList);

				return panel;
			}
		});
		/** Add the tabs to the TabHost to display. */
		tabHost.addTab(ts1);

		// Create a new tab - Tab2
		TabSpec ts2 = tabHost.newTabSpec("TAB_TAG_2");

		// Set tab label and content by calling setIndicator and setContent

		ts2.setIndicator("Zone");

		// Calling setContent method is necessary
		// Otherwise a NullPointerException will be thrown
		ts2.setContent(new TabContentFactory() {

			public View createTabContent(String tag) {

				// Listen for clicks on the zone in the list
				zoneListView.setOnItemClickListener(new OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Tab index 2 is the Upload tab.
						tabHost.setCurrentTab(2);
					}

				});

				// Return zoneListView
				return zoneListView;
			}
		});

		// The tab will be added. It means it will make it visible in the list
		// now.
		tabHost.addTab(ts2);

		// Create a new tab - Tab3
		TabSpec ts3 = tabHost.newTabSpec("TAB_TAG_3");

		// Set tab label and content by calling setIndicator and setContent
		ts3.setIndicator("Upload");
		ts3.setContent(new TabContentFactory() {

			public View createTabContent(String tag) {
				// Creating a new LinearLayout
				LinearLayout panelUpload = new LinearLayout(
						ZoneImageActivity.this);
				panelUpload.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				panelUpload.setOrientation(LinearLayout.VERTICAL);
				TextView textAbout = new TextView(ZoneImageActivity.this);
				textAbout
						.setText("Zone Image Upload\n\nOnce you have verifed that you have chosen the correct zone and image, press UPLOAD IMAGE to send the image to the Cyber-Rain Cloud Server.");
				textAbout.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				textAbout.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

				Button btnUpload = new Button(ZoneImageActivity.this);
				btnUpload.setText("Upload Image");
				btnUpload.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				btnUpload.setGravity(Gravity.CENTER);
				btnUpload.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						// getCheckedItemPosition returns ListView.INVALID_POSITION (-1) when no
						// row is checked, which would be sent as the string "-1".
						Integer zIndex = zoneListView
								.getCheckedItemPosition();

						new UploadZoneImage().execute(zIndex.toString());

						// The activity closes right after the task starts; the upload keeps
						// running and its toast still uses this activity as context.
						finish();
					}
				});
				panelUpload.addView(textAbout);
				panelUpload.addView(btnUpload);
				return panelUpload;
			}

		});
		tabHost.addTab(ts3);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a capture survives recreation while the camera activity is in front.
		outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick leaves the previous image and zoneImage unchanged.
		if (resultCode != RESULT_OK)
			return;

		Bitmap bitmap = null;

		// The picker returns a URI in the result intent; its file path is looked up through
		// MediaStore, and the URI's own path is used when that lookup gives null.
		if (requestCode == PICK_FROM_FILE) {
			mImageCaptureUri = data.getData();
			String realPath = getRealPathFromURI(mImageCaptureUri);
			if (realPath == null) {
				realPath = mImageCaptureUri.getPath();
			}

			if (realPath != null) {
				bitmap = BitmapFactory.decodeFile(realPath);
			}
		} else {
			// The camera branch ignores the returned intent, because EXTRA_OUTPUT makes the camera
			// write to the stored URI.
			bitmap = BitmapFactory.decodeFile(mImageCaptureUri.getPath());
		}

		// The chosen file could not be decoded as an image
		if (bitmap == null)
			return;

		// The size is fixed whatever the source aspect, so a 3000x4000 portrait photo is drawn at
		// 480 wide and 360 high.
		int h = 360;
		int w = 480;

		// Draw a scaled version of image
		this.scaledBMP = Bitmap.createScaledBitmap(bitmap, w, h, true);

		// Get BYTE array for the image
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// JPEG at quality 75; the bytes become zoneImage, and the scaled bitmap is also shown in
		// imgZone.
		this.scaledBMP.compress(Bitmap.CompressFormat.JPEG, 75, bos);
		this.zoneImage = bos.toByteArray();

		imgZone.setImageBitmap(this.scaledBMP);
	}

	/**
	 * Queries the URI for the MediaStore DATA column and reads it from the first row; it returns
	 * null only when the query gives no cursor, and getColumnIndexOrThrow throws if the column is
	 * absent.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String result = null;

		String filePathColumn[] = { MediaStore.MediaColumns.DATA };
		Cursor cursor = managedQuery(contentUri, filePathColumn, null, null, null);

		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
		}

		return result;
	}


	/*** BEGIN GetZoneList AsyncTask** */
	class GetZoneList extends AsyncTask<String, Void, Boolean> {

		/**
		 * Runs off the main thread; it resolves the selected site and controller the same way the
		 * handler does, so the handler later reads zones from this same controller.
		 */
		protected Boolean doInBackground(String... args) {
			CRApp crApp = (CRApp) getApplicationContext();
			RainController rainController = crApp.userModel
					.getSite(crApp.selectedSiteIndex).getControllers()
					.elementAt(crApp.selectedControllerIndex);
			String siteID = crApp.userModel.getSite(crApp.selectedSiteIndex)
					.getSiteID();
			WebHandler webHandler = new WebHandler();

			return webHandler.getZoneList(crApp.userModel, siteID,
					rainController);
		}

		/**
		 * Runs on the main thread and ignores success; the empty message makes the handler rebuild
		 * the list from the controller either way.
		 */
		protected void onPostExecute(final Boolean success) {
			pendingHostRequest = false;
			handler.sendEmptyMessage(0);
		}
	}
	/*** END GetZoneList AsyncTask **/

	/*** BEGIN UploadZoneImage AsyncTask **/
	class UploadZoneImage extends AsyncTask<String, Void, Integer> {

		/**
		 * zIndex[0] is the checked list position as a string; zoneImage is read when this
		 * background step runs.
		 */
		protected Integer doInBackground(String... zIndex) {
			CRApp crApp = (CRApp) getApplicationContext();

			RainController rainController = crApp.userModel
					.getSite(crApp.selectedSiteIndex).getControllers()
					.elementAt(crApp.selectedControllerIndex);

			String zoneIndex = zIndex[0];
			String siteID = crApp.userModel.getSite(crApp.selectedSiteIndex)
					.getSiteID();

			WebHandler webHandler = new WebHandler();

			return webHandler.uploadZoneImage(crApp.userModel, siteID,
					rainController, zoneIndex, zoneImage);
		}

		/**
		 * The result code is compared with WebHandler.UL_EC_NOERROR, and any other value is shown
		 * to the user as an error code.
		 */
		protected void onPostExecute(final Integer result) {
			pendingHostRequest = false;

			if (result == WebHandler.UL_EC_NOERROR)
				Toast.makeText(ZoneImageActivity.this, "Upload Complete.",
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(ZoneImageActivity.this,
						"Upload Failed, Error Code: " + result,
						Toast.LENGTH_LONG).show();
		}
	}
	/*** END UploadZoneImage AsyncTask **/
}
