package com.ralnorix.aismarthome;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.mars.cloud.Tools;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Push (FCM) service of the app. As a service it only keeps the process in the foreground while
 * GCMReceiver handles pushes. Its static side keeps the push registrations (one per hub UID) and
 * the time of the last event shown, both saved in the app's files folder, and turns a push into
 * the notification whose tap opens the app on that hub and camera.
 */
public class IOTCGCMService extends Service
{
    private static final String PROPERTIES_FILE = "IOTCGCMService.properties";
    private static final String KEY_LAST_PUSH_TIME = "last_push_time";
    private static final String KEY_REG_PREFIX = "reg.";
    private static final String CHANNEL_SERVICE = "push_service";
    private static final String CHANNEL_ALERT = "push_alert";
    // Push notifications use the message ids 1..998 that GCMReceiver draws.
    private static final int FOREGROUND_ID = 999;

    private static final Properties _Properties = new Properties();
    private static File _PropertiesFile = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        ReadProperies(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // GCMReceiver starts this service with startForegroundService from Android 8 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Notification notification = new NotificationCompat.Builder(this, CreateChannel(this, CHANNEL_SERVICE))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(AppName(this))
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .build();
                startForeground(FOREGROUND_ID, notification);
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Loads the saved registrations and last push time from the app's files folder. The file is
     * read once; later calls with the same files folder keep what is in memory.
     */
    public static synchronized void ReadProperies(Context context)
    {
        if (context == null) return;
        File file = new File(context.getFilesDir(), PROPERTIES_FILE);
        if (file.equals(_PropertiesFile)) return;

        _PropertiesFile = file;
        _Properties.clear();
        if (!file.exists()) return;
        try (InputStream in = new FileInputStream(file))
        {
            _Properties.load(in);
            Tools.Log_2.Print(2, "IOTCGCMService ReadProperies : " + _Properties.size() + " entries");
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Registers the hub UID for FCM pushes to this phone's token, with the push interval in
     * seconds. A second registration of the same UID replaces the first.
     */
    public static synchronized void RegistryGCMByUUID(Context context, String senderId, String token, String appName, String uid, int intervalSec)
    {
        try
        {
            if (uid == null || uid.length() <= 0) return;
            ReadProperies(context);

            JSONObject reg = new JSONObject();
            reg.put("sender_id", senderId);
            reg.put("token", token);
            reg.put("app_name", appName);
            reg.put("interval", intervalSec);
            reg.put("time", System.currentTimeMillis());
            _Properties.setProperty(KEY_REG_PREFIX + uid, reg.toString());
            SaveProperties();
            Tools.Log_2.Print(2, "IOTCGCMService Registry : " + uid + " -> " + appName + ", interval " + intervalSec);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Drops the registration of the hub UID.
     */
    public static synchronized void RemoveDevice(String uid)
    {
        if (uid == null) return;
        if (_Properties.remove(KEY_REG_PREFIX + uid) != null)
        {
            SaveProperties();
            Tools.Log_2.Print(2, "IOTCGCMService RemoveDevice : " + uid);
        }
    }

    /**
     * The event time of the last push shown, as a decimal string, or "" if none was shown.
     */
    public static synchronized String GetLastPushTime()
    {
        return _Properties.getProperty(KEY_LAST_PUSH_TIME, "");
    }

    /**
     * Shows the notification of one push. The intent carries the "alert" text, the hub "uid" and
     * the "event_time"; the camera channel (1-based) comes from a "channel" extra or from the
     * "channel" key of the JPush extra JSON, 0 when the push has none. Tapping the notification
     * starts SplashScreenActivity with the PushMsg_* extras it reads.
     */
    public static void onCustomMessage(Context context, Intent intent, int msgId, long eventTime)
    {
        try
        {
            ReadProperies(context);

            String alert = intent.getStringExtra("alert");
            String uid = intent.getStringExtra("uid");
            int channel = PushChannel(intent);
            if (uid == null) uid = "";
            if (alert == null || alert.length() <= 0) alert = uid;
            Tools.Log_2.Print(2, "IOTCGCMService onCustomMessage : " + msgId + "; uid : " + uid + "; channel : " + channel + "; event time : " + eventTime + "; " + alert);

            Intent open = new Intent(context, SplashScreenActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            open.putExtra("PushMsg_Login", 1);
            open.putExtra("PushMsg_MsgID", msgId);
            open.putExtra("PushMsg_UID", uid);
            open.putExtra("PushMsg_Channel", channel);
            open.putExtra("PushMsg_Time", eventTime);
            // The message id as request code keeps the extras of each notification apart.
            PendingIntent pi = PendingIntent.getActivity(context, msgId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(context, CreateChannel(context, CHANNEL_ALERT))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(AppName(context))
                    .setContentText(alert)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(msgId, notification);

            synchronized (IOTCGCMService.class)
            {
                _Properties.setProperty(KEY_LAST_PUSH_TIME, String.valueOf(eventTime));
                SaveProperties();
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private static int PushChannel(Intent intent)
    {
        try
        {
            Bundle extras = intent.getExtras();
            Object ch = (extras != null) ? extras.get("channel") : null;
            if (ch != null) return Integer.parseInt(ch.toString().trim());

            String extra = intent.getStringExtra("cn.jpush.android.EXTRA");
            if (extra != null) return new JSONObject(extra).optInt("channel", 0);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return 0;
    }

    /**
     * Creates the notification channel on Android 8 and later (again is harmless) and returns its id.
     */
    private static String CreateChannel(Context context, String id)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            boolean alert = CHANNEL_ALERT.equals(id);
            NotificationChannel channel = new NotificationChannel(id, alert ? "Event alerts" : "Push service",
                    alert ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_MIN);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return id;
    }

    private static String AppName(Context context)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private static void SaveProperties()
    {
        if (_PropertiesFile == null) return;
        try (OutputStream out = new FileOutputStream(_PropertiesFile))
        {
            _Properties.store(out, "IOTCGCMService");
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
}
