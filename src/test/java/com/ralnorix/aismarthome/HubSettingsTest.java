/*
 * Robolectric tests for the hub settings on MainActivity: renaming, time zone with DST, formatting
 * the SD card, setting and syncing the clock, restoring defaults and SD overwrite. Each test
 * clicks through the real screens and dialogs, checks the toast or message the app shows, and then
 * reads Hub A's settings snapshot or the saved DeviceInfo record to confirm what reached the hub
 * and the file. The unqualified helpers such as click, open, tap, shown, message, toast, settle
 * and cam come from the static import of CameraSettingsTest. Some tests start a new process to
 * prove a value is read back from the hub or from storage rather than kept in memory.
 */
package com.ralnorix.aismarthome;

import static com.ralnorix.aismarthome.CameraSettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mars.cloud.Tools;
import com.mars.partial.DatabaseManager;
import com.mars.partial.DeviceInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

import standin.hub.Hub;
import standin.hub.HubRegistry;

/** Settings tab, hub settings. */
@RunWith(RobolectricTestRunner.class)
public class HubSettingsTest
{
    /**
     * Hub A's object; its settings snapshot, security code and session count are what the app's
     * commands are checked against.
     */
    private final Hub hub = HubRegistry.get(AppHarness.HUB_A);
    private MainActivity main;

    @Before
    public void setUp() throws Exception
    {
        // Every test starts from a fresh world and an activity already connected to Hub A.
        AppHarness.newWorld();
        main = AppHarness.startWithHubA();
    }

    @Test
    public void rename() throws Exception
    {
        // The name field and setNameButton open the same rename dialog, whose text box reuses the
        // ResetPassword id.
        click(main, R.id.nameText);
        Dialog d = AppHarness.dialog();
        EditText name = d.findViewById(R.id.ResetPassword);
        assertEquals("Hub A", name.getText().toString());
        name.setText("Garage");
        d.findViewById(R.id.btnOK).performClick();
        // The title is the nickname followed by a slash, so "Garage/" is matched rather than the
        // bare name.
        AppHarness.waitFor("the title shows the new name", 10000,
                () -> String.valueOf(main.getSupportActionBar().getTitle()).contains("Garage/"));
        // stored() reloads the file each time, so this waits for the name to be written to disk,
        // not only changed in memory.
        AppHarness.waitFor("the new name stored", 5000, () -> stored().NickName.equals("Garage"));

        click(main, R.id.setNameButton);
        d = AppHarness.dialog();
        ((EditText) d.findViewById(R.id.ResetPassword)).setText("");
        d.findViewById(R.id.btnOK).performClick();
        // Gives the refusal dialog time to appear; the empty name must leave the stored "Garage"
        // untouched.
        AppHarness.run(200);
        assertEquals(main.getString(R.string.tips_camera_name), message(AppHarness.dialog()));
        assertEquals("Garage", stored().NickName);
    }

    @Test
    public void timeZone() throws Exception
    {
        Activity s = open(main, R.id.timezoneText, SetTimezoneActivity.class);
        ListView list = s.findViewById(R.id.timezoneListView);
        // Before any change the list marks index 17.
        assertEquals(17, shown(list));                      // UTC
        ((CheckBox) s.findViewById(R.id.dst_CheckBox)).performClick();
        // DST is ticked first so one save carries both the new index and the DST flag.
        tap(list, 11);                                      // "Other, GMT-05:30"
        AppHarness.ok(AppHarness.dialog());
        closed(s);
        assertEquals(s.getString(R.string.set_success), toast());
        assertTrue(s.isFinishing());
        // The hub keeps sign, hours, minutes, the list index 11 and dst 1 together in one timeZone
        // object.
        assertEquals("{\"sign\":1,\"hours\":5,\"minutes\":30,\"index\":11,\"dst\":1}", zone().toString());
        // EventFragment's static zone index follows the change at once, without a restart.
        assertEquals(11, eventZone());

        // Again from the button: the hub's zone and DST show; DST alone goes back with Up.
        s = open(main, R.id.setTimezoneButton, SetTimezoneActivity.class);
        list = s.findViewById(R.id.timezoneListView);
        assertEquals(11, shown(list));
        CheckBox dst = s.findViewById(R.id.dst_CheckBox);
        assertTrue(dst.isChecked());
        dst.performClick();
        // Changing only DST and leaving with Up still saves; the stored zone keeps index 11 and
        // gets dst 0.
        s.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        closed(s);
        assertEquals(s.getString(R.string.set_success), toast());
        assertEquals("{\"sign\":1,\"hours\":5,\"minutes\":30,\"index\":11,\"dst\":0}", zone().toString());

        // A new start: the Events tab reads the hub's zone.
        AppHarness.newProcess();
        AppHarness.start();
        // The Events tab can only read the zone after the new process has connected to the hub.
        AppHarness.waitFor("connected", 15000, () -> MainActivity._IsDeviceConnected);
        MainActivity._TabHost.setCurrentTab(2);
        // Index 11 here comes from the hub, since the new process begins without the earlier
        // in-memory value.
        AppHarness.waitFor("the Events tab has the hub's zone", 5000, () -> eventZone() == 11);
    }

