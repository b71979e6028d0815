/*
 * Drives the hub screens end to end under Robolectric: menus are clicked on shadows, each launched
 * activity is built with AppHarness.startNext, and the pausing and resuming a device would do is
 * done by hand through ActivityController. Results are checked in the views, in DatabaseManager's
 * data in memory and in DevInfo.dat as read back by file() and stored(). Saves, connections and
 * hub switches land later, so they are polled with AppHarness.waitFor, and stored() turns a read
 * failure into text so that a poll never throws. Private state, the scanner's camera,
 * MainActivity's switching flag and Robolectric's controller, is read by reflection through
 * field().
 */
package com.ralnorix.aismarthome;

import static com.ralnorix.aismarthome.AppHarness.HUB_A;
import static com.ralnorix.aismarthome.AppHarness.HUB_B;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mars.cloud.Tools;
import com.mars.partial.CameraSet;
import com.mars.partial.DatabaseManager;
import com.mars.partial.DatabaseManagerV1;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import standin.hub.HubRegistry;

/** The stored hubs (DevInfo.dat), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StoredHubsTest
{
    @Before
    public void setUp() throws Exception
    {
        AppHarness.newWorld();
    }

    /** First start: the hint's OK opens AddDeviceActivity; the hub is stored, connected and shown. */
    @Test
    public void addHubFromTheHint() throws Exception
    {
        MainActivity main = AppHarness.start();
        // The hint's positive button launches AddDeviceActivity, which addHub then builds with
        // startNext.
        click(AppHarness.dialog(), DialogInterface.BUTTON_POSITIVE);
        // MainActivity is paused while AddDeviceActivity is in front and is resumed below only
        // once Hub A is stored and connected.
        ctl(main).pause();
        AddDeviceActivity add = addHub(HUB_A, "Hub A", "123456");

        assertTrue(add.isFinishing());
        assertEquals(main.getString(R.string.tips_add_camera_ok), ShadowToast.getTextOfLatestToast());
        // DevInfo.dat is polled rather than read once, since the save can land after OK has
        // returned.
        AppHarness.waitFor("Hub A in DevInfo.dat", 5000, () -> stored().equals("[" + HUB_A + " Hub A 123456]"));
        // The connect status of Hub A's tunnel on channel 0; 2 is the value these tests wait for
        // under the label connected.
        AppHarness.waitFor("Hub A connected", 5000, () -> CameraSet.GetTunnel(HUB_A).GetConnectStatus(0) == 2);
        ctl(main).resume();
        // The long wait covers the cameras coming up after the resume; Hub A gives two cameras in
        // these tests and Hub B gives one.
        AppHarness.waitFor("Hub A's cameras", 15000, () -> LiveFragment._EnableCameraCount == 2);
        AppHarness.waitFor("title", 5000, () -> AppHarness.title(main).equals("Hub A/" + main.getString(R.string.connstus_connected)));
    }

    /** Later: main menu, DeviceListActivity, its Add menu; the second hub is stored and listed. */
    @Test
    public void addHubFromTheDeviceList() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        ActivityController<DeviceListActivity> list = openList(main);
        // The Add item of DeviceListActivity's own menu, clicked on its shadow, launches the
        // AddDeviceActivity that addHub builds.
        shadowOf(list.get()).clickMenuItem(R.id.menu_add_device);
        list.pause();
        AddDeviceActivity add = addHub(HUB_B, "Hub B", "654321");

        assertTrue(add.isFinishing());
        list.resume();
        // Each hub gives two texts, the name with its status and then the UID; Hub B, added but
        // not selected, shows disconnected.
        assertEquals(Arrays.asList("Hub A / " + main.getString(R.string.connstus_connected), HUB_A,
                "Hub B / " + main.getString(R.string.connstus_disconnect), HUB_B), rows(list.get()));
        AppHarness.waitFor("both hubs in DevInfo.dat", 5000,
                () -> stored().equals("[" + HUB_A + " Hub A 123456, " + HUB_B + " Hub B 654321]"));
    }

    /** Refusals to add a hub, each with the code's own message; nothing is stored. */
    @Test
    public void addHubRefusesBadFields() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        shadowOf(openList(main).get()).clickMenuItem(R.id.menu_add_device);
        AddDeviceActivity add = AppHarness.startNext(AddDeviceActivity.class).get();

        // This UID has 19 characters, where the hub UIDs built in these tests have 20, and it is
        // refused with an alert, which OK closes before the next try.
        type(add, "RLNXHUB000000000002", "Hub B", "654321");
        assertEquals(main.getString(R.string.tips_dev_uid_character), alertMessage());
        click(AppHarness.dialog(), DialogInterface.BUTTON_POSITIVE);
        // An empty name is refused with a toast rather than an alert.
        type(add, HUB_B, "", "654321");
        assertEquals(main.getString(R.string.tips_all_field_can_not_empty), ShadowToast.getTextOfLatestToast());
        // The toast is reset so that the next assertion cannot pass on the toast that is already
        // there.
        ShadowToast.reset();
        // A code of two spaces is refused like an empty one, so input made only of spaces counts
        // as empty.
        type(add, HUB_B, "Hub B", "  ");
        assertEquals(main.getString(R.string.tips_all_field_can_not_empty), ShadowToast.getTextOfLatestToast());
        // Hub A's UID is already stored, so only the duplicate check can refuse this one, again
        // with an alert.
        type(add, HUB_A, "Hub A again", "123456");
        assertEquals(main.getString(R.string.tips_add_camera_duplicated), alertMessage());

        // After the four refusals the activity stays open, and both the count in memory and
        // DevInfo.dat still hold Hub A alone.
        assertFalse(add.isFinishing());
        assertEquals(1, DatabaseManager.DataCount());
        assertEquals("[" + HUB_A + " Hub A 123456]", stored());
    }

    /** The scanner decodes the QR code in a camera frame; AddDeviceActivity takes the UID. */
    @Test
    public void scanHubQrCode() throws Exception
    {
        MainActivity main = AppHarness.start();
        click(AppHarness.dialog(), DialogInterface.BUTTON_POSITIVE);
        AddDeviceActivity add = AppHarness.startNext(AddDeviceActivity.class).get();
        // The camera permission is granted first, so pressing Scan leads straight on to
        // QRCodeScanActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add.findViewById(R.id.btnScan).performClick();
        QRCodeScanActivity scan = AppHarness.startNext(QRCodeScanActivity.class).get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.qrcodePreview)).getFakeSurfaceHolder();
        // surfaceCreated is sent by hand to each callback the scanner registered, and the camera
        // read next from mCamera is taken after it.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        Camera camera = (Camera) field(scan, QRCodeScanActivity.class, "mCamera");
        // Frames are built at the camera's own preview size, so the buffer length matches what the
        // scanner decodes.
        Camera.Size size = camera.getParameters().getPreviewSize();

        shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));     // no code in view yet
        assertFalse(scan.isFinishing());
        // A frame holding Hub B's QR code ends the scan: the activity finishes and releases its
        // camera.
        shadowOf(camera).invokePreviewCallback(frame(HUB_B, size.width, size.height));
        assertTrue(scan.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
        // receiveResult hands the scanner's result code to AddDeviceActivity, matched by the
        // intent that started the scanner; no data intent is passed, yet the UID must reach
        // edtUID.
        shadowOf(add).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), null);

        assertEquals(HUB_B, ((EditText) add.findViewById(R.id.edtUID)).getText().toString());
    }

    /** The list shows each stored hub with its status; Select makes Hub B the current hub. */
    @Test
    public void listAndSwitchHubs() throws Exception
    {
        // Both hubs are written as an earlier run's data before the app starts, with Hub A
        // selected.
        storeHubAAndB();
        MainActivity main = AppHarness.start();
        AppHarness.waitFor("Hub A connected", 15000, () -> LiveFragment._EnableCameraCount == 2);
        ActivityController<DeviceListActivity> list = openList(main);
        String connected = main.getString(R.string.connstus_connected);
        assertEquals(Arrays.asList("Hub A / " + connected, HUB_A, "Hub B / " + main.getString(R.string.connstus_disconnect), HUB_B),
                rows(list.get()));
        // Hub A is current, so its button reads Selected and is disabled, while Hub B's reads
        // Select.
        Button selectA = row(list.get(), 0).findViewById(R.id.connectButton);
        Button selectB = row(list.get(), 1).findViewById(R.id.connectButton);
        assertEquals(main.getString(R.string.txtSelected), selectA.getText().toString());
        assertFalse(selectA.isEnabled());
        assertEquals(main.getString(R.string.txtSelect), selectB.getText().toString());

        // Selecting Hub B finishes the list at once; the switch, its single camera and the saved
        // selection come later and are polled.
        selectB.performClick();
        assertTrue(list.get().isFinishing());
        AppHarness.waitFor("Hub B is current", 15000, () -> AppHarness.title(main).equals("Hub B/" + connected));
        AppHarness.waitFor("Hub B's camera", 15000, () -> LiveFragment._EnableCameraCount == 1);
        assertEquals(HUB_B, MainActivity._Device.UID);
        // Both the current device in memory and DevInfo.dat's system section now name Hub B.
        assertEquals(HUB_B, file().getJSONObject("system").getString("_PrevSelectedDevice"));
    }

    /** A new name and security code are stored; the hub connects with the code; list and title show the name. */
    @Test
    public void editHubNameAndCode() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        // The hub now requires 246810, so the connected title and status checked at the end hold
        // only if the edited code reaches the connection.
        HubRegistry.get(HUB_A).setSecurityCode("246810");    // the hub's code was changed
        ActivityController<DeviceListActivity> list = openList(main);
        row(list.get(), 0).performClick();
        list.pause();
        EditDeviceActivity edit = AppHarness.startNext(EditDeviceActivity.class).get();
        assertEquals("Hub A", ((EditText) edit.findViewById(R.id.edtNickName)).getText().toString());
        ((EditText) edit.findViewById(R.id.edtNickName)).setText("Front door");
        EditText code = edit.findViewById(R.id.edtSecurityCode);
        // The code field is focused before typing, as a user tapping it would; the next test
        // covers a focused field left empty.
        code.requestFocus();
        code.setText("246810");
        edit.findViewById(R.id.btnOK).performClick();

        assertTrue(edit.isFinishing());
        assertEquals(main.getString(R.string.tips_edit_camera_ok), ShadowToast.getTextOfLatestToast());
        String connected = main.getString(R.string.connstus_connected);
        // The list is resumed before polling so that its first row can show the new name.
        list.resume();
        AppHarness.waitFor("Hub A stored with its new name and code", 5000,
                () -> stored().equals("[" + HUB_A + " Front door 246810]"));
        AppHarness.waitFor("list row", 15000, () -> rows(list.get()).get(0).equals("Front door / " + connected));
        AppHarness.waitFor("title", 10000, () -> AppHarness.title(main).equals("Front door/" + connected));
        // Status 2, the value waited on as connected in these tests, shows the hub took the new
        // code.
        assertEquals(2, CameraSet.GetTunnel(HUB_A).GetConnectStatus(0));
    }

    /** OK with the code field focused but left empty keeps the stored code and the hub's connection. */
    @Test
    public void editWithTheCodeFieldLeftEmptyKeepsTheCode() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        row(openList(main).get(), 0).performClick();
        EditDeviceActivity edit = AppHarness.startNext(EditDeviceActivity.class).get();
        ((EditText) edit.findViewById(R.id.edtNickName)).setText("Front door");
        EditText code = edit.findViewById(R.id.edtSecurityCode);
        code.requestFocus();
        // The field opens empty rather than showing the stored code.
        assertEquals("", code.getText().toString());
        edit.findViewById(R.id.btnOK).performClick();

        // The connection is checked at once after OK, before any wait, so an empty code field must
        // not drop it.
        assertEquals(2, CameraSet.GetTunnel(HUB_A).GetConnectStatus(0));
        // The prefix wait lets the save finish; the full string then shows the code is still
        // 123456.
        AppHarness.waitFor("the new name stored", 5000, () -> stored().startsWith("[" + HUB_A + " Front door"));
        assertEquals("[" + HUB_A + " Front door 123456]", stored());
    }

    /**
     * With five hubs stored the library has clients for four; switching to the fifth, which
     * gets none, leaves later switches working.
     */
    @Test
    public void switchingToAHubWithoutAClientLeavesLaterSwitchesWorking() throws Exception
    {
        AppHarness.storeHub(HUB_A, "Hub A", "123456");
        AppHarness.storeHub(HUB_B, "Hub B", "654321");
        for (int i = 3; i <= 5; i++)
            AppHarness.storeHub("RLNXHUB000000000000" + i, "Hub " + i, "123456");    // not on this network
        MainActivity main = AppHarness.start();
        AppHarness.waitFor("Hub A connected", 15000, () -> LiveFragment._EnableCameraCount == 2);
        String offline = main.getString(R.string.txtCameraOffline);
        // Rows follow storage order, Hub A at 0, Hub B at 1 and Hub i at i - 1, so i = 3, 4 and 5
        // select rows 2, 3 and 4 and wait for each offline title.
        for (int i = 3; i <= 5; i++)                                // Hub A and these three take the four clients
            switchTo(main, i - 1, "Hub " + i + "/" + offline);
        // Hub B comes after the four clients are taken, so its switch is awaited through the saved
        // selection and the switching flag alone, with no title expected.
        select(main, 1);                                            // Hub B: no client left
        AppHarness.waitFor("Hub B's switch ended", 5000, () -> HUB_B.equals(DatabaseManager._SystemInfo._PrevSelectedDevice)
                && !isSettingDevice());
        // Switching on to Hub 3 and seeing its title and UID shows that the switch without a
        // client left later switches working.
        switchTo(main, 2, "Hub 3/" + offline);
        assertEquals("RLNXHUB0000000000003", MainActivity._Device.UID);
    }

    /**
     * Remove on the edit page of the current, first-stored hub; it is gone from the list and
     * from DevInfo.dat, and the app goes on with the hub still stored, selected and connected.
     */
    @Test
    public void removeHub() throws Exception
    {
        storeHubAAndB();
        MainActivity main = AppHarness.start();
        AppHarness.waitFor("Hub A connected", 15000, () -> LiveFragment._EnableCameraCount == 2);
        ActivityController<DeviceListActivity> list = openList(main);
        // MainActivity is paused while the list and the edit page are in front and resumed once
        // Back leaves the list, the order a device would give.
        ctl(main).pause();
        row(list.get(), 0).performClick();
        list.pause();
        EditDeviceActivity edit = AppHarness.startNext(EditDeviceActivity.class).get();
        assertEquals(HUB_A, ((EditText) edit.findViewById(R.id.edtUID)).getText().toString());
        edit.findViewById(R.id.btnRemove).performClick();

        assertTrue(edit.isFinishing());
        assertEquals(main.getString(R.string.tips_remove_camera_ok), ShadowToast.getTextOfLatestToast());
        list.resume();
        // With Hub A gone, Hub B is the only hub, so its UID is the second text of the only row.
        assertEquals(HUB_B, rows(list.get()).get(1));
        list.get().onBackPressed();                                   // back on the main screen
        list.pause();
        ctl(main).resume();
        String connected = main.getString(R.string.connstus_connected);
        // The removed hub was current, so the title, the camera count of one and the saved
        // selection all move to Hub B.
        AppHarness.waitFor("Hub B current", 15000, () -> AppHarness.title(main).equals("Hub B/" + connected));
        AppHarness.waitFor("Hub B's camera", 15000, () -> LiveFragment._EnableCameraCount == 1);
        assertEquals(Arrays.asList("Hub B / " + connected, HUB_B), rows(openList(main).get()));
        AppHarness.waitFor("Hub A gone from DevInfo.dat", 5000, () -> stored().equals("[" + HUB_B + " Hub B 654321]"));
        assertEquals(HUB_B, file().getJSONObject("system").getString("_PrevSelectedDevice"));
    }

    /** Removing the only, current hub empties the list and DevInfo.dat; the title says "No device". */
    @Test
    public void removeTheOnlyHub() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        ActivityController<DeviceListActivity> list = openList(main);
        row(list.get(), 0).performClick();
        list.pause();
        AppHarness.startNext(EditDeviceActivity.class).get().findViewById(R.id.btnRemove).performClick();

        assertEquals(main.getString(R.string.tips_remove_camera_ok), ShadowToast.getTextOfLatestToast());
        list.resume();
        // With no hub left the list has no rows at all.
        assertEquals(Arrays.asList(), rows(list.get()));
        list.get().onBackPressed();
        // Back returns to the main screen, whose title becomes the no_device string once no hub is
        // left.
        AppHarness.waitFor("title", 10000, () -> AppHarness.title(main).equals(main.getString(R.string.no_device)));
        AppHarness.waitFor("DevInfo.dat empty", 5000, () -> stored().equals("[]"));
    }

    /** About shows the versions; ten taps toggle debug mode, which a restart keeps. */
    @Test
    public void aboutDialogAndDebugMode() throws Exception
    {
        MainActivity main = AppHarness.start();
        // The add-a-hub hint is closed with its negative button so that the About dialog can open.
        click(AppHarness.dialog(), DialogInterface.BUTTON_NEGATIVE);
        Dialog about = about(main);
        assertEquals("1.0", AppHarness.text(about, R.id.txtVersion));
        assertEquals(com.tutk.IOTC.IOTCAPIs.GetVersion(), AppHarness.text(about, R.id.txtIOTCAPIs));
        assertEquals(com.tutk.IOTC.AVAPIs.GetVersion(), AppHarness.text(about, R.id.txtAVAPIs));
        // Nine taps leave debug mode off; the tenth turns it on and shows the toast.
        tap(about, 9);
        assertFalse(DatabaseManager._SystemInfo._IsDebuggerMode);
        tap(about, 1);
        assertEquals("Debug mode ENABLE !!!", ShadowToast.getTextOfLatestToast());

        // newProcess followed by start shows the flag read back from storage; ten more taps turn
        // it off, and DevInfo.dat's system section then records false.
        AppHarness.newProcess();
        main = AppHarness.start();
        assertTrue(DatabaseManager._SystemInfo._IsDebuggerMode);
        click(AppHarness.dialog(), DialogInterface.BUTTON_NEGATIVE);
        tap(about(main), 10);
        assertEquals("Debug mode DISABLE !!!", ShadowToast.getTextOfLatestToast());
        assertFalse(file().getJSONObject("system").getBoolean("_IsDebuggerMode"));
    }

    /**
     * With no DevInfo.dat the older SQLite store is imported and saved; the hubs and the
     * selected hub come back after a restart, without a second import.
     */
    @Test
    public void hubsAndSelectionSurviveRestart() throws Exception
    {
        // Rows go into the older SQLite store before the app starts, so no DevInfo.dat exists yet
        // and the start imports them.
        SQLiteDatabase old = new DatabaseManagerV1(RuntimeEnvironment.getApplication()).getWritableDatabase();
        oldRow(old, HUB_A, "Hub A", "123456");
        oldRow(old, HUB_B, "Hub B", "654321");
        MainActivity main = AppHarness.start();
        // Both imported hubs are in memory as soon as the start returns, while DevInfo.dat follows
        // later and is polled.
        assertEquals(2, DatabaseManager.DataCount());
        AppHarness.waitFor("import saved", 5000,
                () -> stored().equals("[" + HUB_A + " Hub A 123456, " + HUB_B + " Hub B 654321]"));
        AppHarness.waitFor("the first imported hub current", 15000,                // none selected yet: the first is taken
                () -> AppHarness.title(main).equals("Hub A/" + main.getString(R.string.connstus_connected)));
        row(openList(main).get(), 1).findViewById(R.id.connectButton).performClick();
        AppHarness.waitFor("Hub B selected", 15000, () -> LiveFragment._EnableCameraCount == 1);
        // Hub C enters the old store after the import; its absence from the list after the restart
        // shows that no second import ran.
        oldRow(old, "RLNXHUB0000000000003", "Hub C", "111111");

        AppHarness.newProcess();
        MainActivity again = AppHarness.start();
        String connected = again.getString(R.string.connstus_connected);
        // After the restart the saved selection, Hub B, is current again instead of the first
        // stored hub.
        AppHarness.waitFor("Hub B current after the restart", 15000, () -> AppHarness.title(again).equals("Hub B/" + connected));
        assertEquals(Arrays.asList("Hub A / " + again.getString(R.string.connstus_disconnect), HUB_A, "Hub B / " + connected, HUB_B),
                rows(openList(again).get()));
    }

    // ---- helpers ----

    /** Hub A and Hub B stored, Hub A selected, as if from an earlier run. */
    private static void storeHubAAndB() throws Exception
    {
        AppHarness.storeHub(HUB_A, "Hub A", "123456");
        AppHarness.storeHub(HUB_B, "Hub B", "654321");
        // The selection is set on the data just loaded from DevInfo.dat and saved back to the same
        // path.
        DatabaseManager.LoadData(devInfo().getPath());
        DatabaseManager._SystemInfo._PrevSelectedDevice = HUB_A;
        DatabaseManager.SaveData(devInfo().getPath());
        // newProcess makes the next AppHarness.start read this file as a fresh run would.
        AppHarness.newProcess();
    }

    /** Selects the hub of that row in the list, which the host then ends as it finishes. */
    private static void select(MainActivity main, int row) throws Exception
    {
        ActivityController<DeviceListActivity> list = openList(main);
        row(list.get(), row).findViewById(R.id.connectButton).performClick();
        // The list's controller is taken through pause, stop and destroy so that no list activity
        // remains before the next switch opens a new one.
        list.pause().stop().destroy();
    }

    /** Selects the hub of that row and waits until the switch has ended with that title. */
    private static void switchTo(MainActivity main, int row, String title) throws Exception
    {
        select(main, row);
        // The wait also needs the waiting dialog gone, so a title that appears before the switch
        // ends does not end it early.
        AppHarness.waitFor(title, 15000, () -> AppHarness.title(main).equals(title) && !Tools.IsWaitingDialogVisible());
    }

    private static boolean isSettingDevice()
    {
        try
        {
            // _IsSettingDevice is static, so it is read with a null instance; any reflection
            // failure becomes an AssertionError, which needs no throws clause inside a wait
            // condition.
            return (Boolean) field(null, MainActivity.class, "_IsSettingDevice");
        }
        catch (Exception ex)
        {
            throw new AssertionError(ex);
        }
    }

    private static void oldRow(SQLiteDatabase db, String uid, String name, String code)
    {
        // Fills the older store's device table, with the view account admin and channel and
        // interval fixed for every row, so that only UID, name and code differ.
        db.execSQL("INSERT INTO device(dev_uid, dev_nickname, view_acc, view_pwd, channel, tpns_interval) VALUES(?,?,?,?,?,?)",
                new Object[]{uid, name, "admin", code, 0, 2});
    }

    private static File devInfo()
    {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "DevInfo.dat");
    }

    private static JSONObject file() throws Exception
    {
        // Reads DevInfo.dat whole; a missing file or text that is not JSON throws here.
        return new JSONObject(new String(Files.readAllBytes(devInfo().toPath())));
    }

    /** DevInfo.dat's hubs as "[UID name code, ...]". */
    private static String stored()
    {
        List<String> hubs = new ArrayList<>();
        try
        {
            JSONArray a = file().getJSONArray("devices");
            for (int i = 0; i < a.length(); i++)
            {
                JSONObject d = a.getJSONObject(i);
                // Each hub gives its UID, NickName and View_Password joined by spaces, so a single
                // stored hub reads as "[<UID> Hub A 123456]" once the list is printed.
                hubs.add(d.getString("UID") + " " + d.getString("NickName") + " " + d.getString("View_Password"));
            }
        }
        catch (Exception ex)
        {
            // A failure, such as a read before the first save, becomes an entry, so the result
            // simply fails to match and a waiting condition keeps polling.
            hubs.add(ex.toString());
        }
        return hubs.toString();
    }

    /** Starts AddDeviceActivity as the host, types the fields and presses OK. */
    private static AddDeviceActivity addHub(String uid, String name, String code) throws Exception
    {
        AddDeviceActivity add = AppHarness.startNext(AddDeviceActivity.class).get();
        type(add, uid, name, code);
        return add;
    }

    private static void type(AddDeviceActivity add, String uid, String name, String code) throws Exception
    {
        ((EditText) add.findViewById(R.id.edtUID)).setText(uid);
        ((EditText) add.findViewById(R.id.edtNickName)).setText(name);
        ((EditText) add.findViewById(R.id.edtSecurityCode)).setText(code);
        add.findViewById(R.id.btnOK).performClick();
        // A short run follows OK so that its alert, toast or finishing is in place before the
        // caller checks it.
        AppHarness.run(200);
    }

    /** Main menu, device list. */
    private static ActivityController<DeviceListActivity> openList(MainActivity main) throws Exception
    {
        shadowOf(main).clickMenuItem(R.id.menu_item_list_device);
        AppHarness.run(300);
        // The menu item launches DeviceListActivity; startNext builds that launched activity and
        // returns its controller.
        return AppHarness.startNext(DeviceListActivity.class);
    }

    private static View row(DeviceListActivity list, int i)
    {
        ListView lv = list.findViewById(R.id.deviceListView);
        // Each row is built fresh from the adapter with no view to reuse, so it exists whether or
        // not the ListView has laid out its children.
        return lv.getAdapter().getView(i, null, lv);
    }

    /** Each row's name/status line and UID. */
    private static List<String> rows(DeviceListActivity list)
    {
        List<String> texts = new ArrayList<>();
        // The loop runs over the adapter's item count, so an empty list gives an empty list of
        // texts.
        for (int i = 0; i < ((ListView) list.findViewById(R.id.deviceListView)).getCount(); i++)
        {
            texts.add(AppHarness.text(row(list, i), R.id.deviceName));
            texts.add(AppHarness.text(row(list, i), R.id.deviceUid));
        }
        return texts;
    }

    private static Dialog about(MainActivity main) throws Exception
    {
        // The home item of MainActivity's action bar opens the About dialog; the check fails if
        // any other dialog is the one showing.
        shadowOf(main).clickMenuItem(android.R.id.home);
        AppHarness.run(100);
        Dialog d = AppHarness.dialog();
        assertTrue(d instanceof AboutDialog);
        return d;
    }

    private static void tap(Dialog about, int times)
    {
        // Each tap is one click on the version text.
        for (int i = 0; i < times; i++) about.findViewById(R.id.txtVersion).performClick();
    }

    private static String alertMessage() throws Exception
    {
        // A short run lets the alert show before its message view is read.
        AppHarness.run(100);
        return AppHarness.text(AppHarness.dialog(), android.R.id.message);
    }

    private static void click(Dialog d, int which) throws Exception
    {
        (d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which)).performClick();
        AppHarness.run(100);
    }

    /** The controller that built the activity: the host's handle to pause and resume it. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> ctl(T activity) throws Exception
    {
        // Robolectric's ShadowActivity keeps the ActivityController that built the activity in its
        // private controller field, which is read here by reflection.
        return (ActivityController<T>) field(shadowOf(activity), ShadowActivity.class, "controller");
    }

    private static Object field(Object o, Class<?> type, String name) throws Exception
    {
        // getDeclaredField finds only fields that the given type declares itself, so the declaring
        // class is passed in; a null o reads a static field.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** An NV21 camera frame: white, with the QR code of text (none when null) in its middle. */
    private static byte[] frame(String text, int width, int height) throws Exception
    {
        // NV21 is a full luma plane followed by interleaved chroma at half the rows and half the
        // columns, width * height * 3 / 2 bytes in all; 640 x 480 gives 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Luma 255 makes every pixel white; the chroma bytes from width * height on are set to
        // 128, which carries no colour.
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        // With no text, the plain white frame gives the scanner no code to find.
        if (text == null) return nv21;
        // The code fills a centred square three quarters of the shorter side; for 640 x 480 this
        // gives side 360, x0 140 and y0 60.
        int side = Math.min(width, height) * 3 / 4, x0 = (width - side) / 2, y0 = (height - side) / 2;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if (m.get(x, y)) nv21[(y0 + y) * width + x0 + x] = 0;
        return nv21;
    }
}
