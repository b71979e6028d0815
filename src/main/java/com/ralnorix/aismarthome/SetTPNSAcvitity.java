/*
 * Shows a list of push-notification interval choices for the current device and saves the one the
 * user taps. MainActivity._Device.TpnsInterval holds the chosen list index, while the push service
 * is given the matching interval in seconds. A tap converts the index to seconds, updates
 * _CurrentValue and the device record, sends the seconds through
 * IOTCPushMessageService2.UpdateDevice, and saves the device with MainActivity.UpdateDevice. It
 * then shows a success toast and closes the screen. On each resume, RefreshStatus copies the
 * stored index back into _CurrentValue and scrolls to and redraws the matching row.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;
import com.mars.partial.IOTCPushMessageService2;

import java.util.ArrayList;

public class SetTPNSAcvitity extends AppCompatActivity
{
    private ListView _ListView = null;
    /**
     * Index into the TPNSInterval array, not a number of seconds. getView changes a negative value
     * to 0.
     */
    private int _CurrentValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_set_tpns);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Toolbar toolbar = findViewById(R.id.Toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.txtTPNSInterval));
            actionBar.setDisplayHomeAsUpEnabled(true);
            String[] arrValue = getResources().getStringArray(R.array.TPNSInterval);
            // The stored index is read before the adapter is attached, so the first drawing
            // already highlights the saved choice.
            _CurrentValue = MainActivity._Device.TpnsInterval;
            ArrayList<String> list = new ArrayList<>();
            for(String str : arrValue) list.add(str);
            ValueAdapter dataAdapter = new ValueAdapter(this, R.layout.view_list_item, list);
            _ListView = findViewById(R.id.tpnsListView);
            _ListView.setAdapter(dataAdapter);
            _ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
                {
                    try
                    {
                        Tools.ShowWaitingDialog(SetTPNSAcvitity.this, "", getString(R.string.set_loading));
                        new Tools.SafeThread(SetTPNSAcvitity.this, new Object(){}.getClass().getName())
                        {
                            @Override
                            public void Processor()
                            {
                                // push interval in seconds for the selected list entry
                                int value = -1;
                                // Each list position maps to a fixed number of seconds. For
                                // example, position 3 gives 300 and position 5 gives 1800. A
                                // position outside 0 to 5 leaves value at -1, and that -1 is still
                                // passed to the push service below.
                                switch (position)
                                {
                                    case 0:
                                        value = 0;
                                        break;
                                    case 1:
                                        value = 60;
                                        break;
                                    case 2:
                                        value = 180;
                                        break;
                                    case 3:
                                        value = 300;
                                        break;
                                    case 4:
                                        value = 600;
                                        break;
                                    case 5:
                                        value = 1800;
                                        break;
                                }
                                _CurrentValue = position;
                                // The device keeps the list index rather than the seconds, so
                                // reopening the screen can highlight the row directly.
                                MainActivity._Device.TpnsInterval = position;
                                // The push service receives the seconds for this device's UID. The
                                // device record is saved after that call.
                                IOTCPushMessageService2.UpdateDevice(MainActivity._Device.UID, value);
                                MainActivity.UpdateDevice(MainActivity._Device);
                            }

                            @Override
                            public void PostProcessorUI()
                            {
                                Tools.CloseWaitingDialog();
                                // The toast and finish run after every completed Processor call.
                                // No return value from the update calls is read here.
                                Toast.makeText(SetTPNSAcvitity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }.start();
                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    public void onResume()
    {
        try
        {
            super.onResume();
            // Reading the stored index again on each resume keeps the highlight in step with the
            // device record.
            RefreshStatus(0);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private void RefreshStatus(final int time_out)
    {
        try
        {
            // Processor only copies the stored index, and PostProcessorUI applies it to the list.
            new Tools.SafeThread(this)
            {
                @Override
                public void Processor()
                {
                    _CurrentValue = MainActivity._Device.TpnsInterval;
                }

                @Override
                public void PostProcessorUI()
                {
                    // If the field has not been set yet, the list is looked up by its id here.
                    if(_ListView == null) _ListView = findViewById(R.id.tpnsListView);
                    if(_ListView != null)
                    {
                        ValueAdapter adapter = (ValueAdapter)_ListView.getAdapter();
                        // Single-choice mode is set, the adapter is reattached, and the list is
                        // scrolled to the stored row. notifyDataSetChanged then redraws the rows
                        // in the right colours. For example, a TpnsInterval of 2 scrolls to row 2
                        // and draws it in black.
                        _ListView.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
                        _ListView.setSelected(true);
                        _ListView.setAdapter(adapter);
                        _ListView.requestFocusFromTouch();
                        _ListView.setSelection(_CurrentValue);
                        adapter.notifyDataSetChanged();
                    }
                }
            }.start();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            if (item.getItemId() == android.R.id.home)
            {
                finish();
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Colours list rows by comparing each row position with the activity's _CurrentValue.
     */
    private class ValueAdapter extends ArrayAdapter<String>
    {
        public ValueAdapter(Context context, int textViewResourceId, ArrayList<String> objects)
        {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup paerent)
        {
            try
            {
                String txtValue = getItem(position);
                // A new row is inflated on every call and convertView is not reused.
                convertView = LayoutInflater.from(paerent.getContext()).inflate(R.layout.view_list_item, paerent, false);
                TextView txtView = convertView.findViewById(R.id.text1);
                // A negative value is written back as 0 in the shared field, which highlights the
                // first row.
                if(_CurrentValue < 0) _CurrentValue = 0;
                txtView.setText(txtValue);
                txtView.setTextColor(position == _CurrentValue ? Color.BLACK : Color.LTGRAY);
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                return null;
            }
            return convertView;
        }
    }
}
