/*
 * Part of the hub device stand-in (package standin.hub): the hub's settings and information
 * commands: pairing map and pairing (2048/2050/2052), network (2092/2094), storage and SD card
 * (2128/2076/2078/2080), clock (2082/2084), time zone (2112/2114), restore defaults (2086),
 * record duration (2072/2074), the per-camera settings of the Settings tab (video quality,
 * brightness, frequency, motion level, record type 1104, record/light/siren schedules, night
 * light, alert sound, record audio, PIR schedule) and the security code. Each answer comes from
 * the state below and the request; byte layouts are those of CustomedAVIOCTRLDEFs.
 */
package standin.hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.TimeZone;

public final class HubSettings extends HubModule
{
    /** Library-internal commands (not visible in the app): P2PTunnel.SetStreamCtrl / GetStreamCtrl / SetPassword. */
    static final int CMD_SET_STREAMCTRL = 0x0320;
    static final int CMD_GET_STREAMCTRL = 0x0322;
    static final int CMD_SET_PASSWORD = 0x033A;
    /** Library-internal commands of P2PTunnelSetting.PirSchduleListener (JSON text both ways). */
    static final int CMD_GET_PIR_SCHEDULE = 0x0A10;
    static final int CMD_SET_PIR_SCHEDULE = 0x0A12;

    /** Cells of a weekly schedule: 7 days x 48 half hours. */
    static final int SCHEDULE_CELLS = 336;
    /** Delay until a slot that 2048 pairs shows as paired. */
    static final long PAIRING_MS = 2000;

    /** Per-camera settings of one slot. */
    static final class Cam
    {
        int quality, brightness, frequency, motionLevel, recordType, alertSound, recordAudio;
        int lightSwitch, sirenSwitch, pirMode;
        byte[] recordSchedule, lightSchedule, sirenSchedule;
        JSONArray pirSchedule;
    }

    // Hub-level settings.
    int recordDuration, sdOverwrite, nightLight;
    int tzSign, tzHours, tzMinutes, tzIndex, tzDst;
    /** The hub's clock = machine clock + this offset (what the last 2084 left). */
    long clockOffsetMs;
    int netMode;
    String ip = "", mask = "", gateway = "", mac = "";
    boolean sdPresent, usbPresent;
    long sdTotal, sdFree, usbTotal, usbFree;
    final Cam[] cams = new Cam[Hub.SLOTS];

