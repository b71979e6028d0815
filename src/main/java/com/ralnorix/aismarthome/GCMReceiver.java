/*
 * Keeps the device registered for push messages through two channels, Firebase and JPush, and
 * hands incoming push broadcasts to IOTCGCMService. RegistryDevice throttles repeat calls and
 * starts an hourly alarm whose broadcast comes back to onReceive. It then fetches each channel's
 * token on its own background thread and registers that token with the UUID and interval.
 * onReceive makes sure both push services are running and copies JPush extras into the alert, uid
 * and event_time extras. It drops a message whose event time matches the last push time, and
 * passes the rest on only when CheckPushMessageReg finds the device in the loaded device list,
 * which also re-registers it.
 */
package com.ralnorix.aismarthome;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mars.cloud.Tools;
import com.mars.partial.DatabaseManager;
import com.mars.partial.DeviceInfo;
import com.mars.partial.JPushMessageService;

import java.net.InetAddress;
import java.util.Random;

import org.json.JSONObject;

public class GCMReceiver extends BroadcastReceiver {
    public static final String _GCMPackageName = "com.ralnorix.aismarthome(Android)";
    public static final String _JPushPackageName = "com.ralnorix.aismarthome";
    public static final String _GCMSenderID = "YOUR_GCM_SENDER_ID";
    public static final String _REG_GCM_SUCESS = "#REG_GCM_SUCESS";
    public static final String _MainServiceURL_Global = "pushmsg.service.example";
    public static final String _MainServiceURL_China = "pushmsg.service.example";
    /**
     * Cached numeric address of the JPush host, filled on the first registration thread that
     * resolves it; empty means not yet resolved.
     */
    private static String _MainServiceURL = "";
    /**
     * Together with _PrevRegTime, remembers the last UUID registered so RegistryDevice can ignore
     * a repeat within three seconds.
     */
    private static String _PrevRegUUID = "";
    private static long _PrevRegTime = 0;
    public static final long _REG_GCM_TIMEOUT_SEC = 43200;//12Hr
    /**
     * Non-null once this process has scheduled the hourly alarm, so later StartAlarm calls return
     * without touching the system alarm.
     */
    private static AlarmManager _AlarmManager;

