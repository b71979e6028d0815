/*
 * Robolectric tests for screens that are started straight from their intents, plus
 * RecordingSetting, which is reached through the hub list and EditDeviceActivity. Each test starts
 * from a fresh world with Hub A running behind MainActivity. Tests drive each screen's views or
 * menu, then check the result in the UI, in a toast, or in the hub's settings snapshot read
 * through HubRegistry. The helpers build a screen, poll with AppHarness.waitFor until its
 * asynchronous read from the hub has arrived, and run the looper a little longer before handing
 * the screen back.
 */
package com.ralnorix.aismarthome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import standin.hub.HubRegistry;

/** The screens no button opens (started by their intents) and RecordingSetting from EditDeviceActivity. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest
{
    /**
     * Main screen started with Hub A before each test; used as the Context for intents and as the
     * starting point for the recordingSetting path.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception
    {
        // Runs before the main screen starts, so each test gets a fresh world. The refusals test
        // depends on this: it expects the hub's default address even though another test changes
        // it.
        AppHarness.newWorld();
        main = AppHarness.startWithHubA();
    }

    @Test
    public void networkModeSwitchesToAStaticAddressAndBackToDhcp() throws Exception
    {
        // Waits until the screen has read the hub, and requires DHCP (spinner index 0) to be
        // showing before it is changed.
        NetworkModeActivity net = netMode(0);
        ((Spinner) net.findViewById(R.id.spinnerNetMode)).setSelection(1);
        // Gives the spinner's selection callback time to run and show the address panel.
        AppHarness.run(200);
        assertEquals(View.VISIBLE, net.findViewById(R.id.panelNetInfo).getVisibility());
        type(net, R.id.editText_ipAddress, "192.168.10.50");
        type(net, R.id.editText_Mask, "255.255.255.0");
        type(net, R.id.editText_GW, "192.168.10.1");
        // The menu action sends the settings; a success toast, the screen closing and the hub
        // snapshot are then checked.
        shadowOf(net).clickMenuItem(R.id.action_NetMode_setting);
        assertEquals("Setting saved", ShadowToast.getTextOfLatestToast());
        assertTrue(net.isFinishing());
        // Fields are mode, ip, mask and gateway, so mode 1 matches static at spinner index 1.
        assertEquals("1 192.168.10.50 255.255.255.0 192.168.10.1", network());

        net = netMode(1);                              // the hub holds the static address
        ((Spinner) net.findViewById(R.id.spinnerNetMode)).setSelection(0);
        AppHarness.run(200);
        // Choosing DHCP hides the address fields again.
        assertEquals(View.GONE, net.findViewById(R.id.panelNetInfo).getVisibility());
        shadowOf(net).clickMenuItem(R.id.action_NetMode_setting);
        assertEquals("0 192.168.10.21 255.255.255.0 192.168.10.1", network());
    }

    @Test
    public void nightLightSwitchFollowsAndSetsTheHub() throws Exception
    {
        // A freshly opened screen whose read has finished; the hub starts with the light off.
        Switch sw = nightLight();
        assertFalse(sw.isChecked());
        sw.performClick();
        // The hub changes state asynchronously, so the test polls for up to 5000 ms instead of
        // asserting at once.
        AppHarness.waitFor("night light on", 5000, () -> nightLightOfHub() == 1);

        sw = nightLight();                             // opened again: the switch shows the hub's state
        assertTrue(sw.isChecked());
        sw.performClick();
        AppHarness.waitFor("night light off", 5000, () -> nightLightOfHub() == 0);
    }

    @Test
    public void scheduleDaysAndHoursAreSavedThroughTheMenuAndHeldByTheHub() throws Exception
    {
        ScheduleActivity sch = schedule();
        // Times shown before any change cover the whole day.
        assertEquals("00:00", AppHarness.text(sch, R.id.start_time));
        assertEquals("23:59", AppHarness.text(sch, R.id.end_time));
        ((Switch) sch.findViewById(R.id.switch7)).setChecked(false);   // first day of the hub's list
        ((Switch) sch.findViewById(R.id.switch6)).setChecked(false);   // last day
        // Each time is set through its TimePickerDialog, so the screen's own callback updates the
        // label.
        pickTime(sch, R.id.start_time, 8, 30);
        pickTime(sch, R.id.end_time, 17, 45);
        // This menu item saves the schedule and closes the screen.
        shadowOf(sch).clickMenuItem(R.id.menu_item_list_device);
        assertTrue(sch.isFinishing());

        // pirSchedule of the hub's first camera holds one object per day, and each object carries
        // a week flag.
        JSONArray days = HubRegistry.get(AppHarness.HUB_A).settings().snapshot().getJSONArray("cameras")
                .getJSONObject(0).getJSONArray("pirSchedule");
        StringBuilder week = new StringBuilder();
        for (int i = 0; i < 7; i++)
            week.append(days.getJSONObject(i).getInt("week"));
        // switch7 maps to entry 0 and switch6 to entry 6. Turning both off gives 0 at the two ends
        // and 1 for the five days between.
        assertEquals("0111110", week.toString());
        // Entry 1 is a day left on, so it carries the picked hours; getInt does not pad, hence
        // 8:30 here against 08:30 on screen.
        JSONObject day = days.getJSONObject(1);
        assertEquals("8:30-17:45", day.getInt("StartDateHour") + ":" + day.getInt("StartDateMinute") + "-"
                + day.getInt("EndDateHour") + ":" + day.getInt("EndDateMinute"));

        // A new instance must get its values from the hub, not from the instance above.
        sch = schedule();                              // opened again: read back from the hub
        assertEquals("08:30", AppHarness.text(sch, R.id.start_time));
        assertFalse(((Switch) sch.findViewById(R.id.switch7)).isChecked());
        assertTrue(((Switch) sch.findViewById(R.id.switch1)).isChecked());
    }

    @Test
    public void recordingSettingOpensFromEditDeviceWithTheHubAndTakesASchedule() throws Exception
    {
        // Reached through the same path a user follows; the helper also checks the intent's
        // extras.
        RecordingSetting rec = recordingSetting();
        // Rows 0 and 2 are ticked; the label shows them counted from 1, giving 1, 3.
        choose(rec, R.id.btnSelectCamera, 0, 2);
        assertEquals("1, 3", AppHarness.text(rec, R.id.txtSelectCamera));
        // Rows 1 and 5 of the day list read Mon and Fri.
        choose(rec, R.id.btnSelectWeek, 1, 5);
        assertEquals("Mon, Fri", AppHarness.text(rec, R.id.txtSelectWeek));
        ((Spinner) rec.findViewById(R.id.SpinFromTime)).setSelection(8);
        ((Spinner) rec.findViewById(R.id.SpinEndTime)).setSelection(17);
        // A camera, a day and an end at position 17 after a start at position 8 clear every
        // refusal checked in the refusals test, so Add closes the screen.
        rec.findViewById(R.id.btnAdd).performClick();
        assertTrue(rec.isFinishing());
    }

    @Test
    public void supportOpensFaqWebsiteAndMailWhoseIntentCarriesProductIssueAndText() throws Exception
    {
        Activity support = Robolectric.buildActivity(SupportActivity.class, new Intent(main, SupportActivity.class)).setup().get();
        support.findViewById(R.id.txtfaqs).performClick();
        // startNext takes the intent the FAQ click started and builds that activity.
        ExpandableListView faq = AppHarness.startNext(FAQActivity.class).get().findViewById(R.id.lvExp);
        // Collapsed, the list has one row per question.
        assertEquals(16, faq.getCount());                               // the questions, none expanded
        assertEquals("Q:What format are the video files in?", AppHarness.text(faq.getAdapter().getView(6, null, faq), android.R.id.text1));
        faq.expandGroup(6);
        // Expanding group 6 adds one answer row, which sits at flat position 7.
        assertEquals(17, faq.getCount());
        assertTrue(AppHarness.text(faq.getAdapter().getView(7, null, faq), android.R.id.text1).startsWith("The video files are in .asf"));
        support.findViewById(R.id.iconwebsite).performClick();
        // getNextStartedActivity consumes the intent, so the later call returns the mail chooser
        // rather than this one.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.support-site.example", web.getDataString());

        support.findViewById(R.id.txtemail).performClick();
        Activity mail = AppHarness.startNext(SendmailActivity.class).get();
        ((Spinner) mail.findViewById(R.id.prodspinner)).setSelection(1);
        ((Spinner) mail.findViewById(R.id.issuespinner)).setSelection(2);
        type(mail, R.id.description_edit_text, "No picture at night");
        type(mail, R.id.email_edit_text, "me@example.org");
        mail.findViewById(R.id.sendEmail).performClick();
        // The send intent arrives wrapped in a chooser, so the test unwraps it through
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertArrayEquals(new String[]{"support@vendor.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject joins the product and issue chosen at spinner positions 1 and 2 with a
        // colon.
        assertEquals("UDR744HD:Recording", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("No picture at night", send.getStringExtra(Intent.EXTRA_TEXT));
        // After sending, the button is hidden so the same report cannot be sent again from this
        // screen.
        assertEquals(View.INVISIBLE, mail.findViewById(R.id.sendEmail).getVisibility());
    }

    @Test
    public void photoViewerPagesThroughTheImageFilesItIsGiven() throws Exception
    {
        ArrayList<String> files = new ArrayList<>();
        // Each image has a different width, so the shown page's bitmap width shows which file is
        // displayed.
        int[] widths = {40, 60, 20};
        for (int i = 0; i < widths.length; i++)
        {
            File f = new File(main.getCacheDir(), "snap" + i + ".png");
            // Real PNG files are written to the cache directory so the viewer has files to decode.
            ImageIO.write(new BufferedImage(widths[i], 30, BufferedImage.TYPE_INT_RGB), "png", f);
            files.add(f.getPath());
        }
        // Opening at index 1 means the first page shown should be 60 wide.
        Intent start = new Intent(main, PhotoViewerActivity.class).putStringArrayListExtra("Image_files", files)
                .putExtra("filename", files.get(1)).putExtra("index_Image_Files", 1);
        Activity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, start).setup().get();
        ViewPager pager = viewer.findViewById(R.id.awesomepager);
        AppHarness.run(200);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(60, shownWidth(pager));
        // smoothScroll false jumps straight there, so one short looper run is enough to settle the
        // pager.
        pager.setCurrentItem(2, false);
        AppHarness.run(200);
        assertEquals(20, shownWidth(pager));
        pager.setCurrentItem(0, false);
        AppHarness.run(200);
        assertEquals(40, shownWidth(pager));
    }

    @Test
    public void armedChannelButtonsEachOpenCameraSettings() throws Exception
    {
        Activity armed = Robolectric.buildActivity(ArmedActivity.class, new Intent(main, ArmedActivity.class)).setup().get();
        // Every one of the four buttons must open the same settings screen.
        int[] buttons = {R.id.channel_Button1, R.id.channel_Button2, R.id.channel_Button3, R.id.channel_Button4};
        for (int id : buttons)
        {
            armed.findViewById(id).performClick();
            // startNext consumes each click's intent in turn, so every button has to start its own
            // activity.
            assertFalse(AppHarness.startNext(CameraSettingActivity.class).get().isFinishing());
        }
    }

    @Test
    public void playBack2ShowsItsLayoutAndGoesFullScreenInLandscape() throws Exception
    {
        ActivityController<PlayBack2Activity> ctl = Robolectric.buildActivity(PlayBack2Activity.class,
                new Intent(main, PlayBack2Activity.class)).setup();
        PlayBack2Activity play = ctl.get();
        // The content frame holds only the inflated layout.
        assertEquals(1, ((android.view.ViewGroup) play.findViewById(android.R.id.content)).getChildCount());   // its empty layout
        // A requested orientation alone does not change the configuration, so configurationChange
        // delivers landscape by hand.
        play.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Configuration land = new Configuration(play.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        ctl.configurationChange(land);
        assertTrue(fullScreen(play));

        play.onBackPressed();                          // Back first leaves landscape
        assertFalse(play.isFinishing());
        // Back in landscape asks for portrait instead of finishing.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, play.getRequestedOrientation());
        Configuration port = new Configuration(land);
        port.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Fullscreen is cleared only once the portrait configuration actually arrives.
        ctl.configurationChange(port);
        assertFalse(fullScreen(play));
        // With portrait already showing, Back finishes the screen.
        play.onBackPressed();
        assertTrue(play.isFinishing());
    }

    @Test
    public void flagStatusShowsItsLoadingDialogThenACloseButtonAfterTheTimeOut() throws Exception
    {
        new CameraDeviceFlagStatus(main).showDialogProcess(1, 5);
        AppHarness.run(100);
        Dialog d = AppHarness.dialog();
        // The dialog opens with a loading message and no way to close it.
        assertEquals("Loading…", text(d.findViewById(R.id.messageText)));
        assertEquals(View.GONE, d.findViewById(R.id.messageButton).getVisibility());
        // After 3100 ms in all, the time-out has still not fired.
        AppHarness.run(3000);
        assertEquals(View.GONE, d.findViewById(R.id.messageButton).getVisibility());

        // Together with the wait above, this places the time-out between about 3.1 and 8.1 seconds
        // after the dialog opens.
        AppHarness.waitFor("time-out", 5000, () -> d.findViewById(R.id.messageButton).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.message_timeout_dialog), text(d.findViewById(R.id.messageText)));
        // The close button that appears at the time-out dismisses the dialog.
        d.findViewById(R.id.messageButton).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void refusalsBadStaticAddressAndIncompleteRecordingChoices() throws Exception
    {
        // The hub refuses a static address that is not an IPv4 address; the screen says so.
        NetworkModeActivity net = netMode(0);
        ((Spinner) net.findViewById(R.id.spinnerNetMode)).setSelection(1);
        AppHarness.run(200);
        // Only three octets are given, so the hub rejects the request.
        type(net, R.id.editText_ipAddress, "192.168.10");
        type(net, R.id.editText_Mask, "255.255.255.0");
        type(net, R.id.editText_GW, "192.168.10.1");
        shadowOf(net).clickMenuItem(R.id.action_NetMode_setting);
        assertEquals("Setting failed", ShadowToast.getTextOfLatestToast());
        // The refused request left the hub on DHCP with its default address.
        assertEquals("0 192.168.10.21 255.255.255.0 192.168.10.1", network());

        // RecordingSetting: a camera, then a day, then an end at least two hours after the start.
        RecordingSetting rec = recordingSetting();
        // With nothing picked, the camera check fails first.
        rec.findViewById(R.id.btnAdd).performClick();
        assertEquals(rec.getString(R.string.tips_no_select_camera), ShadowToast.getTextOfLatestToast());
        choose(rec, R.id.btnSelectCamera, 1);
        // Delete also validates. With a camera now picked, the missing days are reported next,
        // which shows the checks run in that order.
        rec.findViewById(R.id.btnDelete).performClick();
        assertEquals(rec.getString(R.string.tips_no_select_week), ShadowToast.getTextOfLatestToast());
        choose(rec, R.id.btnSelectWeek, 0);
        ((Spinner) rec.findViewById(R.id.SpinFromTime)).setSelection(3);
        ((Spinner) rec.findViewById(R.id.SpinEndTime)).setSelection(4);
        // End position 4 against start 3, only one step apart, is reported with the same-time
        // message.
        rec.findViewById(R.id.btnAdd).performClick();
        assertEquals(rec.getString(R.string.tips_error_starttime_endtime_same), ShadowToast.getTextOfLatestToast());
        ((Spinner) rec.findViewById(R.id.SpinEndTime)).setSelection(2);
        // End position 2 before start 3 is reported as earlier.
        rec.findViewById(R.id.btnAdd).performClick();
        assertEquals(rec.getString(R.string.tips_error_starttime_endtime_earlier), ShadowToast.getTextOfLatestToast());
        // Every refusal so far leaves the screen open.
        assertFalse(rec.isFinishing());
    }

    // ---- helpers ----

    /** NetworkModeActivity once its query is answered, showing the mode at index expected. */
    private NetworkModeActivity netMode(int expected) throws Exception
    {
        // Built straight from its intent; setup() runs it up to resumed.
        NetworkModeActivity net = Robolectric.buildActivity(NetworkModeActivity.class, new Intent(main, NetworkModeActivity.class)).setup().get();
        Spinner mode = net.findViewById(R.id.spinnerNetMode);
        // The spinner gets its adapter only after the hub's reply has been handled, so a null
        // adapter means the read is still pending.
        AppHarness.waitFor("network mode read", 5000, () -> mode.getAdapter() != null);
        AppHarness.run(200);
        // The mode the screen shows must match the one the caller expects the hub to hold.
        assertEquals(expected, mode.getSelectedItemPosition());
        return net;
    }

    /**
     * Reads the hub's network settings as one string: mode, ip, mask and gateway separated by
     * spaces.
     */
    private static String network() throws Exception
    {
        JSONObject n = HubRegistry.get(AppHarness.HUB_A).settings().snapshot().getJSONObject("network");
        return n.getInt("mode") + " " + n.getString("ip") + " " + n.getString("mask") + " " + n.getString("gateway");
    }

    private Switch nightLight() throws Exception
    {
        Activity a = Robolectric.buildActivity(SetDaylightAcvitity.class, new Intent(main, SetDaylightAcvitity.class)).setup().get();
        // The waiting dialog disappearing is taken as the sign that the hub's reply arrived.
        AppHarness.waitFor("night light read", 5000, () -> !com.mars.cloud.Tools.IsWaitingDialogVisible());
        AppHarness.run(300);
        return a.findViewById(R.id.daylightswitch);
    }

    private static int nightLightOfHub()
    {
        // Gives -1 while the key is absent, so waits for 0 or 1 cannot pass early.
        return HubRegistry.get(AppHarness.HUB_A).settings().snapshot().optInt("nightLight", -1);
    }

    private ScheduleActivity schedule() throws Exception
    {
        ScheduleActivity sch = Robolectric.buildActivity(ScheduleActivity.class, new Intent(main, ScheduleActivity.class)).setup().get();
        // Polls until this field reaches 2, the state the test treats as the schedule having been
        // read back.
        AppHarness.waitFor("schedule read", 5000, () -> sch._DisplayModeStatus == 2);
        AppHarness.run(300);
        return sch;
    }

    private static void pickTime(Activity a, int label, int hour, int minute) throws Exception
    {
        a.findViewById(label).performClick();
        // Clicking the label opens a TimePickerDialog, which is the dialog AppHarness returns.
        TimePickerDialog picker = (TimePickerDialog) AppHarness.dialog();
        picker.updateTime(hour, minute);
        // The positive button delivers the chosen time to the screen's listener.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.run(100);
    }

    /** From the main menu's hub list through EditDeviceActivity's button, as the user goes. */
    private RecordingSetting recordingSetting() throws Exception
    {
        shadowOf(main).clickMenuItem(R.id.menu_item_list_device);
        // peekNextStartedActivity leaves the intent in place, so startNext can still take it.
        AppHarness.waitFor("hub list", 3000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<DeviceListActivity> list = AppHarness.startNext(DeviceListActivity.class);
        ListView rows = list.get().findViewById(R.id.deviceListView);
        // The list loads asynchronously, and Hub A is its only row.
        AppHarness.waitFor("hub row", 3000, () -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        list.pause();                                  // the host pauses the list under the new screen
        Activity edit = AppHarness.startNext(EditDeviceActivity.class).get();
        edit.findViewById(R.id.btnRecordingSetting).performClick();
        // Peeking first lets the extras be checked before the same intent is started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(AppHarness.HUB_A, next.getStringExtra("dev_uid"));
        // -1 is the default, so a missing extra fails the check instead of reading as channel 0.
        assertEquals(0, next.getIntExtra("camera_channel", -1));
        return AppHarness.startNext(RecordingSetting.class).get();
    }

    /** Opens a RecordingSetting choice dialog, ticks the rows and presses its OK. */
    private static void choose(Activity a, int button, int... picks) throws Exception
    {
        a.findViewById(button).performClick();
        AppHarness.run(200);
        Dialog d = AppHarness.dialog();
        ListView l = d.findViewById(R.id.lstSelectCam);
        for (int i : picks)
            l.performItemClick(l.getChildAt(i), i, i);
        // OK copies the ticked rows into the screen's label.
        d.findViewById(R.id.btnSelectCamOk).performClick();
    }

    private static int shownWidth(ViewPager pager)
    {
        // A ViewPager keeps neighbouring pages as children too. The page in view is the one whose
        // left edge equals the pager's scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++)
        {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX())
                return ((BitmapDrawable) ((ImageView) page.findViewById(R.id.imageId)).getDrawable()).getBitmap().getWidth();
        }
        // -1 when no page lines up, which fails any width assertion.
        return -1;
    }

    private static boolean fullScreen(Activity a)
    {
        // True only while the window has FLAG_FULLSCREEN set.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private static void type(Activity a, int id, String s)
    {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(View v)
    {
        return ((TextView) v).getText().toString();
    }
}
