/*
 * Form for creating a new preset location or editing an existing one. When the intent carries a
 * non-empty preset name, onCreate switches to edit mode: it fills the fields and keeps the preset
 * ID in editedLocationID. savePresetLocation checks the fields, then either overwrites the preset
 * with that ID or adds a new one, notifies the UiUtil handlers and closes. showCurrentLocation
 * copies the caller-supplied current address and coordinates into the form. The pause and resume
 * overrides work with UiUtil's shared state to ask for the PIN again after the app returns.
 */
package com.tm.saveme999.polis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AddPresetActivity extends Activity {
	String currentAddress="";
	double currentLong=0;
	double currentLat=0;
	/**
	 * Stays null for a new preset. In edit mode it holds the preset ID, and it decides whether
	 * saving overwrites an existing preset or adds a new one.
	 */
	String editedLocationID=null;
	/**
	 * Prints at most four decimals with a dot separator in every locale and drops trailing zeros,
	 * so 3.13901 is shown as "3.139".
	 */
	DecimalFormat df = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US)); 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_preset);
		
		Intent intent = getIntent();
		currentAddress=intent.getStringExtra(UiUtil.EXTRA_MESSAGE_CURRENT_ADDRESS);
		currentLong=intent.getDoubleExtra(UiUtil.EXTRA_MESSAGE_CURRENT_LNG, 0);
		currentLat=intent.getDoubleExtra(UiUtil.EXTRA_MESSAGE_CURRENT_LAT,0);
		String presetLocationName=intent.getStringExtra(UiUtil.EXTRA_MESSAGE_PRESET_NAME);
		
		if (presetLocationName!=null && presetLocationName.length()>0){
			//edit a preset location
			setTitle (presetLocationName);
			
			Button buttonEdit=(Button)findViewById(R.id.buttonSaveLocation);
			buttonEdit.setText(getString(R.string.SaveLocation));
			
			editedLocationID=intent.getStringExtra(UiUtil.EXTRA_MESSAGE_PRESET_ID);
			
			EditText locationName=(EditText)findViewById(R.id.editTextLocationName);
			locationName.setText(presetLocationName);
			
			EditText locationInfo=(EditText)findViewById(R.id.editTextDetails);
			String presetInfo=intent.getStringExtra(UiUtil.EXTRA_MESSAGE_PRESET_INFO);
			// A missing info extra leaves the field empty instead of setting null.
			if (presetInfo!=null)
				locationInfo.setText(presetInfo);
			EditText locationAddr=(EditText)findViewById(R.id.editTextLocationAddress);
			locationAddr.setText(intent.getStringExtra(UiUtil.EXTRA_MESSAGE_PRESET_ADDR));
			
			double lat=intent.getDoubleExtra(UiUtil.EXTRA_MESSAGE_PRESET_LAT, 0);
			double lng=intent.getDoubleExtra(UiUtil.EXTRA_MESSAGE_PRESET_LONG, 0);
			// The coordinate fields are filled only when the stored pair passes the check.
			// Otherwise they stay blank, so they are not parsed again on save.
			if (UiUtil.isValidLongLat(lat, lng)){
				EditText locationLng=(EditText)findViewById(R.id.editTextLocLng);
				locationLng.setText(df.format(lng));
				EditText locationLat=(EditText)findViewById(R.id.editTextLocLat);
				locationLat.setText(df.format(lat));				
			}
		}
	}
	
	
	public void savePresetLocation(View v){
		String locationName=((TextView)findViewById(R.id.editTextLocationName)).getText().toString();
		String locationAddress=((TextView)findViewById(R.id.editTextLocationAddress)).getText().toString();
		String strLocationLat=((TextView)findViewById(R.id.editTextLocLat)).getText().toString();
		String strLocationLng=((TextView)findViewById(R.id.editTextLocLng)).getText().toString();
		String locInfo=((TextView)findViewById(R.id.editTextDetails)).getText().toString();
		
		if (locationName.length()==0)
			UiUtil.showInfoPromptWithAppTitle(this, getString(R.string.LocNameMissing));
		else if (locationAddress.length()==0)
			UiUtil.showInfoPromptWithAppTitle(this, getString(R.string.LocAddressMissing));
		else {
			// 999 is what gets saved when the user leaves both coordinate fields empty.
			double lat=999;
			double lng=999;
			
			try {
				// If either field has text, both are parsed. An empty or malformed field throws
				// NumberFormatException, and a pair that fails the range check throws explicitly.
				// Either way the catch below shows the coordinate prompt and the activity stays
				// open.
				if (strLocationLat.length()>0 || strLocationLng.length()>0) {
					//if user had entered coordinates, ensure they are valid
					lat=Double.parseDouble(strLocationLat);
					lng=Double.parseDouble(strLocationLng);
					if (!UiUtil.isValidLongLat(lat, lng))
						throw new Exception();
				}

				PresetLocationInfo loc=new PresetLocationInfo();
				loc.setLocationName(locationName);
				loc.setAddress(locationAddress);
				loc.setLng(lng);
				loc.setLat(lat);
				loc.setExtraInfo(locInfo);
				if (editedLocationID!=null){
					loc.setPresetID(editedLocationID);
					PresetLocUtil.savePresetLocation(this, loc);
				}else{
					// A new preset's ID is the current time in milliseconds as a decimal string.
					loc.setPresetID(String.valueOf(System.currentTimeMillis()));
					PresetLocUtil.addPresetLocation(this, loc);
				}
				// Each registered handler gets the same message, EXTRA_MESSAGE_PRESET_UPDATE with no
				// object.
				if (UiUtil.presetMsgHandler!=null)
			    	Message.obtain(UiUtil.presetMsgHandler, UiUtil.EXTRA_MESSAGE_PRESET_UPDATE,null).sendToTarget();
				if (UiUtil.sendLocationMsgHandler!=null)
					Message.obtain(UiUtil.sendLocationMsgHandler, UiUtil.EXTRA_MESSAGE_PRESET_UPDATE,null).sendToTarget();
				// Only reached after a successful save and the notifications.
				finish();
			} catch (Exception err){
				UiUtil.showInfoPromptWithAppTitle(this, getString(R.string.LocCoordMissing));
			}
		}
	}
	public void showCurrentLocation(View v){
		// The fields are overwritten only when the location received at launch is valid. Otherwise
		// the user sees an error and the form is left unchanged.
		if (UiUtil.isValidLongLat(currentLat, currentLong)){
			((TextView)findViewById(R.id.editTextLocationAddress)).setText(currentAddress);
			((TextView)findViewById(R.id.editTextLocLat)).setText(df.format(currentLat));
			((TextView)findViewById(R.id.editTextLocLng)).setText(df.format(currentLong));
		} else
			UiUtil.showInfoPrompt(this, getString(R.string.app_name), getString(R.string.LocationError));
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	  public void onPause() {
	      super.onPause();
		  // Records this class as the last paused activity. onResume compares against it.
		  UiUtil.nameOfLastStoppedActivity=getClass().getName();
  	}

	@Override
  public void onResume() {
		super.onResume();
    	// This prompts only when no other activity has recorded its own pause in between, which it
    	// would do, for example, by being opened from here. It also requires that a PIN prompt is
    	// not already showing.
    	if (UiUtil.nameOfLastStoppedActivity.equals(getClass().getName()) && !UiUtil.isPINCodeActive){ //return from background mode to this app
    		UiUtil.promptPINCode(this);
    	}
  }
}
