/*
 * Part of the hub device stand-in (package standin.hub): the values of the advanced settings
 * (com.ralnorix.aismarthome.AdvDeviceSetting) that no other command carries. Per camera: video
 * flip, video out, alarm, buzzer, recording mode, recording on/off and event notification; for
 * the hub: the Wi-Fi networks it sees and the arm status of its four channels. First values come
 * from the setting file ("cameraDefaults" with a camera's own "settings"; the hub's "wifi" list).
 * Commands (0x0900 block, layouts in CustomedAVIOCTRLDEFs): per-camera get N
 * {int ch, 0} -> {int ch, int value} (-1 for a free slot), set N + 2 {int ch, int value} ->
 * {int ch, int result}; 0x091A Wi-Fi list (JSON text); 0x091C / 0x091E arm status (4 bytes).
 */
package standin.hub;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HubAdvanced extends HubModule
{
    /** Get command of each per-camera value; its set is get + 2 (event notification has none). */
    static final int[] GET = {0x0900, 0x0904, 0x0908, 0x090C, 0x0910, 0x0914, 0x0918};
    private static final String[] KEY = {"videoFlip", "videoOut", "alarm", "buzzer", "recordingMode", "recordingEnable", "eventNotification"};
    private static final int[] MAX = {3, 1, 1, 1, 2, 1, 1};
    static final int CMD_WIFI_LIST = 0x091A, CMD_GET_ARM = 0x091C, CMD_SET_ARM = 0x091E;

    /** value[i][slot]: the value of GET[i] for that camera slot. */
    private final int[][] value = new int[GET.length][Hub.SLOTS];
    /** Arm status of channels 0..3 (0..2; 2 is also what ModeFragment assumes before an answer). */
    private final byte[] arm = new byte[Hub.SLOTS];

    HubAdvanced(Hub hub)
    {
        super(hub);
        for (int i = 0; i < GET.length; i++)
        {
            final int k = i;
            hub.on(GET[k], (s, ch, req) -> {
                int slot = Bytes.channel(req);
                return Bytes.pair(slot, hub.isPaired(slot) ? value[k][slot] : -1);
            });
            if (k == GET.length - 1)
                break;
            hub.on(GET[k] + 2, (s, ch, req) -> {
                int slot = Bytes.i32(req, 0, -1), v = Bytes.i32(req, 4, -1);
                if (!hub.isPaired(slot) || v < 0 || v > MAX[k])
                    return Bytes.pair(slot, -1);
                value[k][slot] = v;
                return Bytes.pair(slot, 0);
            });
        }
        hub.on(CMD_WIFI_LIST, (s, ch, req) -> {
            JSONArray list = hub.config.optJSONArray("wifi");
            return Bytes.utf8(list == null ? "[]" : list.toString());
        });
        hub.on(CMD_GET_ARM, (s, ch, req) -> arm.clone());
        hub.on(CMD_SET_ARM, (s, ch, req) -> {
            for (int i = 0; i < Hub.SLOTS; i++)
                if (req.length < Hub.SLOTS || req[i] < 0 || req[i] > 2)
                    return Bytes.pair(0, -1);
            System.arraycopy(req, 0, arm, 0, Hub.SLOTS);
            return Bytes.pair(0, 0);
        });
    }

    /** Test hook: the value that get command cmd answers for slot (-2 for an unknown command). */
    public int value(int cmd, int slot)
    {
        synchronized (hub)
        {
            for (int i = 0; i < GET.length; i++)
                if (GET[i] == cmd)
                    return value[i][slot];
            return -2;
        }
    }

    @Override
    protected void restore(JSONObject cfg)
    {
        factoryReset();
    }

    @Override
    protected void factoryReset()
    {
        JSONArray cams = hub.config.optJSONArray("cameras");
        for (int slot = 0; slot < Hub.SLOTS; slot++)
        {
            JSONObject own = null;
            for (int k = 0; cams != null && k < cams.length(); k++)
                if (cams.optJSONObject(k) != null && cams.optJSONObject(k).optInt("slot", -1) == slot)
                    own = cams.optJSONObject(k).optJSONObject("settings");
            defaults(slot, own);
            arm[slot] = 2;
        }
    }

    @Override
    protected void slotChanged(int slot, boolean paired)
    {
        defaults(slot, null);
    }

    /** A camera's values: its own "settings", else the file's "cameraDefaults", else 0. */
    private void defaults(int slot, JSONObject own)
    {
        JSONObject d = hub.config.optJSONObject("cameraDefaults");
        for (int i = 0; i < GET.length; i++)
        {
            int v = d == null ? 0 : d.optInt(KEY[i], 0);
            value[i][slot] = own == null ? v : own.optInt(KEY[i], v);
        }
    }
}
