/*
 * Static helpers and shared static state for the app's emergency screens: dialogs, toasts and
 * logging, a connectivity check, coordinate validation and distance, phone number validation,
 * address text building, and the creation and sending of an emergency report. The report path runs
 * through submitEmergencyReport, which reads profile preferences and calls buildSaveMeRequest.
 * That method escapes each text value through xmlText and appends the fragments from
 * getAppVersionXML and getAuthenticationToken. A worker thread posts the XML and, when the server
 * neither accepts nor refuses it, opens the SMS app with a short pipe-separated message. The
 * outcome then goes back to the caller's UI thread as a dialog. The compile-time
 * CURRENT_SAVEME_VARIANT picks the title and is also sent to the server, and promptPINCode and
 * submitEmergencyReport read or write the static fields isPINCodeActive and presetMsgHandler.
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
import android.graphics.Bitmap;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.lang.Math.PI;
import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

/**
 * Holds only static members; the mutable public static fields are shared by every caller in the
 * process.
 */
public class UiUtil
{
    public static ProgressDialog loadingDialog = null;
    public static String nameOfLastStoppedActivity = ""; //To check if app is resumed from background or otherwise
    /**
     * promptPINCode sets this true as soon as its dialog is shown, and only a correct entry sets
     * it back to false.
     */
    public static boolean isPINCodeActive = false; //To check PIN code status if saveme is used

    public static TextToSpeech mTts = null;

    /**
     * When set, the exit buttons of submitEmergencyReport's result dialog send it a message whose
     * what is EXTRA_MESSAGE_CLOSE_PRESETLOC and whose obj is null.
     */
    public static Handler presetMsgHandler = null; //Message handler for Event Preset
    public static Handler sendLocationMsgHandler = null; //Message handler for SendLocationActivity's preset

    public static Boolean isLocationAvail = false;//Whether location service is available
    public static double lastLat = 0.0;//Store latitude
    public static double lastLng = 0.0;//Store longitude

    /**
     * Keys for Intent extras; an activity that puts an extra and the one that reads it must use
     * the same constant.
     */
    public static final String EXTRA_MESSAGE_PRESET_NAME = "EXTRA_MESSAGE_PRESETNAME";
    public static final String EXTRA_MESSAGE_PRESET_ADDR = "EXTRA_MESSAGE_PRESET_ADDR";
    public static final String EXTRA_MESSAGE_PRESET_LAT = "EXTRA_MESSAGE_PRESET_LAT";
    public static final String EXTRA_MESSAGE_PRESET_LONG = "EXTRA_MESSAGE_PRESET_LONG";
    public static final String EXTRA_MESSAGE_PRESET_ID = "EXTRA_MESSAGE_PRESET_ID";
    public static final String EXTRA_MESSAGE_PRESET_INFO = "EXTRA_MESSAGE_PRESET_INFO";
    public static final String EXTRA_MESSAGE_WEB_URL = "EXTRA_MESSAGE_WEB_URL";

    public static final String EXTRA_MESSAGE_CURRENT_ADDRESS = "EXTRA_MESSAGE_CURRENT_ADDRESS";
    public static final String EXTRA_MESSAGE_CURRENT_TOWN = "EXTRA_MESSAGE_CURRENT_TOWN";
    public static final String EXTRA_MESSAGE_CURRENT_STATE = "EXTRA_MESSAGE_CURRENT_STATE";
    public static final String EXTRA_MESSAGE_CURRENT_POSTCODE = "EXTRA_MESSAGE_CURRENT_POSTCODE";
    public static final String EXTRA_MESSAGE_CURRENT_COUNTRY = "EXTRA_MESSAGE_CURRENT_COUNTRY";
	public static final String EXTRA_MESSAGE_CURRENT_LAT = "EXTRA_MESSAGE_CURRENT_LAT";
    public static final String EXTRA_MESSAGE_CURRENT_LNG = "EXTRA_MESSAGE_CURRENT_LNG";
    public static final String EXTRA_MESSAGE_CURRENT_LOCATION_NAME = "EXTRA_MESSAGE_CURRENT_LOCATION_NAME";

    /**
     * These agency and selection keys use short values without the EXTRA_MESSAGE_ prefix that the
     * keys above carry.
     */
    public static final String EXTRA_MESSAGE_SELECTED_AGENCY_ADDRESS = "AGENCY_ADDRESS";
    public static final String EXTRA_MESSAGE_SELECTED_AGENCY_LAT = "AGENCY_LAT";
    public static final String EXTRA_MESSAGE_SELECTED_AGENCY_LONG = "AGENCY_LONG";
    public static final String EXTRA_MESSAGE_SELECTED_AGENCY_NAME = "AGENCY_NAME";
    public static final String EXTRA_MESSAGE_SELECTED_AGENCY_PHONE = "AGENCY_PHONE";
    public static final String EXTRA_MESSAGE_SELECTED_AGENCY_TYPE = "AGENCY_TYPE";
    public static final String EXTRA_MESSAGE_SELECTED_EVENT = "SELECTED_EVENT";
    public static final String EXTRA_MESSAGE_SELECTED_MY_LAT = "MY_LAT";
    public static final String EXTRA_MESSAGE_SELECTED_MY_LONG = "MY_LONG";

