/*
 * Shows one switch for a device night-light setting and keeps it in step with the device over
 * MainActivity._Tunnel. Each onResume reads the state with command 2124 in a Tools.SafeThread,
 * stores it in _CurrDaylight and then sets the switch from it. When the user moves the switch to a
 * value that differs from _CurrDaylight, the listener stores the new value and sends it with
 * command 2126 on a plain Thread. _CurrDaylight is the shared state that tells a user toggle apart
 * from the refresh's own setChecked.
 */
package com.ralnorix.aismarthome;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;

public class SetDaylightAcvitity extends AppCompatActivity {

    /**
     * Last known on/off state, written by the refresh and by each user toggle. A toggle writes it
     * before the send, so it keeps the new value whatever the device answers.
     */
    private boolean _CurrDaylight = false;
    private Switch switchButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_set_daylight);

            Toolbar toolbar = findViewById(R.id.daylightToolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.NightlightSetting));
            actionBar.setDisplayHomeAsUpEnabled(true);

            switchButton = findViewById(R.id.daylightswitch);
            switchButton.setText(getString(R.string.NightlightSetting));
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        // The refresh showing the device's own state sends nothing.
                        if (isChecked == _CurrDaylight) return;
                        _CurrDaylight = isChecked;
                        final boolean bChecked = isChecked;
                        Tools.ShowWaitingDialog(SetDaylightAcvitity.this, "", getString(R.string.camera_settings));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The payload carries 1 for on and 0 for off. The reply is not
                                // read, and the waiting dialog closes once the call returns.
                                byte[] data = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetNightlightstatusReq.parseContent((bChecked ? 1 : 0));
                                MainActivity._Tunnel.SendCommandAndWaitResp(0, 2126, data, 3000);
                                Tools.CloseWaitingDialog();
                            }
                        }).start();
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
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

            // Reads the device again each time the activity comes to the front, so the switch
            // shows the current state.
            RefresValue(0);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    private void RefresValue(final int ch) {
        try {
            Tools.ShowWaitingDialog(SetDaylightAcvitity.this, "", getString(R.string.loading));

            Tools.SafeThread thread = new Tools.SafeThread(SetDaylightAcvitity.this, new Object().getClass().getName()) {
                @Override
                public void Processor() {
                    // The request payload is one zero byte, and the reply goes to the response
                    // class below.
                    byte[] resultData = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2124, new byte[]{0}, 3000);
                    new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetNightlightStatusResp(resultData);

                    // The new response object is discarded, and the value is read from the class's
                    // static status field. Any status above 0 counts as on, so 1 checks the switch
                    // and 0 clears it.
                    _CurrDaylight = (CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetNightlightStatusResp.status > 0 ? true : false);
                    Tools.CloseWaitingDialog();
                }

                @Override
                public void PostProcessorUI() {
                    // Uses the value Processor left in the field. If it differs from the switch,
                    // the listener fires but returns early, because the two already match.
                    switchButton.setChecked(_CurrDaylight);
                }
            };
            thread.start();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            // The toolbar's up arrow closes this screen, and the item is still passed to super
            // afterwards.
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