    HubSettings(Hub hub)
    {
        super(hub);
        // Pairing map: 4 bytes per slot {paired 1/0, has light 1/0, has siren 1/0, 0}.
        hub.on(2050, (s, ch, req) -> {
            byte[] r = new byte[4 * Hub.SLOTS];
            for (int i = 0; i < Hub.SLOTS; i++)
            {
                Hub.Camera c = hub.cameras[i];
                r[i * 4] = (byte) (c.paired ? 1 : 0);
                r[i * 4 + 1] = (byte) (c.paired && c.hasLight ? 1 : 0);
                r[i * 4 + 2] = (byte) (c.paired && c.hasSiren ? 1 : 0);
            }
            return r;
        });
        hub.on(2048, (s, ch, req) -> {
            int slot = Bytes.channel(req);
            return Bytes.pair(slot, hub.startPairing(slot, PAIRING_MS) ? 0 : -1);
        });
        hub.on(2052, (s, ch, req) -> {
            int slot = Bytes.i32(req, 0, -1);
            int status = Bytes.i32(req, 4, -1);
            return Bytes.pair(slot, status == 0 && hub.unpair(slot) ? 0 : -1);
        });
        hub.on(2092, (s, ch, req) -> netStatus());
        hub.on(2094, (s, ch, req) -> Bytes.pair(0, setNet(req) ? 0 : -1));
        hub.on(2128, (s, ch, req) -> {
            byte[] r = new byte[40];
            Bytes.put32(r, 0, sdPresent ? 1 : 0);
            Bytes.put32(r, 4, usbPresent ? 1 : 0);
            Bytes.put64(r, 8, sdPresent ? sdTotal : 0);
            Bytes.put64(r, 16, sdPresent ? sdFree : 0);
            Bytes.put64(r, 24, usbPresent ? usbTotal : 0);
            Bytes.put64(r, 32, usbPresent ? usbFree : 0);
            return r;
        });
        hub.on(2076, (s, ch, req) -> {
            if (!sdPresent)
                return Bytes.pair(0, 0);
            sdFree = sdTotal;
            hub.storageFormatted();
            return Bytes.pair(0, 1);
        });

        // Video quality 1..5 (1 = best), as P2PTunnel.SetStreamCtrl/GetStreamCtrl carry it.
        hub.on(CMD_SET_STREAMCTRL, (s, ch, req) -> {
            int slot = Bytes.channel(req);
            int q = req.length > 4 ? req[4] : -1;
            Cam c = cam(slot);
            if (c == null || q < 1 || q > 5)
                return Bytes.pair(slot, -1);
            c.quality = q;
            return Bytes.pair(slot, 0);
        });
        hub.on(CMD_GET_STREAMCTRL, (s, ch, req) -> {
            int slot = Bytes.channel(req);
            Cam c = cam(slot);
            byte[] r = new byte[8];
            Bytes.put32(r, 0, slot);
            r[4] = (byte) (c == null ? -1 : c.quality);
            return r;
        });

        // Per-camera scalar settings: get {int ch} -> {int ch, int value}; set {int ch, int value} -> {int ch, int result}.
        scalar(2054, 2056, 0, 4, c -> c.brightness, (c, v) -> c.brightness = v);
        scalar(2064, 2066, 0, 2, c -> c.motionLevel, (c, v) -> c.motionLevel = v);
        scalar(2120, 2122, 0, 1, c -> c.alertSound, (c, v) -> c.alertSound = v);
        scalar(2138, 2136, 0, 1, c -> c.recordAudio, (c, v) -> c.recordAudio = v);
        hub.on(2058, (s, ch, req) -> {
            Cam c = cam(Bytes.channel(req));
            return Bytes.pair(Bytes.channel(req), c == null ? -1 : c.frequency);
        });
        hub.on(2060, (s, ch, req) -> {
            // Set frequency: {int ch, byte mode, 3 x 0}.
            int slot = Bytes.channel(req);
            int mode = req.length > 4 ? req[4] : -1;
            Cam c = cam(slot);
            if (c == null || mode < 0 || mode > 1)
                return Bytes.pair(slot, -1);
            c.frequency = mode;
            return Bytes.pair(slot, 0);
        });
        hub.on(1104, (s, ch, req) -> {
            // Record type: {ch, type, 0, 0}; type 0 = emergency, 1 = scheduled recording.
            int slot = Bytes.channel(req);
            Cam c = cam(slot);
            return new byte[] {(byte) slot, (byte) (c == null ? -1 : c.recordType), 0, 0};
        });

        // Weekly schedules: get {int ch} -> {int ch, [int switch,] 336 cells}; set the same form -> {int ch, int result}.
        hub.on(2068, (s, ch, req) -> {
            int slot = Bytes.channel(req);
            Cam c = cam(slot);
            return schedule(slot, null, c == null ? null : c.recordSchedule);
        });
        hub.on(2070, (s, ch, req) -> {
            int slot = Bytes.channel(req);
            Cam c = cam(slot);
            byte[] sch = cells(req, 4);
            if (c == null || sch == null)
                return Bytes.pair(slot, -1);
            c.recordSchedule = sch;
            return Bytes.pair(slot, 0);
        });
        hub.on(2140, (s, ch, req) -> {
            int slot = Bytes.channel(req);
            Cam c = siren(slot);
            return schedule(slot, c == null ? 0 : c.sirenSwitch, c == null ? null : c.sirenSchedule);
        });
        hub.on(2142, (s, ch, req) -> {
            int slot = Bytes.channel(req);
            Cam c = siren(slot);
            int sw = Bytes.i32(req, 4, -1);
            byte[] sch = cells(req, 8);
            if (c == null || sw < 0 || sw > 1 || sch == null)
                return Bytes.pair(slot, -1);
            c.sirenSwitch = sw;
            c.sirenSchedule = sch;
            return Bytes.pair(slot, 0);
        });
        // 2124/2126 carry two forms: the light schedule (SetCameraLightScheduleActivity) and the
        // hub's night light (SetDaylightAcvitity: get {0}, set {int on}); the request length tells them apart.
        hub.on(2124, (s, ch, req) -> {
            if (req.length < 8)
                return Bytes.pair(0, nightLight);
            int slot = Bytes.channel(req);
            Cam c = light(slot);
            return schedule(slot, c == null ? 0 : c.lightSwitch, c == null ? null : c.lightSchedule);
        });
        hub.on(2126, (s, ch, req) -> {
            if (req.length < 8 + SCHEDULE_CELLS)
            {
                int on = Bytes.channel(req);
                if (on < 0 || on > 1)
                    return Bytes.pair(0, -1);
                nightLight = on;
                return Bytes.pair(0, 0);
            }
            int slot = Bytes.channel(req);
            Cam c = light(slot);
            int sw = Bytes.i32(req, 4, -1);
            byte[] sch = cells(req, 8);
            if (c == null || sw < 0 || sw > 1 || sch == null)
                return Bytes.pair(slot, -1);
            c.lightSwitch = sw;
            c.lightSchedule = sch;
            return Bytes.pair(slot, 0);
        });

        // Hub-level values: get (any request) -> {int 0, int value}; set {int value, int 0} -> {int 0, int result}.
        hub.on(2072, (s, ch, req) -> Bytes.pair(0, recordDuration));
        hub.on(2074, (s, ch, req) -> {
            int v = Bytes.i32(req, 0, -1);
            if (v < 0 || v > 3)
                return Bytes.pair(0, -1);
            recordDuration = v;
            return Bytes.pair(0, 0);
        });
        hub.on(2078, (s, ch, req) -> Bytes.pair(0, sdOverwrite));
        hub.on(2080, (s, ch, req) -> {
            int v = Bytes.i32(req, 0, -1);
            if (v < 0 || v > 1)
                return Bytes.pair(0, -1);
            sdOverwrite = v;
            return Bytes.pair(0, 0);
        });

        // Clock: 8 bytes {year - 2000, month 1..12, day, hour, minute, second, weekday 0 = Sunday, 0}
        // in the machine's time zone, both ways.
        hub.on(2082, (s, ch, req) -> {
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            cal.setTimeInMillis(System.currentTimeMillis() + clockOffsetMs);
            return new byte[] {(byte) (cal.get(Calendar.YEAR) - 2000), (byte) (cal.get(Calendar.MONTH) + 1),
                    (byte) cal.get(Calendar.DAY_OF_MONTH), (byte) cal.get(Calendar.HOUR_OF_DAY),
                    (byte) cal.get(Calendar.MINUTE), (byte) cal.get(Calendar.SECOND),
                    (byte) (cal.get(Calendar.DAY_OF_WEEK) - 1), 0};
        });
        hub.on(2084, (s, ch, req) -> {
            if (req.length < 5)
                return Bytes.pair(0, -1);
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            cal.setLenient(false);
            cal.clear();
            try
            {
                cal.set((req[0] & 0xFF) + 2000, req[1] - 1, req[2], req[3], req[4], req.length > 5 ? req[5] : 0);
                clockOffsetMs = cal.getTimeInMillis() - System.currentTimeMillis();
            }
            catch (IllegalArgumentException bad)
            {
                return Bytes.pair(0, -1);
            }
            return Bytes.pair(0, 0);
        });

        // Time zone: 5 ints {sign 0 = +/1 = -, hours, minutes, zone index, dst 0/1} both ways.
        hub.on(2112, (s, ch, req) -> timeZone());
        hub.on(2114, (s, ch, req) -> {
            int sign = Bytes.i32(req, 0, -1), h = Bytes.i32(req, 4, -1), m = Bytes.i32(req, 8, -1);
            int index = Bytes.i32(req, 12, -1), dst = Bytes.i32(req, 16, -1);
            if (sign < 0 || sign > 1 || h < 0 || h > 14 || m < 0 || m > 59 || index < 0 || index > 255 || dst < 0 || dst > 1)
                return Bytes.pair(0, -1);
            tzSign = sign;
            tzHours = h;
            tzMinutes = m;
            tzIndex = index;
            tzDst = dst;
            return Bytes.pair(0, 0);
        });

        // Restore defaults: settings back to the file, code to "resetSecurityCode"; then the hub reboots (sessions end).
        hub.on(2086, (s, ch, req) -> {
            hub.factoryReset();
            hub.closeSessionsAfterReply();
            return Bytes.pair(0, 0);
        });

        // Security code: {char old[32], char new[32]} -> {int result}; changes only if old matches.
        hub.on(CMD_SET_PASSWORD, (s, ch, req) -> {
            String oldCode = Bytes.str(req, 0, 32);
            String newCode = Bytes.str(req, 32, 32);
            boolean ok = oldCode.equals(hub.securityCode) && !newCode.isEmpty();
            if (ok)
                hub.securityCode = newCode;
            return Bytes.pair(ok ? 0 : -1, 0);
        });

        // PIR schedule (JSON text): get {"channel"} -> {"result", "channel", "schedule": 7 days};
        // set {"channel", "mode", "schedule"} -> {"result"}.
        hub.on(CMD_GET_PIR_SCHEDULE, (s, ch, req) -> {
            JSONObject out = new JSONObject();
            try
            {
                int slot = new JSONObject(Bytes.text(req)).optInt("channel", -1);
                Cam c = cam(slot);
                out.put("result", c == null ? -1 : 0);
                out.put("channel", slot);
                if (c != null)
                    out.put("schedule", new JSONArray(c.pirSchedule.toString()));
            }
            catch (Exception bad)
            {
                return Bytes.utf8("{\"result\":-1}");
            }
            return Bytes.utf8(out.toString());
        });
        hub.on(CMD_SET_PIR_SCHEDULE, (s, ch, req) -> {
            try
            {
                JSONObject in = new JSONObject(Bytes.text(req));
                Cam c = cam(in.optInt("channel", -1));
                JSONArray days = pirDays(in.optJSONArray("schedule"));
                if (c == null || days == null)
                    return Bytes.utf8("{\"result\":-1}");
                c.pirSchedule = days;
                c.pirMode = in.optInt("mode", c.pirMode);
                return Bytes.utf8("{\"result\":0}");
            }
            catch (Exception bad)
            {
                return Bytes.utf8("{\"result\":-1}");
            }
        });
    }

