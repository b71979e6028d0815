/*
 * Shows a screen for reading and changing a camera's record-audio setting one channel at a time. A
 * spinner picks the channel, and each selection calls RefreshRECAudioStatus, which sends the get
 * command over MainActivity._Tunnel and stores the returned status in _RECAudio_Value. Tapping a
 * row of the value list sends the set command for the selected channel, using the row index as the
 * new value. On a zero result it reads the status again. RECAudioAdapter draws the row whose index
 * equals _RECAudio_Value in black and every other row in light grey, so that shared field links
 * the network reads to the list drawing.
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

public class SetRECaudioActivity extends AppCompatActivity
{
    /**
     * Rows of possible setting values. A row's index is both the value sent in the set request and
     * the number compared with _RECAudio_Value when rows are drawn.
     */
    private ListView _RECAudio_ListView = null;
    private Spinner _RECAudio_Ch_Spinner = null;

    /**
     * Last status read for the selected channel. It is reset to -1 before each read, so -1 means
     * no value came back.
     */
    private int _RECAudio_Value = -1;
    /**
     * Result code of the last set request, where 0 means success. It is set to -1 before each
     * request so an earlier success cannot be reported again.
     */
    private int _SetRespValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_set_rec_audio);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Toolbar toolbar = findViewById(R.id.setRECAudioToolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.recAudio_Title));
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Labels only. The spinner position, 0 to 3, is the channel index put into requests,
            // so the label "1" stands for channel 0.
            String[] ListData = new String[]{"1", "2", "3", "4"};
            ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(this, R.layout.view_list_item, ListData);
            _RECAudio_Ch_Spinner = findViewById(R.id.channelSpinner_RECAudio);
            _RECAudio_Ch_Spinner.setAdapter(spinAdapter);
            // Android calls onItemSelected once the spinner is first laid out, which is after
            // onCreate returns. This gives the initial status read without an explicit call, and
            // by then _RECAudio_ListView has already been assigned.
            _RECAudio_Ch_Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    try
                    {
                        // The value list is enabled only when a tunnel exists. The status refresh
                        // is requested either way.
                        if(MainActivity._Tunnel != null) _RECAudio_ListView.setEnabled(true);
                        RefreshRECAudioStatus(position);
                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    // With no channel selected there is nothing to set, so taps on the value list
                    // are blocked.
                    if(_RECAudio_ListView != null) _RECAudio_ListView.setEnabled(false);
                }
            });
            ArrayList<String> recAudioArray = new ArrayList<>();
            String[] arrData = getResources().getStringArray(R.array.rec_audio_list);
            // The strings are copied into an ArrayList because that is the type the
            // RECAudioAdapter constructor takes.
            for(String str : arrData) recAudioArray.add(str);
            RECAudioAdapter dataAdapter = new RECAudioAdapter(this, R.layout.view_list_item, recAudioArray);
            _RECAudio_ListView = findViewById(R.id.setRECAudio_ValueListView);
            _RECAudio_ListView.setAdapter(dataAdapter);
            _RECAudio_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
                {
                    try
                    {
                        // Cleared before the request so PostProcessorUI reports the outcome of
                        // this request only.
                        _SetRespValue = -1;
                        Tools.ShowWaitingDialog(SetRECaudioActivity.this, "", getString(R.string.set_loading));
                        new Tools.SafeThread(SetRECaudioActivity.this, new Object(){}.getClass().getName())
                        {
                            @Override
                            public void Processor()
                            {
                                // The channel is read when the request is built, not when the row
                                // was tapped.
                                int Ch = _RECAudio_Ch_Spinner.getSelectedItemPosition();
                                // The tapped row's index is sent as the new record-audio value for
                                // channel Ch.
                                byte[] sendData = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraRecordAudioReq.parseContent(Ch, position);
                                // 2136: set record-audio command
                                byte[] resp = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2136, sendData, 3000);
                                // The response object is created only for its side effect. The
                                // result is then read from a static field of the response class,
                                // so this parse must happen before that read.
                                new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraRecordAudioResp(resp);
                                _SetRespValue = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraRecordAudioResp.result;
                            }

                            @Override
                            public void PostProcessorUI()
                            {
                                Tools.CloseWaitingDialog();
                                // On success the status is read again so the highlighted row
                                // matches the device. On failure only a toast is shown and the
                                // highlighted row stays where it was.
                                if(_SetRespValue == 0)
                                {
                                    _SetRespValue = -1;
                                    int currCh = _RECAudio_Ch_Spinner.getSelectedItemPosition();
                                    RefreshRECAudioStatus(currCh);
                                    Toast.makeText(SetRECaudioActivity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                                }
                                else Toast.makeText(SetRECaudioActivity.this, getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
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
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Shows a waiting dialog and, in Processor, sends the get request for channel _ch.
     * PostProcessorUI then closes the dialog and redraws the list with the new _RECAudio_Value.
     * Both the spinner listener and a successful set call this method.
     */
    private void RefreshRECAudioStatus(final int _ch)
    {
        try
        {
            Tools.ShowWaitingDialog(this, "", getString(R.string.loading));
            new Tools.SafeThread(this, new Object(){}.getClass().getName())
            {
                @Override
                public void Processor()
                {
                    // Reset first so a skipped read leaves -1. For example, if _ch is -1 because
                    // no spinner item is selected, no request is sent, the value stays -1, and
                    // getView then treats it as 0 and highlights the first row.
                    _RECAudio_Value = -1;
                    if(_ch >= 0 && MainActivity._Tunnel != null)
                    {
                        byte[] sendData = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraRecordAudioReq.parseContent(_ch);
                        // 2138: get record-audio command
                        byte[] resp = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2138, sendData, 3000);
                        new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraRecordAudioResp(resp);
                        // Same static-field pattern as the set path: the constructor above fills
                        // status, and it is read back here.
                        _RECAudio_Value = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraRecordAudioResp.status;
                    }
                }

                @Override
                public void PostProcessorUI()
                {
                    Tools.CloseWaitingDialog();
                    // notifyDataSetChanged makes the list call getView again for the visible rows,
                    // which is how the new _RECAudio_Value reaches the row colours.
                    if(_RECAudio_ListView != null)
                    {
                        RECAudioAdapter adapter = (RECAudioAdapter)_RECAudio_ListView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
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
            // The toolbar's up arrow closes the screen. The superclass is still called for every
            // item.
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
     * Colours list rows by comparing each row position with the activity's _RECAudio_Value.
     */
    private class RECAudioAdapter extends ArrayAdapter<String>
    {
        public RECAudioAdapter(Context context, int textViewResourceId, ArrayList<String> objects)
        {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup paerent)
        {
            try
            {
                String txtValue = getItem(position);
                // A new row is inflated on every call and convertView is not reused, so each row's
                // colour is set from scratch.
                convertView = LayoutInflater.from(paerent.getContext()).inflate(R.layout.view_list_item, paerent, false);
                TextView txtView = convertView.findViewById(R.id.text1);
                // A negative value is changed to 0 in the shared field, so a value of -1 makes row
                // 0 appear as the current setting.
                if(_RECAudio_Value < 0) _RECAudio_Value = 0;
                txtView.setText(txtValue);
                txtView.setTextColor(position == _RECAudio_Value ? Color.BLACK : Color.LTGRAY);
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
