/*
 * Stand-in for com.mars.cloud.MetaClient of the outside P2P library (not served by any
 * registry). The app uses only MetaClient.Client: one hub's media client (live stream, snapshot,
 * audio, playback) over its P2PTunnel. Clients come from com.mars.partial.CameraSet. The hub
 * stand-in's frames and sensor triggers reach the client through its tunnel's link (package
 * members below); the stream and playback members hand on to the hub's modules.
 */
package com.mars.cloud;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.hub.Hub;

public class MetaClient
{
    /** Media client of one hub. */
    public static class Client
    {
        private final P2PTunnel _Tunnel;
        private volatile boolean _Closed = false;
        private volatile Object _Parent = null;
        private final boolean[] _AudioEnable = new boolean[Hub.SLOTS];
        private volatile int[] _AudioFormat = {16, 1, 8000};
        private AudioTrack _Speaker = null;
        private final CopyOnWriteArrayList<AbstractObject.IVideoDataCallback> _VideoCallbacks = new CopyOnWriteArrayList<>();
        private final CopyOnWriteArrayList<AbstractObject.IAudioDataCallback> _AudioCallbacks = new CopyOnWriteArrayList<>();

        /** A client over tunnel; made by CameraSet. */
        public Client(P2PTunnel tunnel)
        {
            _Tunnel = tunnel;
            tunnel.SetClient(this);
        }

        public P2PTunnel GetTunnel()
        {
            return _Tunnel;
        }

        /** Not closed, and its tunnel is connected. */
        public boolean IsAlive()
        {
            return !_Closed && _Tunnel.IsAlive();
        }

        /** Stops the tunnel and drops the callbacks; CameraSet no longer finds the client by UID (CreateCamera then makes a new one). */
        public void Close()
        {
            _Closed = true;
            _Tunnel.Stop();
            _VideoCallbacks.clear();
            _AudioCallbacks.clear();
            Speaker(null, 0);
        }

        /** Object told about the hub's sensor triggers: its onDeviceTrigger(uid, ...) methods are called. */
        public void SetParent(Object parent)
        {
            _Parent = parent;
        }

        /** The last frame of ch, or null. */
        public Bitmap GetSnapshot(int ch)
        {
            Hub.Session s = _Tunnel.Session();
            Object frame = s == null ? null : s.hub().media().snapshot(s, ch);
            return frame instanceof Bitmap ? (Bitmap) frame : null;
        }

        /** Starts ch's live stream to the callbacks; false when it cannot. */
        public boolean StartStream(int ch, boolean flag)
        {
            Hub.Session s = _Tunnel.Session();
            return s != null && s.hub().media().startStream(s, ch);
        }

        public void StopStream(int ch)
        {
            Hub.Session s = _Tunnel.Session();
            if (s != null)
                s.hub().media().stopStream(s, ch);
        }

        public void StopStream(int ch, boolean flag)
        {
            StopStream(ch);
        }

        /** Audio of ch is played on the phone's speaker and reaches the audio callbacks only while enabled. */
        public boolean IsAudioEnable(int ch)
        {
            synchronized (_AudioEnable)
            {
                return ch >= 0 && ch < _AudioEnable.length && _AudioEnable[ch];
            }
        }

        public void SetAudioEnable(int ch, boolean enable)
        {
            synchronized (_AudioEnable)
            {
                if (ch >= 0 && ch < _AudioEnable.length)
                    _AudioEnable[ch] = enable;
                boolean any = false;
                for (boolean on : _AudioEnable)
                    any |= on;
                if (!any)
                    Speaker(null, 0);
            }
        }

        public void AddVideoCallback(AbstractObject.IVideoDataCallback callback)
        {
            if (callback != null)
                _VideoCallbacks.addIfAbsent(callback);
        }

        public void RemoveVideoCallback(AbstractObject.IVideoDataCallback callback)
        {
            _VideoCallbacks.remove(callback);
        }

        public void AddAudioCallback(AbstractObject.IAudioDataCallback callback)
        {
            if (callback != null)
                _AudioCallbacks.addIfAbsent(callback);
        }

        public void RemoveAudioCallback(AbstractObject.IAudioDataCallback callback)
        {
            _AudioCallbacks.remove(callback);
        }

