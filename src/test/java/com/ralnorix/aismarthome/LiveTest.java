/*
 * Robolectric tests of the Live tab with Hub A: playing a camera tile, one stream at a time, full
 * screen, listening and talking, manual recording, PIR, light, siren, the power-saving prompt, the
 * low bit-rate warning, removing a camera and resuming. Tests act on LiveFragment's per-channel
 * ViewHolder tiles and on MainActivity's static full-screen buttons, then check the views by
 * drawable resource id, visibility and toasts, and check the hub through the per-camera JSON of
 * its media state. play() waits until a tile shows hub frames and camera status, turn() stands in
 * for a screen rotation, and tearDown stops the playing channel and clears the microphone source.
 * State is shared through statics such as LiveFragment._this, MainActivity._Tunnel and
 * MainActivity._TabHost.
 */
package com.ralnorix.aismarthome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;


import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import standin.hub.Hub;
import standin.hub.HubRecordings;
import standin.hub.HubRegistry;

/** The Live tab with Hub A (cameras in slots 0 and 1; slot 1 has no siren). */
@RunWith(RobolectricTestRunner.class)
public class LiveTest
{
    /**
     * Set in setUp after newWorld, so each test gets Hub A from the new world.
     */
    private Hub hubA;

    @Before
    public void setUp() throws Exception
    {
        AppHarness.newWorld();
        hubA = HubRegistry.get(AppHarness.HUB_A);
    }

    @After
    public void tearDown()
    {
        // setSource is static on ShadowAudioRecord, so a source set by one test would feed every
        // later one unless cleared.
        ShadowAudioRecord.clearSource();
        // Skipped when the Live tab was never created.
        if (LiveFragment._this != null)
            LiveFragment._this.StopStream(LiveFragment._this._PlayingCH);       // the user leaves the live view
    }

    private static LiveFragment.ViewHolder tile(int ch)
    {
        return LiveFragment._this.GetViewHolder(ch);
    }

