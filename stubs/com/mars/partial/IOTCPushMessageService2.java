/*
 * Stand-in for com.mars.partial.IOTCPushMessageService2 of the outside P2P library (not served by
 * any registry): the push-message service the app's GCMService extends, and the static list of
 * hubs registered for push with their intervals. Basics for now; the push phase adds delivery.
 */
package com.mars.partial;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IOTCPushMessageService2 extends Service
{
    /** Registered hubs: UID -> push interval in seconds. */
    private static final Map<String, Integer> _Devices = new ConcurrentHashMap<String, Integer>();

    /** Name of the concrete service class. */
    private final String _ServiceName;
    /** Activity opened when the user taps a push notification. */
    private final Class<?> _ActivityToLaunch;

    public IOTCPushMessageService2(String serviceName, Class<?> activityToLaunch)
    {
        _ServiceName = serviceName;
        _ActivityToLaunch = activityToLaunch;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /** Registers the hub (or changes its interval) for push; seconds is the push interval. */
    public static void UpdateDevice(String uid, int seconds)
    {
        if(uid != null && !uid.isEmpty())
            _Devices.put(uid, seconds);
    }

    /** Takes the hub off push. */
    public static void RemoveDevice(String uid)
    {
        if(uid != null)
            _Devices.remove(uid);
    }
}
