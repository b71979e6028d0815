/*
 * Reads and changes the camera brightness of one of four channels over MainActivity._Tunnel. The
 * channel spinner enables the list only when the tunnel reports that channel as connected. It then
 * calls RefreshBrightnessStatus, which fetches the current level into _CurrentChBightness and
 * redraws the list so the matching row is black. Tapping a row sends that row's position as the
 * new level for the selected channel; the reply code lands in _SetRespValue, and a 0 triggers
 * another refresh. Each exchange makes its tunnel call in a Tools.SafeThread Processor and updates
 * the UI in PostProcessorUI, with a waiting dialog shown before and closed after.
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

public class SetBrightnessActivity extends AppCompatActivity {

    private ListView brightnessListView = null;
    private  Spinner channelSpinner = null;
    /**
     * Brightness of the selected channel, stored as a list row index; -1 means no value has been
     * read, and getView treats it as 0.
     */
    private int _CurrentChBightness = -1;
    /**
     * Reply code of the last set request; 0 is the success case, and the field is reset to -1
     * before each request.
     */
    private int _SetRespValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_set_brightness);
            // 只允許直向秀圖
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // 設置toolbar 标题
            Toolbar toolbar = findViewById(R.id.brightnessToolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.basicSetting_brightness));
            // 0. 显示返回图标
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The labels 1 to 4 sit at positions 0 to 3, and the position is what goes to the
            // device as the channel, so label "1" means channel 0.
            ArrayAdapter<String> channelAdapter = new ArrayAdapter<String>(this,
                    R.layout.view_list_item, new String[]{"1", "2", "3", "4"});
            channelSpinner = findViewById(R.id.channelSpinner);
            channelSpinner.setAdapter(channelAdapter);
            channelSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        boolean flagOnline = false;
                        // IsConnected is asked with the spinner position, so the list accepts taps
                        // only for a channel the tunnel reports as connected; without a tunnel the
                        // list stays disabled.
                        if (MainActivity._Tunnel!=null) flagOnline=MainActivity._Tunnel.IsConnected(position);
                        if (brightnessListView!=null) brightnessListView.setEnabled(flagOnline);
                        // The refresh runs whether or not the channel is connected; it skips the
                        // device call only when there is no tunnel, which leaves row 0
                        // highlighted.
                        RefreshBrightnessStatus(position);
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    if (brightnessListView!=null) brightnessListView.setEnabled(false);
                }
            });

            java.util.Collection<String> itmes = new java.util.ArrayList<>();
            Resources res = getResources();
            // Rows come from the brightness string array; a row's position is the level sent when
            // it is tapped, and the same index is compared with the value read back.
            String[] brightness_items = res.getStringArray(R.array.brightness);
            for (String s : brightness_items) itmes.add(s);
            BrightnessAdapter adapter =
                    new BrightnessAdapter(this,R.layout.view_list_item,(ArrayList) itmes);
            brightnessListView = findViewById(R.id.brightnessListView);
            brightnessListView.setAdapter(adapter);
            brightnessListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                     try {
                        _SetRespValue = -1;
                         Tools.ShowWaitingDialog(SetBrightnessActivity.this, "",
                                 getString(R.string.set_loading));
                         new Tools.SafeThread(SetBrightnessActivity.this,new Object() {}.getClass().getName()) {
                            @Override
                            public void Processor() {
                                // The request pairs the selected channel position with the tapped
                                // row position; for instance, channel "2" with the fourth row
                                // gives 1 and 3.
                                byte[] send_data = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraBrightnessReq.parseContent(channelSpinner.getSelectedItemPosition(),position);
                                // 2056: set brightness request
                                byte[] recv_data = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2056, send_data, 3000);
                                // The reply bytes go to the response constructor, and the result
                                // is read from that class's static field afterwards.
                                CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraBrightnessResp cls = new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraBrightnessResp(recv_data);
                                _SetRespValue = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraBrightnessResp.result;
                            }
                            @Override
                            public void PostProcessorUI() {
                                Tools.CloseWaitingDialog();
                                // Only 0 counts as success and reloads the status so the new row
                                // turns black; anything else, including a -1 left by an exchange
                                // that produced no result, shows the failure toast.
                                if (_SetRespValue == 0) {
                                    _SetRespValue = -1;
                                    RefreshBrightnessStatus(channelSpinner.getSelectedItemPosition());
                                    Toast.makeText(SetBrightnessActivity.this,
                                            getString(R.string.set_success),Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(SetBrightnessActivity.this,
                                            getString(R.string.set_fail),Toast.LENGTH_SHORT).show();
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
     * Row adapter that colors each row by comparing its position with _CurrentChBightness.
     */
    private class BrightnessAdapter extends ArrayAdapter<String> {

        public BrightnessAdapter(Context context, int textViewResourceId,
                                 java.util.ArrayList items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                String name = getItem(position);
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item, parent, false);
                TextView text = view.findViewById(R.id.text1);
                // A negative value, meaning no status has been read, is drawn as if row 0 were
                // selected.
                if (_CurrentChBightness < 0) _CurrentChBightness = 0;
                text.setText(name);
                // The current setting is shown in black, the others in light gray
                text.setTextColor(position==_CurrentChBightness ? Color.BLACK : Color.LTGRAY);
                return view;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
            }
            return null;
        }

    }

    /**
     * Fetches the brightness of channel _ch. Processor resets _CurrentChBightness to -1 and fills
     * it from the device only when _ch is not negative and a tunnel exists, so a status of 3
     * highlights the fourth row. PostProcessorUI closes the dialog and calls notifyDataSetChanged
     * so getView repaints with the new value.
     */
    private void RefreshBrightnessStatus(final int _ch) {
        try {
            Tools.ShowWaitingDialog(SetBrightnessActivity.this, "",
                    getString(R.string.loading));
            new Tools.SafeThread(this,new Object() {}.getClass().getName()) {
                public void Processor() {
                    _CurrentChBightness = -1;
                    if (_ch >= 0 && MainActivity._Tunnel!=null) {
                        byte[] send_data = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraBrightnessReq.parseContent(_ch);
                        // 2054: get brightness request
                        byte[] recv_data = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2054, send_data, 3000);
                        CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraBrightnessResp cls = new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraBrightnessResp(recv_data);
                        _CurrentChBightness = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraBrightnessResp.status;
                    }
                }

                public void PostProcessorUI() {
                    Tools.CloseWaitingDialog();
                    BrightnessAdapter adapter;
                    if (brightnessListView!=null) {
                        adapter = (BrightnessAdapter)brightnessListView.getAdapter();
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
                case android.R.id.home: // 左上角icon的點選事件
                    // The toolbar's up arrow closes this screen.
                    finish();
                    break;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
        }
        return super.onOptionsItemSelected(item);
    }

}