    /** Test hook: a copy of all settings, for checks and logs. */
    public JSONObject snapshot()
    {
        synchronized (hub)
        {
            JSONObject o = new JSONObject();
            try
            {
                o.put("recordDuration", recordDuration).put("sdOverwrite", sdOverwrite).put("nightLight", nightLight);
                o.put("timeZone", new JSONObject().put("sign", tzSign).put("hours", tzHours).put("minutes", tzMinutes)
                        .put("index", tzIndex).put("dst", tzDst));
                o.put("clockOffsetMs", clockOffsetMs);
                o.put("network", new JSONObject().put("mode", netMode).put("ip", ip).put("mask", mask)
                        .put("gateway", gateway).put("mac", mac));
                o.put("storage", new JSONObject().put("sd", sdPresent).put("sdTotal", sdTotal).put("sdFree", sdFree)
                        .put("usb", usbPresent).put("usbTotal", usbTotal).put("usbFree", usbFree));
                JSONArray list = new JSONArray();
                for (int i = 0; i < Hub.SLOTS; i++)
                {
                    Cam c = cams[i];
                    list.put(new JSONObject().put("slot", i).put("paired", hub.cameras[i].paired)
                            .put("quality", c.quality).put("brightness", c.brightness).put("frequency", c.frequency)
                            .put("motionLevel", c.motionLevel).put("recordType", c.recordType)
                            .put("alertSound", c.alertSound).put("recordAudio", c.recordAudio)
                            .put("lightSwitch", c.lightSwitch).put("sirenSwitch", c.sirenSwitch).put("pirMode", c.pirMode)
                            .put("recordSchedule", new JSONArray(c.recordSchedule))
                            .put("lightSchedule", new JSONArray(c.lightSchedule))
                            .put("sirenSchedule", new JSONArray(c.sirenSchedule))
                            .put("pirSchedule", new JSONArray(c.pirSchedule.toString())));
                }
                o.put("cameras", list);
            }
            catch (Exception ignored)
            {
            }
            return o;
        }
    }