    @Test
    public void format() throws Exception
    {
        click(main, R.id.formatSdText);
        assertEquals(main.getString(R.string.format_SD_Mesage), message(AppHarness.dialog()));
        AppHarness.ok(AppHarness.dialog());
        settle();
        assertEquals(main.getString(R.string.format_Success), toast());
        Activity info = open(main, R.id.deviceInfoText, ViewDeviceInfoActivity.class);
        TextView free = info.findViewById(R.id.txtST_Free);
        AppHarness.waitFor("storage shown", 5000, () -> free.getText().length() > 0);
        // Free and total both read 29.72 GB, so the formatted card reports no used space.
        assertEquals("29.72 GB", free.getText().toString());
        assertEquals("29.72 GB", ((TextView) info.findViewById(R.id.txtST_Total)).getText().toString());
    }

    @Test
    public void dateAndTime() throws Exception
    {
        Activity s = open(main, R.id.TimeSyncText, SystemTimeActivity.class);
        TextView shown = s.findViewById(R.id.textView_CurrentTime);
        // The label starts with the current year followed by " year ".
        assertTrue(shown.getText().toString().startsWith(Calendar.getInstance().get(Calendar.YEAR) + " year "));
        s.findViewById(R.id.textView_SetTime_date).performClick();
        ((DatePickerDialog) AppHarness.dialog()).updateDate(2031, 4, 6);
        AppHarness.ok(AppHarness.dialog());
        s.findViewById(R.id.textView_SetTime_time).performClick();
        ((TimePickerDialog) AppHarness.dialog()).updateTime(7, 8);
        AppHarness.ok(AppHarness.dialog());
        // The menu action sends the picked date and time; the screen finishes only once the hub
        // answers.
        shadowOf(s).clickMenuItem(R.id.action_SysTime_setting);
        closed(s);
        assertEquals(s.getString(R.string.network_Setting_success), toast());
        assertTrue(s.isFinishing());

        // The image button (mended) opens it too, with the hub's new time.
        s = open(main, R.id.setTimeSyncButton, SystemTimeActivity.class);
        // Reopened, the screen shows the hub's clock: 2031, month 4 + 1 = 5, day 6, 7 h 8 min.
        assertEquals("2031 year 5 month 6 day 7 h 8 min", ((TextView) s.findViewById(R.id.textView_CurrentTime)).getText().toString());
        s.findViewById(R.id.textView_SyncTime).performClick();
        AppHarness.ok(AppHarness.dialog());
        closed(s);
        assertEquals(s.getString(R.string.sysTime_Sync_Success), toast());
        assertTrue(s.isFinishing());
        // Syncing sets the hub back to the phone's time; the offset must be under 61 000 ms, just
        // over a minute.
        assertTrue("hub clock back on the phone's time", Math.abs(hub.settings().snapshot().getLong("clockOffsetMs")) < 61000);
    }

    /** SystemTimeActivity parses its date and time labels: nothing is sent before both are picked. */
    @Test
    public void setTimeNeedsDateAndTime() throws Exception
    {
        Activity s = open(main, R.id.TimeSyncText, SystemTimeActivity.class);
        shadowOf(s).clickMenuItem(R.id.action_SysTime_setting);
        // With neither picked, the date is checked first.
        assertEquals(s.getString(R.string.sysTime_NoSetDate), toast());
        s.findViewById(R.id.textView_SetTime_date).performClick();
        // OK on the date picker without changing it still counts as a picked date, so the time is
        // what is missing now.
        AppHarness.ok(AppHarness.dialog());
        shadowOf(s).clickMenuItem(R.id.action_SysTime_setting);
        assertEquals(s.getString(R.string.sysTime_NoSetTime), toast());
        assertFalse(s.isFinishing());
        // Neither refused attempt reached the hub, whose clock offset is still 0.
        assertEquals(0, hub.settings().snapshot().getLong("clockOffsetMs"));
    }

