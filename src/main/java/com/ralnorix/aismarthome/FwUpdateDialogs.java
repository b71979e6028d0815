/*
 * Drives a firmware upgrade through a modal dialog shown over the given context. The constructor
 * builds and shows the dialog; its OK button sends an upgrade request over MainActivity._Tunnel,
 * and Cancel just dismisses it. setFwUpdateProgress then registers for status reports from the
 * tunnel, updating a progress bar and percentage text on the UI thread and dismissing the dialog
 * two seconds after either status field reports 0xEF. When a report carries the finish code 0x02,
 * it asks the device to reboot and runs startProcess, a ten-second countdown that closes the
 * dialog. Device type, model and the countdown counter are static, so every instance shares them.
 */
package com.ralnorix.aismarthome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mars.cloud.AbstractObject;
import com.mars.cloud.Tools;

import org.json.JSONObject;

public class FwUpdateDialogs extends Activity {

    /**
     * Used for string resources; every view lives inside mDialog rather than in this activity's
     * own layout.
     */
    private Context _context;

    private Dialog mDialog;
    private Button btnCancel, btnOK;
    private TextView textTitle, textMessage1, textMessage2;
    private SeekBar seekBar;
    /**
     * Static, so shared by all instances. setFwUpdateProgress sets it for each update and the
     * finish code clears it, so the reboot step below runs once per update.
     */
    private static boolean _updateFlag = true;
    /**
     * Static, so constructing a second dialog overwrites the device type and model that an earlier
     * dialog's OK button will send.
     */
    private static int _count, _fwDevice, _modelType;