    // ---- life cycle ----

    @Override
    protected void restore(JSONObject cfg)
    {
        defaults(cfg);
        clockOffsetMs = 0;
        JSONObject st = obj(cfg, "storage");
        sdPresent = st.optBoolean("sd", false);
        sdTotal = st.optLong("sdTotal", 0);
        sdFree = Math.min(st.optLong("sdFree", sdTotal), sdTotal);
        usbPresent = st.optBoolean("usb", false);
        usbTotal = st.optLong("usbTotal", 0);
        usbFree = Math.min(st.optLong("usbFree", usbTotal), usbTotal);
    }

    @Override
    protected void factoryReset()
    {
        defaults(hub.config);
    }

    @Override
    protected void slotChanged(int slot, boolean paired)
    {
        // A newly paired camera starts with the file's camera defaults.
        cams[slot] = camDefaults(hub.config, null);
    }

    /** Hub-level settings, network and every slot's camera settings from the file. */
    private void defaults(JSONObject cfg)
    {
        JSONObject set = obj(cfg, "settings");
        recordDuration = set.optInt("recordDuration", 1);
        sdOverwrite = set.optInt("sdOverwrite", 1);
        nightLight = set.optInt("nightLight", 0);
        JSONObject tz = obj(set, "timeZone");
        tzSign = tz.optInt("sign", 0);
        tzHours = tz.optInt("hours", 0);
        tzMinutes = tz.optInt("minutes", 0);
        tzIndex = tz.optInt("index", 0);
        tzDst = tz.optInt("dst", 0);
        JSONObject net = obj(cfg, "network");
        netMode = net.optInt("mode", 0);
        ip = net.optString("ip", "");
        mask = net.optString("mask", "");
        gateway = net.optString("gateway", "");
        mac = net.optString("mac", "");
        JSONArray camList = cfg.optJSONArray("cameras");
        for (int i = 0; i < Hub.SLOTS; i++)
        {
            JSONObject own = null;
            for (int k = 0; camList != null && k < camList.length(); k++)
            {
                JSONObject c = camList.optJSONObject(k);
                if (c != null && c.optInt("slot", -1) == i)
                    own = c.optJSONObject("settings");
            }
            cams[i] = camDefaults(cfg, own);
        }
    }

