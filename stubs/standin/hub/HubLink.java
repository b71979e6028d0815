/*
 * Part of the hub device stand-in (package standin.hub): the hub's view of one connected
 * P2P tunnel. com.mars.cloud.P2PTunnel hands one HubLink to Hub.connect; the hub pushes
 * unsolicited messages, media and sensor triggers through it, and tells it when the hub ends
 * the session. Implementations must not block and must not call back into the hub from these
 * methods while the hub lock is held by the caller (P2PTunnel queues onCommand on its worker).
 */
package standin.hub;

public interface HubLink
{
    /** Unsolicited message or asynchronous reply: reaches ICommandCallback.OnData(cmd, ch, payload) on the tunnel's worker thread. */
    void onCommand(int cmd, int ch, byte[] payload);

    /** The hub ended the session (reset, restore defaults, ...); the tunnel shows status as the connection status. */
    void onClosed(int status);

    /** Stream (re)probe: each IVideoDataCallback.OnProbeVideo(ch, codec, width, height) of the tunnel's client. */
    void onVideoProbe(int ch, String codec, int width, int height);

    /** Encoded frame: each IVideoDataCallback.OnRawData(ch, flag, data, size, pts). */
    void onVideoRaw(int ch, int flag, byte[] data, int size, long pts);

    /** Decoded frame (flag 113 = android.graphics.Bitmap): each IVideoDataCallback.OnDecodedData(ch, flag, frame, size, pts). */
    void onVideoDecoded(int ch, int flag, Object frame, int size, long pts);

    /** Audio (re)probe: each IAudioDataCallback.OnProbeAudio(ch, codec, codecId, bits, channels, rate). */
    void onAudioProbe(int ch, String codec, int codecId, int bits, int channels, int rate);

    /** PCM block: each IAudioDataCallback.OnRawData(ch, flag, data, size, pts), only while the client's audio of ch is enabled. */
    void onAudioRaw(int ch, int flag, byte[] data, int size, long pts);

    /** Sensor trigger: the client's parent gets onDeviceTrigger(uid, args...) (MainActivity has 1- and 2-argument forms). */
    void onTrigger(String... args);
}
