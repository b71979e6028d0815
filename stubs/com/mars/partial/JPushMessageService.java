/*
 * Stand-in for com.mars.partial.JPushMessageService of the outside P2P library (not served by any
 * registry): the JPush side of push - this phone's persistent registration token (kept in the
 * app's files dir), the push (TPNS) server URL, and the registration of hubs with that server
 * over HTTP (form "cmd=reg|unreg", see standin.push.PushServer). The JPush SDK stand-in
 * (cn.jpush.android.service.PushService) holds the connection that brings the pushes.
 */
package com.mars.partial;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.service.PushService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;

import standin.push.PushServer;

public class JPushMessageService
{
    private static final String TAG = "JPushMessageService";
    private static final String TOKEN_FILE = "jpush_token";

    private static Context _Context = null;
    private static String _Token = null;
    /** The library's push server until SetServerURL names one. */
    private static final String DEFAULT_URL = "http://pushmsg.service.example:8888/tpns";
    private static volatile String _ServerURL = DEFAULT_URL;

    /** Keeps the app context and loads (or makes and stores) this phone's registration token. */
    public static synchronized void Init(Context context)
    {
        Context app = context.getApplicationContext();
        if(app == null)
            app = context;
        if(app != _Context)
        {
            _Context = app;
            _Token = null;
        }
        LoadToken();
        // The stand-in world: the push server on this machine comes up with the first push client.
        PushServer.start();
        PushService.Connect(_Context, _ServerURL, _Token);
    }

    /** URL of the TPNS server, e.g. "http://<address>:8888/tpns". */
    public static void SetServerURL(String url)
    {
        _ServerURL = (url != null && !url.isEmpty()) ? url : DEFAULT_URL;
        PushService.Connect(null, _ServerURL, null);
    }

    /** This phone's registration token; never null. */
    public static synchronized String GetToken(Context context)
    {
        if(_Context == null && context != null)
            Init(context);
        LoadToken();
        return _Token;
    }

    /** Registers the hub uid of appName with the server for push to token, every intervalSec seconds at most (0 every event, -1 none). */
    public static void RegistryJPushByUUID(Context context, String token, String appName, String uid, int intervalSec)
    {
        Send("cmd=reg&token=" + PushService.Encode(token) + "&app=" + PushService.Encode(appName) + "&uid="
                + PushService.Encode(uid) + "&interval=" + intervalSec);
    }

    /** Takes the hub uid of appName off push at the server. */
    public static void RemoveDevice(String appName, String uid)
    {
        Send("cmd=unreg&token=" + PushService.Encode(GetToken(null)) + "&app=" + PushService.Encode(appName) + "&uid="
                + PushService.Encode(uid));
    }

    /** Posts a request to the push server; false (logged) when it fails or the server refuses it. */
    static boolean Send(String form)
    {
        try
        {
            JSONObject answer = PushService.Post(_ServerURL, form, 5000, false);
            Log.i(TAG, form + " -> " + answer);
            return answer.optInt("result", -1) == 0;
        }
        catch(Exception ex)
        {
            Log.w(TAG, form + " : " + ex);
            return false;
        }
    }

    /** Reads the token file, or makes a new token and writes it; without a context the token lives in memory. */
    private static void LoadToken()
    {
        if(_Token != null)
            return;
        File file = (_Context != null) ? new File(_Context.getFilesDir(), TOKEN_FILE) : null;
        try
        {
            if(file != null && file.isFile())
            {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
                if(!text.isEmpty())
                {
                    _Token = text;
                    return;
                }
            }
        }
        catch(Exception ex)
        {
            Log.w(TAG, "Cannot read " + file + " : " + ex);
        }
        _Token = UUID.randomUUID().toString().replace("-", "");
        if(file == null)
            return;
        try
        {
            file.getParentFile().mkdirs();
            try(FileOutputStream out = new FileOutputStream(file))
            {
                out.write(_Token.getBytes(StandardCharsets.UTF_8));
            }
        }
        catch(Exception ex)
        {
            Log.w(TAG, "Cannot write " + file + " : " + ex);
        }
    }
}
