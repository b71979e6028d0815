/*
 * Stand-in for cn.jpush.android.service.PushService of the JPush SDK (not served by any
 * registry): the SDK's background service that GCMReceiver looks up by class name and starts.
 * For now a plain started service; the push phase gives it its work.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
