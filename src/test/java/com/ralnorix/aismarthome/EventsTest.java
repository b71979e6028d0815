/*
 * Drives the Events tab end to end under Robolectric against Hub A's simulated recording store.
 * Each test seeds HubRecordings with events at dates built from the machine clock, starts the app
 * through AppHarness, switches to tab index 2 and waits for an exact number of list rows. It then
 * acts through the list, the month and day strips, the playback screen or a row's download icon.
 * Results are checked against the hub's own event list, the latest toast, the open dialog and
 * files under the app's Movies directory. Helpers read rows as text, wait with or without running
 * the main looper, and reach private state by reflection.
 */
package com.ralnorix.aismarthome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import standin.hub.Hub;
import standin.hub.HubRecordings;
import standin.hub.HubRegistry;

/** The Events tab (browse, play on the hub, download and watch, delete) against Hub A's recordings. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest
{
    /**
     * Hub A's recording store; tests seed events into it and read it back to confirm deletes
     * happened on the hub, not only in the list.
     */
    private HubRecordings rec;

    @Before
    public void setUp() throws Exception
    {
        // The store is fetched after newWorld, so it belongs to the hub of the world this test
        // runs in.
        AppHarness.newWorld();
        rec = HubRegistry.get(AppHarness.HUB_A).recordings();
    }

    /** The hub clock's date (the machine's, as after a reset), shifted by months, as "yyyy-MM-dd" and "yyyy/MM/dd". */
    private static String day(int months, int dayOfMonth, String pattern)
    {
        // Calendar.add clamps the day of month, so shifting the 31st back one month lands on that
        // month's last day before any explicit day is set.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        // A dayOfMonth of 0 keeps the current day, so day(0, 0, p) is today and day(-1, 1, p) is
        // the 1st of last month.
        if (dayOfMonth > 0) c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    /**
     * Read through the fragment's static _this, which is null until the Events fragment exists;
     * waitRows checks that first.
     */
    private static View events() { return EventFragment._this.getView(); }

    private static ListView list() { return events().findViewById(R.id.eventListView); }

    /** The rows as shown: "CHnn yyyy/MM/dd HH:mm:ss". */
    private static List<String> rows()
    {
        List<String> out = new ArrayList<>();
        // The adapter can be null before the first query answers; the loop guard then returns an
        // empty list.
        ListAdapter ad = list().getAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++)
        {
            // A null convertView makes the adapter build a fresh row, so reading does not depend
            // on which rows are laid out on screen.
            View v = ad.getView(i, null, list());
            // Time text first, then info text, joined by one space; the expected strings in the
            // tests follow this order.
            out.add(((TextView) v.findViewById(R.id.li_event_time_text)).getText() + " "
                    + ((TextView) v.findViewById(R.id.li_event_info_text)).getText());
        }
        return out;
    }

    private static void waitRows(int n) throws Exception
    {
        // The null checks short-circuit so rows() is never called before the fragment has a view;
        // the count must match exactly, so extra rows also time out.
        AppHarness.waitFor(n + " event rows", 10000, () -> EventFragment._this != null && EventFragment._this.getView() != null && rows().size() == n);
    }

    @Test
    public void monthsDaysNewestFirstByCameraAndEmptyDay() throws Exception
    {
        // The same day in two formats: the one recordAt takes and the one the list shows.
        String today = day(0, 0, "yyyy-MM-dd"), shown = day(0, 0, "yyyy/MM/dd");
        rec.recordAt(0, HubRecordings.KIND_MANUAL, 3, today + " 08:00:00");
        rec.recordAt(1, HubRecordings.KIND_MOTION, 3, today + " 09:30:00");
        rec.recordAt(0, HubRecordings.KIND_MOTION, 3, today + " 10:45:10");
        // Last month's event must not appear until that month and day are picked in the strips.
        rec.recordAt(0, HubRecordings.KIND_MOTION, 3, day(-1, 1, "yyyy-MM-dd") + " 12:00:00");
        MainActivity main = AppHarness.startWithHubA();

        MainActivity._TabHost.setCurrentTab(2);
        waitRows(3);
        // Newest first across both cameras; slot 0 shows as CH01 and slot 1 as CH02.
        assertEquals(List.of("CH01 " + shown + " 10:45:10", "CH02 " + shown + " 09:30:00", "CH01 " + shown + " 08:00:00"), rows());

        // The Live tile's event button of camera 1: the same day, that camera only.
        MainActivity._TabHost.setCurrentTab(0);
        AppHarness.run(300);
        // tile() throws while the Live tiles are not built yet, so the condition catches its
        // exceptions and AssertionError and reports false.
        AppHarness.waitFor("camera 1's tile", 5000, () -> { try { return tile(0).btnEvent != null; } catch (Exception | AssertionError e) { return false; } });
        tile(0).btnEvent.performClick();
        // Two rows, both slot 0's events of today; camera 2's 09:30 event is filtered out.
        waitRows(2);
        assertEquals(List.of("CH01 " + shown + " 10:45:10", "CH01 " + shown + " 08:00:00"), rows());

        // Last month (the strip's eleventh of twelve), its 1st day, then its empty 2nd day.
        ((LinearLayout) events().findViewById(R.id.monthSlider)).getChildAt(10).performClick();
        ((LinearLayout) events().findViewById(R.id.daySlider)).getChildAt(0).performClick();
        // Only the 12:00 event exists on the 1st of last month.
        waitRows(1);
        assertEquals(List.of("CH01 " + day(-1, 1, "yyyy/MM/dd") + " 12:00:00"), rows());
        ((LinearLayout) events().findViewById(R.id.daySlider)).getChildAt(1).performClick();
        // An empty day is recognised by the no-result toast, since the row count alone cannot tell
        // a finished query from one not yet answered.
        AppHarness.waitFor("no-result toast", 10000, () -> main.getString(R.string.txtNoResultFound).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows().size());
    }

    @Test
    public void tapEventPlaysFramesWithTimesPauseResumeAndEndNotice() throws Exception
    {
        // One event on slot 1 with length 3, which the player later shows as CH 2 and a total of
        // 00:03.
        rec.recordAt(1, HubRecordings.KIND_MOTION, 3, day(0, 0, "yyyy-MM-dd") + " 07:00:00");
        AppHarness.startWithHubA();
        MainActivity._TabHost.setCurrentTab(2);
        waitRows(1);

        // The click passes a freshly built row view; the playback screen is then taken from the
        // start queue.
        list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
        PlaybackActivity play = AppHarness.startNext(PlaybackActivity.class).get();
        TextView now = play.findViewById(R.id.txt_now_time), total = play.findViewById(R.id.txt_total_time);
        ImageView monitor = play.findViewById(R.id.monitor);
        View button = play.findViewById(R.id.play_and_pause);
        // Waiting for 00:01 proves frames are being played and the clock advances.
        AppHarness.waitFor("a second played", 10000, () -> "00:01".equals(now.getText().toString()));
        assertEquals("00:03", total.getText().toString());
        assertEquals("CH 2", ((TextView) play.findViewById(R.id.txtEventType)).getText().toString());
        assertNotNull(((BitmapDrawable) monitor.getDrawable()).getBitmap());
        // The listener sums bytes written to any AudioTrack; any positive total after the audio
        // button shows the recording's sound reached the speaker.
        AtomicInteger heard = new AtomicInteger();                   // the recording's sound on the phone's speaker
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.addAndGet(data.length));
        play.findViewById(R.id.btnAudio).performClick();
        AppHarness.waitFor("the recording's sound", 3000, () -> heard.get() > 0);

        button.performClick();                                       // pause: the time stands
        AppHarness.run(100);
        // The button's tag carries its state: play, pause or stop.
        assertEquals("pause", button.getTag());
        String stood = now.getText().toString();
        AppHarness.run(1000);
        // A full second of looper time leaves the shown time unchanged while paused.
        assertEquals(stood, now.getText().toString());
        button.performClick();                                       // resume, and play to the end
        AppHarness.waitFor("end notice", 10000, () -> play.getString(R.string.tips_play_record_end).equals(ShadowToast.getTextOfLatestToast()));
        AppHarness.run(100);
        // At the end the button is back to stop and the clock resets to 00:00.
        assertEquals("stop", button.getTag());
        assertEquals("00:00", now.getText().toString());
        play.onBackPressed();                                        // the played row is greyed
        AppHarness.run(200);
        // A played row's time text turns to the grey 0xFFCCCCCC.
        assertEquals(0xFFCCCCCC, ((TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.li_event_time_text)).getCurrentTextColor());
    }

    @Test
    public void afterLiveViewDownloadConvertWatchMarkAndDeleteTheFile() throws Exception
    {
        // Length 8 here leaves time for live view and the tab switch before the download.
        rec.recordAt(0, HubRecordings.KIND_MANUAL, 8, day(0, 0, "yyyy-MM-dd") + " 06:00:00");
        MainActivity main = AppHarness.startWithHubA();
        tile(0).btnPlay.performClick();                                // live view first: the day is queried through mHandler
        AppHarness.run(500);
        // Confirms live view is running before the Events tab is opened.
        assertTrue(MainActivity._isStreaming);
        MainActivity._TabHost.setCurrentTab(2);
        waitRows(1);
        // Calendar.MONTH is zero-based and padded to two digits, so a recording in March gives
        // month part 02; the time part 060000 comes from the 06:00:00 event.
        File mp4 = new File(main.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "dump_" + day(0, 0, "yyyy") + String.format("%02d", Calendar.getInstance().get(Calendar.MONTH)) + day(0, 0, "dd") + "_060000.mp4");

        // The download icon shows while no local file exists for the row.
        assertEquals(View.VISIBLE, list().getAdapter().getView(0, null, list()).findViewById(R.id.download).getVisibility());
        List<String> progress = download(0, mp4);
        // The pattern needs a percent from 1 to 99, so at least one message strictly between start
        // and finish must have been seen.
        assertTrue(progress.toString(), progress.stream().anyMatch(m -> m.matches(main.getString(R.string.loading) + " [1-9][0-9]?% .*Mbps\\)")));
        // MainActivity is paused before the player is built and stopped after, in the order a
        // phone uses when one screen covers another.
        ActivityController<MainActivity> mc = controller(main).pause();
        PlayBack3Activity watch = AppHarness.startNext(PlayBack3Activity.class).get();
        mc.stop();
        assertEquals(mp4.getName(), watch.getSupportActionBar().getTitle().toString());
        ShadowVideoView video = shadowOf((VideoView) watch.findViewById(R.id.videoView));
        assertEquals(mp4.getAbsolutePath(), video.getVideoPath());
        // START means the video view was told to play the converted file.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        byte[] head = java.nio.file.Files.readAllBytes(mp4.toPath());
        // Bytes 4 to 7 of an MP4 hold the box type ftyp.
        assertEquals("ftyp", new String(head, 4, 4));                   // an MP4; the .avi is gone
        assertFalse(new File(mp4.getPath().replace(".mp4", ".avi")).exists());

        watch.onBackPressed();                                         // back on the Events tab: the row is marked, then the prompt
        // Bringing MainActivity back through its controller is what makes it mark the row and ask
        // about deleting.
        mc.restart().start().resume();
        AppHarness.run(300);
        View row = list().getAdapter().getView(0, null, list());
        // The icon is hidden once the row's file exists locally.
        assertEquals(View.GONE, row.findViewById(R.id.download).getVisibility());
        AlertDialog ask = (AlertDialog) AppHarness.dialog();
        assertEquals(main.getString(R.string.delete_videofile), ((TextView) ask.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // Yes deletes
        // After Yes the file is gone and the reloaded row shows the icon again.
        AppHarness.waitFor("file deleted, row reloaded without it", 10000, () -> !mp4.exists() && rows().size() == 1
                && list().getAdapter().getView(0, null, list()).findViewById(R.id.download).getVisibility() == View.VISIBLE);
    }

    @Test
    public void longPressDeleteAndDeleteWhilePlaying() throws Exception
    {
        String today = day(0, 0, "yyyy-MM-dd");
        rec.recordAt(0, HubRecordings.KIND_MANUAL, 3, today + " 05:00:00");
        rec.recordAt(1, HubRecordings.KIND_MOTION, 3, today + " 05:30:00");
        MainActivity main = AppHarness.startWithHubA();
        MainActivity._TabHost.setCurrentTab(2);
        waitRows(2);

        // A null view is enough for the long-click listener; position 0 is the newest row.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);     // the newest: CH02 05:30
        AlertDialog ask = (AlertDialog) AppHarness.dialog();
        assertEquals(main.getString(R.string.deleteFile_message), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitRows(1);
        assertEquals(main.getString(R.string.delete_playback_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("CH01 " + day(0, 0, "yyyy/MM/dd") + " 05:00:00"), rows());
        // The hub's store also holds one event, so the delete reached the hub.
        assertEquals(1, rec.events().size());

        // The remaining row, CH01 05:00, is played.
        list().performItemClick(null, 0, 0);                                        // play it, then Delete there
        PlaybackActivity play = AppHarness.startNext(PlaybackActivity.class).get();
        AppHarness.waitFor("playing", 10000, () -> "play".equals(play.findViewById(R.id.play_and_pause).getTag()));
        play.findViewById(R.id.btnDeletplayback).performClick();
        ((AlertDialog) AppHarness.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle runs the dialog's Yes listener; after that the looper is not run, so the hub
        // delete must finish on a worker thread.
        shadowOf(Looper.getMainLooper()).idle();                                    // the Yes listener runs
        waitWithoutUiThread("the hub deletes it while the UI thread is left alone", 10000, () -> rec.events().isEmpty());
        // Only now is the looper run again, letting the screen close and toast.
        AppHarness.waitFor("deleted and closed", 10000, play::isFinishing);
        assertEquals(main.getString(R.string.delete_playback_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rec.events().size());
    }

    @Test
    public void anotherPhoneReadingTheCardBlocksDeleteDownloadPlaybackAndList() throws Exception
    {
        // The event is kept so the other session can start a playback of exactly it.
        HubRecordings.Event e = rec.recordAt(0, HubRecordings.KIND_MANUAL, 3, day(0, 0, "yyyy-MM-dd") + " 04:00:00");
        MainActivity main = AppHarness.startWithHubA();
        MainActivity._TabHost.setCurrentTab(2);
        waitRows(1);
        // A second session with the same credentials stands for another phone.
        Hub.Session other = HubRegistry.get(AppHarness.HUB_A).connect("admin", "123456", null);
        // A non-null result means the other session's playback started, so the hub has another
        // reader for the rest of the test.
        assertNotNull(rec.startPlayback(other, 0, e.time(), 1, 5000));

        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        ((AlertDialog) AppHarness.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.run(100);
        // The delete is refused while the other reader is active, and the hub keeps the event.
        assertEquals(main.getString(R.string.delete_playback_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rec.events().size());

        list().getAdapter().getView(0, null, list()).findViewById(R.id.download).performClick();
        // The download is refused with the busy text.
        AppHarness.waitFor("busy toast", 10000, () -> "Another person is playing or downloading the file.".equals(ShadowToast.getTextOfLatestToast()));

        list().performItemClick(null, 0, 0);
        PlaybackActivity play = AppHarness.startNext(PlaybackActivity.class).get();
        // The playback request gets no start and ends with the timeout toast.
        AppHarness.waitFor("no start", 10000, () -> play.getString(R.string.tips_play_record_timeout).equals(ShadowToast.getTextOfLatestToast()));
        play.onBackPressed();

        ((LinearLayout) events().findViewById(R.id.daySlider)).getChildAt(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1).performClick();
        // Re-querying today's day (strip child index is day of month minus one) shows the
        // framework AlertDialog, not the androidx one, with the other-playing text.
        AppHarness.waitFor("other-playing dialog", 10000, () -> AppHarness.dialog() instanceof android.app.AlertDialog
                && main.getString(R.string.txtOtherPlaying).equals(shadowOf((android.app.AlertDialog) AppHarness.dialog()).getMessage().toString()));
    }

    @Test
    public void downloadRetriesADamagedPageKeepsTheFileOnNoAndFailsOnABadLink() throws Exception
    {
        String today = day(0, 0, "yyyy-MM-dd");
        // Two events: row 0 is the newer 03:30 on slot 1, row 1 the 03:00 on slot 0.
        rec.recordAt(0, HubRecordings.KIND_MANUAL, 3, today + " 03:00:00");
        rec.recordAt(1, HubRecordings.KIND_MANUAL, 3, today + " 03:30:00");
        MainActivity main = AppHarness.startWithHubA();
        MainActivity._TabHost.setCurrentTab(2);
        waitRows(2);
        File dir = main.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        String name = "dump_" + day(0, 0, "yyyy") + String.format("%02d", Calendar.getInstance().get(Calendar.MONTH)) + day(0, 0, "dd");
        File first = new File(dir, name + "_030000.mp4"), second = new File(dir, name + "_033000.mp4");

        rec.garblePages(1);                                  // page 0 fails its CRC check once, is asked again
        // Row 1 is the 03:00 event, so its file is first.
        download(1, first);
        // Leaving for the player and coming back triggers the delete prompt once.
        ActivityController<MainActivity> mc = controller(main).pause();
        AppHarness.startNext(PlayBack3Activity.class).get().onBackPressed();
        mc.resume();
        AppHarness.run(300);
        ((AlertDialog) AppHarness.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // No keeps it
        AppHarness.run(300);
        // No keeps the local file.
        assertTrue(first.exists());
        mc.pause().resume();
        AppHarness.run(300);
        // A second pause and resume asks nothing more: the prompt comes once per downloaded file.
        assertNull("asked once", AppHarness.dialog());

        rec.garblePages(1000);                               // every page damaged: the download gives up
        // Row 0 is the 03:30 event, downloaded into second.
        list().getAdapter().getView(0, null, list()).findViewById(R.id.download).performClick();
        AppHarness.waitFor("failure toast", 30000, () -> "Video Download Fail".equals(ShadowToast.getTextOfLatestToast()));
        // showedToast looks at every toast shown, not only the latest.
        assertTrue(ShadowToast.showedToast("The network is not stable."));
        // A failed download leaves neither the MP4 nor the intermediate AVI.
        assertFalse(second.exists() || new File(dir, name + "_033000.avi").exists());
    }

    @Test
    public void olderHubFirmwareHidesTheDownloadIcon() throws Exception
    {
        // The hub's private firmware string is replaced by reflection before the app starts and
        // connects.
        java.lang.reflect.Field rx = Hub.class.getDeclaredField("rxInfo");
        rx.setAccessible(true);
        rx.set(HubRegistry.get(AppHarness.HUB_A), "HUB-RX-200701");
        rec.recordAt(0, HubRecordings.KIND_MANUAL, 3, day(0, 0, "yyyy-MM-dd") + " 02:00:00");
        AppHarness.startWithHubA();
        MainActivity._TabHost.setCurrentTab(2);
        waitRows(1);
        // With this firmware string the row hides its download icon.
        assertEquals(View.GONE, list().getAdapter().getView(0, null, list()).findViewById(R.id.download).getVisibility());
    }

    /** The download and the conversion of a recording go on while the UI thread is left alone; the player then starts. */
    @Test
    public void downloadAndConversionNeedNoUiThread() throws Exception
    {
        rec.recordAt(0, HubRecordings.KIND_MANUAL, 3, day(0, 0, "yyyy-MM-dd") + " 01:00:00");
        MainActivity main = AppHarness.startWithHubA();
        MainActivity._TabHost.setCurrentTab(2);
        waitRows(1);
        File dir = main.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        String name = "dump_" + day(0, 0, "yyyy") + String.format("%02d", Calendar.getInstance().get(Calendar.MONTH)) + day(0, 0, "dd") + "_010000";
        File mp4 = new File(dir, name + ".mp4"), avi = new File(dir, name + ".avi");

        list().getAdapter().getView(0, null, list()).findViewById(R.id.download).performClick();
        // The looper is not run while waiting, so both download and conversion must go on off the
        // UI thread.
        waitWithoutUiThread("the converted file", 30000, () -> mp4.exists() && !avi.exists());
        // The player start is requested on the UI thread, so this wait runs the looper.
        AppHarness.waitFor("the player", 5000, EventsTest::playerStarted);
        assertEquals(mp4, PlayBack3Activity._PlayBackFile);
    }

    /** A pause left standing when a playback was closed does not turn the next playback's pause button around. */
    @Test
    public void pauseInANewPlaybackAfterAClosedPausedOne() throws Exception
    {
        // Length 8 leaves the playback running long enough to be paused.
        rec.recordAt(0, HubRecordings.KIND_MANUAL, 8, day(0, 0, "yyyy-MM-dd") + " 09:00:00");
        AppHarness.startWithHubA();
        MainActivity._TabHost.setCurrentTab(2);
        waitRows(1);
        // Two rounds: the second playback's pause must work though the first was closed while
        // paused.
        for (int i = 0; i < 2; i++)
        {
            list().performItemClick(null, 0, 0);
            PlaybackActivity play = AppHarness.startNext(PlaybackActivity.class).get();
            View button = play.findViewById(R.id.play_and_pause);
            AppHarness.waitFor("playing", 10000, () -> "play".equals(button.getTag()));
            button.performClick();
            AppHarness.run(100);
            // The message names the round that failed.
            assertEquals("playback " + (i + 1), "pause", button.getTag());
            play.onBackPressed();                                    // closed while paused
            AppHarness.run(300);
        }
    }

    /** The downloaded clip's player turned to landscape shows the video alone. */
    @Test
    public void downloadedClipInLandscapeHidesTheToolbar() throws Exception
    {
        // The player's static file is set before setup builds and resumes the activity.
        PlayBack3Activity._PlayBackFile = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "dump_clip.mp4");
        PlayBack3Activity watch = org.robolectric.Robolectric.buildActivity(PlayBack3Activity.class).setup().get();
        assertEquals(View.VISIBLE, watch.findViewById(R.id.Toolbar).getVisibility());
        // +land adds landscape to the current qualifiers; the change is then passed to the
        // activity by hand.
        RuntimeEnvironment.setQualifiers("+land");
        watch.onConfigurationChanged(watch.getResources().getConfiguration());
        assertEquals(View.GONE, watch.findViewById(R.id.Toolbar).getVisibility());
    }

    /** Waits for the condition in real time without running the UI thread's queue (so no UI-thread task helps it). */
    private static void waitWithoutUiThread(String what, int timeoutMs, java.util.function.BooleanSupplier condition) throws Exception
    {
        // The condition is checked before each sleep, so a condition already true returns at once;
        // t counts only sleep time.
        for (int t = 0; !condition.getAsBoolean(); t += 50)
        {
            // The timeout is an AssertionError so a test fails with the awaited thing named.
            if (t >= timeoutMs) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Taps row's download icon and runs until the MP4 is there; returns the waiting dialog's texts seen meanwhile. */
    private static List<String> download(int row, File mp4) throws Exception
    {
        // Every ProgressDialog message seen is recorded, repeats included, for the caller's check
        // and the failure text.
        List<String> seen = new ArrayList<>();
        list().getAdapter().getView(row, null, list()).findViewById(R.id.download).performClick();
        // Ends only when the MP4 exists and the player has been asked for; each step runs 50 ms of
        // looper time, up to just over 20000 ms.
        for (int t = 0; !mp4.exists() || !playerStarted(); t += 50)
        {
            if (t > 20000) throw new AssertionError("no download: " + seen);
            AppHarness.run(50);
            if (AppHarness.dialog() instanceof ProgressDialog) seen.add(shadowOf((ProgressDialog) AppHarness.dialog()).getMessage().toString());
        }
        return seen;
    }

    /** True when the last activity the app asked for is the downloaded clip's player. */
    private static boolean playerStarted()
    {
        // peekNextStartedActivity leaves the intent queued, so a later startNext can still take
        // it.
        android.content.Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next != null && next.getComponent() != null && PlayBack3Activity.class.getName().equals(next.getComponent().getClassName());
    }

    /** The host's controller of an activity it started (held by its shadow). */
    @SuppressWarnings("unchecked")
    static <T extends android.app.Activity> ActivityController<T> controller(T activity) throws Exception
    {
        // Reads ShadowActivity's private controller field, letting tests drive pause, stop and
        // resume of an activity AppHarness started.
        java.lang.reflect.Field f = org.robolectric.shadows.ShadowActivity.class.getDeclaredField("controller");
        f.setAccessible(true);
        return (ActivityController<T>) f.get(shadowOf(activity));
    }

    @SuppressWarnings("unchecked")
    private static LiveFragment.ViewHolder tile(int ch) throws Exception
    {
        // _holderArrays is static, hence get(null); tiles are matched by their CH field.
        java.lang.reflect.Field f = LiveFragment.class.getDeclaredField("_holderArrays");
        f.setAccessible(true);
        for (LiveFragment.ViewHolder h : (List<LiveFragment.ViewHolder>) f.get(null)) if (h.CH == ch) return h;
        // Thrown when no tile matches yet; the caller's waitFor catches it and keeps waiting.
        throw new AssertionError("no tile " + ch);
    }
}
