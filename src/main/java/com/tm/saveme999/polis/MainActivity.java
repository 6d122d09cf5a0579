/*
 * Main screen of an emergency-reporting app: it asks for location, audio and camera permissions,
 * connects a Google API client, and once that client reports connected it registers this activity
 * for network and GPS updates with the platform LocationManager. Each accepted fix passes through
 * onLocationChanged and useThisLocation into the last* fields, posts coordinate text to mHandler
 * for the address label, and starts ReverseGeocodingTask, whose formatAddress call fills the
 * address fields and posts the street address. Those fields then feed the report submission, the
 * call-confirmation flow, the preset-location screen and the diagnostics prompt. Several values
 * are shared through static members of UiUtil, and the first-launch preference gates most actions
 * behind the terms prompt.
 */
package com.tm.saveme999.polis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The activity itself is the location listener passed to LocationManager, so onStop must remove it
 * and onConnected registers it again after the next connect.
 */
public class MainActivity extends Activity  implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Minimum time in milliseconds between updates, passed to requestLocationUpdates for both
     * providers.
     */
    public static final long UPDATE_INTERVAL = 5000;
    public static final long FASTEST_INTERVAL = UPDATE_INTERVAL;

    /**
     * Request code given to the Play Services error dialog; onActivityResult does nothing with it.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Request code for the runtime permission request; onRequestPermissionsResult matches it to
     * start location updates.
     */
    public static final int ALL_PERMISSIONS_RESULT = 1011;
    public GoogleApiClient googleApiClient;
    public LocationRequest locationRequest;

    ProgressDialog loadingDialog;
    private boolean hasPromptedLocationSettings = false;
    private boolean isPromptingLocationSettings = false;

    /**
     * Replaced in onCreate by a handler that updates the address label, so messages sent from
     * ReverseGeocodingTask's background thread are applied on the main thread.
     */
    private Handler mHandler = new Handler();
    private boolean isGPlayOK = false;

    /**
     * Set true by useThisLocation and cleared when onResume finds the fix expired; reporting and
     * the call flow check it first.
     */
    boolean hasFoundLocation=false;
    boolean hasFoundAddress = false;
    /**
     * Seconds since the epoch, not milliseconds; 0 means no fix has been accepted yet.
     */
    long locLastUpdatedTime = 0;
    LocationManager mLocationManager = null;
    boolean hasAcquiredGPSFix = false;

    /**
     * Message "what" code that mHandler treats as "set the address label to msg.obj".
     */
    private static final int UPDATE_ADDRESS =3333;

    /**
     * 999 lies outside every real latitude and longitude range, and onResume sets these values
     * again when the fix expires.
     */
    double lastLong=999;
    double lastLat=999;
    /**
     * onResume sets these to -1 and 99999 when the fix expires, and useThisLocation uses the same
     * two values when a fix lacks accuracy or altitude.
     */
    double locationAccuracy;
    double locationAltitude;

    /**
     * Holds the coordinate text "(lat, lng)" until reverse geocoding succeeds and formatAddress
     * replaces it with the street address.
     */
    String lastAddr1="";
    String lastTown="";
    String lastState="";
    String lastPostalCode="";
    String lastCountry="";

    /**
     * Counts taps on the settings button; showSettingsView checks it modulo 10.
     */
    int profileSettingsCount =0;


    public ArrayList<String> permissionsToRequest = new ArrayList<>();
    public ArrayList<String> permissionsRejected = new ArrayList<>();
    public ArrayList<String> permissions = new ArrayList<>();
    /**
     * Kept in a field so the colour buttons' click listeners can dismiss the dialog that
     * showColorSelection opens.
     */
    AlertDialog dialogColor = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset on every creation; it becomes true only when onLocationChanged receives a fix.
        UiUtil.isLocationAvail = false;

        // These shared handlers are created only once, so a later instance of this activity reuses
        // handlers made by an earlier one.
        if (UiUtil.presetMsgHandler == null) {
            UiUtil.presetMsgHandler = new Handler();
        }

        if (UiUtil.sendLocationMsgHandler == null) {
            UiUtil.sendLocationMsgHandler = new Handler();
        }

        // Only the permissions not yet granted are requested; if all are granted, no request is
        // made and location starts through onConnected alone.
        permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(android.Manifest.permission.RECORD_AUDIO);
        permissions.add(android.Manifest.permission.CAMERA);
        permissionsToRequest = permissionsToRequest(permissions);
        if (Build.VERSION.SDK_INT >= 23) {
            if (permissionsToRequest.size() > 0)
                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
        }
        // The client is connected in onStart and onResume, and onConnected is where location
        // updates begin.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        // The layout must be set before the findViewById calls below and before
        // updateBackgroundColor walks the button panel.
        setContentView(R.layout.activity_main_polis);
        setImageButtonEffect(findViewById(R.id.imageButtonSubmitReport));
        setImageButtonEffect(findViewById(R.id.buttonHelpGuide));
        setImageButtonEffect(findViewById(R.id.imageButtonPresetLoc));
        setImageButtonEffect(findViewById(R.id.buttonCall999));
        setImageButtonEffect(findViewById(R.id.buttonSettings));
        updateBackgroundColor();

        // Hide soft input keyboard by default
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The label lookup happens on each message, so the label shows whichever text was posted
        // last, either coordinates or the address.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATE_ADDRESS:
                        TextView addressLabel =
                                (TextView) findViewById(R.id.textViewCurAddr);
                        addressLabel.setText(String.valueOf(msg.obj));
                        break;
                }
            }
        };
        // The flag defaults to true, so a fresh install shows the terms prompt; this activity only
        // reads the flag and never writes it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isFirstLaunch = prefs.getBoolean(getString(R.string.app_is_first_launch), true);
        if (isFirstLaunch) {
            showProfilePrompt();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            // Called for any grant outcome; a denied permission or a location manager that is not
            // set yet makes requestLocation throw, which it catches and logs.
            case ALL_PERMISSIONS_RESULT:
                requestLocation();
                break;

        }

    }
    @Override
    protected void onStart() {
        super.onStart();
        // A second connect in onResume follows this one; Play Services ignores connect while
        // already connected or connecting.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing Play Services install is only logged here, and checkPlayServices may already
        // have finished the activity.
        if (!checkPlayServices()) {
            UiUtil.writeToLog("You need to install Google Play Services to use the App properly");
        }

        if (googleApiClient != null) {
            googleApiClient.connect();
        }

        // Check if we need to refresh our location
        long timeNow = System.currentTimeMillis() / 1000;
        // Both sides are in seconds; an expired fix clears every location and address field so the
        // screen shows "locating" until a new fix arrives.
        if (hasFoundLocation && (timeNow - this.locLastUpdatedTime) > UiUtil.LOCATION_EXPIRY_SECS) {
            UiUtil.writeToLog("Old detected location expired. We reset it.");
            locLastUpdatedTime = 0;
            hasFoundAddress=false;
            hasFoundLocation=false;
            lastLong = 999;
            lastLat=999;
            locationAccuracy = -1;
            locationAltitude = 99999;
            lastAddr1="";
            lastTown="";
            lastState="";
            lastPostalCode="";
            lastCountry="";
            TextView addressLabel =
                    (TextView) findViewById(R.id.textViewCurAddr);
            addressLabel.setText(getString(R.string.msg_locating));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isFirstLaunch = prefs.getBoolean(getString(R.string.app_is_first_launch), true);
        boolean isTutorialShown = false;

        // The tutorial prompt comes only after the first-launch flag is cleared, and it returns on
        // each resume until a tutorial button sets this key.
        boolean hasShownTutorial = prefs.getBoolean(getString(R.string.profile_has_viewed_tut_key), false);

        // When the tutorial dialog is shown, the PIN prompt below is skipped for this resume.
        if (!isFirstLaunch && !hasShownTutorial) {
            isTutorialShown = true;
            this.showGuideOptions(null);
        }

        // onPause stores this class name, so a match means this screen itself was paused; an empty
        // name means nothing has been paused yet in this process.
        if (UiUtil.nameOfLastStoppedActivity.equals(getClass().getName())  ||
                UiUtil.nameOfLastStoppedActivity.equals("")) {
            UiUtil.writeToLog("App going from background.");

            // UiUtil.isPINCodeActive prevents a second PIN prompt from being stacked on one that
            // is already open.
            if (!isFirstLaunch && !isTutorialShown) {
                if (!UiUtil.isPINCodeActive) {
                    UiUtil.promptPINCode(this);
                }
            }
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // A resolvable error builds an error dialog; an unresolvable one finishes the activity;
        // both cases return false.
        if(resultCode != ConnectionResult.SUCCESS) {
            if(apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Filters the wanted list in order, keeping only entries hasPermission reports as not granted;
     * an empty result means nothing to ask for.
     */
    private ArrayList<String> permissionsToRequest(ArrayList<String> wantedPermissions) {
        ArrayList<String> result = new ArrayList<>();

        for (String perm : wantedPermissions) {
            if (!hasPermission(perm)) {
                result.add(perm);
            }
        }

        return result;
    }

    private boolean hasPermission(String permission) {
        // Runtime permissions only exist from API 23 on
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        // Below API 23 permissions are granted at install, so every permission counts as held.
        return true;
    }

    /**
     * Terms dialog that cannot be dismissed: Accept opens Preferences and shows a toast asking for
     * profile details; Decline closes the activity.
     */
    private void showProfilePrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_terms_title));
        builder.setMessage(getString(R.string.app_terms_polis));
        builder.setCancelable(false);

        builder
                .setPositiveButton(getString(R.string.btn_Accept),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // Preferences is started before the toast, so the toast appears
                                // over the settings screen.
                                Intent intent = new Intent(MainActivity.this, Preferences.class);
                                startActivity(intent);
                                showEnterProfilePrompt();
                            }
                        });

        builder.setNegativeButton(getString(R.string.btn_Decline),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        finish();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Updates and the client start again through onStart's connect and onConnected.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume reads this value to decide whether the app is returning from the background and
        // needs the PIN prompt.
        UiUtil.nameOfLastStoppedActivity = this.getClass().getName();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showEnterProfilePrompt() {
        Toast toast = Toast.makeText(this, getString(R.string.msg_enter_profile), Toast.LENGTH_LONG);
        toast.show();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only unhandled items fall through to the superclass; every handled case returns true.
        boolean retVal = true;
        switch (item.getItemId()) {

            case R.id.menu_about:
                // Get version
                try {
                    // The About text is formatted with the installed versionName; if the package
                    // lookup fails, only a stack trace is printed and no prompt appears.
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String versionInfo = pInfo.versionName;
                    UiUtil.showInfoPrompt(this, UiUtil.getAppTitle(this),
                            String.format(getString(R.string.app_about), versionInfo));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.menu_exit:
                finish();
                break;
            case R.id.menu_settings:
                Intent intent = new Intent(this, Preferences.class);
                startActivity(intent);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    public boolean onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    public void showSettingsView(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String secondEmrContact = prefs.getString(getString(R.string.emr_phone_key2), "");

        profileSettingsCount++;
        // Diagnostics appear only on every tenth tap (10, 20, …) and only when the second
        // emergency-contact preference equals this fixed string; every other tap opens
        // Preferences.
        if (((profileSettingsCount%10) == 0) && secondEmrContact.equals("123412341234")) {
            String dateFmt = "yyyy-MM-dd hh:mm:ss";
            // Stored seconds are multiplied by 1000 for Date; the "hh" pattern gives a 12-hour
            // clock, and the expiry line adds LOCATION_EXPIRY_SECS to the fix time.
            String curLocationInfo = String.format("Found Location: %b\nFound Address: %b\n" +
                            "Location: (%.4f, %.4f)\nAltitude: %.4fm\nAddress: %s\nHor. Accuracy: %.4fm\n" +
                            "Detected: %s\nExpired: %s",
                    hasFoundLocation, hasFoundAddress, lastLat, lastLong, locationAltitude, lastAddr1,
                    locationAccuracy,
                    DateFormat.format(dateFmt, new java.util.Date(locLastUpdatedTime * 1000)),
                    DateFormat.format(dateFmt, new java.util.Date((locLastUpdatedTime + UiUtil.LOCATION_EXPIRY_SECS)*1000)));
            UiUtil.writeToLog("Showing detected location info: " + curLocationInfo);
            UiUtil.showInfoPromptWithAppTitle(this, curLocationInfo);
        } else {
            Intent intent = new Intent(this, Preferences.class);
            startActivity(intent);
        }
    }

    public void showPresetLocationView(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isFirstLaunch = prefs.getBoolean(getString(R.string.app_is_first_launch), true);
        if (isFirstLaunch) {
            showProfilePrompt();
        } else {
            // With no fix these extras carry the reset values: 999 coordinates and an empty or
            // coordinate-only address.
            Intent intent = new Intent(this, PresetLocationActivity.class);
            intent.putExtra(UiUtil.EXTRA_MESSAGE_CURRENT_ADDRESS, lastAddr1);
            intent.putExtra(UiUtil.EXTRA_MESSAGE_CURRENT_LNG, lastLong);
            intent.putExtra(UiUtil.EXTRA_MESSAGE_CURRENT_LAT, lastLat);
            startActivity(intent);
        }

    }
    public void sendSelectedService(final View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isFirstLaunch = prefs.getBoolean(getString(R.string.app_is_first_launch), true);
        if (isFirstLaunch) {
            showProfilePrompt();
            return;
        }
        // A report needs a fix, but an address is optional; without a geocoded address an empty
        // string is sent in its place.
        if (!hasFoundLocation) {
            UiUtil.showInfoPrompt(this, UiUtil.getAppTitle(this), getString(R.string.error_no_GPS));
            return;
        }

        final EditText eventdetailsCtl = (EditText)findViewById(R.id.editTextReportDetails);
        InputMethodManager imm =
                (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Hide soft keyboard before showing prompt
        imm.hideSoftInputFromWindow(eventdetailsCtl.getWindowToken(),0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(UiUtil.getAppTitle(this));
        builder.setMessage(getString(R.string.PanicConfirm));
        builder
                .setPositiveButton(getString(R.string.btn_Yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                UiUtil.loadingDialog = ProgressDialog.show(MainActivity.this,
                                        getString(R.string.str_loading), getString(R.string.str_plswait));

                                // The tapped incident button's tag holds the incident type string,
                                // so every button wired to this method must have a tag.
                                String lastSelectedIncident = view.getTag().toString();
                                String eventdetails = "";
                                if (eventdetailsCtl != null) {
                                    eventdetails = eventdetailsCtl.getText().toString();
                                }

                                // An empty postal code is replaced by "000000" before sending;
                                // sendLocationAndMakeEmrCall applies the same rule.
                                String postalCode="000000";
                                if ((lastPostalCode != null)  && (lastPostalCode.length() > 0)) {
                                    postalCode = lastPostalCode;
                                }

                                String incAddr = "";
                                EditText incAddrCtrl = (EditText)findViewById(R.id.editTextIncAddr);
                                if (incAddrCtrl != null) {
                                    incAddr = incAddrCtrl.getText().toString();
                                }

                                // The progress dialog is passed along to
                                // UiUtil.submitEmergencyReport, and the details box is cleared
                                // right after the call returns.
                                UiUtil.submitEmergencyReport(MainActivity.this, MainActivity.this, lastSelectedIncident, null, false, null,
                                        lastLat, lastLong, (hasFoundAddress ? lastAddr1:""),
                                        postalCode, eventdetails, incAddr, lastTown, lastState, lastCountry, UiUtil.loadingDialog, false);

                                // Need to reset diag box
                                eventdetailsCtl.setText("");
                            }
                        });

        // No clears nothing, so typed details stay for the next attempt.
        builder.setNegativeButton(getString(R.string.btn_No),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
    private void updateBackgroundColor() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored colour must be a string Color.parseColor accepts; "#8b0000" is used when no
        // choice has been saved.
        final String colorPref = prefs.getString(getString(R.string.profile_saveme_color), "#8b0000");
        ViewGroup currentView = (ViewGroup) findViewById(R.id.viewEventButtons);
        // Only the panel's direct LinearLayout children are searched, and each of their children
        // is treated as a button; views placed deeper are not recoloured.
        for(int i=0; i<currentView.getChildCount(); ++i) {
            View nextChild = currentView.getChildAt(i);
            if (nextChild instanceof LinearLayout) {
                for (int j=0; j<((ViewGroup) nextChild).getChildCount(); ++j) {
                    View button = ((ViewGroup) nextChild).getChildAt(j);
                    button.setBackgroundColor(Color.parseColor(colorPref));
                    button.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Returning false leaves the event unconsumed, so the button's click
                            // handler still runs after this highlight.
                            switch ( event.getAction() ) {
                                case MotionEvent.ACTION_DOWN:
                                    v.setBackgroundColor(Color.DKGRAY);
                                    v.invalidate();
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_OUTSIDE:
                                case MotionEvent.ACTION_CANCEL:
                                // MOVE also restores the colour, so the dark press highlight
                                // disappears as soon as the finger moves.
                                case MotionEvent.ACTION_MOVE:
                                    v.setBackgroundColor(Color.parseColor(colorPref));
                                    v.invalidate();
                                    break;
                            }
                            return false;
                        }
                    });
                }
            }
        }
    }
    public void showColorSelection(View view) {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.select_color, null);
        ViewGroup currentView = (ViewGroup) dialoglayout.findViewById(R.id.colorSelectionPanel);
        // Each Button's tag is a colour string used for its own background, the saved preference
        // and setButtonEffect's restore colour.
        for(int i=0; i<currentView.getChildCount(); ++i) {
            View nextChild = currentView.getChildAt(i);
            if (nextChild instanceof Button) {
                nextChild.setBackgroundColor(Color.parseColor(nextChild.getTag().toString()));
                nextChild.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        // commit writes synchronously, so updateBackgroundColor reads the new
                        // colour right after it.
                        editor.putString(getString(R.string.profile_saveme_color), v.getTag().toString());
                        editor.commit();
                        dialogColor.dismiss();
                        updateBackgroundColor();

                    }
                });
                setButtonEffect(nextChild);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialoglayout);
        // builder.show returns the dialog, which the click listeners above dismiss through this
        // field.
        dialogColor = builder.show();
    }
    /**
     * ACTION_UP or ACTION_CANCEL restores the colour, and it reads the view's tag, so the tag must
     * hold a colour string.
     */
    public static void setButtonEffect(View button){
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setBackgroundColor(Color.DKGRAY);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        v.setBackgroundColor(Color.parseColor(v.getTag().toString()));
                        v.invalidate();
                        break;
                    }
                }
                return false;
            }
        });
    }
    /**
     * The view must be an ImageView with a drawable, because the cast and getDrawable are
     * unchecked. The filter is set on down and cleared on up or cancel.
     */
    public static void setImageButtonEffect(View button){
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((ImageView)v).getDrawable().setColorFilter(0xb5220000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        ((ImageView)v).getDrawable().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                return false;
            }
        });
    }

    public void sendLocationAndMakeEmrCall(final View view) {
        final Context context = view.getContext();
        // Runs the network post off the main thread and always ends by dialling on the UI thread,
        // whether the post succeeded, failed or was skipped.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Without a fix no location is sent, and control goes straight to dismissing the
                // dialog and dialling.
                if (hasFoundLocation) {
                    // Send current location to 999 (if we have location)
                    HttpClient httpclient;
                    HttpPost httppost;
                    try {
                        httpclient = new DefaultHttpClient();
                        // The body is XML sent with a SOAPAction header that appends
                        // "/saveme999Request" to the service URL.
                        httppost = new HttpPost(UiUtil.getWebServiceURL());

                        httppost.setHeader("Content-Type", "text/xml; charset=UTF-8");
                        httppost.setHeader("SOAPAction", UiUtil.getWebServiceURL() + "/saveme999Request");
                        httppost.setHeader("User-Agent", UiUtil.WEB_SERVICE_USERAGENT);

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        String namePref = prefs.getString(context.getString(R.string.profile_name_key), "");
                        String phonePref = prefs.getString(context.getString(R.string.profile_phone_key), "");
                        String addrPref = prefs.getString(context.getString(R.string.addr_lines_key), "");
                        String addrstatePref = prefs.getString(context.getString(R.string.addr_state_key), "");

                        // An empty postal code becomes "000000", the same rule used when
                        // submitting a report.
                        String postalCode = "000000";
                        if ((lastPostalCode != null)  && (lastPostalCode.length() > 0)) {
                            postalCode = lastPostalCode;
                        }
                        // Profile name, phone and home address come from preferences; the six
                        // empty strings fill request fields this call does not use.
                        String postBody = UiUtil.buildSaveMeRequest(phonePref, namePref, lastLat, lastLong,
                                (hasFoundAddress ? lastAddr1:""), "", lastTown,
                                lastState, postalCode, lastCountry, addrPref, addrstatePref,
                                "", "", "", "", "", "",
                                context);

                        // Execute HTTP Post Request
                        StringEntity se = new StringEntity(postBody, "UTF-8");
                        httppost.setEntity(se);
                        HttpResponse response = httpclient.execute(httppost);
                        int code = response.getStatusLine().getStatusCode();
                        HttpEntity entity = response.getEntity();
                        UiUtil.writeToLog(String.format("SaveMe location submission for 999 returns code: %d", code));
                        // The status code is always logged; the response body is read and logged
                        // only for a 200 reply with an entity.
                        if (entity != null && code == 200) {
                            String responseBody = EntityUtils.toString(entity);
                            UiUtil.writeToLog(String.format("SaveMe location submission for 999 Response body: %s", responseBody));
                        }
                    } catch(Exception ex) {
                        UiUtil.writeToLog("Submit location when call 999 error: " + ex.getMessage());
                    }
                }
                // loadingDialog is the one performcall999 showed before starting this flow, so it
                // is dismissed before the dialler opens.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        call999Directly(view);
                    }
                });
            }
        };
        thread.start();


    }
    public void call999Directly(View view) {
        final Context context = view.getContext();
        // ACTION_DIAL opens the dialler with the number filled in but does not place the call, so
        // no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel: 999"));
        context.startActivity(intent);
    }
    public void performcall999(final View view) {
        // With a fix, confirming shows a progress dialog and then posts location before dialling;
        // without one, the user is offered location settings or a direct dial.
        if (hasFoundLocation) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(UiUtil.getAppTitle(this));
            builder.setMessage(getString(R.string.msg_confirm_call999));
            builder
                    .setPositiveButton(getString(R.string.btn_Yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.dismiss();

                                    // Flush location data before call 999
                                    // Use a loading dialog to show that we're doing something
                                    loadingDialog = ProgressDialog.show(MainActivity.this,
                                            getString(R.string.str_loading), getString(R.string.str_plswait));
                                    // The work is posted to run 100 ms later, so the click handler
                                    // returns before the thread starts.
                                    mHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            sendLocationAndMakeEmrCall(view);
                                        }
                                    }, 100L);
                                }
                            });

            builder.setNegativeButton(getString(R.string.btn_No),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            // This dialog sends no location, because there is none to send.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getResources().getString(R.string.msg_confirm_call999_location));
            dialog.setPositiveButton(getResources().getString(R.string.btn_LocSettings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                    startActivity(myIntent);
                }
            });
            dialog.setNegativeButton(getString(R.string.button_call999_s), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    call999Directly(view);
                }
            });
            dialog.show();
        }
    }

    public void showNearbyAgencies(View view) {
        // The progress dialog is kept in UiUtil.loadingDialog, not here, and this activity never
        // dismisses it.
        UiUtil.loadingDialog = ProgressDialog.show(this, getString(R.string.str_loading), getString(R.string.str_plswait));
        Intent intent = new Intent(this, NearbyServicesActivity.class);
        startActivity(intent);
    }

    public void showNearbyEmr(View view) {
        UiUtil.loadingDialog = ProgressDialog.show(this, getString(R.string.str_loading), getString(R.string.str_plswait));
        Intent intent = new Intent(this, NearbyEmrActivity.class);
        startActivity(intent);
    }

    public void displayCurrentLocation(View v) {
        // lastAddr1 shows either the coordinate text or, once geocoding succeeds, the street
        // address.
        if (!hasFoundLocation) {
            UiUtil.showInfoPrompt(this, UiUtil.getAppTitle(this), getString(R.string.error_no_GPS));
        } else {
            // dump current address
            UiUtil.showInfoPrompt(this, UiUtil.getAppTitle(this),
                    getString(R.string.msg_located) + " " + lastAddr1);
        }
    }
    public void showGuideOptions(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(UiUtil.getAppTitle(this));
        builder.setMessage(getString(R.string.msg_select_tutorial));
        // Both buttons set the viewed flag before opening the browser, so onResume does not show
        // this dialog again.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final String deviceLang = getString(R.string.res_lang);
        builder.setPositiveButton(getString(R.string.msg_video_tutorial),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.profile_has_viewed_tut_key), true);
                        editor.commit();

                        // A "ms" resource language picks the Malay page; every other language gets
                        // the English one.
                        String s = deviceLang.equals("ms") ? "https://saveme.999.gov.my/video/my" : "https://saveme.999.gov.my/video/en";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(s));
                        startActivity(i);
                    }
                });

        builder.setNegativeButton(getString(R.string.msg_web_tutorial),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.profile_has_viewed_tut_key), true);
                        editor.commit();

                        String s = deviceLang.equals("ms") ? "https://saveme.999.gov.my/userguide/my" : "https://saveme.999.gov.my/userguide/en";
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                        startActivity(browserIntent);
                    }
                });

        // The dialog cannot be cancelled until a tutorial has been viewed, which forces a choice
        // on the first showing.
        boolean hasShownTutorial = prefs.getBoolean(getString(R.string.profile_has_viewed_tut_key), false);
        if (!hasShownTutorial) {
            builder.setCancelable(false);
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * No-op; updates come from LocationManager, which keeps delivering them when the client is
     * suspended.
     */
    public void onConnectionSuspended(int i) {

    }
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        UiUtil.writeToLog("Google Play Services Connected");

        // The manager is set only here, so requestLocation works only after the client has
        // connected.
        mLocationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        UiUtil.writeToLog("Finding location");
        requestLocation();
    }
    public void requestLocation() {
        try {
            // Network updates come at most every 5000 ms and only after moving at least 1000 m;
            // GPS uses the same time with a 100 m distance.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    UPDATE_INTERVAL, 1000, this);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    UPDATE_INTERVAL, 100, this);
        } catch (Exception ex) {
            UiUtil.writeToLog("Location access error: " + ex.getMessage());
        }
    }
    @Override
    public void onLocationChanged(Location location) {
        UiUtil.writeToLog(location.getProvider() + "'s location Detected: " + location.getLatitude() + "," + location.getLongitude() +
                ". Accuracy (m) = " + location.getAccuracy());

        // Recomputed for each fix, so this means "the current fix came from GPS", not that GPS
        // ever answered.
        hasAcquiredGPSFix = LocationManager.GPS_PROVIDER.equals(location.getProvider());

        // These shared values are updated for every fix, including ones useThisLocation then
        // ignores.
        UiUtil.isLocationAvail = true;
        UiUtil.lastLat = location.getLatitude();
        UiUtil.lastLng = location.getLongitude();

        this.useThisLocation(location);
    }
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void useThisLocation(Location location) {
        // GPS fixes are always accepted; other fixes only after 60 s since the last accepted one.
        // For example, with a fix accepted at t=1000, a network fix at t=1030 is dropped and one
        // at t=1060 is kept.
        long timeNow = System.currentTimeMillis() / 1000;
        // Always take new GPS fix over a cached network cell one.
        if (hasAcquiredGPSFix || ((timeNow - this.locLastUpdatedTime) >= 60)) {
            // Accepting a fix sets the timestamp that both this 60 s window and onResume's expiry
            // check measure from.
            this.locLastUpdatedTime = timeNow;

            lastLong = location.getLongitude();
            lastLat = location.getLatitude();
            // Missing accuracy or altitude is stored as -1 or 99999, the values onResume uses on
            // reset.
            locationAccuracy = location.hasAccuracy() ? location.getAccuracy() : -1;
            locationAltitude = location.hasAltitude() ?  location.getAltitude() : 99999;
            hasFoundLocation = true;
            hasFoundAddress = false;
            // Coordinates are rounded to at most four decimals, so 101.6869123 appears as
            // "101.6869".
            DecimalFormat df = new DecimalFormat("#.####");
            String addressText = "(" + df.format(lastLat) + ", " + df.format(lastLong) + ")";
            UiUtil.writeToLog("Current coordinate: " +  addressText);
            lastAddr1 =  addressText;
            // The label shows coordinates first, and the geocoding result replaces them if it
            // arrives.
            Message.obtain(mHandler, UPDATE_ADDRESS, addressText).sendToTarget();
            // hasFoundAddress was just cleared, so until geocoding finishes, reports send an empty
            // address for this fix.
            getAddressViaGoogle(location);
        }
    }
    /**
     * Runs the Geocoder lookup off the main thread and returns nothing; results arrive only
     * through formatAddress and mHandler.
     */
    private class ReverseGeocodingTask extends AsyncTask<Location, Void, Void> {
        Context mContext;

        public ReverseGeocodingTask(Context context) {
            super();
            mContext = context;
        }
        @Override
        protected Void doInBackground(Location... params) {

            // The default locale sets the language of the returned address text.
            Locale curLocale = Locale.getDefault();
            Geocoder geocoder = new Geocoder(mContext, curLocale);

            Location loc = params[0];
            List<Address> addresses = null;
            try {
                // At most one result is requested; an IOException leaves the list null, so no
                // address is set for this fix.
                addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only the first address is used; a null or empty list leaves the coordinate text and
            // hasFoundAddress false.
            if (addresses != null && addresses.size() > 0) {
                // Reverse geocoding succeeded, use the first address
                Address address = addresses.get(0);
                JSONObject respObj = UiUtil.getFullAddressObj(address);
                // A null result from UiUtil.getFullAddressObj is skipped the same way as a failed
                // lookup.
                if ((respObj != null)) {
                    formatAddress(respObj);
                }
            }
            return null;
        }
    }
    private void getAddressViaGoogle(Location location) {
        // Without a Geocoder backend, no task runs and the address stays as coordinate text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent()) {
            (new ReverseGeocodingTask(MainActivity.this)).execute(location);
        }
    }

    private void promptLocationSettings() {
        // Records that the settings prompt has been shown and is still open; either button clears
        // the "open" flag.
        hasPromptedLocationSettings = true;
        isPromptingLocationSettings = true;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getResources().getString(R.string.error_no_GPS2));
        dialog.setPositiveButton(getResources().getString(R.string.btn_LocSettings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                isPromptingLocationSettings = false;
                Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                startActivity(myIntent);
            }
        });
        dialog.setNegativeButton(getString(R.string.btn_LocSettingsCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                isPromptingLocationSettings = false;
            }
        });
        dialog.show();
    }
    /**
     * Runs on the geocoding background thread and reaches the label only through the posted
     * message; any missing key becomes an empty string.
     */
    private void formatAddress(JSONObject addr) {
        try {
            lastAddr1 = addr.has("addressText") ? addr.getString("addressText") : "";
            lastTown = addr.has("town") ? addr.getString("town") : "";
            lastState = addr.has("state") ? addr.getString("state") : "";
            lastPostalCode = addr.has("postalCode") ? addr.getString("postalCode") : "";
            lastCountry = addr.has("country") ? addr.getString("country") : "";
            hasFoundAddress = true;
            // The label shows the street address, the same text reports will send now that
            // hasFoundAddress is true.
            Message.obtain(mHandler, UPDATE_ADDRESS, lastAddr1).sendToTarget();
        } catch(Exception ex) {
            UiUtil.writeToLog("formatAddress error: " + ex.getMessage());
        }
    }
}