    public GCMReceiver() {
        try {
            Tools.Log_2.Print(0, "GCMReceiver Create");
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    public static boolean isGooglePlayServicesAvailable(final Context context) {
        boolean flag = false;
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            // Only ConnectionResult.SUCCESS counts as available; any other status, or an
            // exception, leaves the flag false and the Firebase registration thread is not
            // started.
            flag = googleAPI.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(flag ? 2 : 3, "GooglePlayServicesAvailable : " + ((flag == true) ? "true" : "false"));
        return flag;
    }

    /**
     * The context is captured by both background threads, so it must stay valid until they finish.
     */
    public static void RegistryDevice(final Context _context, final String _UUID, final int _interval, boolean force) {
        if (_context == null) return;
        try {
            Tools.Log_2.Print(2, "GCMReceiver Init : " + _UUID);
            long nt = System.currentTimeMillis();
            // An empty UUID returns here after logging; a null UUID throws on length() and the
            // exception is caught and logged at the end.
            if(_UUID.length()<=0) return;
            // Runs only if more than 3000 ms have passed or the UUID changed. For example, a call
            // at 10000 ms with the same UUID as one at 8000 ms is ignored (2000 is not over 3000),
            // but a different UUID registers at once.
            if (nt - _PrevRegTime > 3000 || !_PrevRegUUID.equals(_UUID)) {
                Tools.Log_2.Print(2, "GCMReceiver RegistryDevice : " + _UUID + " -> " + _GCMSenderID + "/" + _GCMPackageName);
                boolean hasPlayServices = isGooglePlayServicesAvailable(_context );
                IOTCGCMService.ReadProperies(_context);
                StartAlarm(_context);
                // The throttle state is set before the background threads run, so a failed token
                // fetch or host lookup does not allow an immediate retry.
                _PrevRegTime = nt;
                _PrevRegUUID = _UUID;
                if (hasPlayServices) {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // getToken blocks on the network, which is why it runs on a new
                                // thread instead of the caller's thread.
                                String gcm_token = FirebaseInstanceId.getInstance().getToken(_GCMSenderID, FirebaseMessaging.INSTANCE_ID_SCOPE);
                                Tools.Log_2.Print(2, "GCMReceiver gcm_token : " + gcm_token);
                                // A null token throws on length() and is logged by the catch
                                // below; an empty token skips registration.
                                if(gcm_token.length()>0) IOTCGCMService.RegistryGCMByUUID(_context, _GCMSenderID,gcm_token, _GCMPackageName, _UUID, _interval);
                            } catch (Exception ex) {
                                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                            }
                        }
                    }).start();
                }
                new Thread(new Runnable() {//JPush 註冊
                    @Override
                    public void run() {
                        try {
                                // The host is resolved once, off the caller's thread, and its
                                // address cached. If the lookup throws, this registration is
                                // skipped and a later call looks it up again.
                                if (_MainServiceURL.length()<=0) {
                                    InetAddress address = InetAddress.getByName(_MainServiceURL_Global);
                                    _MainServiceURL = address.getHostAddress();
                                    Tools.Log_2.Print(2, "JPush TPNS Service : " + _MainServiceURL_Global + " -> " + _MainServiceURL);
                                }
                                // The JPush service URL is rebuilt from the cached address on
                                // every registration, always on port 8888 with the /tpns path.
                                JPushMessageService.SetServerURL("http://" + _MainServiceURL + ":8888/tpns");
                                String jpush_token = JPushMessageService.GetToken(_context);
                                Tools.Log_2.Print(2, "GCMReceiver jpush_token : " + jpush_token);
                                if (jpush_token.length() > 0) {
                                    // Registration is skipped when no JPush token is available
                                    // yet; the next accepted RegistryDevice call tries again.
                                    JPushMessageService.RegistryJPushByUUID(_context, jpush_token,_JPushPackageName, _UUID, _interval);
                                }
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                        }
                    }
                }).start();
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    public static void RegistryDevice(final Context context, final String uid, final int interval) {
        try {
            RegistryDevice(context, uid, interval, false);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Both removals run on one background thread in order, so an exception in
     * IOTCGCMService.RemoveDevice also skips the JPush removal.
     */
    public static void UnregistryDevice(final String _UUID) {
        try {
            Tools.Log_2.Print(2, "GCMReceiver UnregistryDevice : " + _GCMPackageName + " UUID:" + _UUID);
            new Thread(new Runnable() {
                public void run() {
                    try {
                            IOTCGCMService.RemoveDevice(_UUID);
                            JPushMessageService.RemoveDevice(_JPushPackageName, _UUID);
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                    }
                }
            }).start();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    public static void StartAlarm(Context context) {
        try {
            if (context != null) {
                if (_AlarmManager == null) {
                    // The intent's action is this class's name, so each alarm firing arrives in
                    // onReceive with that action and without an event_time extra.
                    Intent intent = new Intent(GCMReceiver.class.getName());
                    // FLAG_NO_CREATE returns null only when no matching PendingIntent exists, so
                    // an alarm that is still scheduled is not set a second time; in that case
                    // _AlarmManager stays null and the check repeats on the next call.
                    if (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) == null) {
                        Tools.Log_2.Print(2, "Start GCM Alarm Service");
                        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        _AlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The first firing is immediate and the alarm repeats every 3600 * 1000 =
                        // 3,600,000 ms, one hour, waking the device.
                        _AlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 3600 * 1000, pi);
                    } else {
                        Tools.Log_2.Print(2, "GCM Alarm Service had existed ~");
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Compares the class's full name against every running service's class name; any exception
     * leaves the result false, so the caller starts the service again.
     */
    private static boolean CheckServiceRunning(Context context, Class<?> c) {
        boolean flag = false;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (c.getName().equals(service.service.getClassName())) {
                    flag = true;
                    break;
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return flag;
    }

    /**
     * Returns true only when the uid is found in the device list and registration was requested; a
     * null or empty uid, an empty list or an unknown uid returns false, and the caller then does
     * not deliver the message.
     */
    private static boolean CheckPushMessageReg(Context context, String uid) {
        boolean flag = false;
        try {
            if (context != null && uid != null && uid.length() > 0) {
                // Loads the device list from file only when it is empty, so the first broadcast
                // after a process start can still find its device.
                if (DatabaseManager.DataCount() <= 0) {
                    MainActivity.InitDeviceIfoFileName(context);
                    DatabaseManager.LoadData(MainActivity._DeviceInfoFile);
                }
                if (DatabaseManager.DataCount() > 0) {
                    DeviceInfo device = DatabaseManager.Get(uid, 0);
                    if (device != null) {
                        // Maps the stored TpnsInterval index to the value passed on as the
                        // interval: 0 gives 0, 1 gives 60, 2 gives 180, 3 gives 300, 4 gives 600,
                        // 5 gives 1800 and 6 gives -1. Any other index keeps the default 180; for
                        // example, index 4 sends 600.
                        int interval = 180;
                        switch (device.TpnsInterval) {
                            case 0:
                                interval = 0;
                                break;
                            case 1:
                                interval = 60;
                                break;
                            case 2:
                                interval = 180;
                                break;
                            case 3:
                                interval = 60 * 5;
                                break;
                            case 4:
                                interval = 60 * 10;
                                break;
                            case 5:
                                interval = 60 * 30;
                                break;
                            case 6:
                                interval = -1;
                                break;
                        }
                        // Re-registration goes through the three-second throttle, so a burst of
                        // messages for the same device triggers at most one registration.
                        RegistryDevice(context, device.UID, interval, false);
                        flag = true;
                    } else UnregistryDevice(uid);
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return flag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Broadcasts without an action are ignored before any service is started.
            if (intent.getAction() == null) return;
            Random random = new Random();
            // nextInt(998) yields 0 to 997, so the logged message id is 1 to 998.
            int MsgID = random.nextInt(998) + 1;
            String action = intent.getAction();
            String class_name = GCMReceiver.class.getName();
            Tools.Log_2.Print(2, class_name + " onReceive : " + action + "; MsgID : " + MsgID);
            // From Android 8.0 a background app must use startForegroundService to start a
            // service; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//android 8.0
                if (!CheckServiceRunning(context, IOTCGCMService.class)) {
                    context.startForegroundService(new Intent(context, IOTCGCMService.class));
                }
                //JPush 服務
                if (!CheckServiceRunning(context, Class.forName("cn.jpush.android.service.PushService"))) {
                    context.startForegroundService(new Intent(context, Class.forName("cn.jpush.android.service.PushService")));
                }
            } else {//android 8.0 以下
                if (!CheckServiceRunning(context, IOTCGCMService.class)) {
                    context.startService(new Intent(context, IOTCGCMService.class));
                }
                //JPush 服務
                if (!CheckServiceRunning(context, Class.forName("cn.jpush.android.service.PushService"))) {
                    context.startService(new Intent(context, Class.forName("cn.jpush.android.service.PushService")));
                }
            }
            long event_time = 0;
            // JPush fields are copied into the "alert", "uid" and "event_time" extras that the
            // later steps read. Without a MESSAGE extra, or for another broadcast without an
            // event_time extra (the hourly alarm), event_time stays 0.
            if (action.startsWith("cn.jpush")) {//JPush 處理
                String str_push_msg = intent.getStringExtra("cn.jpush.android.MESSAGE");
                if (str_push_msg != null) {
                    String str_extra = intent.getStringExtra("cn.jpush.android.EXTRA");
                    intent.putExtra("alert", str_push_msg);
                    if(str_extra != null) {
                        try {
                            JSONObject extra = new JSONObject(str_extra);
                            intent.putExtra("uid", extra.optString("uid",""));
                            // event_time is stored as a string extra, matching the string form
                            // that other broadcasts carry; a missing field becomes "0".
                            intent.putExtra("event_time", ""+extra.optLong("event_time",0));
                            event_time = extra.optLong("event_time",0);
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {
                            }.getClass());
                        }
                    }
                }
            } else if (intent.getStringExtra("event_time") != null) event_time = Long.parseLong(intent.getStringExtra("event_time"));
            // Each received broadcast re-checks the hourly alarm, so it is set again in a new
            // process.
            StartAlarm(context);
            // An empty last push time never filters; otherwise a message whose event_time equals
            // the last push time is dropped as a repeat. For example, a last push time of "1500"
            // filters a second message whose event_time is 1500.
            if (!IOTCGCMService.GetLastPushTime().equals("") && Long.parseLong(IOTCGCMService.GetLastPushTime()) == event_time) {
                Tools.Log_2.Print(5, "GCMReceiver -> filter push msg : " + action + "; MsgID : " + MsgID + "; event time : " + event_time);
            } else {
                if (CheckPushMessageReg(context, intent.getStringExtra("uid"))) {
                    IOTCGCMService.onCustomMessage(context, intent, MsgID, event_time);
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }
}
