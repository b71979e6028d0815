/*
 * Presents and applies the advanced settings of one camera channel, whose cached record is loaded
 * from DatabaseManager by the UID and channel in the launching intent's extras. onCreate wires the
 * buttons, and then three steps follow in order. InitClient fetches the meta client and the P2P
 * tunnel, InitPanels fills the spinners of each visible panel and installs one AdvDeviceSetting
 * listener per setting in mSetting, and GetAllSettingValues asks those listeners for the device's
 * current values on a background thread. Replies arrive in each listener's GetValue, which posts
 * to the UI thread to store the value in mDevice and to enable and select the matching spinner.
 * Pressing OK reads the spinner positions on a worker thread, sends only values that differ from
 * mDevice, stores the rest locally and hands the record to MainActivity.UpdateDevice; OK, Cancel
 * and Back all finish the page at once.
 */
package com.ralnorix.aismarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mars.cloud.MetaClient;
import com.mars.cloud.P2PTunnel;
import com.mars.cloud.Tools;
import com.mars.partial.CameraSet;
import com.mars.partial.DatabaseManager;
import com.mars.partial.DeviceInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every handler and lifecycle method below wraps its body in try/catch and passes failures to
 * Tools.ExceptionMsgPrintOut, so a failing step ends only the rest of that method and the page
 * stays open. The empty anonymous Object subclass passed along each time is created only for its
 * Class object, whose enclosing method is the one it is written in.
 */
