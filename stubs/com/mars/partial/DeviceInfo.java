/*
 * Stand-in for com.mars.partial.DeviceInfo of the outside P2P library (not served by any
 * registry): one stored hub record, kept by DatabaseManager. Fields are exactly those the app
 * reads and writes; String fields are never null, Snapshots holds one last frame per channel.
 */
package com.mars.partial;

import android.graphics.Bitmap;

public class DeviceInfo
{
    /** Hub UID (20 characters). */
    public String UID = "";
    /** Name shown to the user. */
    public String NickName = "";
    /** Login account, "admin". */
    public String View_Account = "";
    /** Security code. */
    public String View_Password = "";
    /** Connection status text (not stored in DevInfo.dat). */
    public String Status = "";
    /** 0-based channel of this record. */
    public int ChannelIndex = 0;
    /** Last frame of each of the four channels (not stored in DevInfo.dat). */
    public Bitmap[] Snapshots = new Bitmap[4];
    /** Push interval as an index of R.array.TPNSInterval (0 -> 0 s, 1 -> 60, 2 -> 180, 3 -> 300, 4 -> 600, 5 -> 1800, 6 -> -1). */
    public int TpnsInterval = 2;

    // Device settings, as spinner positions of AdvancedSettingActivity (FileOverWriting -1 = unsupported).
    public int TimeZone = 0;
    public int EventNotification = 0;
    public int MotionDetect = 0;
    public int FileOverWriting = 0;
    public int RecordingMode = 0;
    public int RecordingDuration = 0;
    public int RecordingEnable = 0;
    public int VideoQuality = 0;
    public int VideoFlip = 0;
    public int VideoEvnMode = 0;
    public int VideoBrighness = 0;
    public int VideoOut = 0;
    public int DeviceAlarm = 0;
    public int DeviceBuzzer = 0;

    // Device information reported by the hub.
    public String DeviceModelName = "";
    public String DeviceModelVersion = "";
    public String DeviceIP = "";
    public String DeviceMAC = "";
    public String DeviceGatewayIP = "";
    public String DeviceNetmask = "";

    /**
     * A new record, as AddDeviceActivity makes it:
     * new DeviceInfo(0L, uid, name, uid, "admin", code, "", 180, 2, 0, null).
     *
     * @param dbId         row id in the older SQLite store; 0 for a new record (not kept)
     * @param uuid         key under which the hub is registered for push (GCMReceiver calls the
     *                     UID "_UUID"); the app passes the UID itself, so it is not kept apart
     * @param nickName     NickName
     * @param uid          UID
     * @param viewAccount  View_Account
     * @param viewPassword View_Password (security code)
     * @param status       Status text, "" for a new record
     * @param tpnsSeconds  push interval in seconds (180); the callers derive the seconds from the
     *                     index again, so only the index is kept
     * @param tpnsInterval TpnsInterval, the index of that interval in R.array.TPNSInterval (2 = 180 s)
     * @param channelIndex ChannelIndex
     * @param snapshot     last frame of that channel, or null; kept in Snapshots[channelIndex]
     */
    public DeviceInfo(long dbId, String uuid, String nickName, String uid, String viewAccount, String viewPassword,
                      String status, int tpnsSeconds, int tpnsInterval, int channelIndex, Bitmap snapshot)
    {
        UID = NotNull(uid);
        NickName = NotNull(nickName);
        View_Account = NotNull(viewAccount);
        View_Password = NotNull(viewPassword);
        Status = NotNull(status);
        TpnsInterval = tpnsInterval;
        ChannelIndex = channelIndex;
        if(channelIndex >= 0 && channelIndex < Snapshots.length)
            Snapshots[channelIndex] = snapshot;
    }

    private static String NotNull(String s)
    {
        return (s != null) ? s : "";
    }
}
