/*
 * Shows a full-screen splash layout with the app version, then hands a delayed launch task to the
 * splash view. That task initializes camera support and MainActivity. When the launch came from a
 * push notification, it also copies the notification's target into MainActivity's static fields.
 * It then starts MainActivity and closes the splash. Every lifecycle method wraps its work in a
 * try block so that exceptions are logged through Tools rather than thrown.
 */
package com.ralnorix.aismarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.mars.cloud.Tools;
import com.mars.partial.CameraSet;

public class SplashScreenActivity extends AppCompatActivity
{
    /**
     * Static, so it outlives this activity instance; onCreate clears it only when setup gets past
     * every earlier step without throwing.
     */
    private static boolean isFirstLaunch = true;
    private static final int SPLASH_DISPLAY_TIME = 2 * 1000;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            setContentView(R.layout.splash);
            overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);

            // MsgID and Time are only read for the log line below; only UID, Login and Channel
            // reach MainActivity.
            int _PushMsg_MsgID = 0;
            String _PushMsg_UID;
            int _PushMsg_Channel;
            long _PushMsg_Time;
            int _PushMsg_Login = 0;

            // Launched from a push notification: pick up the target camera
            Bundle bundle = getIntent().getExtras();
            // getInt defaults to 0, so a bundle without the PushMsg_Login key counts as a normal
            // launch.
            if (bundle != null && bundle.getInt("PushMsg_Login", 0) == 1)
            {
                _PushMsg_MsgID = bundle.getInt("PushMsg_MsgID");
                _PushMsg_UID = bundle.getString("PushMsg_UID");
                _PushMsg_Channel = bundle.getInt("PushMsg_Channel");
                _PushMsg_Time = bundle.getLong("PushMsg_Time");
                _PushMsg_Login = 1;

                Tools.Log_2.Print(2, "Splash Page -> PushMsg_MsgID : " + _PushMsg_MsgID + "; _PushMsg_Login : " + _PushMsg_Login + "; _PushMsg_Channel : " + _PushMsg_Channel + "; _PushMsg_UID : " + _PushMsg_UID + "; _PushMsg_Time : " + _PushMsg_Time);
            }
            else
            {
                // Defaults for a normal launch; with _PushMsg_Login left at 0 the channel is never
                // copied to MainActivity, and the empty UID only goes to FastInitial.
                _PushMsg_UID = "";
                _PushMsg_Channel = 255;
            }

            // getString returns null when the key is absent, so this guarantees FastInitial and
            // MainActivity never get a null UID.
            if(_PushMsg_UID == null)
            {
                _PushMsg_UID = "";
            }

            // The locals above are reassigned, so they are not effectively final; the anonymous
            // Runnable needs these final copies to capture them.
            final String final_PushMsg_UID = _PushMsg_UID;
            final int final_PushMsg_Login = _PushMsg_Login;
            final int final_PushMsg_Channel = _PushMsg_Channel;


            Runnable mPendingLauncherRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // CameraSet is initialized before FastInitial, and the push statics are
                        // written before startActivity, so both are in place by the time
                        // MainActivity is started.
                        CameraSet.Initial(0, 4, 3000);
                        MainActivity.FastInitial(getApplicationContext(), final_PushMsg_UID);

                        if(final_PushMsg_Login == 1)
                        {
                            MainActivity._PushMsg_Login = final_PushMsg_Login;
                            MainActivity._PushMsg_UID = final_PushMsg_UID;
                            MainActivity._PushMsg_Channel = final_PushMsg_Channel;
                        }

                        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                        startActivity(intent);
                        // Finishing removes the splash from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                    }
                    catch (Exception e)
                    {
                        Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                    }
                }
            };


            Splash splash = findViewById(R.id.splash);
            // The launch runnable is scheduled only when the splash view is found; without it the
            // activity never moves on to MainActivity.
            if (splash != null)
            {
                // getPackageInfo throws a checked exception for an unknown package name; the outer
                // catch logs it, and the runnable is then never scheduled.
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                splash.setVersion(version);
                splash.setVisibility(View.VISIBLE);
                splash.setPostDelayed(mPendingLauncherRunnable, 100);
            }

            isFirstLaunch = false;
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    /**
     * onStart, onResume and onStop only call through to super, wrapped so that any exception is
     * logged.
     */
    @Override
    protected void onStart()
    {
        try
        {
            super.onStart();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    @Override
    protected void onStop()
    {
        try
        {
            super.onStop();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }
}
