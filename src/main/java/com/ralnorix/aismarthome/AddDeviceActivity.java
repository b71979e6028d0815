/*
 * Screen for entering a new device by UID, nickname and security code, then passing it to
 * MainActivity.AddDevice. The UID can be typed, filled from a QR scan, or picked from a LAN search
 * dialog. For a scan, QRCodeScanActivity leaves its result in the static _QRCodeScanResult, which
 * onActivityResult reads and SetUID cleans. For a LAN search, a background thread collects hits
 * and hands them to listDevices for the dialog's list. Views are looked up and listeners attached
 * in onResume rather than onCreate, so the view fields stay null until the first resume. On a
 * successful add the activity finishes; otherwise the text that AddDevice returns is shown in an
 * alert.
 */
package com.ralnorix.aismarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;
import com.mars.partial.CameraSet;
import com.mars.partial.DeviceInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddDeviceActivity extends  AppCompatActivity {

    /**
     * Static handle to the live instance. The OK and Cancel handlers and ShowAlert go through it
     * rather than `this`, so it must be set in onCreate before any of them can run. It is cleared
     * when that instance is destroyed.
     */
    public static AddDeviceActivity _AddDeviceActivity = null;

    private Toolbar _ToolBar = null;
    private EditText edtUID;
    /**
     * Request code passed to startActivityForResult for the scan and matched in onActivityResult.
     */
    private final int REQUEST_CODE_GETUID_BY_SCAN_BARCODE = 0;
    private Button btnScan;
    private Button btnSearch;
    private Button btnOK;
    private Button btnCancel;
    private EditText edtName;
    private EditText edtSecurityCode;
    /**
     * One LAN search hit; each list row shows its UID and IP.
     */
    private class SearchResult {
        public String UID = null;
        public String IP = null;

        public SearchResult(String strUID, String strIP, int nPort) {
            this.UID = strUID;
            this.IP = strIP;
        }
    }

    /**
     * Feeds the search dialog's list straight from the outer listDevices. Its count and items
     * therefore follow that list as soon as the adapter is notified.
     */
    private class SearchResultListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public SearchResultListAdapter(LayoutInflater inflater) {
            this.mInflater = inflater;
        }

        @Override
        public int getCount() {
            return listDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return listDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the position, matching the one-to-one mapping between rows and
            // listDevices.
            return position;
        }

        /**
         * Caches a row's two TextViews in the row view's tag, so a recycled row skips the
         * findViewById lookups.
         */
        public final class ViewHolder {
            public TextView uid;
            public TextView ip;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                SearchResult result = (SearchResult) getItem(position);
                ViewHolder holder = null;
                // A row is inflated only when the list offers no recycled view. Otherwise the
                // holder stored in the tag is reused.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.search_device_result, null);
                    holder = new ViewHolder();
                    holder.uid = convertView.findViewById(R.id.uid);
                    holder.ip = convertView.findViewById(R.id.ip);

                    convertView.setTag(holder);
                    }
                else
                    {
                        holder = (ViewHolder) convertView.getTag();
                    }
                holder.uid.setText(result.UID);
                holder.ip.setText(result.IP);
                return convertView;
            }
            catch(Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
            // Reached only when building the row threw.
            return null;
        }
    }

    /**
     * Filled on the UI thread with the LAN search's results and read by the adapter and the item
     * click handler. Rows map one to one to entries by position.
     */
    private ArrayList<SearchResult> listDevices = new ArrayList<SearchResult>();
    /**
     * Matches intents whose action is this class's fully qualified name.
     */
    private IntentFilter filter;

    /**
     * The dialog from the most recent Search press, replaced on each press. PostProcessorUI and
     * the item click handler reach the dialog through this field, so they act on whichever dialog
     * is current when they run.
     */
    private AlertDialog _dlgSearchByLan = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setTitle(this.getText(R.string.dialog_AddCamera));
            setContentView(R.layout.add_device);
            // Set first, before any handler that goes through the static handle can run.
            _AddDeviceActivity = this;
            // Locks the screen to portrait.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            LinearLayout toolbarLayout = findViewById(R.id.addDeviceToolbarLayout);
            _ToolBar = findViewById(R.id.addDeviceToolbar);

            setSupportActionBar(_ToolBar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(Html.fromHtml (
                    "<font color='#DDDDDD'>" + getResources().getString(R.string.add_device) + " </font>"));
            actionBar.setDisplayHomeAsUpEnabled(true);

            filter = new IntentFilter();
            filter.addAction(AddDeviceActivity.class.getName());

            // With no launching intent, the toolbar and the Cancel button are hidden.
            if (getIntent() == null) {
                toolbarLayout.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
            }

            // Keeps the soft keyboard hidden when the screen opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        }
        catch(Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        try {
            Tools.Log_2.Print(3, "MainActivity onResume");
            super.onResume();
            // Runs on every resume, so the views are found again and each listener is replaced
            // with the same one. SetUID depends on this having run, which is why it checks edtUID
            // for null.
            edtUID = findViewById(R.id.edtUID);
            edtSecurityCode = findViewById(R.id.edtSecurityCode);
            edtName = findViewById(R.id.edtNickName);

            btnScan = findViewById(R.id.btnScan);
            btnScan.setOnClickListener(btnScanClickListener);

            btnSearch = findViewById(R.id.btnSearch);
            btnSearch.setOnClickListener(btnSearchOnClickListener);
            btnOK = findViewById(R.id.btnOK);
            btnOK.setOnClickListener(btnOKOnClickListener);
            btnCancel = findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(btnCancelOnClickListener);
        }
        catch(Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    private View.OnClickListener btnScanClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // Clearing the shared result first means a result left by an earlier scan is not
                // applied again when this scan sets none, because onActivityResult skips an empty
                // result.
                QRCodeScanActivity._QRCodeScanResult = "";
                Intent intent = new Intent(AddDeviceActivity.this, QRCodeScanActivity.class);
                AddDeviceActivity.this.startActivityForResult(intent, REQUEST_CODE_GETUID_BY_SCAN_BARCODE);
            }
            catch(Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
        }
    };

    private View.OnClickListener btnSearchOnClickListener = new View.OnClickListener() {

        // Each call starts a new SafeThread with its own found list, so overlapping searches never
        // mix their hits. Whichever finishes last decides what the list shows.
        public void DoSearchCamera() {

            new Tools.SafeThread(AddDeviceActivity.this,
                    Tools.GetFunctionName(new Object() {}.getClass())) {

                // This search's results, gathered here and handed to listDevices on the UI thread.
                private ArrayList<SearchResult> found = new ArrayList<SearchResult>();

                public void Processor() {
                    try {
                        JSONArray jsonAry = CameraSet.SearchByLan(3000);

                        if (jsonAry != null) {
                            // Entries with no uid or an empty uid are skipped. A missing ipaddr
                            // becomes "" and a missing port becomes 0. For example, an entry of
                            // {"uid":"X1","port":80} becomes a hit with UID X1 and IP "".
                            for (int i=0;i<jsonAry.length();i++) {
                                JSONObject jsonObj = jsonAry.getJSONObject(i);
                                String uid = jsonObj.optString("uid", "");
                                if(uid.length() > 0) {
                                    found.add(new SearchResult(
                                            uid,
                                            jsonObj.optString("ipaddr", ""),
                                            jsonObj.optInt("port", 0)));
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }

                public void PostProcessorUI() {
                    // The views are looked up on the current dialog, so if Search was pressed
                    // again before this thread ended, its results go into the newer dialog. The
                    // null checks cover a view that cannot be found.
                    ListView lstSearchResult = _dlgSearchByLan.findViewById(R.id.lstSearchResult);
                    ProgressBar useProgressBar = _dlgSearchByLan.findViewById(R.id.pbLanSearch);
                    if (useProgressBar != null)
                        useProgressBar.setVisibility(View.GONE);

                    // The results replace the earlier ones, so pressing Refresh does not append
                    // to them. The adapter reads listDevices directly, so notifying it is enough
                    // to show the new rows.
                    listDevices.clear();
                    listDevices.addAll(found);
                    if (lstSearchResult != null && lstSearchResult.getAdapter() != null) {
                        ((SearchResultListAdapter)lstSearchResult.getAdapter()).notifyDataSetChanged();
                    }
                }
            }.start();
        }

        public void onClick(View v) {

            try {
                // A fresh dialog, adapter and Refresh handler are built on every press.
                _dlgSearchByLan = null;
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(AddDeviceActivity.this, R.style.HoloAlertDialog));
                 _dlgSearchByLan = builder.create();

                _dlgSearchByLan.setTitle(AddDeviceActivity.this.getText(R.string.dialog_LanSearch));
                _dlgSearchByLan.setIcon(android.R.drawable.ic_menu_more);

                LayoutInflater inflater = _dlgSearchByLan.getLayoutInflater();
                View layout = inflater.inflate(R.layout.search_device, null);
                _dlgSearchByLan.setView(layout);

                ProgressBar pbLanSearch = layout.findViewById(R.id.pbLanSearch);
                ListView lstSearchResult = layout.findViewById(R.id.lstSearchResult);
                Button btnRefresh = layout.findViewById(R.id.btnRefresh);

                lstSearchResult.setAdapter(new SearchResultListAdapter(_dlgSearchByLan.getLayoutInflater()));
                lstSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // The position indexes listDevices directly, which holds because the adapter
                    // serves rows from the same list in the same order.
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        SearchResult st = listDevices.get(position);
                        edtUID.setText(st.UID);
                        _dlgSearchByLan.dismiss();
                    }
                });
                // The progress bar is shown here and hidden in PostProcessorUI once the search
                // returns.
                pbLanSearch.setVisibility(View.VISIBLE);
                btnRefresh.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DoSearchCamera();
                    }
                });
                // Showing the dialog first installs its content view, so the dialog-level
                // findViewById calls in PostProcessorUI can find the list and the progress bar.
                _dlgSearchByLan.show();
                DoSearchCamera();
            }
            catch(Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
        }
     };

    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // The UID and the security code are trimmed before the empty check, but the
                // nickname is not. A nickname of "   " therefore passes, while a UID of "   " is
                // rejected with the toast.
                if (edtUID.getText().toString().trim().length() == 0 ||
                   edtName.getText().toString().length() == 0 ||
                   edtSecurityCode.getText().toString().trim().length() == 0) {
                    Toast.makeText(AddDeviceActivity.this.getApplication(),
                            AddDeviceActivity.this.getApplication().getText(R.string.tips_all_field_can_not_empty).toString(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The trimmed UID is passed twice, the user name is the literal "admin", and the
                // remaining arguments are fixed values.
                DeviceInfo info = new DeviceInfo(0L,
                    edtUID.getText().toString().trim(),
                    edtName.getText().toString(),
                    edtUID.getText().toString().trim(),
                    "admin",
                        edtSecurityCode.getText().toString().trim(), "",
                    180, 2, 0, null);


                String addResult = MainActivity.AddDevice(info);
                // AddDevice reports success as the text "true" in any letter case. Any other text
                // is taken as a message and shown to the user.
                if (addResult.toLowerCase().equals("true")) {
                    // The keyboard is hidden from the security code field before the screen
                    // closes.
                    Tools.HideSoftKeyboard(edtSecurityCode);
                    AddDeviceActivity._AddDeviceActivity.finish();
                }
                else {
                    AddDeviceActivity.this.ShowAlert(
                            getText(R.string.tips_warning),
                            addResult,
                            getString(R.string.ok));
                }
            }
            catch(Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
        }
    };

    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            try {
                AddDeviceActivity._AddDeviceActivity.finish();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }
    };
    /**
     * Cleans a scanned code and places it in the UID field. It returns quietly when the views are
     * not ready yet or the code is too short.
     */
    public void SetUID(String uid) {
        try {
            if (edtUID == null)
                return;

            // Codes shorter than 20 characters are ignored. A code of exactly 20 characters is
            // used unchanged, and only longer codes are filtered.
            if (uid == null || uid.length() < 20)
                return;

            // Keep only upper-case letters and digits from longer scan results
            String tmp = "";
            // For example, "UID:ABCDEFGHJK12345678x" (23 characters) becomes
            // "UIDABCDEFGHJK12345678": the ':' and the lower-case 'x' are dropped. The filtered
            // length is not checked again, so the result can end up shorter than 20.
            if (uid.length() > 20) {
                for (int i=0;i< uid.length();i++) {
                    if (uid.substring(i, i+1).matches("[A-Z0-9]{1}"))
                        tmp += uid.substring(i, i+1);
                }
                uid = tmp;
            }

            Tools.Log_2.Print(3, "AddDevice get QRcode : " + uid);
            edtUID.setText(uid);
            edtUID.invalidate();
            // Moves focus to the security code field, the next one the user has to fill.
            edtSecurityCode.requestFocus();
        }
        catch(Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        try {
            Tools.Log_2.Print(3, "requestCode : " + reqCode);
            Tools.Log_2.Print(3, "resultCode : " + resultCode);

            switch (reqCode) {
                case REQUEST_CODE_GETUID_BY_SCAN_BARCODE:
                    // resultCode is not examined; a non-empty shared scan result alone decides
                    // whether SetUID runs.
                    if (QRCodeScanActivity._QRCodeScanResult.length() > 0) {
                        SetUID(QRCodeScanActivity._QRCodeScanResult);
                    }
                    break;
                default:
                    break;
            }
        }
        catch(Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            switch (item.getItemId()) {
                // The toolbar's up arrow closes the screen.
                case android.R.id.home:
                    this.finish();
                    break;
                default:
                    break;
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        // super is called even after home has been handled here.
        return super.onOptionsItemSelected(item);
    }

    public void ShowAlert(CharSequence title, CharSequence msg, CharSequence btnYes) {
        try {
            // Uses the static handle as the dialog's context, so it depends on a live instance
            // being registered.
            AlertDialog.Builder builder = new AlertDialog.Builder(AddDeviceActivity._AddDeviceActivity);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(btnYes, new DialogInterface.OnClickListener() {
                // The empty handler only lets the button close the alert.
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            }).show();
        }
        catch(Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the handle only if it still points at this instance, so destroying an older
        // instance late does not wipe a newer one's handle.
        if (_AddDeviceActivity == this)
            _AddDeviceActivity = null;
    }
}
