/*
 * Shows the sensors held in MainActivity's shared _SensorInfo JSON array as a list, and lets the
 * user pair, remove and rename them through buttons that switch the static _EditMode. RefreshUI is
 * the central redraw: it finds views in the layout of the last resumed instance (_this), shows the
 * buttons that fit the mode, and tells the adapter to rebind rows, whose look also depends on
 * _EditMode. Hub commands are JSON sent through SendSensorCMD over the shared _Tunnel on
 * SafeThread workers; each worker's PostProcessorUI reloads sensor or room data as needed, returns
 * to normal mode, redraws and closes the waiting dialog. When _SelectedScene is set, rows show an
 * alarm switch whose state is read from and written back to that scene's "sensors" array. onResume
 * must run first, because RefreshUI does nothing until _this is set.
 */
package com.ralnorix.aismarthome;

import static com.mars.cloud.Tools.CloseWaitingDialog;
import static com.mars.cloud.Tools.ExceptionMsgPrintOut;
import static com.mars.cloud.Tools.HideSoftKeyboard;
import static com.mars.cloud.Tools.ShowWaitingDialog;
import static com.mars.cloud.Tools.runOnUiThreadSafe;
import static com.ralnorix.aismarthome.MainActivity._SensorInfo;
import static com.ralnorix.aismarthome.MainActivity._Tunnel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mars.cloud.Tools;
import com.mars.cloud.Tools.SafeThread;
import com.mars.partial.DeviceInfo;
import com.mars.partial.SensorTools.SensorInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class SensorFragment extends Fragment {
        private static final String GTAG = "SENSOR";

        private static final String TAG = "AllSensorActivity";
        /**
         * Static handle to the last resumed fragment. Static code such as RefreshUI and
         * onBackPressed, and the listeners, reach views through it. It is null until the first
         * onResume, and onPause does not clear it.
         */
        private static SensorFragment _this = null;
        /**
         * Created on the first onResume and kept afterwards. It reads the static _SensorInfo
         * directly, so a call to notifyDataSetChanged is enough to show changes to that array.
         */
        private static AllSensorAdapter _AdapterAllSensor = null;


        /**
         * These values are stored in _EditMode. RefreshUI has cases only for the four sensor
         * modes, so for any other value the buttons keep their previous visibility.
         */
        public static final int MODE_NORMSENSOR    = 0;
        public static final int MODE_EDITSENSOR    = 1;
        public static final int MODE_ADDSENSOR     = 2;
        public static final int MODE_REMOVESENSOR  = 3;

        public static final int MODE_NORMALSCENE   = 4;
        public static final int MODE_EDITSCENE     = 5;
        public static final int MODE_ADDTOSCENE    = 6;


        /**
         * Shared by every instance. It is reset to MODE_NORMSENSOR on each onResume and after each
         * worker finishes. The adapter reads it to choose a row's layout, and the listeners read
         * it to decide whether to act.
         */
        public static int _EditMode = MODE_NORMSENSOR;
        /**
         * When non-null, RefreshUI hides all five buttons, rows show the alarm switch, and
         * UpdateSensor reads each sensor's scene-affect flag from this object's "sensors" array.
         * That array must exist, or getJSONArray throws and the row stops being drawn partway
         * through.
         */
        public static JSONObject _SelectedScene = null;

        /**
         * Inflates the list layout and keeps it in mView, which RefreshUI searches for every view.
         * Returns null if inflation throws.
         */
        @Override public View onCreateView (
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
        ) {
                try {
                        super.onCreate(savedInstanceState);

                        mView = inflater.inflate(R.layout.all_sensor_list, container, false);
                        return mView;
                } catch ( Exception e ) {
                        ExceptionMsgPrintOut(e, new Object() {}.getClass());
                } return null;
        }

        @Override public void onResume ( ) {
                try {
                        Tools.Log_2.Print(Log.VERBOSE, "SensorView onResume");

                        super.onResume();

                        // Must be set before RefreshUI, which returns at once while _this is null.
                        _this = this;

                        // Each return to this screen starts in normal mode, whatever mode was left
                        // before.
                        _EditMode = MODE_NORMSENSOR;


                        // The existing adapter is reused on later resumes, so only the first
                        // resume creates one.
                        _AdapterAllSensor = (_AdapterAllSensor == null) ? new AllSensorAdapter(getContext()) : _AdapterAllSensor;

                        // _SensorInfo is reloaded before the redraw, so the list is drawn from
                        // fresh data.
                        MainActivity.InitSensorInfo();
                        RefreshUI();

                }catch ( Exception e ) {
                        ExceptionMsgPrintOut(e, new Object() {}.getClass());
                }
        }

        @Override public void onPause ( ) {
                try {
                        super.onPause();

                        System.gc();

                } catch ( Exception e ) {
                        ExceptionMsgPrintOut(e, new Object() {}.getClass());
                }
        }

        /**
         * Root view from onCreateView. RefreshUI looks up the list and the buttons inside it on
         * every call.
         */
        private View      mView           = null;

        /**
         * RefreshUI fills these fields and attaches the button listeners, so none of the listeners
         * can fire before the first refresh.
         */
        private ListView  mListView       = null;
        private Button    mAddSensorBtn   = null;
        private Button    mRemoveSensorBtn= null;
        private Button    mEditSensorBtn  = null;
        private Button    mConfirmBtn     = null;
        private Button    mCacnelBtn      = null;



        /**
         * Static so that workers and listeners can redraw without an instance. It looks up the
         * views again and reattaches the same listener objects on every call, so repeating it
         * changes nothing but visibility and row content.
         */
        public static void RefreshUI ( ) {
                try {
                        Tools.Log_2.Print(Log.VERBOSE, "SensorView Try to RefreshUI");

                        if ( _this == null ) return ;

                        _this.mListView    = _this.mView.findViewById(R.id.sensorList);
                        _this.mAddSensorBtn= _this.mView.findViewById(R.id.btn_AddSensor);
                        _this.mRemoveSensorBtn= _this.mView.findViewById(R.id.btn_Remove);
                        _this.mEditSensorBtn= _this.mView.findViewById(R.id.btn_Edit);
                        _this.mConfirmBtn= _this.mView.findViewById(R.id.btn_Confirm);
                        _this.mCacnelBtn  = _this.mView.findViewById(R.id.btn_Cancel);

                        _this.mAddSensorBtn.setOnClickListener(_this.onAddClick);
                        _this.mRemoveSensorBtn.setOnClickListener(_this.onRemoveClick);
                        _this.mEditSensorBtn.setOnClickListener(_this.onEditClick);
                        _this.mConfirmBtn.setOnClickListener(_this.onConfirmClick);
                        _this.mCacnelBtn.setOnClickListener(_this.onCancelClick);

                        // The adapter is set only on a list that has none, so a refresh never
                        // replaces it.
                        if ( _this.mListView.getAdapter() == null ) {
                                _this.mListView.setAdapter(_AdapterAllSensor);
                        }



                        // Normal mode shows Add and Edit. Edit and add modes show only Confirm,
                        // and remove mode shows only Remove. Cancel is hidden in every case and is
                        // reached through onBackPressed calling performClick on it.
                        switch ( _EditMode ){
                        case MODE_NORMSENSOR    : _this.mAddSensorBtn.setVisibility(View.VISIBLE);
                                _this.mRemoveSensorBtn.setVisibility(View.GONE);
                                _this.mEditSensorBtn.setVisibility(View.VISIBLE);
                                _this.mConfirmBtn.setVisibility(View.GONE);
                                _this.mCacnelBtn.setVisibility(View.GONE);

                                break;
                        case MODE_EDITSENSOR    : _this.mAddSensorBtn.setVisibility(View.GONE);
                                _this.mRemoveSensorBtn.setVisibility(View.GONE);
                                _this.mEditSensorBtn.setVisibility(View.GONE);
                                _this.mConfirmBtn.setVisibility(View.VISIBLE);
                                _this.mCacnelBtn.setVisibility(View.GONE);

                                break;
                        case MODE_ADDSENSOR     : _this.mAddSensorBtn.setVisibility(View.GONE);
                                _this.mRemoveSensorBtn.setVisibility(View.GONE);
                                _this.mEditSensorBtn.setVisibility(View.GONE);
                                _this.mConfirmBtn.setVisibility(View.VISIBLE);
                                _this.mCacnelBtn.setVisibility(View.GONE);

                                break;
                        case MODE_REMOVESENSOR  : _this.mAddSensorBtn.setVisibility(View.GONE);
                                _this.mRemoveSensorBtn.setVisibility(View.VISIBLE);
                                _this.mEditSensorBtn.setVisibility(View.GONE);
                                _this.mConfirmBtn.setVisibility(View.GONE);
                                _this.mCacnelBtn.setVisibility(View.GONE);
                        }
                        // A selected scene overrides the mode table above and hides every button.
                        if ( _SelectedScene != null ) {
                                _this.mAddSensorBtn.setVisibility(View.GONE);
                                _this.mRemoveSensorBtn.setVisibility(View.GONE);
                                _this.mEditSensorBtn.setVisibility(View.GONE);
                                _this.mConfirmBtn.setVisibility(View.GONE);
                                _this.mCacnelBtn.setVisibility(View.GONE);
                        }

                        // Rebinds the rows. getView calls UpdateSensor, which reads _EditMode, so
                        // name editors and checkboxes follow the new mode.
                        _AdapterAllSensor.notifyDataSetChanged();


                        Tools.Log_2.Print(Log.VERBOSE, "SensorView RefreshUI");
                } catch ( Exception e ) {
                        ExceptionMsgPrintOut(e, new Object() {}.getClass());
                }
        }

        /**
         * Starts pairing only in normal mode and only when MainActivity._RoomInfo is loaded. Every
         * other mode, including the default branch, just breaks.
         */
        private OnClickListener onAddClick = new OnClickListener( ) {
                @Override public void onClick ( View view ) {
                        try {


                                if ( mListView == null ) return ;
                                if ( _AdapterAllSensor == null ) return ;

                                if ( _Tunnel == null ) return ;

                                if ( mListView == null ) return ;
                                if ( _AdapterAllSensor == null ) return ;
                                if ( _Tunnel == null ) return ;

                                switch ( _EditMode ) {
                                default :
                                case MODE_ADDSENSOR     :
                                case MODE_REMOVESENSOR  :
                                case MODE_EDITSCENE     :
                                case MODE_EDITSENSOR    : break ;
                                case MODE_NORMSENSOR    : if ( MainActivity._RoomInfo == null ) break ;
                                        try {
                                                // Add mode is set before the worker starts, which
                                                // hides Add and Edit. Pressing the Confirm button it
                                                // shows only returns to normal mode, and the pairing
                                                // worker keeps running until it resets the mode
                                                // itself.
                                                _EditMode = MODE_ADDSENSOR;
                                                RefreshUI();

                                                ShowWaitingDialog(_this.getActivity(), "", "Pairing ...");
                                                (new SafeThread(_this.getActivity()) {
                                                        // Read when the worker object is built on the UI
                                                        // thread, before Processor runs. Success is judged
                                                        // only by the count changing: with 3 sensors before,
                                                        // 4 after gives the success toast, while 3 after, or
                                                        // 0 after, gives the fail toast.
                                                        int _oldSensorCount = _SensorInfo.length();

                                                        @Override public void Processor() {
                                                                try {
                                                                        final JSONObject cmd = new JSONObject();
                                                                        cmd.put("cmd", "add_sensor");

                                                                        // Pairing waits up to 10 seconds, where delete and
                                                                        // rename wait 3. A null reply skips the reload, so
                                                                        // the count stays the same and the fail toast
                                                                        // follows.
                                                                        byte[] buf = SendSensorCMD(cmd, 10000);
                                                                        Tools.Log_2.Print(Log.VERBOSE, "Add Sensor : " + ((buf != null) ? new String(buf).trim() : "Fail"));

                                                                        if ( buf != null ) {
                                                                                // Waits one second after a reply before both lists
                                                                                // are reloaded from the hub.
                                                                                Thread.sleep(1000);

                                                                                MainActivity.InitSensorInfo();
                                                                                MainActivity.InitRoomInfo();
                                                                        }
                                                                } catch ( Exception e ) {
                                                                        ExceptionMsgPrintOut(e, new Object() {}.getClass());
                                                                }
                                                        } @Override public void PostProcessorUI() {
                                                                if ( (_SensorInfo.length() > 0) && (_SensorInfo.length() != _oldSensorCount) )
                                                                        Toast.makeText(_this.getActivity(), "Pairing sensor success", Toast.LENGTH_LONG).show();
                                                                else    Toast.makeText(_this.getActivity(), "Pairing sensor fail", Toast.LENGTH_LONG).show();

                                                                // Mode and buttons go back to normal before the
                                                                // waiting dialog closes.
                                                                _EditMode = MODE_NORMSENSOR;
                                                                RefreshUI();

                                                                CloseWaitingDialog();
                                                        }
                                                }).start();
                                        } catch ( Exception e ) {
                                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                                        } break;
                                }

                        }catch ( Exception e ) {
                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                        }
                }
        } ;
        /**
         * Reachable only in remove mode, the only mode that shows this button. It walks the list's
         * child views, which are just the rows on screen, and sends del_sensor for each row whose
         * checkbox is ticked.
         */
        private OnClickListener onRemoveClick = new OnClickListener( ) {
                @Override public void onClick ( View view ) {
                        try {
                                if ( mListView == null ) return ;
                                if ( _AdapterAllSensor == null ) return ;
                                if ( _Tunnel == null ) return ;

                                HideSoftKeyboard(_this.mEditSensorBtn);

                                ShowWaitingDialog(_this.getActivity(), "", "Update ...");
                                (new SafeThread(_this.getActivity()) {
                                        // Set by any one answered delete. For example, three
                                        // ticked rows with one reply count as success, which
                                        // reloads the data and shows the toast. No replies only
                                        // closes the dialog.
                                        boolean _isSuccess = false;

                                        @Override public void Processor() {
                                                for ( int i = 0; i < mListView.getChildCount(); i ++ ) {
                                                        try {
                                                                View item = mListView.getChildAt(i);
                                                                if ( item == null      ) continue ;
                                                                if ( item.getTag() == null ) continue ;

                                                                AllSensorAdapter.ViewHolder holder = (AllSensorAdapter.ViewHolder) item.getTag();

                                                                if ( holder.cbSensor.isChecked() == false ) continue ;


                                                                // Delete Sensor
                                                                JSONObject cmd = new JSONObject();
                                                                cmd.put("cmd", "del_sensor");
                                                                // The id is sent as a string, or as "" when the
                                                                // sensor has none.
                                                                cmd.put("id", holder.Sensor.optString("id",""));

                                                                byte[] rtn = SendSensorCMD(cmd, 3000);
                                                                Tools.Log_2.Print(Log.VERBOSE, "Remove Sensor : " + ((rtn != null) ? new String(rtn).trim() : "Fail"));

                                                                if ( rtn != null ) _isSuccess = true;
                                                        } catch ( Exception e ) {
                                                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                                                        }
                                                }
                                        } @Override public void PostProcessorUI() {
                                                // Room and sensor data are reloaded only when at
                                                // least one delete was answered. Both outcomes
                                                // return to normal mode afterwards.
                                                if ( _isSuccess ) {
                                                        MainActivity.InitRoomInfo();
                                                        MainActivity.InitSensorInfo();
                                                        CloseWaitingDialog();

                                                        Toast.makeText(_this.getActivity(), "Remove Sensor Success", Toast.LENGTH_LONG).show();
                                                }
                                                else    CloseWaitingDialog();

                                                _EditMode = MODE_NORMSENSOR;
                                                RefreshUI();
                                        }
                                }).start();
                        } catch ( Exception e ) {
                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                        }
                }
        } ;
        /**
         * Switches to edit mode. RefreshUI then shows only Confirm, and the rebound rows swap
         * their name text for an editor because UpdateSensor treats MODE_EDITSENSOR as editing.
         */
        private OnClickListener onEditClick = new OnClickListener( ) {
                @Override public void onClick ( View view ) {
                        try {
                                if ( mListView == null ) return ;
                                if ( _AdapterAllSensor == null ) return ;
                                if ( _Tunnel == null ) return ;

                                _EditMode   = MODE_EDITSENSOR;
                                RefreshUI();
                        } catch ( Exception e ) {
                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                        }
                }
        } ;
        /**
         * Sends nothing, so unconfirmed edits are lost: rebinding sets each row's editor back to
         * the stored name. The mode reset is posted to the UI thread.
         */
        private OnClickListener onCancelClick = new OnClickListener( ) {
                @Override public void onClick ( View v ) {
                        try {
                                if ( mListView == null ) return ;
                                if ( _AdapterAllSensor == null ) return ;
                                if ( _Tunnel == null ) return ;

                                runOnUiThreadSafe(_this.getActivity(), new Runnable() { @Override public void run() {
                                        try {
                                                _EditMode   = MODE_NORMSENSOR;
                                                RefreshUI();
                                        } catch ( Exception e ) {
                                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                                        }
                                }});
                        } catch ( Exception e ) {
                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                        }
                }
        } ;
        /**
         * In edit mode it starts a worker that renames sensors. In any other mode, such as add, it
         * only returns the buttons and rows to normal mode.
         */
        private OnClickListener onConfirmClick = new OnClickListener( ) {
                @Override public void onClick ( View v ) {
                        try {
                                if ( mListView == null ) return ;
                                if ( _AdapterAllSensor == null ) return ;
                                if ( _Tunnel == null ) return ;

                                runOnUiThreadSafe(_this.getActivity(), new Runnable() { @Override public void run() {
                                        try {
                                                if ( _EditMode == MODE_EDITSENSOR ) {
                                                        HideSoftKeyboard(_this.mEditSensorBtn);

                                                        ShowWaitingDialog(_this.getActivity(), "", "Update ...");
                                                        (new SafeThread(_this.getActivity()) {
                                                                @Override public void Processor() {
                                                                        // Only the rows on screen are checked. A row whose
                                                                        // editor changed "Door" to "Front door" sends
                                                                        // update_sensor with its id and the new name, while
                                                                        // an empty or unchanged editor is skipped.
                                                                        for ( int i = 0; i < mListView.getChildCount(); i ++ ) {
                                                                                View item = mListView.getChildAt(i);
                                                                                if ( item == null      ) continue ;
                                                                                if ( item.getTag() == null ) continue ;

                                                                                AllSensorAdapter.ViewHolder holder = (AllSensorAdapter.ViewHolder) item.getTag();

                                                                                String oldName = SensorInfo.Name(holder.Sensor);
                                                                                String newName = holder.editSensorName.getText().toString();
                                                                                if ( newName.length() <= 0 ) continue ;
                                                                                if ( newName.equals(oldName) ) continue ;

                                                                                try {
                                                                                        Tools.Log_2.Print(Log.VERBOSE, "Modify sensor name : " + oldName + " -> " + newName);


                                                                                        JSONObject cmd = new JSONObject();
                                                                                        cmd.put("cmd", "update_sensor");
                                                                                        cmd.put("id", holder.Sensor.optString("id",""));
                                                                                        cmd.put("name", newName);

                                                                                        byte[] rtn = SendSensorCMD(cmd, 3000);
                                                                                        Tools.Log_2.Print(Log.VERBOSE, "Update Sensor : " + ((rtn != null) ? new String(rtn).trim() : "Fail"));

                                                                                        // Without a reply the stored name is left as it was,
                                                                                        // so the next redraw shows the old name.
                                                                                        if ( rtn == null ) continue;

                                                                                        // Renames the shared JSON object in _SensorInfo
                                                                                        // directly instead of reloading from the hub, so the
                                                                                        // redraw shows the new name.
                                                                                        SensorInfo.SetName(holder.Sensor, newName);

                                                                                } catch ( Exception e ) {
                                                                                        ExceptionMsgPrintOut(e, new Object() {}.getClass());
                                                                                }
                                                                        }
                                                                } @Override public void PostProcessorUI() {
                                                                        // Runs after every row has been tried, whether or
                                                                        // not any rename succeeded.
                                                                        _EditMode = MODE_NORMSENSOR;
                                                                        RefreshUI();

                                                                        CloseWaitingDialog();
                                                                }
                                                        }).start();

                                                        // The worker reads the row editors: its PostProcessorUI
                                                        // redraws the list once the renames are sent.
                                                        return ;
                                                }

                                                _EditMode = MODE_NORMSENSOR;
                                                RefreshUI();
                                        } catch ( Exception e ) {
                                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                                        }
                                }});
                        } catch ( Exception e ) {
                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                        }

                }
        } ;


        /**
         * Blocks for up to timeout milliseconds, so every caller here runs it on a SafeThread
         * worker. It adds "time_out" to the caller's JSON object itself, then sends the text on
         * channel 0 with the fixed command code 0xA00 and a 2048-byte reply limit. Returns null
         * when there is no tunnel or an exception is thrown. Callers treat any non-null reply as
         * success without parsing it.
         */
        public static byte[] SendSensorCMD ( JSONObject cmd, int timeout ) {
                try {
                        if ( _Tunnel == null ) return null;

                        cmd.put("time_out", timeout);

                        // Drops buffered data before sending, so the wait that follows starts from
                        // an empty buffer.
                        _Tunnel.ClearAllBuffer(0);
                        return _Tunnel.SendCommandAndWaitResp(0, 0xA00, cmd.toString().getBytes(), 2048, timeout);
                } catch ( Exception e ) {
                        ExceptionMsgPrintOut(e, new Object() {}.getClass());
                } return null;
        }

        private byte[] getSensorsInByte(int start, int max){
                byte[] sensors = null;

                return sensors;
        }

        private void intentGeneralSensorEdit ( int editMode ) { }

        private void intentSensorPanicSetting ( int editMode ) { }

        private void intentSensorPowerPlugSetting ( int editMode ) { }

        private void intentSensorRemoteSetting ( int editMode ) { }

        private void intentSensorSirenSetting ( int editMode ) { }

        private void intentSensorTemperatureSetting ( int editMode ) { }

        /**
         * Rows come straight from the static _SensorInfo by position. Each row view is recycled
         * with a ViewHolder as its tag, and UpdateSensor redraws it to match the current mode and
         * the selected scene.
         */
        class AllSensorAdapter extends BaseAdapter {
                public LayoutInflater mInflater = null;

                public AllSensorAdapter (Context context) {
                        try {
                                mInflater = LayoutInflater.from(context);
                        } catch ( Exception e ) {
                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                        }
                }

                @Override public int getCount ( ) {
                        try {
                                return (_SensorInfo != null) ? _SensorInfo.length() : 0;
                        } catch ( Exception e ) {
                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                        } return 0;
                }
                /**
                 * Returns null past the end, or when the entry is not a JSON object, because the
                 * exception is caught.
                 */
                @Override public Object getItem ( int position ) {
                        try {
                                return ( (_SensorInfo != null) && (position < _SensorInfo.length()) ) ? _SensorInfo.getJSONObject(position) : null;
                        } catch ( Exception e ) {
                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                        } return null;
                }
                /**
                 * The id is the position, so the ids shift after a sensor is removed.
                 */
                @Override public long getItemId ( int position ) {
                        return position;
                }

                /**
                 * Sensor is the very object held in _SensorInfo, not a copy, so SetName and
                 * SetSceneAffect on it change the list data. The holder is also set as the tag of
                 * four child views, so their listeners find it from the clicked view.
                 */
                public final class ViewHolder {
                        public JSONObject Sensor       = null;

                        public LinearLayout listBK     = null;
                        public LinearLayout touchBK    = null;
                        public ImageView  icon         = null;
                        public TextView   txtSensorName= null;
                        public EditText   editSensorName=null;
                        public CheckBox   cbSensor     = null;
                        public ImageView  switchAlarm  = null;
                }

                /**
                 * Hands the tunnel and the sensor to GeneralSensorEditActivity through static
                 * fields before starting it. It does nothing while that activity's static _this is
                 * set.
                 */
                private void ShowSensor ( JSONObject sensor, int editMode ) {
                        try {
                                if ( GeneralSensorEditActivity._this != null ) return ;

                                GeneralSensorEditActivity.mTunnel = _Tunnel;
                                GeneralSensorEditActivity.mSensor = sensor;

                                _this.startActivity(new Intent(_this.getActivity(), GeneralSensorEditActivity.class));
                        } catch ( Exception e ) {
                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                        }
                }

                /**
                 * Runs once per inflated row. Each listener reads the holder from the clicked
                 * view's tag at click time, so it acts on whatever sensor the recycled row shows
                 * now.
                 */
                private void InitSensorUI ( ViewHolder holder ) {
                        if ( holder == null ) return ;

                        try {
                                holder.listBK.setTag(holder);
                                holder.touchBK.setTag(holder);
                                holder.switchAlarm.setTag(holder);
                                holder.cbSensor.setTag(holder);

                                // A tap opens the sensor screen only in normal mode.
                                holder.touchBK.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
                                        try {
                                                if ( _EditMode != MODE_NORMSENSOR )     return ;

                                                ViewHolder holder = (ViewHolder) v.getTag();

                                                ShowSensor(holder.Sensor, _EditMode);
                                        } catch ( Exception e ) {
                                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                                        }
                                }});
                                // A long press enters remove mode with this row ticked. Calling
                                // UpdateSensor with the holder's own sensor keeps the tick,
                                // because the sensor matches and the mode is remove. Returning
                                // false leaves the press unconsumed, so the tap listener may still
                                // fire on release, but it then sees remove mode and does nothing.
                                holder.touchBK.setOnLongClickListener(new OnLongClickListener() { @Override public boolean onLongClick(View v) {
                                        if ( _EditMode != MODE_NORMSENSOR )     return false;

                                        _EditMode   = MODE_REMOVESENSOR;

                                        ViewHolder holder = (ViewHolder) v.getTag();
                                        holder.txtSensorName.setVisibility(View.VISIBLE);
                                        holder.editSensorName.setVisibility(View.GONE);
                                        holder.cbSensor.setVisibility(View.VISIBLE);
                                        holder.cbSensor.setChecked(true);

                                        RefreshUI();
                                        UpdateSensor(holder.Sensor, holder);

                                        return false;
                                }});
                                // Rebinding the row after a tap updates its checkbox image to the
                                // new checked state.
                                holder.cbSensor.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
                                        try {
                                                if ( _EditMode != MODE_REMOVESENSOR )   return ;

                                                ViewHolder holder = (ViewHolder) v.getTag();
                                                UpdateSensor(holder.Sensor, holder);
                                        } catch ( Exception e ) {
                                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                                        }
                                }});
                                // Flips the scene-affect flag on this row's sensor and updates the
                                // switch image. It then rebuilds the scene's "sensors" array from
                                // every current sensor. For example, with three sensors, toggling
                                // the second one on leaves three copies in the scene with the
                                // second flagged. The scene is changed only in memory.
                                holder.switchAlarm.setOnClickListener(new OnClickListener( ) { @Override public void onClick(View v) {
                                        try {
                                                if ( _SensorInfo == null ) return ;

                                                ViewHolder holder = (ViewHolder) v.getTag();
                                                if ( holder == null ) return ;



                                                JSONObject _sensor = holder.Sensor;
                                                boolean    _on     = SensorInfo.IsSceneAffect(holder.Sensor);
                                                SensorInfo.SetSceneAffect(_sensor, !_on);
                                                holder.switchAlarm.setImageResource(SensorInfo.IsSceneAffect(holder.Sensor) ? R.drawable.sensor_on : R.drawable.sensor_off);


                                                // Copy every sensor into the selected scene
                                                JSONArray sensors = new JSONArray();
                                                for ( int i = 0; i < _SensorInfo.length(); i ++ ) {
                                                        JSONObject sensor = _SensorInfo.getJSONObject(i);
                                                        // The string round trip makes a separate object, so
                                                        // later changes to _SensorInfo entries do not reach
                                                        // the scene.
                                                        JSONObject s_sensor = new JSONObject(sensor.toString());

                                                        sensors.put(s_sensor);
                                                }
                                                _SelectedScene.put("sensors", sensors);
                                        } catch ( Exception e ) {
                                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                                        }
                                }});
                        } catch ( Exception e ) {
                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                        }
                }
                /**
                 * Called by getView on every bind, and by the long-press and checkbox listeners. A
                 * null sensor or holder returns early, and any exception stops drawing partway
                 * through with the holder left without a sensor.
                 */
                private void UpdateSensor ( JSONObject sensor, ViewHolder holder ) {
                        try {
                                if ( holder != null ) {
                                        // A row rebound to another sensor, or drawn outside remove
                                        // mode, starts unchecked.
                                        if ( (holder.Sensor != sensor) || (_EditMode != MODE_REMOVESENSOR) ) holder.cbSensor.setChecked(false);
                                        // Cleared first, so an early return or an exception leaves
                                        // no stale sensor on the row.
                                        holder.Sensor = null;
                                }
                                if ( sensor == null ) return;
                                if ( holder == null ) return;

                                // Normal mode gives neither flag, remove mode gives checking, and
                                // the edit, add and scene modes give editting.
                                boolean     checking = (_EditMode == MODE_REMOVESENSOR);
                                boolean     editting = (_EditMode != MODE_NORMSENSOR) && (!checking);


                                SensorInfo.AlarmTime( sensor );
                                // The flag is reset to off first, so with no selected scene, or no
                                // matching entry in it, the switch shows off.
                                SensorInfo.SetSceneAffect(sensor, false);

                                // Take the scene-affect flag from the matching sensor of the selected scene
                                if ( _SelectedScene != null ){
                                        JSONArray sensors = _SelectedScene.getJSONArray("sensors");
                                        for ( int i = 0; i < sensors.length(); i ++ ) {
                                                JSONObject s = sensors.getJSONObject(i);

                                                // An entry matches on the same numeric id or,
                                                // failing that, the same name. The "?" and "!!"
                                                // defaults never match each other, so two unnamed
                                                // entries never match by name. Entries without an id
                                                // both read 0 and match.
                                                if ( s.optInt("id") != sensor.optInt("id") )
                                                        if ( s.optString("name", "?").equals(sensor.optString("name", "!!")) == false ) continue ;

                                                boolean isAffect = SensorInfo.IsSceneAffect(s);
                                                SensorInfo.SetSceneAffect(sensor, isAffect);
                                                SensorInfo.SetSceneAffect(s, isAffect);

                                                break;
                                        }
                                }
                                // Set only after the scene lookup, so the listeners see the sensor
                                // with its flag already updated.
                                holder.Sensor = sensor;

                                holder.switchAlarm.setImageResource(SensorInfo.IsSceneAffect(sensor) ? R.drawable.sensor_on : R.drawable.sensor_off);

                                // This is false only in remove mode. For example, edit mode gives
                                // true || true, and remove mode gives false || false.
                                holder.editSensorName.setEnabled(editting || (!checking));
                                holder.editSensorName.setBackground(null);
                                holder.editSensorName.setBackgroundColor(Color.argb(0xFF, 0xF5, 0xFF, 0xFF));
                                holder.txtSensorName.setVisibility(editting ? View.GONE : View.VISIBLE);
                                holder.editSensorName.setVisibility(editting ? View.VISIBLE : View.GONE);
                                holder.cbSensor.setVisibility(checking ? View.VISIBLE : View.GONE);
                                if ( _SelectedScene != null )   holder.switchAlarm.setVisibility(View.VISIBLE);
                                else                            holder.switchAlarm.setVisibility(View.GONE);
                                // Editing shows the bare name. Otherwise the battery is added, as
                                // in "Door / 85%", where %% prints a literal percent sign.
                                holder.txtSensorName.setText(editting ? SensorInfo.Name(sensor) : String.format("%s / %d%%",SensorInfo.Name(sensor), SensorInfo.Battery(sensor)));
                                holder.editSensorName.setText(SensorInfo.Name(sensor));
                                holder.editSensorName.requestFocus();
                                holder.cbSensor.setEnabled(true);
                                holder.cbSensor.setText("");
                                // The checkbox image is chosen from the checked state at bind
                                // time, and the listener at 542 rebinds the row to update it.
                                holder.cbSensor.setButtonDrawable(holder.cbSensor.isChecked() ? R.drawable.choose_sensor_click : R.drawable.choose_sensor);


                                // A missing "type" reads -1 and falls to the default image. For
                                // types 0 and 1, status 2, which onDeviceTrigger sets, picks the
                                // open or on image. Types 3 and 13 share one image.
                                switch ( sensor.optInt("type", -1) ) {
                                default : holder.icon.setImageResource(R.drawable.status_sos);
                                        break;
                                case  0 : holder.icon.setImageResource(SensorInfo.Status(sensor)==2 ? R.drawable.status_door_open : R.drawable.status_door_close);
                                        break;
                                case  1 : holder.icon.setImageResource(SensorInfo.Status(sensor)==2 ? R.drawable.status_pir_on : R.drawable.status_pir_off);
                                        break;
                                case  3 :
                                case 13 : holder.icon.setImageResource(R.drawable.status_panic);
                                        break;
                                case  4 : holder.icon.setImageResource(R.drawable.status_door_close);
                                        break;
                                case  7 : holder.icon.setImageResource(R.drawable.status_shock);
                                        break;
                                case  8 : holder.icon.setImageResource(R.drawable.status_water);
                                        break;
                                case  9 : holder.icon.setImageResource(R.drawable.status_smoke);
                                        break;
                                case 10 : holder.icon.setImageResource(R.drawable.status_gas);
                                        break;
                                case 11 : holder.icon.setImageResource(R.drawable.sensor_temperature);
                                        break;
                                }

                        } catch ( Exception e ) {
                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                        }
                }
                /**
                 * A new row is inflated, given a holder and wired once. A recycled convertView
                 * keeps its holder from the tag. In both cases UpdateSensor rebinds the row to the
                 * sensor at this position.
                 */
                @Override public View getView ( int position, View convertView, ViewGroup parent ) {
                        try {
                                if ( convertView == null ) {
                                        convertView = mInflater.inflate(R.layout.sensor_listview_item, null);

                                        ViewHolder holder = new ViewHolder();
                                        // Set before the first UpdateSensor, so that call sees the
                                        // same sensor and does not treat the row as rebound.
                                        holder.Sensor = (JSONObject) getItem(position);

                                        holder.listBK       = convertView.findViewById(R.id.listbkLayout);
                                        holder.touchBK      = convertView.findViewById(R.id.touchLayout);
                                        holder.icon         = convertView.findViewById(R.id.iconImg);
                                        holder.txtSensorName= convertView.findViewById(R.id.sensorNameText);
                                        holder.editSensorName= convertView.findViewById(R.id.sensorNameEdit);
                                        holder.cbSensor     = convertView.findViewById(R.id.sensorCB);
                                        holder.switchAlarm  = convertView.findViewById(R.id.alarmSwt);

                                        InitSensorUI(holder);


                                        convertView.setTag(holder);
                                }


                                UpdateSensor((JSONObject) getItem(position), (ViewHolder) convertView.getTag());

                        } catch ( Exception e ) {
                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                        } return convertView;
                }
        }



        /**
         * Static entry for device events. It looks up the sensor by serial, marks it open with
         * status 2 and the current time as its alarm time, redraws the list, and passes the event
         * to GeneralSensorEditActivity when that screen is open.
         */
        public static void onDeviceTrigger ( DeviceInfo dev, String sn, String reason ) {
                try {
                        JSONObject sensor = MainActivity.FindSensor(sn);

                        if ( sensor == null    )    return ;
                        // Without an adapter there is no list to redraw, which is the case before
                        // the first onResume.
                        if ( _AdapterAllSensor == null ) return ;
                        // dev must be checked before logging, which reads dev.NickName.
                        if ( dev  == null    )    return ;

                        Tools.Log_2.Print(Log.VERBOSE, "Sensor DeviceTrigger : " + dev.NickName + " --> " + sn + " | " + reason);

                        SensorInfo.SetOpen(sensor, 1);
                        SensorInfo.SetStatus(sensor, 2);
                        SensorInfo.SetAlarmTime(sensor, System.currentTimeMillis());

                        if ( _AdapterAllSensor != null ) _AdapterAllSensor.notifyDataSetChanged();


                        if ( GeneralSensorEditActivity._this != null ) GeneralSensorEditActivity._this.onDeviceTrigger(dev, sn);
                } catch ( Exception e ) {
                        ExceptionMsgPrintOut(e, new Object().getClass());
                }
        }
        /**
         * Returns true when the press was handled here. Outside normal mode it clicks the hidden
         * Cancel button, which posts the return to normal mode. If _this is still null, the
         * exception is caught and false is returned.
         */
        public static boolean onBackPressed ( ) {
                try {
                        Tools.Log_2.Print(Log.DEBUG, "Sensor : onBackPressed");

                        if ( _EditMode != MODE_NORMSENSOR ) {
                                _this.mCacnelBtn.performClick();
                                return true;
                        }
                        // While GeneralSensorEditActivity's static _this is set, the press is
                        // reported as handled without any other action.
                        if ( GeneralSensorEditActivity._this != null ) return true;

                } catch ( Exception e ) {
                        ExceptionMsgPrintOut(e, new Object().getClass());
                } return false;
        }
}
