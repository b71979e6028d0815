/*
 * Stand-in for com.mars.partial.P2PTunnelSetting of the outside P2P library (not served by any
 * registry): device settings read and written over a P2PTunnel. The app uses only the PIR
 * (motion sensor) weekly schedule, through the inner listener class that it subclasses.
 */
package com.mars.partial;

import android.util.Log;

import com.mars.cloud.P2PTunnel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class P2PTunnelSetting
{
    // Library-internal command numbers of the PIR schedule (JSON text both ways; the hub stand-in's HubSettings answers them).
    private static final int CMD_GET_PIR_SCHEDULE = 0x0A10;
    private static final int CMD_SET_PIR_SCHEDULE = 0x0A12;
    private static final int TIMEOUT_MS = 3000;

    /** The listener the app keeps here (ScheduleActivity). */
    public PirSchduleListener _PirSchduleListener = null;

    /**
     * PIR schedule of one camera channel: 7 days, each {"week" 0/1, "StartDateHour",
     * "StartDateMinute", "EndDateHour", "EndDateMinute"}. Get and Set run in the calling thread
     * and report through GetValue / SetValue, which the app overrides.
     */
    public abstract class PirSchduleListener
    {
        private final P2PTunnel _Tunnel;
        private int _Channel;

        public PirSchduleListener(P2PTunnel tunnel, int channel)
        {
            _Tunnel = tunnel;
            _Channel = channel;
        }

        /** Reads channel's schedule; GetValue gets the 7 days, or null when the hub gave none. */
        public void Get(int channel)
        {
            _Channel = channel;
            JSONArray days = null;
            try
            {
                JSONObject reply = Send(CMD_GET_PIR_SCHEDULE, new JSONObject().put("channel", channel));
                if (reply != null && reply.optInt("result", -1) == 0)
                    days = reply.optJSONArray("schedule");
            }
            catch (Exception ex)
            {
                Log.w("P2PTunnelSetting", "PIR schedule get", ex);
            }
            GetValue(days);
        }

        /**
         * Writes the 7 days; the channel is the days' "Camera" value (else the last one read).
         * mode is the PIR mode the app passes (2). SetValue reports the channel and the outcome.
         */
        public void Set(int mode, JSONArray days)
        {
            int channel = _Channel;
            boolean ok = false;
            try
            {
                JSONObject first = days == null ? null : days.optJSONObject(0);
                if (first != null)
                    channel = first.optInt("Camera", channel);
                JSONObject reply = Send(CMD_SET_PIR_SCHEDULE,
                        new JSONObject().put("channel", channel).put("mode", mode).put("schedule", days));
                ok = reply != null && reply.optInt("result", -1) == 0;
            }
            catch (Exception ex)
            {
                Log.w("P2PTunnelSetting", "PIR schedule set", ex);
            }
            SetValue(channel, ok);
        }

        /** The schedule read by Get, or null. */
        public void GetValue(JSONArray days) {}

        /** Outcome of Set. */
        public void SetValue(int channel, boolean isSuccess) {}

        private JSONObject Send(int cmd, JSONObject request) throws Exception
        {
            if (_Tunnel == null)
                return null;
            byte[] r = _Tunnel.SendCommandAndWaitResp(0, cmd, request.toString().getBytes(StandardCharsets.UTF_8), TIMEOUT_MS);
            return r == null ? null : new JSONObject(new String(r, StandardCharsets.UTF_8));
        }
    }
}