    private static Bitmap shown(ImageView view)
    {
        Drawable d = view.getDrawable();
        // Null while the view shows nothing or a non-bitmap drawable.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static boolean showsFrame(ImageView view)
    {
        // Camera frames from the hub are 640 pixels wide, which tells a frame apart from any other
        // bitmap.
        return shown(view) != null && shown(view).getWidth() == 640;
    }

    private static int icon(ImageView view)
    {
        // Buttons are compared by the resource id their drawable was made from, so each state maps
        // to one drawable name.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static int background(View view)
    {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String message(AlertDialog d)
    {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Texts of the toasts shown so far (the app's own toast layout). */
    private static List<String> toasts()
    {
        List<String> out = new ArrayList<>();
        // Only toasts built on the app's layout with tv_message_toast are collected; plain text
        // toasts are left out.
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            if (t.getView() != null && t.getView().findViewById(R.id.tv_message_toast) != null)
                out.add(((TextView) t.getView().findViewById(R.id.tv_message_toast)).getText().toString());
        return out;
    }

    private JSONObject cam(int slot)
    {
        // Reads the camera in the given slot from the hub's media state; the opt calls give null
        // if the array or slot is missing.
        return hubA.media().state().optJSONArray("cameras").optJSONObject(slot);
    }

    /** Taps the tile's Play and waits for the hub's frames and the camera's status in it. */
    private static LiveFragment.ViewHolder play(int ch) throws Exception
    {
        LiveFragment.ViewHolder t = tile(ch);
        t.btnPlay.performClick();
        // isSupportPIR is set from the camera's status, so waiting for it as well as a frame means
        // both video and status have arrived.
        AppHarness.waitFor("frames and status of camera " + ch, 15000, () -> showsFrame(t.ImageRender) && t.isSupportPIR);
        // Lets UI updates already posted by the status run before the test goes on.
        AppHarness.run(300);
        return t;
    }

    /** The host turns the screen (configuration change without a new activity, as the manifest asks). */
    private static void turn(MainActivity main, String qualifiers) throws Exception
    {
        RuntimeEnvironment.setQualifiers(qualifiers);
        // The activity is not recreated, so the changed configuration is passed to
        // onConfigurationChanged directly.
        main.onConfigurationChanged(main.getResources().getConfiguration());
        AppHarness.run(300);
    }

    @Test
    public void playShowsFramesAndBitRateAndStopKeepsTheSnapshot() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        LiveFragment.ViewHolder t0 = tile(0);
        // Before Play the tile has no bitmap.
        assertNull(shown(t0.ImageRender));

        play(0);
        Bitmap first = shown(t0.ImageRender);
        // A new Bitmap object in the view means a further frame was decoded.
        AppHarness.waitFor("the next frame", 5000, () -> shown(t0.ImageRender) != first);
        // The bit-rate label has a nonzero first digit and one decimal, such as "12.5 Kbps".
        AppHarness.waitFor("the bit rate", 8000, () -> t0.TextResolution.getText().toString().matches("[1-9][0-9]*\\.[0-9] Kbps"));
        assertEquals(1, cam(0).optInt("viewers"));
        // The app also reports its measured bit rate back to the hub.
        AppHarness.waitFor("the bit-rate report", 5000, () -> cam(0).optInt("reportedKbps") > 0);
        // The channel number is appended straight onto the cache path, giving the snapshot file
        // for channel 0.
        File file = new File(FileUtils.getCacheDirectory(main, "camera/").getPath() + 0);    // FileUtils' path for channel 0
        // Kept so the later check can show the snapshot was written again when the stream stopped.
        long firstSaved = file.lastModified();

        play(1);        // one camera streams at a time: camera 1 stops
        assertEquals(0, cam(0).optInt("viewers"));
        // The stopped tile shows Play again and clears its bit rate but keeps its last frame.
        assertEquals(View.VISIBLE, t0.btnPlay.getVisibility());
        assertEquals("", t0.TextResolution.getText().toString());
        assertTrue(showsFrame(t0.ImageRender));
        assertNotNull(MainActivity._Device.Snapshots[0]);
        assertTrue(file.lastModified() > firstSaved);
        // The saved snapshot reads back as a full 640-wide frame.
        assertEquals(640, FileUtils.readCameraPictureBitmap(main, 0).getWidth());
    }

    @Test
    public void eventButtonOpensTheEventsOfThatCamera() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        tile(1).btnEvent.performClick();
        AppHarness.run(500);
        // The event button switches to tab index 2, whose fragment carries the tag "3".
        assertEquals(2, MainActivity._TabHost.getCurrentTab());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("3").isVisible());
        // The Events tab is opened on the tapped camera's channel.
        assertEquals(1, EventFragment._ChannelIndex);
    }

    @Test
    public void fullScreenInLandscapeWithOverlayButtonsAndBack() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        LiveFragment.ViewHolder t1 = play(1);
        assertEquals(View.VISIBLE, t1.btnLandscape.getVisibility());
        t1.btnLandscape.performClick();
        // The button only requests landscape; the layout changes when the configuration does.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        turn(main, "+land");

        // In full screen the tab bar is gone and frames go to the full-screen renderer.
        assertEquals(View.GONE, MainActivity._TabHost.getVisibility());
        View overlay = main.findViewById(R.id.rl_FullScreen);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        AppHarness.waitFor("frames in full screen", 5000, () -> showsFrame(MainActivity._renderFullScreen));
        for (View b : new View[] {MainActivity.btnManualRecord, MainActivity.btnPIR, MainActivity.btnAudio, MainActivity.btnTalk, MainActivity.btnCLight})
            assertEquals(View.VISIBLE, b.getVisibility());
        assertEquals(View.INVISIBLE, MainActivity.btnCAlarm.getVisibility());     // camera 2 has no siren
        overlay.performClick();                                                     // a tap hides the buttons
        assertEquals(View.INVISIBLE, MainActivity.btnPIR.getVisibility());
        overlay.performClick();
        assertEquals(View.VISIBLE, MainActivity.btnPIR.getVisibility());
        MainActivity.btnManualRecord.performClick();                               // overlay buttons act on the playing camera
        AppHarness.waitFor("recording from full screen", 3000,
                () -> cam(1).optBoolean("recording") && background(MainActivity.btnManualRecord) == R.drawable.fullscreen_008);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));          // the buttons hide by themselves
        assertEquals(View.INVISIBLE, MainActivity.btnManualRecord.getVisibility());

