package com.ralnorix.aismarthome;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mars.cloud.P2PTunnel;
import com.mars.cloud.Tools;
import com.mars.partial.CameraSet;
import com.mars.partial.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.hub.Hub;
import standin.hub.HubRegistry;

/** The hub link from the app's start: LAN search, connection status, pairing, hub information, security code. */
@RunWith(RobolectricTestRunner.class)
public class HubLinkTest
{
    @Before
    public void setUp() throws Exception
    {
        AppHarness.newWorld();
    }

    /** Search lists the hub stand-ins of this machine; a tap fills the UID. */
    @Test
    public void searchListsHubsAndTapFillsUid() throws Exception
    {
        AppHarness.start();
        AppHarness.ok(AppHarness.dialog());                        // the add-a-hub hint
        AddDeviceActivity add = AppHarness.startNext(AddDeviceActivity.class).get();
        add.findViewById(R.id.btnSearch).performClick();
        ListView list = AppHarness.dialog().findViewById(R.id.lstSearchResult);
        AppHarness.waitFor("search results", 5000, () -> list.getAdapter().getCount() == 2);
        assertEquals(AppHarness.HUB_A, row(list, 0, R.id.uid));
        assertEquals("127.0.0.1", row(list, 1, R.id.ip));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(AppHarness.HUB_B, AppHarness.text(add, R.id.edtUID));
        assertFalse(AppHarness.dialog() != null && AppHarness.dialog().findViewById(R.id.lstSearchResult) != null);
    }

