/*
 * Shows emergency agencies near the last known position, both as markers on a map and as a list
 * sorted by distance. onCreate wires the list's tap and long-press handlers and, when a location
 * is known, calls useThisLocation. That method posts a SOAP request on a background thread,
 * converts the XML reply to JSON and fills agencyList nearest-first, then on the UI thread adds a
 * marker and a list row for each agency. The map arrives separately through onMapReady, and
 * agencyList, agencyMarkerList and m_parts share one index order that the click handlers depend
 * on. List taps, the long-press menu and info-window taps all open the detail screen through
 * loadAgencyScreen.
 */
package com.tm.saveme999.polis;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class NearbyServicesActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Built only after a successful reply, from m_parts, then attached to the list view.
     */
    private ListItemAdapter m_adapter;
    /**
     * List rows, added in the same order as agencyList, so a row's position is also its agency's
     * index.
     */
    private ArrayList<ListItem> m_parts = new ArrayList<ListItem>();
    /**
     * Filled and sorted nearest-first on the worker thread, and read on the UI thread only after
     * runOnUiThread hands over. The list view's click positions index straight into it.
     */
    ArrayList<AgencyInfo> agencyList = new ArrayList<AgencyInfo>();
    /**
     * Index-aligned with agencyList, and may contain null entries when no map was available.
     */
    ArrayList<Marker> agencyMarkerList = new ArrayList<Marker>();
    /**
     * Stays null until onMapReady runs, and stays null for good when Play services are
     * unavailable.
     */
    GoogleMap map=null;

    /**
     * Shown by useThisLocation for the length of the request and dismissed on the UI thread once
     * the reply is handled.
     */
    ProgressDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Calling super onCreate
        super.onCreate(savedInstanceState);

        // Set Layout Resource
        setContentView(R.layout.activity_nearby_agencies);

        // Dismiss the loading dialog
        UiUtil.loadingDialog.dismiss();

        // for map
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        // The map is requested only when Play services report SUCCESS. Otherwise map stays null,
        // no markers are added, and the list still fills.
        if(status==ConnectionResult.SUCCESS) {
            // Get the map fragment contained in the XML layout
            SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.myGMap2);
            // Asynchronous, so onMapReady may run before or after the server reply arrives.
            supportMapFragment.getMapAsync(this);
        }

        ////////////////////////////////////////////////////////
        // List view click listener
        ListView listview = (ListView) findViewById(R.id.myAgencylist);
        listview.setClickable(true);

        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position maps directly into agencyList because m_parts was built in the same
                // order.
                AgencyInfo agency = agencyList.get(position);
                loadAgencyScreen(agency);
            }
        });

        /////////////////////////////////////////////////
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView parent, View view,
                                           final int pos, long id) {
                // pos is final so the dialog listener below can reuse it to look up the matching
                // marker.
                final AgencyInfo thisAgency = agencyList.get(pos);

                AlertDialog.Builder builder = new AlertDialog.Builder(NearbyServicesActivity.this);
                builder.setTitle(thisAgency.getAgencyName())
                        .setItems(R.array.menu_agency_options, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into R.array.menu_agency_options: 0 centres
                                // the map on the agency, 1 opens its detail screen, and any other
                                // value does nothing.
                                switch (which) {
                                    case 0:
                                        // center to this agency
                                        Marker m = agencyMarkerList.get(pos);
                                        // The entry is null when the marker list was filled
                                        // without a map, so centring is skipped.
                                        if (m == null) break;
                                        m.showInfoWindow();

                                        // Uses the same zoom of 12 as the initial camera in
                                        // onMapReady.
                                        LatLng markerPos = new LatLng(m.getPosition().latitude, m.getPosition().longitude);
                                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                                .target(markerPos)      // Sets the center of the map to location user
                                                .zoom(12)                   // Sets the zoom
                                                .build();                   // Creates a CameraPosition from the builder
                                        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                                        // moveCamera jumps with no animation. A non-null marker
                                        // implies map was set when the marker was added.
                                        map.moveCamera(cameraUpdate);
                                        break;
                                    case 1:
                                        loadAgencyScreen(thisAgency);
                                        break;
                                }
                            }
                        });
                builder.create().show();

                return true;
            }
        });
        /////////////////////////////////////////////////

        if (UiUtil.isLocationAvail) {
            // UiUtil.lastLat and lastLng are also read by onMapReady and loadAgencyScreen, so the
            // request, the green marker and the detail screen all share one origin.
            useThisLocation(UiUtil.lastLat, UiUtil.lastLng);
        } else {
            // Without a location no request is sent, and the list and agency markers stay empty.
            UiUtil.showToastMessage(this,
                    getString(R.string.error_no_GPS));
        }

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);

        // The green marker marks the user's own position and is not added to agencyMarkerList.
        LatLng markerPos = new LatLng(UiUtil.lastLat, UiUtil.lastLng);
        map.addMarker(new MarkerOptions().position(markerPos).title(getString(R.string.incident_street))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_green)));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(markerPos)      // Sets the center of the map to location user
                .zoom(12)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.moveCamera(cameraUpdate);

        ////////////////////////////////////////////////
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Markers hold no link to their AgencyInfo, so the agency is found by position:
                // the first agency whose latitude and longitude both lie within 0.00001 degrees of
                // the marker is opened. For example, a marker at (3.15000, 101.70000) matches an
                // agency at (3.150004, 101.699995). The user's own marker opens nothing unless an
                // agency sits within that tolerance of it.
                double delta = 0.00001;
                LatLng markerPos = marker.getPosition();
                for (int i = 0; i < agencyList.size(); i++) {
                    AgencyInfo thisAgency = agencyList.get(i);
                    UiUtil.writeToLog(String.format("(%.4f, %.4f) (%.4f, %.4f)",
                            markerPos.latitude, markerPos.longitude, thisAgency.getLat(), thisAgency.getLng()));
                    if ((Math.abs(markerPos.latitude - thisAgency.getLat()) < delta) &&
                            (Math.abs(markerPos.longitude - thisAgency.getLng()) < delta)) {
                        loadAgencyScreen(thisAgency);
                        // Stops at the first match, so when two agencies share a position the
                        // earlier, nearer one wins.
                        break;
                    }
                }
            }
        });
        ////////////////////////////////////////////////

    }

    /**
     * Packs the agency's fields, plus the user's last known position, as extras for
     * ActivityAgencyDetail.
     */
    public void loadAgencyScreen(AgencyInfo agency) {
        Intent intent = new Intent(this, ActivityAgencyDetail.class);
        intent.putExtra(UiUtil.EXTRA_MESSAGE_SELECTED_AGENCY_NAME, agency.getAgencyName());
        intent.putExtra(UiUtil.EXTRA_MESSAGE_SELECTED_AGENCY_ADDRESS, agency.getAddress());
        intent.putExtra(UiUtil.EXTRA_MESSAGE_SELECTED_AGENCY_PHONE, agency.getPhoneNumber());
        intent.putExtra(UiUtil.EXTRA_MESSAGE_SELECTED_AGENCY_LAT, agency.getLat());
        intent.putExtra(UiUtil.EXTRA_MESSAGE_SELECTED_AGENCY_LONG, agency.getLng());
        // save current location
        intent.putExtra(UiUtil.EXTRA_MESSAGE_SELECTED_MY_LAT, UiUtil.lastLat);
        intent.putExtra(UiUtil.EXTRA_MESSAGE_SELECTED_MY_LONG, UiUtil.lastLng);
        intent.putExtra(UiUtil.EXTRA_MESSAGE_SELECTED_AGENCY_TYPE, agency.getAgencyType());
        startActivity(intent);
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
    }

    /**
     * Called from onCreate on the UI thread. The network work runs on its own thread, and the
     * results come back through runOnUiThread.
     */
    private void useThisLocation(final double myLat, final double myLong) {
        UiUtil.writeToLog("Using location (" + String.valueOf(myLong) + ", " + String.valueOf(myLat) + ")");

        // Shown before the thread starts, so it is already on screen when the request begins.
        loadingDialog = ProgressDialog.show(this, getString(R.string.str_loading),
                getString(R.string.str_plswait));

        Thread thread = new Thread() {

            public void run() {

                // These defaults are what the UI reports if any step throws. errMsg starts as the
                // generic error and is replaced by the server's codeText once that has been
                // parsed.
                Boolean isOK = false;
                Boolean hasNearbyAgencies = false;
                String errMsg = getString(R.string.error_generic);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NearbyServicesActivity.this);

                // Locale.US keeps the decimal separator a dot whatever the device locale; for
                // example, 3.139003 becomes 3.1390. The range is fixed at 50, and aNumber is the
                // profile phone preference, or empty if it is unset. The last two %s append the
                // app-version XML and the authentication token from UiUtil.
                String body = String.format(Locale.US, "<?xml version=\"1.0\"?>" +
                                "<soap:Envelope " +
                                "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                                "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" " +
                                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                                "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                                "xmlns:AniAliService=\"http://ns.example/20100304/AniAli/\" " +
                                "xmlns:ns1=\"http://ns.example/20100304/AniAli/\" " +
                                "xsl:version=\"1.0\"><soap:Body><ns1:savemenearbyRequest><geoLocation>" +
                                "<latitude>%.4f</latitude><longitude>%.4f</longitude></geoLocation>" +
                                "<range>50</range><aNumber>%s</aNumber>\n" +
                                "%s" +
                                "%s" +
                                "</ns1:savemenearbyRequest></soap:Body></soap:Envelope>",
                        myLat, myLong,
                        preferences.getString(NearbyServicesActivity.this.getString(R.string.profile_phone_key), ""),
                        UiUtil.getAppVersionXML(NearbyServicesActivity.this),
                        UiUtil.getAuthenticationToken(NearbyServicesActivity.this));

                // execute blocks, which is why this runs on the worker thread.
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(UiUtil
                        .getWebServiceURL2());
                try {

                    httppost.setHeader("Content-Type", "text/xml; charset=UTF-8");
                    // SOAPAction is the service URL with the operation name appended.
                    httppost.setHeader("SOAPAction", UiUtil
                            .getWebServiceURL2()
                            + "/savemenearbyRequest");
                    httppost.setHeader("User-Agent", UiUtil.WEB_SERVICE_USERAGENT);

                    StringEntity se = new StringEntity(body, "UTF-8");
                    httppost.setEntity(se);

                    HttpResponse response = httpclient.execute(httppost);

                    int httpRespCode = response.getStatusLine().getStatusCode();

                    // Any status other than 200 jumps to the catch, leaving isOK false and errMsg
                    // generic.
                    if (httpRespCode != 200) {
                        throw new Exception();
                    }

                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        String responseBody = EntityUtils.toString(entity);
                        // from XML to JSON
                        responseBody = responseBody.replace("&#xD;", "");

                        UiUtil.writeToLog(String.format(
                                "Nearby Agency returns (XML): %d %s",
                                httpRespCode, responseBody));

                        // XML.toJSONObject keeps namespace prefixes in the keys, which is why the
                        // lookups below use "S:Envelope" and "ns2:savemenearbyResponse". Any
                        // missing key throws and lands in the catch.
                        JSONObject jsonObj = XML.toJSONObject(responseBody);

                        UiUtil.writeToLog(String.format(
                                "Nearby Agency returns (JSON): %s", jsonObj.toString()));

                        JSONObject serverResp = jsonObj
                                .getJSONObject("S:Envelope")
                                .getJSONObject("S:Body")
                                .getJSONObject("ns2:savemenearbyResponse");
                        int serverRespCode = serverResp.getJSONObject(
                                "responseCode").getInt("codeValue");
                        errMsg = serverResp.getJSONObject("responseCode")
                                .getString("codeText");

                        UiUtil.writeToLog(String.format(
                                "Server response %d %s", serverRespCode, errMsg));

                        // Only code 0 counts as success; for any other code the UI shows codeText.
                        isOK = (serverRespCode == 0);

                        if (isOK && serverResp.has("agencyInfo")) {
                            // got list of nearby agencies
                            // save to list
                            JSONArray agencyJSONList = null;
                            // org.json turns a single repeated element into a JSONObject and two
                            // or more into a JSONArray. A reply with one agency therefore makes
                            // getJSONArray throw, and that one object is wrapped in a new array.
                            try {
                                agencyJSONList = serverResp.getJSONArray("agencyInfo");
                            } catch (Exception ex) { // to cater only one entry
                                JSONObject obj = serverResp.getJSONObject("agencyInfo");
                                agencyJSONList = new JSONArray();
                                agencyJSONList.put(obj);
                            }
                            // With an empty array hasNearbyAgencies stays false, and the UI shows
                            // the no-nearby-services message.
                            if (agencyJSONList.length() > 0) {
                                hasNearbyAgencies = true;
                                for (int i = 0; i < agencyJSONList.length(); i++) {
                                    JSONObject thisAgencyJSON = agencyJSONList.getJSONObject(i);
                                    AgencyInfo thisAgency = new AgencyInfo(
                                            thisAgencyJSON.getString("agencyname"),
                                            thisAgencyJSON.getString("address"),
                                            thisAgencyJSON.getInt("agencytype"),
                                            thisAgencyJSON.getJSONObject("latitudeLongitude").getDouble("longitude"),
                                            thisAgencyJSON.getJSONObject("latitudeLongitude").getDouble("latitude"),
                                            thisAgencyJSON.getString("phoneNumber"));
                                    agencyList.add(thisAgency);
                                }
                                //////////////////////////////////////////
                                // Order by nearest agency
                                //////////////////////////////////////////
                                Collections.sort(agencyList, new Comparator<AgencyInfo>() {
                                    @Override
                                    public int compare(AgencyInfo s1, AgencyInfo s2) {
                                        double dist1 =
                                                UiUtil.distanceFromPoint(s1.getLat(), s1.getLng(), myLat, myLong);
                                        double dist2 =
                                                UiUtil.distanceFromPoint(s2.getLat(), s2.getLng(), myLat, myLong);
                                        return (dist1 < dist2 ? -1 : (dist1 > dist2 ? 1 : 0));
                                    }
                                });
                            } // got list of nearby agencies
                        }
                    }// entity != null

                } catch (Exception e) {
                    // Catches network, status and parse failures alike. If the failure comes after
                    // codeText was read, errMsg keeps the server's text.
                    isOK = false;
                    UiUtil.writeToLog("Cannot get nearby agency" + e.getMessage());
                }

                // Final copies let the anonymous Runnable read the results.
                final Boolean isSuccess = isOK;
                final Boolean isHasNearbyAgencies = hasNearbyAgencies;
                final String _errMsg = errMsg;
                NearbyServicesActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Dismissed before either branch, so the dialog closes on success and on
                        // failure.
                        loadingDialog.dismiss();

                        if (isSuccess && isHasNearbyAgencies) {

                            // use the list of nearby agencies
                            // to populate the screen
                            for (int i = 0; i < agencyList.size(); i++) {
                                AgencyInfo thisAgency = agencyList.get(i);
                                int agencyIconImgID;
                                int agencyMarkerIcon;
                                // The type chooses both the list icon and the map pin. Any type
                                // not listed falls to the default pair.
                                switch (thisAgency.getAgencyType()) {
                                    case UiUtil.AGENCY_TYPE_JBPM:
                                        agencyIconImgID = R.drawable.jbpm;
                                        agencyMarkerIcon = R.drawable.pin_bomba;
                                        break;
                                    case UiUtil.AGENCY_TYPE_KKM:
                                        agencyIconImgID = R.drawable.kkm;
                                        agencyMarkerIcon = R.drawable.pin_hospital;
                                        break;
                                    case UiUtil.AGENCY_TYPE_JPAM:
                                        agencyIconImgID = R.drawable.jpam;
                                        agencyMarkerIcon = R.drawable.pin_pertahanan;
                                        break;
                                    case UiUtil.AGENCY_TYPE_APMM:
                                        agencyIconImgID = R.drawable.apmm;
                                        agencyMarkerIcon = R.drawable.pin_maritim;
                                        break;
                                    case UiUtil.AGENCY_TYPE_MAB:
                                        agencyIconImgID = R.drawable.mab;
                                        agencyMarkerIcon = R.drawable.pin_mab;
                                        break;
                                    default:
                                        agencyIconImgID = R.drawable.pdrm;
                                        agencyMarkerIcon = R.drawable.pin_polis;
                                        break;
                                }

                                // add marker on map's agency location
                                LatLng markerPos = new LatLng(thisAgency.getLat(), thisAgency.getLng());
                                // Adds to agencyMarkerList in the same order as agencyList, which
                                // the long-press "center" option relies on. Without a map (no Play
                                // services, or before onMapReady) the entry is null.
                                agencyMarkerList.add(map == null ? null : map.addMarker(new MarkerOptions().position(markerPos).title(thisAgency.getAgencyName())
                                        .icon(BitmapDescriptorFactory.fromResource(agencyMarkerIcon))));

                                // Formats the distance with one decimal, so 2.345 becomes "2.3
                                // km". It uses the device's default locale, unlike the request
                                // body.
                                String agencyDistance = String.format("%.1f km",
                                        UiUtil.distanceFromPoint(myLat, myLong,
                                                thisAgency.getLat(), thisAgency.getLng()));

                                m_parts.add(new ListItem(thisAgency.getAgencyName(),
                                        agencyDistance, agencyIconImgID));
                            }

                            // Rows already in m_parts appear only once the adapter is set here.
                            m_adapter = new ListItemAdapter(NearbyServicesActivity.this, R.layout.list_item, m_parts);
                            ListView listview = (ListView) findViewById(R.id.myAgencylist);
                            listview.setAdapter(m_adapter);

                        } // if isOK and has nearby agencies
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(NearbyServicesActivity.this);
                            // When the reply succeeded but listed no agencies, the fixed
                            // no-services string is shown. Otherwise it shows the server's
                            // codeText, or the generic error if the text was never read.
                            builder.setMessage((isSuccess)?
                                    getString(R.string.error_NoNearbyServices):
                                    _errMsg);
                            builder.setTitle(UiUtil.getAppTitle(NearbyServicesActivity.this));
                            // The OK handler is empty; pressing it only closes the dialog.
                            builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            builder.create().show();
                        }

                    }
                });
            }
        };
        // Returns at once; the reply is handled later on the worker and UI threads.
        thread.start();
    }

}
