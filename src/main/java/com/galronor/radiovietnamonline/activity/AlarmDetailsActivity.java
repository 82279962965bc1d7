/*
 * Edits a single timer entry, either a new one or one loaded from AlarmDatabase by the
 * "id_set_timer" extra. The entry has an on time, an off time, repeat days, a station and
 * recording options. onCreate fills the widgets from the AlarmItem, and the two time pickers write
 * straight back into it through setTime. On save, collectSettings copies the remaining widget
 * state into the item. The item is then inserted or updated, and every alarm is cancelled and
 * rescheduled through AlarmManagerHelper. Each exit path sets a result code: 99 for back or
 * cancel, 999 for a successful save.
 */
package com.galronor.radiovietnamonline.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.galronor.radiovietnamonline.Common;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.alarmhelper.AlarmDatabase;
import com.galronor.radiovietnamonline.alarmhelper.AlarmItem;
import com.galronor.radiovietnamonline.alarmhelper.AlarmManagerHelper;
import com.galronor.radiovietnamonline.alarmhelper.SearchableSpinner;
import com.galronor.radiovietnamonline.model.MediaItem;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import com.galronor.radiovietnamonline.tools.ToastHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmDetailsActivity extends AppCompatActivity {

    private CheckBox sundayBox, mondayBox, tuesdayBox, wednesdayBox, thursdayBox, fridayBox,
            saturdayBox;
    /**
     * Built in the field initializer with the activity as its context, before onCreate has run.
     */
    private AlarmDatabase alarmDatabase = new AlarmDatabase(this);
    private AlarmItem alarm;
    private SwitchCompat onTimeSwitch;
    private SwitchCompat offTimeSwitch;
    private LinearLayout saveButton;
    private LinearLayout cancelButton;
    private SearchableSpinner stationSpinner;
    private ImageView spinnerIcon;
    /**
     * Parallel lists: position i in stationTitles is shown in the spinner, and the same position
     * in stationKeys is the file name stored in alarm.radio.
     */
    private ArrayList<String> stationTitles = new ArrayList<>();
    private ArrayList<String> stationKeys = new ArrayList<>();
    private ArrayAdapter<String> stationAdapter;
    private SwitchCompat recordMuteSwitch;
    private SwitchCompat recordToggle;
    private Common app;

    /**
     * Day indices run from 0 for Sunday to 6 for Saturday, the same order used when restoring the
     * boxes in onCreate. Times are not read here, because the pickers already wrote them into the
     * alarm.
     */
    private void collectSettings() {
        alarm.setDayEnabled(0, sundayBox.isChecked());
        alarm.setDayEnabled(1, mondayBox.isChecked());
        alarm.setDayEnabled(2, tuesdayBox.isChecked());
        alarm.setDayEnabled(3, wednesdayBox.isChecked());
        alarm.setDayEnabled(4, thursdayBox.isChecked());
        alarm.setDayEnabled(5, fridayBox.isChecked());
        alarm.setDayEnabled(6, saturdayBox.isChecked());
        alarm.onTime = onTimeSwitch.isChecked();
        alarm.offTime = offTimeSwitch.isChecked();
        // Any checked day makes the alarm weekly; with no days checked it is treated as
        // non-repeating.
        alarm.weekly =
                sundayBox.isChecked() || mondayBox.isChecked() || tuesdayBox.isChecked() || wednesdayBox.isChecked()
                        || thursdayBox.isChecked() || fridayBox.isChecked() ||
                        saturdayBox.isChecked();
        // Saving always re-enables the alarm, even if it was disabled before.
        alarm.enabled = true;
        // Only overwrites alarm.radio when the spinner position maps to a key, so an empty station
        // list keeps the previous value.
        if (stationKeys.size() > 0 && stationSpinner.getSelectedItemPosition() < stationKeys.size())
            alarm.radio = stationKeys.get(stationSpinner.getSelectedItemPosition());
        alarm.record = recordToggle.isChecked();
        alarm.recordMute = recordMuteSwitch.isChecked();
    }

    /**
     * The selector picks which pair of fields to write: 99 writes the on time, 100 writes the off
     * time, and any other value changes nothing.
     */
    public void setTime(int hourOfDay, int minute, int which) {
        if (which == 99) {
            alarm.hour = hourOfDay;
            alarm.minute = minute;
        }
        if (which == 100) {
            alarm.hourOff = hourOfDay;
            alarm.minuteOff = minute;
        }
    }

    private void setOffTime(TimePicker timePicker, int hourOfDay, int minute) {
        setTime(hourOfDay, minute, 100);
    }

    @Override
    public void onBackPressed() {
        // Reports 99 (not saved) to the caller, the same code used by the cancel button.
        setResult(99);
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop the bar is first set to gray; on M and later the next block replaces it with
        // white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

// draw system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.statusBarGray));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarWhite));

            String theme = RadioUtils.getStringSetting(this, "themePref",
                    "light");
            // With a white status bar, dark text is needed in the light theme; the dark theme
            // clears the flags, so the status icons stay light.
            if ("dark".equals(theme))
                getWindow().getDecorView()
                        .setSystemUiVisibility(0); // set status text  light
            else
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // set status text dark
        }

        setContentView(R.layout.activity_details);
        // The cast relies on the Application class being Common.
        app = (Common) getApplicationContext();
        onTimeSwitch = findViewById(R.id.chkOnTime);
        offTimeSwitch = findViewById(R.id.chkOffTime);
        sundayBox = findViewById(R.id.alarm_details_repeat_sunday);
        mondayBox = findViewById(R.id.alarm_details_repeat_monday);
        tuesdayBox = findViewById(R.id.alarm_details_repeat_tuesday);
        wednesdayBox = findViewById(R.id.alarm_details_repeat_wednesday);
        thursdayBox = findViewById(R.id.alarm_details_repeat_thursday);
        fridayBox = findViewById(R.id.alarm_details_repeat_friday);
        saturdayBox = findViewById(R.id.alarm_details_repeat_saturday);
        cancelButton = findViewById(R.id.btnCancelAlarm);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(99);
                finish();
            }
        });
        saveButton = findViewById(R.id.btnSaveAlarm);
        saveButton.setOnClickListener(new View.OnClickListener() {
            private void resetOnTimeSwitch() {
                onTimeSwitch.setPressed(false);
            }

            private void resetOffTimeSwitch() {
                offTimeSwitch.setPressed(false);
            }

            @Override
            public void onClick(View view) {
                // Saving needs at least one of the on or off switches; otherwise nothing is
                // written and the missing switches are highlighted instead.
                if (onTimeSwitch.isChecked() || offTimeSwitch.isChecked()) {
                    collectSettings();
                    // All alarms are cancelled before the database write, then rebuilt from the
                    // updated data, so the stored times of this alarm are picked up.
                    AlarmManagerHelper.cancelAlarms(AlarmDetailsActivity.this);
                    // A negative id marks an item that was never stored, so it is inserted rather
                    // than updated.
                    if (alarm.alarmId < 0L) {
                        alarmDatabase.insertAlarm(alarm);
                    } else {
                        alarmDatabase.updateAlarm(alarm);
                    }
                    AlarmManagerHelper.rescheduleAll(AlarmDetailsActivity.this);
                    setResult(999);
                    // Besides result 999, this static flag signals the successful save to
                    // ScheduleActivity.
                    ScheduleActivity.currentUrl = "REQUEST_ALARM_OK";
                    finish();
                } else {
                    Toast toast = ToastHelper.makeToast(AlarmDetailsActivity.this,
                            getString(R.string.select_on_off_timer),
                            getResources().getColor(R.color.message_blue),
                            getResources().getColor(R.color.text_color_white),
                            Toast.LENGTH_LONG);
                    toast.show();
                    // highlight the switches that still need to be set
                    if (!onTimeSwitch.isChecked()) {
                        // Shows the switch as pressed for 3000 ms, after which the helper clears
                        // the pressed state.
                        onTimeSwitch.setPressed(true);
                        onTimeSwitch.postDelayed(() -> resetOnTimeSwitch(), 3000);
                    }
                    if (!offTimeSwitch.isChecked()) {
                        offTimeSwitch.setPressed(true);
                        offTimeSwitch.postDelayed(() -> resetOffTimeSwitch(), 3000);
                    }
                }
            }
        });
        recordToggle = findViewById(R.id.alarm_record_toggle);
        recordMuteSwitch = findViewById(R.id.alarm_record_mute);
        // The mute option only makes sense while recording is on, so its visibility follows the
        // toggle.
        recordToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (recordToggle.isChecked()) {
                    recordMuteSwitch.setVisibility(View.VISIBLE);
                } else {
                    recordMuteSwitch.setVisibility(View.GONE);
                }
            }
        });

        // Recording is offered only while the app is marked online.
        if (app.isOnline()) recordToggle.setVisibility(View.VISIBLE);
        else recordToggle.setVisibility(View.GONE);

        // These four extras, with "radioNm", carry a preset program time and station. They are
        // used only for a new alarm, and only when "radioNm" is non-empty.
        int radioH = getIntent().getExtras().getInt("radioH", 0);
        int radioM = getIntent().getExtras().getInt("radioM", 0);
        int radioHS = getIntent().getExtras().getInt("radioHS", 0);
        int radioMS = getIntent().getExtras().getInt("radioMS", 0);
        String radioTitle = getIntent().getExtras().getString("radioNm");

        // An id of -1 means create a new alarm; any other value is loaded from the database.
        long id = getIntent().getExtras().getLong("id_set_timer");
        if (id == -1) {
            alarm = new AlarmItem();
            // Defaults come from getCalendarInMinutes with 1 for the on time and 15 for the off
            // time, and are then replaced by the preset times when a station name was passed.
            Calendar calendarNow = RadioUtils.getCalendarInMinutes(1);
            alarm.hour = calendarNow.get(Calendar.HOUR_OF_DAY);
            alarm.minute = calendarNow.get(Calendar.MINUTE);
            Calendar calendarNowOff = RadioUtils.getCalendarInMinutes(15);
            alarm.hourOff = calendarNowOff.get(Calendar.HOUR_OF_DAY);
            alarm.minuteOff = calendarNowOff.get(Calendar.MINUTE);

            if (radioTitle != null && !radioTitle.isEmpty()) {
                alarm.hour = radioH;
                alarm.minute = radioM;
                alarm.hourOff = radioHS;
                alarm.minuteOff = radioMS;
            }
        }
        else {
            // Day boxes are restored only for a stored alarm; a new alarm leaves them unchecked,
            // so it starts as non-repeating.
            alarm = alarmDatabase.getAlarm(id);
            sundayBox.setChecked(alarm.isDayEnabled(0));
            mondayBox.setChecked(alarm.isDayEnabled(1));
            tuesdayBox.setChecked(alarm.isDayEnabled(2));
            wednesdayBox.setChecked(alarm.isDayEnabled(3));
            thursdayBox.setChecked(alarm.isDayEnabled(4));
            fridayBox.setChecked(alarm.isDayEnabled(5));
            saturdayBox.setChecked(alarm.isDayEnabled(6));
        }

        onTimeSwitch.setChecked(alarm.onTime);
        offTimeSwitch.setChecked(alarm.offTime);

        recordToggle.setChecked(alarm.record);
        recordMuteSwitch.setChecked(alarm.recordMute);
        // The mute switch is hidden until recording is on; the toggle listener keeps it in step
        // afterwards.
        if (alarm.record) recordMuteSwitch.setVisibility(View.VISIBLE);
        TimePicker timePicker = findViewById(R.id.setOnTimeBtn);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(alarm.hour);
        timePicker.setCurrentMinute(alarm.minute);
        // Both pickers are filled before their listeners are attached, so loading the initial
        // values does not call setTime.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                setTime(hour, minute, 99);
            }
        });

        timePicker = findViewById(R.id.setOffTimeBtn);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(alarm.hourOff);
        timePicker.setCurrentMinute(alarm.minuteOff);
        timePicker.setOnTimeChangedListener((timePicker2, hourOfDay, minute) -> setOffTime(timePicker2, hourOfDay
                , minute));

        stationSpinner = findViewById(R.id.spinner);
        spinnerIcon = findViewById(R.id.imgSpinner);
        // Selection defaults to the first station when neither the stored station nor the passed
        // name matches. If several items match, the last one wins, because the index is
        // overwritten on every match.
        int index = 0;
        for (MediaItem item : app.getRadios()) {
            stationTitles.add(item.getCategory());
            stationKeys.add(item.getFileName());
            // Matching is case-insensitive on the file name, against either the alarm's stored
            // station or the "radioNm" extra. For example, a stored "VOV1" selects an item whose
            // file name is "vov1".
            if ((alarm.radio != null && alarm.radio.equalsIgnoreCase(item.getFileName()))
                    || radioTitle != null && !radioTitle.isEmpty() && radioTitle.equalsIgnoreCase(item.getFileName()))
                index = stationKeys.indexOf(item.getFileName());
        }

        stationAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, stationTitles);
        stationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stationSpinner.setAdapter(stationAdapter);
        // Setting the selection after the adapter is attached is what shows the matched station.
        stationSpinner.setSelection(index);

        spinnerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // forward a synthetic touch to open the spinner
                stationSpinner.onTouch(v, MotionEvent.obtain(1, 1, MotionEvent.ACTION_UP
                        , 1, 1, 1));
            }
        });
    }
}
