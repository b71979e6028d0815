package com.ralnorix.aismarthome;

import com.mars.cloud.P2PTunnel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Holder of the per-setting listeners of the advanced settings (AdvancedSettingActivity) and of
 * the arm schedule (ModeFragment). A screen creates each listener it needs as
 * mSetting.new XxxListener(tunnel, channel) { ... } and keeps it in the matching public field
 * (null until created). Get asks the hub in the calling thread (the screens call it from a
 * worker) and hands the answer to GetValue; Set writes a value in the calling thread and reports
 * through SetValue. Values are the screen's spinner positions unless a listener says otherwise.
 */
public class AdvDeviceSetting
{
    /** How long a listener waits for the hub's answer. */
    private static final int TIMEOUT = 3000;

    public OverWritingModeListener _OverWritingModeListener = null;
    public RecordingDurationListener _RecordingDurationListener = null;
    public RecordingEnableListener _RecordingEnableListener = null;
    public RecordingModeListener _RecordingModeListener = null;
    public VideoQualityListener _VideoQualityListener = null;
    public VideoFlipModeListener _VideoFlipModeListener = null;
    public VideoEnvironmentModeListener _VideoEnvironmentModeListener = null;
    public VideoBrighnessListener _VideoBrighnessListener = null;
    public VideoOutListener _VideoOutListener = null;
    public MotionDetectModeListener _MotionDetectModeListener = null;
    public EventNotificationListener _EventNotificationListener = null;
    public DeviceAlarmListener _DeviceAlarmListener = null;
    public DeviceBuzzerListener _DeviceBuzzerListener = null;
    public DeviceInfoListener _DeviceInfoListener = null;
    public WifiListListener _WifiListListener = null;
    public ArmSchduleListener _ArmSchduleListener = null;

    /**
     * Starts with no listener; the screens create the ones they use.
     */
    public AdvDeviceSetting()
    {
    }

    /** Sends cmd with req over tunnel and returns the reply, or null (no tunnel or no answer). */
    private static byte[] Send(P2PTunnel tunnel, int cmd, byte[] req)
    {
        return tunnel == null ? null : tunnel.SendCommandAndWaitResp(0, cmd, req, TIMEOUT);
    }

    /**
     * Base of the listeners of one int-valued setting of a camera channel. A Get that takes the
     * cached value hands it back unchanged when the hub does not answer; otherwise -1 means no
     * answer or no camera in that slot (the screen then disables the setting).
     */
    public abstract class IntValueListener
    {
        protected final P2PTunnel mTunnel;
        protected final int mChannel;

        protected IntValueListener(P2PTunnel tunnel, int channel)
        {
            mTunnel = tunnel;
            mChannel = channel;
        }

        /**
         * Answer of Get: the value the device holds.
         */
        public void GetValue(int value)
        {
        }

        /**
         * Outcome of Set: the value written and whether the device took it.
         */
        public void SetValue(int value, boolean result)
        {
        }

        /** The value that get command cmd answers for this channel, or null when the hub does not answer. */
        protected Integer Ask(int cmd)
        {
            byte[] r = Send(mTunnel, cmd, CustomedAVIOCTRLDEFs.SMsgAVIoctrlAdvValueReq.parseContent(mChannel, 0));
            return r == null ? null : new CustomedAVIOCTRLDEFs.SMsgAVIoctrlAdvValueResp(r).value;
        }

        /** Asks with cmd and hands the value (or fallback without an answer) to GetValue. */
        protected void Fetch(int cmd, int fallback)
        {
            Integer v = Ask(cmd);
            GetValue(v == null ? fallback : v);
        }

        /** Sends req with set command cmd; SetValue gets reported and whether the result is 0. */
        protected void Write(int cmd, byte[] req, int reported)
        {
            SetValue(reported, new CustomedAVIOCTRLDEFs.SMsgAVIoctrlAdvValueResp(Send(mTunnel, cmd, req)).value == 0);
        }

        /** Sets value with set command cmd in the {int channel, int value} form. */
        protected void Write(int cmd, int value)
        {
            Write(cmd, CustomedAVIOCTRLDEFs.SMsgAVIoctrlAdvValueReq.parseContent(mChannel, value), value);
        }
    }

