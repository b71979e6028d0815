package com.ralnorix.aismarthome;

import com.mars.cloud.P2PCommand;

import java.nio.charset.StandardCharsets;

/**
 * The app's IOCTRL structs: the byte layouts of the commands that go through
 * P2PTunnel.SendCommand / SendCommandAndWaitResp, and of their replies. Ints are 32-bit
 * little-endian, text fields are zero-padded UTF-8 of a fixed size, and a schedule is 336 cells
 * (7 days x 48 half hours, Sunday first). Requests build their bytes with a static parseContent.
 * Replies are built from the reply payload, which may be null (no answer) or short: the fields
 * then keep their error value (result / status -1, texts "", sizes 0). Most replies store their
 * fields in static fields of their class, which the app reads after the constructor; a few keep
 * them in the instance. Unless noted, a request about one camera is {int channel, int value} or
 * {int channel, int 0} (8 bytes), and its reply is {int channel, int value} where the value is
 * the setting, or the result (0 = done, -1 = refused: bad value, or no camera paired in that slot).
 */
public class CustomedAVIOCTRLDEFs
{
    private static final int SCHEDULE_CELLS = 336;

    /** 2050: pairing map (the app sends channel 0). Request {int channel, int 0}. */
    public static class SMsgAVIoctrlGetCameraStatusReq
    {
        public static byte[] parseContent(int channel)
        {
            return Ints(channel, 0);
        }
    }

    /**
     * 2050: pairing map. Reply 16 bytes, 4 per slot 0..3: {paired 1 / free 0, has light 1/0,
     * has siren 1/0, 0}; chN_status = the first byte of slot N-1 (-1 on no answer).
     */
    public static class SMsgAVIoctrlGetCameraStatusResp
    {
        public static int ch1_status = -1;
        public static int ch2_status = -1;
        public static int ch3_status = -1;
        public static int ch4_status = -1;

        public SMsgAVIoctrlGetCameraStatusResp(byte[] data)
        {
            ch1_status = Byte(data, 0, -1);
            ch2_status = Byte(data, 4, -1);
            ch3_status = Byte(data, 8, -1);
            ch4_status = Byte(data, 12, -1);
        }
    }

    /** 2048: pair a camera into the free slot channel; it shows in the pairing map (2050) about 2 s later. Reply {int channel, int result}. Request {int channel, int 0}. */
    public static class SMsgAVIoctrlSetCameraPairReq
    {
        public static byte[] parseContent(int channel)
        {
            return Ints(channel, 0);
        }
    }

    /** 2052: set a slot's status; status 0 unpairs the camera. Reply {int channel, int result}. Request {int channel, int status}. */
    public static class SMsgAVIoctrlSetCameraStatusReq
    {
        public static byte[] parseContent(int channel, int status)
        {
            return Ints(channel, status);
        }
    }

    /**
     * 2092: network and version information (the app sends 36 zero bytes). Reply 264 bytes:
     * UID[32], RX_Info[32] (model and RX version, e.g. "HUB-RX-201015"), TX1_Info..TX4_Info[32
     * each] ("" for a free slot), int mode (0 DHCP, 1 static), ipAddress[16], mask[16],
     * gateway[16], MAC[20]. Texts "" and mode -1 on no answer.
     */
    public static class SMsgAVIoctrlGetCameraNetStatusResp
    {
        public static String UID = "";
        public static String RX_Info = "";
        public static String TX1_Info = "";
        public static String TX2_Info = "";
        public static String TX3_Info = "";
        public static String TX4_Info = "";
        public static int mode = -1;
        public static String ipAddress = "";
        public static String mask = "";
        public static String gateway = "";
        public static String MAC = "";