    /** The file's "cameraDefaults", with a camera's own "settings" on top. */
    private static Cam camDefaults(JSONObject cfg, JSONObject own)
    {
        JSONObject d = obj(cfg, "cameraDefaults");
        if (own == null)
            own = new JSONObject();
        Cam c = new Cam();
        c.quality = own.optInt("quality", d.optInt("quality", 2));
        c.brightness = own.optInt("brightness", d.optInt("brightness", 2));
        c.frequency = own.optInt("frequency", d.optInt("frequency", 0));
        c.motionLevel = own.optInt("motionLevel", d.optInt("motionLevel", 1));
        c.recordType = own.optInt("recordType", d.optInt("recordType", 1));
        c.alertSound = own.optInt("alertSound", d.optInt("alertSound", 1));
        c.recordAudio = own.optInt("recordAudio", d.optInt("recordAudio", 1));
        c.lightSwitch = own.optInt("lightSwitch", d.optInt("lightSwitch", 0));
        c.sirenSwitch = own.optInt("sirenSwitch", d.optInt("sirenSwitch", 0));
        c.pirMode = own.optInt("pirMode", d.optInt("pirMode", 2));
        c.recordSchedule = fill(own.optInt("recordSchedule", d.optInt("recordSchedule", 0)));
        c.lightSchedule = fill(own.optInt("lightSchedule", d.optInt("lightSchedule", 0)));
        c.sirenSchedule = fill(own.optInt("sirenSchedule", d.optInt("sirenSchedule", 0)));
        JSONObject pir = own.optJSONObject("pirSchedule");
        if (pir == null)
            pir = obj(d, "pirSchedule");
        JSONArray week = pir.optJSONArray("week");
        c.pirSchedule = new JSONArray();
        for (int i = 0; i < 7; i++)
        {
            try
            {
                c.pirSchedule.put(new JSONObject().put("week", week == null ? 1 : week.optInt(i, 0))
                        .put("StartDateHour", pir.optInt("startHour", 0)).put("StartDateMinute", pir.optInt("startMinute", 0))
                        .put("EndDateHour", pir.optInt("endHour", 23)).put("EndDateMinute", pir.optInt("endMinute", 59)));
            }
            catch (Exception ignored)
            {
            }
        }
        return c;
    }