    /** Refresh pressed while the first search still runs; when both have ended each hub is listed once. */
    @Test
    public void refreshDuringASearchListsEachHubOnce() throws Exception
    {
        AppHarness.start();
        AppHarness.ok(AppHarness.dialog());                        // the add-a-hub hint
        AddDeviceActivity add = AppHarness.startNext(AddDeviceActivity.class).get();
        add.findViewById(R.id.btnSearch).performClick();
        Dialog search = AppHarness.dialog();
        search.findViewById(R.id.btnRefresh).performClick();
        AppHarness.waitFor("both searches ended", 5000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().endsWith(".DoSearchCamera")));
        AppHarness.run(200);                                        // their results reach the list on the UI thread
        ListView list = search.findViewById(R.id.lstSearchResult);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(AppHarness.HUB_B, row(list, 1, R.id.uid));
    }

    /** A wrong stored code brings the prompt, the right code connects; Reconnect opens a new connection. */
    @Test
    public void wrongCodePromptsThenReconnectWorks() throws Exception
    {
        AppHarness.storeHub(AppHarness.HUB_A, "Hub A", "111111");
        MainActivity main = AppHarness.start();
        AppHarness.waitFor("wrong-password prompt", 15000, () -> AppHarness.title(main).equals("Hub A/Wrong password")
                && AppHarness.dialog() != null && AppHarness.dialog().findViewById(R.id.ResetPassword) != null);
        Dialog prompt = AppHarness.dialog();
        ((EditText) prompt.findViewById(R.id.ResetPassword)).setText("123456");
        prompt.findViewById(R.id.btnOK).performClick();
        // The tiles are not awaited here: OK's InitCameraList returns at once when the new code's
        // login (started on another thread) is already under way; Reconnect below loads them.
        AppHarness.waitFor("Hub A connected", 15000, () -> AppHarness.title(main).equals("Hub A/Connected")
                && !Tools.IsWaitingDialogVisible());
        assertEquals("123456", DatabaseManager.Get(AppHarness.HUB_A, 0).View_Password);

        P2PTunnel before = CameraSet.GetTunnel(AppHarness.HUB_A);
        main.findViewById(R.id.btnReconnect).performClick();
        AppHarness.waitFor("reconnected", 15000, () -> CameraSet.GetTunnel(AppHarness.HUB_A) != before
                && AppHarness.title(main).equals("Hub A/Connected") && tiles() == 2);
        assertFalse(before.IsAlive());
        assertEquals(1, hub(AppHarness.HUB_A).sessionCount());
    }

    /** The title names the hub's state when it is not on the network or has no free session. */
    @Test
    public void titleShowsOfflineAndFullHub() throws Exception
    {
        AppHarness.storeHub("RLNXHUB0000000000009", "Gone", "123456");
        MainActivity main = AppHarness.start();
        AppHarness.waitFor("offline", 15000, () -> AppHarness.title(main).equals("Gone/" + main.getString(R.string.txtCameraOffline)));

        assertTrue(new java.io.File(MainActivity._DeviceInfoFile).delete());   // a new phone
        AppHarness.newWorld();
        Hub a = hub(AppHarness.HUB_A);
        for (int i = 0; i < 4; i++)
            a.connect("admin", "123456", null);                    // other phones hold every session
        AppHarness.storeHub(AppHarness.HUB_A, "Hub A", "123456");
        MainActivity again = AppHarness.start();
        AppHarness.waitFor("max sessions", 15000,
                () -> AppHarness.title(again).equals("Hub A/" + again.getString(R.string.connection_maxsession)));
    }

    /** The Live tab's Add button pairs the first free slot and its tile appears. */
    @Test
    public void addCameraPairsFreeSlot() throws Exception
    {
        AppHarness.storeHub(AppHarness.HUB_B, "Hub B", "654321");
        MainActivity main = AppHarness.start();
        View add = main.findViewById(R.id.btnAdd);
        AppHarness.waitFor("Hub B with its camera", 15000, () -> tiles() == 1 && add.getVisibility() == View.VISIBLE);
        add.performClick();
        AppHarness.run(100);
        assertTrue(((TextView) AppHarness.dialog().findViewById(android.R.id.message)).getText().toString().endsWith(" 2 ?"));
        AppHarness.ok(AppHarness.dialog());
        AppHarness.waitFor("new tile", 20000, () -> tiles() == 2);
        assertEquals(main.getString(R.string.txtPairingSuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(hub(AppHarness.HUB_B).isPaired(1));
    }

    /** DeletePairActivity unpairs a camera; its row and its tile go. */
    @Test
    public void deletePairUnpairsCamera() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        DeletePairActivity del = CameraSettingsTest.open(main, R.id.deletePairText, DeletePairActivity.class);
        assertEquals(View.VISIBLE, del.findViewById(R.id.deletePair_C2_RL).getVisibility());
        assertEquals(View.GONE, del.findViewById(R.id.deletePair_C3_RL).getVisibility());
        del.findViewById(R.id.deletePair_C2_Text).performClick();
        AppHarness.ok(AppHarness.dialog());
        CameraSettingsTest.settle();
        assertEquals(main.getString(R.string.txtRemoveCameraSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, del.findViewById(R.id.deletePair_C2_RL).getVisibility());
        assertFalse(hub(AppHarness.HUB_A).isPaired(1));
        del.finish();
        MainActivity._TabHost.setCurrentTab(0);
        AppHarness.waitFor("one tile", 5000, () -> tiles() == 1);
    }

    /** DeletePairActivity with no hub: the screen's query and a confirmed removal close their waiting dialog; the rows stay. */
    @Test
    public void deletePairWithoutAHubClosesItsWaitingDialog() throws Exception
    {
        MainActivity main = AppHarness.start();
        DeletePairActivity del = CameraSettingsTest.open(main, R.id.deletePairText, DeletePairActivity.class);   // settles: the waiting dialog closes
        del.findViewById(R.id.deletePair_C1_Text).performClick();
        AppHarness.ok(AppHarness.dialog());
        CameraSettingsTest.settle();
        assertFalse(Tools.IsWaitingDialogVisible());
        assertEquals(View.VISIBLE, del.findViewById(R.id.deletePair_C1_RL).getVisibility());
    }

    /** A hub whose slot 0 is free is still a connected hub: Reconnect ends connected with the Add button. */
    @Test
    public void hubWithoutCameraStaysConnected() throws Exception
    {
        AppHarness.storeHub(AppHarness.HUB_B, "Hub B", "654321");
        MainActivity main = AppHarness.start();
        AppHarness.waitFor("Hub B with its camera", 15000, () -> tiles() == 1);
        DeletePairActivity del = CameraSettingsTest.open(main, R.id.deletePairText, DeletePairActivity.class);
        del.findViewById(R.id.deletePair_C1_Button).performClick();
        AppHarness.ok(AppHarness.dialog());
        CameraSettingsTest.settle();
        del.finish();
        MainActivity._TabHost.setCurrentTab(0);
        AppHarness.run(300);
        main.findViewById(R.id.btnReconnect).performClick();
        AppHarness.waitFor("reconnected without cameras", 15000, () -> AppHarness.title(main).equals("Hub B/Connected")
                && !settingDevice() && main.findViewById(R.id.btnAdd).getVisibility() == View.VISIBLE);
        assertEquals(0, tiles());
        assertNotEquals(main.getString(R.string.connstus_connection_failed), ShadowToast.getTextOfLatestToast());
    }

    /** ViewDeviceInfoActivity shows the hub's UID, versions, network and storage. */
    @Test
    public void deviceInfoShowsHubState() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        ViewDeviceInfoActivity info = CameraSettingsTest.open(main, R.id.deviceInfoText, ViewDeviceInfoActivity.class);
        AppHarness.waitFor("hub information", 5000, () -> AppHarness.text(info, R.id.txtDeviceUID).equals(AppHarness.HUB_A));
        assertEquals("HUB-RX-201015", AppHarness.text(info, R.id.txtDeviceModel));
        assertEquals("CAM-TX-201001", AppHarness.text(info, R.id.txtCamVserion1));
        assertEquals("CAM-TX-200915", AppHarness.text(info, R.id.txtCamVserion2));
        assertEquals("", AppHarness.text(info, R.id.txtCamVserion3));
        assertEquals("DHCP", AppHarness.text(info, R.id.txtNetMode));
        assertEquals("192.168.10.21", AppHarness.text(info, R.id.txtIpAddress));
        assertEquals("255.255.255.0", AppHarness.text(info, R.id.txtNetMask));
        assertEquals("192.168.10.1", AppHarness.text(info, R.id.txtGatewayAddress));
        assertEquals("02:52:4C:4E:58:01", AppHarness.text(info, R.id.txtMACAddress));
        assertEquals("SD Card", AppHarness.text(info, R.id.txtStorageType));
        assertEquals("26.00 GB", AppHarness.text(info, R.id.txtST_Free));
        assertEquals("29.72 GB", AppHarness.text(info, R.id.txtST_Total));
    }

    /** The code changed from Settings reaches the hub and the store, and the app reconnects with it. */
    @Test
    public void changeCodeFromSettings() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        MainActivity._TabHost.setCurrentTab(3);
        AppHarness.run(300);
        main.findViewById(R.id.passwordText).performClick();
        AppHarness.run(100);
        enterCodes(AppHarness.dialog(), "123456", "abc987", "abc987");
        assertEquals(main.getString(R.string.tips_setting_success), ShadowToast.getTextOfLatestToast());
        reconnectedWith(main, "abc987");
    }

    /** Play with the unsafe stored code 000000 forces a new code, and the app reconnects with it. */
    @Test
    public void unsafeCodeIsReplacedBeforePlay() throws Exception
    {
        hub(AppHarness.HUB_A).setSecurityCode("000000");
        AppHarness.storeHub(AppHarness.HUB_A, "Hub A", "000000");
        MainActivity main = AppHarness.start();
        AppHarness.waitFor("Hub A connected", 15000, () -> AppHarness.title(main).equals("Hub A/Connected") && tiles() == 2);
        LiveFragment._CameraListView.getChildAt(0).findViewById(R.id.playButton1).performClick();
        AppHarness.run(100);
        AppHarness.dialog().findViewById(R.id.btnOK).performClick();          // "modify unsafe password"
        AppHarness.run(100);
        enterCodes(AppHarness.dialog(), "000000", "s4fe12", "s4fe12");
        reconnectedWith(main, "s4fe12");
    }

    /** CheckPasswordValid refuses each bad entry with its own message; the hub keeps its code. */
    @Test
    public void badNewCodesAreRefused() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        MainActivity._TabHost.setCurrentTab(3);
        AppHarness.run(300);
        main.findViewById(R.id.passwordText).performClick();
        AppHarness.run(100);
        Dialog d = AppHarness.dialog();
        String[][] cases = {
                {"123456", "", "", "tips_all_field_can_not_empty"},
                {"654321", "abc987", "abc987", "tips_old_password_is_wrong"},
                {"123456", "abc987", "abc988", "tips_new_passwords_do_not_match"},
                {"123456", "ab 987", "ab 987", "tips_passwords_can_space"},
                {"123456", "abcdefghijklmnop", "abcdefghijklmnop", "tips_passwords_can_greater"},
                {"123456", "000000", "000000", "tips_passwords_can_not_general_rule"}};
        for (String[] c : cases)
        {
            enterCodes(d, c[0], c[1], c[2]);
            int id = main.getResources().getIdentifier(c[3], "string", main.getPackageName());
            assertEquals(c[3], main.getString(id), ShadowToast.getTextOfLatestToast());
            assertTrue(d.isShowing());
        }
        assertEquals("123456", hub(AppHarness.HUB_A).securityCode());
        assertEquals("123456", DatabaseManager.Get(AppHarness.HUB_A, 0).View_Password);
    }

    // ---- helpers ----

    private static Hub hub(String uid)
    {
        return HubRegistry.get(uid);
    }

    /** SetCurrentDevice still running. */
    private static boolean settingDevice()
    {
        try
        {
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField("_IsSettingDevice");
            f.setAccessible(true);
            return f.getBoolean(null);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new AssertionError(ex);
        }
    }

    /** Visible camera tiles of the Live tab. */
    private static int tiles()
    {
        ViewGroup list = LiveFragment._CameraListView;
        int n = 0;
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (list.getChildAt(i).getVisibility() == View.VISIBLE)
                n++;
        return n;
    }

    private static String row(ListView list, int pos, int id)
    {
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
    }

    /** Types the old, new and confirmed code into the change-code dialog and presses OK. */
    private static void enterCodes(Dialog d, String old, String code, String confirm) throws InterruptedException
    {
        ((EditText) d.findViewById(R.id.edtOldPassword)).setText(old);
        ((EditText) d.findViewById(R.id.edtNewPassword)).setText(code);
        ((EditText) d.findViewById(R.id.edtConfirmPassword)).setText(confirm);
        d.findViewById(R.id.btnOK).performClick();
        AppHarness.run(200);
    }

    /** The hub and the store hold the new code, and the app is connected again with it. */
    private static void reconnectedWith(MainActivity main, String code) throws InterruptedException
    {
        AppHarness.waitFor("reconnected with the new code", 20000, () -> code.equals(hub(AppHarness.HUB_A).securityCode())
                && MainActivity._Tunnel != null && MainActivity._Tunnel.IsAlive() && AppHarness.title(main).equals("Hub A/Connected"));
        assertEquals(code, DatabaseManager.Get(AppHarness.HUB_A, 0).View_Password);
        assertEquals(1, hub(AppHarness.HUB_A).sessionCount());
    }
}