        main.findViewById(R.id.btn_back).performClick();
        // Back drops the landscape request, and turning to portrait brings the tabs back and hides
        // the overlay.
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        turn(main, "port");
        assertEquals(View.VISIBLE, MainActivity._TabHost.getVisibility());
        assertEquals(View.GONE, overlay.getVisibility());
        Bitmap before = shown(t1.ImageRender);
        // Frames move back to the tile, seen as a new 640-wide bitmap.
        AppHarness.waitFor("frames in the tile again", 5000, () -> shown(t1.ImageRender) != before && showsFrame(t1.ImageRender));
    }

    @Test
    public void listenOnAndOffThenTalkNeedsTheMicrophone() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        AtomicInteger heard = new AtomicInteger();      // what the phone's speaker plays
        // Counts every byte the app writes to an AudioTrack, the phone's speaker.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.addAndGet(data.length));
        LiveFragment.ViewHolder t0 = play(0);
        // Playing video alone produces no sound.
        assertEquals(0, heard.get());

        t0.btnAudio.performClick();
        assertEquals(R.drawable.ic_menu_speaker, icon(t0.btnAudio));
        AppHarness.waitFor("sound", 3000, () -> heard.get() > 3000);
        t0.btnAudio.performClick();
        assertEquals(R.drawable.ic_menu_speaker_inverse, icon(t0.btnAudio));
        // The 300 ms lets audio already queued drain; the next 600 ms must add no bytes.
        AppHarness.run(300);
        int sofar = heard.get();
        AppHarness.run(600);
        assertEquals(sofar, heard.get());

        // Talk without the microphone permission: asked for, refused, nothing sent.
        t0.btnTalk.performClick();
        // Talk asks for the microphone with request code 2.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        // The refusal is delivered by hand, as the system would after the user declines.
        main.onRequestPermissionsResult(2, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("权限" + Manifest.permission.RECORD_AUDIO + "申请失败", ShadowToast.getTextOfLatestToast());
        // After the refusal nothing is sent and talk stays off.
        assertFalse(MainActivity._Tunnel.IsTalking());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInByteArray(byte[] buf, int off, int size, boolean blocking)
            {
                // Fills each 16-bit little-endian sample with 1234: low byte 1234 & 0xFF = 210,
                // high byte 1234 >> 8 = 4, and 4 × 256 + 210 = 1234; an odd last byte is left as
                // it is.
                for (int i = off; i + 1 < off + size; i += 2)
                {
                    buf[i] = (byte) 1234;
                    buf[i + 1] = (byte) (1234 >> 8);
                }
                // Reports the whole request as read, so the recorder never runs short.
                return size;
            }
        });
        t0.btnTalk.performClick();
        AppHarness.waitFor("talk reaching the hub", 3000, () -> cam(0).optLong("talkBytes") > 1000);
        // The hub's peak matches the sample written above, showing the samples arrive unchanged.
        assertEquals(1234, cam(0).optInt("talkPeak"));
        assertTrue(MainActivity._Tunnel.IsTalking());
        assertEquals(R.drawable.ic_menu_microphone, icon(t0.btnTalk));
        t0.btnTalk.performClick();          // talk off: listening comes back
        AppHarness.run(200);
        // Once talk is off the byte count on the hub must stop growing.
        long talked = cam(0).optLong("talkBytes");
        AppHarness.run(300);
        assertEquals(talked, cam(0).optLong("talkBytes"));
        assertEquals(R.drawable.ic_menu_microphone_inverse, icon(t0.btnTalk));
        // Listening is enabled again on channel 0 after talk ends.
        assertTrue(MainActivity._Client.IsAudioEnable(0));
    }

    @Test
    public void manualRecordingStartsAndStopsOnTheHub() throws Exception
    {
        AppHarness.startWithHubA();
        LiveFragment.ViewHolder t0 = play(0);
        // The icon is set from the camera's status after play, so the test waits for its first
        // state.
        AppHarness.waitFor("not recording", 3000, () -> icon(t0.btnManualRecord) == R.drawable.ic_record_manual_off);
        t0.btnManualRecord.performClick();
        AppHarness.waitFor("recording", 3000, () -> cam(0).optBoolean("recording") && icon(t0.btnManualRecord) == R.drawable.ic_record_manual_on);
        t0.btnManualRecord.performClick();
        AppHarness.waitFor("recording stopped", 3000, () -> !cam(0).optBoolean("recording") && icon(t0.btnManualRecord) == R.drawable.ic_record_manual_off);
        List<HubRecordings.Event> recs = hubA.recordings().events();
        // One start and stop leave exactly one recording on the hub, in slot 0 and of the manual
        // kind.
        assertEquals(1, recs.size());
        assertEquals(0, recs.get(0).slot);
        assertEquals(HubRecordings.KIND_MANUAL, recs.get(0).kind);
    }

    @Test
    public void pirSwitchAsksThenChangesTheHub() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        LiveFragment.ViewHolder t0 = play(0);
        AppHarness.waitFor("PIR on", 3000, () -> icon(t0.btnPIR) == R.drawable.ic_pir_on);
        t0.btnPIR.performClick();
        AlertDialog d = (AlertDialog) AppHarness.dialog();
        assertEquals(main.getString(R.string.txtClosePIRHint), message(d));
        // Turning PIR off needs the confirmation dialog's positive button.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor("PIR off", 3000, () -> !cam(0).optBoolean("pir") && icon(t0.btnPIR) == R.drawable.ic_pir_off);
        AppHarness.run(1500);           // the next status report agrees
        // The status report after the change must not put the on icon back.
        assertEquals(R.drawable.ic_pir_off, icon(t0.btnPIR));
    }

    @Test
    public void lightSwitchFromTheMoreMenu() throws Exception
    {
        AppHarness.startWithHubA();
        LiveFragment.ViewHolder t0 = play(0);
        t0.btnExtMore.performClick();
        assertEquals(View.VISIBLE, t0.extMenuLayout.getVisibility());
        // light_status_on is the drawable for a light that is off; light_status_open shows it on.
        AppHarness.waitFor("light off", 3000, () -> icon(t0.btnCLight) == R.drawable.light_status_on);
        t0.btnCLight.performClick();
        AppHarness.waitFor("light on", 3000, () -> cam(0).optBoolean("light") && icon(t0.btnCLight) == R.drawable.light_status_open);
        t0.btnCLight.performClick();
        AppHarness.waitFor("light off", 3000, () -> !cam(0).optBoolean("light") && icon(t0.btnCLight) == R.drawable.light_status_on);
    }

    @Test
    public void sirenAsksBeforeOnAndIsOffAtOnceAndAbsentWithoutSiren() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        LiveFragment.ViewHolder t0 = play(0);
        t0.btnExtMore.performClick();
        t0.btnCAlarm.performClick();
        AlertDialog d = (AlertDialog) AppHarness.dialog();
        // Turning the siren on asks first; alarm_status_open shows it on and alarm_status_on shows
        // it off.
        assertEquals(main.getString(R.string.txtOpenAlarmHint), message(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor("siren on", 3000, () -> cam(0).optBoolean("siren") && icon(t0.btnCAlarm) == R.drawable.alarm_status_open);
        AppHarness.run(300);
        t0.btnCAlarm.performClick();
        // Turning it off happens without a dialog.
        assertNull(AppHarness.dialog());
        AppHarness.waitFor("siren off", 3000, () -> !cam(0).optBoolean("siren") && icon(t0.btnCAlarm) == R.drawable.alarm_status_on);

        LiveFragment.ViewHolder t1 = play(1);       // camera 2 has no siren
        t1.btnExtMore.performClick();
        // A camera without a siren shows alarm_status_off, and tapping it neither asks nor changes
        // the hub.
        AppHarness.waitFor("no siren", 3000, () -> icon(t1.btnCAlarm) == R.drawable.alarm_status_off);
        t1.btnCAlarm.performClick();
        AppHarness.run(300);
        assertNull(AppHarness.dialog());
        assertFalse(cam(1).optBoolean("siren"));
    }

    @Test
    public void powerSavingPromptContinueKeepsTheStreamStopEndsIt() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        // A 2000 ms timeout brings the power-saving prompt soon after playing starts.
        hubA.media().setPowerSaveTimeout(2000);
        LiveFragment.ViewHolder t0 = play(0);
        AppHarness.waitFor("the power-saving prompt", 5000, () -> AppHarness.dialog() != null);
        AlertDialog d = (AlertDialog) AppHarness.dialog();
        assertEquals(main.getString(R.string.tips_SavePower_Message), message(d));
        // Continue keeps the stream: frames keep coming and the hub still counts one viewer.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.run(300);
        assertNull(AppHarness.dialog());
        Bitmap before = shown(t0.ImageRender);
        AppHarness.waitFor("frames after Continue", 3000, () -> shown(t0.ImageRender) != before);
        assertEquals(1, cam(0).optInt("viewers"));

        AppHarness.waitFor("the prompt again", 5000, () -> AppHarness.dialog() != null);
        ((AlertDialog) AppHarness.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.run(300);
        assertEquals(0, cam(0).optInt("viewers"));
        assertEquals(View.VISIBLE, t0.btnPlay.getVisibility());
    }

    @Test
    public void talkBusyAndUnansweredPowerSavingPrompt() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LiveFragment.ViewHolder t0 = play(0);

        // Another phone talks to camera 1: the hub refuses with 1126 and the app says so.
        Hub.Session other = hubA.connect("admin", "123456", null);
        hubA.media().setTalking(other, 0, true, 4, 1);
        t0.btnTalk.performClick();
        AppHarness.waitFor("the busy notice", 3000, () -> toasts().contains(main.getString(R.string.txtOtherTalkbacking)));
        assertFalse(MainActivity._Tunnel.IsTalking());
        // After the refusal talk stays off and the button keeps its inverse icon.
        assertEquals(R.drawable.ic_menu_microphone_inverse, icon(t0.btnTalk));
        other.close();

        // The power-saving prompt left unanswered stops the stream after 15 s.
        hubA.media().setPowerSaveTimeout(0);
        AppHarness.waitFor("the power-saving prompt", 3000, () -> AppHarness.dialog() != null);
        // Nobody answers the prompt; after 15 s of main-looper time it closes and the stream
        // stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AppHarness.run(300);
        assertNull(AppHarness.dialog());
        assertEquals(0, cam(0).optInt("viewers"));
        assertEquals(View.VISIBLE, t0.btnPlay.getVisibility());
    }

    @Test
    public void lowBitRateWarningOnlyWhileListening() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        assertEquals(0, MainActivity._Tunnel.SetStreamCtrl(0, (byte) 5, 3000));     // lowest video quality
        LiveFragment.ViewHolder t0 = play(0);
        // Within 1.5 s of muted playing no low bit-rate warning may appear.
        AppHarness.run(1500);
        assertFalse(toasts().contains(main.getString(R.string.txtLowBitRate)));
        t0.btnAudio.performClick();
        // Turning listening on brings the warning for the lowered video quality.
        AppHarness.waitFor("the low bit-rate warning", 3000, () -> toasts().contains(main.getString(R.string.txtLowBitRate)));
    }

    /** Removing a camera through the Live tab's own prompt (DeleteCameraDevice) waits for the hub on a worker, under the waiting dialog. */
    @Test
    public void removeCameraWaitsForTheHubUnderTheWaitingDialog() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        LiveFragment.DeleteCameraDevice(1);
        ((AlertDialog) AppHarness.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs main-looper tasks one at a time until the waiting dialog shows or nothing is left,
        // so the listener cannot finish the whole removal unseen.
        while (!(AppHarness.dialog() instanceof ProgressDialog) && !shadowOf(Looper.getMainLooper()).isIdle())
            shadowOf(Looper.getMainLooper()).runOneTask();                          // up to the OK listener, one task at a time
        // A ProgressDialog here proves the OK listener returned before the hub answered, the
        // waiting being done on a worker.
        assertTrue("the OK listener returns with the waiting dialog up", AppHarness.dialog() instanceof ProgressDialog);
        AppHarness.waitFor("camera 2 removed", 10000, () -> main.getString(R.string.txtRemoveCameraSuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppHarness.dialog());
        // The hub no longer has a camera in slot 1 and the tab counts one enabled camera.
        assertFalse(hubA.isPaired(1));
        assertEquals(1, LiveFragment._EnableCameraCount);
    }

    /** On resume the Live tab asks the hub for its cameras on a worker; the tiles follow the answer. */
    @Test
    public void resumeReadsTheCamerasWithoutHoldingTheUiThread() throws Exception
    {
        MainActivity main = AppHarness.startWithHubA();
        Hub.Session other = hubA.connect("admin", "123456", null);          // another phone unpairs camera 2
        // The second session changes the camera status of slot 1 behind the app's back.
        other.send(0, 2052, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraStatusReq.parseContent(1, 0));
        other.close();
        // Pausing and resuming the activity makes the Live tab read the cameras again.
        EventsTest.controller(main).pause().resume();
        // Straight after resume the count is still 2, showing the read runs off the UI thread.
        assertEquals("resume does not wait for the hub", 2, LiveFragment._EnableCameraCount);
        AppHarness.waitFor("one camera", 10000, () -> LiveFragment._EnableCameraCount == 1);
    }
}