    // ---- helpers ----

    /** Settings of a paired slot, or null (unpaired or out of range: the answer is an error). */
    private Cam cam(int slot)
    {
        return hub.isPaired(slot) ? cams[slot] : null;
    }

    private Cam light(int slot)
    {
        return cam(slot) != null && hub.cameras[slot].hasLight ? cams[slot] : null;
    }

    private Cam siren(int slot)
    {
        return cam(slot) != null && hub.cameras[slot].hasSiren ? cams[slot] : null;
    }

    private interface Getter
    {
        int get(Cam c);
    }

    private interface Setter
    {
        void set(Cam c, int v);
    }

    /** Registers a per-camera get/set pair with values min..max. */
    private void scalar(int getCmd, int setCmd, final int min, final int max, final Getter getter, final Setter setter)
    {
        hub.on(getCmd, (s, ch, req) -> {
            int slot = Bytes.channel(req);
            Cam c = cam(slot);
            return Bytes.pair(slot, c == null ? -1 : getter.get(c));
        });
        hub.on(setCmd, (s, ch, req) -> {
            int slot = Bytes.i32(req, 0, -1);
            int v = Bytes.i32(req, 4, Integer.MIN_VALUE);
            Cam c = cam(slot);
            if (c == null || v < min || v > max)
                return Bytes.pair(slot, -1);
            setter.set(c, v);
            return Bytes.pair(slot, 0);
        });
    }

    /** Schedule reply {int ch, [int switch,] 336 cells}; an empty schedule for a slot without that camera or feature. */
    private static byte[] schedule(int slot, Integer sw, byte[] cells)
    {
        int head = sw == null ? 4 : 8;
        byte[] r = new byte[head + SCHEDULE_CELLS];
        Bytes.put32(r, 0, slot);
        if (sw != null)
            Bytes.put32(r, 4, sw);
        if (cells != null)
            System.arraycopy(cells, 0, r, head, SCHEDULE_CELLS);
        return r;
    }

    /** The 336 cells at off, or null when missing or a cell is outside -1..2 (-1 = untouched button). */
    private static byte[] cells(byte[] req, int off)
    {
        if (req.length < off + SCHEDULE_CELLS)
            return null;
        byte[] c = new byte[SCHEDULE_CELLS];
        System.arraycopy(req, off, c, 0, SCHEDULE_CELLS);
        for (byte b : c)
            if (b < -1 || b > 2)
                return null;
        return c;
    }