        public SMsgAVIoctrlGetCameraNetStatusResp(byte[] data)
        {
            UID = Text(data, 0, 32);
            RX_Info = Text(data, 32, 32);
            TX1_Info = Text(data, 64, 32);
            TX2_Info = Text(data, 96, 32);
            TX3_Info = Text(data, 128, 32);
            TX4_Info = Text(data, 160, 32);
            mode = Int(data, 192, -1);
            ipAddress = Text(data, 196, 16);
            mask = Text(data, 212, 16);
            gateway = Text(data, 228, 16);
            MAC = Text(data, 244, 20);
        }
    }

    /**
     * 2094: network mode. Request {int mode (0 DHCP, 1 static), ip[16], gateway[16], mask[16]};
     * with DHCP the hub takes its leased values and ignores the texts.
     */
    public static class SMsgAVIoctrlSetCameraNetStatusReq
    {
        public static byte[] parseContent(int mode, byte[] ip, byte[] gateway, byte[] mask)
        {
            byte[] b = new byte[52];
            Put(b, 0, mode);
            Copy(ip, b, 4, 15);
            Copy(gateway, b, 20, 15);
            Copy(mask, b, 36, 15);
            return b;
        }
    }

    /** 2094: network mode set (0 = done). Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetCameraNetStatusResp
    {
        public static int result = -1;

        public SMsgAVIoctrlSetCameraNetStatusResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /**
     * 2128: storage information (the app sends 36 zero bytes). Reply 40 bytes: int SD_Status,
     * int USB_Status (1 = present), long SD_TOTAL, long SD_FREE, long USB_TOTAL, long USB_FREE
     * (bytes). All 0 on no answer.
     */
    public static class SMsgAVIoctrlGetStroageInfoResp
    {
        public static int SD_Status = 0;
        public static int USB_Status = 0;
        public static long SD_FREE = 0;
        public static long SD_TOTAL = 0;
        public static long USB_FREE = 0;
        public static long USB_TOTAL = 0;

        public SMsgAVIoctrlGetStroageInfoResp(byte[] data)
        {
            SD_Status = Int(data, 0, 0);
            USB_Status = Int(data, 4, 0);
            SD_TOTAL = Long(data, 8);
            SD_FREE = Long(data, 16);
            USB_TOTAL = Long(data, 24);
            USB_FREE = Long(data, 32);
        }
    }

    /** 2076: SD card format (the app sends {0}); result 1 = formatted, 0 = no card. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetCameraSDFormatResp
    {
        public int result = -1;

        public SMsgAVIoctrlSetCameraSDFormatResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /** 2086: restore defaults (the app sends {0}); result 0 = done, then the hub restarts and ends every connection. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetCameraDefaultResp
    {
        public int result = -1;

        public SMsgAVIoctrlSetCameraDefaultResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /** 2072: event recording duration step 0..3 (the app sends {0}). Reply {int channel, int status}; status -1 on no answer. */
    public static class SMsgAVIoctrlGetCameraRecordDurationResp
    {
        public static int status = -1;

        public SMsgAVIoctrlGetCameraRecordDurationResp(byte[] data)
        {
            status = Int(data, 4, -1);
        }
    }

    /** 2074: event recording duration. Request {int duration (step 0..3), int 0}. */
    public static class SMsgAVIoctrlSetCameraRecordDurationReq
    {
        public static byte[] parseContent(int duration)
        {
            return Ints(duration, 0);
        }
    }

    /** 2074: event recording duration set. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetCameraRecordDurationResp
    {
        public static int result = -1;

        public SMsgAVIoctrlSetCameraRecordDurationResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /** 2078: SD overwrite when full, 0 off / 1 on (the app sends {0}). Reply {int channel, int status}; status -1 on no answer. */
    public static class SMsgAVIoctrlGetCameraSDOverWriteResp
    {
        public static int status = -1;

        public SMsgAVIoctrlGetCameraSDOverWriteResp(byte[] data)
        {
            status = Int(data, 4, -1);
        }
    }

    /** 2080: SD overwrite when full. Request {int value (0 off, 1 on), int 0}. */
    public static class SMsgAVIoctrlSetCameraSDOverWriteReq
    {
        public static byte[] parseContent(int value)
        {
            return Ints(value, 0);
        }
    }

