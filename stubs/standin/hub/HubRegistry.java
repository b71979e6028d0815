/*
 * Part of the hub device stand-in (package standin.hub): the hubs "on this machine". Loads the
 * setting file stubs/hubs.json (the path in the system property hubs.file if set, else
 * stubs/hubs.json under the working directory, else the class path resource /hubs.json) and
 * keeps one Hub per UID. P2PTunnel finds its hub here; tests call reset().
 */
package standin.hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HubRegistry
{
    private static final Map<String, Hub> hubs = new LinkedHashMap<>();
    private static boolean loaded;

    private HubRegistry() {}

    /** The hub with this UID, or null (the tunnel then reports "offline"). */
    public static synchronized Hub get(String uid)
    {
        load();
        return uid == null ? null : hubs.get(uid);
    }

    /** All hubs in file order. */
    public static synchronized List<Hub> all()
    {
        load();
        return new ArrayList<>(hubs.values());
    }

    /**
     * Test hook: every hub back to the setting file's state (identity, code, pairing, settings,
     * storage, clock, and the modules' state). Open sessions are dropped: their tunnels show
     * "disconnected" until started again. Hub objects keep their identity.
     */
    public static synchronized void reset()
    {
        JSONArray list = readFile().optJSONArray("hubs");
        Map<String, Hub> old = new LinkedHashMap<>(hubs);
        hubs.clear();
        for (int i = 0; list != null && i < list.length(); i++)
        {
            JSONObject cfg = list.optJSONObject(i);
            String uid = cfg == null ? "" : cfg.optString("uid", "");
            if (uid.isEmpty())
                continue;
            Hub hub = old.remove(uid);
            if (hub == null)
                hub = new Hub(cfg);
            else
                hub.restore(cfg);
            hubs.put(uid, hub);
        }
        for (Hub gone : old.values())
            gone.shutdown();
        loaded = true;
    }

    private static void load()
    {
        if (!loaded)
            reset();
    }

    private static JSONObject readFile()
    {
        try
        {
            String path = System.getProperty("hubs.file");
            File f = new File(path != null && !path.isEmpty() ? path : "stubs/hubs.json");
            if (!f.isAbsolute())
                f = new File(System.getProperty("user.dir"), f.getPath());
            String text = null;
            if (f.isFile())
                text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            else
            {
                try (InputStream in = HubRegistry.class.getResourceAsStream("/hubs.json"))
                {
                    if (in != null)
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            if (text != null)
                return new JSONObject(text);
            System.err.println("standin.hub: no setting file at " + f + " nor /hubs.json on the class path; no hubs");
        }
        catch (Exception ex)
        {
            System.err.println("standin.hub: cannot read the setting file: " + ex);
        }
        return new JSONObject();
    }
}
