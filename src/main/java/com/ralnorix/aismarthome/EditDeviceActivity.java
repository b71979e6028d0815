/*
 * Edits the nickname and viewing password of one stored device, chosen by the static UID that the
 * caller sets before starting the page. onCreate looks the device up in DatabaseManager, resolves
 * its MetaClient and tunnel through CameraSet, fills the fields and wires the buttons. OK, Cancel,
 * Back and Remove all end in ExitThisPage, which saves only for OK. The nickname is always taken,
 * while a changed password is applied only when a tunnel exists, and that tunnel is then stopped.
 * Saving and removing both ask DeviceListActivity to refresh.
 */
package com.ralnorix.aismarthome;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mars.cloud.MetaClient;
import com.mars.cloud.P2PTunnel;
import com.mars.cloud.Tools;
import com.mars.partial.CameraSet;
import com.mars.partial.DatabaseManager;
import com.mars.partial.DeviceInfo;

public class EditDeviceActivity extends Activity {
    /**
     * Set by the caller before startActivity and read once in onCreate, so a later change does not
     * affect a page already open.
     */
    public static String UID = "";
    private Button btnOK,btnRemove,btnRecordingSchedule,btnCancel,btnRecordingSetting;
    private EditText edtSecurityCode, edtNickName, edtUID;
    /**
     * Both stay null when the device is not found or has no MetaClient.
     */
    private MetaClient.Client _Client = null;
    private P2PTunnel _Tunnel = null;
    private DeviceInfo _Device = null;
    private LinearLayout linschedule = null;
    /**
     * Password used when the field is left as the placeholder or empty; it starts empty, so the
     * stored password is kept.
     */
    private String newPassword = "";
    /**
     * Request codes for pages started for a result; onActivityResult only passes results on to
     * super.
     */
    private static final int REQUEST_CODE_ADVANCED = 0;
    private static final int REQUEST_CODE_RECORDING_SCHEDULE_SHOW = 1;
    private static final int REQUEST_CODE_RECORDING_SETTING = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

