/*
 * Lists the saved preset locations with a final "add" row, and offers send, add, edit and delete
 * actions on them. The list is built from PresetLocUtil when the screen is created and again
 * whenever the shared handler in UiUtil.presetMsgHandler receives an update message. A close
 * message sent to that handler finishes the screen. Tapping a preset shows a progress dialog and
 * opens SendLocationActivity with the preset ID. The add and edit screens receive the address and
 * coordinates this screen was given. Pause and resume record this class name in shared UiUtil
 * state so that returning to this screen asks for the PIN again.
 */
package com.tm.saveme999.polis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class PresetLocationActivity extends Activity {
    /**
     * Rows shown in the list: row i matches presetLocationList entry i for every i below its size,
     * and the last row is the add item.
     */
    private ArrayList<ListItem> m_parts = new ArrayList<ListItem>();
    private ListItemAdapter m_adapter;
    /**
     * These defaults hold until onCreate reads the intent; getStringExtra returns null if the
     * address extra is absent, so currentAddress can end up null.
     */
    String currentAddress = "";
    double currentLong = 0.0;
    double currentLat = 0.0;

    /**
     * Replaced with a fresh list on each reload; the click handlers read it when a click happens,
     * so they always index the current list.
     */
    ArrayList<PresetLocationInfo> presetLocationList = new ArrayList<PresetLocationInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preset_locations);

        Intent intent = getIntent();

        /* retrieve the current address, longitude, latitude */
        currentAddress = intent.getStringExtra(UiUtil.EXTRA_MESSAGE_CURRENT_ADDRESS);
        // 0.0 is used when the caller did not supply a coordinate.
        currentLong = intent.getDoubleExtra(UiUtil.EXTRA_MESSAGE_CURRENT_LNG, 0.0);
        currentLat = intent.getDoubleExtra(UiUtil.EXTRA_MESSAGE_CURRENT_LAT, 0.0);


        ListView listview = (ListView)findViewById(R.id.myPresetLocations);
        listview.setClickable(true);
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // Positions below the preset count are presets; with 3 presets, positions 0 to 2
                // open a preset and position 3 is the add row.
                if (position < presetLocationList.size()) {
                    PresetLocationInfo location = presetLocationList.get(position);
                    loadPresetScreen(location);
                } else {
                    /* launch the add custom  location screen */
                    Intent intent = new Intent(PresetLocationActivity.this,AddPresetActivity.class);
                    /* attach the current address, longitude, latitude */
                    intent.putExtra(UiUtil.EXTRA_MESSAGE_CURRENT_ADDRESS, currentAddress);
                    // The current location is forwarded so the add screen receives it.
                    intent.putExtra(UiUtil.EXTRA_MESSAGE_CURRENT_LNG, currentLong);
                    intent.putExtra(UiUtil.EXTRA_MESSAGE_CURRENT_LAT, currentLat);
                    startActivity(intent);
                }
            }
        });

        /* long click for menu */
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                // A long press on the add row shows no menu, but the method still returns true,
                // which consumes the long press.
                if (position < presetLocationList.size()) {
                    /* retrieve the preset location */
                    final PresetLocationInfo location = presetLocationList.get(position);

                    AlertDialog.Builder builder = new AlertDialog.Builder(PresetLocationActivity.this);
                    builder.setTitle(location.getLocationName())
                           .setItems(R.array.menu_location_options, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                                   // The value of which is the index into
                                   // R.array.menu_location_options, so these cases must follow
                                   // that array's order.
                                   switch (which) {
                                       case 0: /* Send Location */
                                           loadPresetScreen(location);
                                           break;
                                       case 1: /* Edit Location */
                                           /* launch the edit custom  location screen */
                                           Intent intent = new Intent(PresetLocationActivity.this,AddPresetActivity.class);
                                           /* attach the selected preset location info */
                                           intent.putExtra(UiUtil.EXTRA_MESSAGE_PRESET_NAME, location.getLocationName());
                                           // All the stored fields and the preset ID are passed so
                                           // the edit screen can show and update this entry.
                                           intent.putExtra(UiUtil.EXTRA_MESSAGE_PRESET_INFO, location.getExtraInfo());
                                           intent.putExtra(UiUtil.EXTRA_MESSAGE_PRESET_ADDR, location.getAddress());
                                           intent.putExtra(UiUtil.EXTRA_MESSAGE_PRESET_LONG, location.getLng());
                                           intent.putExtra(UiUtil.EXTRA_MESSAGE_PRESET_LAT, location.getLat());
                                           intent.putExtra(UiUtil.EXTRA_MESSAGE_PRESET_ID, location.getPresetID());
                                           /* attach the current address, longitude, latitude */
                                           intent.putExtra(UiUtil.EXTRA_MESSAGE_CURRENT_ADDRESS, currentAddress);
                                           intent.putExtra(UiUtil.EXTRA_MESSAGE_CURRENT_LNG, currentLong);
                                           intent.putExtra(UiUtil.EXTRA_MESSAGE_CURRENT_LAT, currentLat);
                                           startActivity(intent);
                                           break;
                                       case 2: /* Delete Location */
                                           /* remove the selected preset location info */
                                           PresetLocUtil.removePresetLocation(PresetLocationActivity.this, location);
                                           /* force to reload the location list */
                                           Message.obtain(UiUtil.presetMsgHandler, UiUtil.EXTRA_MESSAGE_PRESET_UPDATE, null).sendToTarget();
                                           break;
                                       default:
                                           break;
                                   }
                               }
                           });
                    builder.create().show();
                }
                return true;
            }
        });

        /* initialize the message handler */
        UiUtil.presetMsgHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UiUtil.EXTRA_MESSAGE_PRESET_UPDATE:
                        /* force to reload the location list */
                        loadPresetLocations();
                        break;
                    case UiUtil.EXTRA_MESSAGE_CLOSE_PRESETLOC:
                        /* close this activity */
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };

        /* force to load the location list */
        loadPresetLocations();
    }

    public void loadPresetScreen(PresetLocationInfo location) {
        // The progress dialog is kept in the shared UiUtil.loadingDialog field and is not
        // dismissed by this screen.
        UiUtil.loadingDialog = ProgressDialog.show(PresetLocationActivity.this, getString(R.string.str_loading), getString(R.string.str_plswait));
        Intent intent = new Intent(PresetLocationActivity.this, SendLocationActivity.class);
        /* attach the preset location info */
        intent.putExtra(UiUtil.EXTRA_MESSAGE_PRESET_ID, location.getPresetID());
        startActivity(intent);
    }

    private void loadPresetLocations() {
        // Reading the presets again picks up any additions, edits or deletions made elsewhere.
        presetLocationList = PresetLocUtil.getListOfPresetLocations(this);
        /* load the preset location list */
        m_parts.clear();
        for (int i = 0; i < presetLocationList.size(); i++) {
            PresetLocationInfo location = presetLocationList.get(i);
            m_parts.add(new ListItem(location.getLocationName(), "", R.drawable.location_entry));
        }

        /* add + item */
        m_parts.add(new ListItem(getString(R.string.AddLocation), "", R.drawable.add_symbol));


        // A new adapter over the rebuilt rows is attached on every reload.
        m_adapter = new ListItemAdapter(this, R.layout.list_item_nodesc, m_parts);

        ListView listview = (ListView)findViewById(R.id.myPresetLocations);
        listview.setAdapter(m_adapter);
    }

    @Override
    public void onStop() {
        /* remove pending messages */
        UiUtil.presetMsgHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        /* remember this activity as the last stopped one */
        UiUtil.nameOfLastStoppedActivity = this.getClass().getName();
    }

    @Override
    public void onResume() {
        super.onResume();

        /* check if this activity was the last one paused */
        if (UiUtil.nameOfLastStoppedActivity.equals(this.getClass().getName())) {
            /* if the PIN entry is not already active, reprompt the PIN entry screen */
            if (false == UiUtil.isPINCodeActive) {
                UiUtil.promptPINCode(this);
            }
        }
    }
}
