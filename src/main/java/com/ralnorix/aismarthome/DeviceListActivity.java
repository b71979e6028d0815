/*
 * Lists the stored devices in a ListView and rebuilds that list on demand and on a repeating
 * timer. The static _this points at the live instance only from onCreate or onResume until onPause
 * or onStop. The static RefreshDeviceStatus does nothing while _this is null, so other screens may
 * call it at any time. Each refresh swaps in a fresh DeviceListAdapter, which reads its rows
 * straight from DatabaseManager. Once started, the timer runnable reschedules itself every 3000
 * ms, and only onDestroy cancels it.
 */
package com.ralnorix.aismarthome;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;
import com.mars.partial.DatabaseManager;

public class DeviceListActivity extends AppCompatActivity {

    /**
     * Static handle read by RefreshDeviceStatus and the click handlers; it is null whenever this
     * page is paused, stopped or not yet created.
     */
    public static DeviceListActivity _this = null;
    private DeviceListAdapter _DevListAdapter = null;
    private Toolbar _ToolBar = null;
    private ListView _DeviceListView = null;
    private Button _btnRemoveDevice = null;
    public static final int REQUEST_ADD_DEVICE = 0; // request add device
    public static final int REQUEST_EDIT_DEVICE = 1; // request edit device
    public static final int RESULT_ADD_DEVICE_OK = -1; // result add device ok
    public static final int RESULT_EDIT_DEVICE_OK = -2; // result edit device ok

    /**
     * Created with no looper argument, so it binds to the thread that builds the activity, and
     * each timed refresh touches the views on that thread.
     */
    private Handler _ConnectStatusCheckHandler = new Handler();
    // Refreshes the device list every 3 seconds while a tunnel exists
    private Runnable _ConnectStatusChecker = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if (MainActivity._Tunnel != null)
                {
                    // RefreshDeviceStatus checks _this itself, so while the page is paused the
                    // loop keeps ticking but changes nothing.
                    RefreshDeviceStatus();
                }
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            // The reschedule sits in its own try, so a failed refresh still leaves the loop
            // running.
            try
            {
                if (_ConnectStatusCheckHandler != null && _ConnectStatusChecker != null)
                {
                    // Each call to run(), whether from the handler or directly from onResume or
                    // AddDevice, posts one more delayed run of itself.
                    _ConnectStatusCheckHandler.postDelayed(_ConnectStatusChecker, 3000);
                }
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_device_list);

            // Set before anything can call RefreshDeviceStatus; onResume sets it again because
            // onPause and onStop clear it.
            _this = DeviceListActivity.this;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            _ToolBar = findViewById(R.id.deviceListToolbar);
            _btnRemoveDevice = findViewById(R.id.btnRemoveDevice);
            _DeviceListView = findViewById(R.id.deviceListView);

            setSupportActionBar(_ToolBar);
            final ActionBar actionBar = getSupportActionBar();

            // The title is wrapped in an HTML font tag so that Html.fromHtml yields a styled title
            // in that colour.
            String textTitleTemplate = "<font color='#DDDDDD'>" + getResources().getString(R.string.txtDeviceList) + " </font>";
            actionBar.setTitle(Html.fromHtml(textTitleTemplate));

            actionBar.setDisplayHomeAsUpEnabled(true); // left icon, = default home
            _btnRemoveDevice.setVisibility(View.GONE);

            // The button starts hidden; when pressed it removes the device MainActivity holds as
            // current, not a row picked here, and then rebuilds the list.
            _btnRemoveDevice.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Needs both a live page and an adapter, so a press before the first
                        // refresh does nothing.
                        if (_this != null && _DevListAdapter != null)
                        {
                            MainActivity.RemoveDevice(MainActivity._Device);
                            _this.RefreshDeviceStatus();
                        }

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
    public void onResume()
    {
        try
        {
            super.onResume();
            _this = DeviceListActivity.this;
            Tools.Log_2.Print(2,"DeviceListActivity  DatabaseManager.DataCount(): " + DatabaseManager.DataCount());

            // Rebuilds the list at once, and the run() call then refreshes again and starts the
            // 3000 ms loop.
            RefreshDeviceStatus();
            _ConnectStatusChecker.run();
            // Rebuilds the options menu so the add item appears or disappears if the device count
            // changed while the page was away.
            _this.invalidateOptionsMenu();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    @Override
    protected void onPause() {
        try{
            super.onPause();
            // Clearing _this turns every later RefreshDeviceStatus call, including the timer's,
            // into a no-op until onResume.
            _this = null;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    @Override
    protected void onStop() {
        try{
            super.onStop();
            _this = null;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try
        {
            // In both handled cases super.onOptionsItemSelected still runs afterwards, because the
            // return comes after the switch.
            switch (item.getItemId()) {
                case android.R.id.home:
                    if (_this != null)
                    {
                        _this.finish();
                    }
                    break;
                case R.id.menu_add_device:
                    AddDevice();
                    break;
                default:
                    break;
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            // The add-device menu is inflated only below four stored devices: with 3 it is shown,
            // with 4 the menu stays empty. Returning true still shows that possibly empty menu,
            // while false after an exception shows none.
            if (DatabaseManager.DataCount() < 4)
            {
                getMenuInflater().inflate(R.menu.menu_devlice_list, menu);
            }
            return true;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return false;
        }

    }

    /**
     * Replaces the adapter instead of notifying the old one, so each call re-reads the count and
     * rows from DatabaseManager. Any screen may call it; it returns without effect when no page is
     * live.
     */
    public static void RefreshDeviceStatus()
    {
        try
        {
            if (_this != null)
            {
                _this._DevListAdapter = new DeviceListAdapter(_this);
                _this._DeviceListView.setAdapter(_this._DevListAdapter);
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    public void AddDevice()
    {
        try
        {
            // Opens AddDeviceActivity under REQUEST_ADD_DEVICE; the run() call after it refreshes
            // at once.
            Intent intent = new Intent(DeviceListActivity.this, AddDeviceActivity.class);
            startActivityForResult(intent, REQUEST_ADD_DEVICE);
            _ConnectStatusChecker.run();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    protected void onDestroy()
    {
        try
        {
            super.onDestroy();

            // Removing the callbacks drops every pending posted run and so ends the 3000 ms loop.
            if (_ConnectStatusCheckHandler != null && _ConnectStatusChecker != null)
            {
                _ConnectStatusCheckHandler.removeCallbacks(_ConnectStatusChecker);
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
}
