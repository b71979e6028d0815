/*
 * Part of the hub device stand-in (package standin.hub): live media of the camera slots.
 * FILLED BY THE LATER MEDIA WORK (live video/audio, talk, the LiveFragment switches and status:
 * commands 2148/2149 device status, 2062 manual record, 2152 PIR, 2156 light, 2160 siren,
 * 4099 bit-rate report, unsolicited 1105/1126). Now only the delegation surface that
 * P2PTunnel / MetaClient.Client call, with compile-level bodies. Push frames to a session with
 * session.link().onVideoRaw/onVideoDecoded/onAudioRaw... outside the hub lock (see HUB.md).
 */
package standin.hub;

public final class HubMedia extends HubModule
{
    HubMedia(Hub hub)
    {
        super(hub);
    }

    /** MetaClient.Client.StartStream(ch, false): start sending ch's frames to the session; false if it cannot. */
    public boolean startStream(Hub.Session session, int ch)
    {
        return false;
    }

    /** MetaClient.Client.StopStream(ch[, false]). */
    public void stopStream(Hub.Session session, int ch)
    {
    }

    /** MetaClient.Client.GetSnapshot(ch): the last frame of ch as an android.graphics.Bitmap, or null. */
    public Object snapshot(Hub.Session session, int ch)
    {
        return null;
    }

    /** P2PTunnel.SetTalking_NEW(ch, enable, a, b): the app passes (ch, on/off, 4, 1). */
    public void setTalking(Hub.Session session, int ch, boolean enable, int a, int b)
    {
    }

    /** P2PTunnel.IsTalking(). */
    public boolean isTalking(Hub.Session session)
    {
        return false;
    }

    /** P2PTunnel.SetLiveViewTimeOut(flags, timeoutMs): one byte per channel, 1 = the playing channel. */
    public void setLiveViewTimeOut(Hub.Session session, byte[] flags, int timeoutMs)
    {
    }

    /** P2PTunnel.GetBPS(): bytes per second the session receives. */
    public long bps(Hub.Session session)
    {
        return 0;
    }

    /** P2PTunnel.GetFPS(). */
    public int fps(Hub.Session session)
    {
        return 0;
    }

    /** P2PTunnel.GetFailFPS(): frames lost per second. */
    public int failFps(Hub.Session session)
    {
        return 0;
    }
}
