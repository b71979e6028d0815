/*
 * Lists up to four paired camera channels and lets the user remove one. Each resume queries the
 * device for channel status and shows each row whose status is positive. Tapping a row's text or
 * button opens a confirmation. A worker then sends the removal and fetches the new pair list, and
 * on success LiveFragment's camera table is rebuilt. A toast follows and status is queried again.
 * The static helpers reach the views through the static _this, which onCreate sets to the newest
 * instance.
 */
package com.ralnorix.aismarthome;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;

public class DeletePairActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static so the static helpers and their anonymous callbacks can reach the screen; it is
     * replaced each time onCreate runs.
     */
    @SuppressLint("StaticFieldLeak")
    public static DeletePairActivity _this;

    /**
     * Row containers shown or hidden from the queried status; C1 to C4 map to channel indexes 0 to
     * 3.
     */
    public RelativeLayout C1_RL, C2_RL, C3_RL, C4_RL;
    public TextView txtDeleteC1,txtDeleteC2,txtDeleteC3,txtDeleteC4;
    public ImageButton deleteC1_imgButton,deleteC2_imgButton,deleteC3_imgButton,deleteC4_imgButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_delete_pair);
            _this=this;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            Toolbar toolbar = findViewById(R.id.deletePairToolbar);
            setSupportActionBar(toolbar);

            ActionBar actionbar = getSupportActionBar();
            actionbar.setTitle(getString(R.string.delete_cameraPair_Title));
            actionbar.setDisplayHomeAsUpEnabled(true);

            C1_RL = findViewById(R.id.deletePair_C1_RL);
            C2_RL = findViewById(R.id.deletePair_C2_RL);
            C3_RL = findViewById(R.id.deletePair_C3_RL);
            C4_RL = findViewById(R.id.deletePair_C4_RL);

            txtDeleteC1 = findViewById(R.id.deletePair_C1_Text);
            txtDeleteC2 = findViewById(R.id.deletePair_C2_Text);
            txtDeleteC3 = findViewById(R.id.deletePair_C3_Text);
            txtDeleteC4 = findViewById(R.id.deletePair_C4_Text);

            // A row's text and its button both use this activity as listener, so either opens the
            // same confirmation.
            txtDeleteC1.setOnClickListener(this);
            txtDeleteC2.setOnClickListener(this);
            txtDeleteC3.setOnClickListener(this);
            txtDeleteC4.setOnClickListener(this);

            deleteC1_imgButton = findViewById(R.id.deletePair_C1_Button);
            deleteC2_imgButton = findViewById(R.id.deletePair_C2_Button);
            deleteC3_imgButton = findViewById(R.id.deletePair_C3_Button);
            deleteC4_imgButton = findViewById(R.id.deletePair_C4_Button);

            deleteC1_imgButton.setOnClickListener(this);
            deleteC2_imgButton.setOnClickListener(this);
            deleteC3_imgButton.setOnClickListener(this);
            deleteC4_imgButton.setOnClickListener(this);
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Runs on every resume, including the first after onCreate, so returning to this
            // screen re-queries the device.
            RefreshCameraPairStatus();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
        public void onClick(View view) {
        try {
            // Each row's text and button ids map to the same zero-based channel index; other ids
            // are ignored.
            switch (view.getId())
            {
                case R.id.deletePair_C1_Button:
                case R.id.deletePair_C1_Text:
                    ShowDeleteAlertDialog(0);
                    break;

                case R.id.deletePair_C2_Button:
                case R.id.deletePair_C2_Text:
                    ShowDeleteAlertDialog(1);
                    break;

                case R.id.deletePair_C3_Button:
                case R.id.deletePair_C3_Text:
                    ShowDeleteAlertDialog(2);
                    break;

                case R.id.deletePair_C4_Button:
                case R.id.deletePair_C4_Text:
                    ShowDeleteAlertDialog(3);
                    break;
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    private static void RefreshCameraPairStatus()
    {
        try
        {
            // Reads _this, so it must run after onCreate has assigned it.
            Tools.ShowWaitingDialog(_this,"", _this.getString(R.string.loading));

            // Processor does the blocking request off the UI thread. PostProcessorUI sets the rows
            // and always closes the waiting dialog.
            new Tools.SafeThread(_this, new Object(){}.getClass().getName())
            {
                // Set only when the tunnel exists and the response constructor returned without
                // throwing; otherwise the rows keep their previous visibility.
                private boolean _Queried = false;

                @Override
                public void Processor()
                {
                    if(MainActivity._Tunnel != null)
                    {
                        // Command 2050 with a zero argument; the parsed ch1 to ch4 status values
                        // land in static fields of the response class.
                        byte[] pItem = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraStatusReq.parseContent(0);
                        byte[] sendbuf = MainActivity._Tunnel.SendCommandAndWaitResp(
                                0,
                                2050,
                                pItem,
                                3000);

                        new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraStatusResp(sendbuf);
                        _Queried = true;
                    }
                }

                @Override
                public void PostProcessorUI()
                {
                    // Closed before the rows are updated, and also when the query did not run.
                    Tools.CloseWaitingDialog();

                    if(_Queried)
                    {
                        // Any status above zero shows the row and zero or a negative value hides
                        // it, e.g. statuses 1, 0, 0, 2 leave only rows C1 and C4 visible.
                        _this.C1_RL.setVisibility((CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraStatusResp.ch1_status > 0) ? View.VISIBLE: View.GONE);
                        _this.C2_RL.setVisibility((CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraStatusResp.ch2_status > 0) ? View.VISIBLE: View.GONE);
                        _this.C3_RL.setVisibility((CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraStatusResp.ch3_status > 0) ? View.VISIBLE: View.GONE);
                        _this.C4_RL.setVisibility((CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraStatusResp.ch4_status > 0) ? View.VISIBLE: View.GONE);
                    }
                }
            }.start();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    private static void ShowDeleteAlertDialog(final int _value)
    {
        try
        {
            // Two-button confirmation; _value is the zero-based channel index chosen in onClick.
            final AlertDialog.Builder builder = new AlertDialog.Builder(_this);
            builder.setTitle(_this.getResources().getString(R.string.tips_warning));
            builder.setMessage(_this.getResources().getString(R.string.alert_delete_channel_message));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        Tools.ShowWaitingDialog(_this,"", _this.getString(R.string.set_loading), true);
                        dialog.dismiss();

                        // Processor does the blocking requests off the UI thread. PostProcessorUI
                        // updates the Live tab and the rows and always closes the waiting dialog.
                        new Tools.SafeThread(_this, new Object(){}.getClass().getName())
                        {
                            // Set before the request, only when a tunnel exists; when false,
                            // PostProcessorUI shows no toast and skips the refresh.
                            private boolean _Sent = false;
                            private byte[] sendbuf = null;
                            private byte[] camera_status = null;

                            @Override
                            public void Processor()
                            {
                                if(MainActivity._Tunnel != null)
                                {
                                    _Sent = true;
                                    // Removal request for channel _value with a second argument of
                                    // 0, sent as command 2052.
                                    byte[] pItem = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraStatusReq.parseContent(_value, 0);
                                    sendbuf = MainActivity._Tunnel.SendCommandAndWaitResp(
                                            0,
                                            2052,
                                            pItem,
                                            64,
                                            3000);

                                    // Success needs both a delete response and a fresh pair list
                                    // within 3000 ms.
                                    if(sendbuf != null)
                                        camera_status = MainActivity.GetPairCamera(3000);
                                }
                            }

                            @Override
                            public void PostProcessorUI()
                            {
                                Tools.CloseWaitingDialog();

                                if(_Sent)
                                {
                                    // sendbuf is reused as the success marker and is null on any
                                    // failure.
                                    if(sendbuf != null)
                                    {
                                        if(camera_status != null)
                                        {
                                            // The camera list is cleared before the mapping table
                                            // is rebuilt from the new pair list.
                                            LiveFragment.ClearCameraList();
                                            LiveFragment.ResetCameraMappingTable(camera_status);
                                            sendbuf = camera_status;
                                        }
                                        else
                                            sendbuf = null;
                                    }

                                    if(sendbuf != null)
                                    {
                                        Toast.makeText(_this, _this.getString(R.string.txtRemoveCameraSuccess), Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(_this, _this.getString(R.string.txtRemoveCameraFail), Toast.LENGTH_LONG).show();
                                    }

                                    // Re-queries status whether the removal succeeded or failed,
                                    // so the rows follow the device state; this opens its own
                                    // waiting dialog and worker.
                                    RefreshCameraPairStatus();
                                }
                            }
                        }.start();

                    }
                    catch (Exception e)
                    {
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancel sends no request and leaves the pairing unchanged.
                    Tools.CloseWaitingDialog();
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    // SupportActionBar onClick Event
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try
        {
            int id = item.getItemId();
            // Home finishes the screen, but the method still returns the superclass result rather
            // than true.
            if(id == android.R.id.home)
            {
                finish();
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // finish() is called without super.onBackPressed(), so Back just closes this screen.
            finish();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
}
