/*
 * Persists radio stations in a single SQLite table through SQLiteOpenHelper, mapping each
 * MediaItem to a row with toContentValues and back with readStation. onCreate builds the whole
 * version 3 schema, while onUpgrade either builds it or adds the columns an older install lacks,
 * using tableExists to tell the two cases apart. Every public method opens the database, runs one
 * query or write, and closes it again, so no connection is held between calls. getAllStations
 * reads rows in position order and then re-sorts them by pin time.
 */
package com.galronor.radiovietnamonline.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galronor.radiovietnamonline.model.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RadioDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "rvnol.db";
	private static final int DATABASE_VERSION = 3;
	private static final String TABLE_NAME = "radio_final";
	private static final String ID = "_id";
	private static final String POSITION = "position";
	private static final String NAME = "name";
	private static final String TEXT = "des";
	private static final String ICON = "img";
	private static final String STRING_LINK = "url";
	private static final String STRING_VOLUMN = "volumn";
	private static final String STRING_FUNCTION = "function";
	private static final String STRING_SPECICAL = "special";
	private static final String STRING_LOVE = "love";
	private static final String USER_MICRO = "user_station";
	private static final String COLUMN_TIME = "user_pin";
	private static final String IMAGE = "img_url";

	public RadioDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column names here must match the constants above and the columns onUpgrade adds, so
		// that a fresh install and an upgraded one end up with the same set of columns.
		String sqlCreate = "CREATE TABLE radio_final"
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,position INTEGER,name TEXT,des TEXT,img TEXT,url TEXT,function TEXT,volumn INTEGER,special BOOLEAN,love BOOLEAN,user_station BOOLEAN DEFAULT 'FALSE',user_pin LONG,img_url TEXT )";
		db.execSQL(sqlCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Create table if not exists
		if (!this.tableExists(db, TABLE_NAME)) {
			this.onCreate(db);
		} else {
			// Version 2: add a column user_station in radio_final table
			if (oldVersion < 2) {
				String alterSQL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + USER_MICRO + " BOOLEAN DEFAULT 'FALSE';";
				db.execSQL(alterSQL);
			}

			// Version 3: add the columns user_pin and img_url
			if (oldVersion < 3) {
				String alterSQL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TIME + " LONG DEFAULT 0;";
				db.execSQL(alterSQL);

				alterSQL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + IMAGE + " TEXT;";
				db.execSQL(alterSQL);
			}
		}
	}

	/**
	 * _id is never put, so insert lets AUTOINCREMENT choose it and update leaves it unchanged;
	 * readStation reads the boolean columns back as nonzero integers.
	 */
	private ContentValues toContentValues(MediaItem radio) {
		ContentValues values = new ContentValues();
		values.put(ICON, radio.getFileName());
		values.put(NAME, radio.getCategory());
		values.put(TEXT, radio.getSubtitle());
		values.put(STRING_LINK, radio.getShortTitle());
		values.put(STRING_SPECICAL, radio.isAvailable());
		values.put(STRING_FUNCTION, radio.getImageName());
		values.put(STRING_VOLUMN, radio.getDuration());
		values.put(POSITION, radio.getPosition());
		values.put(STRING_LOVE, radio.isFavorite());
		values.put(USER_MICRO, radio.isUseLocal());
		values.put(COLUMN_TIME, radio.getTimestamp());
		values.put(IMAGE, radio.getPath());
		return values;
	}

	@SuppressLint("Range")
	private MediaItem readStation(Cursor cursor) {
		// The first constructor argument comes from img_url when that column is not null and from
		// img otherwise, so rows written before img_url existed still supply a value.
		MediaItem radio = new MediaItem(false, cursor.getString(cursor.getString(cursor.getColumnIndex(IMAGE))!=null?cursor.getColumnIndex(IMAGE):cursor.getColumnIndex(ICON)),
				cursor.getString(cursor.getColumnIndex(NAME)),
				cursor.getString(cursor.getColumnIndex(TEXT)),
				cursor.getString(cursor.getColumnIndex(STRING_LINK)),
				cursor.getInt(cursor.getColumnIndex(STRING_SPECICAL)) != 0,
				cursor.getString(cursor.getColumnIndex(STRING_FUNCTION)),
				cursor.getInt(cursor.getColumnIndex(STRING_VOLUMN)));
		radio.id = cursor.getLong(cursor.getColumnIndex(ID));
		radio.setPosition(cursor.getInt(cursor.getColumnIndex(POSITION)));
		radio.setFavorite(cursor.getInt(cursor.getColumnIndex(STRING_LOVE)) != 0);

		// The getColumnIndex check returns -1 when the cursor has no user_station column, and in
		// that case the item keeps whatever the constructor set.
		if (cursor.getColumnIndex(USER_MICRO) != -1) {
			radio.setUseLocal(cursor.getInt(cursor.getColumnIndex(USER_MICRO)) != 0);
		}

		radio.setTimestamp(cursor.getLong(cursor.getColumnIndex(COLUMN_TIME)));

		// Items flagged as local take their file name from img even when img_url was used for the
		// constructor above.
		if (radio.isUseLocal()) {
			radio.setFileName(cursor.getString(cursor.getColumnIndex(ICON)));
		}

		return radio;
	}

	/**
	 * Fetches all stations from the database, sorted by pin time, newest first.
	 * 
	 * @return a list of {@link MediaItem} objects, or null if there are none.
	 */
	public ArrayList<MediaItem> getAllStations() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Rows arrive in ascending position order, and that order survives among equal timestamps
		// because Collections.sort is stable.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME
				+ " ORDER BY " + POSITION + " ASC ", null);
		ArrayList<MediaItem> musicItems = new ArrayList<>();
		while (cursor.moveToNext()) {
			musicItems.add(this.readStation(cursor));
		}
		cursor.close();
		db.close();

		if (!musicItems.isEmpty()) {
			Collections.sort(musicItems, new Comparator<MediaItem>() {
				@Override
				public int compare(MediaItem musicItem1, MediaItem musicItem2) {
					// Returning 1 when the second item has the larger timestamp puts newer pins
					// first; for example, timestamps 5, 9 and 9 sort as 9, 9, 5, with the two 9s
					// keeping their position order.
					if (musicItem2.getTimestamp() > musicItem1.getTimestamp()) {
						return 1;
					} else if (musicItem2.getTimestamp() == musicItem1.getTimestamp()) {
						return 0;
					}

					return -1;
				}
			});

			return musicItems;
		}

		return null;
	}

	boolean tableExists(SQLiteDatabase dbObj, String tableName) {
		if (tableName == null || dbObj == null || !dbObj.isOpen()) {
			return false;
		}
		// Counts the sqlite_master entries of type table that have this name, so any count above
		// zero means the table exists.
		Cursor cursor = dbObj
				.rawQuery(
						"SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
						new String[] { "table", tableName });
		if (!cursor.moveToFirst()) {
			return false;
		}
		int count = cursor.getInt(0);
		cursor.close();
		return (count > 0 ? true : false);
	}

	public int deleteStation(long id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns the number of rows removed, which is 0 when no row has this id.
		int rs = db.delete(TABLE_NAME, ID + " = ?",
				new String[] { String.valueOf(id) });
		db.close();
		return rs;
	}

	public long insertStation(MediaItem radio) {
		ContentValues values = toContentValues(radio);
		SQLiteDatabase db = this.getWritableDatabase();
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		long rs = db.insert(TABLE_NAME, null, values);
		db.close();
		return rs;
	}

	public long updateStation(MediaItem radio) {
		ContentValues values = toContentValues(radio);
		SQLiteDatabase db = this.getWritableDatabase();
		// Rows are matched on the item's id field, and the result is the number of rows changed,
		// which is 0 when no row has that id.
		long rs = db.update(TABLE_NAME, values, ID + " = ?",
				new String[] { String.valueOf(radio.id) });
		db.close();
		return rs;
	}
}