public class AdvancedSettingActivity extends Activity
{
    private final static int REQUEST_CODE_ADVANCED = 0;
    private final static int REQUEST_CODE_RECORDING_SCHEDULE_SHOW = 1;
    private final static int REQUEST_CODE_RECORDING_SETTING = 2;
    private LinearLayout pnlVideoQuality = null;
    private LinearLayout panelCameraSetting = null;
    private LinearLayout panelRecordingSetup = null;
    private LinearLayout panelDevicesSettings = null;
    private LinearLayout pnlVideoFlip = null;
    private LinearLayout pnlEnvMode = null;
    private LinearLayout pnlWiFiSetting = null;
    private LinearLayout pnlEventSeting = null;
    private LinearLayout pnlRecordSetting = null;
    private LinearLayout pnlTimeZone = null;
    private LinearLayout pnlTPNSInterval = null;
    private LinearLayout pnlFormatSDCard = null;
    private LinearLayout pnlDeviceInfo = null;
    private Button btnModifySecurityCode = null;
    private Button btnManageWiFiNetworks = null;
    private Button btnFormatSDCard = null;
    private Button btnOK = null;
    private Button btnCancel = null;
    /**
     * Meta client looked up in CameraSet by mDevice.UID; it stays null when no device record was
     * found, and mTunnel then stays null too.
     */
    private MetaClient.Client _Client = null;
    /**
     * Tunnel bound into every listener and used directly by the format command. Most panel init
     * methods return early when it is null, which leaves their listeners null, and the save step
     * sends and stores nothing without it.
     */
    private P2PTunnel mTunnel = null;
    /**
     * Cached record of the edited channel, shared across threads: GetValue callbacks write it on
     * the UI thread, the save worker compares spinner positions against it, and SetValue callbacks
     * overwrite single fields after a successful set.
     */
    private DeviceInfo mDevice = null;
    /**
     * Holds one listener field per setting. A field stays null when its panel was hidden or
     * skipped, and both the initial fetch and the save step check each field for null before using
     * it.
     */
    private AdvDeviceSetting mSetting = new AdvDeviceSetting();
    private TextView txtWiFiSSID = null;
    private TextView txtWiFiStatus = null;
    private TextView txtDeviceModel = null;
    private TextView txtViewMotionDetectionSetting = null;
    private TextView txtViewEventNotification = null;
    private TextView txtViewDevicesAlarm = null;
    private TextView txtDeviceVersion = null;
    private TextView txtIpAddress = null;
    private TextView txtGatewayAddress = null;
    private TextView txtNetMask = null;
    private TextView txtTextRecordingMode = null;
    private Spinner spinFileOverwriting = null;
    private Spinner spinFileSizeSetting = null;
    private Spinner spinSelectCamera = null;
    private Button btnPairing = null;
    private Spinner spinCameraOnOff = null;
    private Spinner spinBrighness = null;
    private Spinner spinResoluation = null;
    private Spinner spinVideoQuality = null;
    private Spinner spinVideoFlip = null;
    private Spinner spinEnvironmentMode = null;
    private Spinner spinDevicesAlarm = null;
    private Spinner spinDevicesBuzzer = null;
    private Spinner spinDevicesVideoOut = null;
    private Spinner spinMotionDetection = null;
    private Spinner spinEventNotification = null;
    private Spinner spinRecordingMode = null;
    private Spinner spinTimeZone = null;
    private Spinner spinTPNSInterval = null;
    private int mTotalSize = -1;
    private int mPostition = -1;
    /**
     * Signed offset in minutes, last computed by getTimeZonetDate; hours and minutes are added for
     * a "+" entry and subtracted otherwise.
     */
    private int mtotalMinute = 0;
    /**
     * Bytes of the first line of the last entry parsed by getTimeZonetDate, encoded with the
     * platform default charset.
     */
    private byte[] szTimeZoneString = null;
    /**
     * Spinner entries, each made of a zone name, a newline and the third CSV column, sorted;
     * getTimeZoneCSV fills them before the time-zone adapter is built over this array.
     */
    private String[] timeZoneList = null;
    /**
     * Bare zone names, sorted separately from timeZoneList. A newline sorts below every printable
     * character, so "A\n..." orders before "AB\n..." just as "A" orders before "AB". Index i in
     * both arrays therefore names the same zone as long as names hold no control characters, and
     * onNothingSelected relies on this to turn a name match into a spinner position.
     */
    private String[] timeZoneNameList = null;
    /**
     * Attached only inside initWifiSettingPanel, after the button and both WiFi text views have
     * been looked up.
     */
    private View.OnClickListener btnManageWiFiNetworksOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            try
            {
                // An absent tunnel and a live one both take the else branch. Only a tunnel that
                // exists but reports itself not alive disables the button and marks the WiFi row
                // as disconnected.
                if((mTunnel != null) && (false == mTunnel.IsAlive()))
                {
                    btnManageWiFiNetworks.setEnabled(false);
                    txtWiFiSSID.setTypeface(null, Typeface.BOLD);
                    txtWiFiStatus.setText(getText(R.string.tips_wifi_disconnect));
                }
                else
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("dev_uid", mDevice.UID);
                    Intent intent = new Intent();
                }
            }
            catch(Exception e)
            {
                // Same reporting idiom as everywhere in this class: the anonymous class's
                // enclosing method is this onClick.
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }
    };
    /**
     * Asks for confirmation before formatting; initRecordSetupPanel is the only place that
     * attaches it to a button.
     */
    private View.OnClickListener btnFormatSDCardListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            try
            {
                new AlertDialog.Builder(AdvancedSettingActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getText(R.string.tips_warning)).setMessage(getText(R.string.tips_format_sdcard_confirm)).setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Runs only after the user confirms. The command goes straight through the
                        // tunnel for this channel, and a null tunnel or a failing call ends in the
                        // catch below.
                        try
                        {
                            /// format the SD card
                            mTunnel.SetFormatStorage(mDevice.ChannelIndex, 1, 3000);
                        }
                        catch(Exception e)
                        {
                            Tools.ExceptionMsgPrintOut(e, new Object()
                            {
                            }.getClass());
                        }
                    }
                }).setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    // Cancel needs no action because AlertDialog dismisses itself when either
                    // button is pressed.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        return;
                    }
                }).show();
            }
            catch(Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }
    };
    /**
     * Starts the save worker and then closes the page.
     */
    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            ExitThisPage(true);
        }
    };
    /**
     * Closes the page without sending or storing anything.
     */
    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            ExitThisPage(false);
        }
    };
    private View.OnClickListener btnModifySecurityCodeOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            try
            {
                // Shows a connecting progress dialog from Tools over this activity, with an empty
                // title.
                Tools.ShowWaitingDialog(AdvancedSettingActivity.this, "", getText(R.string.connstus_connecting).toString());
            }
            catch(Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }
    };
    private View.OnClickListener btnPairingOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            try
            {
            }
            catch(Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setTitle(getText(R.string.dialog_AdvancedSetting));
            // Keeps the display awake for as long as this window is shown.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.advanced_settings);
            // Requires the extras "dev_uid" and "camera_channel". Without extras, getString
            // throws, the catch below ends onCreate, and the buttons keep no listeners. A null
            // device record is handled by the checks in InitClient and in the panel init methods.
            Bundle bundle = getIntent().getExtras();
            mDevice = DatabaseManager.Get(bundle.getString("dev_uid"), bundle.getInt("camera_channel"));
            // Looked up here rather than in a panel method because initCameraPanel fills this
            // spinner without finding it itself.
            spinResoluation = findViewById(R.id.spinResoluation);
            btnModifySecurityCode = findViewById(R.id.btnModifySecurityCode);
            btnPairing = findViewById(R.id.btnPairing);
            btnOK = findViewById(R.id.btnOK);
            btnCancel = findViewById(R.id.btnCancel);
            btnModifySecurityCode.setOnClickListener(btnModifySecurityCodeOnClickListener);
            btnPairing.setOnClickListener(btnPairingOnClickListener);
            btnOK.setOnClickListener(btnOKOnClickListener);
            btnCancel.setOnClickListener(btnCancelOnClickListener);
            // Order matters. Panels capture mTunnel when they build their listeners, so the client
            // must be fetched first, and GetAllSettingValues can only query listeners that
            // InitPanels has already created.
            InitClient();
            InitPanels();
            GetAllSettingValues();
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void FineTuningUI()
    {
        try
        {
            // getLocaleLanguage yields language-country, e.g. "de-DE", and ja-JP matches both this
            // block and the one at the end. Each text view used here except the security-code
            // button is assigned only by a panel method that got past its early returns. A null
            // one throws, the catch ends the method, and the later size changes are skipped.
            if(
                    getLocaleLanguage().equals("de-DE") ||
                            getLocaleLanguage().equals("es-ES") ||
                            getLocaleLanguage().equals("it-IT") ||
                            getLocaleLanguage().equals("ja-JP")
                    )
            {
                btnModifySecurityCode.setTextSize(12);
                txtViewMotionDetectionSetting.setTextSize(10);
                txtViewEventNotification.setTextSize(12);
                txtTextRecordingMode.setTextSize(12);
            }
            // French differs from the group above only in also giving the event notification label
            // the smaller size of 10.
            if(
                    getLocaleLanguage().equals("fr-FR")
                    )
            {
                btnModifySecurityCode.setTextSize(12);
                txtViewMotionDetectionSetting.setTextSize(10);
                txtViewEventNotification.setTextSize(10);
                txtTextRecordingMode.setTextSize(12);
            }

            if(getLocaleLanguage().equals("ja-JP"))
            {
                txtViewDevicesAlarm.setTextSize(12);
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void InitClient()
    {
        try
        {
            // Without a device record neither the client nor the tunnel is fetched, so every panel
            // gated on mTunnel later skips itself.
            if(null == mDevice)
            {
                return;
            }
            // The tunnel is requested only when a client exists; a null client leaves mTunnel
            // null.
            _Client = CameraSet.GetMetaClient(mDevice.UID);
            if(_Client != null)
            {
                mTunnel = CameraSet.GetTunnel(_Client);
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void InitPanels()
    {
        try
        {
            // Order matters here too. initRecordSetupPanel assigns pnlRecordSetting, which
            // initRecordingModePanel reads as its visibility gate. initVideoQualityPanel runs
            // after initCameraPanel and, when its own panel is shown, replaces the video quality
            // listener installed there. FineTuningUI comes last because it resizes text views that
            // the panel methods look up.
            initCameraPanel();
            initDeviceSettingsPanel();
            initDeviceInfoPanel();
            initRecordSetupPanel();
            initRecordingModePanel();
            initVideoQualityPanel();
            initVideoFlipModePanel();
            initVideoEnvironmentPanel();
            initWifiSettingPanel();
            initEventNotificationPanel();
            initTimeZonePanel();
            initTPNSPanel();
            FineTuningUI();
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void GetAllSettingValues()
    {
        try
        {
            // The queries run on a plain background thread. Each listener answers later through
            // its GetValue, which posts its view changes with Tools.runOnUiThreadSafe. Some Get
            // calls receive the cached field of mDevice as their argument.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Requests go out in the order written. Listeners left null by skipped
                        // panels are passed over, and an exception in one call ends all the
                        // remaining calls through the catch below.
                        if(mSetting._DeviceInfoListener != null)
                        {
                            mSetting._DeviceInfoListener.Get();
                        }
                        if(mSetting._DeviceBuzzerListener != null)
                        {
                            mSetting._DeviceBuzzerListener.Get(mDevice.DeviceBuzzer);
                        }
                        if(mSetting._DeviceAlarmListener != null)
                        {
                            mSetting._DeviceAlarmListener.Get(mDevice.DeviceAlarm);
                        }
                        if(mSetting._RecordingModeListener != null)
                        {
                            mSetting._RecordingModeListener.Get();
                        }
                        if(mSetting._RecordingDurationListener != null)
                        {
                            mSetting._RecordingDurationListener.Get(mDevice.RecordingDuration);
                        }
                        if(mSetting._RecordingEnableListener != null)
                        {
                            mSetting._RecordingEnableListener.Get(mDevice.RecordingEnable);
                        }
                        if(mSetting._VideoQualityListener != null)
                        {
                            mSetting._VideoQualityListener.Get();
                        }
                        if(mSetting._VideoFlipModeListener != null)
                        {
                            mSetting._VideoFlipModeListener.Get();
                        }
                        if(mSetting._VideoEnvironmentModeListener != null)
                        {
                            mSetting._VideoEnvironmentModeListener.Get();
                        }
                        if(mSetting._VideoBrighnessListener != null)
                        {
                            mSetting._VideoBrighnessListener.Get(mDevice.VideoBrighness);
                        }
                        if(mSetting._VideoOutListener != null)
                        {
                            mSetting._VideoOutListener.Get(mDevice.VideoOut);
                        }
                        if(mSetting._WifiListListener != null)
                        {
                            mSetting._WifiListListener.Get();
                        }
                        if(mSetting._EventNotificationListener != null)
                        {
                            mSetting._EventNotificationListener.Get();
                        }
                        if(mSetting._MotionDetectModeListener != null)
                        {
                            mSetting._MotionDetectModeListener.Get();
                        }
                    }
                    catch(Exception e)
                    {
                        Tools.ExceptionMsgPrintOut(e, new Object()
                        {
                        }.getClass());
                    }
                }
            }).start();
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void initRecordSetupPanel()
    {
        try
        {
            pnlRecordSetting = findViewById(R.id.panelRecordSetting);
            // A hidden panel or a missing device record leaves the format button without a
            // listener and both recording listeners unset.
            if(pnlRecordSetting.getVisibility() != View.VISIBLE)
            {
                return;
            }
            if(null == mDevice)
            {
                return;
            }
            /// Format SD card
            pnlFormatSDCard = findViewById(R.id.panelFormatSDCard);
            btnFormatSDCard = findViewById(R.id.btnFormatSDCard);
            btnFormatSDCard.setOnClickListener(btnFormatSDCardListener);
            // The overwriting spinner reuses the camera_onoff entries. It starts at position 0 and
            // is re-selected when the device replies.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.camera_onoff, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinFileOverwriting = findViewById(R.id.spinFileOverwriting);
            spinFileOverwriting.setAdapter(adapter);
            spinFileOverwriting.setSelection(0);
            spinFileOverwriting.setEnabled(true);
            /// file size setting
            ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.file_size_setting, android.R.layout.simple_spinner_item);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinFileSizeSetting = findViewById(R.id.spinFileSizeSetting);
            spinFileSizeSetting.setAdapter(adapter1);
            spinFileSizeSetting.setSelection(0);
            spinFileSizeSetting.setEnabled(true);
            // Anonymous subclass of an inner class of AdvDeviceSetting, so it needs an enclosing
            // instance, hence mSetting.new. It is bound to the tunnel and channel index current at
            // this moment.
            mSetting._OverWritingModeListener = mSetting.new OverWritingModeListener(mTunnel, mDevice.ChannelIndex)
            {
                @Override
                public void GetValue(final int _value)
                {
                    // View changes are posted with Tools.runOnUiThreadSafe, as in every GetValue
                    // here that touches views.
                    Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                mDevice.FileOverWriting = _value;
                                // A negative reply disables the spinner and leaves its selection
                                // as it was; any other reply is used directly as the spinner
                                // position.
                                spinFileOverwriting.setEnabled(mDevice.FileOverWriting >= 0);
                                if(spinFileOverwriting.isEnabled())
                                {
                                    spinFileOverwriting.setSelection(mDevice.FileOverWriting);
                                }
                            }
                            catch(Exception e)
                            {
                                Tools.ExceptionMsgPrintOut(e, new Object()
                                {
                                }.getClass());
                            }
                        }
                    });
                }

                // Updates the cache only when the device accepted the value, so a failed set keeps
                // the old value for the next comparison.
                @Override
                public void SetValue(int _value, boolean result)
                {
                    if(result)
                    {
                        mDevice.FileOverWriting = _value;
                    }
                }
            };
            mSetting._RecordingDurationListener = mSetting.new RecordingDurationListener(mTunnel, mDevice.ChannelIndex)
            {
                @Override
                public void GetValue(final int _value)
                {
                    Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Maps the device's duration to a spinner index: 5 gives 0, 10
                                // gives 1, 15 gives 2, and anything else gives -1, which disables
                                // the spinner. The save step inverts this as 5 * (1 + index), so
                                // index 2 sends 15.
                                mDevice.RecordingDuration = (_value == 5 || _value == 10 || _value == 15) ? (_value / 5 - 1) : -1;
                                spinFileSizeSetting.setEnabled(mDevice.RecordingDuration >= 0);
                                if(spinFileSizeSetting.isEnabled())
                                {
                                    spinFileSizeSetting.setSelection(mDevice.RecordingDuration);
                                }
                            }
                            catch(Exception e)
                            {
                                Tools.ExceptionMsgPrintOut(e, new Object()
                                {
                                }.getClass());
                            }
                        }
                    });
                }

                // Stores _value unchanged, without the index mapping that GetValue applies.
                @Override
                public void SetValue(int _value, boolean result)
                {
                    if(result)
                    {
                        mDevice.RecordingDuration = _value;
                    }
                }
            };
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void initCameraPanel()
    {
        try
        {
            panelCameraSetting = findViewById(R.id.panelCameraSetting);
            // Like every panel method, it skips all setup when the layout hides its panel.
            if(panelCameraSetting.getVisibility() != View.VISIBLE)
            {
                return;
            }
            if(null == mDevice)
            {
                return;
            }
            /// select camera
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.selectCamera, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinSelectCamera = findViewById(R.id.spinSelectCamera);
            spinSelectCamera.setAdapter(adapter);
            spinSelectCamera.setSelection(0);
            spinSelectCamera.setEnabled(true);
            // Selection changes are ignored, and the save step does not read this spinner.
            spinSelectCamera.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
            /// camera on/off
            ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.camera_onoff, android.R.layout.simple_spinner_item);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinCameraOnOff = findViewById(R.id.spinCameraOnOff);
            spinCameraOnOff.setAdapter(adapter1);
            spinCameraOnOff.setSelection(0);
            spinCameraOnOff.setEnabled(true);
            // Drives the on/off spinner from RecordingEnable. A negative reply disables the
            // spinner, any other reply becomes its position, and the save step sends the chosen
            // position unchanged.
            mSetting._RecordingEnableListener = mSetting.new RecordingEnableListener(mTunnel, mDevice.ChannelIndex)
            {
                @Override
                public void GetValue(final int _value)
                {
                    Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                mDevice.RecordingEnable = _value;
                                spinCameraOnOff.setEnabled(mDevice.RecordingEnable >= 0);
                                if(spinCameraOnOff.isEnabled())
                                {
                                    spinCameraOnOff.setSelection(mDevice.RecordingEnable);
                                }
                            }
                            catch(Exception e)
                            {
                                Tools.ExceptionMsgPrintOut(e, new Object()
                                {
                                }.getClass());
                            }
                        }
                    });
                }

                @Override
                public void SetValue(int _value, boolean result)
                {
                    if(result)
                    {
                        mDevice.RecordingEnable = _value;
                    }
                }
            };
            /// Brightness
            ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.brightness, android.R.layout.simple_spinner_item);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinBrighness = findViewById(R.id.spinBrightness);
            spinBrighness.setAdapter(adapter2);
            spinBrighness.setSelection(0);
            spinBrighness.setEnabled(true);
            // Both callbacks are empty, so the brightness spinner stays at position 0 and
            // mDevice.VideoBrighness is not refreshed from the device. The save step still
            // compares the chosen position with the cached value and sends it when they differ.
            mSetting._VideoBrighnessListener = mSetting.new VideoBrighnessListener(mTunnel, mDevice.ChannelIndex)
            {
                @Override
                public void GetValue(int _value)
                {

                }

                @Override
                public void SetValue(int _value, boolean result)
                {

                }
            };
            // The resolution spinner shares the video quality listener slot. The empty listener
            // set here remains in place only when initVideoQualityPanel returns early.
            ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this, R.array.resolution, android.R.layout.simple_spinner_item);
            adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinResoluation.setAdapter(adapter3);
            spinResoluation.setSelection(0);
            spinResoluation.setEnabled(true);
            mSetting._VideoQualityListener = mSetting.new VideoQualityListener(mTunnel, mDevice.ChannelIndex)
            {
                @Override
                public void GetValue(int _value)
                {
                }

                @Override
                public void SetValue(int _value, boolean result)
                {
                }
            };
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void initEventNotificationPanel()
    {
        try
        {
            // event setting
            pnlEventSeting = findViewById(R.id.panelEventSetting);
            if(pnlEventSeting.getVisibility() != View.VISIBLE)
            {
                return;
            }
            if(null == mDevice)
            {
                return;
            }
            // Both labels are assigned only here, so FineTuningUI finds them null when this panel
            // is hidden or no device record exists.
            txtViewEventNotification = findViewById(R.id.txtViewEventNotification);
            txtViewMotionDetectionSetting = findViewById(R.id.txtViewMotionDetectionSetting);
            /// Motion Detection
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.motion_detection, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinMotionDetection = findViewById(R.id.spinMotionDetection);
            spinMotionDetection.setAdapter(adapter);
            // The motion detection spinner starts disabled and nothing in this class enables it,
            // so its position comes only from the cached mDevice.MotionDetect.
            spinMotionDetection.setEnabled(false);
            // Out-of-range cached values fall back to position 0; for example, MotionDetect 7 with
            // a four-entry array selects 0.
            spinMotionDetection.setSelection((mDevice.MotionDetect < adapter.getCount()) ? mDevice.MotionDetect : 0);
            mSetting._MotionDetectModeListener = mSetting.new MotionDetectModeListener(mTunnel, mDevice.ChannelIndex)
            {
                @Override
                public void GetValue(int _value)
                {
                    Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        }
                    });
                }

                // On success the cache follows the value sent by the save step, so the next save
                // compares against it.
                @Override
                public void SetValue(int _value, boolean result)
                {
                    if(result)
                    {
                        mDevice.MotionDetect = _value;
                    }
                }
            };
            /// event notification
            ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.event_notification, android.R.layout.simple_spinner_item);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinEventNotification = findViewById(R.id.spinEventNotification);
            spinEventNotification.setAdapter(adapter1);
            // Uses the same range guard as motion detection. The save step stores this choice
            // locally as mDevice.EventNotification rather than sending it through this listener.
            spinEventNotification.setSelection((mDevice.EventNotification < adapter1.getCount()) ? mDevice.EventNotification : 0);
            mSetting._EventNotificationListener = mSetting.new EventNotificationListener(mTunnel, mDevice.ChannelIndex)
            {
                @Override
                public void GetValue(int _value)
                {
                    Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        }
                    });
                }

                @Override
                public void SetValue(int _value, boolean result)
                {
                    if(result)
                    {
                        mDevice.EventNotification = _value;
                    }
                }
            };
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void initTimeZonePanel()
    {
        try
        {
            pnlTimeZone = findViewById(R.id.panelTimeZone);
            if(pnlTimeZone.getVisibility() != View.VISIBLE)
            {
                return;
            }
            if(null == mDevice)
            {
                return;
            }
            spinTimeZone = findViewById(R.id.spinTimeZone);
            // Must run before the adapter is built, because the adapter is created over
            // timeZoneList.
            getTimeZoneCSV();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timeZoneList);
            adapter.setDropDownViewResource(R.layout.myspinner);
            spinTimeZone.setAdapter(adapter);
            spinTimeZone.setSelection(-1);
            spinTimeZone.setEnabled(true);
            spinTimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Stores the index into the sorted list, not a name or an offset.
                    mDevice.TimeZone = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    try
                    {
                        // Falls back to the first entry, then looks for the entry whose bare name
                        // equals the default zone's long display name in the current locale. Index
                        // i in timeZoneNameList matches index i in timeZoneList, so a match can be
                        // selected directly.
                        spinTimeZone.setSelection(0);
                        String defaultName = TimeZone.getDefault().getDisplayName();
                        for(int i = 0; i < timeZoneNameList.length; i++)
                        {
                            if(timeZoneNameList[i].equals(defaultName))
                            {
                                spinTimeZone.setSelection(i);
                                break;
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        Tools.ExceptionMsgPrintOut(e, new Object()
                        {
                        }.getClass());
                    }
                }
            });
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void initTPNSPanel()
    {
        try
        {
            pnlTPNSInterval = findViewById(R.id.panelTPNSInterval);
            if(pnlTPNSInterval.getVisibility() != View.VISIBLE)
            {
                return;
            }
            // No device-record check happens here. With no record, reading TpnsInterval throws
            // after the adapter is set and the catch ends the method.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.TPNSInterval, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinTPNSInterval = findViewById(R.id.spinTPNSInterval);
            spinTPNSInterval.setAdapter(adapter);
            // Clamped like the event spinner: a cached index at or beyond the entry count selects
            // 0. The save step turns the chosen index into seconds and stores the index in
            // mDevice.TpnsInterval.
            spinTPNSInterval.setSelection(mDevice.TpnsInterval < adapter.getCount() ? mDevice.TpnsInterval : 0);
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void initRecordingModePanel()
    {
        try
        {
            panelRecordingSetup = findViewById(R.id.panelRecordingSetup);
            // Gated on pnlRecordSetting, which initRecordSetupPanel assigned earlier, so this runs
            // only when that panel is shown. panelRecordingSetup is looked up but not consulted.
            if(pnlRecordSetting.getVisibility() != View.VISIBLE)
            {
                return;
            }
            // Checking only mTunnel is enough to use mDevice below, because InitClient never
            // fetches a tunnel without a device record.
            if(null == mTunnel)
            {
                return;
            }
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.recording_mode, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinRecordingMode = findViewById(R.id.spinRecordingMode);
            txtTextRecordingMode = findViewById(R.id.txtTextRecordingMode);
            spinRecordingMode.setAdapter(adapter);
            // Disabled until the device replies with a non-negative mode, which then becomes the
            // spinner position directly.
            spinRecordingMode.setEnabled(false);
            mSetting._RecordingModeListener = mSetting.new RecordingModeListener(mTunnel, mDevice.ChannelIndex)
            {
                @Override
                public void GetValue(final int _value)
                {
                    Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                mDevice.RecordingMode = _value;
                                spinRecordingMode.setEnabled(_value >= 0);
                                if(spinRecordingMode.isEnabled())
                                {
                                    spinRecordingMode.setSelection(_value);
                                }
                            }
                            catch(Exception e)
                            {
                                Tools.ExceptionMsgPrintOut(e, new Object()
                                {
                                }.getClass());
                            }
                        }
                    });
                }

                @Override
                public void SetValue(int _value, boolean result)
                {
                    if(result)
                    {
                        mDevice.RecordingMode = _value;
                    }
                }
            };
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void initDeviceSettingsPanel()
    {
        try
        {
            /// Devices Settings
            panelDevicesSettings = findViewById(R.id.panelDevicesSettings);
            // Looked up before the panel is hidden: OK reads their positions (-1 while hidden).
            spinDevicesAlarm = findViewById(R.id.spinDevicesAlarm);
            spinDevicesBuzzer = findViewById(R.id.spinDevicesBuzzer);
            spinDevicesVideoOut = findViewById(R.id.spinDevicesVideoOut);
            // Forced hidden, so the check below always returns. The alarm, buzzer and video-out
            // listeners stay null and are neither queried nor set.
            panelDevicesSettings.setVisibility(View.GONE);
            if(panelDevicesSettings.getVisibility() != View.VISIBLE)
            {
                return;
            }
            if(null == mTunnel)
            {
                return;
            }
            /// devices setting
            txtViewDevicesAlarm = findViewById(R.id.txtViewDevicesAlarm);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.device_alarm, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinDevicesAlarm.setAdapter(adapter);
            spinDevicesAlarm.setEnabled(true);
            ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.device_buzzer, android.R.layout.simple_spinner_item);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinDevicesBuzzer.setAdapter(adapter1);
            spinDevicesBuzzer.setEnabled(true);
            ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.device_video_out, android.R.layout.simple_spinner_item);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinDevicesVideoOut.setAdapter(adapter2);
            spinDevicesVideoOut.setEnabled(true);
            // Alarm, buzzer and video out follow one pattern. The reply is both the cached value
            // and the spinner position, a negative reply disables the spinner, and SetValue
            // updates the cache only on success.
            mSetting._DeviceAlarmListener = mSetting.new DeviceAlarmListener(mTunnel, mDevice.ChannelIndex)
            {
                @Override
                public void GetValue(final int _value)
                {
                    Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                mDevice.DeviceAlarm = _value;
                                spinDevicesAlarm.setEnabled(_value >= 0);
                                if(spinDevicesAlarm.isEnabled())
                                {
                                    spinDevicesAlarm.setSelection(_value);
                                }
                            }
                            catch(Exception e)
                            {
                                Tools.ExceptionMsgPrintOut(e, new Object()
                                {
                                }.getClass());
                            }
                        }
                    });
                }

                @Override
                public void SetValue(int _value, boolean result)
                {
                    if(result)
                    {
                        mDevice.DeviceAlarm = _value;
                    }
                }
            };
            mSetting._DeviceBuzzerListener = mSetting.new DeviceBuzzerListener(mTunnel, mDevice.ChannelIndex)
            {
                @Override
                public void GetValue(final int _value)
                {
                    Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                mDevice.DeviceBuzzer = _value;
                                spinDevicesBuzzer.setEnabled(_value >= 0);
                                if(spinDevicesBuzzer.isEnabled())
                                {
                                    spinDevicesBuzzer.setSelection(_value);
                                }
                            }
                            catch(Exception e)
                            {
                                Tools.ExceptionMsgPrintOut(e, new Object()
                                {
                                }.getClass());
                            }
                        }
                    });
                }

                @Override
                public void SetValue(int _value, boolean result)
                {
                    if(result)
                    {
                        mDevice.DeviceBuzzer = _value;
                    }
                }
            };
            mSetting._VideoOutListener = mSetting.new VideoOutListener(mTunnel, mDevice.ChannelIndex)
            {
                @Override
                public void GetValue(final int _value)
                {
                    Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                mDevice.VideoOut = _value;
                                spinDevicesVideoOut.setEnabled(_value >= 0);
                                if(spinDevicesVideoOut.isEnabled())
                                {
                                    spinDevicesVideoOut.setSelection(_value);
                                }
                            }
                            catch(Exception e)
                            {
                                Tools.ExceptionMsgPrintOut(e, new Object()
                                {
                                }.getClass());
                            }
                        }
                    });
                }

                @Override
                public void SetValue(int _value, boolean result)
                {
                    if(result)
                    {
                        mDevice.VideoOut = _value;
                    }
                }
            };
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void initVideoQualityPanel()
    {
        try
        {
            /// video quality
            pnlVideoQuality = findViewById(R.id.panelVideoQualitySetting);
            if(pnlVideoQuality.getVisibility() != View.VISIBLE)
            {
                return;
            }
            if(null == mTunnel)
            {
                return;
            }
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.video_quality, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinVideoQuality = findViewById(R.id.spinVideoQuality);
            spinVideoQuality.setAdapter(adapter);
            // Starts at position 1 and stays disabled until the device replies.
            spinVideoQuality.setSelection(1);
            spinVideoQuality.setEnabled(false);
            // Replaces the empty listener that initCameraPanel stored in the same field.
            mSetting._VideoQualityListener = mSetting.new VideoQualityListener(mTunnel, mDevice.ChannelIndex)
            {
                @Override
                public void GetValue(final int _value)
                {
                    Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Stores the reply as-is and selects it as a position. The save
                                // step sends 1 + position, so choosing position 1 sends 2, and its
                                // change check compares the position with this cached value.
                                mDevice.VideoQuality = _value;
                                spinVideoQuality.setEnabled(mDevice.VideoQuality >= 0);
                                if(spinVideoQuality.isEnabled())
                                {
                                    spinVideoQuality.setSelection(mDevice.VideoQuality);
                                }
                            }
                            catch(Exception e)
                            {
                                Tools.ExceptionMsgPrintOut(e, new Object()
                                {
                                }.getClass());
                            }
                        }
                    });
                }

                @Override
                public void SetValue(int _value, boolean result)
                {
                    if(result)
                    {
                        mDevice.VideoQuality = _value;
                    }
                }
            };
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void initVideoFlipModePanel()
    {
        try
        {
            // video flip mode setting
            pnlVideoFlip = findViewById(R.id.panelVideoFlip);
            if(pnlVideoFlip.getVisibility() != View.VISIBLE)
            {
                return;
            }
            if(null == mTunnel)
            {
                return;
            }
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.video_flip, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinVideoFlip = findViewById(R.id.spinVideoFlip);
            spinVideoFlip.setAdapter(adapter);
            spinVideoFlip.setSelection(0);
            // Unlike video quality, positions and device values map one-to-one in both directions:
            // the reply is selected as-is, and the save step sends the chosen position unchanged.
            spinVideoFlip.setEnabled(false);
            mSetting._VideoFlipModeListener = mSetting.new VideoFlipModeListener(mTunnel, mDevice.ChannelIndex)
            {
                @Override
                public void GetValue(final int _value)
                {
                    Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                mDevice.VideoFlip = _value;
                                spinVideoFlip.setEnabled(mDevice.VideoFlip >= 0);
                                if(spinVideoFlip.isEnabled())
                                {
                                    spinVideoFlip.setSelection(mDevice.VideoFlip);
                                }
                            }
                            catch(Exception e)
                            {
                                Tools.ExceptionMsgPrintOut(e, new Object()
                                {
                                }.getClass());
                            }
                        }
                    });
                }

                @Override
                public void SetValue(int _value, boolean result)
                {
                    if(result)
                    {
                        mDevice.VideoFlip = _value;
                    }
                }
            };
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void initVideoEnvironmentPanel()
    {
        try
        {
            // video environment mode setting
            pnlEnvMode = findViewById(R.id.panelEnvironmentMode);
            if(pnlEnvMode.getVisibility() != View.VISIBLE)
            {
                return;
            }
            if(null == mTunnel)
            {
                return;
            }
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.environment_mode, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinEnvironmentMode = findViewById(R.id.spinEnvironment);
            spinEnvironmentMode.setAdapter(adapter);
            spinEnvironmentMode.setSelection(0);
            // Same one-to-one pattern as video flip, cached in mDevice.VideoEvnMode; the spinner
            // stays disabled until a non-negative reply arrives.
            spinEnvironmentMode.setEnabled(false);
            mSetting._VideoEnvironmentModeListener = mSetting.new VideoEnvironmentModeListener(mTunnel, mDevice.ChannelIndex)
            {
                @Override
                public void GetValue(final int _value)
                {
                    Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                mDevice.VideoEvnMode = _value;
                                spinEnvironmentMode.setEnabled(mDevice.VideoEvnMode >= 0);
                                if(spinEnvironmentMode.isEnabled())
                                {
                                    spinEnvironmentMode.setSelection(mDevice.VideoEvnMode);
                                }
                            }
                            catch(Exception e)
                            {
                                Tools.ExceptionMsgPrintOut(e, new Object()
                                {
                                }.getClass());
                            }
                        }
                    });
                }

                @Override
                public void SetValue(int _value, boolean result)
                {
                    if(result)
                    {
                        mDevice.VideoEvnMode = _value;
                    }
                }
            };
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void initDeviceInfoPanel()
    {
        try
        {
            //device info
            pnlDeviceInfo = findViewById(R.id.panelDeviceInfo);
            if(pnlDeviceInfo.getVisibility() != View.VISIBLE)
            {
                return;
            }
            if(null == mTunnel)
            {
                return;
            }
            txtDeviceModel = findViewById(R.id.txtDeviceModel);
            // Left null, so every null check below skips the version label, both for the
            // placeholder and for the reply.
            txtDeviceVersion = null;
            txtIpAddress = findViewById(R.id.txtIpAddress);
            txtGatewayAddress = findViewById(R.id.txtGatewayAddress);
            txtNetMask = findViewById(R.id.txtNetMask);
            // Placeholders in bold italic show the fields as still being fetched; the typeface is
            // not reset when the values arrive.
            if(txtDeviceModel != null)
            {
                txtDeviceModel.setText(getText(R.string.tips_wifi_retrieving));
            }
            if(txtDeviceVersion != null)
            {
                txtDeviceVersion.setText(getText(R.string.tips_wifi_retrieving));
            }
            if(txtIpAddress != null)
            {
                txtIpAddress.setText(getText(R.string.tips_wifi_retrieving));
            }
            if(txtGatewayAddress != null)
            {
                txtGatewayAddress.setText(getText(R.string.tips_wifi_retrieving));
            }
            if(txtNetMask != null)
            {
                txtNetMask.setText(getText(R.string.tips_wifi_retrieving));
            }
            if(txtDeviceModel != null)
            {
                txtDeviceModel.setTypeface(null, Typeface.BOLD_ITALIC);
            }
            if(txtDeviceVersion != null)
            {
                txtDeviceVersion.setTypeface(null, Typeface.BOLD_ITALIC);
            }
            if(txtIpAddress != null)
            {
                txtIpAddress.setTypeface(null, Typeface.BOLD_ITALIC);
            }
            if(txtGatewayAddress != null)
            {
                txtGatewayAddress.setTypeface(null, Typeface.BOLD_ITALIC);
            }
            if(txtNetMask != null)
            {
                txtNetMask.setTypeface(null, Typeface.BOLD_ITALIC);
            }
            // The only listener whose reply is a JSON object; GetAllSettingValues requests it
            // first, with no argument.
            mSetting._DeviceInfoListener = mSetting.new DeviceInfoListener(mTunnel, mDevice.ChannelIndex)
            {
                @Override
                public void GetValue(final JSONObject _value)
                {
                    // A null reply is ignored, and the placeholders remain.
                    if(_value != null)
                    {
                        Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Each cached field is taken from the reply only when it holds
                                // fewer than three characters. An existing value such as a full IP
                                // address survives, while an empty one takes the reply's key, or
                                // "" when the key is missing. A null cached string throws, and the
                                // catch skips the label updates. DeviceMAC is cached but has no
                                // label here.
                                try
                                {
                                    //device info
                                    if(mDevice.DeviceModelName.length() < 3)
                                    {
                                        mDevice.DeviceModelName = _value.optString("model", "");
                                    }
                                    if(mDevice.DeviceModelVersion.length() < 3)
                                    {
                                        mDevice.DeviceModelVersion = _value.optString("version", "");
                                    }
                                    if(mDevice.DeviceIP.length() < 3)
                                    {
                                        mDevice.DeviceIP = _value.optString("device_ipaddr", "");
                                    }
                                    if(mDevice.DeviceMAC.length() < 3)
                                    {
                                        mDevice.DeviceMAC = _value.optString("device_MACaddr", "");
                                    }
                                    if(mDevice.DeviceGatewayIP.length() < 3)
                                    {
                                        mDevice.DeviceGatewayIP = _value.optString("gateway_ipaddr", "");
                                    }
                                    if(mDevice.DeviceNetmask.length() < 3)
                                    {
                                        mDevice.DeviceNetmask = _value.optString("netmask", "");
                                    }
                                    if(txtDeviceModel != null)
                                    {
                                        txtDeviceModel.setText(mDevice.DeviceModelName);
                                    }
                                    if(txtDeviceVersion != null)
                                    {
                                        txtDeviceVersion.setText(mDevice.DeviceModelVersion);
                                    }
                                    if(txtIpAddress != null)
                                    {
                                        txtIpAddress.setText(mDevice.DeviceIP);
                                    }
                                    if(txtGatewayAddress != null)
                                    {
                                        txtGatewayAddress.setText(mDevice.DeviceGatewayIP);
                                    }
                                    if(txtNetMask != null)
                                    {
                                        txtNetMask.setText(mDevice.DeviceNetmask);
                                    }
                                }
                                catch(Exception e)
                                {
                                    Tools.ExceptionMsgPrintOut(e, new Object()
                                    {
                                    }.getClass());
                                }
                            }
                        });

                    }
                }
            };
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void initWifiSettingPanel()
    {
        try
        {
            pnlWiFiSetting = findViewById(R.id.panelWiFiSetting);
            // Forced hidden, so the method always returns here. The WiFi views, the manage button
            // and the list listener stay unset, and GetAllSettingValues skips the WiFi query.
            pnlWiFiSetting.setVisibility(View.GONE);
            if(pnlWiFiSetting.getVisibility() != View.VISIBLE)
            {
                return;
            }
            if(null == mTunnel)
            {
                return;
            }
            txtWiFiSSID = findViewById(R.id.txtWiFiSSID);
            txtWiFiStatus = findViewById(R.id.txtWiFiStatus);
            btnManageWiFiNetworks = findViewById(R.id.btnManageWiFiNetworks);
            btnManageWiFiNetworks.setOnClickListener(btnManageWiFiNetworksOnClickListener);
            btnManageWiFiNetworks.setEnabled(false);
            // Unlike the per-setting listeners, it is built from the tunnel alone, without a
            // channel index.
            mSetting._WifiListListener = mSetting.new WifiListListener(mTunnel)
            {
                @Override
                public void GetValue(final JSONArray _lists)
                {

                    Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                //设备接入SSID的当前状态
                                txtWiFiSSID.setText(getText(R.string.none));
                                // Starts from the no-connection texts. Every entry whose status is
                                // 1 or 4 then overwrites them, so the last such entry in the list
                                // wins, and an entry without "ssid" shows the unknown-device text.
                                txtWiFiSSID.setTypeface(null, Typeface.BOLD);
                                txtWiFiStatus.setText(getText(R.string.tips_wifi_remote_device_timeout));
                                if(_lists != null)
                                {
                                    for(int i = 0; i < _lists.length(); i++)
                                    {
                                        JSONObject _value = _lists.getJSONObject(i);
                                        int _status = _value.optInt("status", -1);
                                        if((_status == 1) || (_status == 4))
                                        {
                                            txtWiFiSSID.setText(_value.optString("ssid", getText(R.string.connstus_unknown_device).toString()));
                                            txtWiFiSSID.setTypeface(null, Typeface.BOLD);
                                            txtWiFiStatus.setText(getText(R.string.tips_wifi_connected));
                                        }
                                    }
                                }
                                // Enabled after any reply, including a null list.
                                btnManageWiFiNetworks.setEnabled(true);
                            }
                            catch(Exception e)
                            {
                                Tools.ExceptionMsgPrintOut(e, new Object()
                                {
                                }.getClass());
                            }
                        }
                    });
                }
            };
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            try
            {
                ExitThisPage(false);
            }
            catch(Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }
        // The event is still passed to the superclass after the page has been told to finish.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try
        {
            super.onConfigurationChanged(newConfig);
            Configuration config = getResources().getConfiguration();
            // Both orientation branches are empty, so a configuration change runs only the
            // superclass handler.
            if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // land
            }
            else if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                // port
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        try
        {
            super.onStop();
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void ExitThisPage(boolean inNeedSaveAndExit)
    {
        try
        {
            // Saving happens on a worker that starts and returns at once. The finally clause below
            // finishes the activity in every case, so the worker reads spinner positions from a
            // page that is already closing.
            if(inNeedSaveAndExit == true)
            {
                try
                {
                    // The thread name comes from Tools.GetFunctionName applied to an anonymous
                    // class declared in this method; Processor holds the work, and start()
                    // launches it.
                    new Tools.SafeThread(AdvancedSettingActivity.this, Tools.GetFunctionName(new Object()
                    {
                    }.getClass()))
                    {
                        @Override
                        public void Processor()
                        {
                            // A spinner without an adapter or a selection reports -1
                            // (AdapterView.INVALID_POSITION), which the guards below treat as
                            // nothing to send.
                            int select_video_filp = spinVideoFlip.getSelectedItemPosition();
                            int select_environment_mode = spinEnvironmentMode.getSelectedItemPosition();
                            int select_recording_mode = spinRecordingMode.getSelectedItemPosition();
                            int select_motion_detection = spinMotionDetection.getSelectedItemPosition();
                            int select_file_overwriting = spinFileOverwriting.getSelectedItemPosition();
                            int select_file_size_setting = spinFileSizeSetting.getSelectedItemPosition();
                            int select_camera_on_off = spinCameraOnOff.getSelectedItemPosition();
                            int select_brightness = spinBrighness.getSelectedItemPosition();
                            int select_video_quality = spinVideoQuality.getSelectedItemPosition();
                            int select_alarm = spinDevicesAlarm.getSelectedItemPosition();
                            int select_buzzer = spinDevicesBuzzer.getSelectedItemPosition();
                            int select_output = spinDevicesVideoOut.getSelectedItemPosition();
                            int select_tpns = spinTPNSInterval.getSelectedItemPosition();
                            int select_event = spinEventNotification.getSelectedItemPosition();
                            int timeZoneIndex = spinTimeZone.getSelectedItemPosition();
                            // notification interval in seconds
                            int tpns_second = -1;
                            // Maps the interval position to seconds. Positions 0, 1 and 2 give 60,
                            // 180 and 300 from 60 * (1 + 2 * n); positions 3 and 4 give 600 and
                            // 1800 from 60 * (10 + (n - 3) * 20). Any other position, including
                            // -1, leaves -1.
                            switch(select_tpns)
                            {
                                case 0:
                                case 1:
                                case 2:
                                {
                                    tpns_second = 60 * (1 + 2 * select_tpns);
                                    break;
                                }
                                case 3:
                                case 4:
                                {
                                    tpns_second = 60 * (10 + (select_tpns - 3) * 20);
                                    break;
                                }
                            }
                            // Without a tunnel nothing is sent or stored, not even the event and
                            // interval choices, and no toast is shown.
                            if(mTunnel != null)
                            {
                                /// video quality
                                if(select_video_quality >= 0)
                                {
                                    // Each setting is sent only when its spinner has a position,
                                    // that position differs from the cached value, and the
                                    // listener exists. Video quality is sent as 1 + position, so
                                    // position 0 sends 1.
                                    if((mDevice.VideoQuality != select_video_quality) && (mSetting._VideoQualityListener != null))
                                    {
                                        mSetting._VideoQualityListener.Set(1 + select_video_quality);
                                    }
                                }
                                if(select_video_filp >= 0)
                                {
                                    if((mDevice.VideoFlip != select_video_filp) && (mSetting._VideoFlipModeListener != null))
                                    {
                                        mSetting._VideoFlipModeListener.Set(select_video_filp);
                                    }
                                }
                                // environment mode
                                if(select_environment_mode >= 0)
                                {
                                    if((mDevice.VideoEvnMode != select_environment_mode) && (mSetting._VideoEnvironmentModeListener != null))
                                    {
                                        mSetting._VideoEnvironmentModeListener.Set(select_environment_mode);
                                    }
                                }
                                if(select_brightness >= 0)
                                {
                                    if((mDevice.VideoBrighness != select_brightness) && (mSetting._VideoBrighnessListener != null))
                                    {
                                        mSetting._VideoBrighnessListener.Set(select_brightness);
                                    }
                                }
                                if(select_output >= 0)
                                {
                                    if((mDevice.VideoOut != select_output) && (mSetting._VideoOutListener != null))
                                    {
                                        mSetting._VideoOutListener.Set(select_output);
                                    }
                                }
                                if(select_recording_mode >= 0)
                                {
                                    if((mDevice.RecordingMode != select_recording_mode) && (mSetting._RecordingModeListener != null))
                                    {
                                        mSetting._RecordingModeListener.Set(select_recording_mode);
                                    }
                                }
                                if(select_camera_on_off >= 0)
                                {
                                    if((mDevice.RecordingEnable != select_camera_on_off) && (mSetting._RecordingEnableListener != null))
                                    {
                                        mSetting._RecordingEnableListener.Set(select_camera_on_off);
                                    }
                                }
                                if(select_file_overwriting >= 0)
                                {
                                    if((mDevice.FileOverWriting != select_file_overwriting) && (mSetting._OverWritingModeListener != null))
                                    {
                                        mSetting._OverWritingModeListener.Set(select_file_overwriting);
                                    }
                                }
                                if(select_file_size_setting >= 0)
                                {
                                    if((mDevice.RecordingDuration != select_file_size_setting) && (mSetting._RecordingDurationListener != null))
                                    {
                                        // Positions 0, 1 and 2 send 5, 10 and 15, the inverse of
                                        // the mapping in the duration GetValue.
                                        mSetting._RecordingDurationListener.Set(5 * (1 + select_file_size_setting));
                                    }
                                }
                                if(select_alarm >= 0)
                                {
                                    if((mDevice.DeviceAlarm != select_alarm) && (mSetting._DeviceAlarmListener != null))
                                    {
                                        // Keeps positions 0 to 99 and turns anything else into 0;
                                        // for example, 120 would send 0.
                                        int adv = ((select_alarm >= 0) && (select_alarm < 100)) ? select_alarm : 0;
                                        mSetting._DeviceAlarmListener.Set(adv);
                                    }
                                }
                                if(select_buzzer >= 0)
                                {
                                    if((mDevice.DeviceBuzzer != select_buzzer) && (mSetting._DeviceBuzzerListener != null))
                                    {
                                        int adv = ((select_buzzer >= 0) && (select_buzzer < 100)) ? select_buzzer : 0;
                                        mSetting._DeviceBuzzerListener.Set(adv);
                                    }
                                }
                                if(select_motion_detection >= 0)
                                {
                                    if((mDevice.MotionDetect != select_motion_detection) && (mSetting._MotionDetectModeListener != null))
                                    {
                                        mSetting._MotionDetectModeListener.Set(select_motion_detection);
                                    }
                                }
                                // Event notification and interval are only stored in the record,
                                // as spinner positions, before MainActivity.UpdateDevice receives
                                // it.
                                mDevice.EventNotification = select_event;
                                mDevice.TpnsInterval = select_tpns;
                                MainActivity.UpdateDevice(mDevice);
                                // Shown on the UI thread: this worker has no looper for a toast.
                                Tools.runOnUiThreadSafe(AdvancedSettingActivity.this, new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(AdvancedSettingActivity.this, getText(R.string.tips_edit_camera_ok).toString(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }.start();

                }
                catch(Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }
            }

        }
        finally
        {
            // Runs whether or not saving started or threw, so OK, Cancel and Back always close the
            // page.
            AdvancedSettingActivity.this.finish();
        }
    }

    private void getTimeZoneCSV()
    {
        try
        {
            String[] fileCSV = {"country.csv"};
            // conut[i] is the first array index for file i, and conut[i + 1] is the running total
            // after it. With the single asset, conut[0] = 0 is its start index, and conut[1] is
            // its row count, which sizes both arrays.
            int[] conut = {0, 0, 0, 0, 0, 0};
            for(int i = 1; i <= fileCSV.length; i++)
            {
                conut[i] = getConut(fileCSV[i - 1], conut[i - 1]);
            }
            timeZoneList = new String[conut[1]];
            timeZoneNameList = new String[conut[1]];
            for(int i = 0; i < fileCSV.length; i++)
            {
                getCSVdata(fileCSV[i], conut[i]);
            }
            // The two arrays are sorted separately; the comment on timeZoneNameList explains why
            // their indices still line up.
            Arrays.sort(timeZoneList);
            Arrays.sort(timeZoneNameList);
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private int getConut(String file, int conut)
    {
        try
        {
            InputStream afile = getResources().getAssets().open(file);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(afile));
            try
            {
                String line;
                String[] data;
                while((line = bufferedReader.readLine()) != null)
                {
                    data = line.split(",");
                    // Counts lines whose second column is not "--", adding to the incoming total.
                    // A line with fewer than two columns makes data[1] throw, the inner catch
                    // stops the loop, and the count so far is returned. If the asset cannot be
                    // opened, the total comes back unchanged.
                    if(!data[1].equals("--"))
                    {
                        conut++;
                    }
                }
            }
            catch(Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
            finally
            {
                try
                {
                    afile.close();
                    bufferedReader.close();
                }
                catch(Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
        return conut;
    }

    private void getCSVdata(String fileCSV, int in)
    {
        try
        {
            InputStream afile = getResources().getAssets().open(fileCSV);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(afile));
            try
            {
                String line;
                String[] data;
                while((line = bufferedReader.readLine()) != null)
                {
                    data = line.split(",");
                    // Skips rows whose third column is "--". Every other row writes slot in and
                    // advances it, so the entries land consecutively from the start index the
                    // caller computed.
                    if(!data[2].equals("--"))
                    {
                        //just for display
                        timeZoneList[in] = data[1] + "\n" + data[2];
                        // The bare name kept here is what onNothingSelected compares with the
                        // default zone's display name.
                        timeZoneNameList[in] = data[1];
                        in++;
                    }
                }
            }
            catch(Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
            finally
            {
                try
                {
                    afile.close();
                    bufferedReader.close();
                }
                catch(Exception e)
                {
                    Tools.ExceptionMsgPrintOut(e, new Object()
                    {
                    }.getClass());
                }
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    private void getTimeZonetDate(String timeZoneString)
    {
        try
        {
            // Splits a spinner entry back into its name line and its second line. An entry without
            // a newline makes timeZone[1] throw after szTimeZoneString is already set, and the
            // catch then leaves mtotalMinute unchanged.
            String[] timeZone = timeZoneString.split("\\n");
            szTimeZoneString = timeZone[0].getBytes();
            // parse the signed "hours:minutes" offset of the second line into total minutes
            String arrayString = timeZone[1].substring(4);
            // For a second line whose text from index 4 on is "+05:30", the hour "05" and minute
            // "30" give 330, and "-03:30" gives -3 * 60 - 30 = -210. Text with neither sign takes
            // the else branch with indexOf("-") = -1, so the hours start at index 0 and the offset
            // is negated: "02:00" gives -120.
            if(arrayString.indexOf("+") != -1)
            {
                int in = arrayString.indexOf("+") + 1;
                int colon = arrayString.indexOf(":");
                String hour = arrayString.substring(in, colon);
                String minute = arrayString.substring(colon + 1);
                mtotalMinute = Integer.parseInt(hour) * 60 + Integer.parseInt(minute);
            }
            else
            {
                int in = arrayString.indexOf("-") + 1;
                int colon = arrayString.indexOf(":");
                String hour = arrayString.substring(in, colon);
                String minute = arrayString.substring(colon + 1);
                mtotalMinute = Integer.parseInt(hour) * (-60) - Integer.parseInt(minute);
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    public String getLocaleLanguage()
    {
        try
        {
            Locale aLocale = Locale.getDefault();
            // Joins language and country with a hyphen, e.g. "ja-JP". A locale without a country
            // yields "ja-", which matches none of the checks in FineTuningUI.
            return String.format("%s-%s", aLocale.getLanguage(), aLocale.getCountry());
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
        return "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            // Only forwards to the superclass; no request code is handled here.
            super.onActivityResult(requestCode, resultCode, data);
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }
}
