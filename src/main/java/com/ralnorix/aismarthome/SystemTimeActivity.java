/*
 * Shows the camera's current clock and lets the user set it, either from a picked date and time or
 * from the phone's own clock. Each resume sends command 2082 over MainActivity._Tunnel on a worker
 * thread, and the reply's time bytes are printed once the UI step runs. The date and time pickers
 * write into one shared Calendar and into two text views. The toolbar action then sends command
 * 2084 built from that text, but only after both pickers have been used since the last resume. The
 * sync option sends the phone's time without needing the pickers. After either kind of set
 * request, the screen shows a success or failure toast and closes.
 */
package com.ralnorix.aismarthome;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SystemTimeActivity extends AppCompatActivity
{

    TextView tv_CurrentTime;
    TextView tv_SetTime_date,tv_SetTime_time;
    TextView tv_SyncTime;

    /**
     * Created as the current time in onCreate and shared by both pickers: the date picker sets
     * year, month and day, and the time picker sets hour and minute, so each dialog reopens at the
     * last value picked.
     */
    Calendar calendar;
    /**
     * ManualSetTime reads these strings back by fixed character positions: yyyy at 0 to 4, MM at 5
     * to 7, dd at 8 to 10, HH at 0 to 2, mm at 3 to 5.
     */
    SimpleDateFormat df_date = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
    SimpleDateFormat df_time = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * These are set when a value is picked in the matching picker. ManualSetTime refuses to send
     * until both are true.
     */
    boolean isSetDate = false;
    boolean isSetTime = false;

    /**
     * Written by the worker thread in onResume's Processor and read in PostProcessorUI; it keeps
     * its last value across resumes.
     */
    private byte[] getSysTimeArray = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_systemtime);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            Toolbar mToolbar = findViewById(R.id.systemTimeToolbar);
            setSupportActionBar(mToolbar);
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.sysTime_Title));
            actionBar.setDisplayHomeAsUpEnabled(true);

            tv_CurrentTime = findViewById(R.id.textView_CurrentTime);
            tv_SetTime_date = findViewById(R.id.textView_SetTime_date);
            tv_SetTime_time = findViewById(R.id.textView_SetTime_time);
            tv_SyncTime = findViewById(R.id.textView_SyncTime);

            tv_SetTime_date.setOnClickListener(textViewListener);
            tv_SetTime_time.setOnClickListener(textViewListener);
            tv_SyncTime.setOnClickListener(textViewListener);

            calendar = Calendar.getInstance();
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
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Reset on every resume, so setting the time after leaving and returning needs both
            // pickers to be used again, even if the text views still show earlier values.
            isSetDate = false;
            isSetTime = false;

            // Closed as the first step of PostProcessorUI.
            Tools.ShowWaitingDialog(SystemTimeActivity.this, "", SystemTimeActivity.this.getString(R.string.loading));

            new Tools.SafeThread(SystemTimeActivity.this, new Object() {}.getClass().getName())
            {
                @Override
                public void Processor()
                {
                    try
                    {
                        // With no tunnel, nothing is sent and getSysTimeArray keeps whatever it
                        // held before.
                        if (MainActivity._Tunnel != null)
                        {
                            // The get request body is eight zero bytes; its reply is parsed right
                            // after.
                            byte[] getSysTimeData = new byte[8];
                            byte[] getSysTimeResp = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2082, getSysTimeData, 3 * 1000);
                            // The response constructor stores the parsed time in a static field
                            new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraSystemTimeResp(getSysTimeResp);
                            getSysTimeArray = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraSystemTimeResp.time;
                        }
                    }
                    catch (Exception e)
                    {
                        Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                    }
                }

                @SuppressLint("SetTextI18n")
                @Override
                public void PostProcessorUI()
                {
                    Tools.CloseWaitingDialog();

                    // Without a reply on the first visit (no tunnel, or the request failed) there is
                    // nothing to show.
                    if (getSysTimeArray == null)
                        return;

                    // Only the first five bytes are shown, as year, month, day, hour and minute;
                    // the year byte is stored as an offset, so a stored n prints as n + 2000. Java
                    // bytes are signed, so stored values above 127 would print as negative before
                    // the offset.
                    tv_CurrentTime.setText(String.format("%d %s %d %s %d %s %d %s %d %s",
                            getSysTimeArray[0] + 2000, SystemTimeActivity.this.getString(R.string.sysTime_Year),
                            getSysTimeArray[1], SystemTimeActivity.this.getString(R.string.sysTime_Month),
                            getSysTimeArray[2], SystemTimeActivity.this.getString(R.string.sysTime_Day),
                            getSysTimeArray[3], SystemTimeActivity.this.getString(R.string.sysTime_Hour),
                            getSysTimeArray[4], SystemTimeActivity.this.getString(R.string.sysTime_Min)));
                }
            }.start();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            getMenuInflater().inflate(R.menu.menu_systime, menu);
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            switch (item.getItemId())
            {
                case android.R.id.home:
                    // The toolbar's up arrow closes the screen the same way Back does.
                    finish();
                    break;
                case R.id.action_SysTime_setting:
                    ManualSetTime();
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }

        // super is still called after handling an item, and its return value is what the menu
        // receives.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            finish();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    /**
     * Shared by the three clickable text views and dispatched on the view id.
     */
    private View.OnClickListener textViewListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                switch (v.getId())
                {
                    case R.id.textView_SetTime_date:
                        new DatePickerDialog(SystemTimeActivity.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day)
                            {
                                // DatePicker months are zero-based like Calendar.MONTH, so they
                                // are stored directly; df_date then writes the month one-based
                                // into the text that ManualSetTime later parses.
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.DATE, day);
                                tv_SetTime_date.setText(df_date.format(calendar.getTime()));
                                isSetDate = true;
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();

                        break;
                    case R.id.textView_SetTime_time:
                        new TimePickerDialog(SystemTimeActivity.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int min)
                            {
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, min);
                                tv_SetTime_time.setText(df_time.format(calendar.getTime()));
                                isSetTime = true;
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();

                        break;
                    case R.id.textView_SyncTime:
                        ShowTimeSyncAlertDialog();
                        break;
                }
            }
            catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
        }
    };

    private void ManualSetTime()
    {
        try
        {
            // The date is checked first, so when neither has been picked only the date toast
            // appears.
            if (!isSetDate)
            {
                Toast.makeText(this, getString(R.string.sysTime_NoSetDate), Toast.LENGTH_SHORT).show();
            }
            else if (!isSetTime)
            {
                Toast.makeText(this, getString(R.string.sysTime_NoSetTime), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // The values come from the displayed text, not from the calendar. For example, a
                // time text of 09:05 gives substring(0, 2) = "09", or hour 9, and substring(3, 5)
                // = "05", or minute 5.
                final byte[] setSysTimeData = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraSystemTimeReq.parseContent(Integer.parseInt(tv_SetTime_date.getText().toString().substring(0, 4)), Integer.parseInt(tv_SetTime_date.getText().toString().substring(5, 7)), Integer.parseInt(tv_SetTime_date.getText().toString().substring(8, 10)), Integer.parseInt(tv_SetTime_time.getText().toString().substring(0, 2)), Integer.parseInt(tv_SetTime_time.getText().toString().substring(3, 5)));
                // Processor sends the request off the UI thread; a request that fails shows the
                // failure toast.
                new Tools.SafeThread(SystemTimeActivity.this, new Object() {}.getClass().getName())
                {
                    // Any result other than 0, including this -1 when Processor never assigns it,
                    // shows the failure toast.
                    private int result = -1;

                    @Override
                    public void Processor()
                    {
                        // Command 2084 carries the set request; the response constructor stores
                        // its status in a static field that is read on the next line.
                        byte[] setSysTimeResp = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2084, setSysTimeData, 3 * 1000);
                        new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraSystemTimeResp(setSysTimeResp);
                        result = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraSystemTimeResp.result;
                    }

                    @Override
                    public void PostProcessorUI()
                    {
                        if (result == 0)
                        {
                            Toast.makeText(SystemTimeActivity.this, getString(R.string.network_Setting_success), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(SystemTimeActivity.this, getString(R.string.network_Setting_fail), Toast.LENGTH_LONG).show();
                        }
                        // The screen closes whether or not the set succeeded.
                        finish();
                    }
                }.start();
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    /**
     * Nothing is sent unless the user confirms with OK.
     */
    private void ShowTimeSyncAlertDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.tips_warning));
            builder.setMessage(getResources().getString(R.string.sysTime_Sync_Message));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        // This local Calendar shadows the field, so the phone's current time is
                        // sent, the picked values are ignored, and the isSetDate and isSetTime
                        // flags are not checked.
                        Calendar calendar = Calendar.getInstance();
                        // Adding 1 turns the zero-based Calendar.MONTH into the one-based month
                        // that the manual path also passes, after reading it from the yyyy/MM/dd
                        // text.
                        final byte[] setSysTimeData = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraSystemTimeReq.parseContent(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                        // Processor sends the request off the UI thread; a request that fails
                        // shows the failure toast.
                        new Tools.SafeThread(SystemTimeActivity.this, new Object() {}.getClass().getName())
                        {
                            private int result = -1;

                            @Override
                            public void Processor()
                            {
                                // Same command and result handling as the manual path; only the
                                // toast texts differ.
                                byte[] setSysTimeResp = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2084, setSysTimeData, 3 * 1000);
                                new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraSystemTimeResp(setSysTimeResp);
                                result = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraSystemTimeResp.result;
                            }

                            @Override
                            public void PostProcessorUI()
                            {
                                if (result == 0)
                                {
                                    Toast.makeText(SystemTimeActivity.this, SystemTimeActivity.this.getString(R.string.sysTime_Sync_Success), Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    Toast.makeText(SystemTimeActivity.this, SystemTimeActivity.this.getString(R.string.sysTime_Sync_Fail), Toast.LENGTH_LONG).show();
                                }

                                finish();
                            }
                        }.start();
                    }
                    catch (Exception e)
                    {
                        Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling only closes the dialog; no request is sent and the screen stays
                    // open.
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }
}
