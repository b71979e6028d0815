/*
 * These Robolectric tests drive the app's firmware-update screens against the hub that HubRegistry
 * returns for HUB_A, in a world that AppHarness.newWorld resets before each test. A test opens
 * FwUpdateActivity from the Settings tab with openFromSettings, picks a source with openList, and
 * taps a device row to get a prompt. startUpdate confirms the prompt and waits for the hub's
 * answer, and progressDialog then finds the dialog that shows progress. The helpers reach shared
 * state through MainActivity's static fields (_TabHost, _this, _Tunnel) and through the static TX
 * fields of SMsgAVIoctrlGetCameraNetStatusResp.
 */
package com.ralnorix.aismarthome;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.hub.Hub;
import standin.hub.HubRegistry;

/** Firmware update of the hub and its cameras, the new-firmware prompt, the progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest
{
    /**
     * Looked up again in setUp after newWorld, so the field refers to the hub of the current
     * test's world.
     */
    private Hub hub;

    @Before
    public void setUp() throws Exception
    {
        AppHarness.newWorld();
        hub = HubRegistry.get(AppHarness.HUB_A);
    }

    @Test
    public void settingsRowListsVersionsAndUpdatesACameraWithANewerVersion() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        // message returns null when no dialog is open, so this passes both when there is no dialog
        // and when a different dialog is shown.
        assertNotEquals("no RX update, no prompt", main.getString(R.string.txtFWhasUpdateVer_Msg), message(AppHarness.dialog()));
        FwUpdateDeviceActivity list = openList(openFromSettings(), R.id.textView_FWUpdate_FromNET);

        assertEquals(main.getString(R.string.fwupdate_server), list.getSupportActionBar().getTitle().toString());
        // Each row reads "<slot>  -  Ver : <version>", and a slot without a camera shows the
        // not-connected string in place of a version.
        assertEquals("RX  -  Ver : HUB-RX-201015", AppHarness.text(list, R.id.tV_FWUpdate_RX));
        assertEquals("TX1  -  Ver : CAM-TX-201001", AppHarness.text(list, R.id.tV_FWUpdate_TX1));
        assertEquals("TX2  -  Ver : CAM-TX-200915", AppHarness.text(list, R.id.tV_FWUpdate_TX2));
        assertEquals("TX3  -  Ver : " + main.getString(R.string.not_Connected), AppHarness.text(list, R.id.tV_FWUpdate_TX3));

        // TX1 already runs CAM-TX-201001, so its prompt says the camera is already up to date. TX2
        // runs 200915 and gets the upgrade prompt, and it later reports CAM-TX-201120.
        list.findViewById(R.id.iB_FWUpdate_TX1).performClick();
        assertEquals(main.getString(R.string.fwupdate_already_message), message(AppHarness.dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        list.findViewById(R.id.tV_FWUpdate_TX2).performClick();
        assertEquals(main.getString(R.string.fwupdate_upgrade_message), message(AppHarness.dialog()));
        startUpdate();

        // The title carries the slot as a prefix, for example "TX2 - " followed by the processing
        // title.
        TextView title = AppHarness.dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("TX2 - " + main.getString(R.string.fwupdate_processing_title), title.getText().toString());
        Dialog progress = progressDialog();                          // the progress dialog, under "Updating"
        assertNotNull(progress);
        assertEquals(main.getString(R.string.fwupdate_upgrade_message), AppHarness.text(progress, R.id.textMessage1));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());

        Dialog shownProgress = progress;                             // it stays up through the update and the reboot countdown
        List<String> shown = new ArrayList<>();
        // Records each distinct value of textMessage2 in the order it appears, and polls for up to
        // 25 seconds until the dialog closes.
        AppHarness.waitFor("the countdown to close the progress dialog", 25000, () -> {
            String t = AppHarness.text(shownProgress, R.id.textMessage2);
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(t)) shown.add(t);
            return !shownProgress.isShowing();
        });
        // "100%" must come before "1s" in the recorded values, so progress finished before the
        // countdown ran out, and "9s" shows that the countdown ran. The list is the failure
        // message.
        assertTrue(shown.toString(), shown.indexOf("100%") >= 0 && shown.indexOf("100%") < shown.indexOf("1s") && shown.contains("9s"));
        // The constructed object is thrown away. Its constructor parses the reply from a fresh
        // admin session into the static TX fields that are read next.
        new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp(hub.connect("admin", "123456", null).send(0, 2092, new byte[36]));
        assertEquals("the hub rebooted into TX2's new version", "CAM-TX-201120", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.TX2_Info);
        assertEquals("CAM-TX-201001", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.TX1_Info);

        // A second update in the same run of the app (TX1) also ends with the reboot and the countdown.
        hub.firmware().offer(1, "CAM-TX-201201");
        // The hub has rebooted, so the test goes back to the Live tab and uses Reconnect before it
        // opens the list again. The wait treats connect status 2 on channel 0 as reconnected.
        MainActivity._TabHost.setCurrentTab(0);
        AppHarness.run(300);
        main.findViewById(R.id.btnReconnect).performClick();
        AppHarness.waitFor("reconnected after the reboot", 15000, () -> MainActivity._Tunnel != null && MainActivity._Tunnel.GetConnectStatus(0) == 2);
        list = openList(openFromSettings(), R.id.textView_FWUpdate_FromNET);
        list.findViewById(R.id.tV_FWUpdate_TX1).performClick();
        startUpdate();
        Dialog second = progressDialog();
        assertNotNull(second);
        // A second update must build a new progress dialog instead of reusing the first one.
        assertNotSame(shownProgress, second);
        press(DialogInterface.BUTTON_POSITIVE);
        AppHarness.waitFor("the countdown to close the second progress dialog", 25000, () -> !second.isShowing());
        new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp(hub.connect("admin", "123456", null).send(0, 2092, new byte[36]));
        assertEquals("the hub rebooted into TX1's new version", "CAM-TX-201201", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.TX1_Info);
    }

    @Test
    public void newerHubFirmwareOnTheServerPromptsAfterConnecting() throws Exception
    {
        // Index 0 offers the hub's own firmware, as the RX prompt in this test shows. Index 1
        // offers TX1's firmware, as the first test shows.
        hub.firmware().offer(0, "HUB-RX-201201");
        MainActivity main = AppHarness.startWithHubA();
        AppHarness.waitFor("the new-firmware prompt", 5000,
                () -> main.getString(R.string.txtFWhasUpdateVer_Msg).equals(message(AppHarness.dialog())));
        press(DialogInterface.BUTTON_POSITIVE);
        // OK on the prompt opens FwUpdateActivity, and its channel_Button2 source leads to the
        // device list.
        FwUpdateDeviceActivity list = openList(AppHarness.startNext(FwUpdateActivity.class).get(), R.id.channel_Button2);
        list.findViewById(R.id.iB_FWUpdate_RX).performClick();
        assertEquals(main.getString(R.string.fwupdate_upgrade_message), message(AppHarness.dialog()));
    }

    @Test
    public void updateWhileAnotherRunsAndUnreachableServerAreRefused() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        FwUpdateActivity sources = openFromSettings();
        FwUpdateDeviceActivity list = openList(sources, R.id.textView_FWUpdate_FromNET);
        hub.connect("admin", "123456", null).send(0, 2118, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetFWUpgrageReq.parseContent(1, 2));   // another phone updates TX2
        list.findViewById(R.id.iB_FWUpdate_TX2).performClick();
        startUpdate();
        // The hub refuses the app's own TX2 request. The failure toast appears, and the list stays
        // open.
        assertEquals(main.getString(R.string.fwupdate_upgrade_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());

        // With no offer for index 0, the next list query cannot reach the server. It shows the
        // not-connected dialog, and pressing OK closes the list.
        hub.firmware().offer(0, null);
        list = openList(sources, R.id.textView_FWUpdate_FromNET);
        assertEquals(main.getString(R.string.fwupdate_notConnectServer), message(AppHarness.dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());
    }

    /** Settings tab, firmware row: FwUpdateActivity. */
    private static FwUpdateActivity openFromSettings() throws Exception
    {
        // Tab 3 holds the Settings fragment, which is registered under tag "4".
        MainActivity._TabHost.setCurrentTab(3);
        AppHarness.run(300);
        MainActivity._this.getSupportFragmentManager().findFragmentByTag("4").getView().findViewById(R.id.fwupdateText).performClick();
        return AppHarness.startNext(FwUpdateActivity.class).get();
    }

    /** Taps a source of FwUpdateActivity and waits for the device list's query to end. */
    private static FwUpdateDeviceActivity openList(FwUpdateActivity sources, int id) throws Exception
    {
        sources.findViewById(id).performClick();
        FwUpdateDeviceActivity list = AppHarness.startNext(FwUpdateDeviceActivity.class).get();
        // The list counts as loaded once the TX4 row has text, because that is the last row
        // filled.
        AppHarness.waitFor("the firmware list", 8000, () -> !AppHarness.text(list, R.id.tV_FWUpdate_TX4).isEmpty());
        return list;
    }

    /** Presses OK on the update prompt and waits for the hub's answer: the "Updating" dialog or the failure toast. */
    private static void startUpdate() throws Exception
    {
        // The toast count is taken before the press, so that only a toast raised by this update
        // counts as the answer.
        int toasts = ShadowToast.shownToastCount();
        String updating = MainActivity._this.getString(R.string.fwupdate_processing_title);
        press(DialogInterface.BUTTON_POSITIVE);
        AppHarness.waitFor("the hub's answer to the update", 5000, () -> {
            // endsWith is used because the title carries a slot prefix such as "TX2 - ".
            TextView title = AppHarness.dialog() == null ? null : AppHarness.dialog().findViewById(androidx.appcompat.R.id.alertTitle);
            return ShadowToast.shownToastCount() > toasts || (title != null && title.getText().toString().endsWith(updating));
        });
    }

    /** The open progress dialog (FwUpdateDialogs), or null. */
    private static Dialog progressDialog()
    {
        Dialog progress = null;
        // If more than one showing dialog has textMessage2, the last one in the shown list wins.
        // If none has it, the method returns null.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.textMessage2) != null) progress = d;
        return progress;
    }

    private static String message(Dialog d)
    {
        // Returns null when there is no dialog or the dialog has no standard message view, so
        // callers can compare without checking first.
        TextView v = d == null ? null : d.findViewById(android.R.id.message);
        return v == null ? null : v.getText().toString();
    }

    private static void press(int button) throws Exception
    {
        ((AlertDialog) AppHarness.dialog()).getButton(button).performClick();
        // Runs the app for 200 ms so that the effects of the click, such as a new dialog or
        // activity, are in place before the next step.
        AppHarness.run(200);
    }
}