    /** 2080: SD overwrite set. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetCameraSDOverWriteResp
    {
        public static int result = -1;

        public SMsgAVIoctrlSetCameraSDOverWriteResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /**
     * 2082: the hub's clock (the app sends 8 zero bytes). Reply 8 bytes {year - 2000, month
     * 1..12, day, hour, minute, second, weekday 0 = Sunday, 0}, in the hub's local time; time is
     * 8 zero bytes on no answer.
     */
    public static class SMsgAVIoctrlGetCameraSystemTimeResp
    {
        public static byte[] time = new byte[8];

        public SMsgAVIoctrlGetCameraSystemTimeResp(byte[] data)
        {
            time = new byte[8];
            if (data != null)
                System.arraycopy(data, 0, time, 0, Math.min(8, data.length));
        }
    }

    /** 2084: set the hub's clock. Request 8 bytes, as the 2082 reply: {year - 2000, month 1..12, day, hour, minute, 0, 0, 0}. */
    public static class SMsgAVIoctrlSetCameraSystemTimeReq
    {
        public static byte[] parseContent(int year, int month, int day, int hour, int minute)
        {
            return new byte[] {(byte) (year - 2000), (byte) month, (byte) day, (byte) hour, (byte) minute, 0, 0, 0};
        }
    }

    /** 2084: clock set. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetCameraSystemTimeResp
    {
        public static int result = -1;

        public SMsgAVIoctrlSetCameraSystemTimeResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /** 2112: the hub's time zone (the app sends channel 0). Request {int channel, int 0}. */
    public static class SMsgAVIoctrlGetTimeZoneReq
    {
        public static byte[] parseContent(int channel)
        {
            return Ints(channel, 0);
        }
    }

    /**
     * 2112: the hub's time zone. Reply 5 ints {sign (0 = +, 1 = -), hours, minutes, index (row
     * of R.array.timezone), dst (0/1)}; index -1 and dst 0 on no answer.
     */
    public static class SMsgAVIoctrlGetTimeZoneResp
    {
        public static int index = -1;
        public static int dst = 0;

        public SMsgAVIoctrlGetTimeZoneResp(byte[] data)
        {
            index = Int(data, 12, -1);
            dst = Int(data, 16, 0);
        }
    }

    /** 2114: set the time zone. Request 5 ints {sign (0 = +, 1 = -), hours, minutes, index, dst (0/1)}. */
    public static class SMsgAVIoctrlSetTimeZoneReq
    {
        public static byte[] parseContent(int sign, int hours, int minutes, int index, int dst)
        {
            byte[] b = new byte[20];
            Put(b, 0, sign);
            Put(b, 4, hours);
            Put(b, 8, minutes);
            Put(b, 12, index);
            Put(b, 16, dst);
            return b;
        }
    }

    /** 2114: time zone set. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetTimeZoneResp
    {
        public static int result = -1;

        public SMsgAVIoctrlSetTimeZoneResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /** 2126 (night-light form, told apart from the light schedule by its length): the hub's night light. Request {int on (0/1)}; reply {int 0, int result}. */
    public static class SMsgAVIoctrlSetNightlightstatusReq
    {
        public static byte[] parseContent(int on)
        {
            byte[] b = new byte[4];
            Put(b, 0, on);
            return b;
        }
    }

    /** 2124: (night-light form: the app sends {0}) the hub's night light, 0 off / 1 on. Reply {int channel, int status}; status -1 on no answer. */
    public static class SMsgAVIoctrlGetNightlightStatusResp
    {
        public static int status = -1;

        public SMsgAVIoctrlGetNightlightStatusResp(byte[] data)
        {
            status = Int(data, 4, -1);
        }
    }

    /** 2054: brightness of a camera. Request {int channel, int 0}. */
    public static class SMsgAVIoctrlGetCameraBrightnessReq
    {
        public static byte[] parseContent(int channel)
        {
            return Ints(channel, 0);
        }
    }

