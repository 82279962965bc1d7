/*
 * Lists the stored alarms and lets the user add, edit, enable, disable or delete them. loadAlarms
 * rebuilds the list from the alarm database on every resume, on an update broadcast while the
 * fragment is started, and when the details screen returns result code 999. Each change to a
 * stored alarm is written between the helper's cancelAlarms and rescheduleAll calls, and each
 * database handle is opened and closed inside the method that uses it.
 */
package com.galronor.radiovietnamonline.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.galronor.radiovietnamonline.Common;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.adapter.AlarmListAdapter;
import com.galronor.radiovietnamonline.alarmhelper.AlarmDatabase;
import com.galronor.radiovietnamonline.alarmhelper.AlarmItem;
import com.galronor.radiovietnamonline.alarmhelper.AlarmManagerHelper;
import com.galronor.radiovietnamonline.model.MediaItem;

import java.util.HashMap;
import java.util.Map;

public class AlarmFragment extends Fragment {
    /**
     * Static, so it is shared by all instances and outlives any one of them. It maps each radio's
     * file name to its category, and entries are only added or overwritten here, never removed.
     */
    public static Map<String, String> nameMap = new HashMap<>();

    private Common app;
    private ListView listView;
    private AppCompatButton setAlarmButton;
    private TextView noDataText;
    private AlarmListAdapter adapter;

    /**
     * Registered for the "UPDATE_ALARM_LIST" action in onStart, but it reloads only when the
     * intent also carries an extra with that same name, so a broadcast with the action and no such
     * extra is ignored.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("UPDATE_ALARM_LIST")) {
                loadAlarms();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_alarm, container, false);
        app = (Common) getActivity().getApplicationContext();
        setAlarmButton = v.findViewById(R.id.btnSettingAlarm);
        setAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button opens the details screen with id -1 rather than an id read from the
                // database.
                openAlarmDetails(-1);
            }
        });
        listView = v.findViewById(R.id.listAlarm);
        noDataText = v.findViewById(R.id.txtNoData);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAlarms();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This registration and the unregistration in onStop must stay paired. Unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(updateReceiver, new IntentFilter("UPDATE_ALARM_LIST"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(updateReceiver);
    }

    public void showDeleteDialog(final Long id) {
        final long alarmId = id;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext(), R.style.MyDialogTheme);

        builder.setMessage(this.getString(R.string.delete_alarm)).setCancelable(true)
                .setNegativeButton(this.getString(R.string.delete_alarm_no), null)
                .setPositiveButton(this.getString(R.string.delete_alarm_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AlarmManagerHelper.cancelAlarms(getActivity());
                        AlarmDatabase db = new AlarmDatabase(getActivity());
                        // The delete sits between the helper's cancel and reschedule calls, the
                        // same order setAlarmEnabled uses.
                        db.deleteAlarm(alarmId);
                        db.close();
                        loadAlarms();
                        AlarmManagerHelper.rescheduleAll(getActivity());
                    }
                });

        Dialog dialog = builder.create();

        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        dialog.show();
    }

    public void setAlarmEnabled(long id, boolean isEnabled) {
        AlarmManagerHelper.cancelAlarms(this.getActivity());
        AlarmDatabase db = new AlarmDatabase(getActivity());
        // Reads the whole stored row, changes only the enabled flag and writes the whole row back.
        AlarmItem alarmItem = db.getAlarm(id);
        alarmItem.enabled = isEnabled;
        db.updateAlarm(alarmItem);
        db.close();
        AlarmManagerHelper.rescheduleAll(getActivity());
    }

    public void openAlarmDetails(long id) {
        Intent intent = new Intent(getActivity(), AlarmDetailsActivity.class);
        intent.putExtra("id_set_timer", id);
        // Request code 999. onActivityResult tests the result code, not this request code.
        startActivityForResult(intent, 999);
    }

    public void loadAlarms() {
        final AlarmDatabase db = new AlarmDatabase(this.getActivity());
        // Each call builds a new adapter from a fresh query and passes the fragment itself as the
        // third argument.
        adapter = new AlarmListAdapter(this.getActivity(), db.getAllAlarms(), this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Example: with no stored alarms getCount is 0, so the "no data" text shows above an empty
        // list.
        noDataText.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);

        db.close();

        // Skipped while the app has no radio list, which leaves nameMap as it was. When file names
        // repeat, the last category seen wins.
        if (app.getRadios() != null && !app.getRadios().isEmpty()) {
            for (MediaItem item : app.getRadios()) {
                nameMap.put(item.getFileName(), item.getCategory());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 999 reloads here. Any other result leaves the list that onResume built.
        if (resultCode == 999) {
            loadAlarms();
        }
    }
}
