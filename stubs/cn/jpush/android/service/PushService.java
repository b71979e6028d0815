/*
 * Stand-in for cn.jpush.android.service.PushService of the JPush SDK (not served by any
 * registry): the SDK's background service, which GCMReceiver looks up by class name and keeps
 * started, and the SDK's connection to the push server. The connection is a held request
 * ("poll" at the server URL with this phone's token, see standin.push.PushServer) made again and
 * again on a daemon thread; each message it brings is handed to the app as the JPush custom
 * message broadcast cn.jpush.android.intent.MESSAGE_RECEIVED (extras cn.jpush.android.MESSAGE
 * and cn.jpush.android.EXTRA), sent on the main thread.
 */
package cn.jpush.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class PushService extends Service
{
    private static final String TAG = "JPush";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";

    private static Context _Context;
    private static String _ServerURL = "", _Token = "";
    private static Thread _Thread;
    /** The held request now open, closed when the server URL or the token changes. */
    private static HttpURLConnection _Held;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService from Android 8 on: it must show itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(TAG, "Push connection", NotificationManager.IMPORTANCE_MIN));
            startForeground(1000, new Notification.Builder(this, TAG).setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
        Connect(this, null, null);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Keeps the connection to the push server open for this app (context) and token; a null
     * argument keeps the one set before. A change of server or token starts a new held request.
     */
    public static synchronized void Connect(Context context, String serverUrl, String token)
    {
        if (context != null)
            _Context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        boolean changed = (serverUrl != null && !serverUrl.equals(_ServerURL)) || (token != null && !token.equals(_Token));
        if (serverUrl != null)
            _ServerURL = serverUrl;
        if (token != null)
            _Token = token;
        if (changed && _Held != null)
            _Held.disconnect();
        if (_Thread == null)
        {
            _Thread = new Thread(PushService::Run, "jpush-connection");
            _Thread.setDaemon(true);
            _Thread.start();
        }
    }

    /**
     * Sends form (already encoded) to url as a POST and returns the JSON answer. held = the
     * connection's own held request, which Connect may close.
     */
    public static JSONObject Post(String url, String form, int timeoutMs, boolean held) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            if (held)
                synchronized (PushService.class)
                {
                    _Held = c;
                }
            c.setConnectTimeout(3000);
            c.setReadTimeout(timeoutMs);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream())
            {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream())
            {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            catch (org.json.JSONException bad)
            {
                throw new IOException("not a push server answer: " + bad.getMessage());
            }
        }
        finally
        {
            c.disconnect();
            if (held)
                synchronized (PushService.class)
                {
                    if (_Held == c)
                        _Held = null;
                }
        }
    }

    /** Form field encoding (UTF-8). */
    public static String Encode(String value)
    {
        try
        {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException never)
        {
            return "";
        }
    }

    private static void Run()
    {
        while (true)
        {
            String url, token;
            Context context;
            synchronized (PushService.class)
            {
                url = _ServerURL;
                token = _Token;
                context = _Context;
            }
            try
            {
                if (url.isEmpty() || token.isEmpty() || context == null)
                    throw new IOException("no server or token yet");
                JSONArray list = Post(url, "cmd=poll&token=" + Encode(token), 30000, true).optJSONArray("messages");
                for (int i = 0; list != null && i < list.length(); i++)
                    Deliver(context, list.getJSONObject(i));
            }
            catch (Exception ex)
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException stop)
                {
                    return;
                }
            }
        }
    }

    /** Hands one message to the app as the JPush custom message broadcast, on the main thread. */
    private static void Deliver(final Context context, JSONObject msg)
    {
        JSONObject extras = msg.optJSONObject("extras");
        final Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
        intent.setPackage(context.getPackageName());
        intent.putExtra("cn.jpush.android.MESSAGE", msg.optString("message", ""));
        intent.putExtra("cn.jpush.android.EXTRA", extras != null ? extras.toString() : "{}");
        Log.i(TAG, "message for " + msg.optString("app") + ": " + msg.optString("message") + " " + extras);
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(intent));
    }
}
