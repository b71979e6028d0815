/*
 * Stand-in for com.mars.partial.IOTCPushMessageService2 of the outside P2P library (not served by
 * any registry): the push-message service the app's GCMService extends, whose static side changes
 * this phone's registration of a hub at the push (TPNS) server: its push interval (form
 * "cmd=update") or its removal ("cmd=unreg", every app). Requests go out in order on one worker
 * thread, with the JPush token and server URL of JPushMessageService.
 */
package com.mars.partial;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.jpush.android.service.PushService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IOTCPushMessageService2 extends Service
{
    private static final ExecutorService _Requests = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "push-requests");
        t.setDaemon(true);
        return t;
    });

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

    /** Sets the push interval of the hub for this phone at the server: seconds (0 every event, -1 none). */
    public static void UpdateDevice(String uid, int seconds)
    {
        Send("update", uid, "&interval=" + seconds);
    }

    /** Takes the hub off push for this phone at the server. */
    public static void RemoveDevice(String uid)
    {
        Send("unreg", uid, "");
    }

    private static void Send(String cmd, String uid, String more)
    {
        if(uid == null || uid.isEmpty())
            return;
        final String form = "cmd=" + cmd + "&token=" + PushService.Encode(JPushMessageService.GetToken(null))
                + "&uid=" + PushService.Encode(uid) + more;
        _Requests.execute(() -> JPushMessageService.Send(form));
    }
}