    /** 2054: brightness level 0..4. Reply {int channel, int status}; status -1 on no answer. */
    public static class SMsgAVIoctrlGetCameraBrightnessResp
    {
        public static int status = -1;

        public SMsgAVIoctrlGetCameraBrightnessResp(byte[] data)
        {
            status = Int(data, 4, -1);
        }
    }

    /** 2056: brightness of a camera, level 0..4. Request {int channel, int level}. */
    public static class SMsgAVIoctrlSetCameraBrightnessReq
    {
        public static byte[] parseContent(int channel, int level)
        {
            return Ints(channel, level);
        }
    }

    /** 2056: brightness set. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetCameraBrightnessResp
    {
        public static int result = -1;

        public SMsgAVIoctrlSetCameraBrightnessResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /** 2058: environment (power-line frequency) of a camera. Request {int channel, int 0}. */
    public static class SMsgAVIoctrlGetCameraFreqReq
    {
        public static byte[] parseContent(int channel)
        {
            return Ints(channel, 0);
        }
    }

    /** 2058: frequency mode 0 (50 Hz) / 1 (60 Hz). Reply {int channel, int status}; status -1 on no answer. */
    public static class SMsgAVIoctrlGetCameraFreqResp
    {
        public static int status = -1;

        public SMsgAVIoctrlGetCameraFreqResp(byte[] data)
        {
            status = Int(data, 4, -1);
        }
    }

    /** 2060: environment (power-line frequency) of a camera. Request {int channel, byte mode (0/1), 0, 0, 0}. */
    public static class SMsgAVIoctrlSetCameraFreqReq
    {
        public static byte[] parseContent(int channel, byte mode)
        {
            byte[] b = Ints(channel, 0);
            b[4] = mode;
            return b;
        }
    }

    /** 2060: frequency set. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetCameraFreqResp
    {
        public static int result = -1;

        public SMsgAVIoctrlSetCameraFreqResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /** 2064: motion sensitivity of a camera. Request {int channel, int 0}. */
    public static class SMsgAVIoctrlGetCameraMotionLevelReq
    {
        public static byte[] parseContent(int channel)
        {
            return Ints(channel, 0);
        }
    }

    /** 2064: motion sensitivity 0..2. Reply {int channel, int status}; status -1 on no answer. */
    public static class SMsgAVIoctrlGetCameraMotionLevelResp
    {
        public static int status = -1;

        public SMsgAVIoctrlGetCameraMotionLevelResp(byte[] data)
        {
            status = Int(data, 4, -1);
        }
    }

    /** 2066: motion sensitivity of a camera, 0..2. Request {int channel, int level}. */
    public static class SMsgAVIoctrlSetCameraMotionLevelReq
    {
        public static byte[] parseContent(int channel, int level)
        {
            return Ints(channel, level);
        }
    }

    /** 2066: motion sensitivity set. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetCameraMotionLevelResp
    {
        public static int result = -1;

        public SMsgAVIoctrlSetCameraMotionLevelResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /** 2120: alarm sound of a camera. Request {int channel, int 0}. */
    public static class SMsgAVIoctrlGetAlertStatusReq
    {
        public static byte[] parseContent(int channel)
        {
            return Ints(channel, 0);
        }
    }

    /** 2120: alarm sound 0 off / 1 on. Reply {int channel, int status}; status -1 on no answer. */
    public static class SMsgAVIoctrlGetAlertStatusResp
    {
        public static int status = -1;

        public SMsgAVIoctrlGetAlertStatusResp(byte[] data)
        {
            status = Int(data, 4, -1);
        }
    }

    /** 2122: alarm sound of a camera, 0/1. Request {int channel, int value}. */
    public static class SMsgAVIoctrlSetAlretstatusReq
    {
        public static byte[] parseContent(int channel, int value)
        {
            return Ints(channel, value);
        }
    }

