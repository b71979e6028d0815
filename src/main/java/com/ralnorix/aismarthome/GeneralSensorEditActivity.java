package com.ralnorix.aismarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.P2PTunnel;
import com.mars.cloud.Tools;
import com.mars.partial.DeviceInfo;
import com.mars.partial.SensorTools.SensorInfo;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * Detail screen of one sensor, opened from a row of SensorFragment. It shows the sensor's type,
 * status, battery and last trigger, renames it or removes it from the hub. The sensor and the
 * tunnel are handed over through mSensor and mTunnel before the screen starts.
 */
public class GeneralSensorEditActivity extends AppCompatActivity
{
    /**
     * The open edit screen, or null. Set in onCreate and cleared in onDestroy; SensorFragment opens
     * no second screen while it is set and forwards sensor triggers to it.
     */
    public static GeneralSensorEditActivity _this = null;
    /**
     * Tunnel of the hub the sensor belongs to, set by SensorFragment before startActivity.
     */
    public static P2PTunnel mTunnel = null;
    /**
     * The sensor's entry of MainActivity._SensorInfo, set by SensorFragment before startActivity.
     */
    public static JSONObject mSensor = null;

    private TextView txtSensorType = null;
    private EditText edtSensorName = null;
    private TextView txtSensorStatus = null;
    private TextView txtSensorBattery = null;
    private TextView txtSensorLastTrigger = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            _this = this;
            setContentView(R.layout.activity_general_sensor_edit);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (mSensor == null)
            {
                finish();
                return;
            }

