/*
 * Stores alarms as rows of one SQLite table, alarm_final, and turns them back into AlarmItem
 * objects. toContentValues feeds insertAlarm and updateAlarm, and fromCursor feeds getAlarm and
 * getAllAlarms. Each public method opens the database, runs one statement and closes the database
 * again. The seven day flags go into a single text column as comma-separated "true"/"false"
 * entries. onUpgrade keeps existing rows and only creates the table when it is missing.
 */
package com.galronor.radiovietnamonline.alarmhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class AlarmDatabase extends SQLiteOpenHelper {

    public AlarmDatabase(Context context) {
        // The file name and version 1 select the database; onUpgrade runs only when this version
        // number is raised.
        super(context, "rvnalarm_v1.db", null, 1);
    }

    private ContentValues toContentValues(AlarmItem alarmItem) {
        ContentValues vals = new ContentValues();
        vals.put("hour", alarmItem.hour);
        vals.put("minute", alarmItem.minute);
        vals.put("hour_off", alarmItem.hourOff);
        vals.put("minute_off", alarmItem.minuteOff);
        vals.put("weekly", alarmItem.weekly);
        // A missing tone is written as an empty string, and fromCursor turns an empty string back
        // into null.
        vals.put("tone", alarmItem.tone != null ? alarmItem.tone.toString() : "");
        vals.put("isEnabled", alarmItem.enabled);
        vals.put("radio", alarmItem.radio);
        vals.put("isRecord", alarmItem.record);
        vals.put("isRecordMute", alarmItem.recordMute);
        vals.put("isOnTime", alarmItem.onTime);
        vals.put("isOffTime", alarmItem.offTime);

        // Each of the seven flags is followed by a comma, so only day 1 set gives
        // "false,true,false,false,false,false,false," with a trailing comma.
        String daysEnabled = "";
        for (int x = 0; x < 7; x++)
            daysEnabled += alarmItem.isDayEnabled(x) + ",";
        vals.put("days", daysEnabled);

        return vals;
    }

    private AlarmItem fromCursor(Cursor cursor) {
        AlarmItem alarmItem = new AlarmItem();
        alarmItem.alarmId = cursor.getLong(cursor.getColumnIndex("_id"));
        alarmItem.hour = cursor.getInt(cursor.getColumnIndex("hour"));
        alarmItem.minute = cursor.getInt(cursor.getColumnIndex("minute"));
        alarmItem.hourOff = cursor.getInt(cursor.getColumnIndex("hour_off"));
        alarmItem.minuteOff = cursor.getInt(cursor.getColumnIndex("minute_off"));
        // Booleans are written through ContentValues as 1 or 0 in the BOOLEAN columns, so any
        // non-zero value reads back as true.
        alarmItem.weekly = cursor.getInt(cursor.getColumnIndex("weekly")) != 0;

        String url = cursor.getString(cursor.getColumnIndex("tone"));
        alarmItem.tone = url.equals("") ? null : Uri.parse(cursor.getString(cursor.getColumnIndex("tone")));
        alarmItem.enabled = cursor.getInt(cursor.getColumnIndex("isEnabled")) != 0;
        alarmItem.radio = cursor.getString(cursor.getColumnIndex("radio"));

        // When isRecord is NULL in the row, record keeps AlarmItem's default of false.
        if (!cursor.isNull(cursor.getColumnIndex("isRecord"))) {
            alarmItem.record = cursor.getInt(cursor.getColumnIndex("isRecord")) != 0;
        }

        int x = 0;
        alarmItem.onTime = cursor.getInt(cursor.getColumnIndex("isOnTime")) != 0;
        alarmItem.offTime = cursor.getInt(cursor.getColumnIndex("isOffTime")) != 0;

        alarmItem.recordMute = cursor.getInt(cursor.getColumnIndex("isRecordMute")) != 0;

        // String.split drops the trailing empty entry left by the final comma, so seven flags give
        // seven parts. Any part other than "false" counts as enabled, and days past the last part
        // keep their default of false.
        String[] sDays = cursor.getString(cursor.getColumnIndex("days")).split(",");
        for (; x < sDays.length; x++)
            alarmItem.setDayEnabled(x, !sDays[x].equals("false"));

        return alarmItem;
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has this id.
     */
    public int deleteAlarm(long id) {
        SQLiteDatabase destination = getWritableDatabase();
        int x = destination.delete("alarm_final", "_id = ?", new String[]{
                String.valueOf(id)
        });
        destination.close();
        return x;
    }

    public AlarmItem getAlarm(long id) {
        SQLiteDatabase destination = getReadableDatabase();
        // The id is a long, so concatenating it puts only digits and a possible minus sign into
        // the SQL.
        Cursor rawQuery = destination.rawQuery("SELECT * FROM alarm_final WHERE _id = " + id, null);
        if (rawQuery.moveToNext()) {
            AlarmItem alarmItem = fromCursor(rawQuery);
            rawQuery.close();
            destination.close();
            return alarmItem;
        }
        rawQuery.close();
        destination.close();
        return null;
    }

    /**
     * Rows come back in ascending id order.
     */
    public List<AlarmItem> getAllAlarms() {
        SQLiteDatabase destination = getReadableDatabase();
        Cursor rawQuery = destination.rawQuery("SELECT * FROM alarm_final ORDER BY _id ASC", null);
        List<AlarmItem> items = new ArrayList<>();
        while (rawQuery.moveToNext()) {
            AlarmItem alarmItem = fromCursor(rawQuery);
            items.add(alarmItem);
        }
        rawQuery.close();
        destination.close();
        // An empty table gives null rather than an empty list, which is why callers check for
        // null.
        if (!items.isEmpty())
            return items;
        return null;
    }

    /**
     * Checks sqlite_master for a table with this name. A null name, a null database or a closed
     * database all count as no table.
     */
    boolean tableExists(SQLiteDatabase destination, String table) {
        boolean x = false;
        if (table != null && destination != null) {
            if (destination.isOpen()) {
                Cursor rawQuery = destination.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", table});

                // A query that returns no row counts as no table.
                if (!rawQuery.moveToFirst())
                    return false;
                int count = rawQuery.getInt(0);
                rawQuery.close();
                if (count > 0) {
                    x = true;
                }
            }
        }
        return x;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insertAlarm(AlarmItem alarmItem2) {
        ContentValues contentValues = toContentValues(alarmItem2);
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        long id = sqLiteDatabase.insert("alarm_final", null, contentValues);
        sqLiteDatabase.close();
        return id;
    }

    /**
     * The row is matched by alarmItem.alarmId, so the item must come from a read or carry the id
     * returned by insertAlarm. The default id of -1 matches no row, giving a result of 0 rows
     * changed.
     */
    public long updateAlarm(AlarmItem alarmItem) {
        ContentValues contentValues = toContentValues(alarmItem);
        SQLiteDatabase destination = getWritableDatabase();
        long id = destination.update("alarm_final", contentValues, "_id = ?", new String[]{
                String.valueOf(alarmItem.alarmId)
        });
        destination.close();
        return id;
    }

    @Override
    public void onCreate(SQLiteDatabase destination) {
        // The recordTime column is part of the schema but is not set by toContentValues, so it
        // stays NULL in rows written here.
        destination.execSQL(
                "CREATE TABLE alarm_final" +
                        " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "hour INTEGER," +
                        "minute INTEGER," +
                        "hour_off INTEGER," +
                        "minute_off INTEGER," +
                        "days TEXT," +
                        "weekly BOOLEAN," +
                        "tone TEXT," +
                        "radio TEXT," +
                        "isEnabled BOOLEAN," +
                        "isRecord BOOLEAN," +
                        "isRecordMute BOOLEAN," +
                        "isOnTime BOOLEAN," +
                        "isOffTime BOOLEAN," +
                        "recordTime INTEGER" +
                        " )"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase destination, int version, int targetVersion) {
        // No columns are migrated here; a missing table is simply created empty.
        if (!tableExists(destination, "alarm_final")) {
            onCreate(destination);
        }
    }
}
