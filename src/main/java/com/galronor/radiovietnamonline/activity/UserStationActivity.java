/*
 * Lists the user-added stations, filtered out of the app-wide station list held by Common, and
 * keeps that shared list in step with the database. Adds and edits go through
 * AddStationDialogFragment, which calls back onStationSaved; deletes run here and take the same
 * path. Each change reloads all stations from the database, finds the playing station's index
 * again, rebuilds this list, and marks the screen so that destroying it broadcasts a play-list
 * refresh.
 */
package com.galronor.radiovietnamonline.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galronor.radiovietnamonline.Common;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.adapter.RecyclerItemTouchListener;
import com.galronor.radiovietnamonline.adapter.UserStationAdapter;
import com.galronor.radiovietnamonline.database.RadioDatabase;
import com.galronor.radiovietnamonline.model.MediaItem;

import java.util.ArrayList;

/**
 * The stations the user added (isUseLocal). The add button and a tap open AddStationDialogFragment,
 * a long press offers to delete. Every change reloads the app's station list.
 */
public class UserStationActivity extends AppCompatActivity implements AddStationDialogFragment.OnStationSaveListener {

    private Common common;
    private RecyclerView stationList;
    private UserStationAdapter adapter;
    /**
     * Set by any save or delete; read once in onDestroy to decide whether to broadcast.
     */
    private boolean stationsChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is the shared Common that holds the station list and the music
        // service.
        common = (Common) getApplicationContext();
        setContentView(R.layout.activity_user_station);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnAddStation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 opens the dialog as "add".
                AddStationDialogFragment.newInstance(common, -1, null, null, null, null)
                        .show(getSupportFragmentManager(), "AddStationDialogFragment");
            }
        });
        stationList = (RecyclerView) findViewById(R.id.listUserStation);
        stationList.setLayoutManager(new LinearLayoutManager(this));
        stationList.addOnItemTouchListener(new RecyclerItemTouchListener(this, stationList, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The dialog's url, name, description and image are stored as shortTitle,
                // category, subtitle and fileName.
                MediaItem item = adapter.getStation(position);
                AddStationDialogFragment.newInstance(common, item.id, item.getShortTitle(), item.getCategory(), item.getSubtitle(), item.getFileName())
                        .show(getSupportFragmentManager(), "AddStationDialogFragment");
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Positions index the filtered list the adapter was built with, not Common's full
                // list.
                confirmDelete(adapter.getStation(position));
            }
        }));
        refreshList();
    }

    private void refreshList() {
        // A new adapter is built each time, so positions always match the latest filtered list;
        // with no stations loaded the list is just empty.
        ArrayList<MediaItem> stations = new ArrayList<>();
        if (common.getRadios() != null) {
            for (MediaItem item : common.getRadios()) {
                if (item.isUseLocal()) stations.add(item);
            }
        }
        adapter = new UserStationAdapter(this, stations);
        stationList.setAdapter(adapter);
    }

    private void confirmDelete(final MediaItem item) {
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(item.getCategory())
                .setMessage(R.string.delete_station_msg)
                .setPositiveButton(R.string.delete_alarm_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RadioDatabase db = new RadioDatabase(UserStationActivity.this);
                        // The row is removed before onStationSaved reloads, so the reload no
                        // longer contains it.
                        db.deleteStation(item.id);
                        db.close();
                        onStationSaved(item);
                    }
                })
                .setNegativeButton(R.string.delete_alarm_no, null)
                .show();
    }

    /**
     * Called by AddStationDialogFragment after its database write, and after a delete here.
     */
    @Override
    public void onStationSaved(MediaItem income) {
        MediaItem current = common.getCurrentStation();
        RadioDatabase db = new RadioDatabase(this);
        // Replaces Common's list with a fresh read, in the database's order.
        common.setRadios(db.getAllStations());
        db.close();
        // The order changes, so the current station is found again by file name, as the pin
        // option in ListRadioFragment does.
        if (current != null && common.getRadios() != null) {
            for (int i = 0; i < common.getRadios().size(); i++) {
                if (common.getRadios().get(i).getFileName().equals(current.getFileName())) {
                    // Example: the playing station sat at index 5 and is at 3 after the reload;
                    // both Common and the service move to 3, so next and previous continue from
                    // it. If no file name matches, the old index stays.
                    common.setStationIndex(i);
                    if (common.getMusicService() != null) common.getMusicService().setRadioIndex(i);
                    break;
                }
            }
        }
        // Rebuilt after the reload so the screen shows the database's current rows.
        refreshList();
        stationsChanged = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ListRadioFragment listens only while MainActivity is started. It is started again by the
        // time this screen is destroyed, so the station list is rebuilt from here.
        if (stationsChanged) {
            // Sent at most once per visit, however many changes were made.
            Intent intent = new Intent("com.galronor.radiovietnamonline.tools.UPDATE_NOW_PLAYING_UI");
            intent.putExtra("UPDATE_PLAY_LIST", true);
            sendBroadcast(intent);
        }
    }
}