    /** 2122: alarm sound set. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetAlretstatusResp
    {
        public static int result = -1;

        public SMsgAVIoctrlSetAlretstatusResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /** 2138: record audio of a camera. Request {int channel, int 0}. */
    public static class SMsgAVIoctrlGetCameraRecordAudioReq
    {
        public static byte[] parseContent(int channel)
        {
            return Ints(channel, 0);
        }
    }

    /** 2138: record audio 0 off / 1 on. Reply {int channel, int status}; status -1 on no answer. */
    public static class SMsgAVIoctrlGetCameraRecordAudioResp
    {
        public static int status = -1;

        public SMsgAVIoctrlGetCameraRecordAudioResp(byte[] data)
        {
            status = Int(data, 4, -1);
        }
    }

    /** 2136: record audio of a camera, 0/1. Request {int channel, int value}. */
    public static class SMsgAVIoctrlSetCameraRecordAudioReq
    {
        public static byte[] parseContent(int channel, int value)
        {
            return Ints(channel, value);
        }
    }

    /** 2136: record audio set. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetCameraRecordAudioResp
    {
        public static int result = -1;

        public SMsgAVIoctrlSetCameraRecordAudioResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /**
     * 2068: weekly record schedule of a camera; the same request asks 1104, the camera's
     * recording type, whose reply is 4 bytes {channel, type (0 emergency, 1 scheduled), 0, 0}.
     * Request {int channel, int 0}.
     */
    public static class SMsgAVIoctrlGetCameraRecordScheduleReq
    {
        public static byte[] parseContent(int channel)
        {
            return Ints(channel, 0);
        }
    }

    /** 2068: reply {int channel, 336 cells (0 none, 1 and 2 the two recording marks)}; status is empty on no answer. */
    public static class SMsgAVIoctrlGetCameraRecordScheduleResp
    {
        public static byte[] status = new byte[0];

        public SMsgAVIoctrlGetCameraRecordScheduleResp(byte[] data)
        {
            status = Cells(data, 4);
        }
    }

    /** 2070: weekly record schedule of a camera. Request {int channel, 336 cells (-1 for an untouched cell is kept)}; reply {int channel, int result}. */
    public static class SMsgAVIoctrlSetCameraRecordScheduleReq
    {
        public static byte[] parseContent(int channel, byte[] schedule)
        {
            byte[] b = new byte[4 + SCHEDULE_CELLS];
            Put(b, 0, channel);
            Copy(schedule, b, 4, SCHEDULE_CELLS);
            return b;
        }
    }

    /** 2140: siren schedule of a camera (a camera without a siren: switch 0, empty schedule; a set is refused). Request {int channel, int 0}. */
    public static class SMsgAVIoctrlGetCameraAlarmStatusReq
    {
        public static byte[] parseContent(int channel)
        {
            return Ints(channel, 0);
        }
    }

    /** 2140: reply {int channel, int switch (0/1), 336 cells}; _switch -1 and status empty on no answer. */
    public static class SMsgAVIoctrlGetCameraAlarmStatusResp
    {
        public int _switch = -1;
        public byte[] status = new byte[0];

        public SMsgAVIoctrlGetCameraAlarmStatusResp(byte[] data)
        {
            _switch = Int(data, 4, -1);
            status = Cells(data, 8);
        }
    }

    /** 2142: siren schedule of a camera (a camera without a siren: switch 0, empty schedule; a set is refused). Request {int channel, int switch (0/1), 336 cells}. */
    public static class SMsgAVIoctrlSetCameraAlarmStatusReq
    {
        public static byte[] parseContent(int channel, int sw, byte[] schedule)
        {
            byte[] b = new byte[8 + SCHEDULE_CELLS];
            Put(b, 0, channel);
            Put(b, 4, sw);
            Copy(schedule, b, 8, SCHEDULE_CELLS);
            return b;
        }
    }

