/*
 * Builds an about dialog from the about layout that shows the caller's about text and the version
 * strings returned by IOTCAPIs.GetVersion and AVAPIs.GetVersion, with one OK button. The version
 * line also works as a hidden switch: enough quick taps flip
 * DatabaseManager._SystemInfo._IsDebuggerMode and save it to MainActivity._DeviceInfoFile, so the
 * change outlasts the dialog. The tap count and the time the current tap window started are kept
 * in fields of the dialog instance, so they carry over between taps on the same dialog.
 */
package com.ralnorix.aismarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mars.cloud.Tools;
import com.mars.partial.DatabaseManager;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

public class AboutDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Taps counted in the current window. It is reset to 0 when a new window starts.
     */
    private int _DebuggerClickCount = 0;
    /**
     * Time in milliseconds of the tap that opened the current window. 0 means no tap has been seen
     * yet.
     */
    private long _PrevTimeTick = 0;
    private Context mContext = null;

    public AboutDialog(Context context, String title, String strAbout)
    {
        super(context);
        // If any setup step throws, the exception is logged and the dialog object still exists,
        // but it may have no view or only part of its text.
        try
        {
            mContext = context;
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.about, null);
            setView(layout);
            setTitle(title);
            setButton(context.getText(R.string.ok), this);

            TextView txtVersion = layout.findViewById(R.id.txtVersion);
            TextView txtIOTCAPIs = layout.findViewById(R.id.txtIOTCAPIs);
            TextView txtAVAPIs = layout.findViewById(R.id.txtAVAPIs);
            txtVersion.setTextColor(Color.BLACK);
            txtIOTCAPIs.setTextColor(Color.BLACK);
            txtAVAPIs.setTextColor(Color.BLACK);
            txtVersion.setText(strAbout);
            txtIOTCAPIs.setText(IOTCAPIs.GetVersion());
            txtAVAPIs.setText(AVAPIs.GetVersion());

            // Ten clicks within the time window toggle the debug mode
            txtVersion.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {

                    try {
                        long nowTick = System.currentTimeMillis();
                        // The window is fixed at its first tap and later taps do not extend it.
                        // With a first tap at t=0, taps up to t=3000 count. A tap at t=3100 resets
                        // the count to 0, and the increment below makes it 1 with the window
                        // restarting at 3100.
                        if (nowTick - _PrevTimeTick > 3000 || _PrevTimeTick == 0) {
                            _PrevTimeTick = nowTick;
                            _DebuggerClickCount = 0;
                        }

                        _DebuggerClickCount++;

                        // The check is for exactly 10, so an eleventh tap in the same window does
                        // nothing. Toggling back needs a pause of more than 3000 ms and then ten
                        // more taps.
                        if (_DebuggerClickCount == 10) {
                            DatabaseManager._SystemInfo._IsDebuggerMode = !DatabaseManager._SystemInfo._IsDebuggerMode;
                            // The whole data set is saved so that the toggled flag survives a
                            // restart.
                            DatabaseManager.SaveData(MainActivity._DeviceInfoFile);
                            Toast.makeText(mContext,
                                    DatabaseManager._SystemInfo._IsDebuggerMode ? "Debug mode ENABLE !!!" : "Debug mode DISABLE !!!",
                                    Toast.LENGTH_LONG).show();
                        }
                        Tools.Log_2.Print(2, "About dialog click ~");
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                    }
                }
            });
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

    }
    /**
     * The OK button's handler is empty; an AlertDialog button dismisses the dialog on its own
     * after its listener runs.
     */
    public void onClick(DialogInterface dialog, int which) {

    }
}
