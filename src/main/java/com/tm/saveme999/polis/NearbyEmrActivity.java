/*
 * Lists emergency events near the user's last known location on a map and in a list. onCreate asks
 * for the map asynchronously and, if a location is known, calls useThisLocation. That method posts
 * a SOAP request from a background thread, converts the XML reply to JSON and builds EventInfo
 * objects sorted by distance, then adds markers and list rows on the UI thread. eventsList is
 * shared: the worker thread fills it and the UI thread reads it afterwards, and list item clicks
 * index into it by position. This matches the list rows because the rows are built in the same
 * order.
 */
package com.tm.saveme999.polis;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import org.json.XML;

public class NearbyEmrActivity extends FragmentActivity implements OnMapReadyCallback {
	private ListItemAdapter m_adapter;
	private ArrayList<ListItem> m_parts=new ArrayList<ListItem>();
	ProgressDialog loadingDialog;

	/**
	 * Filled by the worker thread in useThisLocation and only read on the UI thread after that
	 * thread hands control back, so clicks and rows share its order.
	 */
	ArrayList<EventInfo> eventsList=new ArrayList<EventInfo>();
	ArrayList<Marker> eventsMarkerList=new ArrayList<Marker>();
	GoogleMap map=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_emr);

		// Dismisses the loading dialog held in UiUtil.
		UiUtil.loadingDialog.dismiss();
		
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		// Without Play services the map is never requested and stays null.
		if(status == ConnectionResult.SUCCESS) {
			//Initializing the map...
			SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.myGMap2); 
			supportMapFragment.getMapAsync(this);
		}
		
		ListView listview=(ListView)findViewById(R.id.myList);
		listview.setClickable(true);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				EventInfo event=eventsList.get(position);
				
				// The list rows are built from eventsList in the same order, so the clicked
				// position picks the matching event.
				UiUtil.showInfoPrompt(NearbyEmrActivity.this, event.getEventName(), String.format(getString(R.string.EmrDetailsPrompt), event.getAddress(),event.getDescription()));				
		    }
		});
		

		if (UiUtil.isLocationAvail)
			useThisLocation(UiUtil.lastLat,UiUtil.lastLng);
		else
			UiUtil.showToastMessage(this, getString(R.string.error_no_GPS));
	}

	
	@Override
	public void onMapReady(GoogleMap googleMap){
		this.map=googleMap;
        UiSettings uiSettings=map.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
		
		// The green marker shows the last known location from UiUtil, not any event.
		LatLng markerPos = new LatLng(UiUtil.lastLat, UiUtil.lastLng);
		map.addMarker(new MarkerOptions().position(markerPos).
        	title(getString(R.string.incident_street)).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_green)));

		// Move the camera instantly to the location with a zoom of 12.
		CameraPosition cameraPosition = new CameraPosition.Builder().target(markerPos).zoom(12).build();
		CameraUpdate cameraUpdate=CameraUpdateFactory.newCameraPosition(cameraPosition);
		map.moveCamera(cameraUpdate);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onPause() {
	      super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		//the onMapReady() function is already set within onCreate
	}
	
	public void useThisLocation(double myLat,double myLong){
		UiUtil.writeToLog("Using location ("+String.valueOf(myLong)+", "+String.valueOf(myLat)+")");

		// The dialog is stored in a field so the UI-thread runnable can dismiss it after the
		// request ends, on success and on failure.
		loadingDialog = ProgressDialog.show(this, getString(R.string.str_loading), getString(R.string.str_plswait));
		
		Thread thread = new Thread() {
			@Override
			public void run() {
			    Boolean isOK=false, hasNearbyEvents=false;
			    String errMsg=getString(R.string.error_generic);

			    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NearbyEmrActivity.this);
				// The coordinates use Locale.US and four decimals, so 3.13901 is written as
				// 3.1390. The range is fixed at 5. The phone number comes from the default
				// preferences and is empty if none is saved. The app version XML and the
				// authentication token are added at the end of the request.
				String body=String.format(Locale.US, "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:AniAliService=\"http://service.example/20100304/AniAli/\" xmlns:ns1=\"http://service.example/20100304/AniAli/\" xsl:version=\"1.0\"><soap:Body><ns1:savemenearbyeventRequest><geoLocation><latitude>%.4f</latitude><longitude>%.4f</longitude></geoLocation><range>5</range><aNumber>%s</aNumber>\n%s%s</ns1:savemenearbyeventRequest></soap:Body></soap:Envelope>",myLat,myLong,preferences.getString(getString(R.string.profile_phone_key), ""), UiUtil.getAppVersionXML(NearbyEmrActivity.this),UiUtil.getAuthenticationToken(NearbyEmrActivity.this));
				   HttpClient httpclient = new DefaultHttpClient();
				   HttpPost httppost = new HttpPost(UiUtil.getWebServiceURL2());
				   try{
					   httppost.setHeader("Content-Type", "text/xml; charset=UTF-8");
					   httppost.setHeader("SOAPAction",UiUtil.getWebServiceURL2()+"/savemenearbyeventRequest");
					   httppost.setHeader("User-Agent", UiUtil.WEB_SERVICE_USERAGENT);
					   
					   StringEntity se = new StringEntity(body, "UTF-8");//also ensure encoding is UTF-8 to match the charset in the header
					   httppost.setEntity(se);
					   HttpResponse response=httpclient.execute(httppost);
					   int httpRespCode=response.getStatusLine().getStatusCode();
					   
					   // A non-200 status jumps to the catch below, so the generic error message
					   // is shown.
					   if (httpRespCode!=200) //proceed only if no http errors occur
						   throw new Exception();
					   HttpEntity entity = response.getEntity();
					   // If there is no entity, isOK stays false and the user sees the generic
					   // error.
					   if (entity != null) {
						   String responseBody = EntityUtils.toString(entity);
						   // Removes the encoded carriage returns from the reply before the XML is
						   // converted.
						   responseBody=responseBody.replace("&#xD;", "");
						   
						   UiUtil.writeToLog(String.format("Nearby Emergency returns (XML): %d %s", httpRespCode,responseBody));
						   JSONObject jsonObj = XML.toJSONObject(responseBody);
						   UiUtil.writeToLog(String.format("Nearby Emergency returns (JSON): %s",jsonObj.toString()));
						   // The path has to match the reply's namespace prefixes. A missing key
						   // throws JSONException, which the outer catch handles as a failure.
						   JSONObject serverResp=jsonObj.getJSONObject("S:Envelope").getJSONObject("S:Body").getJSONObject("ns2:savemenearbyeventResponse");
						   int serverRespCode=serverResp.getJSONObject("responseCode").getInt("codeValue");
						   // errMsg is set before success is known, so a later parsing failure
						   // reports the server's code text instead of the generic one.
						   errMsg=serverResp.getJSONObject("responseCode").getString("codeText");
						   UiUtil.writeToLog(String.format("Server response %d %s", serverRespCode,errMsg));
						   // Only code 0 counts as success. Any other code shows codeText in the
						   // dialog.
						   isOK= (serverRespCode == 0);
						   
						   if (isOK && serverResp.has("eventInfo")){
							   JSONArray eventJSONList;
							   try{
								   eventJSONList=serverResp.getJSONArray("eventInfo");
							   }catch (Exception err){//if there is only one event included in the response, there will be no "JSONArray"
								   JSONObject obj=serverResp.getJSONObject("eventInfo");
								   eventJSONList=new JSONArray();
								   eventJSONList.put(obj);
							   }
							   if( eventJSONList.length()>0){
								   hasNearbyEvents=true;

								   for (int i=0;i<eventJSONList.length();i++){
									   JSONObject thisJSON=eventJSONList.getJSONObject(i);
									   EventInfo thisEvent=new EventInfo(thisJSON.getString("eventName"),thisJSON.getString("address"),thisJSON.getJSONObject("latitudeLongitude").getDouble("longitude"),thisJSON.getJSONObject("latitudeLongitude").getDouble("latitude"),thisJSON.getString("eventdescription"));
									   eventsList.add(thisEvent);
								   }
								   //now sort the list from shortest distance to farthest distance
								   Collections.sort(eventsList, new Comparator<EventInfo>() {
									    @Override
									    public int compare(EventInfo s1, EventInfo s2) {
									        // Both distances are measured from the request point,
									        // and the comparator returns -1, 1 or 0 directly so it
									        // does not depend on subtracting doubles. Events at
									        // equal distance keep their order, because
									        // Collections.sort is stable.
									        double dist1=UiUtil.distanceFromPoint(s1.getLat(),s1.getLng(), myLat, myLong);
									        double dist2=UiUtil.distanceFromPoint(s2.getLat(),s2.getLng(), myLat, myLong);
									        return dist1<dist2 ? -1 : dist1>dist2 ? 1:0;
									    }
									});
							   }
						   }
					   }
				   }catch (Exception err){
					   isOK=false;
					   UiUtil.writeToLog("Cannot get nearby emergency: "+err.getMessage());
				   }
				   
				   // Copied into final locals so the runnable below can read them.
				   final Boolean isSuccess=isOK; 
				   final Boolean isHasNearbyEvents=hasNearbyEvents;
				   final String _errMsg=errMsg;
				   runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingDialog.dismiss();
						
						// Reaching the alert branch with isSuccess true means the server replied
						// with code 0 but no events, so the no-nearby-events text is used.
						// Otherwise the server's text or the generic error is shown.
						if (isSuccess && isHasNearbyEvents){
							for (int i=0;i<eventsList.size();i++){
								EventInfo thisEvent=eventsList.get(i);
								LatLng markerPos = new LatLng(thisEvent.getLat(),thisEvent.getLng());
								// Without Play services, or before onMapReady, there is no map to mark.
								Marker theMarker= map==null ? null : map.addMarker(new MarkerOptions().position(markerPos).
									title(thisEvent.getEventName()).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));
								// A null entry is added when there is no map, so eventsMarkerList
								// keeps the same indexes as eventsList.
								eventsMarkerList.add(theMarker);
								
								// The distance is from the request point to the event, shown with
								// one decimal, for example "2.3 km".
								String distance = String.format("%.1f km",UiUtil.distanceFromPoint(myLat, myLong,thisEvent.getLat(),thisEvent.getLng()));
								m_parts.add(new ListItem(thisEvent.getEventName(), distance, R.drawable.exclamation_mark));
							}
							
						    m_adapter = new ListItemAdapter(NearbyEmrActivity.this, R.layout.list_item, m_parts);
						    ListView listview=(ListView)findViewById(R.id.myList);
						    listview.setAdapter(m_adapter);
						}else{
					        AlertDialog.Builder builder = new AlertDialog.Builder(NearbyEmrActivity.this);
					        builder.setMessage((isSuccess) ? getString(R.string.error_NoNearbyEmr):_errMsg);
					        builder.setTitle(UiUtil.getAppTitle(NearbyEmrActivity.this));
					        builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
					        });
			
					        AlertDialog dialog = builder.create();
					        dialog.show();
						}
					}
			   });
			}
		};
		thread.start();
	}
}
