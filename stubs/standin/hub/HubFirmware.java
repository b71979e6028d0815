/*
 * Part of the hub device stand-in (package standin.hub): firmware versions and updates.
 * FILLED BY THE LATER FIRMWARE WORK (2116 get upgrade info, 2118 start upgrade, the progress
 * reports of setFwUpdateStatus, GetRXFW_Update, GetFwUpdateReboot; the newer versions come from
 * the setting file's "updateServer"). Now only the delegation surface that P2PTunnel calls,
 * with compile-level bodies.
 */
package standin.hub;

import org.json.JSONObject;

import java.util.function.Consumer;

public final class HubFirmware extends HubModule
{
    HubFirmware(Hub hub)
    {
        super(hub);
    }

    /** P2PTunnel.GetRXFW_Update(): > 0 when the update server offers a newer RX version. */
    public int rxUpdateAvailable(Hub.Session session)
    {
        return 0;
    }

    /**
     * P2PTunnel.setFwUpdateStatus(mode, callback, timeoutMs): progress reports (JSON with int keys
     * ServerDownload, DownloadSchedule, MD5Check, UpdateTx, UpdateCam_Number, UpdateTxStatus,
     * RxTxUpdateFinish) go to report, which calls the app's IFwUpdateCallback.OnResults.
     */
    public void watchUpdate(Hub.Session session, int mode, Consumer<JSONObject> report, int timeoutMs)
    {
    }

    /** P2PTunnel.GetFwUpdateReboot(timeoutMs): reboot after a finished update. */
    public void reboot(Hub.Session session, int timeoutMs)
    {
    }
}
