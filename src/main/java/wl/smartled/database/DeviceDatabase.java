/*
 * Stores the group and device entries in one SQLite table through SQLiteOpenHelper, which creates
 * the table on first open. toValues writes each row whole from a DeviceEntry, and update and
 * delete find rows by _id, so an entry needs the id from a query before it can be changed.
 * queryAll returns rows sorted by position, which is the order the position numbers in DeviceEntry
 * are built for.
 */
package wl.smartled.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import wl.smartled.beans.DeviceEntry;

/**
 * One table of DeviceEntry rows: the group and device entries of DeviceGroupManager.
 */
public class DeviceDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "devices.db";
    /**
     * onUpgrade is empty, so raising this number leaves the table and its rows as they are.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "device_entry";

    public DeviceDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id values from being reused after deletes, so an id kept from an
        // earlier query never matches a newer row.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, "
                + "device_name TEXT, group_id INTEGER, group_name TEXT, position INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Entries ordered by position ascending, or null when the table is empty.
     */
    public List<DeviceEntry> queryAll() {
        // The list is created on the first row, so an empty table gives null and callers must
        // check for null, not for size zero.
        List<DeviceEntry> entries = null;
        // try-with-resources closes the cursor even if a column lookup throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "position ASC")) {
            while (cursor.moveToNext()) {
                if (entries == null)
                    entries = new ArrayList<>();
                DeviceEntry entry = new DeviceEntry(
                        cursor.getString(cursor.getColumnIndexOrThrow("address")),
                        cursor.getString(cursor.getColumnIndexOrThrow("device_name")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("group_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("group_name")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("position")));
                entry.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                entries.add(entry);
            }
        }
        return entries;
    }

    public long insert(DeviceEntry entry) {
        // Returns the new row id, or -1 if SQLite rejects the row; the id is not written back into
        // the entry here.
        return getWritableDatabase().insert(TABLE, null, toValues(entry));
    }

    public void update(DeviceEntry entry) {
        // AUTOINCREMENT ids start at 1, so an entry whose id is still 0 matches no row and nothing
        // changes.
        getWritableDatabase().update(TABLE, toValues(entry), "_id = ?", new String[]{String.valueOf(entry.getId())});
    }

    public void delete(long id) {
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteAll() {
        // A null where clause deletes every row.
        getWritableDatabase().delete(TABLE, null, null);
    }

    private static ContentValues toValues(DeviceEntry entry) {
        ContentValues values = new ContentValues();
        values.put("address", entry.getAddress());
        values.put("device_name", entry.getDeviceName());
        values.put("group_id", entry.getGroupId());
        values.put("group_name", entry.getGroupName());
        values.put("position", entry.getPosition());
        return values;
    }
}
