/*
 * Stand-in for com.mars.partial.SensorTools of the outside P2P library (not served by any
 * registry): accessors over the sensor JSON objects of the hub's "list_sensors" reply
 * (MainActivity._SensorInfo) and of scene entries. Keys: "id", "name", "battery", "status",
 * "open", "alarm_time", "scene_affect".
 */
package com.mars.partial;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorTools
{
    public static class SensorInfo
    {
        /** "id" as a number (the hub may send it as text), -1 when missing. */
        public static int ID(JSONObject sensor)
        {
            return sensor.optInt("id", -1);
        }

        public static String Name(JSONObject sensor)
        {
            return sensor.optString("name", "");
        }

        public static void SetName(JSONObject sensor, String name)
        {
            Put(sensor, "name", name);
        }

        /** Battery level in percent. */
        public static int Battery(JSONObject sensor)
        {
            return sensor.optInt("battery", 0);
        }

        /** 2 = open / triggered. */
        public static int Status(JSONObject sensor)
        {
            return sensor.optInt("status", 0);
        }

        public static void SetStatus(JSONObject sensor, int status)
        {
            Put(sensor, "status", status);
        }

        public static void SetOpen(JSONObject sensor, int open)
        {
            Put(sensor, "open", open);
        }

        /** Time of the last trigger (ms since 1970), 0 when never. */
        public static long AlarmTime(JSONObject sensor)
        {
            return sensor.optLong("alarm_time", 0L);
        }

        public static void SetAlarmTime(JSONObject sensor, long time)
        {
            Put(sensor, "alarm_time", time);
        }

        /** Whether the sensor takes part in the selected scene. */
        public static boolean IsSceneAffect(JSONObject sensor)
        {
            return sensor.optBoolean("scene_affect", false);
        }

        public static void SetSceneAffect(JSONObject sensor, boolean affect)
        {
            Put(sensor, "scene_affect", affect);
        }

        private static void Put(JSONObject sensor, String key, Object value)
        {
            try
            {
                sensor.put(key, value);
            }
            catch(JSONException e)
            {
                // only for a null key or a non-finite number, which these keys and values never are
                throw new IllegalArgumentException(e);
            }
        }
    }
}
