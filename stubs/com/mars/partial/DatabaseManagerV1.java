/*
 * Stand-in for com.mars.partial.DatabaseManagerV1 of the outside P2P library (not served by any
 * registry): the older SQLite store of the hubs, read once by DatabaseManager.LoadData(
 * DatabaseManagerV1, boolean) when DevInfo.dat cannot be read.
 *
 * Database DATABASE_NAME, table TABLE_DEVICE:
 *   _id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT NOT NULL, dev_nickname TEXT,
 *   view_acc TEXT, view_pwd TEXT, channel INTEGER, tpns_interval INTEGER (index 0..6)
 * Rows are added with SQL through getWritableDatabase(), e.g.
 *   db.execSQL("INSERT INTO device(dev_uid, dev_nickname, view_acc, view_pwd, channel, tpns_interval) VALUES(?,?,?,?,?,?)", args)
 */
package com.mars.partial;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManagerV1 extends SQLiteOpenHelper
{
    public static final String DATABASE_NAME = "device_v1.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_DEVICE = "device";
    public static final String COL_ID = "_id";
    public static final String COL_UID = "dev_uid";
    public static final String COL_NICKNAME = "dev_nickname";
    public static final String COL_VIEW_ACCOUNT = "view_acc";
    public static final String COL_VIEW_PASSWORD = "view_pwd";
    public static final String COL_CHANNEL = "channel";
    public static final String COL_TPNS_INTERVAL = "tpns_interval";

    private final Context _Context;

    public DatabaseManagerV1(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        _Context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DEVICE + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_UID + " TEXT NOT NULL, "
                + COL_NICKNAME + " TEXT NOT NULL DEFAULT '', "
                + COL_VIEW_ACCOUNT + " TEXT NOT NULL DEFAULT 'admin', "
                + COL_VIEW_PASSWORD + " TEXT NOT NULL DEFAULT '', "
                + COL_CHANNEL + " INTEGER NOT NULL DEFAULT 0, "
                + COL_TPNS_INTERVAL + " INTEGER NOT NULL DEFAULT 2)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // only version 1 exists
    }

    /**
     * All rows as records, in row order; an empty list when the database does not exist (it is
     * not created here), null when it cannot be read.
     */
    List<DeviceInfo> ReadDevices()
    {
        ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        if(!_Context.getDatabasePath(DATABASE_NAME).exists())
            return devices;
        try
        {
            SQLiteDatabase db = getReadableDatabase();
            try(Cursor c = db.query(TABLE_DEVICE,
                    new String[]{COL_ID, COL_UID, COL_NICKNAME, COL_VIEW_ACCOUNT, COL_VIEW_PASSWORD, COL_CHANNEL, COL_TPNS_INTERVAL},
                    null, null, null, null, COL_ID))
            {
                while(c.moveToNext())
                {
                    String uid = c.getString(1);
                    if(uid == null || uid.trim().isEmpty())
                        continue;
                    uid = uid.trim();
                    // the seconds argument is not kept by DeviceInfo (the index is), so 0 is passed
                    devices.add(new DeviceInfo(c.getLong(0), uid, c.getString(2), uid, c.getString(3), c.getString(4),
                            "", 0, c.getInt(6), c.getInt(5), null));
                }
            }
            return devices;
        }
        catch(Exception ex)
        {
            Log.e("DatabaseManagerV1", "ReadDevices failed", ex);
            return null;
        }
        finally
        {
            close();
        }
    }
}
