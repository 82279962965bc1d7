/*
 * Plain holder for one alarm: on and off times, flags, tone, station name and seven day flags. An
 * alarmId of -1 marks an alarm that has not been saved yet.
 */
package com.galronor.radiovietnamonline.alarmhelper;

import android.net.Uri;

public class AlarmItem {

    public long alarmId = -1;
    public int hour, minute, hourOff, minuteOff;
    public boolean weekly, enabled = true, record = false, recordMute = false, onTime = false, offTime = false;
    public Uri tone;
    public String radio;
    /**
     * Index 0 is Sunday, because scheduleAlarm reads Calendar.DAY_OF_WEEK minus one.
     */
    private boolean[] days = new boolean[7];

    public boolean isDayEnabled(int day) {
        return days[day];
    }

    public void setDayEnabled(int day, boolean enabled) {
        days[day] = enabled;
    }
}
