/*
 * Lets the user pick a channel in a spinner and view or set one of two options for it, taken from
 * the first two entries of R.array.device_video_out. Selecting a channel, and each onResume, call
 * RefresValue. It reads the channel's current index with command 2058 into _CurrentValue and
 * redraws the list. ValueAdapter paints the row at that index black and the other row light grey.
 * Clicking a row sends its index for the selected channel with command 2060, shows the result held
 * in _SetRespValue in a toast, and closes the activity.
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

public class SetEnvironmentAcvitity extends AppCompatActivity {
    private ListView _ListView = null;
    private Spinner _chSpinner = null;
    /**
     * Row index the device reports for the selected channel. It is -1 before a read and whenever
     * RefresValue could not read.
     */
    private int _CurrentValue = -1;
    /**
     * Result code of the last set request. PostProcessorUI treats 0 as success and anything else
     * as failure, including the -1 left when the tunnel is null.
     */
    private int _SetRespValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_set_environment);
            //设置竖屏
            SetEnvironmentAcvitity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            Toolbar toolbar = findViewById(R.id.environmentToolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.basicSetting_environment));
            actionBar.setDisplayHomeAsUpEnabled(true);


            // The fifth entry, All, is handled like the others and reaches IsConnected and
            // RefresValue as position 4.
            ArrayAdapter<String> adapter_channel = new ArrayAdapter<>(this, R.layout.view_list_item, new String[]{"1","2","3","4","All"});
            _chSpinner = findViewById(R.id.channelSpinner);
            _chSpinner.setAdapter(adapter_channel);
            // The spinner reports its initial selection once laid out, so this also runs alongside
            // onResume's RefresValue of the selected channel.
            _chSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        boolean bConnected = false;
                        if (MainActivity._Tunnel != null) {
                            // The list is enabled only when the tunnel reports the selected
                            // position as connected. With no tunnel it stays disabled.
                            bConnected = MainActivity._Tunnel.IsConnected(position);
                        }
                        // _ListView is only assigned further down in onCreate, so it can still be
                        // null here.
                        if (_ListView != null) {
                            _ListView.setEnabled(bConnected);
                        }
                        // The value is read even when the channel is not connected. The list stays
                        // disabled, but it is still redrawn.
                        RefresValue(position);
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    if (_ListView != null) {
                        _ListView.setEnabled(false);
                    }
                }
            });

            String[] value_out = this.getResources().getStringArray(R.array.device_video_out);
            // Only the first two entries are used, so the list has rows 0 and 1, and those are the
            // only indexes a click can send. An array with fewer than two entries throws here, and
            // the outer catch then leaves the list unset.
            String[] formatArray = {value_out[0],value_out[1]};
            ArrayList<String> item_list = new ArrayList<>();
            for (String item : formatArray) {
                item_list.add(item);
            }

            ValueAdapter adapter = new ValueAdapter(this, R.layout.view_list_item, item_list);
            _ListView = findViewById(R.id.environmentListView);
            _ListView.setAdapter(adapter);
            _ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        // Reset before each attempt, so only this request's reply can count as
                        // success.
                        _SetRespValue = -1;
                        Tools.Log_2.Print(2, Tools.GetFunctionName(new Object().getClass()) + " : " + position);

                        Tools.ShowWaitingDialog(SetEnvironmentAcvitity.this, "", getString(R.string.set_loading));
                        // The channel is captured when the row is clicked, so a later spinner
                        // change does not alter this request.
                        final int ch = _chSpinner.getSelectedItemPosition();

                        Tools.SafeThread thread = new Tools.SafeThread(SetEnvironmentAcvitity.this, new Object() {
                        }.getClass().getName()) {
                            @Override
                            public void Processor() {
                                // With no tunnel nothing is sent, and _SetRespValue stays -1, so
                                // the fail toast shows.
                                if (MainActivity._Tunnel == null) {
                                    return;
                                }
                                // The first argument is the channel selected in the spinner, whose
                                // value the list shows, and the clicked row index goes as a byte.
                                byte[] data = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraFreqReq.parseContent(ch, (byte) position);
                                byte[] resultData = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2060, data, 3000);
                                new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraFreqResp(resultData);

                                // The response object is discarded, and the result is read from
                                // the class's static field for PostProcessorUI to check.
                                _SetRespValue = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraFreqResp.result;
                            }

                            @Override
                            public void PostProcessorUI() {
                                Tools.CloseWaitingDialog();
                                if (_SetRespValue == 0) {
                                    _SetRespValue = -1;
                                    Toast.makeText(SetEnvironmentAcvitity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(SetEnvironmentAcvitity.this, getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
                                }
                                // The screen closes after every attempt, whether it succeeded or
                                // failed, once the toast is shown.
                                SetEnvironmentAcvitity.this.finish();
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
            super.onResume();

            // Reloads the value for whichever channel the spinner holds, which is position 0 when
            // the screen first opens.
            RefresValue(_chSpinner.getSelectedItemPosition());
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    private void RefresValue(final int _ch) {
        try {
            Tools.ShowWaitingDialog(SetEnvironmentAcvitity.this, "", getString(R.string.loading));

            Tools.SafeThread thread = new Tools.SafeThread(SetEnvironmentAcvitity.this, new Object().getClass().getName()) {
                @Override
                public void Processor() {
                    // Cleared first, so a negative channel or a null tunnel leaves -1, which
                    // ValueAdapter then draws as row 0.
                    _CurrentValue = -1;
                    if (_ch >= 0 && MainActivity._Tunnel != null) {
                        byte[] data = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraFreqReq.parseContent(_ch);
                        byte[] resultData = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2058, data, 3000);
                        new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraFreqResp(resultData);

                        _CurrentValue = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraFreqResp.status;
                    }
                    // The waiting dialog is closed here in Processor, whether or not a read took
                    // place.
                    Tools.CloseWaitingDialog();
                }

                @Override
                public void PostProcessorUI() {
                    // Notifying the adapter makes the list call getView again, so the black row
                    // follows the new _CurrentValue.
                    if (_ListView != null) {
                        _ListView = findViewById(R.id.environmentListView);
                        ((ValueAdapter) _ListView.getAdapter()).notifyDataSetChanged();
                    }
                }
            };
            thread.start();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
    }

    /**
     * Builds each row from its label and marks as current the row whose index equals
     * _CurrentValue.
     */
    private class ValueAdapter extends ArrayAdapter<String> {
        public ValueAdapter(Context context, int resource, ArrayList<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                String curr_value = getItem(position);

                // A fresh row view is inflated on every call.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item, parent, false);
                TextView textView = view.findViewById(R.id.text1);

                // A missing read (-1) becomes 0 here, and the shared field is written, so row 0
                // shows as current. With _CurrentValue 1, row 1 is black and row 0 grey. A value
                // of 2 or more leaves both rows grey.
                if (_CurrentValue < 0) {
                    _CurrentValue = 0;
                }
                textView.setText(curr_value);
                textView.setTextColor((position == _CurrentValue ? Color.BLACK : Color.LTGRAY));

                return view;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
            // Reached only when building the row threw an exception.
            return null;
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

}