    /**
     * Besides serving as a request code, this value is the Message.what that submitEmergencyReport
     * sends to presetMsgHandler.
     */
    public static final int EXTRA_MESSAGE_CLOSE_PRESETLOC = 34952; //Request code to close Preset Activity
    public static final int EXTRA_MESSAGE_PRESET_UPDATE = 30583; //Request code to update list of preset locations

    public static final int LOCATION_EXPIRY_SECS = 5*60; //5 minutes - location expiry
    public static final int SERVER_MODE_STAGING = 0;  //Use Staging/Development server URL
    public static final int SERVER_MODE_PRODUCTION = 1; //Use Live server URL

    //Saveme variant of this build (see SAVEME_* values below)
    public static final int CURRENT_SAVEME_VARIANT = 3;
    //Server mode in use (see above comment)
    public static final int CURRENT_SERVER_MODE = SERVER_MODE_PRODUCTION;

    /**
     * getAppTitle compares CURRENT_SAVEME_VARIANT with these values, and the raw number also goes
     * out as apptype in getAppVersionXML and as one character of the SMS prefix, so renumbering
     * them changes what the server receives.
     */
    public final static int SAVEME_PUBLIC = 0;
    public final static int SAVEME_OKU = 1;
    public final static int SAVEME_BLIND = 2;
    public final static int SAVEME_POLIS = 3;
    /**
     * Sent as the User-Agent header of the report POST in submitEmergencyReport.
     */
    public final static String WEB_SERVICE_USERAGENT = "Saveme999";
    //Limit the Accuracy to 80degree latitude and 180degree longitude
    public static boolean isValidLongLat(double lat,double lng)
    {
        int MAX_LATITUDE = 80;
        int MAX_LONGITUDE = 180;

        // Both bounds are inclusive: (-80.0, 180.0) passes, while (85.0, 10.0) fails because its
        // latitude is above 80.
        if(Math.abs(lat) <= MAX_LATITUDE &&
                Math.abs(lng) <= MAX_LONGITUDE)
        {
            return true;
        }
        return false;
    }
    public static String getAppTitle(Context myContext)
    {
        String appTitle = "";
        // The switch value is a compile-time constant, so a build only ever takes one branch; with
        // the value 3 it returns title_activity_main_police, and default is reached only if the
        // constant is outside 0 to 3.
        switch (CURRENT_SAVEME_VARIANT)
        {
            case SAVEME_PUBLIC:
                appTitle = myContext.getString(R.string.title_activity_main_general);
                break;
            case SAVEME_OKU:
                appTitle = myContext.getString(R.string.title_activity_main);
                break;
            case SAVEME_BLIND:
                appTitle = myContext.getString(R.string.title_activity_main_blind_prompt);
                break;
            case SAVEME_POLIS:
                appTitle = myContext.getString(R.string.title_activity_main_police);
                break;
            default:
                appTitle = myContext.getString(R.string.app_title);
                break;
        }
        return appTitle;
    }
    public static void showToastMessage(Context myContext, String msg)
    {
        // Uses the short toast duration; the text is shown as given, with no lookup or formatting.
        Toast toast = Toast.makeText(myContext, msg, Toast.LENGTH_SHORT);
        toast.show();
    }
    public static void writeToLog(String strMessage)
    {
        // ste[0] is writeToLog itself, so ste[1] is the method that called it, and that method's
        // name becomes part of the tag; a call from getFullAddressObj logs under "SaveME999:
        // getFullAddressObj" at verbose level.
        StackTraceElement[] ste = (new Throwable()).getStackTrace();
        Log.v("SaveME999: " + ste[1].getMethodName(), strMessage);
    }
    public static void showInfoPrompt(final Context myContext, String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
        builder.setMessage(message);
        builder.setTitle(title);

        // The listener body is empty; the button exists only so the user can close the dialog,
        // which the dialog does by itself on a button click.
        builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    public static void showInfoPromptWithAppTitle(final Context myContext, String message)
    {
        // Same as showInfoPrompt, but the title comes from the build's variant through
        // getAppTitle.
        String title = getAppTitle(myContext);
        showInfoPrompt(myContext, title, message);
    }
    /**
     * Returns false only when there is no active network or the active one is neither connected
     * nor connecting; if the lookup throws, the method assumes a connection and returns true, so
     * callers still try the request.
     */
    public static boolean isInternetAvailable(final Context myContext)
    {
        boolean isConnected = true;
        try
        {
            ConnectivityManager cm = (ConnectivityManager)myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null || !netInfo.isConnectedOrConnecting())
            {
                isConnected = false;
            }
        }
        catch (Exception e)
        {
            isConnected = true;
        }
        return isConnected;
    }
	//Calculate distance between two points with latitude and longitude
    public static double distanceFromPoint(double pointALat,double pointALng,double pointBLat,double pointBLng)
    {
        // Spherical law of cosines, d = R·acos(cos φA·cos φB·cos(λA−λB) + sin φA·sin φB), with
        // cos(λA−λB) expanded into cos λA·cos λB + sin λA·sin λB; the radius makes the result
        // kilometres. Example: (0,0) to (0,1) gives acos(cos 1°) = 0.017453 rad, times 6378 ≈
        // 111.3 km, and identical points give acos(1) = 0.
        double earth_radius = 6378;
        double deg_to_rad = PI/180;

        return earth_radius*
                acos(cos(pointALat*deg_to_rad)*
                        cos(pointALng*deg_to_rad)*
                        cos(pointBLat*deg_to_rad)*
                        cos(pointBLng*deg_to_rad)+cos(pointALat*deg_to_rad)*
                        sin(pointALng*deg_to_rad)*
                        cos(pointBLat*deg_to_rad)*
                        sin(pointBLng*deg_to_rad)+sin(pointALat*deg_to_rad)*
                        sin(pointBLat*deg_to_rad));
    }
    public static boolean isValidPhoneNumber(String phoneNum)
    {
        // The 5 to 20 length range is checked before any leading '+' is removed, so "+1234"
        // (length 5) passes this step and is then checked as "1234".
        if(phoneNum == null  || phoneNum.length()<5 || phoneNum.length()>20)
        {
            return false;
        }

		try {
            final String VALID_NUM = "0123456789";
            boolean containsValidNum = true;

            //Skip the first char - if it is '+', skip
            if (phoneNum.startsWith("+")) {
                // Only one leading '+' is removed, so "++123" keeps a '+' and fails the digit
                // check below.
                phoneNum = phoneNum.substring(1);
            }

            // Only ASCII 0 to 9 count; a space, dash or bracket ends the loop with false, so
            // "012-3456" is rejected.
            for (int i = 0; i < phoneNum.length(); ++i) {
                // If char is not a digit
                if (VALID_NUM.indexOf(phoneNum.charAt(i)) == -1) {
                    containsValidNum = false;
                    break;
                }
            }
            return containsValidNum;
        }
        catch (Exception e)
        {
        	return false;
        }
    }
    /**
     * Accepts either a platform Address or a parsed JSON lookup response; any other object,
     * including null, leaves addressText empty and the method returns null. On success it returns
     * an object with addressText and, when they are non-null, town, state, postalCode and country.
     */
    public static JSONObject getFullAddressObj(Object addressObj)
    {
        String addressText = "";
        String town = "";
        String state = "";
        String postalCode = "";
        String country = "";
    	JSONObject resp = null;
        if(addressObj instanceof Address)
        {
            Address address = (Address)addressObj;
            // An ordered list without repeats: each part is added only if an equal string is not
            // already present, so the text runs from the most specific part down to the country
            // and a feature name equal to the premises appears once.
            ArrayList<String> addressElements = new ArrayList<String>();
            String premises = address.getPremises();
            if(premises!=null)
            {
                if(!addressElements.contains(premises))
                    addressElements.add(premises);
            }
            String featureName = address.getFeatureName();
            if(featureName!=null)
            {
                if(!addressElements.contains(featureName))
                    addressElements.add(featureName);
            }
            String subLocality = address.getSubLocality();
            if(subLocality!=null)
            {
                if(!addressElements.contains(subLocality))
                    addressElements.add(subLocality);
            }
            String subThoroughfare = address.getSubThoroughfare();
            if(subThoroughfare!=null)
            {
                if(!addressElements.contains(subThoroughfare))
                    addressElements.add(subThoroughfare);
            }
            String thoroughfare = address.getThoroughfare();
            if(thoroughfare!=null)
            {
                if(!addressElements.contains(thoroughfare))
                    addressElements.add(thoroughfare);
            }
            town = address.getLocality();
            if(town!=null)
            {
                if(!addressElements.contains(town))
                    addressElements.add(town);
            }
            String subAdminArea = address.getSubAdminArea();
            if(subAdminArea!=null)
            {
                if(!addressElements.contains(subAdminArea))
                    addressElements.add(subAdminArea);
            }
            String adminArea = address.getAdminArea();
            if(adminArea!=null)
            {
                if(!addressElements.contains(adminArea))
                    addressElements.add(adminArea);
            }
            // adminArea was added just above, so the contains check stops a second copy; this read
            // still fills state for the result object.
            state = address.getAdminArea();
            if(state!=null)
            {
                if(!addressElements.contains(state))
                    addressElements.add(state);
            }
            postalCode = address.getPostalCode();
            if(postalCode!=null)
            {
                if(!addressElements.contains(postalCode))
                    addressElements.add(postalCode);
            }
            country = address.getCountryName();
            if(country!=null)
            {
                if(!addressElements.contains(country))
                    addressElements.add(country);
            }
            // A separator is added only when both the text so far and the new element are
            // non-empty. Trace for ["12", "", "Jalan A"]: "12", then "" leaves "12", then the
            // result is "12, Jalan A".
            for(String element:addressElements)
            {
                if(addressText.length()>0 && element.length()>0)addressText += ", "+element;
                else addressText += element;
                addressText = addressText.trim();
            }
            // Removes one leading comma, such as one left when the first element itself starts
            // with a comma.
            if(addressText.startsWith(","))
            {
                addressText = addressText.substring(1).trim();
            }
            writeToLog("Current address via Google is: "+addressText);
        }
        else if(addressObj instanceof JSONObject)
        {
            JSONObject addrJson = (JSONObject)addressObj;
            try {
                // getString and getJSONArray throw when a key is missing, and the catch below only
                // logs it; addressText is still empty at that point, so the method returns null.
                String respCode = addrJson.getString("Code");
                if(respCode.equals("Success"))
                {
                    JSONArray addrArray = addrJson.getJSONArray("Addresses");
                    if(addrArray.length()>0)
                    {
                        // Only the first entry of Addresses is used, and an empty array leaves the
                        // result null.
                        JSONObject addrObj = addrArray.getJSONObject(0);
                        String unit1 = addrObj.getString("Unit1");
                        String unit2 = addrObj.getString("Unit2");
                        String street = addrObj.getString("Street");
                        String section = addrObj.getString("Section");
                        town = addrObj.getString("City");
                        postalCode = addrObj.getString("Postcode");
                        state = addrObj.getString("State");
                        country = "Malaysia";

                        addressText = "";
                        if (unit1.length() > 0 && !unit1.equals("null")) addressText += unit1;
                        if (unit2.length() > 0 && !unit2.equals("null")) addressText += ", " + unit2;
                        if (street.length() > 0 && !street.equals("null")) addressText += ", " + street;
                        if (section.length() > 0 && !section.equals("null")) addressText += ", " + section;
                        if (town.length() > 0 && !town.equals("null")) addressText += ", " + town;
                        if (postalCode.length() > 0 && !postalCode.equals("null")) addressText += ", " + postalCode;
                        if (state.length() > 0 && !state.equals("null")) addressText += ", " + state;
                        if (country.length() > 0 && !country.equals("null")) addressText += ", " + country;
                        if (addressText.startsWith(", ")) addressText = addressText.substring(2);
                        writeToLog("Current address via GDS is: "+addressText);
                    }
                }
                else
                {
                    writeToLog("GDS Address resolution failed");
                }
            } catch (Exception e) {
                writeToLog("Invalid GDS response");
            }
        }
        // The result object is made only when some address text was built; the null checks matter
        // in the Address branch, where the getters can return null.
        if(addressText != null && addressText.length() > 0)
        {
            try {
                resp = new JSONObject();

                resp.put("addressText", addressText);

                if(town!=null) resp.put("town", town);
                if(state!=null) resp.put("state", state);
                if(postalCode!=null) resp.put("postalCode", postalCode);
                if(country!=null) resp.put("country", country);
            } catch (Exception e) {
                writeToLog("getFullAddressObj error: "+e.getMessage());
            }
        }
        return resp;
    }