    /** The SD card's overwrite-oldest-recording mode (0 off, 1 on), commands 2078 / 2080. */
    public class OverWritingModeListener extends IntValueListener
    {
        public OverWritingModeListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            Write(2080, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraSDOverWriteReq.parseContent(value), value);
        }
    }

    /**
     * The recording length, commands 2072 / 2074: GetValue and Set speak 5, 10, 15 (the screen's
     * unit), which are the hub's steps 0, 1, 2 (its step 3 reads as 20); SetValue reports the step,
     * which is the screen's position.
     */
    public class RecordingDurationListener extends IntValueListener
    {
        public RecordingDurationListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device (current = the cached value); the answer comes back through GetValue. */
        public void Get(int current)
        {
            Integer step = Ask(2072);
            GetValue(step == null ? current : step < 0 ? step : 5 * (step + 1));
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            int step = value % 5 == 0 ? value / 5 - 1 : -1;
            Write(2074, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraRecordDurationReq.parseContent(step), step);
        }
    }

    /** Whether the camera records (0 off, 1 on). */
    public class RecordingEnableListener extends IntValueListener
    {
        public RecordingEnableListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device (current = the cached value); the answer comes back through GetValue. */
        public void Get(int current)
        {
            Fetch(CustomedAVIOCTRLDEFs.IOTYPE_GET_RECORDING_ENABLE, current);
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            Write(CustomedAVIOCTRLDEFs.IOTYPE_GET_RECORDING_ENABLE + 2, value);
        }
    }

    /** The recording mode (0 off, 1 continuous, 2 motion). */
    public class RecordingModeListener extends IntValueListener
    {
        public RecordingModeListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device; the answer comes back through GetValue. */
        public void Get()
        {
            Fetch(CustomedAVIOCTRLDEFs.IOTYPE_GET_RECORDING_MODE, -1);
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            Write(CustomedAVIOCTRLDEFs.IOTYPE_GET_RECORDING_MODE + 2, value);
        }
    }

    /**
     * The video quality (P2PTunnel.GetStreamCtrl / SetStreamCtrl, 1 = best .. 5): Set takes the
     * 1-based quality; GetValue and SetValue give the position, quality - 1.
     */
    public class VideoQualityListener extends IntValueListener
    {
        public VideoQualityListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device; the answer comes back through GetValue. */
        public void Get()
        {
            int q = mTunnel == null ? -1 : mTunnel.GetStreamCtrl(mChannel, TIMEOUT);
            GetValue(q > 0 ? q - 1 : -1);
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            SetValue(value - 1, mTunnel != null && mTunnel.SetStreamCtrl(mChannel, (byte) value, TIMEOUT) == 0);
        }
    }

    /** The video flip mode (0 normal, 1 flip, 2 mirror, 3 both). */
    public class VideoFlipModeListener extends IntValueListener
    {
        public VideoFlipModeListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device; the answer comes back through GetValue. */
        public void Get()
        {
            Fetch(CustomedAVIOCTRLDEFs.IOTYPE_GET_VIDEO_FLIP, -1);
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            Write(CustomedAVIOCTRLDEFs.IOTYPE_GET_VIDEO_FLIP + 2, value);
        }
    }

    /**
     * The video environment mode, i.e. the camera's mains frequency (commands 2058 / 2060, as
     * SetEnvironmentAcvitity): 0 indoor 50 Hz, 1 indoor 60 Hz; the hub refuses the other modes.
     */
    public class VideoEnvironmentModeListener extends IntValueListener
    {
        public VideoEnvironmentModeListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device; the answer comes back through GetValue. */
        public void Get()
        {
            Fetch(2058, -1);
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            Write(2060, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraFreqReq.parseContent(mChannel, (byte) value), value);
        }
    }

    /** The video brightness (0..4), commands 2054 / 2056. */
    public class VideoBrighnessListener extends IntValueListener
    {
        public VideoBrighnessListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device (current = the cached value); the answer comes back through GetValue. */
        public void Get(int current)
        {
            Fetch(2054, current);
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            Write(2056, value);
        }
    }

    /** The video output (0 50 Hz, 1 60 Hz). */
    public class VideoOutListener extends IntValueListener
    {
        public VideoOutListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device (current = the cached value); the answer comes back through GetValue. */
        public void Get(int current)
        {
            Fetch(CustomedAVIOCTRLDEFs.IOTYPE_GET_VIDEO_OUT, current);
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            Write(CustomedAVIOCTRLDEFs.IOTYPE_GET_VIDEO_OUT + 2, value);
        }
    }

    /**
     * The motion detection (0 off, 1 low, 2 medium, 3 high): the motion level of commands 2064 /
     * 2066 (0..2) plus one; the hub has no "off" and refuses it.
     */
    public class MotionDetectModeListener extends IntValueListener
    {
        public MotionDetectModeListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device; the answer comes back through GetValue. */
        public void Get()
        {
            Integer level = Ask(2064);
            GetValue(level == null || level < 0 ? -1 : level + 1);
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            Write(2066, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraMotionLevelReq.parseContent(mChannel, value - 1), value);
        }
    }

    /** The event notification (0 off, 1 on). */
    public class EventNotificationListener extends IntValueListener
    {
        public EventNotificationListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device; the answer comes back through GetValue. */
        public void Get()
        {
            Fetch(CustomedAVIOCTRLDEFs.IOTYPE_GET_EVENT_NOTIFICATION, -1);
        }
    }

    /** The device alarm (0 off, 1 on). */
    public class DeviceAlarmListener extends IntValueListener
    {
        public DeviceAlarmListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device (current = the cached value); the answer comes back through GetValue. */
        public void Get(int current)
        {
            Fetch(CustomedAVIOCTRLDEFs.IOTYPE_GET_DEVICE_ALARM, current);
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            Write(CustomedAVIOCTRLDEFs.IOTYPE_GET_DEVICE_ALARM + 2, value);
        }
    }

    /** The device buzzer (0 off, 1 on). */
    public class DeviceBuzzerListener extends IntValueListener
    {
        public DeviceBuzzerListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device (current = the cached value); the answer comes back through GetValue. */
        public void Get(int current)
        {
            Fetch(CustomedAVIOCTRLDEFs.IOTYPE_GET_DEVICE_BUZZER, current);
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            Write(CustomedAVIOCTRLDEFs.IOTYPE_GET_DEVICE_BUZZER + 2, value);
        }
    }

    /**
     * The device information from command 2092: keys model (the RX information, as
     * ViewDeviceInfoActivity shows it), version (its part after the last '-'), device_ipaddr,
     * device_MACaddr, gateway_ipaddr, netmask.
     */
    public class DeviceInfoListener
    {
        protected final P2PTunnel mTunnel;
        protected final int mChannel;

        public DeviceInfoListener(P2PTunnel tunnel, int channel)
        {
            mTunnel = tunnel;
            mChannel = channel;
        }

        /** Asks the device; the answer comes back through GetValue. */
        public void Get()
        {
            JSONObject info = null;
            byte[] r = Send(mTunnel, 2092, new byte[36]);
            if(r != null)
            {
                try
                {
                    // The reply class keeps its fields in statics: read them while no other listener parses.
                    synchronized(CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.class)
                    {
                        new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp(r);
                        String rx = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.RX_Info;
                        info = new JSONObject().put("model", rx).put("version", rx.substring(rx.lastIndexOf('-') + 1))
                                .put("device_ipaddr", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.ipAddress)
                                .put("device_MACaddr", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.MAC)
                                .put("gateway_ipaddr", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.gateway)
                                .put("netmask", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.mask);
                    }
                }
                catch(Exception ex)
                {
                    info = null;
                }
            }
            GetValue(info);
        }

        /**
         * Answer of Get, or null when the device did not answer.
         */
        public void GetValue(JSONObject value)
        {
        }
    }

    /**
     * The Wi-Fi networks the hub sees (entries {status, ssid}; status 1 or 4 is the connected one).
     */
    public class WifiListListener
    {
        protected final P2PTunnel mTunnel;

        public WifiListListener(P2PTunnel tunnel)
        {
            mTunnel = tunnel;
        }

        /** Asks the device; the answer comes back through GetValue. */
        public void Get()
        {
            JSONArray list = null;
            byte[] r = Send(mTunnel, CustomedAVIOCTRLDEFs.IOTYPE_GET_WIFI_LIST, new byte[8]);
            try
            {
                list = r == null ? null : new JSONArray(new String(r, StandardCharsets.UTF_8));
            }
            catch(Exception ex)
            {
                list = null;
            }
            GetValue(list);
        }

        /**
         * Answer of Get, or null when the device did not answer.
         */
        public void GetValue(JSONArray lists)
        {
        }
    }

    /**
     * The arm schedule: four bytes, one per channel, each the arm status (0..2). The listener
     * asks the hub as soon as it is made, on a thread of its own, and hands the answer (or null)
     * to GetValue.
     */
    public class ArmSchduleListener
    {
        protected final P2PTunnel mTunnel;
        protected final int mChannel;

        public ArmSchduleListener(P2PTunnel tunnel, int channel)
        {
            mTunnel = tunnel;
            mChannel = channel;
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    byte[] r = Send(mTunnel, CustomedAVIOCTRLDEFs.IOTYPE_GET_ARM_STATUS, new byte[8]);
                    GetValue(r != null && r.length >= 4 ? r : null);
                }
            }, "ArmSchduleListener");
            t.setDaemon(true);
            t.start();
        }

        /**
         * Writes the four status bytes; SetValue gets them when the hub took them, else null.
         */
        public void Set(byte[] data)
        {
            byte[] r = Send(mTunnel, CustomedAVIOCTRLDEFs.IOTYPE_SET_ARM_STATUS, data);
            SetValue(new CustomedAVIOCTRLDEFs.SMsgAVIoctrlAdvValueResp(r).value == 0 ? data : null);
        }

        /**
         * The schedule the device holds; data[0] is the arm status.
         */
        public void GetValue(byte[] data)
        {
        }

        /**
         * The bytes written by Set.
         */
        public void SetValue(byte[] data)
        {
        }
    }
}
