package com.ralnorix.aismarthome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.hub.Hub;
import standin.hub.HubRegistry;
import standin.hub.HubSensors;

/** The hidden Sensor tab (selected by its index) and GeneralSensorEditActivity, over command 0xA00. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest
{
    private MainActivity main;

    @Before
    public void setUp() throws Exception
    {
        AppHarness.newWorld();
    }

    @Test
    public void sensorTabListsTheHubsSensorsSavesThemAndShowsATrigger() throws Exception
    {
        openSensorTab();
        assertEquals("Front door / 90%|Hall / 75%|Sensor3 / 60%", rows());
        File file = new File(main.getFilesDir(), "sensors_info.dat");
        AppHarness.waitFor("the sensors saved", 5000, () -> file.length() > 0);     // the list may show them first
        JSONArray saved = new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("Sensor3", saved.getJSONObject(2).getString("name"));
        assertEquals(3, saved.length());

        // The front door opens: the hub's trigger reaches MainActivity.onDeviceTrigger and the row's icon.
        assertTrue(sensors().trigger(1, "open"));
        AppHarness.run(300);
        assertEquals(R.drawable.status_door_open, shadowOf(((ImageView) row(0).findViewById(R.id.iconImg)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addPairsTheSensorTheHubFinds() throws Exception
    {
        openSensorTab();
        // Pairing needs the room information, which the app loads after a removal (or a pairing).
        removeRows("Front door|Hall|", 2);
        click(R.id.btn_AddSensor);
        AppHarness.waitFor("pairing result", 15000, () -> "Pairing sensor success".equals(ShadowToast.getTextOfLatestToast()));
        AppHarness.waitFor("the new sensor listed", 3000, () -> rows().equals("Front door / 90%|Hall / 75%|Sensor4 / 100%"));
        assertEquals(9, sensors().list().getJSONObject(2).getInt("type"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_AddSensor).getVisibility());
    }

    @Test
    public void editModeRenamesASensorOnTheHub() throws Exception
    {
        openSensorTab();
        click(R.id.btn_Edit);
        AppHarness.run(300);
        ((EditText) row(1).findViewById(R.id.sensorNameEdit)).setText("Back hall");
        click(R.id.btn_Confirm);
        hubNamesBecome("Front door|Back hall||");
        AppHarness.waitFor("renamed row", 3000, () -> rows().equals("Front door / 90%|Back hall / 75%|Sensor3 / 60%"));
    }

    @Test
    public void removeDeletesTheCheckedSensors() throws Exception
    {
        openSensorTab();
        removeRows("Hall|", 0, 2);
        AppHarness.waitFor("list without the removed rows", 3000, () -> rows().equals("Hall / 75%"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_AddSensor).getVisibility());
    }

    /** Two rows renamed while the hub takes its time to answer: both new names reach the hub. */
    @Test
    public void editModeSendsEveryNewNameWhileTheHubIsSlow() throws Exception
    {
        openSensorTab();
        click(R.id.btn_Edit);
        AppHarness.run(300);
        ((EditText) row(1).findViewById(R.id.sensorNameEdit)).setText("Back hall");
        ((EditText) row(2).findViewById(R.id.sensorNameEdit)).setText("Cellar");
        Hub hub = HubRegistry.get(AppHarness.HUB_A);
        synchronized (hub)
        {
            // The hub answers no command while it is held; the screen runs on meanwhile.
            click(R.id.btn_Confirm);
            AppHarness.run(300);
        }
        hubNamesBecome("Front door|Back hall|Cellar|");
        AppHarness.waitFor("renamed rows", 3000, () -> rows().equals("Front door / 90%|Back hall / 75%|Cellar / 60%"));
    }

    /** Remove with no row checked closes its waiting dialog; a check left from an earlier remove mode removes nothing. */
    @Test
    public void removeClosesItsDialogWithNothingCheckedAndForgetsEarlierChecks() throws Exception
    {
        openSensorTab();
        row(0).findViewById(R.id.touchLayout).performLongClick();
        AppHarness.run(300);
        row(0).findViewById(R.id.sensorCB).performClick();          // the long-pressed row unchecked again
        AppHarness.run(300);
        click(R.id.btn_Remove);
        AppHarness.waitFor("the waiting dialog closed", 5000, () -> !com.mars.cloud.Tools.IsWaitingDialogVisible() && AppHarness.dialog() == null);
        assertEquals("Front door|Hall||", hubNames());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_AddSensor).getVisibility());

        // The front door checked, Back, then Remove of the hall alone: only the hall goes.
        row(0).findViewById(R.id.touchLayout).performLongClick();
        AppHarness.run(300);
        main.onBackPressed();
        AppHarness.run(300);
        removeRows("Front door||", 1);
    }

    @Test
    public void rowOpensTheSensorScreenWhichFollowsTriggersRenamesAndRemoves() throws Exception
    {
        openSensorTab();
        row(0).findViewById(R.id.touchLayout).performClick();
        ActivityController<GeneralSensorEditActivity> ctl = AppHarness.startNext(GeneralSensorEditActivity.class);
        GeneralSensorEditActivity edit = ctl.get();
        assertEquals("Door", AppHarness.text(edit, R.id.txtSensorType));
        assertEquals("Closed", AppHarness.text(edit, R.id.txtSensorStatus));
        assertEquals("90%", AppHarness.text(edit, R.id.txtSensorBattery));
        assertEquals("--", AppHarness.text(edit, R.id.txtSensorLastTrigger));

        sensors().trigger(1, "open");
        AppHarness.run(300);
        assertEquals("Open", AppHarness.text(edit, R.id.txtSensorStatus));
        assertNotEquals("--", AppHarness.text(edit, R.id.txtSensorLastTrigger));

        ((EditText) edit.findViewById(R.id.edtSensorName)).setText("Porch door");
        edit.findViewById(R.id.btnSensorSave).performClick();
        AppHarness.waitFor("renamed", 5000, edit::isFinishing);
        assertEquals("Update Sensor Success", ShadowToast.getTextOfLatestToast());
        assertEquals("Porch door|Hall||", hubNames());
        ctl.pause().stop().destroy();

        row(1).findViewById(R.id.touchLayout).performClick();
        ctl = AppHarness.startNext(GeneralSensorEditActivity.class);
        ctl.get().findViewById(R.id.btnSensorRemove).performClick();
        ((AlertDialog) AppHarness.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor("removed", 5000, ctl.get()::isFinishing);
        assertEquals("Porch door||", hubNames());
    }

    @Test
    public void sensorRulesAddWaitsForRoomInfoBackLeavesRemoveModeEmptyNameTriggersOnlyOnTheTab() throws Exception
    {
        openSensorTab();
        // Before any room information, Add does nothing.
        String toast = ShadowToast.getTextOfLatestToast();
        click(R.id.btn_AddSensor);
        AppHarness.run(1500);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_AddSensor).getVisibility());
        assertEquals(3, sensors().list().length());

        // A long press enters remove mode with check boxes; Back returns to the plain list.
        row(1).findViewById(R.id.touchLayout).performLongClick();
        AppHarness.run(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_Remove).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.sensorCB).getVisibility());
        main.onBackPressed();
        AppHarness.run(300);
        assertEquals(View.GONE, main.findViewById(R.id.btn_Remove).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.sensorCB).getVisibility());
        assertFalse(main.isFinishing());

        // An empty name in the sensor screen is refused with its message.
        row(2).findViewById(R.id.touchLayout).performClick();
        GeneralSensorEditActivity edit = AppHarness.startNext(GeneralSensorEditActivity.class).get();
        ((EditText) edit.findViewById(R.id.edtSensorName)).setText("");
        edit.findViewById(R.id.btnSensorSave).performClick();
        assertEquals("Please enter a sensor name", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        // Triggers are passed on only while the Sensor tab shows.
        MainActivity._TabHost.setCurrentTab(0);
        AppHarness.run(300);
        sensors().trigger(2, "motion");
        assertEquals(0, MainActivity.FindSensor("Hall").getInt("status"));
    }

    // ---- helpers ----

    private void openSensorTab() throws Exception
    {
        main = AppHarness.startWithHubA();
        MainActivity._TabHost.setCurrentTab(1);
        AppHarness.waitFor("the hub's sensors listed", 5000, () -> list() != null && list().getChildCount() == 3);
    }

    /** Long-presses the first row given, ticks the others, presses Remove and sees the hub keep the names given. */
    private void removeRows(String namesLeft, int first, int... more) throws Exception
    {
        row(first).findViewById(R.id.touchLayout).performLongClick();
        AppHarness.run(300);
        for (int i : more)
            row(i).findViewById(R.id.sensorCB).performClick();
        AppHarness.run(300);
        click(R.id.btn_Remove);
        hubNamesBecome(namesLeft);
        AppHarness.waitFor("removal", 5000, () -> "Remove Sensor Success".equals(ShadowToast.getTextOfLatestToast()));
    }

    private ListView list()
    {
        return main.findViewById(R.id.sensorList);
    }

    private View row(int i)
    {
        return list().getChildAt(i);
    }

    private String rows()
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list().getChildCount(); i++)
            b.append(i > 0 ? "|" : "").append(((TextView) row(i).findViewById(R.id.sensorNameText)).getText());
        return b.toString();
    }

    private void click(int id)
    {
        main.findViewById(id).performClick();
    }

    private static HubSensors sensors()
    {
        return HubRegistry.get(AppHarness.HUB_A).sensors();
    }

    /** The hub's sensor names, each followed by '|' (unnamed ones give an empty name). */
    private static String hubNames() throws Exception
    {
        JSONArray l = sensors().list();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < l.length(); i++)
            b.append(l.getJSONObject(i).getString("name")).append('|');
        return b.toString();
    }

    /**
     * Waits without running the main looper, so that nothing redraws the rows while the rename and
     * removal workers read their editors and check boxes.
     */
    private static void hubNamesBecome(String names) throws Exception
    {
        for (int i = 0; i < 100 && !names.equals(hubNames()); i++)
            Thread.sleep(50);
        assertEquals(names, hubNames());
    }
}
