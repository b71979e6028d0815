/*
 * Stand-in for com.mars.cloud.P2PTunnel of the outside P2P library (not served by any
 * registry): the command link from the app to one hub, identified by its UID. It connects to
 * the in-process hub stand-in (standin.hub.HubRegistry / Hub) instead of the P2P network.
 * Instances come from com.mars.partial.CameraSet. Commands run synchronously in the calling
 * thread (SendCommandAndWaitResp) or on the tunnel's worker thread (SendCommand, whose reply
 * cmd+1 and the hub's unsolicited messages reach ICommandCallback.OnData on that worker).
 * Media, recordings, firmware and sensor members hand on to the hub's module of that domain.
 */
package com.mars.cloud;

import android.util.Log;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.hub.Hub;
import standin.hub.HubLink;
import standin.hub.HubRegistry;

public class P2PTunnel
{
    // Connection status codes, as MainActivity.GetConnectStatus reads them.
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int OFFLINE = -5;
    private static final int FAILED = -6;
    /** Time a connection attempt takes. */
    private static final long CONNECT_MS = 300;
    /** Time the library takes to come back after DeInit. */
    private static final long REINIT_MS = 200;
    /** RecvVideoRawData's answer while not connected (invalid session). */
    private static final int ER_INVALID_SID = -20010;
    // Library-internal command numbers (the hub stand-in's HubSettings answers them).
    private static final int CMD_SET_STREAMCTRL = 0x0320;
    private static final int CMD_GET_STREAMCTRL = 0x0322;
    private static final int CMD_SET_PASSWORD = 0x033A;

    private static final Set<P2PTunnel> _AllTunnels = Collections.newSetFromMap(new WeakHashMap<P2PTunnel, Boolean>());
    private static volatile long _LibReadyAt = 0;

    /** Receiver of the hub's asynchronous replies and unsolicited messages (a class, extended by the app). */
    public static abstract class ICommandCallback
    {
        /** One message: cmd (e.g. 2149 = reply to 2148), channel, raw payload. Called on the tunnel's worker thread. */
        public void OnData(int cmd, int ch, byte[] payload) {}
    }

    private String _UID;
    private String _Account;
    private String _Password;
    private int _Status = DISCONNECTED;
    private boolean _Creating = false;
    /** Counts Start/Stop; a connection attempt or link of an older generation is dropped. */
    private int _Generation = 0;
    private Hub.Session _Session = null;
    private MetaClient.Client _Client = null;

    private volatile ICommandCallback _CommandCallback = null;
    private volatile boolean _CommandCallbackOn = false;
    private volatile boolean _AI_smartHomePro = false;
    private volatile int _BufferSize = 0;
    private volatile boolean _AVInOneStream = false;
    private volatile boolean _VideoForceDecode = false;
    private final ExecutorService _Worker;