        /** Plays a recorded event: {"channel" (-1 = the hub plays a file), "duration" ms}, or null on no answer. */
        public JSONObject StartPlayback_NEW(int ch, P2PCommand.STimeDay eventTime, int flag, int timeoutMs)
        {
            Hub.Session s = _Tunnel.Session();
            return (s == null || eventTime == null) ? null : s.hub().recordings().startPlayback(s, ch, eventTime.toByteArray(), flag, timeoutMs);
        }

        /** Pauses, or resumes a paused playback. */
        public boolean PausePlayback(int ch, P2PCommand.STimeDay eventTime, int flag, int timeoutMs)
        {
            Hub.Session s = _Tunnel.Session();
            return s != null && eventTime != null && s.hub().recordings().pausePlayback(s, ch, eventTime.toByteArray(), flag, timeoutMs);
        }

        public boolean StopPlayback(int ch, P2PCommand.STimeDay eventTime, int flag, int timeoutMs)
        {
            Hub.Session s = _Tunnel.Session();
            return s != null && eventTime != null && s.hub().recordings().stopPlayback(s, ch, eventTime.toByteArray(), flag, timeoutMs);
        }

        /** True after Close (inside the library: CameraSet then no longer finds the client by UID). */
        public boolean IsClosed()
        {
            return _Closed;
        }

        // ---- inside the library: what the tunnel's link hands on ----

        void VideoProbe(int ch, String codec, int width, int height)
        {
            for (AbstractObject.IVideoDataCallback cb : _VideoCallbacks)
                cb.OnProbeVideo(ch, codec, width, height);
        }

        void VideoRaw(int ch, int flag, byte[] data, int size, long pts)
        {
            for (AbstractObject.IVideoDataCallback cb : _VideoCallbacks)
                cb.OnRawData(ch, flag, data, size, pts);
        }

        void VideoDecoded(int ch, int flag, Object frame, int size, long pts)
        {
            for (AbstractObject.IVideoDataCallback cb : _VideoCallbacks)
                cb.OnDecodedData(ch, flag, frame, size, pts);
        }

        void AudioProbe(int ch, String codec, int codecId, int bits, int channels, int rate)
        {
            _AudioFormat = new int[] {bits, channels, rate};     // the hub's PCM: bits, channels, samples per second
            for (AbstractObject.IAudioDataCallback cb : _AudioCallbacks)
                cb.OnProbeAudio(ch, codec, codecId, bits, channels, rate);
        }

        void AudioRaw(int ch, int flag, byte[] data, int size, long pts)
        {
            if (!IsAudioEnable(ch))
                return;
            Speaker(data, size);
            for (AbstractObject.IAudioDataCallback cb : _AudioCallbacks)
                cb.OnRawData(ch, flag, data, size, pts);
        }

        /** Plays PCM on the phone's speaker (an AudioTrack opened in the probed format); null closes it. */
        private synchronized void Speaker(byte[] pcm, int size)
        {
            if (pcm == null)
            {
                if (_Speaker != null)
                    _Speaker.release();
                _Speaker = null;
                return;
            }
            if (_Speaker == null)
            {
                int channels = _AudioFormat[1] == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
                int encoding = _AudioFormat[0] == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
                int buffer = Math.max(AudioTrack.getMinBufferSize(_AudioFormat[2], channels, encoding), 4 * size);
                _Speaker = new AudioTrack(AudioManager.STREAM_MUSIC, _AudioFormat[2], channels, encoding, buffer, AudioTrack.MODE_STREAM);
                _Speaker.play();
            }
            _Speaker.write(pcm, 0, size);
        }

        /** Calls the parent's public onDeviceTrigger(String uid, String... one per argument), if it has one. */
        void Trigger(String uid, String[] args)
        {
            Object parent = _Parent;
            if (parent == null)
                return;
            Object[] values = new Object[args.length + 1];
            Class<?>[] types = new Class<?>[args.length + 1];
            values[0] = uid;
            types[0] = String.class;
            for (int i = 0; i < args.length; i++)
            {
                values[i + 1] = args[i];
                types[i + 1] = String.class;
            }
            try
            {
                Method m = parent.getClass().getMethod("onDeviceTrigger", types);
                m.invoke(parent, values);
            }
            catch (Exception ex)
            {
                Log.w("MetaClient", "onDeviceTrigger", ex);
            }
        }
    }
}
