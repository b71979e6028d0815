package com.ralnorix.aismarthome;

import com.mars.cloud.P2PTunnel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holder of the per-setting listeners of the advanced settings (AdvancedSettingActivity) and of
 * the arm schedule (ModeFragment). A screen creates each listener it needs as
 * mSetting.new XxxListener(tunnel, channel) { ... } and keeps it in the matching public field
 * (null until created). Get asks the device and the answer comes back through GetValue; Set
 * writes a value and the outcome comes back through SetValue.
 */
public class AdvDeviceSetting
{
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

    /**
     * Base of the listeners of one int-valued setting of a camera channel.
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
    }

    /** The overwrite-oldest-recording mode. */
    public class OverWritingModeListener extends IntValueListener
    {
        public OverWritingModeListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            // filled by the advanced-settings work
        }
    }

    /** The recording file length in seconds (5, 10, 15). */
    public class RecordingDurationListener extends IntValueListener
    {
        public RecordingDurationListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device (current = the cached value); the answer comes back through GetValue. */
        public void Get(int current)
        {
            // filled by the advanced-settings work
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            // filled by the advanced-settings work
        }
    }

    /** Whether the camera records. */
    public class RecordingEnableListener extends IntValueListener
    {
        public RecordingEnableListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device (current = the cached value); the answer comes back through GetValue. */
        public void Get(int current)
        {
            // filled by the advanced-settings work
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            // filled by the advanced-settings work
        }
    }

    /** The recording mode. */
    public class RecordingModeListener extends IntValueListener
    {
        public RecordingModeListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device; the answer comes back through GetValue. */
        public void Get()
        {
            // filled by the advanced-settings work
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            // filled by the advanced-settings work
        }
    }

    /** The video quality (1-based). */
    public class VideoQualityListener extends IntValueListener
    {
        public VideoQualityListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device; the answer comes back through GetValue. */
        public void Get()
        {
            // filled by the advanced-settings work
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            // filled by the advanced-settings work
        }
    }

    /** The video flip mode. */
    public class VideoFlipModeListener extends IntValueListener
    {
        public VideoFlipModeListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device; the answer comes back through GetValue. */
        public void Get()
        {
            // filled by the advanced-settings work
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            // filled by the advanced-settings work
        }
    }

    /** The video environment mode. */
    public class VideoEnvironmentModeListener extends IntValueListener
    {
        public VideoEnvironmentModeListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device; the answer comes back through GetValue. */
        public void Get()
        {
            // filled by the advanced-settings work
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            // filled by the advanced-settings work
        }
    }

    /** The video brightness. */
    public class VideoBrighnessListener extends IntValueListener
    {
        public VideoBrighnessListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device (current = the cached value); the answer comes back through GetValue. */
        public void Get(int current)
        {
            // filled by the advanced-settings work
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            // filled by the advanced-settings work
        }
    }

    /** The video output. */
    public class VideoOutListener extends IntValueListener
    {
        public VideoOutListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device (current = the cached value); the answer comes back through GetValue. */
        public void Get(int current)
        {
            // filled by the advanced-settings work
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            // filled by the advanced-settings work
        }
    }

    /** The motion detection mode. */
    public class MotionDetectModeListener extends IntValueListener
    {
        public MotionDetectModeListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device; the answer comes back through GetValue. */
        public void Get()
        {
            // filled by the advanced-settings work
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            // filled by the advanced-settings work
        }
    }

    /** The event notification mode. */
    public class EventNotificationListener extends IntValueListener
    {
        public EventNotificationListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device; the answer comes back through GetValue. */
        public void Get()
        {
            // filled by the advanced-settings work
        }
    }

    /** The device alarm setting. */
    public class DeviceAlarmListener extends IntValueListener
    {
        public DeviceAlarmListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device (current = the cached value); the answer comes back through GetValue. */
        public void Get(int current)
        {
            // filled by the advanced-settings work
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            // filled by the advanced-settings work
        }
    }

    /** The device buzzer setting. */
    public class DeviceBuzzerListener extends IntValueListener
    {
        public DeviceBuzzerListener(P2PTunnel tunnel, int channel)
        {
            super(tunnel, channel);
        }

        /** Asks the device (current = the cached value); the answer comes back through GetValue. */
        public void Get(int current)
        {
            // filled by the advanced-settings work
        }

        /** Writes the value; the outcome comes back through SetValue. */
        public void Set(int value)
        {
            // filled by the advanced-settings work
        }
    }

    /**
     * The device information (keys model, version, device_ipaddr, device_MACaddr, gateway_ipaddr,
     * netmask).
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
            // filled by the advanced-settings work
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
            // filled by the advanced-settings work
        }

        /**
         * Answer of Get, or null when the device did not answer.
         */
        public void GetValue(JSONArray lists)
        {
        }
    }

    /**
     * The arm schedule: four bytes, one per channel, each the arm status.
     */
    public class ArmSchduleListener
    {
        protected final P2PTunnel mTunnel;
        protected final int mChannel;

        public ArmSchduleListener(P2PTunnel tunnel, int channel)
        {
            mTunnel = tunnel;
            mChannel = channel;
            // filled by the advanced-settings work
        }

        /**
         * Writes the four status bytes; the outcome comes back through SetValue.
         */
        public void Set(byte[] data)
        {
            // filled by the advanced-settings work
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
