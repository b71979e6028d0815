/*
 * Lets the user view and change a camera recording duration. onCreate shows a waiting dialog and
 * runs a Tools.SafeThread: Processor fetches the current setting over MainActivity._Tunnel, then
 * PostProcessorUI fills a label and a seek bar from it. Moving the seek bar only updates a local
 * index and the label; the value goes to the device only when the save menu item is tapped, after
 * which the screen finishes. The static MainActivity.bShowmsg flag limits the change warning to
 * once per visit, because both exits set it back to true.
 */
package com.ralnorix.aismarthome;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;

public class CameraSettingActivity extends AppCompatActivity {
    private static final String TAG = "CameraSettingActivity";

    /**
     * Assigned in PostProcessorUI before the seek bar listener is attached, since the listener
     * writes to it.
     */
    private TextView txtRecordTime = null;

    /**
     * Seek bar index of the duration, shared by the worker, the UI callbacks and
     * SaveCameraSettings; it stays 0 when there is no tunnel, which the label shows as 15 plus the
     * seconds suffix.
     */
    private int _RecordTime = 0;

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_camera_settings);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            Toolbar toolbar = findViewById(R.id.CameraSettingToolbar);
            setSupportActionBar(toolbar);

            ActionBar actionbar = getSupportActionBar();
            actionbar.setTitle(Html.fromHtml("<font color='#DDDDDD'>" + getResources().getString(R.string.recordTime_Title) + " </font>"));
            actionbar.setDisplayHomeAsUpEnabled(true);


            // The request runs on a worker. The waiting dialog is closed in PostProcessorUI's finally
            // block, so it goes away even if the request or the view setup throws.
            Tools.ShowWaitingDialog(this,"", getString(R.string.loading));
            new Tools.SafeThread(this, new Object(){}.getClass().getName())
            {
                @Override
                public void Processor()
                {
                    if(MainActivity._Tunnel != null)
                    {
                        // The get request is command 2072 carrying a single zero byte, waiting up
                        // to 3000 for the reply.
                        byte[] _req = {(byte)0};
                        byte[] resp = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2072, _req, 3000);
                        // Constructing the response object parses resp into static fields of the
                        // class; the instance is discarded and the value is read from the static
                        // status field.
                        new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraRecordDurationResp(resp);
                        _RecordTime = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraRecordDurationResp.status;
                        Tools.Log_2.Print(2, "Get RecordTime : " + _RecordTime);

                        // Negative status values are clamped to 0 so the seek bar and label start
                        // at the first step.
                        if(_RecordTime < 0){
                            _RecordTime = 0;
                        }
                    }
                }

                @Override
                public void PostProcessorUI()
                {
                    try
                    {
                        txtRecordTime = findViewById(R.id.start_record_time);
                        // Index 2 uses a 20-second step and any other index a 15-second one, so 0
                        // gives 15, 1 gives 30 and 2 gives 60 rather than 45.
                        if(_RecordTime == 2) {
                            txtRecordTime.setText((_RecordTime + 1) * 20 + getString(R.string.recordTime_Sec));
                        } else {
                            txtRecordTime.setText((_RecordTime + 1) * 15 + getString(R.string.recordTime_Sec));
                        }

                        SeekBar mSeekBar = findViewById(R.id.recordTime_seekBar);
                        mSeekBar.setProgress(_RecordTime);
                        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                try
                                {
                                    // Re-applies the reported progress and clamps it to the bar's
                                    // maximum before reading it back.
                                    seekBar.setProgress(progress);
                                    if(seekBar.getProgress() > seekBar.getMax()){
                                        seekBar.setProgress(seekBar.getMax());
                                    }

                                    // The byte cast leaves indexes 0 to 127 unchanged.
                                    _RecordTime = (byte)seekBar.getProgress();

                                    if(_RecordTime == 2) {
                                        txtRecordTime.setText((_RecordTime + 1) * 20 + getString(R.string.recordTime_Sec));
                                    } else {
                                        txtRecordTime.setText((_RecordTime + 1) * 15 + getString(R.string.recordTime_Sec));
                                    }

                                    // Only the first change in a visit shows the warning; clearing
                                    // the static flag keeps later moves silent until home or save
                                    // sets it true again.
                                    if(MainActivity.bShowmsg)
                                    {
                                        MainActivity.bShowmsg = false;
                                        new AlertDialog.Builder(CameraSettingActivity.this)
                                                .setTitle(R.string.tips_warning)
                                                .setMessage(R.string.recordTime_Change)
                                                .setCancelable(true)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                })
                                                .show();
                                    }
                                }
                                catch (Exception e){
                                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                                }
                            }
                            @Override
                            public void	onStartTrackingTouch(SeekBar seekBar){}
                            @Override
                            public void	onStopTrackingTouch(SeekBar seekBar){}
                        });
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                    finally
                    {
                        Tools.CloseWaitingDialog();
                    }
                }
            }.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On an inflation failure the method returns false, so no options menu is shown.
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_save, menu);
            return true;
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The superclass result is ignored; only the two ids below return true.
            super.onOptionsItemSelected(item);

            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                // Resetting the flag lets the next visit show the change warning again.
                MainActivity.bShowmsg = true;
                finish();
                return true;
            }
            else if(id == R.id.menu_item_list_device)
            {
                // Same reset as for home; the save finishes before finish() is called.
                MainActivity.bShowmsg = true;

                SaveCameraSettings();

                finish();
                return true;
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }

    /**
     * Sends the current index as command 2074 on the calling thread, here the one that handled the
     * menu tap, and waits up to 3000 for the reply. A non-zero result means failure and zero means
     * success; nothing is shown when there is no tunnel, and exceptions are only logged.
     */
    private void SaveCameraSettings()
    {
        try
        {
            Tools.Log_2.Print(2, "SetEventRecordingTime : " + _RecordTime);
            if(MainActivity._Tunnel != null)
            {
                byte[] _req = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraRecordDurationReq.parseContent(_RecordTime);
                byte[] resp = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2074, _req, 3000);
                // As on the get path, the constructor fills static fields, so result is read from
                // the class.
                new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraRecordDurationResp(resp);
                if(CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraRecordDurationResp.result != 0) {
                    Toast.makeText(CameraSettingActivity.this, getString(R.string.recordTime_Fail), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(CameraSettingActivity.this, getString(R.string.recordTime_Success), Toast.LENGTH_LONG).show();
                }
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
}
