/*
 * Shows an information screen for the connected device. onCreate sets up the toolbar and fills in
 * this app's version name plus the IOTCAPIs and AVAPIs library versions. onResume asks the shared
 * MainActivity._Tunnel for network details and a storage summary, and stores the answers in the
 * _DeviceData JSON object. PostProcessorUI then writes that object into the layout, turning byte
 * counts into readable units. _DeviceData is kept for the activity's lifetime, so the tunnel
 * queries run only while it is still null, and each resume redraws from the stored values. Back
 * and the toolbar Up button both close the screen.
 */
package com.ralnorix.aismarthome;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import org.json.JSONObject;

public class ViewDeviceInfoActivity extends AppCompatActivity {
    /**
     * Device details gathered in Processor and read back by the same key names in PostProcessorUI.
     * Renaming a key on one side makes the display quietly show defaults, because the opt getters
     * never throw on a missing key.
     */
    private JSONObject _DeviceData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_view_device_info);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            Toolbar toolbar = findViewById(R.id.deviceInfoToolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.basicSetting_device_info));
            actionBar.setDisplayHomeAsUpEnabled(true);

            TextView txtBattery_Version = findViewById(R.id.txtBattery_Version);
            TextView txtIOTCAPIs_Version = findViewById(R.id.txtIOTCAPIs_Version);
            TextView txtAVAPIs_Version = findViewById(R.id.txtAVAPIs_Version);

            // Shows this app's versionName from the package manager; a lookup failure is handled
            // by the surrounding catch.
            txtBattery_Version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            txtIOTCAPIs_Version.setText(IOTCAPIs.GetVersion());
            txtAVAPIs_Version.setText(AVAPIs.GetVersion());
        } catch (Exception ex) {
            // An empty anonymous class is created in place so its Class object carries the
            // enclosing class and method for the log call.
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Closes the activity directly instead of calling the superclass handler.
            finish();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // Keeps the soft keyboard hidden when the screen comes back.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Opened on every resume, even when the stored data is reused, and closed at the start
            // of PostProcessorUI.
            Tools.ShowWaitingDialog(this, "", getString(R.string.loading));

            // Processor gathers the data and PostProcessorUI renders it; both are hooks of
            // Tools.SafeThread, which is started at the end of this block.
            new Tools.SafeThread(this, new Object() {
            }.getClass().getName()) {
                @Override
                public void Processor() {
                    try {
                        // Without a tunnel nothing is fetched and _DeviceData stays null, so the
                        // next resume tries again and PostProcessorUI leaves the views untouched.
                        if (MainActivity._Tunnel != null) {
                            if (_DeviceData == null) {
                                // Assigned before any command is sent. If a command or its parsing
                                // throws, the partly filled object remains, and later resumes skip
                                // the queries because it is no longer null.
                                _DeviceData = new JSONObject();

                                byte[] GetCameraNetStatus_Buffer = new byte[36];
                                // Sends command code 2092 with a zeroed 36-byte payload and takes
                                // the returned byte array as the response.
                                byte[] Resp = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2092, GetCameraNetStatus_Buffer, 3000);
                                // The new instance is discarded: the values copied next are static
                                // fields of the class, read after this constructor call.
                                new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp(Resp);
                                _DeviceData.put("UID", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.UID);
                                _DeviceData.put("rx_info", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.RX_Info);
                                _DeviceData.put("tx1_info", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.TX1_Info);
                                _DeviceData.put("tx2_info", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.TX2_Info);
                                _DeviceData.put("tx3_info", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.TX3_Info);
                                _DeviceData.put("tx4_info", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.TX4_Info);
                                // Shown later as STATIC IP when greater than 0, and as DHCP
                                // otherwise.
                                _DeviceData.put("mode", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.mode);
                                _DeviceData.put("device_ipaddr", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.ipAddress);
                                _DeviceData.put("netmask", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.mask);
                                _DeviceData.put("gateway_ipaddr", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.gateway);
                                _DeviceData.put("device_MACaddr", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.MAC);

                                byte[] Get_Storage_Info_Buffer = new byte[36];
                                // The storage query reuses Resp and is sent the same way with
                                // command code 2128.
                                Resp = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2128, Get_Storage_Info_Buffer, 3000);
                                new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetStroageInfoResp(Resp);
                                // When both report status 1, USB wins: SD_Status=1 and
                                // USB_Status=1 takes this branch and stores type 2 with the USB
                                // sizes. The SD branch below therefore runs only when USB is not
                                // reported.
                                if (CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetStroageInfoResp.SD_Status == 1 && CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetStroageInfoResp.USB_Status == 1) {
                                    _DeviceData.put("storage_type", 2); //0=None, 1=SDCard, 2=USB storage
                                    _DeviceData.put("storage_free", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetStroageInfoResp.USB_FREE);
                                    _DeviceData.put("storage_total", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetStroageInfoResp.USB_TOTAL);
                                } else if (CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetStroageInfoResp.SD_Status == 1) {
                                    _DeviceData.put("storage_type", 1); //0=None, 1=SDCard, 2=USB storage
                                    _DeviceData.put("storage_free", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetStroageInfoResp.SD_FREE);
                                    _DeviceData.put("storage_total", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetStroageInfoResp.SD_TOTAL);
                                } else if (CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetStroageInfoResp.USB_Status == 1) {
                                    _DeviceData.put("storage_type", 2); //0=None, 1=SDCard, 2=USB storage
                                    _DeviceData.put("storage_free", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetStroageInfoResp.USB_FREE);
                                    _DeviceData.put("storage_total", CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetStroageInfoResp.USB_TOTAL);
                                } else {
                                    // No sizes are stored here, so PostProcessorUI reads the
                                    // defaults 0 and -1, but its default branch hides those rows
                                    // anyway.
                                    _DeviceData.put("storage_type", 0); //0=None, 1=SDCard, 2=USB storage
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }

                @Override
                @SuppressLint("SetTextI18n")
                public void PostProcessorUI() {
                    // Runs before the null check, so the waiting dialog also closes when nothing
                    // was fetched.
                    Tools.CloseWaitingDialog();

                    if (_DeviceData != null) {
                        // A missing storage_type gives -1, which reaches the default branch and
                        // shows None. A missing mode also gives -1 and displays as DHCP.
                        int storage_type = _DeviceData.optInt("storage_type", -1);
                        long storage_free_size = _DeviceData.optLong("storage_free", 0);
                        long storage_total_size = _DeviceData.optLong("storage_total", -1);
                        int mode = _DeviceData.optInt("mode", -1);

                        // Calculate storage
                        double kb = (double) storage_free_size / 1024;
                        // Worked example: 3,221,225,472 free bytes gives kb 3,145,728, mb 3072 and
                        // gb 3.0, so the text becomes "3.00 GB".
                        double mb = kb / 1024;
                        double gb = mb / 1024;
                        String free_storage_size;
                        // The comparisons are strict, so exactly 1 GB (gb 1.0) falls through to
                        // the MB branch and shows "1024.00 MB".
                        if (gb > 1) {
                            free_storage_size = String.format("%.02f GB", gb);
                        } else if (mb > 1) {
                            free_storage_size = String.format("%.02f MB", mb);
                        } else if (kb > 1) {
                            free_storage_size = String.format("%.02f KB", kb);
                        } else {
                            // Counts up to 1024 bytes, and negative values such as the -1 total
                            // default, end here; 512 shows as "512.00 Byte". String.format uses
                            // the default locale, so the decimal separator may be a comma.
                            free_storage_size = String.format("%.02f Byte", (double) storage_free_size / 1);
                        }
                        // Same unit ladder for the total size, reusing the kb, mb and gb
                        // variables.
                        kb = (double) storage_total_size / 1024;
                        mb = kb / 1024;
                        gb = mb / 1024;
                        String total_storage_size;
                        if (gb > 1) {
                            total_storage_size = String.format("%.02f GB", gb);
                        } else if (mb > 1) {
                            total_storage_size = String.format("%.02f MB", mb);
                        } else if (kb > 1) {
                            total_storage_size = String.format("%.02f KB", kb);
                        } else {
                            total_storage_size = String.format("%.02f Byte", (double) storage_total_size / 1);
                        }

                        TextView txtDeviceUID = findViewById(R.id.txtDeviceUID);
                        TextView txtDeviceModel = findViewById(R.id.txtDeviceModel);
                        TextView txtCamVserion1 = findViewById(R.id.txtCamVserion1);
                        TextView txtCamVserion2 = findViewById(R.id.txtCamVserion2);
                        TextView txtCamVserion3 = findViewById(R.id.txtCamVserion3);
                        TextView txtCamVserion4 = findViewById(R.id.txtCamVserion4);
                        TextView txtNetMode = findViewById(R.id.txtNetMode);
                        TextView txtIpAddress = findViewById(R.id.txtIpAddress);
                        TextView txtNetMask = findViewById(R.id.txtNetMask);
                        TextView txtGatewayAddress = findViewById(R.id.txtGatewayAddress);
                        TextView txtMACAddress = findViewById(R.id.txtMACAddress);
                        RelativeLayout rl_Storage_Free_Size = findViewById(R.id.rl_storage_free_size);
                        RelativeLayout rl_Storage_Total_Size = findViewById(R.id.rl_storage_total_size);
                        ImageView imgView_Storage_Free_Sizse = findViewById(R.id.iv_storage_free_size);
                        ImageView imgView_Storage_Total_Size = findViewById(R.id.iv_storage_total_size);
                        TextView txtStorageType = findViewById(R.id.txtStorageType);
                        TextView txtView_FreeSize = findViewById(R.id.textView_FreeSize);
                        TextView txtView_TotalSize = findViewById(R.id.textView_TotalSize);
                        TextView txtStorageFreeSize = findViewById(R.id.txtST_Free);
                        TextView txtStorageTotalSize = findViewById(R.id.txtST_Total);

                        txtDeviceUID.setText(_DeviceData.optString("UID", ""));
                        // rx_info fills the model field, and tx1_info to tx4_info fill the four
                        // camera version fields in order.
                        txtDeviceModel.setText(_DeviceData.optString("rx_info", ""));
                        txtCamVserion1.setText(_DeviceData.optString("tx1_info", ""));
                        txtCamVserion2.setText(_DeviceData.optString("tx2_info", ""));
                        txtCamVserion3.setText(_DeviceData.optString("tx3_info", ""));
                        txtCamVserion4.setText(_DeviceData.optString("tx4_info", ""));
                        txtNetMode.setText(mode > 0 ? "STATIC IP" : "DHCP");
                        txtIpAddress.setText(_DeviceData.optString("device_ipaddr", ""));
                        txtGatewayAddress.setText(_DeviceData.optString("gateway_ipaddr", ""));
                        txtNetMask.setText(_DeviceData.optString("netmask", ""));
                        txtMACAddress.setText(_DeviceData.optString("device_MACaddr", ""));

                        // Types 1 and 2 show both size rows with type-specific labels. Any other
                        // value hides the rows and clears their texts, so stale sizes from an
                        // earlier layout state are not left visible.
                        switch (storage_type) {
                            case 1: //0=None, 1=SDCard, 2=USB storage
                                rl_Storage_Free_Size.setVisibility(View.VISIBLE);
                                rl_Storage_Total_Size.setVisibility(View.VISIBLE);
                                imgView_Storage_Free_Sizse.setVisibility(View.VISIBLE);
                                imgView_Storage_Total_Size.setVisibility(View.VISIBLE);
                                txtStorageType.setText("SD Card");
                                txtView_FreeSize.setText(getString(R.string.sd_card_free_size));
                                txtView_TotalSize.setText(getString(R.string.sd_card_total_size));
                                txtStorageFreeSize.setText(free_storage_size);
                                txtStorageTotalSize.setText(total_storage_size);
                                break;
                            case 2: //0=None, 1=SDCard, 2=USB storage
                                rl_Storage_Free_Size.setVisibility(View.VISIBLE);
                                rl_Storage_Total_Size.setVisibility(View.VISIBLE);
                                imgView_Storage_Free_Sizse.setVisibility(View.VISIBLE);
                                imgView_Storage_Total_Size.setVisibility(View.VISIBLE);
                                txtStorageType.setText("USB");
                                txtView_FreeSize.setText(getString(R.string.usb_free_size));
                                txtView_TotalSize.setText(getString(R.string.usb_total_size));
                                txtStorageFreeSize.setText(free_storage_size);
                                txtStorageTotalSize.setText(total_storage_size);
                                break;
                            default:
                                rl_Storage_Free_Size.setVisibility(View.GONE);
                                rl_Storage_Total_Size.setVisibility(View.GONE);
                                imgView_Storage_Free_Sizse.setVisibility(View.GONE);
                                imgView_Storage_Total_Size.setVisibility(View.GONE);
                                txtStorageType.setText("None");
                                txtView_FreeSize.setText("");
                                txtView_TotalSize.setText("");
                                txtStorageFreeSize.setText("");
                                txtStorageTotalSize.setText("");
                                break;
                        }
                    }
                }
            }.start();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // android.R.id.home is the Up arrow enabled in onCreate. After finish() the superclass
            // result is still returned.
            if (item.getItemId() == android.R.id.home) {
                finish();
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        return super.onOptionsItemSelected(item);
    }
}
