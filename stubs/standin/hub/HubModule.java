/*
 * Part of the hub device stand-in (package standin.hub): base of the hub's domain modules
 * (HubSettings, HubMedia, HubRecordings, HubFirmware, HubSensors). A module keeps its domain's
 * state, registers its command handlers in its constructor with hub.on(cmd, handler), and gets
 * the hub's life-cycle events through the hooks below. Every hook and handler runs under the
 * hub's lock (synchronized on the Hub). The delegation methods that P2PTunnel / MetaClient.Client
 * call directly (startStream, eventList, ...) are called without it: take synchronized (hub)
 * inside them around any state they touch.
 */
package standin.hub;

import org.json.JSONObject;

public abstract class HubModule
{
    /** The hub this module belongs to. */
    protected final Hub hub;

    protected HubModule(Hub hub)
    {
        this.hub = hub;
    }

    /** Back to the setting file's state (start-up and HubRegistry.reset()); cfg is the hub's entry of hubs.json. */
    protected void restore(JSONObject cfg) {}

    /** Command 2086, restore defaults: settings back to the file's first values (pairing, storage and recordings stay). */
    protected void factoryReset() {}

    /** A slot became paired (a new camera) or unpaired. */
    protected void slotChanged(int slot, boolean paired) {}

    /** A session ended (by the tunnel or by the hub): drop what belongs to it (streams, talk, downloads). */
    protected void sessionClosed(Hub.Session session) {}

    /** Command 2076 formatted the SD card: everything stored on it is gone. */
    protected void storageFormatted() {}
}