    public static final String EVENT_TYPE_POLIS = "Polis";
    public static final String EVENT_TYPE_BOMBA = "Bomba";
    public static final String EVENT_TYPE_AMBULANCE = "Ambulance";
    public static final String EVENT_TYPE_JPAM = "JPAM";
    public static final String EVENT_TYPE_MARITIME = "MARITIME";
    public static final int AGENCY_TYPE_PDRM = 1;
    public static final int AGENCY_TYPE_JBPM = 2;
    public static final int AGENCY_TYPE_KKM = 3;
    public static final int AGENCY_TYPE_JPAM = 4;
    public static final int AGENCY_TYPE_APMM = 5;
    public static final int AGENCY_TYPE_MAB = 6;


    public static Boolean isAccessibilityOn(final Context myContext)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(myContext);
        // Returns false when the preference has never been saved.
        Boolean isAccessOn = preferences.getBoolean(myContext.getString(R.string.profile_saveme_accessibility), false);
        return  isAccessOn;
    }
    public static String getAppVersionXML(final Context myContext)
    {
        String appVersion = "";
        try
        {
            // If the package lookup fails, appVersion stays empty and the fragment is still built
            // with an empty appversion element.
            PackageInfo pInfo = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0);
            appVersion = pInfo.versionName;
        }
        catch(Exception ex)
        {
            writeToLog("Cannot get app package information. "+ex.getMessage());
        }
        // The language element is "M" when the res_lang string is "ms" and "E" otherwise; apptype
        // is the numeric variant, and the fragment is inserted into the request unchanged.
        String xmlString = String.format("<language>%s</language><clientinfo>\n" +
                "            <ostype>Android</ostype>\n" +
                "            <osversion>%s</osversion>\n" +
                "            <apptype>%d</apptype>\n" +
                "            <appversion>%s</appversion>\n" +
                "</clientinfo>",myContext.getString(R.string.res_lang).equals("ms")?"M":"E", Build.VERSION.RELEASE, CURRENT_SAVEME_VARIANT, appVersion);
        return xmlString;
    }
    public static String sha1Hash(String toHash)
    {
        String hash = null;
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // The input is hashed as UTF-8 bytes, so the same text always yields the same
            // 40-character digest.
            byte[] bytes = toHash.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            // Lowercase hex string of the digest
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes)
            {
                // %02x on a Byte prints it as two unsigned lowercase hex digits, so byte -1
                // becomes "ff" and byte 10 becomes "0a"; if anything above throws, hash stays
                // null.
                sb.append(String.format("%02x", b));
            }
            hash = sb.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return hash;
    }
    public static String getAuthenticationToken(final Context myContext)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(myContext);
        // The one curTime value feeds both the hash input and requesttime, so the two always
        // agree; with curTime 100 and stored fingerprint "abc", the hash input is "100abc", and a
        // missing fingerprint gives an input of just "100".
        long curTime = System.currentTimeMillis() / 1000L;
        String fingerPrint = String.format("%s%s", curTime, preferences.getString(myContext.getString(R.string.profile_saveme_fingerprint),""));
        String sha1 = sha1Hash(fingerPrint);

        String xmlString = String.format("      <signature>\n" +
                "        <requesttime>%d</requesttime>\n" +
                "        <fingerprint>%s</fingerprint>\n" +
                "      </signature>", curTime, sha1);
        return xmlString;
    }
    public static int indexOfStringInArray(String key, String[] array) {
        // Returns the first matching index, or -1; null entries are skipped, and a null key
        // matches nothing.
        for(int i = 0; i < array.length; i++) {
            String word = array[i];
            if(word != null && word.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public static String getWebServiceURL() {
        // A system property of this name, when set, overrides the built-in address.
        return System.getProperty("webservice.url", "https://app.emergency.example:8182/AniAliService/AniAliLookupWebService");
    }

    public static String getWebServiceURL2() {
        return System.getProperty("webservice.url2", "https://prov.emergency.example:8182/AniAliService/AniAliLookupWebService");
    }
    /**
     * Used when no number is stored, when the stored value is empty, or when reading it fails.
     */
    private static final String DEFAULT_SMS_CENTER = "+60000000000";
    public static void saveSMSCenterNumber(String smsCenterNum, final Context myContext)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(myContext);
        SharedPreferences.Editor editor = preferences.edit();
		editor.putString(myContext.getString(R.string.profile_saveme_sms_num), smsCenterNum);
		// commit writes synchronously, so a getSMSCenterNumber call right after this sees the new
		// value.
		editor.commit();
	}
    public static String getSMSCenterNumber(final Context myContext) {
        String lastSetSmsCenterNumber;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(myContext);
            lastSetSmsCenterNumber = preferences.getString(myContext.getString(R.string.profile_saveme_sms_num), DEFAULT_SMS_CENTER);
            // An empty stored string falls back to the default in the same way as a missing key.
            if (lastSetSmsCenterNumber!=null&&lastSetSmsCenterNumber.length() == 0)
                //If it's empty, use the default sms center number
                lastSetSmsCenterNumber = DEFAULT_SMS_CENTER;
        } catch (Exception e) {
            lastSetSmsCenterNumber = DEFAULT_SMS_CENTER;
        }
        return lastSetSmsCenterNumber;
    }

    /**
     * The dialog cannot be cancelled, so it stays until OK is pressed; a wrong entry opens a new
     * prompt from the click handler rather than keeping this one open.
     */
    public static void promptPINCode(final Context myContext)
    {
        UiUtil.writeToLog("Showing PIN code prompt.");
        final EditText input = new EditText(myContext);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(myContext).setTitle(myContext.getString(R.string.PinCodeTitle)).setMessage(myContext.getString(R.string.PinCodePrompt)).
                setView(input).setCancelable(false).
                setPositiveButton(myContext.getString(R.string.btn_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String codeValue = input.getText().toString();
                        UiUtil.writeToLog("PIN Code entered.");
                        // Only an exact string match clears isPINCodeActive; leading zeros or
                        // extra characters count as wrong.
                        if(!codeValue.equals("999"))
                        {
                            UiUtil.writeToLog("Incorrect PIN code.");
                            //Prompt for PIN Code again
                            UiUtil.promptPINCode(myContext);
                        }
                        else
                            isPINCodeActive = false;
                    }
                }).show();
        isPINCodeActive = true;
    }

    /**
     * Every text argument goes through xmlText, while the two trailing fragments from
     * getAppVersionXML and getAuthenticationToken are inserted as raw markup. The lastLat and
     * lastLong parameters hide the static fields of the same name, and %f with Locale.US prints
     * six decimals with a dot, so 3.1 becomes "3.100000". A null text value is printed by
     * String.format as "null".
     */
    public static String buildSaveMeRequest(String phonePref, String namePref, double lastLat, double lastLong, String lastAddr1, String incAddr,
                                            String lastTown, String lastState, String postalCode, String lastCountry, String addrPref, String addrstatePref,
                                            String eventType, String eventTypeCode, String lastSelectedIncident, String incTypeCode, String eventdetails,
                                            String encodedImageStr, final Context myContext)
    {

        // The 20 placeholders match the arguments in order: incAddr fills address2, the profile
        // address preferences fill aniAddress, eventType fills agency and lastSelectedIncident
        // fills event, so reordering either side shifts values into the wrong elements.
        String sendReportText = String.format(Locale.US, "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:ns1=\"http://www.vendor.example/20100304/AniAli/\" xsl:version=\"1.0\"><soap:Body><ns1:saveme999Request><aNumber>%s</aNumber><callerName>%s</callerName><geoLocation><latitude>%f</latitude><longitude>%f</longitude></geoLocation><geoAddress><address1>%s</address1><address2>%s</address2><townCity>%s</townCity><state>%s</state><postalCode>%s</postalCode><country>%s</country></geoAddress><aniAddress><address1>%s</address1><address2>%s</address2></aniAddress><agency>%s</agency><agencyCode>%s</agencyCode><event>%s</event><eventCode>%s</eventCode><eventdetails>%s</eventdetails><photo>%s</photo>%s%s</ns1:saveme999Request></soap:Body></soap:Envelope>",
                xmlText(phonePref), xmlText(namePref), lastLat, lastLong, xmlText(lastAddr1),
                xmlText(incAddr), xmlText(lastTown), xmlText(lastState), xmlText(postalCode), xmlText(lastCountry), xmlText(addrPref), xmlText(addrstatePref),
                xmlText(eventType), xmlText(eventTypeCode), xmlText(lastSelectedIncident), xmlText(incTypeCode), xmlText(eventdetails), xmlText(encodedImageStr),
                getAppVersionXML(myContext),
                getAuthenticationToken(myContext));
        return sendReportText;
    }
    //Encode a text value for use as XML element content
    private static String xmlText(String value)
    {
        // null passes through as null; other text has &, <, >, and quote characters escaped, so "A
        // & B" becomes "A &amp; B".
        return value == null ? null : TextUtils.htmlEncode(value);
    }
    /**
     * Builds the report on the calling thread, sends it from a new thread, and reports the outcome
     * in a dialog on caller's UI thread, after dismissing loadingBar. The caller's layout must
     * contain imageButtonSubmitReport, because a successful server send changes that button's
     * image.
     */
    public static void submitEmergencyReport(final Context context, Activity caller, String lastSelectedIncident,
                                             Bitmap eventPhoto, Boolean isVoiceRecorded, String audioFilePath,
                                             double lastLat, double lastLong, String lastAddr1,
                                             String postalCode, String eventdetails,
                                             String incAddr, String lastTown,String lastState, String lastCountry,
                                             ProgressDialog loadingBar, boolean shouldCloseCaller)
    {
        // These fixed values fill the agency, event and code fields of both the XML request and
        // the SMS prefix.
        final String incidentName = context.getString(R.string.title_service_panic);
        final String eventTypeCode = "1";
        final String eventType = EVENT_TYPE_POLIS;
        final String incTypeCode = "Z";

        String encodedImageStr = "";
        // With no photo the photo element is sent empty; otherwise the bitmap is JPEG-encoded at
        // quality 100, and Base64.DEFAULT output includes line breaks.
        if(eventPhoto != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            eventPhoto.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] byteArrayImage = baos.toByteArray();

            encodedImageStr = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        }

        final String deviceLang = context.getString(R.string.res_lang);
        // Same "ms" to "M", otherwise "E" rule that getAppVersionXML applies.
        final String deviceLangSuffix = deviceLang.equals("ms")?"M":"E";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String namePref = preferences.getString(context.getString(R.string.profile_name_key),"");
        final String phonePref = preferences.getString(context.getString(R.string.profile_phone_key),"");
        final String addrPref = preferences.getString(context.getString(R.string.addr_lines_key),"");
        final String addrstatePref = preferences.getString(context.getString(R.string.addr_state_key),"");

        // The body, including the time in its authentication signature, is fixed here before the
        // thread starts, so the signed time is the build time, not the send time.
        final String postBody = buildSaveMeRequest(phonePref, namePref, lastLat, lastLong, lastAddr1,
                incAddr, lastTown, lastState, postalCode, lastCountry, addrPref, addrstatePref,
                eventType, eventTypeCode, incidentName, incTypeCode, eventdetails, encodedImageStr,
                context);

        // Android does not allow network calls on the main thread, so the request runs here, and
        // all UI work is posted back through caller.
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(UiUtil.getWebServiceURL());

                Boolean isOK = false;
                Boolean isSentViaSMS = false;
                Boolean isVoiceUploaded = false;
                Boolean isDisallowedByServer = false;
                String errMsg = "";
                try
                {
                    httppost.setHeader("Content-Type", "text/xml; charset=UTF-8");
                    // The SOAPAction header is the service address with "/saveme999Request"
                    // appended.
                    httppost.setHeader("SOAPAction", UiUtil.getWebServiceURL() + "/saveme999Request");
                    httppost.setHeader("User-Agent", WEB_SERVICE_USERAGENT);
                    StringEntity se = new StringEntity(postBody, "UTF-8");
                    httppost.setEntity(se);

                    HttpResponse response = httpclient.execute(httppost);
                    int code = response.getStatusLine().getStatusCode();
                    HttpEntity entity = response.getEntity();
                    if (entity != null)
                    {
                        String responseBody = EntityUtils.toString(entity);
                        UiUtil.writeToLog(String.format("Report submission returns: %d %s", code, responseBody));

                        // The result codes are cut out by plain string search; if a tag is
                        // missing, indexOf returns -1, substring throws, and the catch below falls
                        // back to SMS because isDisallowedByServer is still false. Example:
                        // "<codeValue>0</codeValue>" gives codeStr "0".
                        int codeStrSInd = responseBody.indexOf("<codeValue>");
                        int codeStrEInd = responseBody.indexOf("</codeValue>");
                        String codeStr = responseBody.substring(codeStrSInd + "<codeValue>".length(), codeStrEInd);

                        int msgStrSInd = responseBody.indexOf("<codeText>");
                        int msgStrEInd = responseBody.indexOf("</codeText>");
                        String msgStr = responseBody.substring(msgStrSInd + "<codeText>".length(), msgStrEInd);

                        errMsg = msgStr;

                        isDisallowedByServer = false;
                        // These listed codes mark the report as refused; refusal skips the SMS
                        // fallback, and the dialog then shows the server's codeText.
                        if( codeStr.equals("11") ||
                            codeStr.equals("12") ||
                            codeStr.equals("13") ||
                            codeStr.equals("31") ||
                            codeStr.equals("32")
                                )
                        {
                            isDisallowedByServer = true;
                        }
                        // Any code other than "0", refused or not, goes to the catch block.
                        if(!codeStr.equals("0")) throw new Exception();
                    }
                    // Success also needs HTTP status 200; when the response has no entity, the
                    // status alone decides.
                    if (code == 200)
                        isOK = true;
                    else
                        throw new Exception();
                }
                catch (Exception e)
                {
                    //Fall back to SMS unless the server refused the report
                    if(!isDisallowedByServer)
                    {
                        // Set before the attempt, so if startActivity throws, the flags become
                        // sent via SMS but not OK, and the dialog shows error_no_internet.
                        isSentViaSMS = true;

                        try
                        {
                            // '|' separates the SMS fields, so it is replaced inside user text.
                            String namePref1 = namePref.replace("|", " ");
                            if (namePref1.length() >= 20) namePref1.substring(0, 20);

                            // Up to four decimals with a dot separator whatever the device locale:
                            // 3.1234567 becomes "3.1235" and 101.5 stays "101.5".
                            DecimalFormat df = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));

                            String incDetails = eventdetails.replace("|", " ");
                            // Details and address are each cut to their first 50 characters to
                            // keep the message short.
                            if (incDetails.length() >= 50) incDetails = incDetails.substring(0, 50);

                            String addrStr = incAddr.replace("|", " ");
                            if (addrStr.length() >= 50) addrStr = addrStr.substring(0, 50);

                            // Layout: "|" + event code + incident code + variant number + language
                            // letter, then latitude, longitude, address and details, each closed
                            // by "|"; for example "|1Z3M|3.1235|101.5|addr|details|".
                            String message = "|" +
                                    eventTypeCode +
                                    incTypeCode + String.valueOf(UiUtil.CURRENT_SAVEME_VARIANT) + deviceLangSuffix +
                                    "|" + df.format(lastLat) + "|" + df.format(lastLong) +
                                    "|" + addrStr + "|" + incDetails + "|";
                            String smsCenter = UiUtil.getSMSCenterNumber(context);
                            UiUtil.writeToLog("SMS Message to be sent: '" +message + "' to " + smsCenter);
                            //Open the SMS app with the prepared message
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("sms:" + smsCenter));
                            // The messaging app opens with the text prefilled for the SMS centre
                            // number; isOK only records that the activity started, not that a
                            // message was sent.
                            intent.putExtra("sms_body", message);

                            context.startActivity(intent);
                            isOK = true;
                        }
                        catch (Exception e1)
                        {
                            isOK = false;
                        }
                    }
                }

                // The anonymous Runnable can capture only final or effectively final locals, so
                // the results are copied into finals.
                final boolean _isOK = isOK;
                final boolean _isSentViaSMS = isSentViaSMS;
                final boolean _isVoiceUploaded = isVoiceUploaded;
                final boolean _isDisallowedByServer = isDisallowedByServer;
                final String _errMsg = errMsg;

                // Dialogs and views must be touched on the UI thread, so the outcome is handed to
                // caller.
                caller.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The progress dialog is dismissed first so it does not stay over the
                        // result dialog.
                        loadingBar.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // SMS fallback, server success and failure each get their own message; a
                        // failure shows the server's text only when the report was refused.
                        if (_isSentViaSMS && _isOK) {
                            builder.setMessage(context.getString(R.string.msg_report_sent_sms));
                        } else if (_isOK) {
                            if (isVoiceRecorded && !_isVoiceUploaded)
                                builder.setMessage(context.getString(R.string.msg_ReportSendWithNoAudio));
                            else
                                builder.setMessage(context.getString(R.string.msg_report_sent));
                        } else {
                            builder.setMessage(_isDisallowedByServer?_errMsg:context.getString(R.string.error_no_internet));
                        }
                        builder.setTitle(UiUtil.getAppTitle(context));

                        // A server success turns the submit button green until Exit is pressed,
                        // and only that path honours shouldCloseCaller; the SMS path always
                        // finishes caller, and a failure just offers OK.
                        if (_isOK) {
                            if (!_isSentViaSMS) {
                                ImageButton sendReportButton = (ImageButton) caller.findViewById(R.id.imageButtonSubmitReport);
                                sendReportButton.setImageResource(R.drawable.send_report_btn_green);

                                builder.setPositiveButton(R.string.btn_Exit, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ImageButton sendReportButton = (ImageButton) caller.findViewById(R.id.imageButtonSubmitReport);
                                        // Resets the button to red before leaving, so the screen
                                        // does not still look sent if it is shown again.
                                        sendReportButton.setImageResource(R.drawable.send_report_btn_red);
                                        if (shouldCloseCaller)
                                            caller.finish();
                                        // Lets the screen behind presetMsgHandler close itself as
                                        // well.
                                        if (presetMsgHandler != null)
                                            Message.obtain(presetMsgHandler, EXTRA_MESSAGE_CLOSE_PRESETLOC, null).sendToTarget();

                                        //Return to home screen
                                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                                        startMain.addCategory(Intent.CATEGORY_HOME);
                                        // The home intent is started from context, which may not
                                        // be an Activity, so it is flagged as a new task.
                                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(startMain);
                                    }
                                });
                            } else {
                                builder.setPositiveButton(R.string.btn_Exit, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        caller.finish();
                                        if (presetMsgHandler != null)
                                            Message.obtain(presetMsgHandler, EXTRA_MESSAGE_CLOSE_PRESETLOC, null).sendToTarget();
                                        //Return to home screen
                                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                                        startMain.addCategory(Intent.CATEGORY_HOME);
                                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(startMain);
                                    }
                                });
                            }
                        } else {
                            builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                        }

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
        };

        // The method returns at once; results reach the user only through the dialog posted from
        // the thread.
        thread.start();
    }
}
