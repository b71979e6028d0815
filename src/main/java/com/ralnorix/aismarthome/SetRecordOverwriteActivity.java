/*
 * Shows a list for reading and changing a camera's SD card overwrite setting. Each time the screen
 * resumes, RefreshValueStatus(0) sends the get command over MainActivity._Tunnel for channel 0 and
 * stores the value that comes back in _CurrentValue. Tapping a row sends the set command with the
 * row index as the new value, shows a success or failure toast based on the result code, and
 * closes the screen either way. ValueAdapter draws the row matching _CurrentValue in black and the
 * others in light grey. The rows come from the same string array the record-audio screen uses.
 */
package com.ralnorix.aismarthome;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;

import java.util.ArrayList;

public class SetRecordOverwriteActivity extends AppCompatActivity
{
    /**
     * Rows of possible overwrite settings. A row's index is the value sent in the set request.
     */
    private ListView _ListView = null;
    private Spinner _ChannelSpinner = null;

    /**
     * Overwrite value last read from the device, or -1 when none has been read. getView treats a
     * negative value as 0.
     */
    private int _CurrentValue = -1;
    /**
     * Result code of the last set request, where 0 means success. It is reset to -1 before each
     * request.
     */
    private int _SetRespValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_set_record_overwrite);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Toolbar toolbar = findViewById(R.id.Toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.record_overwrite));
            actionBar.setDisplayHomeAsUpEnabled(true);
            ArrayList<String> list = new ArrayList<>();
            // The row labels come from rec_audio_list, so the number of choices follows that
            // array.
            String[] arrData = getResources().getStringArray(R.array.rec_audio_list);
            for(String str : arrData) list.add(str);
            ValueAdapter dataAdapter = new ValueAdapter(this, R.layout.view_list_item, list);
            _ListView = findViewById(R.id.ValueListView);
            _ListView.setAdapter(dataAdapter);
            _ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
                {
                    try
                    {
                        _SetRespValue = -1;
                        Tools.ShowWaitingDialog(SetRecordOverwriteActivity.this, "", getString(R.string.set_loading));
                        new Tools.SafeThread(SetRecordOverwriteActivity.this, new Object(){}.getClass().getName())
                        {
                            @Override
                            public void Processor()
                            {
                                // Only the row index is sent in this request. No channel is passed
                                // in the payload, and the command is addressed with a first
                                // argument of 0.
                                byte[] sendData = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraSDOverWriteReq.parseContent(position);
                                // 2080: set SD overwrite command
                                byte[] resp = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2080, sendData, 3000);
                                // The response constructor fills a static result field, which is
                                // read on the next line, so the parse must come first.
                                new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraSDOverWriteResp(resp);
                                _SetRespValue = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraSDOverWriteResp.result;
                            }

                            @Override
                            public void PostProcessorUI()
                            {
                                Tools.CloseWaitingDialog();
                                // A zero result means success. Any other value, including the -1
                                // left by a failed request, shows the failure toast.
                                if(_SetRespValue == 0)
                                {
                                    _SetRespValue = -1;
                                    Toast.makeText(SetRecordOverwriteActivity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                                }
                                else Toast.makeText(SetRecordOverwriteActivity.this, getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
                                // The screen closes whatever the result, so the new value is never
                                // shown here. Reopening the screen reads it again in onResume.
                                finish();
                            }
                        }.start();
                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    public void onResume()
    {
        try
        {
            super.onResume();
            // The value is read again on every resume, including the first one after onCreate,
            // always for channel 0.
            RefreshValueStatus(0);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Sends the get request on a worker thread and redraws the list on the UI thread.
     * _CurrentValue stays -1 if the channel is negative or there is no tunnel.
     */
    private void RefreshValueStatus(final int channel)
    {
        try
        {
            // Cleared before the request starts, so rows drawn in the meantime fall back to row 0
            // through getView.
            _CurrentValue = -1;
            new Tools.SafeThread(SetRecordOverwriteActivity.this, new Object(){}.getClass().getName())
            {
                // The value read, handed to _CurrentValue on the UI thread, where getView uses it.
                private int _Value = -1;

                @Override
                public void Processor()
                {
                    if(channel >= 0 && MainActivity._Tunnel != null)
                    {
                        // The payload is a single zero byte. For this request the channel is
                        // passed as the first argument of SendCommandAndWaitResp rather than in
                        // the payload.
                        byte[] sendData = {0};
                        // 2078: get SD overwrite command
                        byte[] resp = MainActivity._Tunnel.SendCommandAndWaitResp(channel, 2078, sendData, 3000);
                        new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraSDOverWriteResp(resp);
                        _Value = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraSDOverWriteResp.status;
                    }
                }

                @Override
                public void PostProcessorUI()
                {
                    // If no value was read, _Value is still -1 and so is _CurrentValue, and any
                    // later draw highlights row 0.
                    _CurrentValue = _Value;
                    // The rows are rebound only when a value was actually read.
                    if(_CurrentValue >= 0) ((ValueAdapter) _ListView.getAdapter()).notifyDataSetChanged();
                    Tools.CloseWaitingDialog();
                }
            }.start();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            if (item.getItemId() == android.R.id.home)
            {
                finish();
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Colours list rows by comparing each row position with the activity's _CurrentValue.
     */
    private class ValueAdapter extends ArrayAdapter<String>
    {
        public ValueAdapter(Context context, int textViewResourceId, ArrayList<String> objects)
        {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup paerent)
        {
            try
            {
                String txtValue = getItem(position);
                // A new row is inflated on every call and convertView is not reused.
                convertView = LayoutInflater.from(paerent.getContext()).inflate(R.layout.view_list_item, paerent, false);
                TextView txtView = convertView.findViewById(R.id.text1);
                // A negative value is written back as 0 in the shared field, so row 0 is
                // highlighted until a read succeeds.
                if(_CurrentValue < 0) _CurrentValue = 0;
                txtView.setText(txtValue);
                txtView.setTextColor(position == _CurrentValue ? Color.BLACK : Color.LTGRAY);
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                return null;
            }
            return convertView;
        }
    }
}
