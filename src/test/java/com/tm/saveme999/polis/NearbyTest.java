/*
 * Opens the nearby services and nearby emergencies screens from the main screen after a fix and
 * checks their rows, map markers and the screens they lead to. Rows are filled once the service
 * answers, so awaitRows polls until the list has an adapter, and row() reads each entry as its
 * name and distance. Emergency reports are first made through the main screen with report(), then
 * read back by distance from the last fix; other cases run without Play services or in a
 * comma-decimal locale.
 */
package com.tm.saveme999.polis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Nearby services, an agency's details and nearby emergencies. */
public class NearbyTest extends AppTestCase {

    /**
     * The new screen is built from the very intent the button started, so its extras reach it as
     * they would on a device.
     */
    private <T extends Activity> T openFromMain(MainActivity main, int button, Class<T> screen) {
        main.findViewById(button).performClick();
        Intent intent = nextStarted(main);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static ListAdapter awaitRows(final ListView list) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // A non-null adapter is taken as the sign that results have arrived.
                return list.getAdapter() != null;
            }
        }, "rows");
        return list.getAdapter();
    }

    private static String row(ListAdapter rows, int i) {
        ListItem item = (ListItem) rows.getItem(i);
        return item.getName() + " " + item.getDetails();
    }

    private NearbyServicesActivity nearbyServices(double lat, double lng) throws Exception {
        pref(R.string.app_is_first_launch, false);
        pref(R.string.profile_has_viewed_tut_key, true);
        MainActivity main = launch();
        fix(lat, lng);
        return openFromMain(main, R.id.buttonNearbyServices, NearbyServicesActivity.class);
    }

    @Test
    public void agenciesInRangeShowNearestFirstOnListAndMap() throws Exception {
        NearbyServicesActivity activity = nearbyServices(3.139, 101.6869);
        ListView list = (ListView) activity.findViewById(R.id.myAgencylist);
        ListAdapter rows = awaitRows(list);
        // From (3.139, 101.6869) five agencies are in range, nearest first; the last, at (3.0,
        // 101.4), is about 35.4 km away, from roughly 15.5 km north-south and 31.9 km east-west.
        assertEquals(5, rows.getCount());
        assertEquals("City Police Station 1.1 km", row(rows, 0));
        assertEquals("City Fire Station 3.5 km", row(rows, 1));
        assertEquals("General Hospital 3.7 km", row(rows, 2));
        assertEquals("Civil Defence Office 6.8 km", row(rows, 3));
        assertEquals("Maritime Base 35.4 km", row(rows, 4));
        TextView name = (TextView) rows.getView(1, null, list).findViewById(R.id.textViewItemName);
        assertEquals("City Fire Station", name.getText().toString());

        GoogleMap map = activity.map;
        // The map holds one more marker than the list has rows, and agency markers follow the list
        // order from index 1, so row 4 is marker 5.
        assertEquals(6, map.getMarkers().size());
        assertEquals("City Police Station", map.getMarkers().get(1).getTitle());

        list.performItemClick(null, 2, 2);
        assertEquals("General Hospital", nextStarted(activity).getStringExtra("AGENCY_NAME"));

        // Long-pressing a row opens a choice: item 0 shows the agency on the map, opening its info
        // window and moving the camera to its coordinates; item 1 opens its details.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 4, 4);
        clickItem(latestDialog(), 0);
        Marker maritime = map.getMarkers().get(5);
        assertTrue(maritime.isInfoWindowShown());
        assertEquals(3.0, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(101.4, map.getCameraPosition().target.longitude, 1e-9);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
        clickItem(latestDialog(), 1);
        assertEquals("Civil Defence Office", nextStarted(activity).getStringExtra("AGENCY_NAME"));

        // Tapping the info window also opens the details, naming the agency in the AGENCY_NAME
        // extra.
        map.clickInfoWindow(maritime);
        assertEquals("Maritime Base", nextStarted(activity).getStringExtra("AGENCY_NAME"));
    }

    @Test
    public void aSingleAgencyInRangeIsListedAndNoneSaysSo() throws Exception {
        NearbyServicesActivity activity = nearbyServices(4.6, 101.09);
        ListAdapter rows = awaitRows((ListView) activity.findViewById(R.id.myAgencylist));
        assertEquals(1, rows.getCount());
        // At (4.6, 101.09) only one agency is in range, 0.3 km away; at (1.0, 110.0) none is, and
        // an error dialog says so.
        assertEquals("Northern Police Station 0.3 km", row(rows, 0));

        activity = nearbyServices(1.0, 110.0);
        awaitDialog(activity.getString(R.string.error_NoNearbyServices));

        // Without Play services there is no map, and the list still shows
        GoogleApiAvailability.availability = ConnectionResult.SERVICE_MISSING;
        activity = nearbyServices(4.6, 101.09);
        ListView list = (ListView) activity.findViewById(R.id.myAgencylist);
        assertEquals("Northern Police Station 0.3 km", row(awaitRows(list), 0));
        // The show-on-map choice still runs while map is null, and map stays null.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        clickItem(latestDialog(), 0);
        assertNull(activity.map);
    }

    @Test
    public void agencyDetailsGiveDirectionsAndAContact() throws Exception {
        // Coordinates keep their decimal points on a phone set to a comma locale
        Locale.setDefault(Locale.GERMANY);
        NearbyServicesActivity nearby = nearbyServices(3.139, 101.6869);
        ListView list = (ListView) nearby.findViewById(R.id.myAgencylist);
        awaitRows(list);
        list.performItemClick(null, 1, 1);
        ActivityAgencyDetail detail = Robolectric.buildActivity(ActivityAgencyDetail.class, nextStarted(nearby)).setup().get();
        assertEquals("City Fire Station", ((TextView) detail.findViewById(R.id.textViewAgencyDetailName)).getText().toString());
        assertEquals("2 Jalan Api, 50100 Kuala Lumpur", ((TextView) detail.findViewById(R.id.textViewAddressValue)).getText().toString());
        assertEquals("0321000002", ((TextView) detail.findViewById(R.id.textViewTelephone)).getText().toString());
        ImageView logo = (ImageView) detail.findViewById(R.id.imageAgencyDetailIcon);
        // The logo is checked by the drawable resource it was created from.
        assertEquals(R.drawable.jbpm_big, shadowOf(logo.getDrawable()).getCreatedFromResId());

        detail.findViewById(R.id.buttonDirections).performClick();
        // Both ends are written with four decimals and a dot: the start is the fix, where 3.139
        // becomes 3.1390, and the end is the agency's position.
        assertEquals("http://maps.google.com/maps?saddr=3.1390,101.6869&daddr=3.1600,101.7100",
                nextStarted(detail).getDataString());
        detail.findViewById(R.id.buttonAddContact).performClick();
        Intent contact = nextStarted(detail);
        // Add contact starts an insert carrying the agency's name, phone and address as extras.
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("City Fire Station", contact.getCharSequenceExtra(ContactsContract.Intents.Insert.NAME).toString());
        assertEquals("0321000002", contact.getCharSequenceExtra(ContactsContract.Intents.Insert.PHONE).toString());
        assertEquals("2 Jalan Api, 50100 Kuala Lumpur",
                contact.getCharSequenceExtra(ContactsContract.Intents.Insert.POSTAL).toString());
    }

    private void report(MainActivity main, double lat, double lng, String address, String details) throws Exception {
        // Each report takes its position from the fix made just before the incident address and
        // details are typed.
        fix(lat, lng);
        ((EditText) main.findViewById(R.id.editTextIncAddr)).setText(address);
        ((EditText) main.findViewById(R.id.editTextReportDetails)).setText(details);
        main.findViewById(R.id.imageButtonSubmitReport).performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Dismissing the sent dialog keeps it from satisfying the next report's awaitDialog, which
        // requires a showing dialog.
        awaitDialog(main.getString(R.string.msg_report_sent)).dismiss();
    }

    @Test
    public void reportsNearbyShowNearestFirstWithTheirDetails() throws Exception {
        registerProfile(PHONE);
        MainActivity main = launch();
        report(main, 5.4200, 100.3100, "Lebuh Pantai", "Car crash");
        report(main, 5.4010, 100.3300, "Jalan Burma", "Robbery");
        report(main, 5.3000, 100.2600, "Bayan Lepas", "Out of range");
        fix(5.4010, 100.3300);
        NearbyEmrActivity activity = openFromMain(main, R.id.buttonNearbyEmr, NearbyEmrActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.myList);
        ListAdapter rows = awaitRows(list);
        // From (5.4010, 100.3300) the Jalan Burma report is 0.0 km away and Lebuh Pantai 3.1 km,
        // from about 2.1 km north-south and 2.2 km east-west; Bayan Lepas, about 13.6 km off, is
        // left out.
        assertEquals(2, rows.getCount());
        // Every row is titled with the same panic service string, so rows differ only by distance.
        String title = activity.getString(R.string.title_service_panic);
        assertEquals(title + " 0.0 km", row(rows, 0));
        assertEquals(title + " 3.1 km", row(rows, 1));
        // Three markers for two rows: one more than the list, as on the services map.
        assertEquals(3, activity.map.getMarkers().size());

        list.performItemClick(null, 1, 1);
        // Tapping a row shows that report's address and details, here the Lebuh Pantai report in
        // row 1.
        assertEquals(String.format(activity.getString(R.string.EmrDetailsPrompt), "Lebuh Pantai", "Car crash"),
                message(latestDialog()));

        // Without Play services there is no map; a comma locale still sends a request the service reads
        GoogleApiAvailability.availability = ConnectionResult.SERVICE_MISSING;
        Locale.setDefault(Locale.GERMANY);
        activity = openFromMain(main, R.id.buttonNearbyEmr, NearbyEmrActivity.class);
        assertEquals(2, awaitRows((ListView) activity.findViewById(R.id.myList)).getCount());
        assertNull(activity.map);
    }
}