    /** 2142: schedule set. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetCameraAlarmStatusResp
    {
        public int result = -1;

        public SMsgAVIoctrlSetCameraAlarmStatusResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /** 2124: light schedule of a camera (a camera without a light: switch 0, empty schedule; a set is refused). Request {int channel, int 0}. */
    public static class SMsgAVIoctrlGetCameralightStatusReq
    {
        public static byte[] parseContent(int channel)
        {
            return Ints(channel, 0);
        }
    }

    /** 2124: reply {int channel, int switch (0/1), 336 cells}; _switch -1 and status empty on no answer. */
    public static class SMsgAVIoctrlGetCameralightStatusResp
    {
        public int _switch = -1;
        public byte[] status = new byte[0];

        public SMsgAVIoctrlGetCameralightStatusResp(byte[] data)
        {
            _switch = Int(data, 4, -1);
            status = Cells(data, 8);
        }
    }

    /** 2126: light schedule of a camera (a camera without a light: switch 0, empty schedule; a set is refused). Request {int channel, int switch (0/1), 336 cells}. */
    public static class SMsgAVIoctrlSetCameralightStatusReq
    {
        public static byte[] parseContent(int channel, int sw, byte[] schedule)
        {
            byte[] b = new byte[8 + SCHEDULE_CELLS];
            Put(b, 0, channel);
            Put(b, 4, sw);
            Copy(schedule, b, 8, SCHEDULE_CELLS);
            return b;
        }
    }

    /** 2126: schedule set. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetCameralightStatusResp
    {
        public int result = -1;

        public SMsgAVIoctrlSetCameralightStatusResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /** 2148: status of a camera; the reply 2149 arrives through OnData: {channel, recording, battery, RF level, light, siren, PIR} (bytes; -1 = not supported). Request {int channel, int 0}. */
    public static class SMsgAVIoctrlGetDevStatusReq
    {
        public static byte[] parseContent(int channel)
        {
            return Ints(channel, 0);
        }
    }

    /** 2062: manual recording of a camera, 0 stop / 1 start (reply 2063 through OnData). Request {int channel, int on}. */
    public static class SMsgAVIoctrlSetManualRecordReq
    {
        public static byte[] parseContent(int channel, int on)
        {
            return Ints(channel, on);
        }
    }

    /** 2062/2063: manual recording switched. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetManualRecordResp
    {
        public static int result = -1;

        public SMsgAVIoctrlSetManualRecordResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /** 2152: PIR of a camera, 0 off / 1 on (reply 2153 through OnData). Request {int channel, int on}. */
    public static class SMsgAVIoctrlSetCameraMotionSwitchReq
    {
        public static byte[] parseContent(int channel, int on)
        {
            return Ints(channel, on);
        }
    }

    /** 2152/2153: PIR switched. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetCameraMotionSwitchResp
    {
        public static int result = -1;

        public SMsgAVIoctrlSetCameraMotionSwitchResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /** 2156: light of a camera, 0 off / 1 on (reply 2157 through OnData). Request {int channel, int on}. */
    public static class SMsgAVIoctrlSetCameralightSwitchReq
    {
        public static byte[] parseContent(int channel, int on)
        {
            return Ints(channel, on);
        }
    }

    /** 2156/2157: light switched. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetCameralightSwitchResp
    {
        public static int result = -1;

        public SMsgAVIoctrlSetCameralightSwitchResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /** 2160: siren of a camera, 0 off / 1 on (reply 2161 through OnData). Request {int channel, int on}. */
    public static class SMsgAVIoctrlSetCameraAlarmSwitchReq
    {
        public static byte[] parseContent(int channel, int on)
        {
            return Ints(channel, on);
        }
    }

    /** 2160/2161: siren switched. Reply {int channel, int result}; result -1 on no answer. */
    public static class SMsgAVIoctrlSetCameraAlarmSwitchResp
    {
        public static int result = -1;

        public SMsgAVIoctrlSetCameraAlarmSwitchResp(byte[] data)
        {
            result = Int(data, 4, -1);
        }
    }

