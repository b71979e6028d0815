/*
 * Part of the hub device stand-in (package standin.hub): the event recordings on the hub's SD
 * card. A recording is an event (slot, time, kind, duration) made by a manual recording
 * (record) or a motion trigger (motion). The hub answers the event list of a time window,
 * plays a recording to one session as decoded frames with the 795 end notice (pause/resume,
 * stop), sends it as a real AVI file (uncompressed 64x48 frames, 4 per second) in pages with
 * their CRC32 over 4210, pulled with RecvVideoRawData, and deletes recordings. One recording at a
 * time is read from the card: while another session plays or downloads, the list answers the
 * single "busy" entry (endflag 2), a download start answers Result 1 and a playback no answer.
 *
 * Times: an event's 8 STimeDay bytes hold its UTC time = the hub's clock (HubSettings, machine
 * zone + clock offset) less the zone of the hub's zone index (2112). The zone of an index is
 * EventFragment.getTimeZoneOffset's value + 1 h, because the app reads event times through a
 * GMT+1 calendar plus that value: so the Events tab shows each event at the hub's clock time and
 * the app's day window is the hub's day.
 */
package standin.hub;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public final class HubRecordings extends HubModule
{
    /** RecvVideoRawData's "no data yet, keep polling" return. */
    public static final int NO_DATA_YET = -20012;
    /** Event kinds, as the list's "event" (AlertEvent.GetEventDescription): 0 Normal (manual), 1 Motion Detect. */
    public static final int KIND_MANUAL = 0, KIND_MOTION = 1;
    /** Frames of a recording: width, height, frames per second. */
    static final int W = 64, H = 48, FPS = 4, FRAME = W * H * 3;
    /** Largest download page the hub sends; most entries one list answer holds. */
    static final int MAX_PAGE = 64 * 1024, LIST_MAX = 160;
    /** Download speed of the link (about 4 Mbit/s): a 64 KiB page arrives 128 ms after it is asked for. */
    static final int LINK_BYTES_PER_MS = 512;
    /** Motion recording length of each record duration step (2072), as CameraSettingActivity labels them. */
    private static final int[] STEP_SECONDS = {15, 30, 60, 60};
    /** EventFragment.getTimeZoneOffset of zone indexes 0..35 in half hours (other indexes: 14). */
    private static final byte[] ZONE_HALF_HOURS = {-26, -24, -22, -20, -18, -16, -16, -14, -14, -12, -12, -11, -10, -9, -8,
            -6, -2, 0, 0, 0, 2, 4, 5, 6, 8, 9, 10, 11, 12, 14, 14, 16, 18, 20, 22, 22};

    /** Told of every new recording, on the "hub-events" thread (outside the hub lock). */
    public interface Listener
    {
        void recorded(Hub hub, Event event);
    }

    /** One recording on the card. */
    public static final class Event
    {
        public final int slot, kind, durationSec;
        /** UTC time in ms (what STimeDay.getTimeInMillis(true) of its bytes gives). */
        public final long utcMs;
        final byte[] time;
        boolean played;

        Event(int slot, int kind, int durationSec, long utcMs)
        {
            this.slot = slot;
            this.kind = kind;
            this.durationSec = durationSec;
            this.utcMs = utcMs;
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(utcMs);
            int y = c.get(Calendar.YEAR);
            time = new byte[] {(byte) y, (byte) (y >> 8), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                    (byte) (c.get(Calendar.DAY_OF_WEEK) - 1), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                    (byte) c.get(Calendar.SECOND)};
        }

        /** The 8 STimeDay bytes (what the list's "time_buffer" carries Base64-encoded). */
        public byte[] time()
        {
            return time.clone();
        }

        int frames()
        {
            return durationSec * FPS;
        }

        /** Bytes the AVI file takes. */
        int size()
        {
            return 232 + frames() * (24 + FRAME);
        }
    }

    /** A playback to one session. */
    private final class Play implements Runnable
    {
        final Hub.Session session;
        final Event event;
        int next;
        boolean paused, ended;

        Play(Hub.Session session, Event event)
        {
            this.session = session;
            this.event = event;
        }

        @Override
        public void run()
        {
            HubLink link = session.link();
            try
            {
                while (true)
                {
                    // The first frame goes out one frame time after the start, when the app has set its callbacks.
                    Thread.sleep(1000 / FPS);
                    int i;
                    synchronized (hub)
                    {
                        if (plays.get(session) != this)
                            return;
                        if (paused)
                            continue;
                        i = next++;
                        ended = i >= event.frames();
                        if (ended)
                            break;
                    }
                    if (link == null)
                        continue;
                    if (i == 0)
                    {
                        link.onVideoProbe(event.slot, "RGB", W, H);
                        link.onAudioProbe(event.slot, "PCM", 0, 16, 1, HubMedia.AUDIO_RATE);
                    }
                    link.onVideoDecoded(event.slot, 113, Bitmap.createBitmap(pixels(event, i), W, H, Bitmap.Config.ARGB_8888),
                            W * H * 4, i * 1000L / FPS);
                    // The recorded sound: a tone, lower for motion events than for manual recordings.
                    byte[] pcm = HubMedia.tone(event.kind == KIND_MOTION ? 330 : 550, i, 1000 / FPS);
                    link.onAudioRaw(event.slot, 0, pcm, pcm.length, i * 1000L / FPS);
                }
            }
            catch (InterruptedException stop)
            {
                return;
            }
            // The end notice: IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP {int command 7 = end, int result 0}.
            if (link != null)
                link.onCommand(795, event.slot, new byte[] {7, 0, 0, 0, 0, 0, 0, 0});
        }
    }

    /** A download to one session. */
    private static final class Download
    {
        final Event event;
        final byte[] avi;
        final int pageSize;

        Download(Event event, int pageSize)
        {
            this.event = event;
            this.avi = avi(event);
            this.pageSize = pageSize;
        }

        int pages()
        {
            return (avi.length + pageSize - 1) / pageSize;
        }
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "hub-events");
        t.setDaemon(true);
        return t;
    });

    /** Recordings, oldest first. */
    private final List<Event> events = new ArrayList<>();
    private final Map<Hub.Session, Play> plays = new HashMap<>();
    private final Map<Hub.Session, Download> downloads = new HashMap<>();
    /** Per session: download pages (page + CRC32) not yet pulled by RecvVideoRawData. */
    private final Map<Hub.Session, ArrayDeque<byte[]>> received = new HashMap<>();
    private int garbledPages;

    HubRecordings(Hub hub)
    {
        super(hub);
        // Download: 20 bytes {int channel 1-based, int command, int page size / page index / 0, STimeDay[8]}.
        hub.on(4210, (s, ch, req) -> {
            int cmd = Bytes.i32(req, 4, -1), value = Bytes.i32(req, 8, 0);
            if (cmd == 16 || cmd == 19)
                return startDownload(s, Bytes.i32(req, 0, 0) - 1, req.length < 20 ? null : Arrays.copyOfRange(req, 12, 20), value);
            Download d = downloads.get(s);
            if (cmd == 17 && d != null && value >= 0 && value < d.pages())
                hub.later(d.pageSize / LINK_BYTES_PER_MS, () -> {
                    if (downloads.get(s) == d)
                        queuePage(s, d, value);
                });
            else if (cmd == 18)
            {
                downloads.remove(s);
                received.remove(s);
            }
            return null;
        });
    }

    // ---- hooks for other parts of the stand-in, tests and runs ----

    /** Adds a listener of new recordings (all hubs); the push server stand-in subscribes here. */
    public static void addListener(Listener l)
    {
        listeners.add(l);
    }

    /**
     * The camera in slot records now (a manual recording from the Live tab: KIND_MANUAL), for
     * durationSec seconds. Null when nothing is recorded: slot not paired, no SD card, or no room
     * (a full card drops the oldest recordings when SD overwrite is on).
     */
    public Event record(int slot, int kind, int durationSec)
    {
        long now = System.currentTimeMillis();
        synchronized (hub)
        {
            long t = now + hub.settings.clockOffsetMs;
            return add(slot, kind, durationSec, t + TimeZone.getDefault().getOffset(t));
        }
    }

    /** The motion sensor of slot's camera triggered: a KIND_MOTION recording as long as the record duration setting. */
    public Event motion(int slot)
    {
        synchronized (hub)
        {
            return record(slot, KIND_MOTION, STEP_SECONDS[Math.max(0, Math.min(3, hub.settings.recordDuration))]);
        }
    }

    /** A recording that began at the hub's clock time hubTime "yyyy-MM-dd HH:mm:ss" (a finished manual one, or seeded by a test); null as for record. */
    public Event recordAt(int slot, int kind, int durationSec, String hubTime)
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            long wall = f.parse(hubTime).getTime();
            synchronized (hub)
            {
                return add(slot, kind, durationSec, wall);
            }
        }
        catch (java.text.ParseException bad)
        {
            throw new IllegalArgumentException(hubTime);
        }
    }

    /** The recordings on the card, oldest first (a copy). */
    public List<Event> events()
    {
        synchronized (hub)
        {
            return new ArrayList<>(events);
        }
    }

    /** Test hook: the next n download pages are damaged on their way (one bit flipped after the CRC was made). */
    public void garblePages(int n)
    {
        synchronized (hub)
        {
            garbledPages = n;
        }
    }

    // ---- delegation from P2PTunnel / MetaClient.Client ----

    /** P2PTunnel.GetEventList(ch, startUtcMs, endUtcMs, a, b, c, timeoutMs): ch -1 = every slot. Null = no answer. */
    public JSONArray eventList(Hub.Session session, int ch, long startUtcMs, long endUtcMs, int a, int b, int c, int timeoutMs)
    {
        JSONArray out = new JSONArray();
        try
        {
            synchronized (hub)
            {
                if (!session.open)
                    return null;
                if (busy(session))
                    return out.put(new JSONObject().put("endflag", 2));
                List<Event> hits = new ArrayList<>();
                for (Event e : events)
                    if ((ch < 0 || e.slot == ch) && e.utcMs >= startUtcMs && e.utcMs <= endUtcMs)
                        hits.add(e);
                // The newest LIST_MAX; older ones come with a query that ends before the oldest sent.
                hits = hits.subList(Math.max(0, hits.size() - LIST_MAX), hits.size());
                for (int i = 0; i < hits.size(); i++)
                {
                    Event e = hits.get(i);
                    out.put(new JSONObject().put("time_buffer", Base64.getEncoder().encodeToString(e.time))
                            .put("channel", e.slot + 1).put("event", e.kind).put("status", e.played ? 1 : 0)
                            .put("endflag", i == hits.size() - 1 ? 1 : 0));
                }
            }
        }
        catch (org.json.JSONException never)
        {
            return null;
        }
        return out;
    }

    /** P2PTunnel.DeletePlayback(ch, eventTime, flag, timeoutMs): false when there is no such recording or it is being read. */
    public boolean deletePlayback(Hub.Session session, int ch, byte[] eventTime, int flag, int timeoutMs)
    {
        synchronized (hub)
        {
            Event e = find(ch, eventTime);
            if (!session.open || e == null || inUse(e))
                return false;
            remove(e);
            return true;
        }
    }

    /** MetaClient.Client.StartPlayback_NEW: {"channel", "duration" ms}; null (no answer) when there is no such recording or the card is busy. */
    public JSONObject startPlayback(Hub.Session session, int ch, byte[] eventTime, int flag, int timeoutMs)
    {
        Play p;
        synchronized (hub)
        {
            Event e = find(ch, eventTime);
            if (!session.open || e == null || busy(session))
                return null;
            e.played = true;
            p = new Play(session, e);
            plays.put(session, p);
        }
        Thread t = new Thread(p, "hub-playback");
        t.setDaemon(true);
        t.start();
        try
        {
            return new JSONObject().put("channel", ch).put("duration", p.event.durationSec * 1000);
        }
        catch (org.json.JSONException never)
        {
            return null;
        }
    }

    /** MetaClient.Client.PausePlayback (toggles pause/resume); false when that recording is not playing. */
    public boolean pausePlayback(Hub.Session session, int ch, byte[] eventTime, int flag, int timeoutMs)
    {
        synchronized (hub)
        {
            Play p = playing(session, ch, eventTime);
            if (p == null || p.ended)
                return false;
            p.paused = !p.paused;
            return true;
        }
    }

    /** MetaClient.Client.StopPlayback: ends that playback (also one that has reached its end); false when there is none. */
    public boolean stopPlayback(Hub.Session session, int ch, byte[] eventTime, int flag, int timeoutMs)
    {
        synchronized (hub)
        {
            return playing(session, ch, eventTime) != null && plays.remove(session) != null;
        }
    }

    /** P2PTunnel.GetPlaybackCBR(timeoutMs): bit rate (bits per second) of the session's playing recording, 0 when none. */
    public long playbackCbr(Hub.Session session, int timeoutMs)
    {
        synchronized (hub)
        {
            Play p = plays.get(session);
            return p == null ? 0 : p.event.size() * 8L / p.event.durationSec;
        }
    }

    /** P2PTunnel.RecvVideoRawData(ch, buf, frameInfo, infoSize): bytes copied into buf, NO_DATA_YET, or -20001 (buf too small). */
    public int recvVideoRawData(Hub.Session session, int ch, byte[] buf, byte[] frameInfo, int[] infoSize)
    {
        synchronized (hub)
        {
            ArrayDeque<byte[]> q = received.get(session);
            byte[] page = q == null ? null : q.peek();
            if (page == null)
                return NO_DATA_YET;
            if (buf == null || buf.length < page.length)
                return -20001;
            q.poll();
            System.arraycopy(page, 0, buf, 0, page.length);
            return page.length;
        }
    }

    /** P2PTunnel.ClearAllBuffer(ch): drop data not yet pulled by RecvVideoRawData. */
    public void clearBuffer(Hub.Session session, int ch)
    {
        synchronized (hub)
        {
            received.remove(session);
        }
    }

    // ---- life cycle ----

    @Override
    protected void restore(JSONObject cfg)
    {
        storageFormatted();
        garbledPages = 0;
    }

    @Override
    protected void sessionClosed(Hub.Session session)
    {
        plays.remove(session);
        downloads.remove(session);
        received.remove(session);
    }

    @Override
    protected void storageFormatted()
    {
        events.clear();
        plays.clear();
        downloads.clear();
        received.clear();
    }

    // ---- inside ----

    private Event add(int slot, int kind, int durationSec, long wallMs)
    {
        HubSettings set = hub.settings;
        if (!hub.isPaired(slot) || !set.sdPresent || durationSec <= 0)
            return null;
        int i = set.tzIndex;
        long utc = wallMs - (i >= 0 && i < ZONE_HALF_HOURS.length ? ZONE_HALF_HOURS[i] : 14) * 1800000L - 3600000L;
        utc -= utc % 1000;
        // One recording per slot and second.
        while (find(slot, new Event(slot, kind, durationSec, utc).time) != null)
            utc += 1000;
        Event e = new Event(slot, kind, durationSec, utc);
        for (int k = 0; set.sdFree < e.size() && set.sdOverwrite == 1 && k < events.size(); )
        {
            if (inUse(events.get(k)))
                k++;
            else
                remove(events.get(k));
        }
        if (set.sdFree < e.size())
            return null;
        set.sdFree -= e.size();
        int at = 0;
        while (at < events.size() && events.get(at).utcMs <= utc)
            at++;
        events.add(at, e);
        for (Listener l : listeners)
            notifier.execute(() -> l.recorded(hub, e));
        return e;
    }

    private void remove(Event e)
    {
        events.remove(e);
        hub.settings.sdFree = Math.min(hub.settings.sdTotal, hub.settings.sdFree + e.size());
    }

    private Event find(int slot, byte[] time)
    {
        for (Event e : events)
            if (e.slot == slot && time != null && time.length >= 8 && Arrays.equals(e.time, Arrays.copyOf(time, 8)))
                return e;
        return null;
    }

    private Play playing(Hub.Session session, int ch, byte[] eventTime)
    {
        Play p = plays.get(session);
        return p != null && p.event == find(ch, eventTime) ? p : null;
    }

    /** Another session plays or downloads a recording. */
    private boolean busy(Hub.Session session)
    {
        for (Hub.Session s : plays.keySet())
            if (s != session)
                return true;
        for (Hub.Session s : downloads.keySet())
            if (s != session)
                return true;
        return false;
    }

    private boolean inUse(Event e)
    {
        for (Play p : plays.values())
            if (p.event == e)
                return true;
        for (Download d : downloads.values())
            if (d.event == e)
                return true;
        return false;
    }

    /** Start (16) or test start (19): {int Result, int AVI_Size, int AVI_LoadPage, int AVI_OnePageSize}. */
    private byte[] startDownload(Hub.Session session, int slot, byte[] time, int pageSize)
    {
        Event e = find(slot, time);
        byte[] r = new byte[16];
        if (e == null)
        {
            Bytes.put32(r, 0, -1);
            return r;
        }
        Download d = new Download(e, pageSize > 0 ? Math.min(pageSize, MAX_PAGE) : MAX_PAGE);
        boolean busy = busy(session);
        if (!busy)
        {
            plays.remove(session);
            downloads.put(session, d);
            received.remove(session);
        }
        Bytes.put32(r, 0, busy ? 1 : 0);
        Bytes.put32(r, 4, d.avi.length);
        Bytes.put32(r, 8, d.pages());
        Bytes.put32(r, 12, d.pageSize);
        return r;
    }

    /** Page n (the last one padded with zeros) followed by the CRC32 of the page, little-endian. */
    private void queuePage(Hub.Session session, Download d, int n)
    {
        byte[] out = new byte[d.pageSize + 4];
        int from = n * d.pageSize;
        System.arraycopy(d.avi, from, out, 0, Math.min(d.pageSize, d.avi.length - from));
        CRC32 crc = new CRC32();
        crc.update(out, 0, d.pageSize);
        Bytes.put32(out, d.pageSize, (int) crc.getValue());
        if (garbledPages > 0)
        {
            garbledPages--;
            out[n % d.pageSize] ^= 1;
        }
        received.computeIfAbsent(session, k -> new ArrayDeque<>()).add(out);
    }

    /** Frame i of a recording (ARGB): the slot's colour, a white bar that moves, a red top band for motion events. */
    static int[] pixels(Event e, int i)
    {
        int[] bg = {0xFF2060A0, 0xFF20A060, 0xFFA06020, 0xFF8020A0};
        int bar = (int) ((i + e.utcMs / 1000) * 4 % W);
        int[] px = new int[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                px[y * W + x] = x >= bar && x < bar + 4 ? 0xFFFFFFFF : e.kind == KIND_MOTION && y < 6 ? 0xFFE02020 : bg[e.slot & 3];
        return px;
    }

    /** The recording as an AVI file: one uncompressed 24-bit video stream ('DIB ', bottom-up BGR rows) and its index. */
    static byte[] avi(Event e)
    {
        int n = e.frames();
        ByteBuffer b = ByteBuffer.allocate(e.size()).order(ByteOrder.LITTLE_ENDIAN);
        tag(b, "RIFF").putInt(e.size() - 8);
        tag(b, "AVI ");
        tag(b, "LIST").putInt(192);
        tag(b, "hdrl");
        tag(b, "avih").putInt(56).putInt(1000000 / FPS).putInt(FRAME * FPS).putInt(0).putInt(0x10).putInt(n).putInt(0)
                .putInt(1).putInt(FRAME).putInt(W).putInt(H).put(new byte[16]);
        tag(b, "LIST").putInt(116);
        tag(b, "strl");
        tag(b, "strh").putInt(56);
        tag(b, "vids");
        tag(b, "DIB ").putInt(0).putInt(0).putInt(0).putInt(1).putInt(FPS).putInt(0).putInt(n).putInt(FRAME).putInt(-1)
                .putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) W).putShort((short) H);
        tag(b, "strf").putInt(40).putInt(40).putInt(W).putInt(H).putShort((short) 1).putShort((short) 24).putInt(0)
                .putInt(FRAME).put(new byte[16]);
        tag(b, "LIST").putInt(4 + n * (8 + FRAME));
        tag(b, "movi");
        for (int i = 0; i < n; i++)
        {
            tag(b, "00db").putInt(FRAME);
            int[] px = pixels(e, i);
            for (int y = H - 1; y >= 0; y--)
                for (int x = 0; x < W; x++)
                {
                    int p = px[y * W + x];
                    b.put((byte) p).put((byte) (p >> 8)).put((byte) (p >> 16));
                }
        }
        tag(b, "idx1").putInt(16 * n);
        for (int i = 0; i < n; i++)
            tag(b, "00db").putInt(0x10).putInt(4 + i * (8 + FRAME)).putInt(FRAME);
        return b.array();
    }

    private static ByteBuffer tag(ByteBuffer b, String fourcc)
    {
        return b.put(fourcc.getBytes(StandardCharsets.US_ASCII));
    }
}
