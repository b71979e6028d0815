package com.ralnorix.aismarthome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.mars.cloud.P2PTunnel;
import com.mars.cloud.Tools;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.hub.HubRegistry;

/** Settings tab, camera settings: set, leave, open again, see the hub's value. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest
{
    private MainActivity main;

    @Before
    public void setUp() throws Exception
    {
        AppHarness.newWorld();
        main = AppHarness.startWithHubA();
    }

    @Test
    public void videoQuality() throws Exception
    {
        ListView list = list(open(main, R.id.videoQualityText, SetVideoQualityActivity.class), R.id.videoQualityListView, 0, 0);
        AppHarness.waitFor("the hub's quality 2 (\"High\")", 5000, () -> shown(list) == 1);
        Activity screen = tap(list, 3);
        assertEquals(screen.getString(R.string.set_success), toast());
        assertTrue(screen.isFinishing());
        assertEquals(4, cam(0).getInt("quality"));
        ListView again = list(open(main, R.id.setVideoQualityButton, SetVideoQualityActivity.class), R.id.videoQualityListView, 0, 0);
        AppHarness.waitFor("the hub's quality 4", 5000, () -> shown(again) == 3);
    }

    @Test
    public void environment() throws Exception
    {
        ListView list = list(open(main, R.id.environmentText, SetEnvironmentAcvitity.class), R.id.environmentListView, 0, 0);
        Activity screen = tap(list, 1);                     // 60 Hz
        assertEquals(screen.getString(R.string.set_success), toast());
        assertTrue(screen.isFinishing());
        assertEquals(1, cam(0).getInt("frequency"));
        assertEquals(1, shown(list(open(main, R.id.setEnvironmentButton, SetEnvironmentAcvitity.class), R.id.environmentListView, 0, 0)));
    }

    @Test
    public void alarmSound() throws Exception
    {
        ListView list = list(open(main, R.id.alarmSoundText, SetAlarmSoundActivity.class), R.id.alarmSoundListView, 0, 0);
        assertEquals(1, shown(list));                       // On
        up(tap(list, 0));
        assertEquals(main.getString(R.string.set_success), toast());
        assertEquals(0, cam(0).getInt("alertSound"));
        assertEquals(0, shown(list(open(main, R.id.setAlarmSoundButton, SetAlarmSoundActivity.class), R.id.alarmSoundListView, 0, 0)));
    }

    @Test
    public void sirenSchedule() throws Exception
    {
        Activity s = open(main, R.id.camera_alarmCLText, SetCameraAlarmScheduleActivity.class);
        Switch on = s.findViewById(R.id.switch_CA);
        assertFalse(on.isChecked());
        on.performClick();
        cell(s, 1, 3).performClick();
        cell(s, 6, 48).performClick();
        s.findViewById(R.id.btnUpdateSchedule_CA).performClick();
        settle();
        assertEquals(s.getString(R.string.txtSetScheduleSuccess), toast());
        back(s);
        assertEquals(1, cam(0).getInt("sirenSwitch"));
        s = open(main, R.id.setCameraAlarmCLButton, SetCameraAlarmScheduleActivity.class);
        assertTrue(((Switch) s.findViewById(R.id.switch_CA)).isChecked());
        assertEquals("50:1 335:1", marked(s));
    }

    @Test
    public void lightSchedule() throws Exception
    {
        Activity s = open(main, R.id.camera_lightCLText, SetCameraLightScheduleActivity.class);
        pick(s, R.id.channelSpinner_CL, 1);                 // camera 2 has a light
        ((Switch) s.findViewById(R.id.switch_CL)).performClick();
        cell(s, 0, 1).performClick();
        s.findViewById(R.id.btnUpdateSchedule_CL).performClick();
        settle();
        assertEquals(s.getString(R.string.txtSetScheduleSuccess), toast());
        back(s);
        assertEquals(1, cam(1).getInt("lightSwitch"));
        s = open(main, R.id.setCameraLightCLButton, SetCameraLightScheduleActivity.class);
        assertFalse(((Switch) s.findViewById(R.id.switch_CL)).isChecked());   // camera 1: untouched
        pick(s, R.id.channelSpinner_CL, 1);
        assertTrue(((Switch) s.findViewById(R.id.switch_CL)).isChecked());
        assertEquals("0:1", marked(s));
    }

    @Test
    public void brightness() throws Exception
    {
        ListView list = list(open(main, R.id.brightnessText, SetBrightnessActivity.class), R.id.brightnessListView, R.id.channelSpinner, 1);
        assertEquals(2, shown(list));
        Activity screen = tap(list, 4);
        assertEquals(screen.getString(R.string.set_success), toast());
        assertEquals(4, shown(list));                       // read back from the hub
        up(screen);
        assertEquals(4, cam(1).getInt("brightness"));
        assertEquals(4, shown(list(open(main, R.id.setBrightnessButton, SetBrightnessActivity.class), R.id.brightnessListView, R.id.channelSpinner, 1)));
    }

    @Test
    public void recordingSchedule() throws Exception
    {
        Activity front = open(main, R.id.ScheduleText, ScheduleFrontActivity.class);
        front.findViewById(R.id.textView_GOSetting).performClick();
        Activity w = AppHarness.startNext(WeeklyActivity.class).get();
        settle();
        cell(w, 2, 5).performClick();                       // 0 -> 1
        cell(w, 3, 8).performClick();
        cell(w, 3, 8).performClick();                       // 0 -> 1 -> 2
        w.findViewById(R.id.btnUpdateSchedule).performClick();
        settle();
        assertEquals(w.getString(R.string.txtSetScheduleSuccess), toast());
        back(w);
        up(front);
        assertEquals(2, cam(0).getJSONArray("recordSchedule").getInt(151));
        front = open(main, R.id.schedule_button, ScheduleFrontActivity.class);
        front.findViewById(R.id.btn_GOSetting).performClick();
        w = AppHarness.startNext(WeeklyActivity.class).get();
        settle();
        assertEquals("100:1 151:2", marked(w));
        // Camera 1 records by schedule (1104 type 1): mark 2 is drawn as s_015.
        assertEquals(R.drawable.s_015, shadowOf(cell(w, 3, 8).getBackground()).getCreatedFromResId());
    }

    @Test
    public void recordDuration() throws Exception
    {
        Activity s = open(main, R.id.recordDurationText, CameraSettingActivity.class);
        TextView label = s.findViewById(R.id.start_record_time);
        assertEquals("30 sec", label.getText().toString());
        ((SeekBar) s.findViewById(R.id.recordTime_seekBar)).setProgress(3);
        assertEquals(s.getString(R.string.recordTime_Change), message(AppHarness.dialog()));
        AppHarness.ok(AppHarness.dialog());
        assertEquals("60 sec", label.getText().toString());
        shadowOf(s).clickMenuItem(R.id.menu_item_list_device);
        assertEquals(s.getString(R.string.recordTime_Success), toast());
        assertTrue(s.isFinishing());
        assertEquals(3, HubRegistry.get(AppHarness.HUB_A).settings().snapshot().getInt("recordDuration"));
        s = open(main, R.id.setDurationButton, CameraSettingActivity.class);
        assertEquals(3, ((SeekBar) s.findViewById(R.id.recordTime_seekBar)).getProgress());
        assertEquals("60 sec", ((TextView) s.findViewById(R.id.start_record_time)).getText().toString());
    }

    @Test
    public void motionSensitivity() throws Exception
    {
        ListView list = list(open(main, R.id.recordRECText, SetRECSensitivityActivity.class), R.id.setREC_ValueListView, R.id.channelSpinner_REC, 1);
        assertEquals(1, shown(list));
        up(tap(list, 2));
        assertEquals(main.getString(R.string.set_success), toast());
        assertEquals(2, cam(1).getInt("motionLevel"));
        assertEquals(2, shown(list(open(main, R.id.setRECButton, SetRECSensitivityActivity.class), R.id.setREC_ValueListView, R.id.channelSpinner_REC, 1)));
    }

    @Test
    public void recordAudio() throws Exception
    {
        ListView list = list(open(main, R.id.recordRECAudioText, SetRECaudioActivity.class), R.id.setRECAudio_ValueListView, R.id.channelSpinner_RECAudio, 1);
        assertEquals(1, shown(list));                       // read with 2138
        Activity screen = tap(list, 0);                     // set with 2136
        assertEquals(screen.getString(R.string.set_success), toast());
        assertEquals(0, shown(list));
        up(screen);
        assertEquals(0, cam(1).getInt("recordAudio"));
        assertEquals(0, shown(list(open(main, R.id.setRECaudioButton, SetRECaudioActivity.class), R.id.setRECAudio_ValueListView, R.id.channelSpinner_RECAudio, 1)));
    }

    /** Hub A has no camera in slot 2 and no siren in slot 1: the hub answers -1 and refuses the sets. */
    @Test
    public void slotWithoutTheCameraOrFeatureIsRefused() throws Exception
    {
        ListView list = list(open(main, R.id.brightnessText, SetBrightnessActivity.class), R.id.brightnessListView, R.id.channelSpinner, 2);
        assertEquals(0, shown(list));                       // the hub's -1 shows as the first row
        assertFalse(list.isEnabled());                      // camera 3 is not connected: it can't be set
        up((Activity) list.getContext());

        Activity s = open(main, R.id.camera_alarmCLText, SetCameraAlarmScheduleActivity.class);
        pick(s, R.id.channelSpinner_CA, 1);
        ((Switch) s.findViewById(R.id.switch_CA)).performClick();
        cell(s, 0, 1).performClick();
        s.findViewById(R.id.btnUpdateSchedule_CA).performClick();
        settle();
        assertEquals(s.getString(R.string.txtSetScheduleFail), toast());
        assertEquals(0, cam(1).getInt("sirenSwitch"));
    }

    // ---- the selected camera, a busy hub, a lost reply ----

    /** The value set is the selected camera's; back on the screen, the list still shows that camera's. */
    @Test
    public void environmentOfTheSelectedCamera() throws Exception
    {
        tap(list(open(main, R.id.environmentText, SetEnvironmentAcvitity.class), R.id.environmentListView, R.id.channelSpinner, 1), 1);
        assertEquals(1, cam(1).getInt("frequency"));       // camera 2: 60 Hz
        assertEquals(0, cam(0).getInt("frequency"));
        click(main, R.id.setEnvironmentButton);
        ActivityController<SetEnvironmentAcvitity> c = AppHarness.startNext(SetEnvironmentAcvitity.class);
        settle();
        ListView list = list(c.get(), R.id.environmentListView, R.id.channelSpinner, 1);
        assertEquals(1, shown(list));
        c.pause().resume();                                 // away from the screen and back
        settle();
        assertEquals(1, shown(list));
    }

    /** While the hub has not answered, the record duration screen is up with its waiting dialog. */
    @Test
    public void recordDurationWaitsForABusyHub() throws Exception
    {
        click(main, R.id.recordDurationText);
        Activity s;
        synchronized (busy())
        {
            s = AppHarness.startNext(CameraSettingActivity.class).get();
            AppHarness.run(300);
            assertTrue(Tools.IsWaitingDialogVisible());
        }
        settle();
        assertEquals("30 sec", ((TextView) s.findViewById(R.id.start_record_time)).getText().toString());
    }

    /** While the hub has not answered, the recording schedule is up with its waiting dialog. */
    @Test
    public void recordingScheduleWaitsForABusyHub() throws Exception
    {
        open(main, R.id.ScheduleText, ScheduleFrontActivity.class).findViewById(R.id.textView_GOSetting).performClick();
        synchronized (busy())
        {
            AppHarness.startNext(WeeklyActivity.class).get();
            AppHarness.run(300);
            assertTrue(Tools.IsWaitingDialogVisible());
        }
        settle();
    }

    /** While the hub has not answered the siren schedule's Update, its waiting dialog stays up; then the answer shows. */
    @Test
    public void sirenScheduleUpdateWaitsForABusyHub() throws Exception
    {
        Activity s = open(main, R.id.camera_alarmCLText, SetCameraAlarmScheduleActivity.class);
        ((Switch) s.findViewById(R.id.switch_CA)).performClick();
        cell(s, 1, 3).performClick();
        synchronized (busy())
        {
            s.findViewById(R.id.btnUpdateSchedule_CA).performClick();
            AppHarness.run(300);
            assertTrue(Tools.IsWaitingDialogVisible());
        }
        settle();
        assertEquals(s.getString(R.string.txtSetScheduleSuccess), toast());
        assertEquals(1, cam(0).getInt("sirenSwitch"));
    }

    /** A camera's later record-type replies are lost, then every schedule reply: each time the waiting dialog closes; with no schedule the spinner goes back to the camera the grid shows. */
    @Test
    public void recordingScheduleRepliesLost() throws Exception
    {
        System.setProperty(REAL_SPINNER, "true");
        try
        {
            open(main, R.id.ScheduleText, ScheduleFrontActivity.class).findViewById(R.id.textView_GOSetting).performClick();
            Activity w = AppHarness.startNext(WeeklyActivity.class).get();
            settle();
            Spinner camera = w.findViewById(R.id.channelSpinner);
            lose(w, 1104, 1, 1);                            // camera 2: its first type reply comes, the next ones are lost
            pick(w, R.id.channelSpinner, 1);
            assertEquals(1, camera.getSelectedItemPosition());
            lose(w, 2068, -1, 0);                           // no schedule reply comes, for either camera
            pick(w, R.id.channelSpinner, 0);
            assertEquals(1, camera.getSelectedItemPosition());
        }
        finally
        {
            System.clearProperty(REAL_SPINNER);
        }
    }

    /** Camera 2's light schedule can't be read: the screen goes back to camera 1, whose grid it shows, and Update leaves camera 2's schedule alone. */
    @Test
    public void lightScheduleNotReadIsNotWrittenToAnotherCamera() throws Exception
    {
        System.setProperty(REAL_SPINNER, "true");
        try
        {
            Activity s = open(main, R.id.camera_lightCLText, SetCameraLightScheduleActivity.class);
            Switch on = s.findViewById(R.id.switch_CL);
            on.performClick();
            cell(s, 0, 1).performClick();
            lose(s, 2124, 1, 0);                            // camera 2: no schedule reply comes
            pick(s, R.id.channelSpinner_CL, 1);
            AppHarness.waitFor("camera 1's schedule read again", 5000, () -> !on.isChecked() && !Tools.IsWaitingDialogVisible());
            assertEquals(0, ((Spinner) s.findViewById(R.id.channelSpinner_CL)).getSelectedItemPosition());
            s.findViewById(R.id.btnUpdateSchedule_CL).performClick();
            settle();
            assertEquals(s.getString(R.string.txtSetScheduleSuccess), toast());
            assertEquals(0, cam(1).getInt("lightSwitch"));
        }
        finally
        {
            System.clearProperty(REAL_SPINNER);
        }
    }

    /** Robolectric's spinner reports each setSelection at once and again when laid out; with this, once and only on a change, as on a phone. */
    private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

    /**
     * Hub A, busy: while this thread (the UI thread) holds its lock, a request from a worker waits for
     * the answer. One made on this thread would still be answered at once, as the lock is re-entrant.
     */
    private static Object busy()
    {
        return HubRegistry.get(AppHarness.HUB_A);
    }

    /** The screen's tunnel loses the hub's replies to cmd for camera channel ch (-1: any) after the first keep of them, as when they come too late. */
    private static void lose(Activity screen, final int cmd, final int ch, final int keep) throws Exception
    {
        final P2PTunnel real = MainActivity._Tunnel;
        Field f = screen.getClass().getDeclaredField("_Tunnel");
        f.setAccessible(true);
        f.set(screen, new P2PTunnel(AppHarness.HUB_A, "admin", "123456")
        {
            int replies;

            @Override
            public byte[] SendCommandAndWaitResp(int c, int command, byte[] req, int timeoutMs)
            {
                byte[] reply = real.SendCommandAndWaitResp(c, command, req, timeoutMs);
                return command == cmd && (ch < 0 || req[0] == ch) && replies++ >= keep ? null : reply;
            }
        });
    }

    // ---- helpers (also used by HubSettingsTest) ----

    /** Clicks a row (text or image button) of the Settings tab, builds the screen it starts and lets it read the hub. */
    static <T extends Activity> T open(MainActivity main, int rowId, Class<T> type) throws Exception
    {
        click(main, rowId);
        T screen = AppHarness.startNext(type).get();
        settle();
        return screen;
    }

    /** Clicks a row (text or image button) of the Settings tab. */
    static void click(MainActivity main, int rowId) throws Exception
    {
        MainActivity._TabHost.setCurrentTab(3);
        AppHarness.run(100);
        ModeFragment mode = (ModeFragment) main.getSupportFragmentManager().findFragmentByTag("4");
        assertTrue(mode.getView().findViewById(rowId).performClick());
        AppHarness.run(100);
    }

    /** The screen's list, after picking camera ch in its spinner (spinnerId 0: as opened). */
    static ListView list(Activity a, int listId, int spinnerId, int ch) throws Exception
    {
        if (spinnerId != 0)
            pick(a, spinnerId, ch);
        return a.findViewById(listId);
    }

    static void pick(Activity a, int spinnerId, int ch) throws Exception
    {
        ((Spinner) a.findViewById(spinnerId)).setSelection(ch);
        settle();
    }

    /** Lets the screen's commands finish: its worker threads end and the waiting dialog closes. */
    static void settle() throws Exception
    {
        AppHarness.run(300);
        AppHarness.waitFor("the hub's answer", 5000, () -> !Tools.IsWaitingDialogVisible());
    }

    /** The row that the list shows as current (black). */
    static int shown(ListView list)
    {
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TextView) list.getAdapter().getView(i, null, list)).getCurrentTextColor() == Color.BLACK)
                row = i;
        return row;
    }

    /** Taps a row of an enabled list; returns its screen. */
    static Activity tap(ListView list, int row) throws Exception
    {
        assertTrue("list enabled", list.isEnabled());
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle();
        return (Activity) list.getContext();
    }

    static void up(Activity a)
    {
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }

    static void back(Activity a)
    {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    static String message(Dialog d)
    {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Camera slot's settings as the hub holds them. */
    static JSONObject cam(int slot) throws Exception
    {
        return HubRegistry.get(AppHarness.HUB_A).settings().snapshot().getJSONArray("cameras").getJSONObject(slot);
    }

    private static Button cell(Activity a, int day, int col)
    {
        return a.findViewById(a.getResources().getIdentifier("button" + day + "_" + col, "id", a.getPackageName()));
    }

    /** The grid's marked cells as "index:mark" (the marks that GetSch sends). */
    private static String marked(Activity a)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 336; i++)
        {
            Object tag = cell(a, i / 48, i % 48 + 1).getTag();
            if (tag != null && (Integer) tag != 0)
                b.append(b.length() > 0 ? " " : "").append(i).append(':').append(tag);
        }
        return b.toString();
    }
}
