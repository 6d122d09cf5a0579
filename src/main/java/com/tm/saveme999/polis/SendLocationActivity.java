/*
 * Shows a map centred on either the user's current position (taken from the launch intent) or a
 * saved preset location. The user can attach a photo and a voice note of up to 30 seconds, then
 * submit an emergency report through UiUtil after a confirmation dialog. performShowMapView runs
 * from onCreate and fills the last* fields, and the map catches up to those coordinates when
 * onMapReady fires later. Recording, playback and removal share the isRecordingNow/isPlayingNow
 * flags, two timers and audioFilePath, and stopPlaybackRecording is the one exit path for both
 * recording and playback. Static handlers and fields in UiUtil link this screen to the preset
 * screens and to the PIN prompt.
 */
package com.tm.saveme999.polis;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class SendLocationActivity extends FragmentActivity implements
		OnMapReadyCallback {

	/**
	 * Request code for picking an image from the gallery; onActivityResult matches it to decode
	 * the chosen item.
	 */
	private static final int SELECT_PHOTO = 100;
	/**
	 * Request code for the camera capture; onActivityResult reads the returned thumbnail from the
	 * "data" extra.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	/**
	 * Progress dialog created in proceedToSubmitReport and passed on to
	 * UiUtil.submitEmergencyReport by performSubmitReport.
	 */
	ProgressDialog loadingDialog;

	// Last coords of current location:
	double lastLong = -1;
	/**
	 * -1 in both coordinates marks "no position yet"; continueToServices refuses to open the
	 * report dialog while both are still -1.
	 */
	double lastLat = -1;
	/**
	 * Replaced by intent extras in performShowMapView, so these can become null when the launching
	 * screen omits an extra, since getStringExtra returns null for absent keys.
	 */
	String lastTown = "";
	String lastState = "";
	String lastPostalCode = "";
	String lastCountry = "";
	String lastAddress = "";
	/**
	 * Stays null until onMapReady, and stays null for good when Play Services are unavailable;
	 * moveMapToLocation skips drawing while it is null but still records the coordinates.
	 */
	GoogleMap map = null;
	/**
	 * Set in onCreate to a file in the app's private files directory; each recording overwrites it
	 * and the report reads it when isVoiceRecorded is true.
	 */
	String audioFilePath = ""; // Path where voice recording is to be stored.

	/**
	 * Becomes true only when a preset was found. It enables the options menu, stops
	 * moveMapToLocation from overwriting the address label, and makes the back key notify
	 * UiUtil.presetMsgHandler.
	 */
	private boolean isUsingPresetLocation = false;
	/**
	 * Copies of the preset record; onOptionsItemSelected sends them to AddPresetActivity so the
	 * preset can be edited.
	 */
	private String prLocationID = "";
	private String prLocationName = "";
	private String prLocationAddr = "";
	private double prLocationLong = 0.0;
	private double prLocationLat = 0.0;
	private String prLocationInfo = "";

	/**
	 * The map loads asynchronously after getMapAsync in performShowMapView. By now
	 * lastLat/lastLong hold the intent or preset coordinates, so a preset loaded before the map
	 * existed gets its marker drawn here.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		UiSettings ui = map.getUiSettings();
		ui.setZoomControlsEnabled(false);
		ui.setScrollGesturesEnabled(true);
		// And move it to this location:
		moveMapToLocation(lastLat, lastLong);
	}

	/**
	 * Builds the screen from the launch intent. A non-empty preset ID takes the preset path;
	 * otherwise the address parts and coordinates come straight from intent extras. It ends by
	 * dismissing the loading dialog kept in UiUtil.
	 */
	public void performShowMapView() {
		setContentView(R.layout.activity_send_location_polis);

		setImageButtonEffect(findViewById(R.id.imageButtonSubmitReport));

		// Make sure that Play Services are available:
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this
				.getBaseContext());
		if (status == ConnectionResult.SUCCESS) {
			// Create the map view:
			SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.myGMap);
			fragment.getMapAsync(this);
		}

		// Replaces the field's initial handler; onStop and proceedToSubmitReport both use this
		// instance.
		mHandler = new Handler();
		Intent intent = getIntent();
		prLocationID = intent.getStringExtra(UiUtil.EXTRA_MESSAGE_PRESET_ID);
		if (prLocationID != null && prLocationID.length() > 0) {
			updateToPresetLocation();
			// Lets another screen reload this preset by sending EXTRA_MESSAGE_PRESET_UPDATE after the
			// preset is edited.
			UiUtil.sendLocationMsgHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Only EXTRA_MESSAGE_PRESET_UPDATE is handled; any other message is ignored.
					switch (msg.what) {
					case UiUtil.EXTRA_MESSAGE_PRESET_UPDATE:
						updateToPresetLocation();
						break;
					}
				}
			};
		} else {
			// Display the name of the incident in the label:
			TextView incidentLabel = (TextView) findViewById(R.id.textViewIncidentName);
			if (incidentLabel != null) {
				incidentLabel.setText(intent.getStringExtra(UiUtil.EXTRA_MESSAGE_SELECTED_EVENT));
			}

			// Last Known Address of Current Location:
			lastAddress = intent.getStringExtra(UiUtil.EXTRA_MESSAGE_CURRENT_ADDRESS);

			lastState = intent.getStringExtra(UiUtil.EXTRA_MESSAGE_CURRENT_STATE);
			lastPostalCode = intent.getStringExtra(UiUtil.EXTRA_MESSAGE_CURRENT_POSTCODE);
			lastCountry = intent.getStringExtra(UiUtil.EXTRA_MESSAGE_CURRENT_COUNTRY);
			lastTown = intent.getStringExtra(UiUtil.EXTRA_MESSAGE_CURRENT_TOWN);
			// Missing coordinate extras default to 0.0, not the -1 marker, so continueToServices
			// still offers the report dialog for them.
			lastLong = intent.getDoubleExtra(
					UiUtil.EXTRA_MESSAGE_CURRENT_LNG, 0.0);
			lastLat = intent.getDoubleExtra(UiUtil.EXTRA_MESSAGE_CURRENT_LAT, 0.0);

			TextView addressLabel = (TextView) findViewById(R.id.textViewCurAddr);
			addressLabel.setText(lastAddress);

		}

		UiUtil.loadingDialog.dismiss();
	}

	/**
	 * Looks up the preset by prLocationID. When the lookup returns null, nothing changes and
	 * isUsingPresetLocation keeps its value. Otherwise the name, info, address and coordinates are
	 * copied into both the pr* and last* fields. Runs on first load and again whenever
	 * sendLocationMsgHandler receives an update.
	 */
	private void updateToPresetLocation() {
		PresetLocationInfo loc = PresetLocUtil.getPresetLocationWithID(this,
				prLocationID);
		if (loc != null) {
			prLocationName = loc.getLocationName();
			prLocationInfo = loc.getExtraInfo();
			TextView locationName = (TextView) findViewById(R.id.textViewStreetLabel);
			locationName.setText(getString(R.string.PresetLocName) + " "+  prLocationName);
			prLocationAddr = loc.getAddress();
			lastAddress = prLocationAddr;
			TextView locationAddr = (TextView) findViewById(R.id.textViewCurAddr);
			locationAddr.setText(lastAddress);
			// Set before moveMapToLocation runs, so that method leaves the label showing the
			// preset address instead of rounded coordinates.
			isUsingPresetLocation = true;
			prLocationLat = loc.getLat();
			prLocationLong = loc.getLng();
			lastLong = prLocationLong;
			lastLat = prLocationLat;
			// The map moves only when UiUtil.isValidLongLat accepts the pair, though
			// lastLat/lastLong are already overwritten above.
			if (UiUtil.isValidLongLat(prLocationLat, prLocationLong)) {
				// Move to location on the map:
				moveMapToLocation(prLocationLat, prLocationLong);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before performShowMapView builds the buttons, because every recording and
		// playback method reads this path.
		audioFilePath = new File(getFilesDir(), "voice_note.mp4").getPath();
		performShowMapView();
		// prevent keyboard from opening this screen:
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * "Edit location" passes the preset fields and the current address and coordinates to
	 * AddPresetActivity. "Send report" goes through the same confirmation as the on-screen button,
	 * with a null view.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_editlocation:
			Intent intent = new Intent(this, AddPresetActivity.class);
			intent.putExtra(UiUtil.EXTRA_MESSAGE_PRESET_NAME, prLocationName);
			intent.putExtra(UiUtil.EXTRA_MESSAGE_PRESET_INFO, prLocationInfo);
			intent.putExtra(UiUtil.EXTRA_MESSAGE_PRESET_ADDR, prLocationAddr);
			intent.putExtra(UiUtil.EXTRA_MESSAGE_PRESET_LONG, prLocationLong);
			intent.putExtra(UiUtil.EXTRA_MESSAGE_PRESET_LAT, prLocationLat);
			intent.putExtra(UiUtil.EXTRA_MESSAGE_PRESET_ID, prLocationID);
			// Last Known Address of Current Location:
			intent.putExtra(
					UiUtil.EXTRA_MESSAGE_CURRENT_ADDRESS, lastAddress);
			intent.putExtra(
					UiUtil.EXTRA_MESSAGE_CURRENT_LNG, lastLong);
			intent.putExtra(
					UiUtil.EXTRA_MESSAGE_CURRENT_LAT, lastLat);

			startActivity(intent);
			break;

		case R.id.menu_sendlocationreport:
			continueToServices(null);
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = false;
		// The menu exists only for preset locations; returning false shows no menu at all.
		if (isUsingPresetLocation) {
			getMenuInflater().inflate(R.menu.menu_location_options, menu);
			ret = true;
		}
		return ret;
	}

	/**
	 * Clears every marker, adds one green marker and centres the camera at zoom 16. Example: for a
	 * fresh screen with an empty address, lat 3.139003 and lng 101.686855 give the label "(3.139,
	 * 101.6869)".
	 */
	private void moveMapToLocation(double lat, double lng) {
		if (map != null) {
			LatLng loc = new LatLng(lat, lng);
			map.clear();
			map.addMarker(new MarkerOptions().position(loc)
					.title(getString(R.string.incident_street))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.marker_green)));
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(loc) // Sets the center of the map to our Pos
					.zoom(16) // Sets the zoom
					.build(); // Creates a CameraPosition from the builder
			CameraUpdate cameraUpdate = CameraUpdateFactory
					.newCameraPosition(cameraPosition);
			map.moveCamera(cameraUpdate);
		}
		// Keep track of last location:
		lastLong = lng;
		lastLat = lat;
		if (!isUsingPresetLocation) {
			// Show Coordinates as Text:
			DecimalFormat df = new DecimalFormat("#.####"); // Round coordinate
			// A real address is never replaced; coordinates fill the label only when no address
			// text exists.
			if (lastAddress.length() == 0) {
				lastAddress = "(" + df.format(lastLat) + ", "
						+ df.format(lastLong) + ")";
			}
			// Update label:
			TextView addressLabel = (TextView) findViewById(R.id.textViewCurAddr);
			addressLabel.setText(lastAddress);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stops any recording or playback first, so the recorder or player is released before the
		// screen goes away.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (isRecordingNow || isPlayingNow)) {
			stopPlaybackRecording(null);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && isUsingPresetLocation) {
			// Return to the location selection dialog:
			Message.obtain(UiUtil.presetMsgHandler, UiUtil.EXTRA_MESSAGE_PRESET_UPDATE, null)
					.sendToTarget();
		}
		// Returns the superclass result, so back still closes the activity after the steps above.
		return super.onKeyDown(keyCode, event);
	}

	public void goBack(View view) {
		finish();
	}

	@Override
	public void onStop() {
		// Drops pending callbacks, including the 100 ms delayed submit from proceedToSubmitReport,
		// so a report queued just before leaving is not sent.
		mHandler.removeCallbacksAndMessages(null);
		UiUtil.nameOfLastStoppedActivity = this.getClass().getName();
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		UiUtil.nameOfLastStoppedActivity = this.getClass().getName();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Prompts for the PIN only when this activity was the last one recorded as paused or
		// stopped and UiUtil.isPINCodeActive is false.
		if (UiUtil.nameOfLastStoppedActivity.equals(this.getClass().getName())) {
			if (UiUtil.isPINCodeActive == false) {
				UiUtil.promptPINCode(this);
			}
		}
	}

	/**
	 * Gathers the incident name from the intent, the details text, the postal code and the
	 * incident address. It then hands these, the photo, the voice flag and path, and the
	 * coordinates to UiUtil, which also receives loadingDialog.
	 */
	public void performSubmitReport() {
		Intent intent = getIntent();
		String lastSelectedIncident = intent.getStringExtra(UiUtil.EXTRA_MESSAGE_SELECTED_EVENT);
		// Report Details:
		String eventdetails = "";
		EditText eventdetailsCtl = (EditText) findViewById(R.id.editTextReportDetails);
		if (eventdetailsCtl != null) {
			eventdetails = eventdetailsCtl.getText().toString();
		}

		// Used when no postal code arrived, e.g. a null or "" extra sends "000000".
		String postalCode = "000000";
		if (lastPostalCode != null && lastPostalCode.length() > 0) {
			postalCode = lastPostalCode;
		}
		// Incident Address:
		String incAddr = "";
		// Falls back to the preset address only when the layout has no incident-address field.
		EditText incAddrCtrl = (EditText) findViewById(R.id.editTextIncAddr);
		if (incAddrCtrl != null) {
			incAddr = incAddrCtrl.getText().toString();
		}
		else if (prLocationAddr != null) {
			incAddr = prLocationAddr;
		}

		UiUtil.submitEmergencyReport(this, this, lastSelectedIncident,
				eventPhoto, isVoiceRecorded, audioFilePath, lastLat, lastLong,
				lastAddress, postalCode, eventdetails, incAddr,
				lastTown, lastState, lastCountry, loadingDialog, true);
	}

	public void continueToServices(View view) {
		// Both coordinates at -1 means no position was ever set; the user gets an error prompt
		// instead of the confirmation.
		if (lastLong != -1 && lastLat != -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.PanicConfirm));
			builder.setTitle(UiUtil.getAppTitle(this));
			builder.setPositiveButton(R.string.btn_Yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							proceedToSubmitReport();
						}
					});
			builder.setNegativeButton(R.string.btn_No,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			UiUtil.showInfoPrompt(this, UiUtil.getAppTitle(this),
					getString(R.string.error_no_GPS));
		}
	}

	public void proceedToSubmitReport() {
		// Kept in the field so performSubmitReport can pass it to UiUtil, which then owns
		// dismissing it.
		loadingDialog = ProgressDialog.show(this,
				getString(R.string.str_loading),
				getString(R.string.str_plswait));
		// Submit the report shortly, so the progress dialog can show first:

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				performSubmitReport();
			}
		}, 100);

	}

	/**
	 * Clears both the preview and the bitmap, so a report sent afterwards carries no photo.
	 */
	public void removeEventPhoto() {
		ImageView incidentPhoto = (ImageView) findViewById(R.id.imageEvent);
		incidentPhoto.setImageDrawable(null);
		eventPhoto = null;
	}


	public void promptToSelectPhoto(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_select_photo)
				.setItems(R.array.select_photo_options,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The indices must follow the order of the select_photo_options
								// array: 0 gallery, 1 camera, 2 remove.
								switch (which) {
								case 0:
									Intent photoPickerIntent = new Intent(
											Intent.ACTION_PICK);
									photoPickerIntent.setType("image/*");
									startActivityForResult(photoPickerIntent,
											SELECT_PHOTO);
									break;
								case 1:
									Intent cameraIntent = new Intent(
											android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
									startActivityForResult(cameraIntent,
											CAMERA_PIC_REQUEST);
									break;
								case 2:
									removeEventPhoto();
									break;
								}
							}
						});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Holds the scaled copy that the report sends; null when no photo is attached.
	 */
	Bitmap eventPhoto = null;

	/**
	 * Scales to a width of 300 and keeps the aspect ratio. For example, 1200x900 gives a factor of
	 * 0.25 and a size of 300x225, while a small 160x120 thumbnail is enlarged by 1.875 to the same
	 * 300x225.
	 */
	public void setEventPhoto(Bitmap photo) {
		// Resize the image, so it doesn't take too much space:
		int maxWidth = 300;
		float scaleFactor = ((float) maxWidth) / photo.getWidth();
		eventPhoto = Bitmap.createScaledBitmap(photo, maxWidth,
				(int) (photo.getHeight() * scaleFactor), false);

		ImageView incidentPhoto = (ImageView) findViewById(R.id.imageEvent);
		incidentPhoto.setImageBitmap(eventPhoto);
	}

	/**
	 * Cancelled or failed results are ignored, and an IOException while reading only prints the
	 * stack trace, so the current photo stays unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		InputStream imageStream;
		Bitmap selectedImageDecoded;
		switch (requestCode) {
		case SELECT_PHOTO:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = imageReturnedIntent.getData();
				try {
					imageStream = getContentResolver().openInputStream(
							selectedImage);
					selectedImageDecoded = BitmapFactory
							.decodeStream(imageStream);
					imageStream.close();
					// null when the picked item is no picture
					if (selectedImageDecoded != null)
						setEventPhoto(selectedImageDecoded);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			break;

		case CAMERA_PIC_REQUEST:
			if (resultCode == RESULT_OK) {
				Bitmap thumbnail = (Bitmap) imageReturnedIntent.getExtras()
						.get("data");
				setEventPhoto(thumbnail);
			}
			break;
		}
	}

	/**
	 * isVoiceRecorded becomes true only after a recording stops cleanly and is what the report
	 * checks. isRecordingNow and isPlayingNow are never both true and decide which branch
	 * stopPlaybackRecording takes.
	 */
	Boolean isVoiceRecorded = false;
	Boolean isRecordingNow = false;
	Boolean isPlayingNow = false;
	/**
	 * Seconds counted by the timers; recordingDuration also restores the label after playback
	 * stops.
	 */
	int recordingDuration = 0;
	int playbackDuration = 0;
	/**
	 * Each timer runs on its own background thread and posts its updates to the UI thread, because
	 * views may only change there.
	 */
	Timer recordingTimer = null;
	Timer playbackTimer = null;

	/**
	 * Both are null while idle and are released and cleared in stopPlaybackRecording.
	 */
	MediaRecorder mediaRecorder = null;
	MediaPlayer mediaPlayer = null;
	private Handler mHandler = new Handler();

	/**
	 * The view must be an ImageView with a drawable, or the cast fails on touch. Returning false
	 * lets the click handler still receive the event.
	 */
	public static void setImageButtonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// Semi-transparent dark overlay while pressed
					((ImageView) v).getDrawable().setColorFilter(0xb5220000,
							PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {
					// Clear the overlay
					((ImageView) v).getDrawable().clearColorFilter();
					v.invalidate();
					break;
				}
				}
				return false;
			}
		});
	}

	/**
	 * MediaRecorder needs this order: source, format, file, then encoder settings, prepare and
	 * start. The buttons change only after start succeeds, leaving Stop as the only one enabled.
	 */
	public void startRecording(View v) {
		try {
			UiUtil.writeToLog("Start Recording Voice");
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setOutputFile(audioFilePath);
			mediaRecorder.setAudioSamplingRate(8000);
			mediaRecorder.setAudioChannels(1);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.prepare();
			mediaRecorder.start();
			// Disable the buttons:
			findViewById(R.id.buttonPlay).setEnabled(false);
			findViewById(R.id.buttonStop).setEnabled(true);
			findViewById(R.id.buttonRemove).setEnabled(false);
			findViewById(R.id.buttonRecord).setEnabled(false);
			// Cleared while recording because the file is being overwritten and is not yet usable.
			isVoiceRecorded = false;
			isRecordingNow = true;
			isPlayingNow = false;
			recordingDuration = 0;
			// Start Counter:
			recordingTimer = new Timer();
			// The first tick runs at once, so the label reads 00:01 right away, and the 30th tick,
			// about 29 seconds later, stops the recording.
			recordingTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							recordingDuration++;
							TextView tv = (TextView) findViewById(R.id.textviewDuration);
							tv.setText(String.format("00:%02d", recordingDuration));
							if (recordingDuration >= 30) {
								// Stop Recording, 30 seconds limit:
								stopPlaybackRecording(null);
							}
						}
					});
				}
			}, 0, 1000);
		} catch (Exception e) {
			// Any setup failure, such as no microphone, lands here; flags and buttons keep their
			// earlier state because they are set only after start.
			UiUtil.writeToLog("Recording failed: " + e.getMessage());
			// Show Informative Message about recording failure:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.error_NoRecHardware));
			builder.setTitle(UiUtil.getAppTitle(this));
			builder.setPositiveButton(R.string.btn_OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Only the recording branch reaches the notification sound below; the playback branch and any
	 * other exception return early. Recorder is stopped before release, and both flags are cleared
	 * so a second call does nothing. A recording stopped too soon for the recorder is not kept.
	 */
	public void stopPlaybackRecording(View v) {
		try {
			if (isRecordingNow) {
				UiUtil.writeToLog("Stop Recording Voice");
				boolean isStopped = true;
				try {
					// stop throws a RuntimeException when too little audio was captured; catching
					// it lets release and the button reset still run.
					mediaRecorder.stop();
				} catch (RuntimeException tooShort) {
					UiUtil.writeToLog("Stop recording failed: " + tooShort.getMessage());
					isStopped = false;
				}
				mediaRecorder.release();
				mediaRecorder = null;
				if (recordingTimer != null) {
					recordingTimer.cancel();
					recordingTimer = null;
				}
				isPlayingNow = false;
				isRecordingNow = false;
				// Play and Remove below follow this result, so a discarded recording cannot be
				// played or sent.
				isVoiceRecorded = isStopped;
				// Enable the buttons:
				findViewById(R.id.buttonPlay).setEnabled(isStopped);
				findViewById(R.id.buttonStop).setEnabled(false);
				findViewById(R.id.buttonRemove).setEnabled(isStopped);
				findViewById(R.id.buttonRecord).setEnabled(true);
			} else {
				if (isPlayingNow) {
					UiUtil.writeToLog("Stop Playback");
					TextView tv = (TextView) findViewById(R.id.textviewDuration);
					// Restores the recorded length, e.g. a 12-second note shows "00:12" again
					// after playback.
					tv.setText(String.format("00:%02d", recordingDuration));
					if (playbackTimer != null) {
						playbackDuration = 0;
						playbackTimer.cancel();
						playbackTimer = null;
					}
					mediaPlayer.release();
					mediaPlayer = null;
					isRecordingNow = false;
					isPlayingNow = false;
					// Enable the buttons:
					findViewById(R.id.buttonPlay).setEnabled(true);
					findViewById(R.id.buttonStop).setEnabled(false);
					findViewById(R.id.buttonRemove).setEnabled(true);
					findViewById(R.id.buttonRecord).setEnabled(true);
				}
				return;
			}
		} catch (Exception ex) {
			UiUtil.writeToLog("Stop recording failed: " + ex.getMessage());
			return;  // Error with recording.
		}
		try {// Alert the user about end of recording:
			Uri alert = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(),
					alert);
			r.play();
		} catch (Exception e) {
			// Ringtone not available or could not be played:
		}
	}

	public void playbackRecording(View v) {
		UiUtil.writeToLog("Playback of Recording starts");
		try {
			// A missing file throws here and shows the same error dialog as a failed recording.
			FileInputStream fis = new FileInputStream(audioFilePath);
			mediaPlayer = new MediaPlayer();
			// On natural completion this runs the shared stop path on the UI thread, which resets
			// the buttons and the duration label.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							stopPlaybackRecording(null);
						}
					});
				}
			});
			mediaPlayer.setDataSource(fis.getFD());
			fis.close();
			mediaPlayer.prepare();
			mediaPlayer.start();

			TextView tv = (TextView) findViewById(R.id.textviewDuration);
			tv.setText("00:00");

			// Disable the buttons:
			findViewById(R.id.buttonPlay).setEnabled(false);
			findViewById(R.id.buttonStop).setEnabled(true);
			findViewById(R.id.buttonRemove).setEnabled(false);
			findViewById(R.id.buttonRecord).setEnabled(false);
			isRecordingNow = false;
			isPlayingNow = true;
			playbackDuration = 0;
			// Start Counter:
			playbackTimer = new Timer();
			// Unlike recording, this counter has no limit; it runs until stopPlaybackRecording
			// cancels it.
			playbackTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							playbackDuration++;
							TextView tv = (TextView) findViewById(R.id.textviewDuration);
							tv.setText(String.format("00:%02d", playbackDuration));
						}
					});
				}
			}, 0, 1000);
		} catch (Exception e) {
			UiUtil.writeToLog("Playback failed: " + e.getMessage());
			// Show Informative Message about playback failure:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.error_NoRecHardware));
			builder.setTitle(UiUtil.getAppTitle(this));
			builder.setPositiveButton(R.string.btn_OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * A failed delete is only logged. The flags and buttons reset regardless, so the report no
	 * longer includes a voice note.
	 */
	public void removeRecording(View v) {
		UiUtil.writeToLog("Remove Recording");
		File file = new File(audioFilePath);
		boolean deleted = file.delete();
		// Log if deletion failure:
		if (!deleted) {
			UiUtil.writeToLog("File deletion failed: " + audioFilePath);
		}
		
		findViewById(R.id.buttonPlay).setEnabled(false);
		findViewById(R.id.buttonStop).setEnabled(false);
		findViewById(R.id.buttonRemove).setEnabled(false);
		findViewById(R.id.buttonRecord).setEnabled(true);
		isVoiceRecorded = false;
		isRecordingNow = false;
		recordingDuration = 0;
		TextView tv = (TextView) findViewById(R.id.textviewDuration);
		tv.setText("00:00");
	}
}
