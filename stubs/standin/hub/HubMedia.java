/*
 * Part of the hub device stand-in (package standin.hub): live media of the camera slots.
 * Frames of each streamed camera at 5 fps on the hub's own media thread (encoded frame as a
 * byte[] to OnRawData, picture with flag 113 as an android.graphics.Bitmap showing the camera's
 * name and the hub time to OnDecodedData, 8 kHz 16-bit mono PCM to the audio callbacks, which the
 * client lets through only while its audio is enabled); talk (the phone's microphone through
 * android.media.AudioRecord, kept and counted per slot by the hub; busy notice 1126 when another
 * session talks on that camera); the live switches and status: 2148/2149 device status, 2062 manual
 * record, 2152 PIR, 2156 light, 2160 siren, 4099 bit-rate report; power saving: 1105 notice after
 * the live-view time-out, reset by SetLiveViewTimeOut, stream ended if no reset follows. A manual
 * recording goes on the card (HubRecordings) when it stops.
 */
package standin.hub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class HubMedia extends HubModule
{
    /** OnDecodedData flag of a Bitmap frame. */
    static final int FLAG_BITMAP = 113;
    static final int WIDTH = 640, HEIGHT = 360;
    /** One tick of the media thread: a frame and 200 ms of sound per streamed camera (5 fps). */
    static final int FRAME_MS = 200;
    static final int AUDIO_RATE = 8000;
    /** Encoded stream KB/s for video quality 1 (best) .. 5 (HubSettings' per-camera quality). */
    private static final int[] KB_PER_S = {96, 160, 96, 64, 40, 24};
    /** Ticks of the bit-rate and frame-rate window (1 s). */
    private static final int WINDOW = 1000 / FRAME_MS;
    /** Pace of the 2149 answers to 2148 (the app asks again on every answer). */
    private static final int STATUS_MS = 1000;
    /** Ticks the hub waits for SetLiveViewTimeOut after a 1105 notice before it ends the stream. */
    private static final int GRACE_TICKS = 20000 / FRAME_MS;

    /** Live state of one camera (what 2149 reports). */
    private static final class Cam
    {
        boolean recording, pir, light, siren;
        int battery, rf;
        /** Hub clock when the manual recording started. */
        long recordStart;
        long talkBytes;
        int talkPeak;
    }

    /** One session's live view. */
    private static final class View
    {
        final boolean[] on = new boolean[Hub.SLOTS];
        final long[] frameNo = new long[Hub.SLOTS];
        final long[] deadline = new long[Hub.SLOTS];
        final boolean[] noticed = new boolean[Hub.SLOTS];
        final int[] reportedKbps = new int[Hub.SLOTS];
        final Bitmap[] last = new Bitmap[Hub.SLOTS];
        final int[] bytes = new int[WINDOW], frames = new int[WINDOW], fails = new int[WINDOW];
        /** Current window slot, and ticks filled since streaming began (at most WINDOW). */
        int slot, filled;
        boolean statusPending;
        Talk talk;

        boolean streaming()
        {
            for (boolean b : on)
                if (b)
                    return true;
            return false;
        }
    }

    /** One frame to deliver outside the lock. */
    private static final class Job
    {
        Hub.Session session;
        View view;
        int ch, quality;
        long no, time;
        byte[] status, notice;
        String name;
    }

    private final Cam[] cams = new Cam[Hub.SLOTS];
    private final Map<Hub.Session, View> views = new HashMap<>();
    private int powerSaveMs;
    private long tick;
    private Thread pump;

    HubMedia(Hub hub)
    {
        super(hub);
        hub.on(2148, (s, ch, req) -> {
            final int slot = Bytes.i32(req, 0, -1);
            final View v = views.get(s);
            if (slot < 0 || slot >= Hub.SLOTS || v == null || v.statusPending)
                return null;
            v.statusPending = true;
            hub.later(STATUS_MS, () -> {
                v.statusPending = false;
                if (s.open && s.link() != null)
                    s.link().onCommand(2149, slot, status(slot));
            });
            return null;
        });
        hub.on(2062, (s, ch, req) -> {
            int slot = Bytes.i32(req, 0, -1), on = Bytes.i32(req, 4, -1);
            Cam c = cam(slot);
            if (c == null || on < 0 || on > 1 || (on == 1 && !hub.settings.sdPresent))
                return Bytes.pair(slot, -1);
            if (on == 1 && !c.recording)
                c.recordStart = now();
            else if (on == 0 && c.recording)      // the recording goes on the card as a manual event from its start
                hub.recordings.recordAt(slot, HubRecordings.KIND_MANUAL, (int) Math.max(1, (now() - c.recordStart + 500) / 1000),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(c.recordStart)));
            c.recording = on == 1;
            return Bytes.pair(slot, 0);
        });
        hub.on(2152, (s, ch, req) -> toggle(req, 0));
        hub.on(2156, (s, ch, req) -> toggle(req, 1));
        hub.on(2160, (s, ch, req) -> toggle(req, 2));
        // Bit-rate report {ch, kbps, smoothed kbps}: kept per session, no answer.
        hub.on(4099, (s, ch, req) -> {
            int slot = Bytes.i32(req, 0, -1);
            View v = views.get(s);
            if (v != null && slot >= 0 && slot < Hub.SLOTS)
                v.reportedKbps[slot] = Bytes.i32(req, 8, 0);
            return null;
        });
    }

    // ---- switches and status ----

    /** 2152 PIR (what 0), 2156 light (1), 2160 siren (2): {ch, on 0/1} -> {ch, result}. */
    private byte[] toggle(byte[] req, int what)
    {
        int slot = Bytes.i32(req, 0, -1), on = Bytes.i32(req, 4, -1);
        Cam c = cam(slot);
        if (c == null || on < 0 || on > 1 || (what == 1 && !hub.cameras[slot].hasLight) || (what == 2 && !hub.cameras[slot].hasSiren))
            return Bytes.pair(slot, -1);
        if (what == 0)
            c.pir = on == 1;
        else if (what == 1)
            c.light = on == 1;
        else
            c.siren = on == 1;
        return Bytes.pair(slot, 0);
    }

    /** Live state of a paired slot, else null. */
    private Cam cam(int slot)
    {
        return hub.isPaired(slot) ? cams[slot] : null;
    }

    /** 2149 payload: {ch, recording, battery 0..3, RF 0..4, light, siren, PIR} (-1 = unsupported / unpaired). */
    private byte[] status(int slot)
    {
        Cam c = cam(slot);
        if (c == null)
            return new byte[] {(byte) slot, 0, -1, -1, -1, -1, -1};
        Hub.Camera k = hub.cameras[slot];
        return new byte[] {(byte) slot, (byte) (c.recording ? 1 : 0), (byte) c.battery, (byte) c.rf,
                (byte) (k.hasLight ? (c.light ? 1 : 0) : -1), (byte) (k.hasSiren ? (c.siren ? 1 : 0) : -1), (byte) (c.pir ? 1 : 0)};
    }

    /** The hub's clock (machine clock + the offset 2084 left). */
    private long now()
    {
        return System.currentTimeMillis() + hub.settings.clockOffsetMs;
    }

    // ---- streams (called by MetaClient.Client / P2PTunnel without the hub lock) ----

    /** MetaClient.Client.StartStream(ch, false): start sending ch's frames to the session; false if it cannot. */
    public boolean startStream(Hub.Session session, int ch)
    {
        synchronized (hub)
        {
            if (!session.open || cam(ch) == null)
                return false;
            View v = view(session);
            if (!v.on[ch])
            {
                v.on[ch] = true;
                v.frameNo[ch] = 0;
                v.noticed[ch] = false;
                v.deadline[ch] = tick + powerSaveMs / FRAME_MS;
            }
            if (pump == null)
            {
                pump = new Thread(this::pump, "hub-media-" + hub.uid);
                pump.setDaemon(true);
                pump.start();
            }
            return true;
        }
    }

    /** MetaClient.Client.StopStream(ch[, false]). */
    public void stopStream(Hub.Session session, int ch)
    {
        synchronized (hub)
        {
            View v = views.get(session);
            if (v == null || ch < 0 || ch >= Hub.SLOTS)
                return;
            v.on[ch] = false;
            if (!v.streaming())
                clearWindow(v);
        }
    }

    /** MetaClient.Client.GetSnapshot(ch): the last frame of ch as an android.graphics.Bitmap, or null. */
    public Object snapshot(Hub.Session session, int ch)
    {
        synchronized (hub)
        {
            View v = views.get(session);
            return v == null || ch < 0 || ch >= Hub.SLOTS ? null : v.last[ch];
        }
    }

    /** P2PTunnel.SetLiveViewTimeOut(flags, timeoutMs): one byte per channel, 1 = keep that stream (power-saving count starts again). */
    public void setLiveViewTimeOut(Hub.Session session, byte[] flags, int timeoutMs)
    {
        synchronized (hub)
        {
            View v = views.get(session);
            for (int ch = 0; v != null && flags != null && ch < Math.min(flags.length, Hub.SLOTS); ch++)
                if (flags[ch] == 1 && v.on[ch])
                {
                    v.noticed[ch] = false;
                    v.deadline[ch] = tick + powerSaveMs / FRAME_MS;
                }
        }
    }

    /** P2PTunnel.GetBPS(): bytes per second the session receives (last second). */
    public long bps(Hub.Session session)
    {
        return rate(session, 0);
    }

    /** P2PTunnel.GetFPS(). */
    public int fps(Hub.Session session)
    {
        return rate(session, 1);
    }

    /** P2PTunnel.GetFailFPS(): frames per second whose delivery failed (the receiver threw). */
    public int failFps(Hub.Session session)
    {
        return rate(session, 2);
    }

    /** Bytes (0), frames (1) or failed frames (2) per second over the filled part of the session's window. */
    private int rate(Hub.Session session, int which)
    {
        synchronized (hub)
        {
            View v = views.get(session);
            if (v == null || v.filled == 0)
                return 0;
            return (int) (sum(which == 0 ? v.bytes : which == 1 ? v.frames : v.fails) * 1000L / (v.filled * FRAME_MS));
        }
    }

    private View view(Hub.Session session)
    {
        View v = views.get(session);
        if (v == null)
            views.put(session, v = new View());
        return v;
    }

    private static int sum(int[] a)
    {
        int n = 0;
        for (int x : a)
            n += x;
        return n;
    }

    private static void clearWindow(View v)
    {
        v.filled = 0;
        Arrays.fill(v.bytes, 0);
        Arrays.fill(v.frames, 0);
        Arrays.fill(v.fails, 0);
    }

    /** The media thread: one tick per FRAME_MS while any session streams; ends when none does. */
    private void pump()
    {
        while (true)
        {
            List<Job> jobs = new ArrayList<>();
            synchronized (hub)
            {
                tick++;
                boolean any = false;
                for (Map.Entry<Hub.Session, View> e : views.entrySet())
                {
                    View v = e.getValue();
                    v.slot = (v.slot + 1) % WINDOW;
                    v.bytes[v.slot] = v.frames[v.slot] = v.fails[v.slot] = 0;
                    if (v.streaming())
                        v.filled = Math.min(WINDOW, v.filled + 1);
                    for (int ch = 0; ch < Hub.SLOTS; ch++)
                    {
                        if (!v.on[ch])
                            continue;
                        Job j = new Job();
                        if (tick >= v.deadline[ch])
                        {
                            if (v.noticed[ch])
                            {
                                v.on[ch] = false;   // no answer to the power-saving notice: the stream ends
                                if (!v.streaming())
                                    clearWindow(v);
                                continue;
                            }
                            v.noticed[ch] = true;
                            v.deadline[ch] = tick + GRACE_TICKS;
                            j.notice = Bytes.pair(ch, 0);
                        }
                        any = true;
                        j.session = e.getKey();
                        j.view = v;
                        j.ch = ch;
                        j.no = v.frameNo[ch]++;
                        j.quality = hub.settings.cams[ch] == null ? 2 : hub.settings.cams[ch].quality;
                        j.name = hub.name + "  CAM " + (ch + 1);
                        j.time = now();
                        if (j.no == 0)
                            j.status = status(ch);
                        jobs.add(j);
                    }
                }
                if (!any)
                {
                    pump = null;
                    return;
                }
            }
            for (Job j : jobs)
                deliver(j);
            try
            {
                Thread.sleep(FRAME_MS);
            }
            catch (InterruptedException ex)
            {
                synchronized (hub)
                {
                    pump = null;
                }
                return;
            }
        }
    }

    /** Makes one frame (picture, encoded bytes, sound) and hands it to the session's tunnel. */
    private void deliver(Job j)
    {
        long pts = j.no * FRAME_MS;
        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(20 + 40 * j.ch, 40, 60));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(28);
        canvas.drawText(j.name, 16, 40, paint);
        canvas.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(j.time)), 16, HEIGHT - 20, paint);
        canvas.drawRect((j.no * 8) % WIDTH, 160, (j.no * 8) % WIDTH + 24, 200, paint);
        // Encoded frame: a key frame every 10 frames, twice the size of the others.
        int size = KB_PER_S[Math.max(0, Math.min(5, j.quality))] * 1024 * FRAME_MS / 1000 * (j.no % 10 == 0 ? 2 : 1) * 10 / 11;
        byte[] raw = new byte[Math.max(16, size)];
        new Random(j.no).nextBytes(raw);
        System.arraycopy(Bytes.utf8("RLNX"), 0, raw, 0, 4);
        Bytes.put32(raw, 4, j.ch);
        Bytes.put64(raw, 8, pts);
        // Sound: a 440 Hz tone.
        byte[] pcm = tone(440, j.no, FRAME_MS);
        HubLink link;
        synchronized (hub)
        {
            if (!j.session.open || !j.view.on[j.ch])
                return;
            link = j.session.link();
            j.view.last[j.ch] = frame;
            j.view.bytes[j.view.slot] += raw.length + pcm.length;
            j.view.frames[j.view.slot]++;
        }
        if (link == null)
            return;
        try
        {
            if (j.no == 0)
            {
                link.onVideoProbe(j.ch, "H264", WIDTH, HEIGHT);
                link.onAudioProbe(j.ch, "PCM", 0, 16, 1, AUDIO_RATE);
            }
            if (j.status != null)
                link.onCommand(2149, j.ch, j.status);
            if (j.notice != null)
                link.onCommand(1105, j.ch, j.notice);
            link.onVideoRaw(j.ch, j.no % 10 == 0 ? 1 : 0, raw, raw.length, pts);
            link.onVideoDecoded(j.ch, FLAG_BITMAP, frame, WIDTH * HEIGHT * 4, pts);
            link.onAudioRaw(j.ch, 0, pcm, pcm.length, pts);
        }
        catch (Throwable ex)
        {
            synchronized (hub)
            {
                j.view.fails[j.view.slot]++;
            }
        }
    }

    // ---- talk ----

    /** The talk of one session: the phone's microphone read by the library and sent to the hub. */
    private final class Talk extends Thread
    {
        final int ch;
        final View view;
        volatile boolean running = true;

        Talk(View view, int ch)
        {
            super("hub-talk-" + hub.uid + "-" + ch);
            this.view = view;
            this.ch = ch;
            setDaemon(true);
        }

        @Override
        public void run()
        {
            AudioRecord rec = null;
            try
            {
                byte[] block = new byte[AUDIO_RATE * 2 / 25];   // 40 ms
                rec = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(block.length * 4,
                                AudioRecord.getMinBufferSize(AUDIO_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
                rec.startRecording();
                long next = System.nanoTime();
                while (running)
                {
                    int n = rec.read(block, 0, block.length);
                    if (n > 0)
                        received(ch, block, n);
                    next += 40_000_000L;        // real time pace, also when read does not block
                    Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
                }
            }
            catch (Exception ex)
            {
                running = false;
            }
            finally
            {
                if (rec != null)
                    rec.release();
                synchronized (hub)
                {
                    if (view.talk == this)      // the microphone failed: talk has ended
                        view.talk = null;
                }
            }
        }
    }

    /** Block no (of ms each) of a tone of hz, as 16-bit mono PCM at AUDIO_RATE. */
    static byte[] tone(int hz, long no, int ms)
    {
        byte[] pcm = new byte[AUDIO_RATE * 2 * ms / 1000];
        for (int i = 0; i < pcm.length / 2; i++)
        {
            int s = (int) (3000 * Math.sin(2 * Math.PI * hz * (no * pcm.length / 2 + i) / AUDIO_RATE));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** The hub's side of talk: keeps count and peak level of the sound it receives for slot ch. */
    private void received(int ch, byte[] pcm, int n)
    {
        int peak = 0;
        for (int i = 0; i + 1 < n; i += 2)
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8)));
        synchronized (hub)
        {
            Cam c = cams[ch];
            c.talkBytes += n;
            c.talkPeak = Math.max(c.talkPeak, peak);
        }
    }

    /** P2PTunnel.SetTalking_NEW(ch, enable, a, b): the app passes (ch, on/off, 4, 1). Busy (1126) when another session talks on ch. */
    public void setTalking(Hub.Session session, int ch, boolean enable, int a, int b)
    {
        Talk start = null, stop = null;
        boolean busy = false;
        synchronized (hub)
        {
            if (!session.open)
                return;
            View v = view(session);
            if (!enable || (v.talk != null && v.talk.ch != ch))
            {
                stop = v.talk;
                v.talk = null;
            }
            if (enable && v.talk == null && cam(ch) != null)
            {
                for (View o : views.values())
                    busy |= o.talk != null && o.talk.ch == ch;
                if (!busy)
                    start = v.talk = new Talk(v, ch);
            }
        }
        if (stop != null)
            stop.running = false;
        if (start != null)
            start.start();
        if (busy && session.link() != null)
            session.link().onCommand(1126, ch, Bytes.pair(0, ch));
    }

    /** P2PTunnel.IsTalking(). */
    public boolean isTalking(Hub.Session session)
    {
        synchronized (hub)
        {
            View v = views.get(session);
            return v != null && v.talk != null;
        }
    }

    // ---- test hooks and what other modules read ----

    /** Test hook: the power-saving live-view time-out (the 1105 notice comes that long after a stream starts or is kept); counts again from now. */
    public void setPowerSaveTimeout(int ms)
    {
        synchronized (hub)
        {
            powerSaveMs = ms;
            for (View v : views.values())
                for (int ch = 0; ch < Hub.SLOTS; ch++)
                    if (v.on[ch] && !v.noticed[ch])
                        v.deadline[ch] = tick + ms / FRAME_MS;
        }
    }

    /**
     * The hub's live state as JSON: "cameras" (per slot: recording, pir, light, siren, battery, rf,
     * talkBytes, talkPeak, viewers = sessions streaming it, reportedKbps = highest bit rate a viewer reported by 4099).
     */
    public JSONObject state()
    {
        synchronized (hub)
        {
            try
            {
                JSONArray list = new JSONArray();
                for (int i = 0; i < Hub.SLOTS; i++)
                {
                    Cam c = cams[i];
                    int viewers = 0, kbps = 0;
                    for (View v : views.values())
                    {
                        viewers += v.on[i] ? 1 : 0;
                        kbps = Math.max(kbps, v.reportedKbps[i]);
                    }
                    list.put(new JSONObject().put("recording", c.recording).put("pir", c.pir).put("light", c.light)
                            .put("siren", c.siren).put("battery", c.battery).put("rf", c.rf).put("talkBytes", c.talkBytes)
                            .put("talkPeak", c.talkPeak).put("viewers", viewers).put("reportedKbps", kbps));
                }
                return new JSONObject().put("cameras", list);
            }
            catch (Exception ex)
            {
                throw new IllegalStateException(ex);
            }
        }
    }

    // ---- life cycle (under the hub lock) ----

    @Override
    protected void restore(JSONObject cfg)
    {
        for (View v : views.values())
            if (v.talk != null)
                v.talk.running = false;
        views.clear();
        powerSaveMs = cfg.optInt("liveViewTimeoutMs", 60000);
        for (int i = 0; i < Hub.SLOTS; i++)
            slotChanged(i, hub.isPaired(i));
    }

    @Override
    protected void slotChanged(int slot, boolean paired)
    {
        Cam c = new Cam();
        c.pir = true;
        c.battery = 3;
        c.rf = 4;
        cams[slot] = c;
        for (View v : views.values())
        {
            v.on[slot] = false;
            if (v.talk != null && v.talk.ch == slot)
            {
                v.talk.running = false;
                v.talk = null;
            }
        }
    }

    @Override
    protected void sessionClosed(Hub.Session session)
    {
        View v = views.remove(session);
        if (v != null && v.talk != null)
            v.talk.running = false;
    }
}
