/*
 * Stand-in for the push server (TPNS) that GCMReceiver registers with at
 * http://pushmsg.service.example:8888/tpns: a small HTTP server in this JVM on port 8888, path
 * /tpns, at the address the host name has through stubs/hosts (this machine). It keeps the
 * phones' registrations (token, hub UID, app, push interval in seconds) and, when a hub stand-in
 * records a motion event (HubRecordings listener), queues a message for each phone registered for
 * that hub, unless the registration's interval drops it: 0 = every event, -1 = none, n = at most
 * one push per n seconds. A phone fetches its messages with a held request (the JPush SDK
 * stand-in, cn.jpush.android.service.PushService), which hands each on as the JPush broadcast.
 *
 * Requests: POST /tpns, form fields "cmd" and
 *   reg    token, app, uid, interval  registers (again: new interval, the last push time stays)
 *   update token, uid, interval       new interval for that phone's registrations of the hub
 *   unreg  token, uid [, app]         drops them (of one app, or all)
 *   poll   token                      held up to 10 s until messages are queued
 * Answer: JSON {"result": 0 or -1 (nothing matched)[, "messages": [{"app", "message", "extras"}]]},
 * "extras" = {"uid", "event_time" (s), "channel" (1-based), "event" (HubRecordings kind)}.
 *
 * Started once per JVM by the first app start (JPushMessageService.Init); a later Robolectric
 * sandbox of the same JVM takes the port over. Tests clear the state with clear().
 */
package standin.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import standin.hub.Hub;
import standin.hub.HubRecordings;

public final class PushServer
{
    private static final String HOST = "pushmsg.service.example";
    private static final int PORT = 8888;
    /** JVM-wide slot (system properties) holding the running server's closer, for a takeover. */
    private static final String OWNER = "standin.push.server";
    private static final long HOLD_MS = 10000;
    /** Messages kept for a phone that does not fetch them. */
    private static final int QUEUE_MAX = 20;

    /** A phone (token) registered for the pushes of a hub (uid) for an app. */
    private static final class Reg
    {
        final String token, app, uid;
        int interval;
        long lastPush = -1;

        Reg(String token, String app, String uid)
        {
            this.token = token;
            this.app = app;
            this.uid = uid;
        }
    }

    private static final List<Reg> regs = new ArrayList<>();
    private static final Map<String, ArrayDeque<JSONObject>> queues = new HashMap<>();
    /** Per phone: count of its held requests, the last one being the live one. */
    private static final Map<String, Integer> polls = new HashMap<>();
    private static HttpServer server;
    private static Thread starter;
    private static boolean subscribed;

    private PushServer() {}

