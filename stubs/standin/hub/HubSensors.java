/*
 * Part of the hub device stand-in (package standin.hub): the hub's home sensors and scenes.
 * Command 0xA00 carries UTF-8 JSON both ways: {"cmd": "list_sensors" (+ "detail"), "add_sensor",
 * "del_sensor" (+ "id"), "update_sensor" (+ "id", "name"), "time_out"} -> {"result": 0 or -1, and
 * "sensors" for the list, "sensor" for a paired one}. Pairing takes the sensor the setting file's
 * "newSensor" describes (none there = no sensor answers in time); scenes come from its "scenes"
 * (P2PTunnel.GetSceneInfo). trigger() stands for a sensor's alarm signal reaching the hub.
 */
package standin.hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HubSensors extends HubModule
{
    static final int CMD_SENSORS = 0xA00;
    /** Sensors a hub keeps (a detailed list of them stays under the app's 2048-byte buffer). */
    static final int MAX_SENSORS = 16;

    /** Each {"id", "name", "type", "battery", "status" (2 = triggered), "alarm_time" (ms)}. */
    private final List<JSONObject> sensors = new ArrayList<>();
    /** Each {"id", "name", "sensors": ids of the sensors the scene arms}. */
    private JSONArray scenes = new JSONArray();
    private int nextId;

    HubSensors(Hub hub)
    {
        super(hub);
        hub.on(CMD_SENSORS, (s, ch, req) -> Bytes.utf8(command(req).toString()));
    }

    @Override
    protected void restore(JSONObject cfg)
    {
        sensors.clear();
        nextId = 1;
        JSONArray list = cfg.optJSONArray("sensors");
        JSONArray sc = cfg.optJSONArray("scenes");
        try
        {
            for (int i = 0; list != null && i < list.length(); i++)
                add(list.getJSONObject(i));
            scenes = sc == null ? new JSONArray() : new JSONArray(sc.toString());
        }
        catch (Exception bad)
        {
            throw new IllegalArgumentException("hubs file: bad sensors or scenes of " + hub.uid, bad);
        }
    }

    private JSONObject command(byte[] req)
    {
        JSONObject out = new JSONObject();
        try
        {
            JSONObject in = new JSONObject(Bytes.text(req));
            JSONObject sensor = find(in.optInt("id", -1));
            int result = -1;
            switch (in.optString("cmd"))
            {
                case "list_sensors":
                    JSONArray list = new JSONArray();
                    for (JSONObject sn : sensors)
                        list.put(in.optBoolean("detail") ? copy(sn)
                                : new JSONObject().put("id", sn.optInt("id")).put("name", sn.optString("name")));
                    out.put("sensors", list);
                    result = 0;
                    break;
                case "add_sensor":
                    JSONObject nearby = hub.config.optJSONObject("newSensor");
                    if (nearby != null && sensors.size() < MAX_SENSORS)
                    {
                        out.put("sensor", copy(add(new JSONObject(nearby.toString()).put("id", nextId))));
                        result = 0;
                    }
                    break;
                case "del_sensor":
                    if (sensor != null && sensors.remove(sensor))
                        result = 0;
                    break;
                case "update_sensor":
                    String name = in.optString("name");
                    if (sensor != null && !name.isEmpty())
                    {
                        sensor.put("name", name);
                        result = 0;
                    }
                    break;
                default:
                    break;
            }
            return out.put("result", result);
        }
        catch (Exception bad)
        {
            return new JSONObject(Collections.singletonMap("result", -1));
        }
    }

    /** Adds a sensor from a file entry; ids count up and are never reused until a restore. */
    private JSONObject add(JSONObject src) throws Exception
    {
        int id = src.optInt("id", nextId);
        nextId = Math.max(nextId, id + 1);
        JSONObject sn = new JSONObject().put("id", id).put("name", src.optString("name", ""))
                .put("type", src.optInt("type", 0)).put("battery", src.optInt("battery", 100))
                .put("status", 0).put("alarm_time", 0L);
        sensors.add(sn);
        return sn;
    }

    private JSONObject find(int id)
    {
        for (JSONObject sn : sensors)
            if (sn.optInt("id") == id)
                return sn;
        return null;
    }

    private static JSONObject copy(JSONObject o) throws Exception
    {
        return new JSONObject(o.toString());
    }

    /** P2PTunnel.GetSceneInfo(ch, timeoutMs): scenes, each with a "sensors" array; null = no answer. */
    public JSONArray sceneInfo(Hub.Session session, int ch, int timeoutMs)
    {
        synchronized (hub)
        {
            if (!session.isOpen())
                return null;
            JSONArray out = new JSONArray();
            try
            {
                for (int i = 0; i < scenes.length(); i++)
                {
                    JSONObject scene = scenes.getJSONObject(i);
                    JSONArray ids = scene.optJSONArray("sensors");
                    String armed = "," + (ids == null ? "" : ids.join(",")) + ",";
                    JSONArray list = new JSONArray();
                    for (JSONObject sn : sensors)
                        list.put(new JSONObject().put("id", sn.optInt("id")).put("name", sn.optString("name"))
                                .put("scene_affect", armed.contains("," + sn.optInt("id") + ",")));
                    out.put(new JSONObject().put("id", scene.optInt("id")).put("name", scene.optString("name")).put("sensors", list));
                }
            }
            catch (Exception bad)
            {
                return null;
            }
            return out;
        }
    }

    /**
     * Test hook, a sensor's alarm signal (door opened, motion, ...): the hub marks the sensor
     * triggered and tells every connected tunnel onTrigger(name with '_' for ' ', reason), on the
     * caller's thread. False for an unknown id.
     */
    public boolean trigger(int id, String reason) throws Exception
    {
        String name;
        List<Hub.Session> to;
        synchronized (hub)
        {
            JSONObject sn = find(id);
            if (sn == null)
                return false;
            sn.put("status", 2).put("alarm_time", System.currentTimeMillis());
            name = sn.optString("name");
            name = (name.isEmpty() ? "Sensor" + id : name).replace(' ', '_');
            to = hub.openSessions();
        }
        for (Hub.Session s : to)
            if (s.link() != null)
                s.link().onTrigger(name, reason);
        return true;
    }

    /** Test hook: a copy of the hub's sensor list. */
    public JSONArray list() throws Exception
    {
        synchronized (hub)
        {
            return new JSONArray(new JSONArray(sensors).toString());
        }
    }
}
