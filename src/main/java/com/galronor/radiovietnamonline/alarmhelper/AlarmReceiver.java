/*
 * Handles the alarm broadcasts built by AlarmManagerHelper, sharing player state through the
 * Common application object. An OFF trigger stops playback and recording when getAutoPlay is true,
 * disables a one-time alarm, re-arms the rest and broadcasts UPDATE_ALARM_LIST. Any other trigger
 * wakes the screen and loads the alarm row, and it does the same disable and re-arm. It then fills
 * the station list from RadioDatabase if that list is empty, picks the station whose file name
 * matches and starts playback. When the row asks for recording, it starts an MP3 recording three
 * seconds later and hands the recorder to the music service.
 */
package com.galronor.radiovietnamonline.alarmhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.galronor.radiovietnamonline.Common;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.database.RadioDatabase;
import com.galronor.radiovietnamonline.model.MediaItem;
import com.galronor.radiovietnamonline.model.Mp3Recorder;
import com.galronor.radiovietnamonline.tools.ToastHelper;

import java.util.ArrayList;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Set at the start of each onReceive; the delayed startRecording call reads the value from
     * that same call.
     */
    private Common common;

    private void startRecordingAlarm(Context context) {
        startRecording(context);
    }

    private void startRecording(Context context) {
        // Recording needs mounted external storage; otherwise only a red toast is shown.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            (ToastHelper.makeToast(context,
                context.getString(R.string.insert_sd_card),
                context.getResources().getColor(R.color.message_red),
                context.getResources().getColor(R.color.text_color_white),
                Toast.LENGTH_LONG)).show();
            return;
        }
        // Only the music service feeds and stops a recorder, so without one nothing is recorded.
        if (common.getMusicService() == null)
            return;

        Mp3Recorder encoder = new Mp3Recorder();
        encoder.contentResolver = context.getContentResolver();
        // The station category is trimmed, and each character of \ / : * ? " < > | # @ % ! is
        // replaced by an underscore, so "News: AM/PM" becomes "News_ AM_PM".
        encoder.startRecording(common.getCurrentTitle(), common.getCurrentStation()
                .getCategory().trim()
                .replaceAll("[\\\\/:*?\"<>|#@%!]", "_"), common.getCurrentStation().getRank(),
                common.getCurrentStation().getQuality(), context);

        encoder.recording = true;

        // The running service holds the recorder from here on.
        if (common.getMusicService() != null) {
            // Hand the recorder over to the running service
            common.getMusicService().recording = true;
            common.getMusicService().recorder = encoder;
            common.getMusicService().timestamp = System.currentTimeMillis();
            common.getMusicService().showForegroundNotification(false);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlarmReceiver", "onReceive: intent");
        PowerManager.WakeLock wake = null;
        try {
            common = (Common) context.getApplicationContext();
            // Intents without an alarmType extra follow the ON path below.
            if (intent.hasExtra("alarmType") && intent.getStringExtra("alarmType").equals(AlarmManagerHelper.AlarmType.OFF.toString())) {
                // When getAutoPlay is false, the OFF trigger does nothing at all, and its row is
                // not updated either.
                if (common.getAutoPlay()) {
                    common.getMusicService().pausePlayback();
                    common.getMusicService().stopRadio(true);
                    common.getMusicService().stopRecording();
                    common.getMusicService().showForegroundNotification(true);
                    common.getMusicService().stopForeground(false);

                    (ToastHelper.makeToast(context, context.getString(R.string.on_stop_timer), context.getResources().getColor(R.color.message_blue), context.getResources().getColor(R.color.text_color_white), Toast.LENGTH_LONG)).show();

                    long l = intent.getLongExtra("id_timer", -1);
                    if (l >= 0) {
                        AlarmDatabase db = new AlarmDatabase(context);
                        AlarmItem ai = db.getAlarm(l);
                        if (ai != null) {
                            // A one-time alarm is switched off after firing, while a weekly one
                            // stays enabled.
                            ai.enabled = ai.weekly;
                            db.updateAlarm(ai);
                        }

                        db.close();
                        // A fired timer is gone from AlarmManager: a weekly one is armed again for its next day.
                        AlarmManagerHelper.rescheduleAll(context);
                        intent.removeExtra("id_timer");
                        intent.removeExtra("radioName");

                        // Any receiver registered for the UPDATE_ALARM_LIST action is told that an
                        // alarm row changed.
                        Intent intent2 = new Intent("UPDATE_ALARM_LIST");
                        intent2.putExtra("UPDATE_ALARM_LIST", true);
                        context.sendBroadcast(intent2);

                    }
                }
                // Returning here means an OFF trigger never takes the wake lock.
                return;
            }

            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on. The lock is released in the finally
            // block, so it is held only while onReceive runs.
            wake = power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getSimpleName());
            if (!wake.isHeld())
                wake.acquire();

            long l = intent.getLongExtra("id_timer", -1);
            // The station from the intent is preferred, and the row's radio field is used when the
            // extra is missing or empty.
            String radioUrl = intent.getStringExtra("radioName");

            if (l >= 0) {
                AlarmDatabase db = new AlarmDatabase(context);
                AlarmItem ai = db.getAlarm(l);
                if (ai != null) {
                    ai.enabled = ai.weekly;
                    db.updateAlarm(ai);
                    db.close();
                    // A fired alarm is gone from AlarmManager: a weekly one is armed again for its next day.
                    AlarmManagerHelper.rescheduleAll(context);

                    if (radioUrl == null || radioUrl.isEmpty())
                        radioUrl = ai.radio;

                    // The station list can be empty, for example when the process was just started
                    // by this alarm, so it is loaded from RadioDatabase first.
                    if (common.getRadios() == null || common.getRadios().isEmpty()) {

                        RadioDatabase db2 = new RadioDatabase(context);
                        ArrayList<MediaItem> radios = db2.getAllStations();
                        db2.close();

                        if (common.getRadios() != null) {
                            common.getRadios().clear();
                        }

                        common.setRadios(radios);

                    }

                    if (common.getRadios() != null && common.getRadios().size() > 0) {
                        for (int i = 0; i < common.getRadios().size(); i++) {
                            // Stations are matched by file name. When none matches, the station
                            // index keeps its previous value.
                            if (((MediaItem) common.getRadios().get(i)).getFileName().equals(radioUrl)) {
                                common.setStationIndex(i);
                                break;
                            }
                        }
                    }

                    // The mute setting is copied before playback starts.
                    common.recordMuted = ai.recordMute;
                    // When getAutoPlay is true, the music service switches station itself;
                    // otherwise Common starts playback.
                    if (common.getAutoPlay()) {
                        common.getMusicService().selectRadio(common.getStationIndex());
                    } else {
                        common.startPlayback(common.getStationIndex(), false);
                    }

                    if (ai.record) {
                        // Start recording after a 3 second delay
                        new Handler().postDelayed(() -> startRecordingAlarm(context), 3000);
                    }

                    intent.removeExtra("id_timer");
                    intent.removeExtra("radioName");

                    Intent intent2 = new Intent("UPDATE_ALARM_LIST");
                    intent2.putExtra("UPDATE_ALARM_LIST", true);
                    context.sendBroadcast(intent2);
                } else {
                    // A missing row only closes the database, with no playback and no re-arm.
                    db.close();
                }
            }

        } catch (Exception ex) {
            // Any exception is only logged, and the finally block still releases the wake lock.
            Log.e(this.getClass().getSimpleName(), ex.toString());
        } finally {
            if (wake != null && wake.isHeld())
                wake.release();
        }
    }

}
