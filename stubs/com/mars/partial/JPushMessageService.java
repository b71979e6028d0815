/*
 * Stand-in for com.mars.partial.JPushMessageService of the outside P2P library (not served by any
 * registry): the JPush side of push - this phone's persistent registration token (kept in the
 * app's files dir), the TPNS server URL, and the hubs registered for push. Basics for now.
 */
package com.mars.partial;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class JPushMessageService
{
    private static final String TAG = "JPushMessageService";
    private static final String TOKEN_FILE = "jpush_token";

    private static Context _Context = null;
    private static String _Token = null;
    private static volatile String _ServerURL = "";
    /** Registered hubs: "<appName>/<uid>" -> push interval in seconds. */
    private static final Map<String, Integer> _Devices = new ConcurrentHashMap<String, Integer>();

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
    }

    /** URL of the TPNS server, e.g. "http://<address>:8888/tpns". */
    public static void SetServerURL(String url)
    {
        _ServerURL = (url != null) ? url : "";
    }

    /** This phone's registration token; never null. */
    public static synchronized String GetToken(Context context)
    {
        if(_Context == null && context != null)
            Init(context);
        LoadToken();
        return _Token;
    }

    /** Registers the hub uid of appName for push to this phone's token, every intervalSec seconds at most. */
    public static void RegistryJPushByUUID(Context context, String token, String appName, String uid, int intervalSec)
    {
        // The push phase adds the HTTP registration with the TPNS server at _ServerURL.
        _Devices.put(appName + "/" + uid, intervalSec);
        Log.i(TAG, "Registered " + uid + " (" + appName + ", " + intervalSec + " s) token " + token + " at " + _ServerURL);
    }

    /** Takes the hub uid of appName off push. */
    public static void RemoveDevice(String appName, String uid)
    {
        // The push phase adds the HTTP removal at the TPNS server.
        _Devices.remove(appName + "/" + uid);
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
