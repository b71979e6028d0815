/*
 * Edits a 336-slot schedule for one of four channels, laid out as 7 rows of 48 buttons that match
 * schedule_status byte for byte. Picking a channel sends command 2124 through the tunnel. A reply
 * sets the switch, copies the returned status into schedule_status and repaints the grid. While
 * the switch is on, a tap toggles a button's tag between 0 and 1, or every button's tag when
 * select-all is ticked. Update collects the tags with GetSch, sends command 2126 with the channel,
 * the switch state and the schedule, and reports the result in a toast.
 */
package com.ralnorix.aismarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.mars.cloud.MetaClient;
import com.mars.cloud.P2PTunnel;
import com.mars.cloud.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SetCameraLightScheduleActivity extends Activity
{
    private MetaClient.Client _Client = null;
    private P2PTunnel _Tunnel = null;

    /**
     * Static reference to the running instance, passed as the context to dialogs, toasts and
     * SafeThread. onCreate and onResume set it, and back and onDestroy clear it.
     */
    @SuppressLint("StaticFieldLeak")
    public static SetCameraLightScheduleActivity _this = null;

    /**
     * Static, so its value outlives a single opening of the screen. Update always writes to this
     * channel, and it is changed only once a fetch for the new channel has returned data.
     */
    public static int channel = 0; //Support up to 4: 0, 1, 2, 3.
    /**
     * Holds one byte per button in _Buttons order, where slot = row * 48 + (col - 1); for example,
     * button6_48 is the last slot, index 335. Bytes taken from tags are 0, 1, or -1 for an
     * untagged button.
     */
    public byte[] schedule_status = new byte[336];
    /**
     * The current week's dates as yyyy-MM-dd strings, Sunday first; onCreate converts only entries
     * 0 and 6.
     */
    public String[] NextPreWeekday;
    public String firstDayOfWeek, lastDayOfWeek;
    private Spinner channelSpinner = null;
    private Switch switch_CL = null;
    private CheckBox selectAll_Chb = null;
    /**
     * Built row by row in ButtonsInit. Positions must line up with schedule_status, because GetSch
     * and RefreshUI match the two by index.
     */
    private ArrayList<Button> _Buttons = new ArrayList<>();
    protected Button btnUpdate;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView( R.layout.activity_set_camera_light_schedule );
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        // Assigned before anything below needs _this as a context for dialogs or threads.
        _this = this;

        //Common: Client object
        _Client = MainActivity._Client;
        // MainActivity._Client must already exist here; the single tunnel fetched from it serves
        // both the get and the set requests.
        _Tunnel = _Client.GetTunnel();

        // Fills _Buttons before any listener could reach RefreshUI or GetSch, which index it by
        // slot.
        ButtonsInit();

        btnUpdate = findViewById(R.id.btnUpdateSchedule_CL);
        btnUpdate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    Tools.Log_2.Print(2, "SetCameraLightScheduleActivity -> Send SetSchedule Req!");

                    // The dialog is closed in PostProcessorUI on both the success and the failure
                    // path.
                    Tools.ShowWaitingDialog(_this, "", getString(R.string.loading));

                    //Get current schedule
                    int sw;
                    // Sent as 1 when the switch is on and 0 when it is off.
                    if (switch_CL.isChecked()) sw = 1;
                    else {
                        sw = 0;
                    }

                    // Read on the tapping thread before the request starts. The returned array is
                    // schedule_status itself, now refreshed from the button tags, so sch and the
                    // field are the same buffer.
                    final byte[] sch = GetSch();

                    // Processor makes the blocking tunnel call, and PostProcessorUI closes the
                    // dialog and shows the toast. The name argument is the generated name of the
                    // empty anonymous class built here.
                    new Tools.SafeThread(_this, new Object(){}.getClass().getName())
                    {
                        byte[] setScheduleResp = null;
                        CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameralightStatusResp setCameralightStatusResp = null;

                        // Command 2126 uses the static channel as it stands when Processor runs,
                        // which can differ from its value at the time Update was tapped.
                        @Override
                        public void Processor()
                        {
                            //Set Schedule
                            setScheduleResp = _Tunnel.SendCommandAndWaitResp(0, 2126,
                                    CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameralightStatusReq.parseContent(channel, sw, sch), 3000);

                            setCameralightStatusResp = new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameralightStatusResp(setScheduleResp);
                        }

                        @Override
                        public void PostProcessorUI()
                        {
                            Tools.CloseWaitingDialog();
                            // A null reply fails the first test, so result is never read for it; a
                            // reply whose result is nonzero also shows the failure toast.
                            if(setScheduleResp != null && setCameralightStatusResp.result == 0)
                            {//Success
                                Toast.makeText(_this, getString( R.string.txtSetScheduleSuccess),Toast.LENGTH_LONG ).show();
                            }
                            else
                            {
                                Toast.makeText(_this, getString( R.string.txtSetScheduleFail),Toast.LENGTH_LONG ).show();
                            }
                        }
                    }.start();
                }
                catch(Exception ex)
                {
                    Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                }
            }
        });

        switch_CL = findViewById(R.id.switch_CL);
        switch_CL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                                              {
                                                  @Override
                                                  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                                  {
                                                      // Each toggle repaints the grid. Switching off and
                                                      // then on again resets every tag from
                                                      // schedule_status, so taps not yet sent with Update
                                                      // are lost.
                                                      RefreshUI();
                                                  }
                                              }
        );

        // Entry 0 is Sunday and entry 6 is Saturday of the current week.
        NextPreWeekday = getWeekDay();

        firstDayOfWeek = CommonMethod.convertWeekDays(NextPreWeekday[0]);
        lastDayOfWeek = CommonMethod.convertWeekDays(NextPreWeekday[6]);

        selectAll_Chb = findViewById(R.id.saChk_CL);

        // Spinner positions 0 to 3 carry labels 1 to 4; the position is the channel index sent to
        // the device.
        String[] items = new String[]{"1","2","3","4"};
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.view_list_item,items);

        channelSpinner = findViewById(R.id.channelSpinner_CL);
        channelSpinner.setAdapter(adapter);
        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long l)
            {
                try
                {
                    Tools.ShowWaitingDialog(_this, "", getString(R.string.loading));

                    new Tools.SafeThread(_this, new Object(){}.getClass().getName())
                    {
                        byte[] getScheduleResp = null;

                        @Override
                        public void Processor()
                        {
                            // Requests channel i, the newly picked position. The static channel
                            // keeps its old value until this reply is handled.
                            getScheduleResp = _Tunnel.SendCommandAndWaitResp(0, 2124,
                                    CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameralightStatusReq.parseContent(
                                            i),
                                    1024, 3000);
                        }

                        @Override
                        public void PostProcessorUI()
                        {
                            Tools.CloseWaitingDialog();
                            // channel changes only once channel i's schedule is on the grid. If the
                            // fetch returns null, the spinner goes back to channel, whose schedule
                            // the grid still shows, so Update never writes it to another channel.
                            if( getScheduleResp != null )
                            {
                                channel = i;
                                CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameralightStatusResp getCameralightStatus = new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameralightStatusResp(getScheduleResp);

                                Tools.Log_2.Print(2,"SetCameraLightScheduleActivity -> Get record schedule length : "+
                                        getCameralightStatus.status.length);

                                // setChecked calls the switch listener only when the state
                                // changes, so any RefreshUI it triggers runs before the new status
                                // is copied in.
                                if (getCameralightStatus._switch == 1) {
                                    switch_CL.setChecked(true);
                                } else {
                                    switch_CL.setChecked(false);
                                }
                                // Copies the returned status bytes over schedule_status from index
                                // 0.
                                UpdateSch(getCameralightStatus.status);
                                // Paints the new schedule whether or not the switch listener fired
                                // above.
                                RefreshUI();
                            }
                            else if (channelSpinner.getSelectedItemPosition() != channel)
                            {
                                // Moving the spinner back fires onItemSelected for channel and
                                // fetches it again. If that fetch fails too, the position already
                                // matches channel, so no further reset happens.
                                channelSpinner.setSelection(channel);
                            }
                        }
                    }.start();
                }catch(Exception ex){
                    Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Called after the listener is set, so a resulting callback fetches channel 0.
        channelSpinner.setSelection(0);
    }

    @Override
    public void onResume()
    {
        super.onResume ();

        try
        {
            // Restores the static handle whenever this screen comes back to the front.
            _this = this;
        }
        catch(Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        try
        {
            // Clears the static handle so the destroyed screen is no longer referenced by it.
            _this = null;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            try
            {
                // Cleared before finish(); onDestroy clears it again.
                _this = null;
                finish();
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
        // Only back is consumed; other keys (volume and so on) reach the default Activity handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }


    //Helper function
    private void ButtonsInit()
    {
        String name;
        for(int row=0;row<7;row++)
        {
            for(int col=1;col<49;col++)
            {
                try
                {
                    // Builds names such as button0_1 through button6_48 and resolves each to a
                    // view id by name; for example, button1_1 becomes index 48. The first failed
                    // lookup logs and returns, leaving only the buttons found before it in
                    // _Buttons.
                    name = "button" + String.format("%d", row ) + "_" + String.format("%d", col );
                    Button btn = findViewById(this.getResources().getIdentifier(name, "id", this.getPackageName()));
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ScheduleButtonsPress(v);
                        }
                    });
                    _Buttons.add(btn);
                }
                catch(Exception ex){
                    Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
                    return;
                }
            }
        }
    }

    private void ScheduleButtonsPress(View view)
    {
        try
        {
            // Taps are ignored while the switch is off.
            if(!switch_CL.isChecked()) return;
            int _status;
            // The next state is derived from the tag: null gives -1; otherwise the state is (tag +
            // 1) % 2, which maps 0 to 1, 1 to 0 and -1 to 0.
            if(view.getTag() == null) _status = -1;
            else _status = ((int)view.getTag() + 1) % 2;
            Tools.Log_2.Print(2, "_status : "+_status);

            // With select-all ticked, every button takes the tapped button's next state. A state
            // of -1 falls through the switch and leaves the grid as it was.
            if(selectAll_Chb.isChecked())
            {
                switch (_status)
                {
                    case 0:
                        for (int i = 0; i < _Buttons.size(); i++) {
                            _Buttons.get(i).setBackground(null);
                            _Buttons.get(i).setTag(_status);
                        }
                        break;
                    case 1:
                        for (int i = 0; i < _Buttons.size(); i++) {
                            _Buttons.get(i).setBackground(getDrawable(R.drawable.schedule_selected));
                            _Buttons.get(i).setTag(_status);
                        }
                        break;
                }
            }
            else
            {
                switch (_status)
                {
                    case 0:
                        view.setBackground(null);
                        break;
                    case 1:
                        view.setBackground(getDrawable(R.drawable.schedule_selected));
                        break;
                    // Runs only for a state of -1, which is then written back as the tag.
                    default:
                        view.setBackground(null);
                }
                view.setTag(_status);
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    public byte[] GetSch()
    {
        try
        {
            for(int i=0; i<_Buttons.size(); i++)
            {
                // An untagged button becomes -1. Tags are Integers, set either by boxing in
                // ScheduleButtonsPress or by Integer.valueOf in RefreshUI.
                int _status = (_Buttons.get(i).getTag() == null)?-1:(int)_Buttons.get(i).getTag();
                schedule_status[i] = (byte) _status;
            }
            // Returns the field array itself; the method returns null only if reading or casting a
            // tag throws.
            return schedule_status;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return null;
        }
    }

    public void UpdateSch(byte[] get_schedule)
    {
        try
        {
            // Copies as many bytes as get_schedule holds. Fewer than 336 leaves the remaining
            // slots unchanged; more than 336 makes arraycopy throw before writing anything, which
            // is logged.
            System.arraycopy(get_schedule, 0, schedule_status, 0, get_schedule.length);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    public void RefreshUI()
    {
        try
        {
            // Switch off: every button is painted grey and its tag is kept. Switch on: each tag is
            // reset from schedule_status, with 1 drawn with the selected drawable and any other
            // value drawn with no background.
            if(!switch_CL.isChecked())
            {
                for(int i=0; i<_Buttons.size(); i++)
                {
                    _Buttons.get(i).setBackground(null);
                    _Buttons.get(i).setBackgroundColor(Color.GRAY);
                }
            }
            else
            {
                // Indexes _Buttons for all 336 slots, so it relies on the list holding one button
                // per slot.
                for(int i=0; i<schedule_status.length; i++)
                {
                    _Buttons.get(i).setTag(Integer.valueOf(schedule_status[i]));
                    switch (schedule_status[i]) {
                        case 0:
                            _Buttons.get(i).setBackground(null);
                            break;
                        case 1:
                            _Buttons.get(i).setBackground(getDrawable(R.drawable.schedule_selected));
                            break;
                        default:
                            _Buttons.get(i).setBackground(null);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    //Get current week days, start from sunday to saturday.
    public String [] getWeekDay()
    {
        try
        {
            Calendar cal = Calendar.getInstance();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The add below works because DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); on a
            // Saturday (7), it adds -6 days and lands on Sunday.
            String [] days = new String [7];

            // move to the first day of this week
            cal.add(Calendar.DATE, -cal.get(Calendar.DAY_OF_WEEK) + 1);

            for (int i = 0; i < 7; i++)
            {
                // Each date is formatted before the calendar moves on one day, so days[0] is
                // Sunday and days[6] is Saturday.
                days[i] = sdf.format(cal.getTime());
                cal.add(Calendar.DATE, 1);
            }
            return days;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return null;
        }
    }
}