            Toolbar toolbar = findViewById(R.id.Toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(SensorInfo.Name(mSensor));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            txtSensorType = findViewById(R.id.txtSensorType);
            edtSensorName = findViewById(R.id.edtSensorName);
            txtSensorStatus = findViewById(R.id.txtSensorStatus);
            txtSensorBattery = findViewById(R.id.txtSensorBattery);
            txtSensorLastTrigger = findViewById(R.id.txtSensorLastTrigger);
            findViewById(R.id.btnSensorSave).setOnClickListener(btnSaveOnClickListener);
            findViewById(R.id.btnSensorRemove).setOnClickListener(btnRemoveOnClickListener);

            edtSensorName.setText(SensorInfo.Name(mSensor));
            RefreshUI();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    protected void onDestroy()
    {
        if (_this == this) _this = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by SensorFragment for every sensor trigger of the current hub. A trigger of the
     * sensor shown here marks it triggered and redraws the status and last trigger time.
     */
    public void onDeviceTrigger(DeviceInfo dev, String sensorName)
    {
        try
        {
            if (dev == null || sensorName == null || mSensor == null) return;
            if (!sensorName.equals(SensorInfo.Name(mSensor))) return;

            // SensorFragment has set these on its own list entry; mSensor is that entry unless the
            // list was reloaded meanwhile, so they are set here as well.
            SensorInfo.SetOpen(mSensor, 1);
            SensorInfo.SetStatus(mSensor, 2);
            SensorInfo.SetAlarmTime(mSensor, System.currentTimeMillis());

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    RefreshUI();
                }
            });
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private void RefreshUI()
    {
        try
        {
            if (mSensor == null || txtSensorType == null) return;

            int type = mSensor.optInt("type", -1);
            boolean triggered = SensorInfo.Status(mSensor) == 2;
            long alarmTime = SensorInfo.AlarmTime(mSensor);

            txtSensorType.setText(TypeName(type));
            // Door sensors report open and closed, the others triggered or not.
            if (type == 0) txtSensorStatus.setText(triggered ? "Open" : "Closed");
            else txtSensorStatus.setText(triggered ? "Triggered" : "Normal");
            txtSensorBattery.setText(String.format("%d%%", SensorInfo.Battery(mSensor)));
            txtSensorLastTrigger.setText((alarmTime > 0) ? DateFormat.getDateTimeInstance().format(new Date(alarmTime)) : "--");
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Type names follow the icons SensorFragment draws for each type; unlisted types show as SOS.
     */
    private static String TypeName(int type)
    {
        switch (type)
        {
            case 0:
            case 4:  return "Door";
            case 1:  return "Motion (PIR)";
            case 3:
            case 13: return "Panic";
            case 7:  return "Shock";
            case 8:  return "Water";
            case 9:  return "Smoke";
            case 10: return "Gas";
            case 11: return "Temperature";
            default: return "SOS";
        }
    }

    /**
     * Sends a sensor command through SensorFragment, which uses MainActivity._Tunnel; nothing is
     * sent when that is no longer the tunnel this screen was opened for. Returns the reply or null.
     */
    private static byte[] SendCMD(JSONObject cmd)
    {
        if (mTunnel == null || mTunnel != MainActivity._Tunnel) return null;
        return SensorFragment.SendSensorCMD(cmd, 3000);
    }

    private View.OnClickListener btnSaveOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                final String newName = edtSensorName.getText().toString();
                // Like the list's rename: an empty name sends nothing, an unchanged one just closes.
                if (newName.length() <= 0)
                {
                    Toast.makeText(GeneralSensorEditActivity.this, "Please enter a sensor name", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (newName.equals(SensorInfo.Name(mSensor)))
                {
                    finish();
                    return;
                }

                Tools.HideSoftKeyboard(edtSensorName);
                Tools.ShowWaitingDialog(GeneralSensorEditActivity.this, "", "Update ...");
                new Tools.SafeThread(GeneralSensorEditActivity.this)
                {
                    boolean _isSuccess = false;

                    @Override
                    public void Processor()
                    {
                        try
                        {
                            JSONObject cmd = new JSONObject();
                            cmd.put("cmd", "update_sensor");
                            cmd.put("id", mSensor.optString("id", ""));
                            cmd.put("name", newName);

                            byte[] rtn = SendCMD(cmd);
                            Tools.Log_2.Print(2, "Update Sensor : " + ((rtn != null) ? new String(rtn).trim() : "Fail"));
                            // The local name changes only after the hub replied.
                            if (rtn != null)
                            {
                                SensorInfo.SetName(mSensor, newName);
                                _isSuccess = true;
                            }
                        }
                        catch (Exception ex)
                        {
                            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                        }
                    }

                    @Override
                    public void PostProcessorUI()
                    {
                        Tools.CloseWaitingDialog();
                        Toast.makeText(GeneralSensorEditActivity.this, _isSuccess ? "Update Sensor Success" : "Update Sensor Fail", Toast.LENGTH_LONG).show();
                        if (_isSuccess) finish();
                    }
                }.start();
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    };

    private View.OnClickListener btnRemoveOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                new AlertDialog.Builder(GeneralSensorEditActivity.this).setMessage("Remove sensor " + SensorInfo.Name(mSensor) + " ?").setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        RemoveSensor();
                    }
                }).setNegativeButton(getText(R.string.cancel), null).show();
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    };

    /**
     * Deletes the sensor on the hub. The list drops it when SensorFragment reloads the sensors on
     * its next resume.
     */
    private void RemoveSensor()
    {
        try
        {
            Tools.ShowWaitingDialog(this, "", "Update ...");
            new Tools.SafeThread(this)
            {
                boolean _isSuccess = false;

                @Override
                public void Processor()
                {
                    try
                    {
                        JSONObject cmd = new JSONObject();
                        cmd.put("cmd", "del_sensor");
                        cmd.put("id", mSensor.optString("id", ""));

                        byte[] rtn = SendCMD(cmd);
                        Tools.Log_2.Print(2, "Remove Sensor : " + ((rtn != null) ? new String(rtn).trim() : "Fail"));
                        _isSuccess = (rtn != null);
                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                }

                @Override
                public void PostProcessorUI()
                {
                    Tools.CloseWaitingDialog();
                    Toast.makeText(GeneralSensorEditActivity.this, _isSuccess ? "Remove Sensor Success" : "Remove Sensor Fail", Toast.LENGTH_LONG).show();
                    if (_isSuccess) finish();
                }
            }.start();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
}