    private static byte[] fill(int v)
    {
        byte[] c = new byte[SCHEDULE_CELLS];
        java.util.Arrays.fill(c, (byte) v);
        return c;
    }

    /** The 7 PIR days as the hub keeps them, or null when the list is not 7 valid days. */
    private static JSONArray pirDays(JSONArray in) throws Exception
    {
        if (in == null || in.length() != 7)
            return null;
        JSONArray out = new JSONArray();
        for (int i = 0; i < 7; i++)
        {
            JSONObject d = in.getJSONObject(i);
            int week = d.getInt("week"), sh = d.getInt("StartDateHour"), sm = d.getInt("StartDateMinute");
            int eh = d.getInt("EndDateHour"), em = d.getInt("EndDateMinute");
            if (week < 0 || week > 1 || sh < 0 || sh > 23 || eh < 0 || eh > 23 || sm < 0 || sm > 59 || em < 0 || em > 59)
                return null;
            out.put(new JSONObject().put("week", week).put("StartDateHour", sh).put("StartDateMinute", sm)
                    .put("EndDateHour", eh).put("EndDateMinute", em));
        }
        return out;
    }

    /** 2092: UID[32], RX_Info[32], TX1..TX4_Info[32 each], int mode, ip[16], mask[16], gateway[16], MAC[20] = 264 bytes. */
    private byte[] netStatus()
    {
        byte[] r = new byte[264];
        Bytes.putStr(r, 0, 32, hub.uid);
        Bytes.putStr(r, 32, 32, hub.rxInfo);
        for (int i = 0; i < Hub.SLOTS; i++)
            Bytes.putStr(r, 64 + 32 * i, 32, hub.cameras[i].paired ? hub.cameras[i].txInfo : "");
        Bytes.put32(r, 192, netMode);
        Bytes.putStr(r, 196, 16, ip);
        Bytes.putStr(r, 212, 16, mask);
        Bytes.putStr(r, 228, 16, gateway);
        Bytes.putStr(r, 244, 20, mac);
        return r;
    }

    /** 2094: {int mode, ip[16], gateway[16], mask[16]}; mode 0 = DHCP (the file's leased values), 1 = static (checked IPv4). */
    private boolean setNet(byte[] req)
    {
        int mode = Bytes.i32(req, 0, -1);
        if (mode == 0)
        {
            // DHCP mode here does not ask any DHCP server for a lease: it copies the address, mask
            // and gateway from the setting file's "network" entry, so a switch back to mode 0
            // always restores the file's values.
            JSONObject net = obj(hub.config, "network");
            netMode = 0;
            ip = net.optString("ip", "");
            mask = net.optString("mask", "");
            gateway = net.optString("gateway", "");
            return true;
        }
        String newIp = Bytes.str(req, 4, 16), newGw = Bytes.str(req, 20, 16), newMask = Bytes.str(req, 36, 16);
        if (mode != 1 || !ipv4(newIp) || !ipv4(newGw) || !ipv4(newMask))
            return false;
        netMode = 1;
        ip = newIp;
        gateway = newGw;
        mask = newMask;
        return true;
    }

    private static boolean ipv4(String s)
    {
        String[] p = s.split("\\.", -1);
        if (p.length != 4)
            return false;
        for (String part : p)
        {
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit) || Integer.parseInt(part) > 255)
                return false;
        }
        return true;
    }

    private byte[] timeZone()
    {
        byte[] r = new byte[20];
        Bytes.put32(r, 0, tzSign);
        Bytes.put32(r, 4, tzHours);
        Bytes.put32(r, 8, tzMinutes);
        Bytes.put32(r, 12, tzIndex);
        Bytes.put32(r, 16, tzDst);
        return r;
    }

    private static JSONObject obj(JSONObject o, String key)
    {
        JSONObject v = o == null ? null : o.optJSONObject(key);
        return v == null ? new JSONObject() : v;
    }
}
