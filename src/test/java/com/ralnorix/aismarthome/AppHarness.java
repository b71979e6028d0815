package com.ralnorix.aismarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.mars.partial.DatabaseManager;
import com.mars.partial.DeviceInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.hub.HubRegistry;
import standin.push.PushServer;

/**
 * Plays the host for tests and the launcher: starts the app from SplashScreenActivity as a phone
 * does, and gives the app's static state back its first values, as a new process would.
 */
public final class AppHarness
{
    public static final String HUB_A = "RLNXHUB0000000000001";
    public static final String HUB_B = "RLNXHUB0000000000002";

    private AppHarness() { }

    /** A new process: the app's static fields as at class load. The stored files stay. */
    public static void newProcess() throws Exception
    {
        MainActivity._this = null;
        MainActivity._TabHost = null;
        MainActivity._DeviceInfoFile = "DevInfo.dat";
        MainActivity._Device = null;
        MainActivity._Tunnel = null;
        MainActivity._Client = null;
        MainActivity._IsDeviceConnected = false;
        MainActivity._PushMsg_Login = 0;
        MainActivity._PushMsg_UID = "";
        MainActivity._PushMsg_Channel = 0;
        setStatic(MainActivity.class, "_IsSettingDevice", false); DeviceListActivity._this = null;   // a hub switch still running, a list left open
        if (LiveFragment._this != null) LiveFragment._this.StopStream(LiveFragment._this._PlayingCH);   // the old process's live view ends with it
        LiveFragment._this = null;
        LiveFragment._CameraListView = null;
        LiveFragment._EnableCameraCount = 0;
        LiveFragment.Select_Channel = -1;
        setStatic(LiveFragment.class, "_holderArrays", new ArrayList<>());
        setStatic(LiveFragment.class, "_FullScreen", false);
        setStatic(LiveFragment.class, "_UIRefreshing", false);   // a refresh or frame that the host's looper reset dropped at the last test's end
        setStatic(LiveFragment.class, "_Drawing", false);
        EventFragment._this = null;
        EventFragment._ChannelIndex = -1;
        EventFragment.selDayIndex = -1;
        EventFragment.selMonthIndex = -1;
        setStatic(EventFragment.class, "_TimeZoneIndex", -1);
        PlaybackActivity._PlayedList.clear();
        MainActivity.bShowmsg = true;
        MainActivity._RoomInfo = null; MainActivity._SensorInfo = new org.json.JSONArray(); SensorFragment._EditMode = 0; SensorFragment._SelectedScene = null; setStatic(SensorFragment.class, "_this", null); setStatic(SensorFragment.class, "_AdapterAllSensor", null); GeneralSensorEditActivity._this = null;
        setStatic(FwUpdateDialogs.class, "_updateFlag", true);
        setStatic(GCMReceiver.class, "_PrevRegTime", 0L);       // push registration's 3 s throttle
        DatabaseManager.LoadData("");       // no such file: an empty store
    }

    /** A new phone: a new process, and the hub stand-ins back at their setting file's state. */
    public static void newWorld() throws Exception
    {
        HubRegistry.reset();
        PushServer.clear();                 // no other phone is registered for pushes
        newProcess();
    }

    /** Stores a hub in DevInfo.dat as AddDeviceActivity builds it, as if added before this start. */
    public static void storeHub(String uid, String name, String code) throws Exception
    {
        MainActivity.InitDeviceIfoFileName(RuntimeEnvironment.getApplication());
        DatabaseManager.LoadData(MainActivity._DeviceInfoFile);
        DatabaseManager.Add(new DeviceInfo(0L, uid, name, uid, "admin", code, "", 180, 2, 0, null));
        DatabaseManager.SaveData(MainActivity._DeviceInfoFile);
        newProcess();
    }

    /** Starts the app with Hub A stored and waits until it is connected and its cameras show. */
    public static MainActivity startWithHubA() throws Exception
    {
        storeHub(HUB_A, "Hub A", "123456");
        MainActivity main = start();
        try
        {
            waitFor("Hub A connected with its cameras", 15000,
                    () -> MainActivity._IsDeviceConnected && LiveFragment._EnableCameraCount == 2);
        }
        catch (AssertionError e)
        {
            throw new AssertionError(e.getMessage() + ": title " + main._Toolbar.getTitle() + ", cameras "
                    + LiveFragment._EnableCameraCount + ", dialog " + dialog());
        }
        return main;
    }

    /** Starts the app from its launcher and returns MainActivity once it is up. */
    public static MainActivity start() throws Exception
    {
        return start(new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
    }

    public static MainActivity start(Intent launch) throws Exception
    {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        SurfaceView view = splash.findViewById(R.id.splash);
        // The host's part: the Splash surface is created, then sized.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        }
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++)
        {
            run(100);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("MainActivity was not started; started instead: " + next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        run(500);
        return main;
    }

    /** Starts the activity that the app asked for last, as the host does. */
    public static <T extends Activity> ActivityController<T> startNext(Class<T> type)
    {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError(type.getSimpleName() + " was not started; started instead: " + next);
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Runs the main looper for the given time, giving the same real time to the worker threads. */
    public static void run(int ms) throws InterruptedException
    {
        for (int done = 0; done < ms; done += 50)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Runs until the condition holds, or fails after the time-out. */
    public static void waitFor(String what, int timeoutMs, BooleanSupplier condition) throws InterruptedException
    {
        for (int done = 0; !condition.getAsBoolean(); done += 100)
        {
            if (done >= timeoutMs) throw new AssertionError("timed out waiting for " + what);
            run(100);
        }
    }

    /** The text of the TextView with that id in an activity, a dialog or a view. */
    public static String text(Object parent, int id)
    {
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id)
                : parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The main screen's title as shown ("name/status"). */
    public static String title(MainActivity main)
    {
        CharSequence t = main.getSupportActionBar().getTitle();
        return t == null ? "" : t.toString().trim();
    }

    /** The dialog on top (the last shown that is still open), or null. */
    public static Dialog dialog()
    {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) top = d;
        return top;
    }

    /** Presses the positive button of an androidx or android AlertDialog. */
    public static void ok(Dialog d) throws InterruptedException
    {
        if (d instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(200);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception
    {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