    /** Starts the server (and its hub listener) unless running; while the port is busy it retries each second. */
    public static synchronized void start()
    {
        if (!subscribed)
            HubRecordings.addListener(PushServer::recorded);
        subscribed = true;
        if (starter != null)
            return;
        starter = new Thread(() -> {
            for (int tries = 0; !bind(tries); tries++)
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException stop)
                {
                    return;
                }
        }, "push-server-start");
        starter.setDaemon(true);
        starter.start();
    }

    /** True once the server listens. */
    public static synchronized boolean running()
    {
        return server != null;
    }

    /** Test hook: no registrations and no queued messages. */
    public static synchronized void clear()
    {
        regs.clear();
        queues.clear();
        polls.clear();
        PushServer.class.notifyAll();
    }

    /** Test view: the registrations of a hub, each "token app interval". */
    public static synchronized List<String> registrations(String uid)
    {
        List<String> list = new ArrayList<>();
        for (Reg r : regs)
            if (r.uid.equals(uid))
                list.add(r.token + " " + r.app + " " + r.interval);
        return list;
    }

    private static boolean bind(int tries)
    {
        Object previous = System.getProperties().get(OWNER);
        if (previous instanceof AutoCloseable)
            try
            {
                ((AutoCloseable) previous).close();     // an earlier sandbox's server of this JVM
            }
            catch (Exception ignored)
            {
            }
        try
        {
            HttpServer s = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
            s.createContext("/tpns", PushServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "push-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            AutoCloseable closer = () -> {
                s.stop(0);
                closed(s);
            };
            System.getProperties().put(OWNER, closer);
            synchronized (PushServer.class)
            {
                server = s;
            }
            return true;
        }
        catch (Exception busy)
        {
            if (tries == 0)
                System.err.println("standin.push: cannot listen on " + HOST + ":" + PORT + " (" + busy + "); retrying each second");
            return false;
        }
    }

    /** Another sandbox took the port: the next start() binds again. */
    private static synchronized void closed(HttpServer s)
    {
        if (server == s)
        {
            server = null;
            starter = null;
            PushServer.class.notifyAll();
        }
    }

    private static void handle(HttpExchange ex)
    {
        int result = -1;
        JSONArray messages = null;
        try
        {
            Map<String, String> f = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String cmd = f.getOrDefault("cmd", ""), token = f.getOrDefault("token", ""), uid = f.getOrDefault("uid", "");
            if (token.isEmpty())
                result = -1;
            else if ("poll".equals(cmd))
            {
                messages = poll(token);
                result = 0;
            }
            else if (!uid.isEmpty() && ("reg".equals(cmd) || "update".equals(cmd) || "unreg".equals(cmd)))
                result = register(cmd, token, f.getOrDefault("app", ""), uid, Integer.parseInt(f.getOrDefault("interval", "0"))) ? 0 : -1;
        }
        catch (Exception bad)
        {
            result = -1;
        }
        try (OutputStream out = ex.getResponseBody())
        {
            byte[] body = ("{\"result\":" + result + (messages != null ? ",\"messages\":" + messages : "") + "}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            out.write(body);
        }
        catch (Exception gone)
        {
            // the phone closed the request
        }
    }

    private static synchronized boolean register(String cmd, String token, String app, String uid, int interval)
    {
        boolean found = false;
        for (Iterator<Reg> it = regs.iterator(); it.hasNext(); )
        {
            Reg r = it.next();
            if (!r.token.equals(token) || !r.uid.equals(uid) || (!app.isEmpty() && !r.app.equals(app)))
                continue;
            found = true;
            if ("unreg".equals(cmd))
                it.remove();
            else
                r.interval = interval;
        }
        if (!found && "reg".equals(cmd) && !app.isEmpty())
        {
            Reg r = new Reg(token, app, uid);
            r.interval = interval;
            regs.add(r);
            found = true;
        }
        return found;
    }

    /** A phone's held request; a newer one of the same phone ends it (the phone has left it). */
    private static synchronized JSONArray poll(String token) throws InterruptedException
    {
        HttpServer mine = server;
        Integer turn = polls.merge(token, 1, Integer::sum);
        PushServer.class.notifyAll();
        long end = System.currentTimeMillis() + HOLD_MS;
        ArrayDeque<JSONObject> q;
        while (((q = queues.get(token)) == null || q.isEmpty()) && server == mine && turn.equals(polls.get(token))
                && System.currentTimeMillis() < end)
            PushServer.class.wait(Math.max(1, end - System.currentTimeMillis()));
        JSONArray list = new JSONArray();
        if (q != null && turn.equals(polls.get(token)))
            while (!q.isEmpty())
                list.put(q.poll());
        return list;
    }

    /** A hub recorded an event: a motion event goes to each registered phone whose interval lets it. */
    private static synchronized void recorded(Hub hub, HubRecordings.Event e)
    {
        if (e.kind != HubRecordings.KIND_MOTION)
            return;
        long now = System.currentTimeMillis();
        for (Reg r : regs)
        {
            if (!r.uid.equals(hub.uid()) || r.interval < 0 || (r.lastPush >= 0 && now - r.lastPush < r.interval * 1000L))
                continue;
            r.lastPush = now;
            ArrayDeque<JSONObject> q = queues.computeIfAbsent(r.token, k -> new ArrayDeque<>());
            if (q.size() >= QUEUE_MAX)
                q.poll();
            try
            {
                JSONObject extras = new JSONObject().put("uid", r.uid).put("event_time", e.utcMs / 1000)
                        .put("channel", e.slot + 1).put("event", e.kind);
                q.add(new JSONObject().put("app", r.app).put("message", hub.name() + ": motion on camera " + (e.slot + 1))
                        .put("extras", extras));
            }
            catch (JSONException never)
            {
                // only for non-finite numbers
            }
        }
        PushServer.class.notifyAll();
    }
}