    /** 2116: firmware upgrade information; the parameter is the source (0 SD card, 1 update server) instead of a channel. Request {int channel, int 0}. */
    public static class SMsgAVIoctrlGetFWUpgrageReq
    {
        public static byte[] parseContent(int channel)
        {
            return Ints(channel, 0);
        }
    }

    /**
     * 2116: reply 168 bytes {int status (1 = ok), int BitList (bit 0 RX, bits 1..4 TX1..TX4: a
     * newer version is available), RX_fw_version[32], TX1..TX4_fw_version[32 each] (the versions
     * the devices run, "" for a free slot)}. status -1, BitList 0, texts "" on no answer.
     */
    public static class SMsgAVIoctrlGetFWUpgrageResp
    {
        public int status = -1;
        public int BitList = 0;
        public String RX_fw_version = "";
        public String TX1_fw_version = "";
        public String TX2_fw_version = "";
        public String TX3_fw_version = "";
        public String TX4_fw_version = "";

        public SMsgAVIoctrlGetFWUpgrageResp(byte[] data)
        {
            status = Int(data, 0, -1);
            BitList = Int(data, 4, 0);
            RX_fw_version = Text(data, 8, 32);
            TX1_fw_version = Text(data, 40, 32);
            TX2_fw_version = Text(data, 72, 32);
            TX3_fw_version = Text(data, 104, 32);
            TX4_fw_version = Text(data, 136, 32);
        }
    }

    /** 2118: start a firmware upgrade: source (0 SD card, 1 update server) and device (0 RX, 1..4 TX1..TX4). Request {int source, int device}. */
    public static class SMsgAVIoctrlSetFWUpgrageReq
    {
        public static byte[] parseContent(int source, int device)
        {
            return Ints(source, device);
        }
    }

    /** 2118: reply {int status (0 = accepted), int dev (0 RX, 1..4 TX1..TX4)}; both -1 on no answer. */
    public static class SMsgAVIoctrlSetFWUpgrageResp
    {
        public int status = -1;
        public int dev = -1;

        public SMsgAVIoctrlSetFWUpgrageResp(byte[] data)
        {
            status = Int(data, 0, -1);
            dev = Int(data, 4, -1);
        }
    }

    /**
     * 4210: download of an event's AVI file. Request 20 bytes {int channel (1-based), int
     * command (16 start, 19 start in test mode, 17 send page, 18 stop), int value (page size
     * for 16/19, page index for 17, 0 for 18), the event's P2PCommand.STimeDay (8 bytes)}.
     * A page arrives through P2PTunnel.RecvVideoRawData: its bytes, then their CRC32 (4 bytes).
     */
    public static class SMsgAVIoctrlDownloadRecord
    {
        public static byte[] parseContent(int channel, int command, int value, P2PCommand.STimeDay eventTime)
        {
            byte[] b = new byte[20];
            Put(b, 0, channel);
            Put(b, 4, command);
            Put(b, 8, value);
            if (eventTime != null)
                System.arraycopy(eventTime.toByteArray(), 0, b, 12, 8);
            return b;
        }
    }

    /**
     * 4210 (start): reply {int Result (0 ok, 1 busy: someone else plays or downloads it, < 0
     * error), int AVI_Size (bytes), int AVI_LoadPage (pages), int AVI_OnePageSize (bytes)};
     * Result -1 and the rest 0 on no answer.
     */
    public static class SMsgAVIoctrlDownloadRecordResp
    {
        public int Result = -1;
        public int AVI_Size = 0;
        public int AVI_LoadPage = 0;
        public int AVI_OnePageSize = 0;

        public SMsgAVIoctrlDownloadRecordResp(byte[] data)
        {
            Result = Int(data, 0, -1);
            AVI_Size = Int(data, 4, 0);
            AVI_LoadPage = Int(data, 8, 0);
            AVI_OnePageSize = Int(data, 12, 0);
        }
    }

    // ---- advanced settings (AdvDeviceSetting): values that no command above carries ----

