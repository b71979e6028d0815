/*
 * Part of the hub device stand-in (package standin.hub): the event recordings on the hub's SD
 * card. FILLED BY THE LATER RECORDINGS WORK (event list, playback start/pause/stop and the 795
 * end notice, delete, download of 4210 pages pulled with RecvVideoRawData, GetPlaybackCBR).
 * Now only the delegation surface that P2PTunnel / MetaClient.Client call, with compile-level
 * bodies. Event times travel as the 8 bytes of P2PCommand.STimeDay (see HUB.md).
 */
package standin.hub;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HubRecordings extends HubModule
{
    /** RecvVideoRawData's "no data yet, keep polling" return. */
    public static final int NO_DATA_YET = -20012;

    HubRecordings(Hub hub)
    {
        super(hub);
    }

    /** P2PTunnel.GetEventList(ch, startUtcMs, endUtcMs, a, b, c, timeoutMs); the app passes a, b, c = 0, 0, 1. Null = no answer. */
    public JSONArray eventList(Hub.Session session, int ch, long startUtcMs, long endUtcMs, int a, int b, int c, int timeoutMs)
    {
        return null;
    }

    /** P2PTunnel.DeletePlayback(ch, eventTime, flag, timeoutMs). */
    public boolean deletePlayback(Hub.Session session, int ch, byte[] eventTime, int flag, int timeoutMs)
    {
        return false;
    }

    /** MetaClient.Client.StartPlayback_NEW: {"channel", "duration"} or null on no answer. */
    public JSONObject startPlayback(Hub.Session session, int ch, byte[] eventTime, int flag, int timeoutMs)
    {
        return null;
    }

    /** MetaClient.Client.PausePlayback (toggles pause/resume). */
    public boolean pausePlayback(Hub.Session session, int ch, byte[] eventTime, int flag, int timeoutMs)
    {
        return false;
    }

    /** MetaClient.Client.StopPlayback. */
    public boolean stopPlayback(Hub.Session session, int ch, byte[] eventTime, int flag, int timeoutMs)
    {
        return false;
    }

    /** P2PTunnel.GetPlaybackCBR(timeoutMs): constant bit rate of the playing file. */
    public long playbackCbr(Hub.Session session, int timeoutMs)
    {
        return 0;
    }

    /** P2PTunnel.RecvVideoRawData(ch, buf, frameInfo, infoSize): bytes copied into buf, NO_DATA_YET, or another error (< 0). */
    public int recvVideoRawData(Hub.Session session, int ch, byte[] buf, byte[] frameInfo, int[] infoSize)
    {
        return NO_DATA_YET;
    }

    /** P2PTunnel.ClearAllBuffer(ch): drop data not yet pulled by RecvVideoRawData. */
    public void clearBuffer(Hub.Session session, int ch)
    {
    }
}
