/*
 * Lets the user pick one of four channels and view or set a level index for it, with one row per
 * entry of R.array.rec_sensitivity_list. Selecting a channel calls RefreshRECStatus, which reads
 * the channel's level with command 2064 into _REC_Value and redraws the list. RECAdapter then
 * paints that row black and the rest light grey. Clicking a row sends the channel and the row
 * index with command 2066. On success the screen reads the channel back, so the highlight moves,
 * and the screen stays open in every case. _REC_Value and _SetRespValue are the state passed
 * between the worker steps and the UI.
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

public class SetRECSensitivityActivity extends AppCompatActivity {

    private ListView _REC_ListView = null;
    private Spinner _REC_Ch_Spinner = null;
    /**
     * Level index the device reports for the selected channel. It is -1 before a read and whenever
     * RefreshRECStatus could not read.
     */
    private int _REC_Value = -1;
    /**
     * Result code of the last set request. Only 0 counts as success in PostProcessorUI.
     */
    private int _SetRespValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_set_rec_sensitivity);
            //设置竖屏
            SetRECSensitivityActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            Toolbar toolbar = findViewById(R.id.setRECToolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.recTSensitivity_Title));
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Four channels at positions 0 to 3. The position is passed unchanged as the channel
            // in both the get and set requests.
            ArrayAdapter<String> adapter_channel = new ArrayAdapter<>(SetRECSensitivityActivity.this, R.layout.view_list_item, new String[]{"1", "2", "3", "4"});
            _REC_Ch_Spinner = findViewById(R.id.channelSpinner_REC);
            _REC_Ch_Spinner.setAdapter(adapter_channel);
            _REC_Ch_Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (MainActivity._Tunnel != null) {
                            // Enables the list whenever a tunnel exists, with no per-channel
                            // connection check. With no tunnel, the list keeps whatever enabled
                            // state it had.
                            _REC_ListView.setEnabled(true);
                        }
                        // The spinner's initial selection also lands here, and that gives the
                        // screen its first read.
                        RefreshRECStatus(position);
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    if (_REC_ListView != null) {
                        _REC_ListView.setEnabled(false);
                    }
                }
            });

            ArrayList<String> item_list = new ArrayList<>();
            // Row i stands for level value i, both in the request a click sends and in the row
            // RECAdapter highlights. So the resource order decides which value each label sends.
            for (String item : getResources().getStringArray(R.array.rec_sensitivity_list)) {
                item_list.add(item);
            }

            RECAdapter adapter = new RECAdapter(this, R.layout.view_list_item, item_list);
            _REC_ListView = findViewById(R.id.setREC_ValueListView);
            _REC_ListView.setAdapter(adapter);
            _REC_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        // Cleared first so a 0 left from an earlier set is not shown as success. If
                        // the tunnel is null it stays -1 and the fail message shows.
                        _SetRespValue = -1;
                        Tools.ShowWaitingDialog(SetRECSensitivityActivity.this, "", getString(R.string.set_loading));

                        Tools.SafeThread thread = new Tools.SafeThread(SetRECSensitivityActivity.this, new Object() {
                        }.getClass().getName()) {
                            @Override
                            public void Processor() {
                                if (MainActivity._Tunnel == null) {
                                    return;
                                }
                                // The channel is read from the spinner when Processor runs, not
                                // captured at click time. The clicked row index goes as the level.
                                byte[] data = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraMotionLevelReq.parseContent(_REC_Ch_Spinner.getSelectedItemPosition(), position);
                                byte[] resultData = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2066, data, 3000);
                                new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraMotionLevelResp(resultData);

                                // The response object is discarded, and the result is read from
                                // the class's static field.
                                _SetRespValue = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraMotionLevelResp.result;
                            }

                            @Override
                            public void PostProcessorUI() {
                                Tools.CloseWaitingDialog();
                                if (_SetRespValue == 0) {
                                    _SetRespValue = -1;
                                    // On success the channel is read again, so the black row shows
                                    // the level the device now reports. A failure shows only the
                                    // toast, with no new read.
                                    RefreshRECStatus(_REC_Ch_Spinner.getSelectedItemPosition());
                                    Toast.makeText(SetRECSensitivityActivity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(SetRECSensitivityActivity.this, getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        thread.start();
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }
            });
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    public void onResume() {
        try {
            // No refresh here, because the first read comes from the spinner's initial selection
            // callback.
            super.onResume();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    private void RefreshRECStatus(final int _ch) {
        try {
            Tools.ShowWaitingDialog(SetRECSensitivityActivity.this, "", getString(R.string.loading));

            Tools.SafeThread thread = new Tools.SafeThread(SetRECSensitivityActivity.this, new Object() {
            }.getClass().getName()) {
                @Override
                public void Processor() {
                    // Cleared first, so a negative channel or a null tunnel leaves -1, which
                    // RECAdapter then draws as row 0.
                    _REC_Value = -1;

                    if (_ch >= 0 && MainActivity._Tunnel != null) {
                        byte[] data = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraMotionLevelReq.parseContent(_ch);
                        byte[] resultData = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2064, data, 3000);
                        new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraMotionLevelResp(resultData);

                        _REC_Value = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraMotionLevelResp.status;
                    }
                }

                @Override
                public void PostProcessorUI() {
                    // The waiting dialog opened by RefreshRECStatus is closed here rather than in
                    // Processor.
                    Tools.CloseWaitingDialog();
                    if (_REC_ListView != null) {
                        // The cast and the null check guard the redraw. Notifying the adapter
                        // makes getView run again with the new _REC_Value.
                        RECAdapter adapter = (RECAdapter) _REC_ListView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            };
            thread.start();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            // The toolbar's up arrow closes this screen, and super still receives the item.
            if (id == android.R.id.home) {
                finish();
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds each row from its label and marks as current the row whose index equals _REC_Value.
     */
    private class RECAdapter extends ArrayAdapter<String> {
        public RECAdapter(Context context, int resource, ArrayList<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                String curr_value = getItem(position);

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item, parent, false);
                TextView textView = view.findViewById(R.id.text1);

                // A missing read (-1) becomes 0 here, and the shared field is written, so row 0
                // shows as current. With _REC_Value 2, the third row is black and every other row
                // grey.
                if (_REC_Value < 0) {
                    _REC_Value = 0;
                }
                textView.setText(curr_value);
                textView.setTextColor((position == _REC_Value ? Color.BLACK : Color.LTGRAY));

                return view;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
            // Reached only when building the row threw an exception.
            return null;
        }
    }
}