    /**
     * Per-camera get commands of the advanced settings; each set is get + 2 (event notification
     * has no set). Get {int channel, int 0} -> {int channel, int value} (-1: no camera in that
     * slot); set {int channel, int value} -> {int channel, int result}.
     */
    public static final int IOTYPE_GET_VIDEO_FLIP = 0x0900;           // 0 normal, 1 flip, 2 mirror, 3 both
    public static final int IOTYPE_GET_VIDEO_OUT = 0x0904;            // 0 50 Hz, 1 60 Hz
    public static final int IOTYPE_GET_DEVICE_ALARM = 0x0908;         // 0 off, 1 on
    public static final int IOTYPE_GET_DEVICE_BUZZER = 0x090C;        // 0 off, 1 on
    public static final int IOTYPE_GET_RECORDING_MODE = 0x0910;       // 0 off, 1 continuous, 2 motion
    public static final int IOTYPE_GET_RECORDING_ENABLE = 0x0914;     // 0 off, 1 on
    public static final int IOTYPE_GET_EVENT_NOTIFICATION = 0x0918;   // 0 off, 1 on
    /** Wi-Fi networks the hub sees: {int 0, int 0} -> UTF-8 JSON array of {"ssid", "status"} (1 or 4 = connected). */
    public static final int IOTYPE_GET_WIFI_LIST = 0x091A;
    /** Arm status of channels 0..3 (0..2): get {int 0, int 0} -> 4 bytes; set (0x091E) the 4 bytes -> {int 0, int result}. */
    public static final int IOTYPE_GET_ARM_STATUS = 0x091C;
    public static final int IOTYPE_SET_ARM_STATUS = 0x091E;

    /** Request {int channel, int value} of the commands above (value 0 for a get). */
    public static class SMsgAVIoctrlAdvValueReq
    {
        public static byte[] parseContent(int channel, int value)
        {
            return Ints(channel, value);
        }
    }

    /**
     * Reply {int channel, int value} of any per-camera get or set (value = the setting, or the
     * result). Kept in the instance: the listeners run on threads of their own. -1 on no answer.
     */
    public static class SMsgAVIoctrlAdvValueResp
    {
        public int value = -1;

        public SMsgAVIoctrlAdvValueResp(byte[] data)
        {
            value = Int(data, 4, -1);
        }
    }

    // ---- byte helpers ----

    private static byte[] Ints(int a, int b)
    {
        byte[] r = new byte[8];
        Put(r, 0, a);
        Put(r, 4, b);
        return r;
    }

    private static void Put(byte[] b, int off, int v)
    {
        System.arraycopy(P2PCommand.Packet.intToByteArray_Little(v), 0, b, off, 4);
    }

    /** Copies at most max bytes of src (null copies nothing). */
    private static void Copy(byte[] src, byte[] dst, int off, int max)
    {
        if (src != null)
            System.arraycopy(src, 0, dst, off, Math.min(src.length, max));
    }

    private static int Int(byte[] b, int off, int def)
    {
        if (b == null || b.length < off + 4)
            return def;
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private static int Byte(byte[] b, int off, int def)
    {
        return (b == null || b.length <= off) ? def : b[off];
    }

    private static long Long(byte[] b, int off)
    {
        if (b == null || b.length < off + 8)
            return 0;
        long v = 0;
        for (int i = 7; i >= 0; i--)
            v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    private static String Text(byte[] b, int off, int len)
    {
        if (b == null || b.length <= off)
            return "";
        int end = off;
        int max = Math.min(b.length, off + len);
        while (end < max && b[end] != 0)
            end++;
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }

    /** The 336 schedule cells at off, or an empty array when the payload is missing or short. */
    private static byte[] Cells(byte[] b, int off)
    {
        if (b == null || b.length < off + SCHEDULE_CELLS)
            return new byte[0];
        byte[] c = new byte[SCHEDULE_CELLS];
        System.arraycopy(b, off, c, 0, SCHEDULE_CELLS);
        return c;
    }
}
