/*
 * Part of the hub device stand-in (package standin.hub): firmware versions and updates.
 * The hub runs its RX version (Hub.rxInfo) and each paired camera its TX version; its update
 * server offers the versions of the setting file's "updateServer" ({"rx", "tx": [4]}; "" none,
 * no entry = server unreachable). 2116 lists the running versions with the bits of the devices
 * that have a newer one, 2118 starts one update: download, MD5 check and (for a camera) the
 * transfer to it advance on the hub's timer, each step a progress report for setFwUpdateStatus;
 * the new version runs after the reboot request (GetFwUpdateReboot), which ends every session.
 */
package standin.hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.function.Consumer;

public final class HubFirmware extends HubModule
{
    /** Time of one update step (the whole update takes about ten). */
    private static final long STEP_MS = 150;
    /** Failure value of MD5Check and UpdateTxStatus. */
    private static final int FAIL = 0xEF;

    /** Versions the update server offers: [0] RX, [1..4] TX1..TX4 ("" none); null = unreachable. */
    private String[] offers;
    /** Device of the last update since the start (0 RX, 1..4 TX1..TX4), -1 none. */
    private int dev = -1;
    /** An update runs, or has finished and waits for the reboot: no other may start. */
    private boolean busy;
    private int step, serverDownload, downloadSchedule, md5Check, updateTx, txStatus, finish;
    /** Version that runs after the reboot once the update has finished. */
    private String staged = "";
    /** Counts progress reports (watchers wait for a change). */
    private int seq;

    HubFirmware(Hub hub)
    {
        super(hub);
        hub.on(2116, (s, ch, req) -> {
            boolean ok = Bytes.i32(req, 0, 0) == 1 && offers != null;   // the SD card holds no firmware file
            byte[] r = new byte[168];
            int bits = 0;
            for (int d = 0; d < 5; d++)
            {
                Bytes.putStr(r, 8 + 32 * d, 32, running(d));
                if (ok && newer(d))
                    bits |= 1 << d;
            }
            Bytes.put32(r, 0, ok ? 1 : 0);
            Bytes.put32(r, 4, bits);
            return r;
        });
        hub.on(2118, (s, ch, req) -> {
            int d = Bytes.i32(req, 4, -1);
            boolean ok = Bytes.i32(req, 0, -1) == 1 && offers != null && !busy && d >= 0 && d < 5 && newer(d);
            if (ok)
            {
                dev = d;
                busy = true;
                step = serverDownload = downloadSchedule = md5Check = updateTx = txStatus = finish = 0;
                advance();
            }
            return Bytes.pair(ok ? 0 : -1, d);
        });
    }

    @Override
    protected void restore(JSONObject cfg)
    {
        JSONObject server = cfg.optJSONObject("updateServer");
        offers = null;
        if (server != null)
        {
            offers = new String[5];
            Arrays.fill(offers, "");
            offers[0] = server.optString("rx", "");
            JSONArray tx = server.optJSONArray("tx");
            for (int i = 0; tx != null && i < tx.length() && i < Hub.SLOTS; i++)
                offers[i + 1] = tx.optString(i, "");
        }
        dev = -1;
        busy = false;
        hub.notifyAll();
    }

    @Override
    protected void sessionClosed(Hub.Session session)
    {
        hub.notifyAll();    // its watcher stops
    }

    /** Test hook: the (reachable) update server now offers version for dev (0 RX, 1..4 TX1..TX4); null makes it unreachable. */
    public void offer(int dev, String version)
    {
        synchronized (hub)
        {
            if (version == null)
                offers = null;
            else if (offers != null)
                offers[dev] = version;
        }
    }

    /** Test hook: the last progress report, or null when no update was started since the start. */
    public JSONObject progress()
    {
        synchronized (hub)
        {
            return dev < 0 ? null : report();
        }
    }

    /** P2PTunnel.GetRXFW_Update(): 1 when the update server offers a newer RX version, else 0. */
    public int rxUpdateAvailable(Hub.Session session)
    {
        synchronized (hub)
        {
            return offers != null && newer(0) ? 1 : 0;
        }
    }

    /**
     * P2PTunnel.setFwUpdateStatus(mode, callback, timeoutMs): blocks the caller and hands it each
     * progress report of the running update (the current one first), until the update finished or
     * failed, the session ended, or timeoutMs passed without a new report.
     */
    public void watchUpdate(Hub.Session session, int mode, Consumer<JSONObject> report, int timeoutMs)
    {
        int seen;
        synchronized (hub)
        {
            seen = busy ? seq - 1 : seq;
        }
        while (true)
        {
            JSONObject json;
            synchronized (hub)
            {
                long end = System.currentTimeMillis() + timeoutMs;
                for (long left = timeoutMs; session.open && seq == seen && left > 0; left = end - System.currentTimeMillis())
                {
                    try
                    {
                        hub.wait(left);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                if (!session.open || seq == seen)
                    return;
                seen = seq;
                json = report();
            }
            report.accept(json);
            if (json.optInt("RxTxUpdateFinish") == 2 || json.optInt("UpdateTxStatus") == FAIL)
                return;
        }
    }

    /** P2PTunnel.GetFwUpdateReboot(timeoutMs): after a finished update the hub reboots into the new version. */
    public void reboot(Hub.Session session, int timeoutMs)
    {
        synchronized (hub)
        {
            if (!busy || finish != 2)
                return;
            if (dev == 0)
                hub.rxInfo = staged;
            else if (hub.cameras[dev - 1].paired)
                hub.cameras[dev - 1].txInfo = staged;
            busy = false;
            hub.shutdown();     // every session ends, as in a reboot
        }
    }

    /** One update step (under the hub lock): download in quarters, MD5 check, transfer to the camera, finish. */
    private void advance()
    {
        if (step <= 4)
        {
            serverDownload = step == 4 ? 2 : 1;
            downloadSchedule = step * 25;
        }
        else if (step <= 6)
            md5Check = step - 4;
        else if (dev > 0 && step <= 8)
        {
            updateTx = 1;
            txStatus = hub.cameras[dev - 1].paired ? step - 6 : FAIL;
        }
        else
        {
            staged = offers == null ? running(dev) : offers[dev];
            finish = 2;
        }
        step++;
        seq++;
        hub.notifyAll();
        if (txStatus == FAIL)
            busy = false;
        else if (finish != 2)
            hub.later(STEP_MS, this::advance);
    }

    private JSONObject report()
    {
        try
        {
            return new JSONObject().put("ServerDownload", serverDownload).put("DownloadSchedule", downloadSchedule)
                    .put("MD5Check", md5Check).put("UpdateTx", updateTx).put("UpdateCam_Number", dev)
                    .put("UpdateTxStatus", txStatus).put("RxTxUpdateFinish", finish);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Version device d runs ("" for an unpaired slot). */
    private String running(int d)
    {
        if (d == 0)
            return hub.rxInfo;
        Hub.Camera c = hub.cameras[d - 1];
        return c.paired ? c.txInfo : "";
    }

    /** The server offers a newer version for device d than it runs (compared by the number after the last '-'). */
    private boolean newer(int d)
    {
        String cur = running(d);
        return !cur.isEmpty() && !offers[d].isEmpty() && number(offers[d]) > number(cur);
    }

    private static long number(String version)
    {
        try
        {
            return Long.parseLong(version.substring(version.lastIndexOf('-') + 1));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
