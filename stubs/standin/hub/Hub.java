/*
 * Stand-in for the smart-home hub device ("RX": one hub with four camera slots TX1..TX4,
 * channels 0..3) that the outside P2P library connects to. It runs in-process: a
 * com.mars.cloud.P2PTunnel finds its Hub by UID through HubRegistry and opens a Session.
 * This file is the core: identity, security code, sessions, pairing map, command dispatch and
 * the push of unsolicited messages to connected tunnels. The command handlers live in the module
 * files (HubSettings, HubMedia, HubRecordings, HubFirmware, HubSensors, HubAdvanced).
 */
package standin.hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Hub
{
    /** Number of camera slots (channels 0..3). */
    public static final int SLOTS = 4;
    /** connect() refusal: wrong security code (same value as P2PTunnel's wrong-password status). */
    public static final int REFUSED_WRONG_CODE = -4;
    /** connect() refusal: all sessions in use (same value as P2PTunnel's max-sessions status). */
    public static final int REFUSED_MAX_SESSIONS = -8;

    /** Handler of one command: the reply payload, or null for "no answer". Runs under the hub lock. */
    interface Handler
    {
        byte[] handle(Session session, int ch, byte[] req);
    }

    /** One camera slot of the pairing map. */
    static final class Camera
    {
        boolean paired;
        /** TX version, e.g. "CAM-TX-201001" ("" while unpaired). */
        String txInfo = "";
        boolean hasLight;
        boolean hasSiren;
    }

    /** connect() was refused; code is REFUSED_WRONG_CODE or REFUSED_MAX_SESSIONS. */
    public static final class Refused extends Exception
    {
        public final int code;

        Refused(int code)
        {
            super("refused " + code);
            this.code = code;
        }
    }

    /** One connection of a tunnel to this hub. */
    public final class Session
    {
        final int id;
        final String account;
        final HubLink link;
        boolean open = true;

        Session(int id, String account, HubLink link)
        {
            this.id = id;
            this.account = account;
            this.link = link;
        }

        public Hub hub()
        {
            return Hub.this;
        }

        public boolean isOpen()
        {
            synchronized (Hub.this)
            {
                return open;
            }
        }

        /** AV channels the hub opened for this session: all four slots, paired or not. */
        public int channelCount()
        {
            return isOpen() ? SLOTS : 0;
        }

        /** True when the hub has a handler for cmd. */
        public boolean handles(int cmd)
        {
            synchronized (Hub.this)
            {
                return handlers.containsKey(cmd);
            }
        }

        /** Runs cmd synchronously; null when the session is closed or the hub does not know cmd. */
        public byte[] send(int ch, int cmd, byte[] req)
        {
            return dispatch(this, ch, cmd, req);
        }

        /** Ends the session from the tunnel's side (no onClosed to the link). */
        public void close()
        {
            synchronized (Hub.this)
            {
                if (!open)
                    return;
                open = false;
                sessions.remove(this);
                for (HubModule m : modules)
                    m.sessionClosed(this);
            }
        }

        /** The tunnel behind this session (modules push messages and media through it). */
        HubLink link()
        {
            return link;
        }
    }

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "hub-timer");
        t.setDaemon(true);
        return t;
    });

    final String uid;
    String name = "";
    String securityCode = "";
    /** Model and RX version as 2092 reports it, e.g. "HUB-RX-201015" (the app keeps the part after the last '-'). */
    String rxInfo = "";
    int maxSessions = 4;
    int lanPort;
    final Camera[] cameras = new Camera[SLOTS];
    /** The hub's entry of the setting file, as last restored. */
    JSONObject config = new JSONObject();

    private final Map<Integer, Handler> handlers = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final List<HubModule> modules = new ArrayList<>();
    private int nextSessionId = 1;
    /** Counts restores; a timer task of an older epoch does nothing. */
    private int epoch;
    private final int[] pairingTicket = new int[SLOTS];
    private boolean closeAfterReply;

    final HubSettings settings;
    final HubMedia media;
    final HubRecordings recordings;
    final HubFirmware firmware;
    final HubSensors sensors;
    final HubAdvanced advanced;

    Hub(JSONObject cfg)
    {
        uid = cfg.optString("uid");
        for (int i = 0; i < SLOTS; i++)
            cameras[i] = new Camera();
        settings = add(new HubSettings(this));
        media = add(new HubMedia(this));
        recordings = add(new HubRecordings(this));
        firmware = add(new HubFirmware(this));
        sensors = add(new HubSensors(this));
        advanced = add(new HubAdvanced(this));
        restore(cfg);
    }

    private <T extends HubModule> T add(T module)
    {
        modules.add(module);
        return module;
    }

    // ---- public test hooks and accessors for the link side ----

    public String uid()
    {
        return uid;
    }

    public synchronized String name()
    {
        return name;
    }

    public synchronized String securityCode()
    {
        return securityCode;
    }

    /** Test hook: sets the security code directly (e.g. the unsafe "000000"). */
    public synchronized void setSecurityCode(String code)
    {
        securityCode = code == null ? "" : code;
    }

    public synchronized boolean isPaired(int slot)
    {
        return slot >= 0 && slot < SLOTS && cameras[slot].paired;
    }

    /** Open sessions (P2PTunnel.GetOnLineUserCount). */
    public synchronized int sessionCount()
    {
        return sessions.size();
    }

    /** UDP port the hub answers LAN searches on (CameraSet.SearchByLan). */
    public synchronized int lanPort()
    {
        return lanPort;
    }

    public HubSettings settings()
    {
        return settings;
    }

    public HubMedia media()
    {
        return media;
    }

    public HubRecordings recordings()
    {
        return recordings;
    }

    public HubFirmware firmware()
    {
        return firmware;
    }

    public HubSensors sensors()
    {
        return sensors;
    }

    public HubAdvanced advanced()
    {
        return advanced;
    }

    /**
     * Opens a session for a tunnel (link may be null for a test's extra session). Any account is
     * accepted (the app sends "admin"); the password must equal the security code.
     */
    public synchronized Session connect(String account, String password, HubLink link) throws Refused
    {
        if (password == null || !password.equals(securityCode))
            throw new Refused(REFUSED_WRONG_CODE);
        if (sessions.size() >= maxSessions)
            throw new Refused(REFUSED_MAX_SESSIONS);
        Session s = new Session(nextSessionId++, account, link);
        sessions.add(s);
        return s;
    }

    // ---- package API for the modules ----

    /** Registers the handler of cmd (a module calls this in its constructor). */
    synchronized void on(int cmd, Handler handler)
    {
        handlers.put(cmd, handler);
    }

    /** Sends an unsolicited message to every connected tunnel (their OnData). */
    synchronized void broadcast(int cmd, int ch, byte[] payload)
    {
        for (Session s : new ArrayList<>(sessions))
            if (s.link != null)
                s.link.onCommand(cmd, ch, payload);
    }

    /** Open sessions, a copy (modules push media to them outside the lock). */
    synchronized List<Session> openSessions()
    {
        return new ArrayList<>(sessions);
    }

    /** Runs task under the hub lock after delayMs, unless the hub is restored meanwhile. */
    void later(long delayMs, final Runnable task)
    {
        final int e;
        synchronized (this)
        {
            e = epoch;
        }
        TIMER.schedule(() -> {
            synchronized (Hub.this)
            {
                if (e == epoch)
                    task.run();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Ends every session once the current command's reply has been handed back (a reboot). */
    void closeSessionsAfterReply()
    {
        closeAfterReply = true;
    }

    /** Pairing: the slot shows as paired (a new camera from the file's "newCamera") after delayMs. */
    boolean startPairing(final int slot, long delayMs)
    {
        if (slot < 0 || slot >= SLOTS || cameras[slot].paired)
            return false;
        final int ticket = ++pairingTicket[slot];
        later(delayMs, () -> {
            if (ticket != pairingTicket[slot] || cameras[slot].paired)
                return;
            JSONObject cam = config.optJSONObject("newCamera");
            fillCamera(cameras[slot], cam == null ? new JSONObject() : cam);
            for (HubModule m : modules)
                m.slotChanged(slot, true);
        });
        return true;
    }

    /** Unpairs a slot at once; false when it was not paired. */
    boolean unpair(int slot)
    {
        if (slot < 0 || slot >= SLOTS || !cameras[slot].paired)
            return false;
        pairingTicket[slot]++;
        cameras[slot] = new Camera();
        for (HubModule m : modules)
            m.slotChanged(slot, false);
        return true;
    }

    /** Security code after a restore of defaults (the value ModeFragment then stores). */
    void factoryReset()
    {
        securityCode = config.optString("resetSecurityCode", "12345");
        for (HubModule m : modules)
            m.factoryReset();
    }

    /** Lets every module know the SD card was formatted. */
    void storageFormatted()
    {
        for (HubModule m : modules)
            m.storageFormatted();
    }

    // ---- core ----

    private byte[] dispatch(Session s, int ch, int cmd, byte[] req)
    {
        synchronized (this)
        {
            if (!s.open)
                return null;
            Handler h = handlers.get(cmd);
            if (h == null)
                return null;
            byte[] reply = h.handle(s, ch, req == null ? new byte[0] : req);
            if (closeAfterReply)
            {
                closeAfterReply = false;
                closeAllSessions(0);
            }
            return reply;
        }
    }

    private void closeAllSessions(int status)
    {
        for (Session s : new ArrayList<>(sessions))
        {
            s.open = false;
            sessions.remove(s);
            for (HubModule m : modules)
                m.sessionClosed(s);
            if (s.link != null)
                s.link.onClosed(status);
        }
    }

    /** Back to the setting file's state: drops all sessions, then identity, pairing and every module. */
    synchronized void restore(JSONObject cfg)
    {
        closeAllSessions(0);
        epoch++;
        closeAfterReply = false;
        config = cfg;
        name = cfg.optString("name", uid);
        securityCode = cfg.optString("securityCode", "");
        rxInfo = cfg.optString("rxInfo", "");
        maxSessions = cfg.optInt("maxSessions", 4);
        lanPort = cfg.optInt("lanPort", 0);
        for (int i = 0; i < SLOTS; i++)
            cameras[i] = new Camera();
        JSONArray cams = cfg.optJSONArray("cameras");
        for (int i = 0; cams != null && i < cams.length(); i++)
        {
            JSONObject c = cams.optJSONObject(i);
            int slot = c == null ? -1 : c.optInt("slot", -1);
            if (slot >= 0 && slot < SLOTS)
                fillCamera(cameras[slot], c);
        }
        for (HubModule m : modules)
            m.restore(cfg);
    }

    private static void fillCamera(Camera cam, JSONObject c)
    {
        cam.paired = true;
        cam.txInfo = c.optString("txInfo", "");
        cam.hasLight = c.optBoolean("light", false);
        cam.hasSiren = c.optBoolean("siren", false);
    }

    /** Closes every session (the hub leaves the registry). */
    synchronized void shutdown()
    {
        closeAllSessions(0);
        epoch++;
    }
}