    @Test
    public void restoreDefaults() throws Exception
    {
        // Settings the user changed before.
        MainActivity._Tunnel.SendCommandAndWaitResp(0, 2074, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraRecordDurationReq.parseContent(3), 3000);
        MainActivity._Tunnel.SendCommandAndWaitResp(0, 2056, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraBrightnessReq.parseContent(0, 4), 3000);
        assertEquals(3, hub.settings().snapshot().getInt("recordDuration"));

        click(main, R.id.deviceDefaultText);
        assertEquals(main.getString(R.string.resotre_mesage), message(AppHarness.dialog()));
        // The count before OK lets the wait below notice the new toast rather than an older one.
        int toasts = ShadowToast.shownToastCount();
        AppHarness.ok(AppHarness.dialog());
        AppHarness.waitFor("the hub's answer", 5000, () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(main.getString(R.string.resotre_Success), toast());
        // After the reset: record duration 1, camera 0 brightness 2 and security code "12345".
        assertEquals(1, hub.settings().snapshot().getInt("recordDuration"));
        assertEquals(2, cam(0).getInt("brightness"));
        assertEquals("12345", hub.securityCode());
        // The reset code ends the old session, so the test waits for a tunnel that has connected
        // again with a single session on the hub.
        AppHarness.waitFor("reconnected with the reset code", 15000,
                () -> MainActivity._Tunnel != null && MainActivity._Tunnel.GetConnectStatus(0) == 2 && hub.sessionCount() == 1);
        // The app also saves the reset code as the view password in its file.
        AppHarness.waitFor("the reset code stored", 5000, () -> stored().View_Password.equals("12345"));
    }

    @Test
    public void overwrite() throws Exception
    {
        ListView list = open(main, R.id.recordOverwriteText, SetRecordOverwriteActivity.class).findViewById(R.id.ValueListView);
        // The list is filled from worker threads, so their results must reach the UI before the
        // checked item is read.
        workersDone();
        // The hub starts with overwrite value 1, shown as the checked item.
        assertEquals(1, shown(list));
        Activity screen = tap(list, 0);
        assertEquals(main.getString(R.string.set_success), toast());
        assertTrue(screen.isFinishing());
        assertEquals(0, hub.settings().snapshot().getInt("sdOverwrite"));
        ListView again = open(main, R.id.setOverwriteButton, SetRecordOverwriteActivity.class).findViewById(R.id.ValueListView);
        workersDone();
        // Reopened from the button, the list now shows the value 0 read back from the hub.
        assertEquals(0, shown(again));
    }

    /** With no hub (the only one removed), Format and Set time end their waiting dialog and say they failed. */
    @Test
    public void formatAndSetTimeWithoutAHubSayTheyFailed() throws Exception
    {
        // Removing and saving Hub A before a new process means the app starts with no hub at all.
        DatabaseManager.Remove(AppHarness.HUB_A, 0);
        DatabaseManager.SaveData(MainActivity._DeviceInfoFile);
        AppHarness.newProcess();
        main = AppHarness.start();

        click(main, R.id.formatSdText);
        AppHarness.ok(AppHarness.dialog());
        // Format must still close its waiting dialog and report format_Fail instead of waiting
        // forever.
        settle();                                           // the waiting dialog closes
        assertEquals(main.getString(R.string.format_Fail), toast());

        Activity s = open(main, R.id.TimeSyncText, SystemTimeActivity.class);
        s.findViewById(R.id.textView_SetTime_date).performClick();
        AppHarness.ok(AppHarness.dialog());
        s.findViewById(R.id.textView_SetTime_time).performClick();
        AppHarness.ok(AppHarness.dialog());
        shadowOf(s).clickMenuItem(R.id.action_SysTime_setting);
        // Even with no hub the screen finishes and its toast says the setting failed.
        closed(s);
        assertEquals(s.getString(R.string.network_Setting_fail), toast());
    }

    // ---- helpers ----

    /** Waits until the screen has the hub's answer and closes itself. */
    private static void closed(Activity screen) throws Exception
    {
        // Screens finish only after the hub's answer, so isFinishing marks that the answer has
        // arrived.
        AppHarness.waitFor(screen.getClass().getSimpleName() + " to close on the hub's answer", 5000, screen::isFinishing);
    }

    /** Waits for the screens' worker threads (SafeThread) to end, then lets their results reach the UI thread. */
    private static void workersDone() throws Exception
    {
        Tools.StopAllThreads(false, 5000);                  // false: interrupts none, only waits
        // Results posted by the finished workers run on the main looper during this 100 ms.
        AppHarness.run(100);
    }

    /** Hub A's record in DevInfo.dat (read back from the file). */
    private static DeviceInfo stored()
    {
        // Reloading from the file makes the returned record show what was written to disk.
        DatabaseManager.LoadData(MainActivity._DeviceInfoFile);
        return DatabaseManager.Get(AppHarness.HUB_A, 0);
    }

    private JSONObject zone() throws Exception
    {
        // The hub keeps the zone as a JSON object under "timeZone".
        return hub.settings().snapshot().getJSONObject("timeZone");
    }

    private static int eventZone()
    {
        try
        {
            // The index is a private static field, so it is read by reflection; getInt(null) reads
            // it without an instance.
            Field f = EventFragment.class.getDeclaredField("_TimeZoneIndex");
            f.setAccessible(true);
            return f.getInt(null);
        }
        catch (ReflectiveOperationException e)
        {
            // Rethrown unchecked so the method can be called inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }
}