       try{
           super.onCreate(savedInstanceState);
           setTitle(getText(R.string.dialog_EditCamera));
           setContentView(R.layout.edit_device);
           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
           // A null result leaves _Device null; InitClient and the field filling below both check
           // for that.
           _Device = DatabaseManager.Get(UID, 0);
           InitClient();
           edtUID = findViewById(R.id.edtUID);
           edtSecurityCode = findViewById(R.id.edtSecurityCode);
           edtNickName = findViewById(R.id.edtNickName);
           btnOK = findViewById(R.id.btnOK);
           btnRemove = findViewById(R.id.btnRemove);
           btnRecordingSchedule = findViewById(R.id.btnRecordingSchedule);
           btnRecordingSetting = findViewById(R.id.btnRecordingSetting);

           edtSecurityCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
               @Override
               public void onFocusChange(View v, boolean hasFocus) {
                   if (hasFocus) {
                       try {
                           // Focusing the field clears the placeholder so a new code can be typed.
                           // Leaving the field untouched or empty keeps the password unchanged.
                           edtSecurityCode.setText("");
                       } catch (Exception ex) {
                           Tools.ExceptionMsgPrintOut(ex, new Object() {
                           }.getClass());
                       }

                   }
               }
           });
           btnCancel = findViewById(R.id.btnCancel);
           linschedule = findViewById(R.id.linRecordingSchedule);
           // The tunnel found by InitClient decides the schedule row's visibility at this point.
           if (_Tunnel != null) {
               linschedule.setVisibility(View.VISIBLE);
           } else {
               linschedule.setVisibility(View.GONE);
           }
           edtUID.setText(UID);
           // The UID keys the stored device, so it is shown read-only.
           edtUID.setEnabled(false);
           if (_Device != null) {
               // Placeholder meaning "password unchanged"
               edtSecurityCode.setText("&&&&&&");

               edtNickName.setText(_Device.NickName);
           }
           btnOK.setOnClickListener(btnOKOnClickListener);
           btnRemove.setOnClickListener(btnRemoveOnClickListener);
           btnCancel.setOnClickListener(btnCancelOnClickListener);
           btnRecordingSchedule.setOnClickListener(btnRecordingScheduleOnClickListener);
           btnRecordingSetting.setOnClickListener(btnRecordingSettingOnClickListener);
           // Hides the schedule row again after the listeners are set, whatever the tunnel check
           // above chose.
           linschedule.setVisibility(View.GONE);
           // Keeps the soft keyboard hidden when the window opens, even though a field could take
           // focus.
           getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
       }
       catch (Exception ex)
       {

       }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first runs ExitThisPage(false), which finishes without saving, and the default
        // handling still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ExitThisPage(false);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private void InitClient() {
        try {
            // Without a device there is nothing to look up, and _Client and _Tunnel stay null.
            if (_Device == null)
                return;
            _Client = CameraSet.GetMetaClient(_Device.UID);
            if (_Client != null) {
                // The tunnel is looked up only when a client exists for the UID.
                _Tunnel = CameraSet.GetTunnel(_Client);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
          super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    private View.OnClickListener btnRecordingSettingOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Bundle iSend = new Bundle();
                // RecordingSetting gets the device's UID and channel under the keys dev_uid and
                // camera_channel.
                iSend.putString("dev_uid", _Device.UID);
                iSend.putInt("camera_channel", _Device.ChannelIndex);
                Intent intent = new Intent();
                intent.setClass(EditDeviceActivity.this, RecordingSetting.class);
                intent.putExtras(iSend);
                startActivityForResult(intent, REQUEST_CODE_RECORDING_SETTING);

            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }
    };

    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ExitThisPage(true);
        }
    };

    private View.OnClickListener btnRemoveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Removes first and then refreshes the list. If the list page is paused, its _this is
            // null, so that refresh does nothing and the list rebuilds in its own onResume.
            MainActivity.RemoveDevice(_Device);
            DeviceListActivity.RefreshDeviceStatus();
            ExitThisPage(false);
        }
    };

    private View.OnClickListener btnRecordingScheduleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
              Bundle iSend = new Bundle();
                iSend.putString("dev_uid", _Device.UID);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }
    };

    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ExitThisPage(false);
        }
    };

    /**
     * With IsOK false this only finishes. With true, the placeholder or an empty field resolves to
     * newPassword if set, otherwise to the stored password, so untouched input leaves the password
     * as it was.
     */
    private void ExitThisPage(boolean IsOK) {
        if (IsOK) {
            try {
                // Take a stored password "abc": with the field left as "&&&&&&" and newPassword
                // empty, sc becomes "abc" and nothing changes, while typing "xyz" gives sc =
                // "xyz", which differs.
                String sc = edtSecurityCode.getText().toString();
                if (sc.equals("&&&&&&") || sc.isEmpty()) {
                    if (!newPassword.isEmpty()) {
                        sc = newPassword;
                    } else {
                        sc = _Device.View_Password;
                    }
                }
                // The nickname is saved on OK whatever happens to the password.
                _Device.NickName = edtNickName.getText().toString();
                if (!_Device.View_Password.equals(sc)) {
                    P2PTunnel tunnel = CameraSet.GetTunnel(_Device.UID);
                    // Without a tunnel for this UID the typed password is dropped and
                    // View_Password keeps its old value.
                    if (tunnel != null) {
                        Tools.Log_2.Print(3, _Device.UID + " Modify Passsword");
                        _Device.View_Password = sc;
                        // Restart the tunnel so it reconnects with the new password
                        tunnel.Stop();
                    }
                }
                // Runs after the edits whether or not the password changed, and has no effect
                // while the list page is paused.
                DeviceListActivity.RefreshDeviceStatus();
                MainActivity.UpdateDevice(_Device);
                Toast.makeText(this, getText(R.string.tips_edit_camera_ok).toString(), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }
        // Reached on every path, including after an exception in the save steps, so the page
        // always closes.
        finish();
    }
}
