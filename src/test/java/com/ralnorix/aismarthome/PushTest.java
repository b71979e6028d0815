package com.ralnorix.aismarthome;

import static com.ralnorix.aismarthome.AppHarness.HUB_A;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.mars.partial.JPushMessageService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.hub.Hub;
import standin.hub.HubRegistry;
import standin.push.PushServer;

/** Push alerts (and the push interval at the push server), with Hub A and the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    private Hub hubA;

    @Before
    public void setUp() throws Exception
    {
        AppHarness.newWorld();
        PushServer.start();     // as the app's start does; the port may be held a while by another run on this machine
        AppHarness.waitFor("the push server on port 8888", 300000, PushServer::running);
        PushServer.clear();
        hubA = HubRegistry.get(HUB_A);
    }

    /** Starts with Hub A and waits until the push server holds its registration with this phone's token. */
    private MainActivity startRegistered(int interval) throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        AppHarness.waitFor("Hub A registered for push", 10000, () -> registration(main).equals("com.ralnorix.aismarthome " + interval));
        return main;
    }

    /** This phone's registration of Hub A at the push server ("app interval"), or "". */
    private static String registration(Context phone)
    {
        String token = JPushMessageService.GetToken(phone) + " ";
        for (String r : PushServer.registrations(HUB_A))
            if (r.startsWith(token)) return r.substring(token.length());
        return "";
    }

    private static List<Notification> shown()
    {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Motion on the camera in slot; waits until n notifications are shown. */
    private Notification motion(int slot, int n) throws Exception
    {
        assertNotNull(hubA.recordings().motion(slot));
        AppHarness.waitFor(n + " notification(s)", 15000, () -> shown().size() >= n);
        return shown().get(n - 1);
    }

    /** Connecting registers the hub (this phone's token, the app, 180 s as stored); a motion event shows one alert. */
    @Test
    public void connectRegistersAndMotionShowsANotification() throws Exception
    {
        startRegistered(180);
        Notification n = motion(1, 1);
        assertEquals("Hub A: motion on camera 2", shadowOf(n).getContentText().toString());
        assertEquals("AI Smart Home", shadowOf(n).getContentTitle().toString());
    }

    /** Tapping the alert (the app closed meanwhile) opens the app on Hub A and plays camera 2 (slot 1). */
    @Test
    public void tappingTheNotificationPlaysThatCamera() throws Exception
    {
        startRegistered(180);
        Intent tap = shadowOf(motion(1, 1).contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());

        AppHarness.newProcess();
        MainActivity main = AppHarness.start(tap);
        AppHarness.waitFor("camera 2 playing", 15000,
                () -> LiveFragment._this._PlayingCH == 1 && hubA.media().state().optJSONArray("cameras").optJSONObject(1).optInt("viewers") == 1);
        assertEquals(HUB_A, MainActivity._Device.UID);
        assertTrue(main.getSupportActionBar().getTitle().toString().startsWith("Hub A/"));
    }

    /** The same event delivered twice (as by two push paths) shows once. */
    @Test
    public void theSameEventTwiceShowsOnce() throws Exception
    {
        startRegistered(180);
        motion(0, 1);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent push = sent.get(sent.size() - 1);
        assertEquals("cn.jpush.android.intent.MESSAGE_RECEIVED", push.getAction());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(push));
        AppHarness.run(500);
        assertEquals(1, shown().size());
    }

    /** EditDeviceActivity's Remove unregisters the hub at the push server. */
    @Test
    public void removingTheHubUnregistersIt() throws Exception
    {
        MainActivity main = startRegistered(180);
        shadowOf(main).clickMenuItem(R.id.menu_item_list_device);
        AppHarness.run(300);
        DeviceListActivity list = AppHarness.startNext(DeviceListActivity.class).get();
        ListView lv = list.findViewById(R.id.deviceListView);
        lv.getAdapter().getView(0, null, lv).performClick();
        AppHarness.startNext(EditDeviceActivity.class).get().findViewById(R.id.btnRemove).performClick();
        assertEquals(main.getString(R.string.tips_remove_camera_ok), ShadowToast.getTextOfLatestToast());

        AppHarness.waitFor("Hub A unregistered", 10000, () -> registration(main).isEmpty());
    }

    /** Settings' push interval row; "Every event" (0 s) reaches the server, which then passes a second alert within 180 s. */
    @Test
    public void pushIntervalReachesTheServer() throws Exception
    {
        MainActivity main = startRegistered(180);
        MainActivity._TabHost.setCurrentTab(3);
        AppHarness.run(500);
        main.findViewById(R.id.TPNSIntervalText).performClick();
        SetTPNSAcvitity set = AppHarness.startNext(SetTPNSAcvitity.class).get();
        ListView lv = set.findViewById(R.id.tpnsListView);
        assertEquals(2, CameraSettingsTest.shown(lv));              // 3 minutes, as stored
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        AppHarness.waitFor("the settings page closed", 5000, set::isFinishing);
        assertEquals(main.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());

        AppHarness.waitFor("0 s at the server", 5000, () -> registration(main).equals("com.ralnorix.aismarthome 0"));
        assertEquals(0, MainActivity._Device.TpnsInterval);
        assertEquals(0, CameraSettingsTest.shown(CameraSettingsTest.open(main, R.id.setTPNSIntervalButton, SetTPNSAcvitity.class)
                .findViewById(R.id.tpnsListView)));                 // stored: the image button's screen shows it
        motion(0, 1);
        motion(0, 2);
    }
}
