/*
 * Collects a user profile (name, gender, ID, phones, emergency contacts, address, vehicle, photo)
 * on a preference screen, checks it, and sends it to a SOAP web service. onCreate loads the
 * screen, fills each summary, hides several entries and locks the identity fields after the first
 * launch. The save entry, the menu item and the back key all lead to saveSettings, which runs
 * isSettingsOK, shows loadingDialog and then posts performSaveSettings. That method sends the
 * profile on a worker thread; for reply codes 11 to 13 it chains an SMS request and a key request,
 * then calls saveSettings again. Every reply goes back to the UI thread to dismiss loadingDialog,
 * and the photo path stores a 64x64 JPEG as Base64 in the default SharedPreferences.
 */
package com.tm.saveme999.polis;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * As the change listener, the activity refreshes the summary of whichever entry changed and flags
 * unsaved edits, which onBackPressed later reads.
 */
public class Preferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Request code for the gallery pick; onActivityResult uses it to pick its branch, so it must
	 * differ from CAMERA_PIC_REQUEST.
	 */
	private static final int	SELECT_PHOTO	= 100;

	/**
	 * Request code for the camera capture, matched in the second case of onActivityResult.
	 */
	private static final int	CAMERA_PIC_REQUEST	= 1337;

	/**
	 * Shared by saveSettings, the verification-code OK handler and every runOnUiThread callback.
	 * Each new ProgressDialog.show replaces the reference, so each later dismiss() acts on the
	 * most recently shown dialog.
	 */
	@SuppressWarnings("deprecation")
	ProgressDialog			loadingDialog;

	/**
	 * Counts remove-photo choices for the life of this activity instance only; a recreated
	 * activity starts again from 0.
	 */
	private int						removePhotoClickCount		= 0;
	/**
	 * Only ever set to true in this class, by onSharedPreferenceChanged. That includes writes made
	 * by the activity itself, such as a photo save or the NRIC type reset in onCreate.
	 */
	private boolean					hasPreferencesChanged		= false;
	/**
	 * Created with the activity on the main thread, so the runnables posted through it
	 * (performSaveSettings, the repeated saveSettings) run on the UI thread.
	 */
	private Handler	mHandler	= new Handler();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate builds the window, or it would not apply.
		setTheme(android.R.style.Theme_Light);
		super.onCreate(savedInstanceState);
		// Inflates the entries that every later findPreference lookup in this class depends on; a
		// key missing from that XML would make those lookups return null.
		addPreferencesFromResource(R.xml.preferences);

		// If the package lookup or the format fails, the exception is only printed and the
		// activity keeps its default title.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String versionInfo = pInfo.versionName;
			setTitle(String.format(getString(R.string.app_title2), versionInfo));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Walks only the top-level entries; initSummary recurses into categories, so each leaf
		// entry shows its current value as its summary.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
			Preference p = getPreferenceScreen().getPreference(i);
			initSummary(p);
		}
		// Registered before the NRIC type reset below, so that reset already reaches
		// onSharedPreferenceChanged and marks the screen as changed.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// Remove certain preferences from the screen
		@SuppressWarnings("deprecation")
		PreferenceCategory category = (PreferenceCategory) findPreference("other_preference");
		// Removed entries stay off the screen, but their stored values remain; the fingerprint
		// key, for one, is still written after a successful key request.
		Preference pref = getPreferenceManager().findPreference( getString(R.string.profile_saveme_color) );
		category.removePreference(pref);
		pref = getPreferenceManager().findPreference( getString(R.string.profile_saveme_accessibility) );
		category.removePreference(pref);
		pref = getPreferenceManager().findPreference( getString(R.string.profile_saveme_fingerprint) );
		category.removePreference(pref);
		pref = getPreferenceManager().findPreference( getString(R.string.profile_saveme_sms_num) );
		category.removePreference(pref);
		pref = getPreferenceManager().findPreference( getString(R.string.profile_saveme_preset_locs) );
		category.removePreference(pref);
		
		String[] disabilityCatArray= getResources().getStringArray(R.array.disability_cat_backend);
		category = (PreferenceCategory) findPreference("general_pref");
		// Once the disability and OKU entries are removed, findPreference returns null for them,
		// which is why performSaveSettings null-checks the OKU entry and sends fixed disability
		// values.
		pref = getPreferenceManager().findPreference( getString(R.string.profile_disability_key) );
		category.removePreference( pref );
		pref = getPreferenceManager().findPreference( getString(R.string.profile_OKU_key) );
		category.removePreference(pref);
		
		// The default shared preferences, which is the same store the preference screen reads from
		// and writes to.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		boolean hasRemovedNRICType = false;
		
		// Remove the selected NRIC Type value if it is no longer listed in the ic_types array
		// If removed, the IC fields are left editable so the user can key them in again
		ListPreference nricTypePrefCtrl = (ListPreference) findPreference( getString( R.string.profile_NRIC_type_key ) );
		// getEntry gives the label matching the stored value. It is null when nothing is stored or
		// the stored value matches no entry, and that case also counts as a removed type.
		if (nricTypePrefCtrl!=null)
		{
			CharSequence entry = nricTypePrefCtrl.getEntry();
			if (entry!=null) 
			{
				String[] icTypeArray = getResources().getStringArray(R.array.ic_types);
				for (int i=0; i<icTypeArray.length; i++)
				{	
					// A label missing from ic_types (lookup below 0) clears the stored type.
					// Putting null on a SharedPreferences editor removes the key, so the list
					// reverts to no selection.
					int nricTypeCode = UiUtil.indexOfStringInArray( entry.toString(), icTypeArray );
					if (nricTypeCode < 0 )
					{
						SharedPreferences.Editor editor = preferences.edit();				
						editor.putString(getString(R.string.profile_NRIC_type_key), null);
						editor.commit();
						hasRemovedNRICType = true;
					}
				}
			}
			else hasRemovedNRICType = true;
		}

		// If the application is not a first launch, then the name, gender and nric fields
		// cannot be changed.  They will be disabled here
		boolean isFirstLaunch = preferences.getBoolean(getString(R.string.app_is_first_launch), true);
		// The flag defaults to true, so on a fresh install every field stays editable;
		// saveProfileAndCloseView writes false after the server accepts the profile.
		if ( !isFirstLaunch )
		{
			Preference prefName = getPreferenceManager().findPreference( getString(R.string.profile_name_key) );
			prefName.setEnabled(false);
			
			Preference prefGender = getPreferenceManager().findPreference( getString(R.string.profile_gender_key) );
			prefGender.setEnabled(false);
			
			// The ID number and type are locked only when a still-valid type survived the check
			// above; otherwise the user must be able to pick a type and re-enter the number.
			if (!hasRemovedNRICType)
			{
				Preference prefNRIC = getPreferenceManager().findPreference( getString(R.string.profile_NRIC_key) );
				prefNRIC.setEnabled(false);
			
				Preference prefNRICType = getPreferenceManager().findPreference( getString( R.string.profile_NRIC_type_key) );
				prefNRICType.setEnabled(false);
			}
		}	
		
		// OnClickListener for Save Button
		Preference saveSettingPrefButton = findPreference(getString(R.string.profile_savebutton_key));
		// Returning true marks the click as handled, so the entry does nothing beyond calling
		// saveSettings.
		saveSettingPrefButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
            @Override
            public boolean onPreferenceClick(Preference preference) 
            {		
            	saveSettings();         	
         	   return true;
            }
        });
		
		// OnClickListener for Add Photo Button
		Preference addPhotoPrefButton = findPreference(getString(R.string.profile_photo_key));
		// The photo entry works as a button; its key doubles as the storage key for the Base64
		// photo string.
		addPhotoPrefButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
            @Override
            public boolean onPreferenceClick(Preference preference) 
            {		
            	promptToSelectPhoto();
         	    return true;
            }
        });
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
    public boolean isValidFragment(String fragmentName)
    {
        // Accepts only a fragment whose class name equals this activity's name; every other
        // fragment name is refused.
        return Preferences.class.getName().equals(fragmentName);
    }
	
	// Helper method to remove the profile photo
	// Called each time the user picks the remove option in the photo dialog
	public void removeProfilePhoto()
	{
		// Removing a key that is absent is harmless, so the confirmation is shown whether or not a
		// photo was stored.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();						
			
		// Remove the profile photo from the stored preferences
		editor.remove(getString(R.string.profile_photo_key));			
		editor.commit();
		UiUtil.showInfoPromptWithAppTitle(this, getString(R.string.msg_profile_photo_removed));
	}
	
	// User clicks on the Add Photo preference
	// Prompt him with the options to add a photo (from gallery or camera) or delete the existing photo
    @SuppressWarnings("deprecation")
	public void promptToSelectPhoto()
    {
    	// Final so that the item click listener can read the stored phone number, and so can the
    	// icon code below.
    	final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
    
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		 builder.setTitle(R.string.title_select_photo)
		           .setItems(R.array.select_photo_options, new DialogInterface.OnClickListener() 
		           {
		    	
		               public void onClick(DialogInterface dialog, int which) 
		               {
		            	   
		            	   // which is the tapped row's index in select_photo_options, so the rows
		            	   // must stay in the order gallery, camera, remove.
		            	   switch (which )
		            	   {
		            	   		case 0:
		   		           		{
		   		           			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			   		           		photoPickerIntent.setType("image/*");
			   		           		startActivityForResult(photoPickerIntent, SELECT_PHOTO); 
		   		           			break;
		   		           		}
		            	   		case 1:
		            	   		{
		            	   			// Without an EXTRA_OUTPUT Uri the camera returns only a small
		            	   			// thumbnail bitmap in the "data" extra, which is what
		            	   			// onActivityResult reads.
		            	   			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		            	   			startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST); 
		            	   			break;
		            	   		}
		            	   		case 2:
		            	   		{
		            	   			// Incremented before the check, so the 10th, 20th and later
		            	   			// taps reach it: for example 10 % 10 == 0, while 9 % 10 is 9
		            	   			// and skips it.
		            	   			removePhotoClickCount++;
		            	   			removeProfilePhoto();
		            	   			
		            	   			// Every 10th removal with the special phone number shows the build info
		            	   			if (removePhotoClickCount%10 == 0)
		            	   			{
		            	   				// The empty default keeps equals from being called on null
		            	   				// when no phone number is stored.
		            	   				String phoneNumber = preferences.getString(
		            	   						getString(R.string.profile_phone_key), "");
		            	   				if (phoneNumber.equals( "123412341234"))					
		    								{
		            	   					// The message is built from the app title, both web
		            	   					// service URLs and the stored SMS center number.
		            	   					String msg = UiUtil.getAppTitle(Preferences.this) + " Production Build\n\nURL1  : " + 
		            	   							UiUtil.getWebServiceURL() + "\n\nURL2  : " + UiUtil.getWebServiceURL2() +
		            	   							"\n\nSMS Gateway: " + UiUtil.getSMSCenterNumber(Preferences.this);		
		            	   					UiUtil.showInfoPromptWithAppTitle(Preferences.this, msg);
		    								}
		            	   			}
		            	   			break;
		            	   		}
		            	   }
		               }
		    });
			
			// If photo exists, put the photo into the dialog's icon
			String encodeImageStr = preferences.getString(getString(R.string.profile_photo_key),
					 null);
			// The stored string is the Base64 JPEG written by savePhotoToProfile, decoded back
			// into a bitmap so the dialog icon previews the current photo.
			if ( encodeImageStr!=null ) 
			{
				byte[] decodedString = Base64.decode(encodeImageStr, Base64.DEFAULT);
		        Bitmap decodedBmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);	
		        
		        Drawable d = new BitmapDrawable(getResources(), decodedBmp);
		        builder.setIcon(d);
			}
			
		      // Each call builds a new dialog; nothing keeps a reference to it after show.
		      AlertDialog dialog = builder.create();
		      dialog.show();
    }
 
    // Helper method. This is called to save the photo to the profile
    // This is called after the photo is selected from the gallery or taken from the camera
    public void savePhotoToProfile( Bitmap photo )
    {
    	// Scaled to a fixed 64x64 without keeping the aspect ratio and without filtering, so a
    	// 640x480 picture is squeezed horizontally into a square.
    	Bitmap resizedImage = Bitmap.createScaledBitmap(photo,64,64,false);
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();  
    	// JPEG at quality 100. Base64.DEFAULT then wraps the output with line breaks, and the
    	// result is later sent inside the photo element of the profile request.
    	resizedImage.compress(Bitmap.CompressFormat.JPEG, 100, baos); 
    	byte[] byteArrayImage = baos.toByteArray(); 
    	
    	String encodedImageStr = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    	    
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
					
		// Store the profile photo to the stored preferences
		editor.putString(getString(R.string.profile_photo_key), encodedImageStr);			
		editor.commit();
		UiUtil.showInfoPromptWithAppTitle(this, getString(R.string.msg_profile_photo_set));
    }
    
    @Override    
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
    {    
        // super is called first, then only the two request codes of this class are handled; any
        // other code falls through the switch untouched.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
        
        switch(requestCode) 
        { 
	        case SELECT_PHOTO:
	        	{
		            // A cancelled pick gives RESULT_CANCELED and leaves the stored photo as it
		            // was.
		            if(resultCode == RESULT_OK)
		            {  
		                Uri selectedImage = imageReturnedIntent.getData();
		                try 
		                {
		                    // Opens the picked Uri through the content resolver; a failure to open
		                    // or read is only printed, and no photo is saved.
		                    InputStream imageStream = getContentResolver().openInputStream(selectedImage);
		                    Bitmap selectedImageDecoded = BitmapFactory.decodeStream(imageStream);
		                    imageStream.close();
		                    // null when the picked item is no picture
		                    if (selectedImageDecoded != null)
		                    	savePhotoToProfile(selectedImageDecoded);
		                    
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
		            }
		            break;
	        	}
	        case CAMERA_PIC_REQUEST:
	        	{    
		            // Only a successful capture is used; the thumbnail is scaled again to 64x64 in
		            // savePhotoToProfile.
		            if (resultCode == RESULT_OK) 
		            {  
		                // Reads the thumbnail that the camera placed under the "data" extra when
		                // no output Uri was given.
		                Bitmap thumbnail = (Bitmap) imageReturnedIntent.getExtras().get("data"); 
		                
		                savePhotoToProfile(thumbnail);
		            }
		            break;
	        	}
        }
    }
    
    @Override
    public void onBackPressed() 
    {
    	SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
    	boolean isFirstLaunch = preferences.getBoolean(getString(R.string.app_is_first_launch), true);
    	    	
    	// Back closes the screen directly only after a completed first save with no edits since
    	// the activity opened. Otherwise it goes through saveSettings, and since
    	// super.onBackPressed is not called the screen stays open until a save succeeds.
    	if ((!isFirstLaunch)&&(!hasPreferencesChanged))
    	{
    		finish();
    	}
    	else
    	{
    		saveSettings();
    	}
    }
    
    /**
     * Runs the checks in a fixed order and stops at the first failure, showing that check's
     * message. For example, the name "Al" (length 2) fails first even if every other field is also
     * empty, and true is returned only when every check passes.
     */
    public Boolean isSettingsOK()
    {
    	
    	 Boolean isValid;
    	// Make sure all settings have been set properly
    	EditTextPreference fullnamePref = (EditTextPreference) findPreference( getString( R.string.profile_name_key ) );
		if ((fullnamePref.getText()==null) || (fullnamePref.getText().length() < 3))	// Name is required and len >=3		
		{
			// Invalid fullname
			UiUtil.showInfoPromptWithAppTitle(this, getString(R.string.error_no_profilename));
			isValid = false;
		}
		else
		{
			ListPreference genderPref = (ListPreference) findPreference( getString( R.string.profile_gender_key ) );
			// Gender counts as set only when its stored value maps to a label in the list.
			if ( (genderPref!=null) && (genderPref.getEntry()!=null) )
			{								
				EditTextPreference nricPref = (EditTextPreference) findPreference( getString( R.string.profile_NRIC_key ) );		
				ListPreference nricTypePref = (ListPreference) findPreference( getString( R.string.profile_NRIC_type_key ) );
				// An empty or missing ID type label stops validation before the ID number is
				// looked at.
				if ((nricTypePref.getEntry()==null) || (nricTypePref.getEntry().length()==0))
				{
					UiUtil.showInfoPromptWithAppTitle(this, getString(R.string.error_ICTypeMissing));
					isValid = false;
				}
				else 
				{
					String selectedItem = nricTypePref.getEntry().toString();
					String[] icTypeArray = getResources().getStringArray(R.array.ic_types);
					// The position of the chosen label in ic_types decides the rule. Index 0 needs
					// exactly 12 characters, so "12345" fails there, while any other type accepts
					// "12345" because it only needs to be non-empty.
					int selInd = UiUtil.indexOfStringInArray( selectedItem, icTypeArray );
					
					if ( (selInd==0) && ((nricPref.getText()==null)||(nricPref.getText().length()!=12)) )	// NRIC must have 12 characters 
																											// for the first NRIC type
					{
						UiUtil.showInfoPromptWithAppTitle(this, getString(R.string.error_no_profileIC));
						isValid = false;
					}
					else if ((nricPref.getText()==null)||(nricPref.getText().length()==0))	// NRIC must always be provided
					{
						UiUtil.showInfoPromptWithAppTitle(this, getString(R.string.error_ICNoMissing));
						isValid = false;
					}
					else
					{
						EditTextPreference phonePref = (EditTextPreference) findPreference( getString( R.string.profile_phone_key ) );
						// The own phone number and the first emergency number both go through
						// UiUtil.isValidPhoneNumber.
						if ( !UiUtil.isValidPhoneNumber( phonePref.getText()) )					
						{
							UiUtil.showInfoPromptWithAppTitle(this, getString(R.string.error_no_profilePhone));
							isValid = false;
						}
						else
						{						
							EditTextPreference emrphonePref = (EditTextPreference) findPreference( getString( R.string.emr_phone_key ) );
				
							if ( !UiUtil.isValidPhoneNumber( emrphonePref.getText()) )		
							{
								UiUtil.showInfoPromptWithAppTitle(this, getString( R.string.error_no_profileEmrNumber ) );
								isValid = false;
							}
							else
							{
								// Only the first emergency contact is checked; the second
								// contact's name, number and relationship are sent as they are,
								// even if empty.
								EditTextPreference emrNamePref = (EditTextPreference) findPreference( getString( R.string.emr_name_key ) );					
								if ( (emrNamePref.getText()==null)|| (emrNamePref.getText().length() < 3) )	// Name is required and len >=3
								{
									UiUtil.showInfoPromptWithAppTitle(this, getString(R.string.error_no_profileEmrName));
									isValid = false;
								} 
								else
								{
									EditTextPreference emrRelPref = (EditTextPreference) findPreference( getString( R.string.emr_relationship_key ) );					
									if ( (emrRelPref.getText()==null)|| (emrRelPref.getText().length() < 3) )	// Relationship is required and len >=3
									{
										UiUtil.showInfoPromptWithAppTitle(this, getString(R.string.error_no_profileEmrRelationship));
										isValid = false;
									}
									else
									{
										EditTextPreference addressLinesPref = (EditTextPreference) findPreference( getString( R.string.addr_lines_key ) );					
										// The address needs at least 10 characters; for example,
										// "1 Main St" has 9 and fails.
										if ( (addressLinesPref.getText()==null)|| (addressLinesPref.getText().length() < 10) ) // Minimum len=10
										{
											UiUtil.showInfoPromptWithAppTitle(this, getString(R.string.error_no_profileAddress));
											isValid = false;
										}
										else
										{
											ListPreference addrstatePref = (ListPreference) findPreference( getString( R.string.addr_state_key ) );
											// The state must map to a list label, which
											// performSaveSettings later turns into stateCode.
											if ( (addrstatePref==null) || (addrstatePref.getEntry()==null) )
											{
												UiUtil.showInfoPromptWithAppTitle(this, getString(R.string.error_no_profileState));
												isValid = false;
											} 
											else
											{
												isValid = true;
											}
										}										
									}									
								}
							}
						}
						
					}
				}								
			}
			else
			{
				UiUtil.showInfoPromptWithAppTitle(this, getString(R.string.error_no_gender));
				isValid = false;
			}				
		}
		return isValid;    	   
    }    
        
    // Helper method called when Profile successfully saved.
    // Only update the isFirstLaunch flag in the preferences.
    public void saveProfileAndCloseView()
    {
    	// Writing false here is what makes onCreate lock the name, gender and ID fields the next
    	// time the screen opens.
    	SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);				
    	SharedPreferences.Editor editor = preferences.edit();
    	
    	editor.putBoolean(getString(R.string.app_is_first_launch), false);
    	editor.commit();    	
    	// This is the only place in the class that closes the screen after a save.
    	finish();
    }
    
    // Perform the saving of settings to the webservice
    public void performSaveSettings() {
		// Query the settings and send to web service 
    	
    	// **** NOTE **** If the exception occurs in the thread, then that exception cannot get caught
		//                by this parent method!!   It will cause your app to terminate suddenly
		
		EditTextPreference namePref = (EditTextPreference) findPreference( getString( R.string.profile_name_key ) );		
		// Reads the current values from the preference widgets. The method runs on the UI thread
		// through the handler posted by saveSettings, so these reads happen before the worker
		// thread starts.
		EditTextPreference NRICPref = (EditTextPreference) findPreference( getString( R.string.profile_NRIC_key ) );
		EditTextPreference OKUNumber = (EditTextPreference) findPreference( getString( R.string.profile_OKU_key ) );
		String OKUNumberPref = "";
		// The OKU entry is removed in onCreate, so this lookup is null and an empty string is
		// sent.
		if (OKUNumber!=null)
			OKUNumberPref = OKUNumber.getText();
		EditTextPreference phonePref = (EditTextPreference) findPreference( getString( R.string.profile_phone_key ) );
		// The disability entries are removed too, so the request always carries an empty
		// disability and code 0.
		String disablePref = "";
		int discatCode = 0;	
		EditTextPreference emrNamePref = (EditTextPreference) findPreference( getString( R.string.emr_name_key ) );
		EditTextPreference emrNumPref = (EditTextPreference) findPreference( getString( R.string.emr_phone_key ) );
		EditTextPreference emrRelPref = (EditTextPreference) findPreference( getString( R.string.emr_relationship_key ) );	
		EditTextPreference emrNamePref2 = (EditTextPreference) findPreference( getString( R.string.emr_name_key2 ) );
		EditTextPreference emrNumPref2 = (EditTextPreference) findPreference( getString( R.string.emr_phone_key2 ) );
		EditTextPreference emrRelPref2 = (EditTextPreference) findPreference( getString( R.string.emr_relationship_key2 ) );
		CheckBoxPreference phoneOwnerPref = (CheckBoxPreference) findPreference( getString( R.string.profile_phoneowner_key ) );
		// The checkbox state goes into ismobileowner as "1" or "0".
		boolean ownerValue = phoneOwnerPref.isChecked();	
		UiUtil.writeToLog( "Phone isOwner="+ownerValue );
		
		ListPreference genderPref = (ListPreference) findPreference( getString( R.string.profile_gender_key ) );		
		// getValue sends the stored value of the gender list, not its shown label; the state field
		// below sends both.
		String genderValue = genderPref.getValue();
		UiUtil.writeToLog("Selected gender is "+genderValue);
		
		EditTextPreference addressLinesPref= (EditTextPreference) findPreference(getString(R.string.addr_lines_key));		
		ListPreference addrstatePref = (ListPreference) findPreference( getString( R.string.addr_state_key ) );
		// stateCode is the position of the chosen state's label in malaysian_states.
		int stateCode = UiUtil.indexOfStringInArray( addrstatePref.getEntry().toString(), getResources().getStringArray(R.array.malaysian_states) );
	
		// Retrieve photo profile data
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String encodeImageStr = preferences.getString(getString(R.string.profile_photo_key),
				 null);
		
		// An empty string lets the photo element be sent empty when no photo is stored.
		if (encodeImageStr == null) encodeImageStr = "";
		
		// Get NRIC Type
		String[] icTypeArray = getResources().getStringArray(R.array.ic_types);
		ListPreference NRICTypePref = (ListPreference) findPreference( getString( R.string.profile_NRIC_type_key ) );
		// The ID type is sent as its position in ic_types, the same index isSettingsOK used for
		// the 12-character rule, or 0 when the entry is absent.
		int nricType = (NRICTypePref!=null)?UiUtil.indexOfStringInArray(NRICTypePref.getEntry().toString(), 
								icTypeArray):0;		
		
		// Get Extra Info
		String extraInfo = ((EditTextPreference)findPreference( getString( R.string.profile_extra_info_key ) )).getText();
		
		// Get Vehicle Info
		String vehBrand = ((EditTextPreference)findPreference( getString( R.string.profile_VehBrand_key ) )).getText();
		String vehModel = ((EditTextPreference)findPreference( getString( R.string.profile_VehModel_key ) )).getText();
		String vehColour = ((EditTextPreference)findPreference( getString( R.string.profile_VehColour_key ) )).getText();
		String vehPlateNo = ((EditTextPreference)findPreference( getString( R.string.profile_VehPlate_key ) )).getText();
				
		// Placeholders are filled in order, and every text value passes through escapeXml. The ID
		// number goes into both ICNumber and IDInfo. The two trailing %s take the version XML and
		// the authentication token with only & replaced, so any markup they carry stays as markup.
		final String postBody = String.format("<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:ns1=\"http://www.tm.com.my/20100304/AniAli/\" xsl:version=\"1.0\">" +
				  					   "<soap:Body>" +
    				   					   "<ns1:savemeprofileRequest>" +
		   					   				"<callerName>%s</callerName>" +
		   					   				"<gender>%s</gender>" +
		   					   				"<ICNumber>%s</ICNumber>" +
		   					   				"<OKUNumber>%s</OKUNumber>" +
		   					   				"<aNumber>%s</aNumber>" +
		   					   				"<ismobileowner>%s</ismobileowner>" +
		   					   				"<disability>%s</disability>" +
		   					   				"<disabilityCode>%d</disabilityCode>" +
		   					   				"<photo>%s</photo>" +
		   					   				"<eNumber>%s</eNumber>" +
		   					   				"<eName>%s</eName>" +
		   					   				"<eRelation>%s</eRelation>" +
		   					   				"<eNumber2>%s</eNumber2>" +
		   					   				"<eName2>%s</eName2>" +
		   					   				"<eRelation2>%s</eRelation2>" +
		   					   				"<regAddress>" +
		   					   					"<address1>%s</address1>" +
	   					   						"<state>%s</state>" +
	   					   						"<stateCode>%d</stateCode>" +
	   					   					"</regAddress>" +
		   					   				"<identification>" +
		   					   					"<IDType>%d</IDType>" +
		   					   					"<IDInfo>%s</IDInfo>" +
	   					   					"</identification>" +
	   					   					"<vehicleInfo>" +
		   					   					"<vehicleBrand>%s</vehicleBrand>" +
		   					   					"<vehicleModel>%s</vehicleModel>" +
		   					   					"<vehicleColour>%s</vehicleColour>" +
		   					   					"<vehiclePlateNumber>%s</vehiclePlateNumber>" +
	   					   					"</vehicleInfo>" +
	   					   				    "<additionalInfo>%s</additionalInfo>" +
    				   					    "%s%s" +
    				   					   "</ns1:savemeprofileRequest>" +
    				                   "</soap:Body>" +
				                   "</soap:Envelope>", escapeXml(namePref.getText()), escapeXml(genderValue), 
				                   				escapeXml(NRICPref.getText()), escapeXml(OKUNumberPref),
				                   				escapeXml(phonePref.getText()), (ownerValue?"1":"0"),
				                   				 escapeXml(disablePref), discatCode,
				                   				escapeXml(encodeImageStr), escapeXml(emrNumPref.getText()), escapeXml(emrNamePref.getText()), escapeXml(emrRelPref.getText()), 
				                   				escapeXml(emrNumPref2.getText()), escapeXml(emrNamePref2.getText()), escapeXml(emrRelPref2.getText()),	
			              						escapeXml(addressLinesPref.getText()), escapeXml(String.valueOf(addrstatePref.getEntry())), stateCode, 
			              						nricType, escapeXml(NRICPref.getText()),
			              						escapeXml(vehBrand), escapeXml(vehModel), escapeXml(vehColour), escapeXml(vehPlateNo),
			              						escapeXml(extraInfo),
			              						UiUtil.getAppVersionXML(this).replace("&", "&amp;"), UiUtil.getAuthenticationToken(this).replace("&", "&amp;"));
		// Captured once so that the worker thread and the nested SMS and key requests all use the
		// number that was sent, even if the field is edited in the meantime.
		final String fPhoneNumber = phonePref.getText();
		// All network work runs off the UI thread; every outcome posts back with runOnUiThread,
		// where loadingDialog is dismissed and a message or dialog is shown.
		new Thread() {
				public void run() {	
					 try {
		    			 // Each request gets a new client, so no connection or cookie state is
		    			 // shared between the profile, SMS and key calls.
		    			 HttpClient httpclient = new DefaultHttpClient();					
		    			 HttpPost httppost;  										
		    		
	    				 httppost = new HttpPost( UiUtil.getWebServiceURL2() );	   		
	    					 	    		
	    		 		 httppost.setHeader("Content-Type", "text/xml; charset=UTF-8");
	    		 		 // SOAPAction is the service URL followed by the operation name; the SMS
	    		 		 // and key requests use the same URL with their own suffixes.
	    		 		 httppost.setHeader("SOAPAction", UiUtil.getWebServiceURL2() + "/savemeprofileOperation");
	    		 		 httppost.setHeader("User-Agent", UiUtil.WEB_SERVICE_USERAGENT); 
	    		 	    		 		 		 			 		
		    		 	// set postBody as the xml payload
	    				StringEntity se;
						se = new StringEntity( postBody, "UTF-8");
					    httppost.setEntity(se);

	    			    // Execute HTTP Post Request
	    			    HttpResponse response = httpclient.execute(httppost);
	    			    // The status code and body are logged before the status check, so failed
	    			    // replies still leave a trace in the log.
	    			    int code = response.getStatusLine().getStatusCode();	
	    			    HttpEntity entity = response.getEntity();
	    			    
	    			    String responseBody = "";
	    			
	   			         if(entity!=null){
	   			        	 responseBody = EntityUtils.toString(entity);
	   			        	UiUtil.writeToLog(String.format( "Profile operation returns: %d %s", code, responseBody));	   			        	
	   			         }
	   			         
	   			         // Any status other than 200 jumps to the outer catch, which chooses
	   			         // between the generic and the no-internet message.
	   			         if ( code != 200 )
	   			         {
	   			        	 throw new Exception();
	   			         }
	   			         
	   			         final String msgStr;
	   			         final String codeStr;
	   			         
	   			         // Get the code value
		   			     int codeStrSInd = responseBody.indexOf("<codeValue>");
	   			   		 int codeStrEInd = responseBody.indexOf("</codeValue>");
	   			   		 codeStr = responseBody.substring("<codeValue>".length()+codeStrSInd, codeStrEInd);
	        			
	        			 // Get the code text
	   			   		 int msgStrSInd = responseBody.indexOf("<codeText>");
	   			   		 int msgStrEInd = responseBody.indexOf("</codeText>");
	        			 msgStr = responseBody.substring("<codeText>".length()+msgStrSInd, msgStrEInd);
	        			 
	        			 UiUtil.writeToLog("Code: "+codeStr +"Message: "+msgStr);
	   			        
	        			 // If the code = 11,12,13.. then need to perform SMS Verification
	        			 final boolean isRequestSMSVerification = 
	        					 ( codeStr.equals("11") ) || ( codeStr.equals("12") ) || ( codeStr.equals("13") ); 
	        			 
	        			 if (isRequestSMSVerification)
		        		 {
		        			 UiUtil.writeToLog("SMS Verification required. Sending request to server." );
		        			 
		        			 // The SMS request carries the captured phone number and the version
		        			 // XML, asking the server to text a code to that number.
		        			 final String body = String.format("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:AniAliService=\"http://www.tm.com.my/20100304/AniAli/\" xmlns:ns1=\"http://www.tm.com.my/20100304/AniAli/\" xsl:version=\"1.0\">\n"+
															          "  <soap:Body>\n"+
															          "    <ns1:savemesmsRequest>\n"+
															          "      <aNumber>%s</aNumber>\n"+
															          "      %s"+ 															          
															          "    </ns1:savemesmsRequest>\n"+
															          "  </soap:Body>\n"+
															          "</soap:Envelope>", escapeXml(fPhoneNumber), UiUtil.getAppVersionXML(Preferences.this) );

					    		 HttpClient smsHttpclient = new DefaultHttpClient();					
					    		 HttpPost smsHttppost;  										
					    		
					 
					    		 				// Same service URL as the profile request; only the
					    		 				// SOAPAction differs.
					    		 				smsHttppost = new HttpPost( UiUtil.getWebServiceURL2() );	   		
					    					 	    		
					    		 try {
					    		 		 			 smsHttppost.setHeader("Content-Type", "text/xml; charset=UTF-8");
					    		 		 			 smsHttppost.setHeader("SOAPAction", UiUtil.getWebServiceURL2() + "/savemesmsRequest");
					    		 		 			 smsHttppost.setHeader("User-Agent", UiUtil.WEB_SERVICE_USERAGENT); 
					    		 		 		 		 		 			 		
										    		 	// set body as the xml payload
					    								StringEntity smsSE;
															smsSE = new StringEntity( body, "UTF-8");
														    smsHttppost.setEntity(smsSE);

					    							    // Execute HTTP Post Request
					    							    HttpResponse smsResponse = smsHttpclient.execute(smsHttppost);
					    							    // A non-200 status does not throw here; it is
					    							    // checked later on the UI thread and blocks the code
					    							    // prompt.
					    							    int smsHttpRespCode = smsResponse.getStatusLine().getStatusCode();
					    							    HttpEntity smsEntity = smsResponse.getEntity();
					    							    
					    							    
					    							    String smsResponseBody;
					    							   
					    							    String smsMsgStr = "";
					    							    String smsCodeStr = "";
					    							    // Without a reply body, smsCodeStr stays "" and the
					    							    // prompt is skipped, so the user sees the profile
					    							    // reply's text instead.
					    							    if(smsEntity!=null)
					    							    {					    							        	
					    							        	smsResponseBody = EntityUtils.toString(smsEntity);
					    							        	UiUtil.writeToLog(String.format( "savemesmsRequest returns: %d %s", smsHttpRespCode, smsResponseBody));	   			        	
	
		   			         									// Get the code value
		   						   			   		 			int smsCodeStrSInd = smsResponseBody.indexOf("<codeValue>");
		   													   		int smsCodeStrEInd = smsResponseBody.indexOf("</codeValue>");
		   													   		smsCodeStr = smsResponseBody.substring("<codeValue>".length()+smsCodeStrSInd, smsCodeStrEInd);
		   						        			
		   						        							// Get the code text
		   						   			   		 			int smsMsgStrSInd = smsResponseBody.indexOf("<codeText>");
		   						   			   		 			int smsMsgStrEInd = smsResponseBody.indexOf("</codeText>");
		   						        			 			smsMsgStr = smsResponseBody.substring("<codeText>".length()+smsMsgStrSInd, smsMsgStrEInd);
					    							    }
					    							    // Final copies, so the UI-thread runnable can read
					    							    // the values assigned inside the if block.
					    							    final String mySmsCodeStr = smsCodeStr;
					    							    final String mySmsMsgStr = smsMsgStr;
					    							    runOnUiThread(new Runnable() {
					    							        public void run() {
					    							        	// Dismisses the dialog shown by saveSettings before
					    							        	// either the code prompt or the message appears.
					    							        	loadingDialog.dismiss();			
					    							        	// The code prompt opens only for HTTP 200 with
					    							        	// codeValue "0". Otherwise the profile reply's
					    							        	// codeText (msgStr) is shown, not the SMS reply's
					    							        	// text.
					    							        	if ( (smsHttpRespCode==200) && (mySmsCodeStr.equals("0")) )
					    							        	{	
					    							        		// Show dialog that prompts the user for the verification code here
					    							        		final EditText input = new EditText(Preferences.this);		
					    							        		
					    							        		// Used to display a secret message
					    							        		input.addTextChangedListener(new TextWatcher() {
																	    
																		@Override
																		public void afterTextChanged(Editable s) 
																		{
																			// The whole field is compared after every edit.
																			// setText("") fires afterTextChanged again with an
																			// empty string, which does not match, so it does not
																			// loop.
																			if ( s.toString().equals("123412341234") )					
																			{
																				UiUtil.showToastMessage(Preferences.this, mySmsMsgStr);														
																				input.setText("");
																			}
																		}
	
																		@Override
																		public void beforeTextChanged(
																				CharSequence s, int start,
																				int count, int after) {
																			
																		}
	
																		@Override
																		public void onTextChanged(CharSequence s,
																				int start, int before, int count) {
																		}
																	});
					    							        		
					    							        		// Numeric input, so the keyboard offers digits for
					    							        		// the code that was texted.
					    							        		input.setInputType(InputType.TYPE_CLASS_NUMBER);
					    							
					    							        		// The prompt message is formatted with the number
					    							        		// the SMS was sent to.
					    							        		new AlertDialog.Builder(Preferences.this)
							    							        									.setTitle(UiUtil.getAppTitle(Preferences.this))
							    							        									.setMessage(String.format( getString(R.string.msg_SMSVerification),
							    							        											fPhoneNumber) )
							    							        									.setView(input)							    							        									
							    							        									.setPositiveButton(getString(R.string.btn_OK), new DialogInterface.OnClickListener() {
							    							        										public void onClick(DialogInterface dialog, int whichButton) {
																										        // Read on the UI thread before the worker starts, so
																										        // the background code never touches the EditText.
																										        String codeValue = input.getText().toString();		
																										        
																                							            
																										        // A fresh progress dialog covers the key request;
																										        // the worker's callbacks dismiss this one through
																										        // the shared field.
																										        loadingDialog = ProgressDialog.show(Preferences.this, getString(R.string.str_loading), 
							        								   													getString(R.string.str_plswait));	
																									        		Thread thread = new Thread() {
																													public void run() {
																														
																														 // If the verification code is given, then send it to webservice 
								    										        									 final String verifySMSBody = String.format("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:AniAliService=\"http://www.tm.com.my/20100304/AniAli/\" xmlns:ns1=\"http://www.tm.com.my/20100304/AniAli/\" xsl:version=\"1.0\">\n"+
												    			 			                                                      "  <soap:Body>\n"+
												    			 			                                                      "    <ns1:savemekeyRequest>\n"+
												    			 			                                                      "      <aNumber>%s</aNumber>\n"+
												    			 			                                                      "      <smscode>%s</smscode>\n"+												    			 			                                                      
												    			 			                                                      "    </ns1:savemekeyRequest>\n"+
												    			 			                                                      "  </soap:Body>\n"+
												    			 			                                                      "</soap:Envelope>\n", escapeXml(fPhoneNumber), escapeXml(codeValue));										    		

												    								    		 // The key request pairs the phone number with the
												    								    		 // code the user typed, both escaped.
												    								    		 HttpClient verifySMSHttpclient = new DefaultHttpClient();					
												    								    		 HttpPost verifySMSHttppost;  										
												    						
												    								    		
												    					 
												    								    				verifySMSHttppost = new HttpPost( UiUtil.getWebServiceURL2() );	   	
												    								    					 	    		
												    								    		 try {
												    								    		 		 			 verifySMSHttppost.setHeader("Content-Type", "text/xml; charset=UTF-8");
												    								    		 		 			 verifySMSHttppost.setHeader("SOAPAction", UiUtil.getWebServiceURL2() + "/savemekeyRequest");
												    								    		 		 			 verifySMSHttppost.setHeader("User-Agent", UiUtil.WEB_SERVICE_USERAGENT); 
												    								    		 		 		 		 		 			 		
																								    		 	// set body as the xml payload
												    								    								StringEntity verifySMSSE;
																											    	verifySMSSE = new StringEntity( verifySMSBody, "UTF-8");
																												verifySMSHttppost.setEntity(verifySMSSE);

												    								    							    // Execute HTTP Post Request
												    								    							    HttpResponse verifySMSResponse = verifySMSHttpclient.execute(verifySMSHttppost);
												    								    							    int verifySMSHttpRespCode = verifySMSResponse.getStatusLine().getStatusCode();
												    								    							    HttpEntity verifySMSEntity = verifySMSResponse.getEntity();
												    								    							    
												    								    							   
												    								    							   
												    								    							    String verifySMSMsgStr = "";
												    								    							    String fingerPrint = "";
												    								    							    // Defaults stay in place when the reply has no body,
												    								    							    // so the failure branch below shows the generic
												    								    							    // error.
												    								    							    Boolean isOK = false;						    								    							         
												    							   			         
												    								    							    // If the webservice for "savemekeyRequest" is successful, 
												    								    							    // then keep the returned key, else
												    								    							    // show error message.
												    								    							    if (verifySMSEntity!=null) {
												    								    							        	String verifySMSResponseBody = EntityUtils.toString(verifySMSEntity);
												    								    							        	UiUtil.writeToLog(String.format( "savemeverifySMSRequest returns: %d %s", verifySMSHttpRespCode, verifySMSResponseBody));
												    						        							
												    						        							// Get the code value
												    								    							   			   		int verifySMSCodeStrSInd = verifySMSResponseBody.indexOf("<codeValue>");
												    								    							   			  	int verifySMSCodeStrEInd = verifySMSResponseBody.indexOf("</codeValue>");
												    								    							   			  	String verifySMSCodeStr = verifySMSResponseBody.substring("<codeValue>".length()+verifySMSCodeStrSInd, verifySMSCodeStrEInd);
												    											        			
												    											        			// Get the code text
												    																		int verifySMSmsgStrSInd = verifySMSResponseBody.indexOf("<codeText>");
												    								    							   			  	int verifySMSmsgStrEInd = verifySMSResponseBody.indexOf("</codeText>");
												    								    							   			 	verifySMSMsgStr = verifySMSResponseBody.substring("<codeText>".length()+verifySMSmsgStrSInd, verifySMSmsgStrEInd);
												    								    							   		
												    								    							   			 	// Success needs codeValue "0"; only then is the key
												    								    							   			 	// extracted, using the same first-tag substring
												    								    							   			 	// approach as the other replies.
												    								    							   			 	isOK = verifySMSCodeStr.equals("0");
												    								    							   			 	
												    								    							   			 	if ( isOK )
												    								    							   			 	{
												    								    							   			 		// Retrieve the key value
												    								    							   			 		String keyStrStarts = "<key>";
												    								    							   			 		String keyStrEnds = "</key>";
												    								    							   			 		int keyStrStartsInd = verifySMSResponseBody.indexOf(keyStrStarts);
												    								    							   			 		int keyStrEndsInd = verifySMSResponseBody.indexOf(keyStrEnds);
												    								    							   			 		
												    								    							   			 		fingerPrint = verifySMSResponseBody.substring( keyStrStarts.length()+keyStrStartsInd, keyStrEndsInd );
												    								    							   			 		UiUtil.writeToLog( "Finger print received.");
												    								    							   			 	}											    								    							   			 		
												    								    							    	}
												    								    							    
												    								    							    // Final copies for the UI-thread runnable below.
												    								    							    final Boolean fIsOK = isOK;
												    								    							    final String fSMSMsgStr = verifySMSMsgStr;
												    								    							    final String fFingerPrint = fingerPrint;
												    								    							    runOnUiThread(new Runnable() {
												    								    							        public void run() { 
												    								    							        	 // Dismisses the key-request progress dialog before
												    								    							        	 // storing the key or showing the error.
												    								    							        	 loadingDialog.dismiss();
												    								    							        	 
												    								    							        	 if ( fIsOK )
												    								    							        	 {
												    								    							        		// Save the fingerprint to preferences
												    																					SharedPreferences preferences = PreferenceManager
												    									    							.getDefaultSharedPreferences(getBaseContext());
												    									
												    																					SharedPreferences.Editor editor = preferences.edit();
												    																					// Stored under the fingerprint key, whose entry was
												    																					// removed in onCreate. findPreference returns null
												    																					// for it, so the change listener's updatePrefSummary
												    																					// call does nothing, though the change flag is still
												    																					// set.
												    																					editor.putString(getString(R.string.profile_saveme_fingerprint), 
												    																							fFingerPrint);
												    																					editor.commit();
											    								    							        		
											    								    							        		// Wait 50 ms before invoking saveSettings()
												    								    							        		mHandler.postDelayed(new Runnable() {
												    																						@Override
												    																						public void run() {
												    																							saveSettings();
												    																						}
												    																					}, 50);	
																														        		
												    								    							        	} else UiUtil.showInfoPromptWithAppTitle(Preferences.this, 
												    								    							        			fSMSMsgStr.length()>0?fSMSMsgStr:getString(R.string.error_generic_msg));
												    								    							        }
												    								    							    });											        		
												    									            
																												    							} catch (Exception ex)
																												    							{							
																												    								// A failed key request falls back to msgStr, which
																												    								// is the codeText of the original profile reply.
																												    								UiUtil.writeToLog("savemekeyRequest fails: "+ex.getMessage());	
																												    								runOnUiThread(new Runnable() {
																												    							        public void run() {
																												    							        	loadingDialog.dismiss();			
																												    							        	UiUtil.showInfoPromptWithAppTitle(Preferences.this, msgStr);
																											        								}
					    							        															});
																												    							}
																													}
																												};
																											    // The key request runs on its own thread, apart from
																											    // the already finished profile thread.
																											    thread.start();										            		                		          
											        									}
							    							        			})
					    							        					.setNegativeButton(getString(R.string.btn_Cancel), new DialogInterface.OnClickListener() {
	
					    							        						// Cancel only closes the prompt; loadingDialog was
					    							        						// already dismissed, so the user is back on the form
					    							        						// and can save again to restart the flow.
					    							        						public void onClick(DialogInterface dialog, int whichButton) {
					    							        							// Canceled.
					    							        						}
					    							        					}).show();
					    							        	} else UiUtil.showInfoPromptWithAppTitle(Preferences.this, msgStr);	
					    							        }
					    							    });		
	
					    							    
					    	             	  	} catch (Exception ex)
					    	            	  	{							
					    	            	  		// A failed SMS request also shows the profile
					    	            	  		// reply's codeText.
					    	            	  		UiUtil.writeToLog("savemesmsRequest fails: "+ex.getMessage());	
					    	            	  		runOnUiThread(new Runnable() {
					    							        public void run() {
					    							        	loadingDialog.dismiss();			
					    							        	UiUtil.showInfoPromptWithAppTitle(Preferences.this, msgStr);
					    							        }
					    							    });		
					    	            	  	} 
		        		 }
			        	 else
			        	 {		
			        		 // Copy of the reply body for use inside the OK click handler.
			        		 final String myResponseBody = responseBody;
			        		 runOnUiThread(new Runnable() {
						        public void run() {
						        	loadingDialog.dismiss();
						        	
						        	// "0" means the profile was accepted; the OK button then
						        	// stores the SMS center and closes the screen, and any other
						        	// code only shows codeText.
						        	if ( codeStr.equals("0") )
						        	{
						        		AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
						        		builder.setMessage(getString(R.string.msg_profile_info_saved))
					    			   			   .setTitle(UiUtil.getAppTitle(Preferences.this));
					    			
					    			   			builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
					    			        
					    		   				public void onClick(DialogInterface dialog, int id) {
						        		
					    						   	// Parse out the smsgateway number from the return results <smsCenter>AAAA</smsCenter>
					    						  	// if the smsCenter number is not provided by the webservice, then no change
					    						   	int strSInd = myResponseBody.indexOf("<smsCenter>");
										   		 	int strEInd = myResponseBody.indexOf("</smsCenter>");
										   		 				
										   		 	// Both indices must be found in order. For
										   		 	// "<smsCenter>X</smsCenter>" at position 0, the
										   		 	// start is 0+11=11 and the end is 12, giving "X"; a
										   		 	// missing opening tag gives -1 and the block is
										   		 	// skipped.
										   		 	if ( (strSInd>=0)&&(strEInd>=strSInd) )
										   		 	{
										   		 		final String smsCenter = myResponseBody.substring("<smsCenter>".length()+strSInd, strEInd);
											   		 	
										   		 		// Save the smscenter
										   		 		UiUtil.saveSMSCenterNumber(smsCenter, Preferences.this);
										   		 	}
										   		 	
										      		// Runs after the optional SMS center save, so the
										      		// first-launch flag is written and the screen closes
										      		// last.
										      		saveProfileAndCloseView();	
											   	}
											});
						        		
						        			AlertDialog dialog = builder.create();
						        			dialog.show();
						        	} else UiUtil.showInfoPromptWithAppTitle(Preferences.this, msgStr);		        	
						        }   
			        		 });
			        	 }
					   } catch (Exception e) {					
						 
						 // Reached on network errors, non-200 statuses and failed tag parsing.
						 // Connectivity decides which of the two messages is shown.
						 runOnUiThread(new Runnable() {					
						        public void run() {
						        	loadingDialog.dismiss();
						        
									  Boolean isDataEnabled = UiUtil.isInternetAvailable(Preferences.this);
									  
									  UiUtil.showInfoPromptWithAppTitle(Preferences.this, isDataEnabled? getString(R.string.error_generic_msg) : getString(R.string.error_no_internet));
						        }
						 });
					}
				
				}
		}.start();	
	}
	
	// This is called when the save settings button in the UI is pressed
	// or the back-pressed is pressed
	public void saveSettings() 
	{			
		// When a check fails, isSettingsOK has already shown its message; no progress dialog is
		// shown and nothing is sent.
		if ( isSettingsOK() )
		{			
			// The dialog is shown first, and performSaveSettings runs 100 ms later on a later
			// main-loop pass, after saveSettings has returned.
			loadingDialog = ProgressDialog.show(this, getString(R.string.str_loading), 
																				getString(R.string.str_plswait));
			mHandler.postDelayed(new Runnable() {
			@Override
				public void run() {
					performSaveSettings();
				}
			}, 100);
		}					
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		// The menu item goes through the same validate-and-send path as the save entry.
		case R.id.menu_savesettings:
			saveSettings();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_preferences, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// Not the add photo button 
		if ( !key.equals(getString(R.string.profile_photo_key)) )
			updatePrefSummary(findPreference(key));
		// Set for every key, including the photo, the fingerprint and the NRIC type reset, so any
		// such write makes back go through saveSettings.
		hasPreferencesChanged = true;
	}

	/**
	 * Replaces the five XML special characters with entities. For example, "A&B <x>" becomes
	 * "A&amp;B &lt;x&gt;". null, an optional field never filled in, becomes empty.
	 */
	private static String escapeXml(String s) {
		// Each character is handled once, so text that is already escaped is escaped again:
		// "&amp;" becomes "&amp;amp;".
		if (s == null) return "";
		// The original length is only a starting capacity; each replaced character grows the
		// output, for example '<' becomes four characters.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Recurses into PreferenceCategory groups only; any other entry, including a nested screen,
	 * goes to updatePrefSummary, which changes only list and text entries.
	 */
	private void initSummary(Preference p) {
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(pCat.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
	}

	/**
	 * A list entry shows its label and a text entry its raw text, including null when empty; other
	 * types are untouched, and a null argument fails both instanceof tests and does nothing.
	 */
	private void updatePrefSummary(Preference p) {

		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}
		if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
				p.setSummary(editTextPref.getText());
		}
	}
	
	@Override
	public void onPause() {
		 super.onPause();
		 
		 // Stores the class name in a static field of UiUtil on every pause, whether or not the
		 // activity is finishing.
		 UiUtil.nameOfLastStoppedActivity = this.getClass().getName();	// remember the last paused activity
	 }
}
