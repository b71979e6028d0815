/*
 * Lets the user read and change the alert sound setting of one of four channels on the device
 * reached through MainActivity._Tunnel. Choosing a channel in the spinner calls
 * RefreshAlarmSoundStatus, which asks the device for that channel's current value and stores it in
 * _AlarmSound_Value; the list adapter then redraws with that row in black. Tapping a list row
 * sends the new value for the selected channel, records the device's answer in _SetRespValue, and
 * on success refreshes the status again. Both exchanges show a waiting dialog, make the tunnel
 * call in a Tools.SafeThread Processor, and close the dialog in PostProcessorUI.
 */
package com.ralnorix.aismarthome;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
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

public class SetAlarmSoundActivity extends AppCompatActivity {

    private ListView _AlarmSound_ListView = null;
    private Spinner _AlarmSound_Ch_Spinner = null;
    /**
     * Current alert setting of the selected channel, stored as a row index; it is -1 until a
     * refresh reads it or when no reply was obtained, and getView turns a negative value into 0.
     */
    private int _AlarmSound_Value = -1;
    /**
     * Result code of the last set request; 0 leads to the success path, and the field is set to -1
     * before each request so a skipped exchange reports failure.
     */
    private int _SetRespValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_set_alarm_sound);
            // 只允許直向秀圖
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // 設置toolbar 标题
            Toolbar toolbar = findViewById(R.id.alarmSoundToolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.alertSound_Title));
            // 0. 显示返回图标
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Spinner positions 0 to 3 carry the labels 1 to 4, and the device is sent the
            // position rather than the label, so choosing "3" sends channel 2.
            ArrayAdapter<String> channelAdapter = new ArrayAdapter<String>(this,
                    R.layout.view_list_item, new String[]{"1", "2", "3", "4"});
            _AlarmSound_Ch_Spinner = findViewById(R.id.channelSpinner_alarmSound);
            _AlarmSound_Ch_Spinner.setAdapter(channelAdapter);
            _AlarmSound_Ch_Spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The list is enabled only when a tunnel exists; RefreshAlarmSoundStatus
                        // then loads the chosen channel's value, and the spinner's first automatic
                        // selection also runs this path.
                        if (MainActivity._Tunnel!=null) _AlarmSound_ListView.setEnabled(true);
                        RefreshAlarmSoundStatus(position);
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With no channel selected the list is disabled, because a set request needs a
                    // channel position.
                    if (_AlarmSound_ListView!=null) _AlarmSound_ListView.setEnabled(false);
                }
            });

            // Row labels come from the alertswitch_list string array; a row's position is the
            // value sent to the device when that row is tapped.
            java.util.Collection<String> itmes = new java.util.ArrayList<>();
            Resources res = getResources();
            String[] alertswitch_items = res.getStringArray(R.array.alertswitch_list);
            for (String s : alertswitch_items) itmes.add(s);

            AlarmSoundAdapter adapter = new AlarmSoundAdapter(this,
                    R.layout.view_list_item,
                    (ArrayList) itmes);

            _AlarmSound_ListView = findViewById(R.id.alarmSoundListView);
            _AlarmSound_ListView.setAdapter(adapter);
            _AlarmSound_ListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position_in, long id) {
                    try {
                        // Reset before the request so that a missing tunnel, which skips the
                        // exchange, ends in the failure toast.
                        _SetRespValue = -1;
                        Tools.Log_2.Print(2,Tools.GetFunctionName(new Object().getClass())
                                + " : " + position_in);
                        Tools.ShowWaitingDialog(SetAlarmSoundActivity.this, "",
                                getString(R.string.set_loading));
                        new Tools.SafeThread(SetAlarmSoundActivity.this,new Object() {}.getClass().getName()) {
                            @Override
                            public void Processor() {
                                // The request carries the selected channel position and the tapped
                                // row position; for example, channel "2" with the third row sends
                                // 1 and 2.
                                if (MainActivity._Tunnel!=null) {
                                    // 2122: set alert status request
                                    byte[] data = MainActivity._Tunnel.SendCommandAndWaitResp(0,
                                            2122,
                                            CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetAlretstatusReq.parseContent(
                                                    _AlarmSound_Ch_Spinner.getSelectedItemPosition(), position_in),
                                            3000);
                                    // The reply bytes are passed to the response constructor, and
                                    // the outcome is then read from that class's static result
                                    // field, so this construction has to come first.
                                    CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetAlretstatusResp cls =
                                            new CustomedAVIOCTRLDEFs.
                                                    SMsgAVIoctrlSetAlretstatusResp(data);
                                    _SetRespValue = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetAlretstatusResp.result;
                                }
                            }
                            @Override
                            public void PostProcessorUI() {
                                Tools.CloseWaitingDialog();
                                // On 0 the list is reloaded from the device so the newly chosen
                                // row turns black; any other value, including an untouched -1,
                                // shows the failure toast without reloading.
                                if (_SetRespValue == 0) {
                                    _SetRespValue = -1;
                                    RefreshAlarmSoundStatus(_AlarmSound_Ch_Spinner.getSelectedItemPosition());
                                    Toast.makeText(SetAlarmSoundActivity.this,getString(R.string.set_success),Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(SetAlarmSoundActivity.this,getString(R.string.set_fail),Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.start();
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
                    }
                }
            });

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
        }

    }

    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
        }
    }

    /**
     * Row adapter that marks the current setting: each row is inflated from view_list_item and
     * colored by comparing its position with _AlarmSound_Value.
     */
    private class AlarmSoundAdapter extends ArrayAdapter<String> {

        public AlarmSoundAdapter(Context context, int textViewResourceId,
                                 java.util.ArrayList items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                String name = getItem(position);
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item, parent, false);
                TextView text = view.findViewById(R.id.text1);
                // An unknown value (-1) is treated as row 0, so after a failed or skipped refresh
                // the first row appears selected.
                if (_AlarmSound_Value < 0 ) _AlarmSound_Value = 0;
                text.setText(name);
                // The current setting is shown in black, the others in light gray
                text.setTextColor(position==_AlarmSound_Value ? Color.BLACK : Color.LTGRAY);
                return view;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
            }
            return null;
        }

    }

    /**
     * Reads the alert value for channel _ch and repaints the list. Processor first resets the
     * shared value to -1 and fills it only when _ch is not negative and a tunnel exists; a reply
     * status of 2, for example, makes the third row black. PostProcessorUI closes the waiting
     * dialog and calls notifyDataSetChanged, which makes getView run again with the new value.
     */
    private void RefreshAlarmSoundStatus(final int _ch) {
        try {
            Tools.ShowWaitingDialog(SetAlarmSoundActivity.this,"",
                    getString(R.string.loading));
            new Tools.SafeThread(this,new Object() {}.getClass().getName()) {
                public void Processor() {
                    _AlarmSound_Value = -1;
                    if (_ch >= 0 && MainActivity._Tunnel!=null) {
                        // 2120: get alert status request
                        byte[] data = MainActivity._Tunnel.SendCommandAndWaitResp(0,
                                2120,
                                CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetAlertStatusReq.parseContent(_ch),
                                3000);
                        // The response class is filled by its constructor, and the status is read
                        // from its static field; that value is the row index getView compares
                        // against.
                        CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetAlertStatusResp cls = new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetAlertStatusResp(data);
                        _AlarmSound_Value = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetAlertStatusResp.status;
                    }

                }
                public void PostProcessorUI() {
                    Tools.CloseWaitingDialog();
                    AlarmSoundAdapter adapter;
                    if (_AlarmSound_ListView!=null) {
                        adapter = (AlarmSoundAdapter)_AlarmSound_ListView.getAdapter();
                        if (adapter!=null) adapter.notifyDataSetChanged();
                    }
                }
            }.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // The toolbar's up arrow closes this screen.
                case android.R.id.home: // 左上角icon的點選事件
                    finish();
                    break;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
        }
        return super.onOptionsItemSelected(item);
    }

}
