/*
 * Tests the advanced settings screen against Hub A through the app. setUp starts from a new phone,
 * connects Hub A, opens the screen with the extras it reads, and waits until the hub's values are
 * shown. The tests then change spinners, press OK, and check both the hub's own settings and Hub
 * A's record in DevInfo.dat. OK closes the screen at once while the writes go on, so the tests
 * poll the stored file or the hub instead of checking right after the click.
 */
package com.ralnorix.aismarthome;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.hub.Hub;
import standin.hub.HubRegistry;

/** AdvancedSettingActivity with AdvDeviceSetting, started by its intent on a connected hub. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest
{
    /**
     * Hub A itself, read directly to see which values the screen actually wrote to it.
     */
    private Hub hub;
    private AdvancedSettingActivity adv;

    @Before
    public void setUp() throws Exception
    {
        // Resets the hubs and the app's static state, so each test starts from the same hub
        // settings and an empty store.
        AppHarness.newWorld();
        hub = HubRegistry.get(AppHarness.HUB_A);
        AppHarness.startWithHubA();
        // No button opens the screen: the host starts it with the extras it reads.
        Intent intent = new Intent(MainActivity._this, AdvancedSettingActivity.class)
                .putExtra("dev_uid", AppHarness.HUB_A).putExtra("camera_channel", 0);
        // setup() runs the screen through create, start and resume, as opening it would.
        adv = Robolectric.buildActivity(AdvancedSettingActivity.class, intent).setup().get();
        // The spinners are enabled and the IP address is filled in only after the hub answers, so
        // assertions wait for all three, for up to 5 s.
        AppHarness.waitFor("the hub's values", 5000, () -> spin(R.id.spinVideoQuality).isEnabled()
                && spin(R.id.spinRecordingMode).isEnabled() && text(R.id.txtIpAddress).equals("192.168.10.21"));
    }

    /** The screen shows the hub's values; SD format works; OK writes the changed values to the hub and the stored hub. */
    @Test
    public void showsHubValuesAndOkWritesChanges() throws Exception
    {
        assertEquals(1, pos(R.id.spinVideoQuality));               // quality 2 = "High"
        assertEquals(2, pos(R.id.spinRecordingMode));              // "Motion"
        assertEquals(1, pos(R.id.spinFileSizeSetting));            // duration step 1
        assertEquals(0, pos(R.id.spinVideoFlip));
        assertTrue(spin(R.id.spinEnvironment).isEnabled());
        assertEquals("HUB-RX-201015", text(R.id.txtDeviceModel));
        assertEquals("192.168.10.1", text(R.id.txtGatewayAddress));
        assertEquals("255.255.255.0", text(R.id.txtNetMask));
        assertEquals(47, spin(R.id.spinTimeZone).getCount());      // assets/country.csv
        assertEquals(2, pos(R.id.spinTPNSInterval));               // the stored push interval

        // Formatting asks for confirmation first; after it, the hub reports free space equal to
        // total space.
        adv.findViewById(R.id.btnFormatSDCard).performClick();
        AppHarness.ok(AppHarness.dialog());
        JSONObject sd = hub.settings().snapshot().getJSONObject("storage");
        assertEquals(sd.getLong("sdTotal"), sd.getLong("sdFree"));

        spin(R.id.spinVideoQuality).setSelection(3);
        spin(R.id.spinVideoFlip).setSelection(2);
        spin(R.id.spinEnvironment).setSelection(1);
        spin(R.id.spinRecordingMode).setSelection(0);
        spin(R.id.spinFileSizeSetting).setSelection(2);
        spin(R.id.spinTPNSInterval).setSelection(4);
        adv.findViewById(R.id.btnOK).performClick();
        // OK closes the screen at once, while the writes to the hub and the file go on afterwards.
        assertTrue(adv.isFinishing());
        // A push interval of 4 in the file shows that the record has been saved.
        AppHarness.waitFor("the stored hub", 5000, () -> stored().optInt("TpnsInterval") == 4);
        String saved = adv.getString(R.string.tips_edit_camera_ok);
        AppHarness.waitFor("the confirmation", 3000, () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        JSONObject d = stored();
        // The file stores the spinner positions as they are, while the hub stores quality as
        // position plus one: position 3 is stored as 3, and the hub's quality becomes 4.
        assertEquals("3 2 1 0 2", d.getInt("VideoQuality") + " " + d.getInt("VideoFlip") + " " + d.getInt("VideoEvnMode")
                + " " + d.getInt("RecordingMode") + " " + d.getInt("RecordingDuration"));
        JSONObject s = hub.settings().snapshot(), cam = s.getJSONArray("cameras").getJSONObject(0);
        assertEquals(4, cam.getInt("quality"));
        assertEquals(1, cam.getInt("frequency"));
        assertEquals(2, s.getInt("recordDuration"));
        assertEquals(2, hub.advanced().value(CustomedAVIOCTRLDEFs.IOTYPE_GET_VIDEO_FLIP, 0));
        assertEquals(0, hub.advanced().value(CustomedAVIOCTRLDEFs.IOTYPE_GET_RECORDING_MODE, 0));
    }

    /** A mode the hub refuses ("Outdoor") is neither held by the hub nor stored; the other changes still are. */
    @Test
    public void refusedValueIsNotStored() throws Exception
    {
        // Position 2 is the mode the hub refuses, while flip position 1 is accepted.
        spin(R.id.spinEnvironment).setSelection(2);
        spin(R.id.spinVideoFlip).setSelection(1);
        adv.findViewById(R.id.btnOK).performClick();
        // Waiting on the accepted flip value makes sure the save has finished before checking that
        // the refused mode stayed 0.
        AppHarness.waitFor("the stored hub", 5000, () -> stored().optInt("VideoFlip") == 1);
        assertEquals(0, stored().getInt("VideoEvnMode"));
        assertEquals(0, hub.settings().snapshot().getJSONArray("cameras").getJSONObject(0).getInt("frequency"));
    }

    /** The camera's recording on/off shows the hub's value, and OK writes a change of it to the hub. */
    @Test
    public void okWritesTheCameraOnOffChoice() throws Exception
    {
        // Position 1 means the hub reported recording as on; the test then switches it off and
        // waits for the hub to hold 0.
        AppHarness.waitFor("the hub's recording on", 5000, () -> pos(R.id.spinCameraOnOff) == 1);
        spin(R.id.spinCameraOnOff).setSelection(0);
        adv.findViewById(R.id.btnOK).performClick();
        AppHarness.waitFor("the hub's recording off", 5000,
                () -> hub.advanced().value(CustomedAVIOCTRLDEFs.IOTYPE_GET_RECORDING_ENABLE, 0) == 0);
    }

    // ---- helpers ----

    private Spinner spin(int id)
    {
        return adv.findViewById(id);
    }

    private int pos(int id)
    {
        return spin(id).getSelectedItemPosition();
    }

    private String text(int id)
    {
        return ((TextView) adv.findViewById(id)).getText().toString();
    }

    /** Hub A's record as DevInfo.dat holds it (the file read, the app's store left alone). */
    private static JSONObject stored()
    {
        // Reads the file itself; a missing or unparsable file gives an empty object, so optInt
        // returns 0 and waitFor keeps polling.
        try
        {
            String text = new String(Files.readAllBytes(Paths.get(MainActivity._DeviceInfoFile)), StandardCharsets.UTF_8);
            // Only Hub A was stored, so its record is the first one.
            return new JSONObject(text).getJSONArray("devices").getJSONObject(0);
        }
        catch (Exception ex)
        {
            return new JSONObject();
        }
    }
}
