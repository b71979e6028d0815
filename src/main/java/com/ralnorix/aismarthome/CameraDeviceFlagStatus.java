/*
 * Shows a modal progress dialog, then starts a background polling thread that runs while a shared
 * running flag stays true. The thread stops on a timeout, or in the multi-device variant when a
 * device counter reaches the expected count. The dialog must be built first, because the thread's
 * timeout branch writes into its button and text views through Tools.runOnUiThreadSafe. On timeout
 * the button, whose click dismisses the dialog, becomes visible and the message changes to the
 * timeout string.
 */
package com.ralnorix.aismarthome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mars.cloud.Tools;

public class CameraDeviceFlagStatus extends Activity {

    private static final String TAG="CameraDeviceFlagStatus";
    /**
     * Loop guard for the polling thread; each show method sets it true before starting, and the
     * thread clears it on timeout or, in the multi-device loop, on a full count.
     */
    private boolean deviceFlag = true;

    private Button messageButton;
    private TextView messageText;

    private Dialog mDialog;
    /**
     * Held so the thread's own timeout branch can interrupt it.
     */
    private Thread _thread=null;
    private Context mContext;
    private Handler handler;

    /**
     * Static, so it counts constructor calls across all instances for the life of the process.
     */
    private static int alivecount = 0;
    /**
     * Static and shared by every instance; the multi-device loop resets it to zero at the start of
     * each pass and compares it with the device array length.
     */
    private static int deviceByteCount = 0;

    /**
     * handler may be null, as the one-argument constructor passes.
     */
    public CameraDeviceFlagStatus(Context _mContext, Handler _handler) {
        mContext = _mContext;
        handler = _handler;
        alivecount += 1;
    }

    public CameraDeviceFlagStatus(Context _mContext) {
        this(_mContext, null);
    }

    //single device
    public void showDialogProcess(int _deviceByte, int FlagTime) {
        // The dialog is opened on the caller's thread before the worker starts, because the
        // worker's timeout branch touches its views; the worker checks elapsed time every 10 ms
        // and acts once 5000 ms have passed.
        try{

            showRoundProcessDialog(mContext, R.layout.loading_process_dialog);
            deviceFlag = true;

            _thread = new Thread(){
                @Override
                public void run() {
                    long startTime = System.currentTimeMillis();
                    while(deviceFlag){
                        try{
                            if(System.currentTimeMillis() - startTime >= 5000){

                                Tools.runOnUiThreadSafe(CameraDeviceFlagStatus.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        messageButton.setVisibility(View.VISIBLE);
                                        messageText.setText(mContext.getResources().getString(R.string.message_timeout_dialog));
                                    }
                                });

                                deviceFlag = false;
                                // Interrupting its own thread sets the interrupt status, so the
                                // Thread.sleep(10) below throws InterruptedException at once; it
                                // is logged, and the loop then exits because deviceFlag is already
                                // false.
                                _thread.interrupt();
                            }

                            Thread.sleep(10);
                        }catch(InterruptedException e) {
                            Log.d(TAG, e.toString());
                        }catch (Exception e) {
                            Log.d(TAG, e.toString());
                        }
                    }
                }
            };
            _thread.start();
        }catch (Exception e){
            Log.d(TAG, e.toString());
        }
    }

    //multi device
    void showDialogProcessAll(final int[] _deviceByte, int FlagTime[]) {
        // Same dialog, but the loop wakes every 2000 ms and times out after 15000 ms, seen at the
        // first pass at or past that mark, e.g. about 16000 ms when passes start at 0, 2000, ...,
        // 14000.
        try{
            // FlagTime.length is read before the dialog opens, so a null FlagTime is caught by the
            // outer catch and nothing is shown.
            final int nSize = FlagTime.length;
            Log.d(TAG, "-------------------start--------------------------");
            showRoundProcessDialog(mContext, R.layout.loading_process_dialog);
            deviceFlag = true;

            _thread = new Thread(){
                @Override
                public void run() {

                    long startTime = System.currentTimeMillis();
                    while(deviceFlag){
                        deviceByteCount = 0;
                        try{
                            if(System.currentTimeMillis() - startTime >= 15000){
                                Tools.runOnUiThreadSafe(CameraDeviceFlagStatus.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        messageButton.setVisibility(View.VISIBLE);
                                        messageText.setText(mContext.getResources().getString(R.string.message_timeout_dialog));
                                    }
                                });

                                deviceFlag = false;
                                _thread.interrupt();
                            }

                            for (int i = 0; i < _deviceByte.length; i++ ) {
                            }

                            // Closes the dialog and stops the loop only when the counter equals
                            // the array length; both branches log the two counts.
                            if(deviceByteCount == _deviceByte.length) {
                                closeProcessDialog();
                                deviceFlag = false;
                                Log.d(TAG, "DeviceLength:" + _deviceByte.length + "\tDeviceCout:" + deviceByteCount);
                            } else {
                                Log.d(TAG, "DeviceLength:" + _deviceByte.length + "\tDeviceCout:" + deviceByteCount);
                            }

                            // After a timeout in this pass the pending interrupt makes this sleep
                            // throw at once, so the loop ends without another 2000 ms wait.
                            Thread.sleep(2000);

                        }catch(InterruptedException e) {
                            Log.d(TAG, e.toString());
                        }catch (Exception e) {
                            Log.d(TAG, e.toString());
                        }
                    }
                }
            };
            _thread.start();
        }catch (Exception e){
            Log.d(TAG, e.toString());
        }
    }

    /**
     * The layout must contain messageButton and messageText; if either lookup fails, the exception
     * is logged and the dialog is left created but not shown.
     */
    private void showRoundProcessDialog(Context mContext , int layout) {
        try{

            mDialog = new Dialog(mContext);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(layout);

            messageButton = mDialog.findViewById(R.id.messageButton);
            messageText = mDialog.findViewById(R.id.messageText);
            messageButton.setVisibility(View.GONE);
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    closeProcessDialog();
                }
            });
            mDialog.show();

        }catch (Exception e){
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Requires that showRoundProcessDialog has already assigned mDialog; otherwise this throws
     * NullPointerException.
     */
    private void closeProcessDialog(){
        mDialog.dismiss();
    }
}