    public FwUpdateDialogs(Context _activity, int fwDeviceType, int modelType) {
        try {
            Tools.Log_2.Print(2, "FwUpdateDialogs Start!");
            this.mDialog = new Dialog(_activity);
            this.mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.mDialog.setContentView(R.layout.activity_fw_update_dialogs);
            // Touches outside do not close the dialog; in code it is dismissed by Cancel, by a
            // 0xEF status and at the end of the countdown.
            this.mDialog.setCanceledOnTouchOutside(false);

            this.btnCancel = this.mDialog.findViewById(R.id.btnCancel);
            this.btnOK = this.mDialog.findViewById(R.id.btnOK);

            this.textTitle = this.mDialog.findViewById(R.id.textTitle);
            this.textMessage1 = this.mDialog.findViewById(R.id.textMessage1);
            this.textMessage2 = this.mDialog.findViewById(R.id.textMessage2);
            this.seekBar = this.mDialog.findViewById(R.id.seekBar);

            _context = _activity;
            _fwDevice = fwDeviceType;
            _modelType = modelType;


            // Resets the message texts and hides the seek bar before the dialog is shown.
            setDisplayModel(_modelType);

            /***** btnCancel clicked *****/
            this.btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Dismissing just hides the dialog; no cancel request is sent to the device.
                    mDialog.dismiss();
                }
            });

            /***** btnOK clicked *****/
            this.btnOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // request the firmware upgrade from the device
                    int msgType = 0x846;
                    // The request is built at click time from the static model and device values,
                    // so it uses whatever the most recently constructed dialog stored.
                    byte[] req = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetFWUpgrageReq.parseContent(_modelType, _fwDevice);
                    // Sends on channel 0 from a worker thread and waits up to 3000 ms there. The
                    // parsed response is created, but its result is not examined here.
                    new Thread() {
                        public void run() {
                            try {
                                byte[] resp = MainActivity._Tunnel.SendCommandAndWaitResp(0, msgType, req, 3000);
                                new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetFWUpgrageResp(resp);
                            } catch (Exception ex) {
                                Tools.ExceptionMsgPrintOut(ex, new Object() {
                                }.getClass());
                            }
                        }
                    }.start();
                }
            });

            //------------------ Dialog Show ------------------//
            this.mDialog.show();
            //-------------------------------------------------//
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    public void setDisplayModel(int Model) {
        try {
            // Also overwrites the static model that the OK button reads when it builds its
            // request.
            _modelType = Model;

            // Set textView initial value.
            this.textMessage1.setText(_context.getResources().getString(R.string.fwupdate_upgrade_message));
            this.textMessage2.setText("");
            this.seekBar.setVisibility(View.INVISIBLE);

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }


    public void setFwUpdateProgress() {
        // Re-arms the one-time reboot step for this update before any report with the finish code
        // can arrive.
        _updateFlag = true;
        new Thread() {
            public void run() {

                // Runs from its own thread; reports reach OnResults through the callback, with
                // status byte 1 and 30000 passed as the final argument.
                MainActivity._Tunnel.setFwUpdateStatus((byte) 1,
                        new AbstractObject.IFwUpdateCallback() {
                            @Override
                            protected void OnResults(JSONObject jMessage) {
                                try {

                                    // getInt throws if a key is missing or not numeric, so a
                                    // report lacking any of these seven keys is logged and skipped
                                    // without touching the UI, even for the values that are read
                                    // and then discarded.
                                    jMessage.getInt("ServerDownload");
                                    final int DownloadSchedule = jMessage.getInt("DownloadSchedule");
                                    final int MD5Check = jMessage.getInt("MD5Check");
                                    jMessage.getInt("UpdateTx");
                                    jMessage.getInt("UpdateCam_Number");
                                    final int UpdateTxStatus = jMessage.getInt("UpdateTxStatus");
                                    final int RxTxUpdateFinish = jMessage.getInt("RxTxUpdateFinish");

                                    // The values are copied into final locals so the posted
                                    // Runnable can read them while it updates the views.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {

                                                // -------------------- Check result -------------------//
                                                if (RxTxUpdateFinish != 0x02) {
                                                    // DownloadSchedule is shown as is: for example, 42
                                                    // sets the bar to 42 and the text to "42%"; the
                                                    // bar's maximum is not changed here.
                                                    seekBar.setProgress(DownloadSchedule);
                                                    textMessage2.setText(String.valueOf(DownloadSchedule) + "%");

                                                    if (MD5Check == 0x00) {
                                                        // Nothing
                                                    } else if (MD5Check == 0x01) {
                                                        // Nothing
                                                    } else if (MD5Check == 0x02) {
                                                        // MD5 Check OK
                                                    } else if (MD5Check == 0xEF) {
                                                        // A 0xEF code posts a dismissal 2000 ms later; every
                                                        // other MD5Check value changes nothing.
                                                        seekBar.postDelayed(new Runnable() {
                                                            public void run() {
                                                                mDialog.dismiss();
                                                            }
                                                        }, 2000);
                                                    }

                                                    if (UpdateTxStatus == 0x00) {
                                                        // Nothing
                                                    } else if (UpdateTxStatus == 0x01) {
                                                        // Nothing
                                                    } else if (UpdateTxStatus == 0x02) {
                                                        // Tx Update Success
                                                    } else if (UpdateTxStatus == 0xEF) {
                                                        // Same rule for UpdateTxStatus; if both fields
                                                        // report 0xEF in one report, two delayed dismissals
                                                        // are queued.
                                                        seekBar.postDelayed(new Runnable() {
                                                            public void run() {
                                                                mDialog.dismiss();
                                                            }
                                                        }, 2000);
                                                    }
                                                }

                                                // On the finish code this runs once: on a worker
                                                // thread it clears the bar, asks for a reboot with a
                                                // 3000 ms wait, then starts a 10 s countdown.
                                                if (RxTxUpdateFinish == 0x02) {
                                                    if (_updateFlag) {

                                                        // Cleared on the UI thread before the worker starts,
                                                        // so later finish reports for the same update skip
                                                        // this block.
                                                        _updateFlag = false;
                                                        new Thread() {
                                                            public void run() {
                                                                try {
                                                                    Thread.sleep(1000);
                                                                    runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                            seekBar.setProgress(0);
                                                                        }
                                                                    });
                                                                    // Blocks this worker for up to 3000 ms; if the call
                                                                    // throws, the catch below runs and the countdown
                                                                    // never starts.
                                                                    MainActivity._Tunnel.GetFwUpdateReboot(3000);
                                                                    startProcess(10);
                                                                } catch (Exception ex) {
                                                                    Tools.ExceptionMsgPrintOut(ex, new Object() {
                                                                    }.getClass());
                                                                }
                                                            }
                                                        }.start();
                                                    }
                                                }
                                                // -----------------------------------------------------//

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
                        }, 30000);
            }
        }.start();
    }

    /**
     * Counts up about once per second during the reboot wait, then closes the dialog. With
     * _maxTime 10, the bar's maximum becomes 10, and the loop stops once the UI-side count has
     * reached 9, after which the dialog is dismissed.
     */
    private void startProcess(int _maxTime) {
        new Thread() {
            public void run() {
                try {
                    // Initial
                    _count = 0;
                    // _count was just reset to zero, so the bar and the seconds text restart from
                    // the beginning on each call.
                    seekBar.setMax(_maxTime);

                    //--------------- Start and wait -------------------//
                    while (_count < (_maxTime - 1)) {
                        // The worker only sleeps and posts; the increment runs on the UI thread,
                        // and the loop condition reads the value it leaves there.
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                _count = _count + 1;
                                seekBar.setProgress(_count);
                                textMessage2.setText(String.valueOf(_count) + "s");
                            }
                        });
                    }
                    //--------------------------------------------------//

                    mDialog.dismiss();
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {
                    }.getClass());
                }
            }
        }.start();
    }
}
