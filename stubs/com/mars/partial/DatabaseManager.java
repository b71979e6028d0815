/*
 * Stand-in for com.mars.partial.DatabaseManager of the outside P2P library (not served by any
 * registry): the static store of the hubs (DeviceInfo records) and of _SystemInfo, kept in the
 * file the caller names (the app uses <filesDir>/DevInfo.dat). Thread-safe.
 *
 * File format: UTF-8 JSON text,
 *   {"format":"DevInfo","version":1,
 *    "system":{"_PrevSelectedDevice":"...","_IsDebuggerMode":false},
 *    "devices":[{"UID":"...","NickName":"...","View_Account":"admin","View_Password":"...",
 *                "ChannelIndex":0,"TpnsInterval":2, ...every other String/int field of DeviceInfo...}]}
 * Status and Snapshots are runtime state and are not stored. A file is written to "<path>.tmp"
 * first and then renamed over the old one, so a reader never sees half a file.
 */
package com.mars.partial;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DatabaseManager
{
    private static final String TAG = "DatabaseManager";

    /** Settings of the app kept with the hubs. */
    public static class _SystemInfo
    {
        /** UID of the hub selected last, "" for none. */
        public static String _PrevSelectedDevice = "";
        /** Debug mode toggled in the About dialog. */
        public static boolean _IsDebuggerMode = false;
    }

    private static final Object _Lock = new Object();
    private static final ArrayList<DeviceInfo> _Devices = new ArrayList<DeviceInfo>();

    /** Held while a file is written; the text is taken inside it, so the last write has the latest state. */
    private static final Object _FileLock = new Object();

    /** SaveDataAsync writes one at a time, in call order, on this thread. */
    private static final ExecutorService _Saver = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "DatabaseManager-Save");
            t.setDaemon(true);
            return t;
        }
    });

    /** Number of stored records. */
    public static int DataCount()
    {
        synchronized(_Lock)
        {
            return _Devices.size();
        }
    }

    /** The stored record at index (the stored object itself), or null when out of range. */
    public static DeviceInfo Get(int index)
    {
        synchronized(_Lock)
        {
            return (index >= 0 && index < _Devices.size()) ? _Devices.get(index) : null;
        }
    }

    /**
     * The stored record of that hub and channel, or null. A hub's record also stands for its camera
     * channels (its Snapshots are kept per channel), so a channel with no record of its own gives
     * the hub's record.
     */
    public static DeviceInfo Get(String uid, int channel)
    {
        synchronized(_Lock)
        {
            int i = IndexOf(uid, channel);
            if(i < 0)
                i = IndexOf(uid, -1);
            return (i >= 0) ? _Devices.get(i) : null;
        }
    }

    /** Adds a record; false when info is null or a record with its UID and channel is already stored. */
    public static boolean Add(DeviceInfo info)
    {
        if(info == null)
            return false;
        synchronized(_Lock)
        {
            if(IndexOf(info.UID, info.ChannelIndex) >= 0)
                return false;
            _Devices.add(info);
            return true;
        }
    }

    /** Puts info in place of the stored record with its UID and channel; false when there is none. */
    public static boolean Update(DeviceInfo info)
    {
        if(info == null)
            return false;
        synchronized(_Lock)
        {
            int i = IndexOf(info.UID, info.ChannelIndex);
            if(i < 0)
                return false;
            _Devices.set(i, info);
            return true;
        }
    }

    /**
     * Removes the record of that hub and channel, or every record of the hub when channel is -1.
     * Returns the (first) removed record, or null when nothing matched. A removed hub stops being
     * _SystemInfo._PrevSelectedDevice.
     */
    public static DeviceInfo Remove(String uid, int channel)
    {
        if(uid == null)
            return null;
        synchronized(_Lock)
        {
            DeviceInfo removed = null;
            for(int i = _Devices.size() - 1; i >= 0; i--)
            {
                DeviceInfo d = _Devices.get(i);
                if(uid.equals(d.UID) && (channel == -1 || d.ChannelIndex == channel))
                {
                    _Devices.remove(i);
                    removed = d;
                }
            }
            if(removed != null && IndexOf(uid, -1) < 0 && uid.equals(_SystemInfo._PrevSelectedDevice))
                _SystemInfo._PrevSelectedDevice = "";
            return removed;
        }
    }

    /** Index of the record of uid and channel (-1 = any channel), or -1. Call with _Lock held. */
    private static int IndexOf(String uid, int channel)
    {
        if(uid == null)
            return -1;
        for(int i = 0; i < _Devices.size(); i++)
        {
            DeviceInfo d = _Devices.get(i);
            if(uid.equals(d.UID) && (channel == -1 || d.ChannelIndex == channel))
                return i;
        }
        return -1;
    }

    /**
     * Replaces the records and _SystemInfo with those of the file at path, after every save
     * requested before has been written. When the file is missing or cannot be read or parsed,
     * the store is left empty with default _SystemInfo and false is returned.
     */
    public static boolean LoadData(String path)
    {
        ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        String prevSelected = "";
        boolean debugger = false;
        boolean ok = false;
        // SaveDataAsync requests still queued are written first (they run in order).
        try
        {
            _Saver.submit(new Runnable()
            {
                @Override
                public void run()
                {
                }
            }).get();
        }
        catch(InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
        catch(ExecutionException ex)
        {
            // a no-op cannot fail
        }
        try
        {
            File file = new File(path);
            byte[] data = null;
            synchronized(_FileLock)
            {
                if(file.isFile())
                    data = Files.readAllBytes(file.toPath());
            }
            if(data != null)
            {
                JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
                JSONObject system = root.getJSONObject("system");
                prevSelected = system.optString("_PrevSelectedDevice", "");
                debugger = system.optBoolean("_IsDebuggerMode", false);
                JSONArray list = root.getJSONArray("devices");
                for(int i = 0; i < list.length(); i++)
                    devices.add(FromJson(list.getJSONObject(i)));
                ok = true;
            }
        }
        catch(Exception ex)
        {
            Log.w(TAG, "LoadData " + path + " : " + ex);
            devices.clear();
            prevSelected = "";
            debugger = false;
        }
        synchronized(_Lock)
        {
            _Devices.clear();
            _Devices.addAll(devices);
            _SystemInfo._PrevSelectedDevice = prevSelected;
            _SystemInfo._IsDebuggerMode = debugger;
        }
        return ok;
    }

    /**
     * Imports the hubs of the older SQLite store. replace: true drops the current records first;
     * false adds the old records to them, skipping any UID and channel already stored. Returns
     * false when the old store cannot be read. The old store itself is left as it is.
     */
    public static boolean LoadData(DatabaseManagerV1 old, boolean replace)
    {
        if(old == null)
            return false;
        List<DeviceInfo> rows = old.ReadDevices();
        if(rows == null)
            return false;
        synchronized(_Lock)
        {
            if(replace)
                _Devices.clear();
            for(DeviceInfo d : rows)
            {
                if(IndexOf(d.UID, d.ChannelIndex) < 0)
                    _Devices.add(d);
            }
        }
        Log.i(TAG, "Imported " + rows.size() + " record(s) from the older store");
        return true;
    }

    /** Writes the store to path now (returns when it is on disk). */
    public static void SaveData(String path)
    {
        WriteFile(path);
    }

    /** Writes the store to path on a background thread; saves run one at a time in call order. */
    public static void SaveDataAsync(final String path)
    {
        _Saver.execute(new Runnable()
        {
            @Override
            public void run()
            {
                WriteFile(path);
            }
        });
    }

    private static boolean WriteFile(String path)
    {
        synchronized(_FileLock)
        {
            File file = new File(path);
            File tmp = new File(path + ".tmp");
            try
            {
                String text;
                synchronized(_Lock)
                {
                    text = ToJson().toString(1);
                }
                File dir = file.getAbsoluteFile().getParentFile();
                if(dir != null)
                    dir.mkdirs();
                try(FileOutputStream out = new FileOutputStream(tmp))
                {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                    out.getFD().sync();
                }
                if(!tmp.renameTo(file))
                    throw new IOException("cannot rename " + tmp + " to " + file);
                return true;
            }
            catch(Exception ex)
            {
                Log.e(TAG, "SaveData " + path + " failed", ex);
                tmp.delete();
                return false;
            }
        }
    }

    /** The stored fields of DeviceInfo: its public String and int instance fields but Status. */
    private static boolean IsStored(Field f)
    {
        int m = f.getModifiers();
        return !Modifier.isStatic(m) && (f.getType() == String.class || f.getType() == int.class) && !f.getName().equals("Status");
    }

    /** Call with _Lock held. */
    private static JSONObject ToJson() throws JSONException, IllegalAccessException
    {
        JSONArray devices = new JSONArray();
        for(DeviceInfo d : _Devices)
        {
            JSONObject o = new JSONObject();
            for(Field f : DeviceInfo.class.getFields())
            {
                if(IsStored(f))
                    o.put(f.getName(), f.get(d));
            }
            devices.put(o);
        }
        JSONObject system = new JSONObject();
        system.put("_PrevSelectedDevice", _SystemInfo._PrevSelectedDevice);
        system.put("_IsDebuggerMode", _SystemInfo._IsDebuggerMode);
        JSONObject root = new JSONObject();
        root.put("format", "DevInfo");
        root.put("version", 1);
        root.put("system", system);
        root.put("devices", devices);
        return root;
    }

    private static DeviceInfo FromJson(JSONObject o) throws JSONException, IllegalAccessException
    {
        DeviceInfo d = new DeviceInfo(0L, "", "", o.getString("UID"), "", "", "", 0, 2, 0, null);
        for(Field f : DeviceInfo.class.getFields())
        {
            if(!IsStored(f) || !o.has(f.getName()))
                continue;
            if(f.getType() == int.class)
                f.setInt(d, o.getInt(f.getName()));
            else
                f.set(d, o.getString(f.getName()));
        }
        return d;
    }
}
