/*
 * Stand-in for com.mars.partial.CameraSet of the outside P2P library (not served by any
 * registry): the library's registry of hub connections, one MetaClient.Client and its
 * P2PTunnel per hub UID, in creation order. SearchByLan lists the hub stand-ins on this machine
 * (standin.hub.HubRegistry).
 */
package com.mars.partial;

import android.app.Activity;

import com.mars.cloud.MetaClient;
import com.mars.cloud.P2PTunnel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;

import standin.hub.Hub;
import standin.hub.HubRegistry;

public class CameraSet
{
    /** How long a LAN search listens at most. */
    private static final long SEARCH_MS = 200;

    /** One registered hub: its UID, the credentials it was last given, its client. */
    private static final class Entry
    {
        final String uid;
        String account;
        String password;
        MetaClient.Client client;

        Entry(String uid)
        {
            this.uid = uid;
        }
    }

    private static final ArrayList<Entry> _Entries = new ArrayList<>();
    private static int _MaxClients = 4;

    /**
     * Start-up of the library (the app calls Initial(0, 4, 3000)): at most maxClients hubs.
     * Closes and forgets the clients of an earlier start.
     */
    public static void Initial(int mode, int maxClients, int timeoutMs)
    {
        ArrayList<Entry> old;
        synchronized (_Entries)
        {
            _MaxClients = maxClients > 0 ? maxClients : 4;
            old = new ArrayList<>(_Entries);
            _Entries.clear();
        }
        for (Entry e : old)
            e.client.Close();
    }

    /**
     * Makes the client and tunnel of uid (or reuses them) and starts connecting. An open client
     * that is connected or connecting with the same credentials is left alone; an open client
     * otherwise logs in again with these; a closed one is replaced, in its place, by a new one.
     * False when maxClients other hubs are registered.
     */
    public static boolean CreateCamera(Activity activity, String uid, int channel, String account, String password)
    {
        if (uid == null || uid.isEmpty())
            return false;
        P2PTunnel restart = null;
        P2PTunnel start = null;
        synchronized (_Entries)
        {
            Entry e = Find(uid, true);
            if (e == null)
            {
                if (_Entries.size() >= _MaxClients)
                    return false;
                e = new Entry(uid);
                _Entries.add(e);
            }
            if (e.client == null || e.client.IsClosed())
            {
                e.client = new MetaClient.Client(new P2PTunnel(uid, account, password));
                start = e.client.GetTunnel();
            }
            else
            {
                P2PTunnel t = e.client.GetTunnel();
                boolean busy = t.IsAlive() || t.IsCreating();
                if (!busy || !Same(e.account, account) || !Same(e.password, password))
                    restart = t;
            }
            e.account = account;
            e.password = password;
        }
        if (start != null)
            start.Start();
        if (restart != null)
            restart.Reset(uid, account, password);
        return true;
    }

    /** Registered clients, closed ones included. */
    public static int GetClientSize()
    {
        synchronized (_Entries)
        {
            return _Entries.size();
        }
    }

    /** The index-th client (closed ones included), or null. */
    public static MetaClient.Client GetMetaClient(int index)
    {
        synchronized (_Entries)
        {
            return index >= 0 && index < _Entries.size() ? _Entries.get(index).client : null;
        }
    }

    /** The open client of uid, or null. */
    public static MetaClient.Client GetMetaClient(String uid)
    {
        synchronized (_Entries)
        {
            Entry e = Find(uid, false);
            return e == null ? null : e.client;
        }
    }

    /** The tunnel of the index-th client, or null when there is none or it is closed. */
    public static P2PTunnel GetTunnel(int index)
    {
        MetaClient.Client c = GetMetaClient(index);
        return (c == null || c.IsClosed()) ? null : c.GetTunnel();
    }

    /** The tunnel of uid's open client, or null (the app's "already added" test). */
    public static P2PTunnel GetTunnel(String uid)
    {
        MetaClient.Client c = GetMetaClient(uid);
        return c == null ? null : c.GetTunnel();
    }

    public static P2PTunnel GetTunnel(MetaClient.Client client)
    {
        return client == null ? null : client.GetTunnel();
    }

    /**
     * Searches the LAN for hubs: the hub stand-ins of this machine, each as
     * {"uid", "ipaddr" (this machine's loopback address), "port"}.
     */
    public static JSONArray SearchByLan(int timeoutMs)
    {
        try
        {
            Thread.sleep(Math.max(0, Math.min(timeoutMs, SEARCH_MS)));
            String addr = InetAddress.getLoopbackAddress().getHostAddress();
            JSONArray list = new JSONArray();
            for (Hub hub : HubRegistry.all())
                list.put(new JSONObject().put("uid", hub.uid()).put("ipaddr", addr).put("port", hub.lanPort()));
            return list;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /** The entry of uid; with closedToo false only while its client is open. */
    private static Entry Find(String uid, boolean closedToo)
    {
        for (Entry e : _Entries)
            if (e.uid.equals(uid) && (closedToo || (e.client != null && !e.client.IsClosed())))
                return e;
        return null;
    }

    private static boolean Same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
