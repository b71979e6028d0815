/*
 * Edits a per-channel weekly schedule made of seven day switches plus one start time and one end
 * time shared by all days. Loading runs through GetPirSettingValues, which asks a listener on
 * MainActivity's tunnel for the selected channel's JSON rows on a worker thread. The reply fills
 * switchHexList and _TimeArray, and GetSettingValues copies those arrays into the views on the UI
 * thread. The switch and time-picker listeners write user edits back into the same two arrays. The
 * save menu item turns the arrays into seven JSON rows, hands them to the listener's Set and
 * closes the screen.
 */
package com.ralnorix.aismarthome;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;
import com.mars.partial.P2PTunnelSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleActivity extends AppCompatActivity {

    private Spinner channelSpinner = null;
    /**
     * View IDs of the day switches in slot order: slot 0 is switch7 and slots 1 to 6 are switch1
     * to switch6. The same slot index is used in switchList, switchHexList and the JSON rows.
     */
    private int[] switchButtonIDs = {
            R.id.switch7, R.id.switch1, R.id.switch2,
            R.id.switch3, R.id.switch4, R.id.switch5,
            R.id.switch6
    };
    private byte[] _RecordTime = null;
    /**
     * Filled in InitPanels in the order of switchButtonIDs, so GetSettingValues can reach a day's
     * switch by its slot.
     */
    private List<Switch> switchList = new ArrayList<>();
    private TextView deviceName;
    private TextView text_Start;
    private TextView text_End;
    private TimePickerDialog startTimePickerDialog;
    private TimePickerDialog endTimePickerDialog;
    /**
     * Read only when the pickers are built, so both dialogs open at the time of day this activity
     * was created, not at the loaded schedule.
     */
    private GregorianCalendar calender = new GregorianCalendar();
    /**
     * Hold the last picked or loaded start and end. A picker writes them before checkScheduleTime
     * is asked, and GetSettingValues overwrites them from _TimeArray after each load.
     */
    private int startHourOfDayTemp;
    private int startMinuteTemp;
    private int endHourOfDayTemp;
    private int endMinuteTemp;
    /**
     * Holds one schedule listener for this screen. It is created lazily on the first fetch and
     * reused by later fetches and by saving.
     */
    private P2PTunnelSetting mSetting = new P2PTunnelSetting();

    /**
     * One byte per day slot, 1 when the day is on and 0 when off. The switches and a load write
     * it; save and GetSettingValues read it.
     */
    public byte[] switchHexList = new byte[7];

    /**
     * Start hour, start minute, end hour, end minute, in that order; for example {22, 30, 6, 0}
     * shows 22:30 and 06:00.
     */
    public int[] _TimeArray = new int[4];
    /**
     * Stays -1 until a load succeeds or the save menu sets it to 2, and SaveScheduleEvent sends
     * nothing while it is negative.
     */
    public int _DisplayModeStatus = -1;

    public int _CurrentChannel = -1;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        try {
            // Panels must exist before the first fetch, because GetPirSettingValues reads the
            // channel spinner position.
            InitPanels();
            GetPirSettingValues();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
        } finally {
            // Runs even if setup threw, so no waiting dialog is left open by this step.
            Tools.CloseWaitingDialog();
        }
    }

    private void InitPanels() {
        try {
            Toolbar listToolbar = findViewById(R.id.schduleToolbar);
            setSupportActionBar(listToolbar);
            ActionBar actionBar = getSupportActionBar();
            // The back label is wrapped in a font tag so it renders light grey. The up button
            // enabled below is handled as finish in onOptionsItemSelected.
            actionBar.setTitle(Html.fromHtml("<font color='#DDDDDD'>" + getResources().getString(R.string.back_name) +" </font>"));
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The labels read 1 to 4, but the zero-based position 0 to 3 is what is passed on as
            // the channel.
            String[] channelItems = new String[]{"1", "2", "3", "4"};
            ArrayAdapter channelAdapter = new ArrayAdapter(this, R.layout.view_list_item, channelItems);
            this.channelSpinner = this.findViewById(R.id.channelSpinner);
            this.channelSpinner.setAdapter(channelAdapter);
            this.channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Each new selection starts a fresh fetch for that position.
                public void onItemSelected(AdapterView<?> adapterView, View view, int lastChannelIndex, long l) {
                    try {
                        if (MainActivity._Tunnel != null)
                            MainActivity._Tunnel.IsConnected(lastChannelIndex);

                        GetPirSettingValues();
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
                    }

                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            this.text_Start = this.findViewById(R.id.start_time);
            this.text_End = this.findViewById(R.id.end_time);

            this.deviceName = this.findViewById(R.id.deviceName);
            // Appending an empty string turns a null nickname into the text "null" instead of
            // throwing.
            deviceName.setText(MainActivity._Device.NickName + "");

            this.text_Start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialogs are built further down in this method, and a click can only come
                    // later, so they exist by then.
                    startTimePickerDialog.show();
                }
            });

            this.text_End.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endTimePickerDialog.show();
                }
            });

            TimePickerDialog.OnTimeSetListener timeSetListenerStart = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minutes) {
                    // The temps take the picked time first. The time reaches _TimeArray, which
                    // save uses, only when checkScheduleTime allows it; picking 7 and 5 shows
                    // "07:05".
                    startHourOfDayTemp = hourOfDay;
                    startMinuteTemp = minutes;
                    if (checkScheduleTime()) {
                        _TimeArray[0] = hourOfDay;
                        _TimeArray[1] = minutes;
                        text_Start.setText(String.format("%02d:%02d", hourOfDay, minutes));
                    }
                }
            };

            startTimePickerDialog = new TimePickerDialog(this, timeSetListenerStart, calender.get(Calendar.HOUR_OF_DAY), calender.get(Calendar.MINUTE), true);


            TimePickerDialog.OnTimeSetListener timeSetListenerEnd = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minutes) {
                    // Same flow as the start picker, but it fills _TimeArray slots 2 and 3.
                    endHourOfDayTemp = hourOfDay;
                    endMinuteTemp = minutes;
                    if (checkScheduleTime()) {
                        _TimeArray[2] = hourOfDay;
                        _TimeArray[3] = minutes;
                        text_End.setText(String.format("%02d:%02d", hourOfDay, minutes));
                    }
                }
            };

            endTimePickerDialog = new TimePickerDialog(this, timeSetListenerEnd, calender.get(Calendar.HOUR_OF_DAY), calender.get(Calendar.MINUTE), true);

            for (int i = 0; i < switchButtonIDs.length; i++) {
                // Each listener needs its own effectively final copy of the slot, so every switch
                // writes only its own byte.
                int index = i;
                Switch aSwitch = this.findViewById(switchButtonIDs[i]);
                switchList.add(i, aSwitch);
                aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Checking writes 1 and unchecking writes 0. setChecked calls from
                        // GetSettingValues can also land here, and they write back the value just
                        // loaded.
                        if (b) {
                            switchHexList[index] = 1;
                        } else {
                            switchHexList[index] = 0;
                        }
                    }
                });
            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
        }
    }

    public void GetPirSettingValues() {
        try {
            if (MainActivity._Tunnel == null)
                return;
            // Built once with the channel selected at that moment. Later fetches pass the current
            // position to Get.
            if (mSetting._PirSchduleListener == null)
                mSetting._PirSchduleListener = mSetting.new PirSchduleListener(MainActivity._Tunnel, channelSpinner.getSelectedItemPosition()) {
                    @Override
                    public void GetValue(JSONArray jArray) {
                        try {
                            // Closing is posted to the UI thread because the reply may arrive on
                            // another thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Tools.CloseWaitingDialog();
                                }
                            });

                            if (jArray != null) {
                                // A reply with data marks the status as loaded, so later saves are
                                // sent. The times are reset to zero, so a schedule with no enabled
                                // day shows 00:00 to 00:00.
                                _DisplayModeStatus = 2;
                                _TimeArray[0] = 0;
                                _TimeArray[1] = 0;
                                _TimeArray[2] = 0;
                                _TimeArray[3] = 0;

                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject jObject = jArray.getJSONObject(i);
                                    // Each row's week value is parsed from its string form into
                                    // slot i. An array with more than seven rows throws at slot 7;
                                    // the error is caught and logged, and the view refresh is
                                    // skipped.
                                    int week = Integer.parseInt(jObject.get("week").toString());
                                    switchHexList[i] = (byte) week;

                                    // Only enabled days carry their times into _TimeArray. When
                                    // several days are on, the last one wins; with rows 2 and 5
                                    // enabled, row 5's hours are shown.
                                    if (week == 1) {
                                        _TimeArray[0] = Integer.parseInt(jObject.get("StartDateHour").toString());
                                        _TimeArray[1] = Integer.parseInt(jObject.get("StartDateMinute").toString());
                                        _TimeArray[2] = Integer.parseInt(jObject.get("EndDateHour").toString());
                                        _TimeArray[3] = Integer.parseInt(jObject.get("EndDateMinute").toString());
                                    }
                                }
                                // Reached only when the whole array parsed, so a null or failing
                                // reply leaves the views unchanged.
                                GetSettingValues();
                            }
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
                        }
                    }

                    @Override
                    public void SetValue(int channel, boolean isSuccess) {

                    }
                };

            // The request runs off the UI thread. GetValue closes the waiting dialog shown here
            // when the reply comes.
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (mSetting._PirSchduleListener != null) {
                            Tools.ShowWaitingDialog(MainActivity._this, "", getString(R.string.loading));
                            mSetting._PirSchduleListener.Get(channelSpinner.getSelectedItemPosition());
                        }
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
                    }
                }
            }.start();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
        }
    }

    /**
     * Pushes switchHexList and _TimeArray into the views on the UI thread and refreshes the picker
     * temps. It does not move the picker dialogs' own starting times.
     */
    private void GetSettingValues() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Tools.Log_2.Print(2,"Sch GetPirSettingValues : " + Arrays.toString(switchHexList));
                    Tools.Log_2.Print(2,"Sch Sch TimeArray : " + Arrays.toString(_TimeArray));

                    startHourOfDayTemp = _TimeArray[0];
                    startMinuteTemp = _TimeArray[1];
                    endHourOfDayTemp = _TimeArray[2];
                    endMinuteTemp = _TimeArray[3];
                    text_Start.setText(String.format("%02d:%02d", startHourOfDayTemp, startMinuteTemp));
                    text_End.setText(String.format("%02d:%02d", endHourOfDayTemp, endMinuteTemp));

                    // Any nonzero byte counts as on, so only 0 clears a switch.
                    for (int i = 0; i < 7; i++) {
                        if (switchHexList[i] == 0) {
                            switchList.get(i).setChecked(false);
                        } else {
                            switchList.get(i).setChecked(true);
                        }
                    }
                }
            });

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
        }
    }

    /**
     * Builds seven rows, one per day slot, each carrying the spinner position as Camera, that
     * slot's on/off byte and the same shared start and end times. For example, slot 3 on with
     * 22:30 to 06:00 gives week 1 with 22, 30, 6 and 0. The rows go to the listener's Set with
     * selectedIdx as its first argument, and only when _DisplayModeStatus is already non-negative
     * and a listener exists. _DisplayModeStatus then takes selectedIdx whether or not anything was
     * sent.
     */
    public void SaveScheduleEvent(P2PTunnelSetting mSetting, int selectedIdx) {

        try {
            JSONArray jArray = new JSONArray();
            Tools.Log_2.Print(2, "Sch Save  switchHexList : " + Arrays.toString(switchHexList));
            Tools.Log_2.Print(2, "Sch Save TimeArray : " + Arrays.toString(_TimeArray));
            for (int i = 0; i < 7; i++) {
                JSONObject jObject = new JSONObject();
                jObject.put("Camera", channelSpinner.getSelectedItemPosition());
                jObject.put("week", switchHexList[i]);
                jObject.put("StartDateHour", _TimeArray[0]);
                jObject.put("StartDateMinute", _TimeArray[1]);
                jObject.put("EndDateHour", _TimeArray[2]);
                jObject.put("EndDateMinute", _TimeArray[3]);
                jArray.put(jObject);
            }

            if (_DisplayModeStatus >= 0)
                if (mSetting._PirSchduleListener != null)
                    mSetting._PirSchduleListener.Set(selectedIdx, jArray);
            _DisplayModeStatus = selectedIdx;
            Tools.Log_2.Print(2, "SaveScheduleEvent : " + _DisplayModeStatus);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
        }
    }

    private void alertDialogShow() {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.alert_title));
            alertDialog.setMessage(getString(R.string.alert_time_message));
            alertDialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;

                case R.id.menu_item_list_device:
                    // Setting the status to 2 first makes the guard in SaveScheduleEvent pass even
                    // when no load has succeeded. A listener must still exist for anything to be
                    // sent.
                    _DisplayModeStatus = 2;
                    SaveScheduleEvent(mSetting, _DisplayModeStatus);
                    // The screen closes right after Set is called, without waiting for the
                    // SetValue callback, which does nothing here.
                    finish();
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
        }
        // Both handled items still pass on to the superclass, and its result is what is returned.
        return super.onOptionsItemSelected(item);
    }

    private boolean checkScheduleTime() {
        return true;
    }
}
