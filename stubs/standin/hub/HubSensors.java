/*
 * Part of the hub device stand-in (package standin.hub): the hub's home sensors and scenes.
 * FILLED BY THE LATER SENSORS WORK (0xA00 JSON commands list_sensors/add_sensor/del_sensor/
 * update_sensor, GetSceneInfo, sensor triggers to the app through session.link().onTrigger).
 * Now only the delegation surface that P2PTunnel calls, with a compile-level body.
 */
package standin.hub;

import org.json.JSONArray;

public final class HubSensors extends HubModule
{
    HubSensors(Hub hub)
    {
        super(hub);
    }

    /** P2PTunnel.GetSceneInfo(ch, timeoutMs): scenes, each with a "sensors" array; null = no answer. */
    public JSONArray sceneInfo(Hub.Session session, int ch, int timeoutMs)
    {
        return null;
    }
}