    /** A tunnel for one hub; made by CameraSet. It connects on Start(). */
    public P2PTunnel(String uid, String account, String password)
    {
        _UID = uid;
        _Account = account;
        _Password = password;
        _Worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "P2PTunnel-" + uid);
            t.setDaemon(true);
            return t;
        });
        synchronized (_AllTunnels)
        {
            _AllTunnels.add(this);
        }
    }

    // ---- library ----

    /** Resets the P2P library: every tunnel stops, and the library is ready again shortly after. */
    public static void DeInit()
    {
        _LibReadyAt = System.currentTimeMillis() + REINIT_MS;
        ArrayList<P2PTunnel> list;
        synchronized (_AllTunnels)
        {
            list = new ArrayList<>(_AllTunnels);
        }
        for (P2PTunnel t : list)
            t.Stop();
    }

    /** Waits until the library is ready after DeInit, at most timeoutMs (0 = as long as it takes). */
    public static void WaitForP2PLibReady(int timeoutMs)
    {
        long limit = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
        long wait;
        while ((wait = Math.min(_LibReadyAt, limit) - System.currentTimeMillis()) > 0)
        {
            try
            {
                Thread.sleep(wait);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // ---- connection ----

    /** Connects in the background (status 1 meanwhile); does nothing while connected or connecting. */
    public void Start()
    {
        final int gen;
        final String uid, account, password;
        synchronized (this)
        {
            if (_Creating || (_Status == CONNECTED && _Session != null))
                return;
            gen = ++_Generation;
            _Creating = true;
            _Status = CONNECTING;
            uid = _UID;
            account = _Account;
            password = _Password;
        }
        Thread t = new Thread(() -> Connect(gen, uid, account, password), "P2PTunnel-connect-" + uid);
        t.setDaemon(true);
        t.start();
    }

    private void Connect(int gen, String uid, String account, String password)
    {
        int status;
        Hub.Session session = null;
        try
        {
            Thread.sleep(CONNECT_MS);
            WaitForP2PLibReady(0);
            Hub hub = (uid == null || uid.isEmpty()) ? null : HubRegistry.get(uid);
            if (uid == null || uid.isEmpty())
                status = FAILED;
            else if (hub == null)
                status = OFFLINE;
            else
            {
                session = hub.connect(account, password, new Link(gen));
                status = CONNECTED;
            }
        }
        catch (Hub.Refused refused)
        {
            status = refused.code;
        }
        catch (InterruptedException ex)
        {
            status = FAILED;
        }
        synchronized (this)
        {
            if (gen == _Generation)
            {
                _Creating = false;
                if (session != null && session.isOpen())
                {
                    _Session = session;
                    _Status = CONNECTED;
                    return;
                }
                _Status = (status == CONNECTED) ? DISCONNECTED : status;
            }
        }
        // Stopped or restarted meanwhile, or closed by the hub at once.
        if (session != null)
            session.close();
    }

    /** Ends the connection (status 0). */
    public void Stop()
    {
        Hub.Session s;
        synchronized (this)
        {
            _Generation++;
            s = _Session;
            _Session = null;
            _Creating = false;
            _Status = DISCONNECTED;
        }
        if (s != null)
            s.close();
    }

    /** Logs in again with new credentials: Stop, then Start. */
    public void Reset(String uid, String account, String password)
    {
        Stop();
        synchronized (this)
        {
            _UID = uid;
            _Account = account;
            _Password = password;
        }
        Start();
    }

    /** True while connected to the hub. */
    public synchronized boolean IsAlive()
    {
        return _Status == CONNECTED && _Session != null;
    }

    /** True while a connection attempt runs. */
    public synchronized boolean IsCreating()
    {
        return _Creating;
    }

    /**
     * ch -1: the tunnel; ch 0..3: that AV channel. Channel 0 is also the hub's own channel (a stored
     * hub's ChannelIndex; MainActivity reads IsConnected(0) as "the hub is up"), so it is up with the
     * session; channels 1..3 are up while a camera is paired in that slot.
     */
    public boolean IsConnected(int ch)
    {
        Hub.Session s = Session();
        return s != null && ch >= -1 && ch < s.channelCount() && (ch <= 0 || s.hub().isPaired(ch));
    }

    /** True when the session and all its AV channels are up (they come up together). */
    public boolean IsAllChannelConnected()
    {
        Hub.Session s = Session();
        return s != null && s.channelCount() == Hub.SLOTS;
    }

    /**
     * 0 disconnected, 1 connecting, 2 connected, -4 wrong security code, -5 hub offline (unknown
     * UID), -6 connection failed, -8 all sessions of the hub in use. The channel does not matter.
     */
    public synchronized int GetConnectStatus(int ch)
    {
        return _Status;
    }

    /** AV channels open on this connection (4 when connected). */
    public int GetConnectionCount()
    {
        Hub.Session s = Session();
        return s == null ? 0 : s.channelCount();
    }

    /** Sessions the hub has open (all apps/tunnels). */
    public int GetOnLineUserCount()
    {
        Hub.Session s = Session();
        return s == null ? 0 : s.hub().sessionCount();
    }

    /** Product flag of the library (the app always sets true). */
    public void setAI_smartHomePro(boolean on)
    {
        _AI_smartHomePro = on;
    }

    // ---- commands ----

    /** Fire-and-forget; the reply (cmd+1) reaches OnData. False when not connected or the hub does not know cmd. */
    public boolean SendCommand(final int ch, final int cmd, final byte[] req)
    {
        final Hub.Session s = Session();
        if (s == null || !s.handles(cmd))
            return false;
        _Worker.execute(() -> {
            byte[] reply = s.send(ch, cmd, req);
            if (reply != null)
                Deliver(cmd + 1, ch, reply);
        });
        return true;
    }

    /** As SendCommand(ch, cmd, req); mode (the app passes 2) is not used by the stand-in. */
    public boolean SendCommand(int ch, int cmd, byte[] req, int mode)
    {
        return SendCommand(ch, cmd, req);
    }

    /** Sends cmd and returns the reply payload, or null (not connected, unknown command, no answer). Runs in the caller's thread. */
    public byte[] SendCommandAndWaitResp(int ch, int cmd, byte[] req, int timeoutMs)
    {
        Hub.Session s = Session();
        return s == null ? null : s.send(ch, cmd, req);
    }

    /** As the 4-argument form; a reply longer than respSize is cut to respSize (the receive buffer). */
    public byte[] SendCommandAndWaitResp(int ch, int cmd, byte[] req, int respSize, int timeoutMs)
    {
        byte[] reply = SendCommandAndWaitResp(ch, cmd, req, timeoutMs);
        if (reply != null && respSize >= 0 && reply.length > respSize)
        {
            byte[] cut = new byte[respSize];
            System.arraycopy(reply, 0, cut, 0, respSize);
            return cut;
        }
        return reply;
    }

    /** Sets (or with null removes) the receiver of OnData. */
    public void SetGetCommandCallback(ICommandCallback callback)
    {
        _CommandCallback = callback;
    }

    /** OnData is delivered from now on. */
    public void StartAllCommandCallback()
    {
        _CommandCallbackOn = true;
    }

    /** OnData is no longer delivered. */
    public void StopAllCommandCallback()
    {
        _CommandCallbackOn = false;
    }

    /** Changes the hub's security code; only when oldCode is the current one. */
    public void SetPassword(int ch, String oldCode, String newCode, int timeoutMs)
    {
        byte[] req = new byte[64];
        PutText(req, 0, oldCode);
        PutText(req, 32, newCode);
        SendCommandAndWaitResp(ch, CMD_SET_PASSWORD, req, timeoutMs);
    }

    /** Sets ch's video quality (1 = best .. 5); 0 on success, -1 otherwise. */
    public int SetStreamCtrl(int ch, byte quality, int timeoutMs)
    {
        byte[] req = new byte[8];
        System.arraycopy(P2PCommand.Packet.intToByteArray_Little(ch), 0, req, 0, 4);
        req[4] = quality;
        byte[] r = SendCommandAndWaitResp(0, CMD_SET_STREAMCTRL, req, timeoutMs);
        return (r == null || r.length < 8) ? -1 : (r[4] & 0xFF) | (r[5] & 0xFF) << 8 | (r[6] & 0xFF) << 16 | r[7] << 24;
    }

    /** ch's video quality (1 = best .. 5), or -1. */
    public int GetStreamCtrl(int ch, int timeoutMs)
    {
        byte[] r = SendCommandAndWaitResp(0, CMD_GET_STREAMCTRL, P2PCommand.Packet.intToByteArray_Little(ch), timeoutMs);
        return (r == null || r.length < 5) ? -1 : r[4];
    }

    /** Formats the hub's storage (command 2076; the reply is not reported). */
    public void SetFormatStorage(int ch, int storage, int timeoutMs)
    {
        SendCommandAndWaitResp(0, 2076, new byte[] {0}, timeoutMs);
    }

    // ---- receive buffer and stream options ----

    public void SetBufferSize(int size)
    {
        _BufferSize = size;
    }

    /** Drops received data that RecvVideoRawData has not pulled yet. */
    public void ClearAllBuffer(int ch)
    {
        Hub.Session s = Session();
        if (s != null)
            s.hub().recordings().clearBuffer(s, ch);
    }

    public void SetAVInOneStream(boolean on)
    {
        _AVInOneStream = on;
    }

    public void SetVideoForceDecode(boolean on)
    {
        _VideoForceDecode = on;
    }

    /** Audio/video sync options of the decoder (the stand-in delivers as it receives). */
    public void SetAVSync(boolean on, int bufferMs, boolean dropLate)
    {
    }

    // ---- handed on to the hub's modules ----

    /** Pulls received raw data (download pages): bytes copied, -20012 no data yet, other < 0 error. */
    public int RecvVideoRawData(int ch, byte[] buf, byte[] frameInfo, int[] infoSize)
    {
        Hub.Session s = Session();
        return s == null ? ER_INVALID_SID : s.hub().recordings().recvVideoRawData(s, ch, buf, frameInfo, infoSize);
    }

    public JSONArray GetEventList(int ch, long startUtcMs, long endUtcMs, int a, int b, int c, int timeoutMs)
    {
        Hub.Session s = Session();
        return s == null ? null : s.hub().recordings().eventList(s, ch, startUtcMs, endUtcMs, a, b, c, timeoutMs);
    }

    public boolean DeletePlayback(int ch, P2PCommand.STimeDay eventTime, int flag, int timeoutMs)
    {
        Hub.Session s = Session();
        return s != null && eventTime != null && s.hub().recordings().deletePlayback(s, ch, eventTime.toByteArray(), flag, timeoutMs);
    }

    public long GetPlaybackCBR(int timeoutMs)
    {
        Hub.Session s = Session();
        return s == null ? 0 : s.hub().recordings().playbackCbr(s, timeoutMs);
    }

    public JSONArray GetSceneInfo(int ch, int timeoutMs)
    {
        Hub.Session s = Session();
        return s == null ? null : s.hub().sensors().sceneInfo(s, ch, timeoutMs);
    }

    public void SetTalking_NEW(int ch, boolean enable, int a, int b)
    {
        Hub.Session s = Session();
        if (s != null)
            s.hub().media().setTalking(s, ch, enable, a, b);
    }

    public boolean IsTalking()
    {
        Hub.Session s = Session();
        return s != null && s.hub().media().isTalking(s);
    }

    public void SetLiveViewTimeOut(byte[] flags, int timeoutMs)
    {
        Hub.Session s = Session();
        if (s != null)
            s.hub().media().setLiveViewTimeOut(s, flags, timeoutMs);
    }

    public long GetBPS()
    {
        Hub.Session s = Session();
        return s == null ? 0 : s.hub().media().bps(s);
    }

    public int GetFPS()
    {
        Hub.Session s = Session();
        return s == null ? 0 : s.hub().media().fps(s);
    }

    public int GetFailFPS()
    {
        Hub.Session s = Session();
        return s == null ? 0 : s.hub().media().failFps(s);
    }

    /** > 0 when the hub's update server has a newer RX firmware. */
    public int GetRXFW_Update()
    {
        Hub.Session s = Session();
        return s == null ? 0 : s.hub().firmware().rxUpdateAvailable(s);
    }

    /** Progress of a firmware update goes to callback.OnResults (off the UI thread). */
    public void setFwUpdateStatus(byte mode, final AbstractObject.IFwUpdateCallback callback, int timeoutMs)
    {
        Hub.Session s = Session();
        if (s != null && callback != null)
            s.hub().firmware().watchUpdate(s, mode, json -> callback.OnResults(json), timeoutMs);
    }

    public void GetFwUpdateReboot(int timeoutMs)
    {
        Hub.Session s = Session();
        if (s != null)
            s.hub().firmware().reboot(s, timeoutMs);
    }

    // ---- inside the library ----

    /** The open session, or null when not connected. */
    synchronized Hub.Session Session()
    {
        return _Status == CONNECTED ? _Session : null;
    }

    synchronized void SetClient(MetaClient.Client client)
    {
        _Client = client;
    }

    synchronized String GetUID()
    {
        return _UID;
    }

    private synchronized MetaClient.Client Client()
    {
        return _Client;
    }

    private void Deliver(int cmd, int ch, byte[] payload)
    {
        ICommandCallback cb = _CommandCallback;
        if (cb == null || !_CommandCallbackOn)
            return;
        try
        {
            cb.OnData(cmd, ch, payload);
        }
        catch (Throwable ex)
        {
            Log.w("P2PTunnel", "OnData " + cmd + " threw", ex);
        }
    }

    private static void PutText(byte[] buf, int off, String s)
    {
        byte[] t = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(t, 0, buf, off, Math.min(t.length, 31));
    }

    /** The hub's side of one connection attempt; stale once the tunnel stops or restarts. */
    private final class Link implements HubLink
    {
        private final int _Gen;

        Link(int gen)
        {
            _Gen = gen;
        }

        private boolean Current()
        {
            synchronized (P2PTunnel.this)
            {
                return _Gen == _Generation;
            }
        }

        @Override
        public void onCommand(final int cmd, final int ch, final byte[] payload)
        {
            if (Current())
                _Worker.execute(() -> Deliver(cmd, ch, payload));
        }

        @Override
        public void onClosed(int status)
        {
            synchronized (P2PTunnel.this)
            {
                if (_Gen != _Generation)
                    return;
                _Session = null;
                _Creating = false;
                _Status = status;
            }
        }

        @Override
        public void onVideoProbe(int ch, String codec, int width, int height)
        {
            MetaClient.Client c = Current() ? Client() : null;
            if (c != null)
                c.VideoProbe(ch, codec, width, height);
        }

        @Override
        public void onVideoRaw(int ch, int flag, byte[] data, int size, long pts)
        {
            MetaClient.Client c = Current() ? Client() : null;
            if (c != null)
                c.VideoRaw(ch, flag, data, size, pts);
        }

        @Override
        public void onVideoDecoded(int ch, int flag, Object frame, int size, long pts)
        {
            MetaClient.Client c = Current() ? Client() : null;
            if (c != null)
                c.VideoDecoded(ch, flag, frame, size, pts);
        }

        @Override
        public void onAudioProbe(int ch, String codec, int codecId, int bits, int channels, int rate)
        {
            MetaClient.Client cl = Current() ? Client() : null;
            if (cl != null)
                cl.AudioProbe(ch, codec, codecId, bits, channels, rate);
        }

        @Override
        public void onAudioRaw(int ch, int flag, byte[] data, int size, long pts)
        {
            MetaClient.Client c = Current() ? Client() : null;
            if (c != null)
                c.AudioRaw(ch, flag, data, size, pts);
        }

        @Override
        public void onTrigger(String... args)
        {
            MetaClient.Client c = Current() ? Client() : null;
            if (c != null)
                c.Trigger(GetUID(), args);
        }
    }
}
