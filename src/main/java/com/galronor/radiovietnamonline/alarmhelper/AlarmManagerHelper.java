/*
 * Arms and disarms alarms from AlarmDatabase rows with the system AlarmManager, and re-arms them
 * after a boot broadcast. rescheduleAll first calls cancelAlarms, then schedules an ON trigger
 * and/or an OFF trigger for each enabled alarm, depending on its onTime and offTime flags. Each
 * trigger is a broadcast PendingIntent aimed at AlarmReceiver that carries the alarm's fields as
 * extras. Cancelling works only because createAlarmIntent rebuilds an equal PendingIntent, with
 * the same component, action and request code, from the same item and type.
 */
package com.galronor.radiovietnamonline.alarmhelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.List;

public class AlarmManagerHelper extends BroadcastReceiver {
    
    public enum AlarmType { ON, OFF }
    
    /**
     * Only triggers for alarms that are enabled with the matching flag are cancelled; a trigger
     * still armed for a row that is now disabled is left alone.
     */
    public static void cancelAlarms(Context context) {
        AlarmDatabase db = new AlarmDatabase(context);
        List<AlarmItem> items = db.getAllAlarms();
        if (items != null) {
            for (AlarmItem item : items) {
                if (item.enabled) {
                    if (item.onTime) {
                        PendingIntent pendingIntent = createAlarmIntent(context, item, AlarmType.ON);
                        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
                    }
                    if (item.offTime) {
                        PendingIntent pendingIntent = createAlarmIntent(context, item, AlarmType.OFF);
                        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
                    }
                }
            }
        }
    }
    
    private static void scheduleAlarm(Context context, AlarmItem alarmItem, AlarmType alarmType) {
        Calendar alarmCal = Calendar.getInstance();
        int hourOfDay = alarmType == AlarmType.ON ? alarmItem.hour : alarmItem.hourOff;
        int minute = alarmType == AlarmType.ON ? alarmItem.minute : alarmItem.minuteOff;
        alarmCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        alarmCal.set(Calendar.MINUTE, minute);
        alarmCal.set(Calendar.SECOND, 0);
        
        // Get the current time, then add a day if we've already surpassed the
        // time of this alarm.
        Calendar now = Calendar.getInstance();
        // The loop moves the time forward a day at a time until it is strictly later than now. For
        // example, at 08:30 an alarm set for 07:00 lands on tomorrow at 07:00, and one set for the
        // current minute also moves to tomorrow.
        while (!alarmCal.after(now))
            alarmCal.add(Calendar.DATE, 1);
        
        // If this is a weekly alarm, add in day logic.
        if (alarmItem.weekly) {
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 maps it onto the day array;
            // the date moves forward until it reaches a day whose flag is set.
            while (!alarmItem.isDayEnabled(alarmCal.get(Calendar.DAY_OF_WEEK) - 1))
                alarmCal.add(Calendar.DATE, 1);
        }
        
        PendingIntent pendingIntent = createAlarmIntent(context, alarmItem, alarmType);
        setSystemAlarm(context, alarmCal, pendingIntent);
    }

    private static PendingIntent createAlarmIntent(Context context, AlarmItem alarmItem, AlarmType alarmType) {
        // Creating Pending Intent
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("id_timer", alarmItem.alarmId);
        intent.putExtra("timeHour", alarmItem.hour);
        intent.putExtra("timeMinute", alarmItem.minute);
        intent.putExtra("timeHourOff", alarmItem.hourOff);
        intent.putExtra("timeMinuteOff", alarmItem.minuteOff);
        intent.putExtra("alarmTone", alarmItem.tone);
        intent.putExtra("radioName", alarmItem.radio);
        intent.putExtra("radioRecord", alarmItem.record);
        intent.putExtra("alarmType", alarmType.toString());
        // The action makes the ON and OFF intents of one alarm differ, for example "5ON" and
        // "5OFF", since both use the same request code.
        intent.setAction((alarmItem.alarmId + alarmType.toString()));

        // For example, id 2 with on time 7:30 and off time 8:15 gives 2000 + (700 + 800) + (300 +
        // 150) = 3950. Changing a time therefore changes the code, so a trigger armed under the
        // old times is not matched by cancel.
        int identifier = (int) (alarmItem.alarmId * 1000 + (alarmItem.hour * 100 + alarmItem.hourOff * 100) + (alarmItem.minute * 10 + alarmItem.minuteOff * 10));
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // keeping the old ones.
        return PendingIntent.getBroadcast(context, identifier, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void setSystemAlarm(Context context, Calendar calendar, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 23, setExactAndAllowWhileIdle also fires during Doze; API 19 to 22 use
        // setExact; older releases use set, which is exact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms registered with AlarmManager do not survive a reboot, so they are rebuilt from
        // the database when the boot broadcast arrives.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            rescheduleAll(context);
        }
    }

    public static void rescheduleAll(Context context) {
        // Cancelling first and then re-arming from the current rows leaves each enabled alarm
        // armed once, at its next due time.
        cancelAlarms(context);
        AlarmDatabase db = new AlarmDatabase(context);
        List<AlarmItem> items = db.getAllAlarms();
        if (items != null) {
            for (AlarmItem item : items) {
                if (item.enabled) {
                    if (item.onTime) {
                        scheduleAlarm(context, item, AlarmType.ON);
                    }
                    if (item.offTime) {
                        scheduleAlarm(context, item, AlarmType.OFF);
                    }
                }
            }
        }
    }

}
