/*
 * Shows up to four paired camera channels as rows in a scrolling list and plays live video, audio
 * and talk-back for one channel at a time. Rows are ViewHolder objects kept in a static list, so
 * their inflated views outlive each fragment view: onResume reads the device's pairing map,
 * ResetCameraMappingTable binds each row to its channel, and RefreshUI re-runs ResetChannelView on
 * every row so its controls match the playing channel. A play tap goes through PlayVideo, which on
 * a worker stops the current stream, starts the new one by registering the video, audio and
 * command callbacks, and starts the 60 s live-view time-out check. Decoded frames reach
 * OnVideoFrame, which draws them, reports bit rate and feeds the 1.5 s stall timer, while device
 * replies reach OnCommand and repaint the record, PIR, light and alarm buttons. _PlayingCH, which
 * is -1 when nothing plays, picks the row that the shared MainActivity buttons and most callbacks
 * act on, and static methods reach the instance through _this.
 */
package com.ralnorix.aismarthome;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mars.cloud.AbstractObject;
import com.mars.cloud.P2PCommand;
import com.mars.cloud.P2PTunnel;
import com.mars.cloud.Tools;
import com.mars.partial.DatabaseManager;
import com.mars.partial.DeviceInfo;
import com.mars.partial.P2PTunnelSetting;
import com.mars.partial.RenderTools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LiveFragment extends Fragment {
    /**
     * One callback object of each kind exists per fragment instance. Their _LiveFragment fields
     * start null, so anything delivered to them is dropped until StartStream points them at this
     * fragment and registers them; StopStream unregisters the video and audio ones again.
     */
    private VideoCallback _VideoCallback = new VideoCallback();
    private AudioCallback _AudioCallback = new AudioCallback();
    private CommandCallBack _CommandCallback = new CommandCallBack();
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment. StartCameraTimeOutTask posts _CameraTimeOutStatusChecker on
     * it, and the checker then reposts itself every second.
     */
    private Handler _CameraTimeOutStatusCheckHandler = new Handler();
    /**
     * Shared zoom handler for the render view: a second finger going down hands it _PlayingRender,
     * StopStream clears it with SetRender(null), and ResetChannelView gives it the frame size once
     * a frame has set one.
     */
    private RenderTools.DefaultRenderViewTouchListener OnRenderViewTouchListener = new RenderTools.DefaultRenderViewTouchListener();

    /**
     * Indexed by ViewHolder.RFStatus, which comes from byte 3 of the status payload.
     * ResetChannelView shows the icon only for values 0 to 4 and hides it otherwise, so a status
     * of 5 or -1 leaves no RF icon.
     */
    public static int[] RFDrawble = {
            R.drawable.ic_rf_intensity_0,
            R.drawable.ic_rf_intensity_1,
            R.drawable.ic_rf_intensity_2,
            R.drawable.ic_rf_intensity_3,
            R.drawable.ic_rf_intensity_4,
    };

    /**
     * Indexed by ViewHolder.BatteryStatus from byte 2 of the status payload. Values outside 0 to 3
     * do not hide the icon; they fall back to the battery_init image.
     */
    public static int[] BatteryDrawble = {
            R.drawable.battery_0,
            R.drawable.battery_1,
            R.drawable.battery_2,
            R.drawable.battery_3,
    };

    private static P2PTunnelSetting mSetting = new P2PTunnelSetting();
    private static byte[] _BatteryValueByte = null;
    /**
     * One entry per channel slot; its length of four sets how many rows onCreateView builds and
     * how many 16-byte records ResetCameraMappingTable reads. A non-empty entry marks a paired
     * slot, which the Add button skips and which counts toward _EnableCameraCount.
     */
    private static String[] _ItemMapTable = new String[4];
    /**
     * Static so the rows and their inflated views outlive a single fragment view: onCreateView
     * reuses holder i when present and inflates only when ChannelView is null. The list position
     * equals the channel number, which the shared buttons depend on when they call
     * _holderArrays.get(_PlayingCH).
     */
    private static ArrayList<ViewHolder> _holderArrays = new ArrayList<ViewHolder>();
    /**
     * Number of paired slots found by the last ResetCameraMappingTable. The Add button is hidden
     * when it reaches 4 in onCreateView or MainActivity.CAMERA_MAX_LIMITS in
     * RefreshPirCameraUIControl.
     */
    public static int _EnableCameraCount = 0;
    /**
     * The instance that the static methods and dialogs work through. Both onCreateView and
     * onResume set it, so it follows the most recently created or resumed fragment.
     */
    public static LiveFragment _this = null;
    /**
     * Chooses where OnVideoFrame draws: true sends frames to MainActivity._renderFullScreen, false
     * to the playing row's ImageRender. ResetRenderSize is the only writer.
     */
    private static boolean _FullScreen = false;
    /**
     * Re-entry guard for RefreshUI. It is set at the start of a refresh and cleared only inside
     * the task RefreshUI hands to the UI thread, so a second call made before that task has run
     * returns without refreshing anything.
     */
    private static boolean _UIRefreshing = false;
    /**
     * Keeps at most one frame-drawing task pending on the UI thread. While it is set, OnVideoFrame
     * still updates the stall time and the bit-rate report but does not draw that frame; the
     * drawing task clears it in its finally block, even when drawing throws.
     */
    private static boolean _Drawing = false;
    /**
     * Set when a 2149 status reply arrives and cleared by StartStream; a 1105 reply raises the
     * time-out dialog only while it is true, so the dialog cannot appear before the stream has had
     * at least one status reply.
     */
    private static boolean _Is_GETDEVSTATUS_RESP = false;
    /**
     * Cleared by a play tap and set once the first frame is drawn. Until then ResetChannelView
     * leaves the RF, battery and state images of the playing row untouched, and UpdateBPSInfo
     * writes 0.0 bps.
     */
    private static boolean _isReceiveFrame = false;

    /**
     * Static handles to the list and its scroll view so static code such as
     * ResetCameraMappingTable and ClearCameraList can reach them; each onCreateView replaces them
     * with the new view's widgets.
     */
    public static LinearLayout _CameraListView = null;
    private static ScrollView _SvCameraListView = null;
    /**
     * Channel that ResetCameraMappingTable scrolls to and plays after a push login; -1 means none,
     * and it is put back to -1 once the play tap has been made.
     */
    public static int Select_Channel = -1;

    static {
        // Every slot starts as an empty string, the unpaired marker, so the length() and equals
        // calls elsewhere have a non-null value before the first pairing map is read.
        _ItemMapTable[0] = "";
        _ItemMapTable[1] = "";
        _ItemMapTable[2] = "";
        _ItemMapTable[3] = "";
    }

    private Thread _GetCameraPairTimeOut = null;
    /**
     * Start of the current 60 s live-view window; StartCameraTimeOutTask sets it, and the checker
     * moves it forward each time it raises the dialog.
     */
    private long _StreamingStartTime = -1;

    /**
     * Watchdog that PlayVideo posts 30 s after a play request; it calls stopPlayChannel, which
     * stops the channel only if no frame has set a video size. The stall timer removes it before
     * stopping the channel itself, so the two do not both run.
     */
    private Runnable _NoVideoDetectTask = null;
    /**
     * Bound to the main looper, so the watchdog and the tasks the stall timer posts run on the UI
     * thread even though that timer fires on its own thread.
     */
    private Handler _NoVideoDetectHandler = new Handler(Looper.getMainLooper());

    /**
     * Repeating one-second timer that writes the bit rate into the playing row's TextResolution;
     * null means it is not running, and UpdateBPSInfo creates one only then. Tapping the text to
     * show the resolution and StopStream both cancel it and set it back to null.
     */
    private Timer UpdateBPSTimer = null;
    private Timer talkBack_timer = null;
    /**
     * Channel currently streaming, or -1. StartStream sets it before the client confirms and puts
     * it back to -1 if the client refuses; StopStream clears it. The MainActivity buttons and the
     * playing row's buttons use it directly as a list index.
     */
    public int _PlayingCH = -1;
    /**
     * Smoothed bit rate in the unit UpdateBPSInfo labels Kbps. Both UpdateBPSInfo and the
     * three-second report in OnVideoFrame update it as 0.75 times the old value plus 0.25 times
     * the new sample, and take the sample as it is while the value is 0.
     */
    public float _prevBPS = 0;
    /**
     * Timestamp of the latest audio frame, printed next to the video timestamp in the debug
     * overlay; -1 until audio arrives and again after each ResetChannelView.
     */
    private long mAudioPTS = -1;

    /**
     * Target of the frame being drawn, chosen again on every frame from _FullScreen; the zoom
     * handler receives it when a second finger touches down.
     */
    public ImageView _PlayingRender = null;

    /**
     * This holds milliseconds of the last bit-rate report.
     */
    private long _TimeTick_Ms = 0;
    /**
     * Whole seconds since the epoch at the last low-bit-rate toast. 0 means none yet, which lets
     * the 10 s gap check in OnVideoFrame pass at once; SetAudio(false), SetTalkBack(false),
     * StartStream, onPause and ResetChannelView put it back to 0.
     */
    long _prev_diff = 0;

    /**
     * Last speaker and talk-back states requested through SetAudio and SetTalkBack; OnVideoFrame
     * looks for a low bit rate only while either of them is true.
     */
    private boolean _isAudio = false;
    private boolean _isTalk = false;

    public Button btnAdd = null;
    public Button btnReconnect = null;
    /**
     * Counters for the drawing task, both reset by a play tap. The first wraps to 0 when it
     * reaches 15.
     */
    public long videoframeCounter = 0;
    /**
     * This one keeps growing past 5, so the single draw task that brings it to exactly 5 returns
     * without drawing; that happens once per play tap.
     */
    public long videoframeCounter2 = 0;
    /**
     * Set to MainActivity when the landscape button is pressed. From then on it is told about
     * speaker, talk, record, light, alarm and PIR changes so the landscape controls match the row;
     * while it is null those notifications are skipped.
     */
    public LivePlayBack viewHolder_PlayBack;
    private Timer getOutofrangeTimer = null;


    /**
     * Starts the stall watcher for a new stream after stopping any earlier one. currentTime begins
     * at the start time and OnVideoFrame moves it to each frame's arrival, while isRender stays
     * false until the first frame of this stream.
     */
    private void startTimer() {
        stopTimer();
        currentTime = System.currentTimeMillis();
        isRender = false;
        isShowOutRange = false;

        // java.util.Timer runs its task on its own background thread, so every view change below
        // is posted through _NoVideoDetectHandler to the main looper instead of touching views
        // directly.
        timer = new Timer();
        // Shows the out-of-range hint when no frame has arrived for more than 4.5 s
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Milliseconds since the latest frame, or since startTimer when none has arrived;
                // final so the posted tasks can read it.
                final long inteval = System.currentTimeMillis() - currentTime;

                if (inteval > 4500) {

                    // No frame at all has arrived yet: the clue is not shown, and the only action
                    // is giving up on the channel once 30 s have passed.
                    if (!isRender) {

                        if (inteval >= 30000) {
                            // The 30 s watchdog from PlayVideo is cancelled first because this
                            // path now calls stopPlayChannel itself.
                            if (_NoVideoDetectTask != null) {
                                _NoVideoDetectHandler.removeCallbacks(_NoVideoDetectTask);
                                _NoVideoDetectTask = null;
                            }
                            _NoVideoDetectHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    stopPlayChannel();
                                }
                            });

                        }

                        return;
                    }

                    Log.i("file---", "refresh.....");

                    // Frames did arrive but have now been missing for more than 4.5 s, so the row
                    // and the full-screen view switch to the clue image.
                    _NoVideoDetectHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Read by StopStream: while it is true, a stopped stream stores the
                            // clue image as its picture instead of a snapshot taken from the
                            // client.
                            isShowOutRange = true;

                            ViewHolder holder = GetViewHolder(_PlayingCH);

                            holder.ivClue.setVisibility(View.VISIBLE);
                            holder.ImageRender.setImageBitmap(bmClue);
                            MainActivity._renderClue.setVisibility(View.VISIBLE);
                            // Ticks are 1.5 s apart, so roughly one tick lands between 4.5 s and 6
                            // s of a stall, and only that tick caches the clue as the channel's
                            // picture. Example: ticks at 4.8 s and 6.3 s of silence; 4.8 s caches,
                            // 6.3 s only shows the clue.
                            if (inteval <= 6000) {
                                FileUtils.cacheCameraPictureBitmap(holder.ivClue.getContext(), _PlayingCH, bmClue);
                            }

                            // The landscape button is hidden while the clue shows; the drawing
                            // task in OnVideoFrame shows it again once frames resume.
                            holder.btnLandscape.setVisibility(View.GONE);
                        }
                    });

                } else {

                    // A frame arrived within the last 4.5 s, so a clue left from an earlier stall
                    // is hidden again.
                    _NoVideoDetectHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isShowOutRange = false;
                            ViewHolder holder = GetViewHolder(_PlayingCH);

                            holder.ivClue.setVisibility(View.GONE);

                        }
                    });

                }

            }
        };
        // First run at once, then every 1500 ms, so each threshold above takes effect up to 1.5 s
        // after it is crossed.
        timer.scheduleAtFixedRate(task, 0, 1500);
    }

    /**
     * Does nothing when no timer runs. The field is nulled after cancel because a cancelled
     * java.util.Timer refuses new tasks, so startTimer has to build a fresh one.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Per-row state and view handles. Views are looked up on the first ResetChannelView with a
     * channel, and ImageRender being null marks a row that still needs that lookup. Status fields
     * come from UpdateCameraAllStatus; the record, PIR, light and alarm flags are flipped locally
     * when a command is sent, and the buttons are repainted when the device reply reaches
     * OnCommand.
     */
    public class ViewHolder {
        /**
         * Channel this row shows, or -1 for an empty slot; GetViewHolder searches on this value,
         * not on the list position.
         */
        public int CH = -1;
        /**
         * -1 until a status payload sets them; used as indexes into RFDrawble and BatteryDrawble.
         */
        public int RFStatus = -1;
        public int BatteryStatus = -1;
        /**
         * Set from a frame's width whenever the width differs from the stored one; 0 means no
         * frame yet, which stopPlayChannel treats as a stream without video.
         */
        public int _VideoWidth = 0;
        /**
         * Derived as width × 9 / 16 in integer arithmetic rather than read from the frame, so a
         * 1280-wide frame gives 720 and a 1000-wide one gives 562.
         */
        public int _VideoHeight = 0;
        /**
         * Picture shown while the row is not playing; filled from DatabaseManager on first binding
         * if still null, and dropped when the row is hidden.
         */
        public Bitmap _SnapShot = null;
        /**
         * True while TextResolution shows width × height; the bit-rate timer is cancelled then,
         * and UpdateBPSInfo writes 0.0 bps if it does run.
         */
        public boolean isResolution = false;
        public boolean isRecording = false;
        /**
         * Each is true when the matching status byte is anything other than -1. When false, light
         * and alarm taps do nothing and show a disabled image, and a PIR tap shows a hint instead
         * of sending.
         */
        public boolean isSupportPIR = false;
        public boolean isSupportLight = false;
        public boolean isSupportAlarm = false;
        public boolean isPIR = false;
        public boolean isCLight = false;
        public boolean isCAlarm = false;
        /**
         * isAudio is copied from the client when the landscape button hands this holder to
         * MainActivity; isMicroPhone follows the talk-back image state.
         */
        public boolean isAudio;
        public boolean isMicroPhone;

        /**
         * The wrapper LinearLayout returned by inflate with attachToRoot true, which holds the
         * item layout; it is this wrapper that is added to and removed from the list.
         */
        public View ChannelView = null;
        public RelativeLayout layoutRender = null;
        public LinearLayout extMenuLayout = null;
        public ImageView ImageRF = null;
        public ImageView ImageBattery = null;
        public TextView TextResolution = null;
        public ProgressBar WaitingCircle = null;
        public ImageView ImageRender = null;
        public ImageButton btnPlay = null;
        public ImageButton btnEvent = null;
        public ImageButton btnManualRecord = null;
        public ImageButton btnPIR = null;
        public ImageButton btnExtMore = null;
        public ImageButton btnCLight = null;
        public ImageButton btnCAlarm = null;
        public ImageButton btnAudio = null;
        public ImageButton btnTalk = null;
        public TextView TextCHOutofrange = null;
        public ImageView ivClue = null;
        public ImageButton btnLandscape;
    }

    /**
     * Nothing is written to the bundle; after recreation the rows come back from the static
     * holders and a fresh pairing map rather than from saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Clue image decoded on each onCreateView; set into new rows' ivClue, drawn over stalled
     * streams and cached as a channel picture.
     */
    private Bitmap bmClue = null;

    /**
     * Builds the list from the four persistent rows and wires the Reconnect and Add buttons. Any
     * exception is logged and null is returned, which leaves the fragment without a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            bmClue = BitmapFactory.decodeResource(LiveFragment.this.getResources(), R.drawable.clue);
            ViewHolder holder = null;

            Tools.Log_2.Print(2, "LiveFragment onCreateView");

            View view = inflater.inflate(R.layout.activity_camera_list, container, false);
            // Set before the rows are built because the static helpers reached from here work
            // through _this.
            _this = this;

            _SvCameraListView = view.findViewById(R.id.CameraListScrollView);
            _CameraListView = view.findViewById(R.id.CameraListView);
            _CameraListView.setVerticalScrollBarEnabled(false);
            _CameraListView.setHorizontalScrollBarEnabled(false);
            _CameraListView.setVisibility(View.VISIBLE);

            // One pass per slot: row i is reused from the static list when it exists, otherwise
            // created, so the rows stay in slot order.
            for (int i = 0; i < _ItemMapTable.length; i++) {
                if (i < _holderArrays.size()) holder = _holderArrays.get(i);
                else holder = new ViewHolder();

                // Only a holder without a view inflates one, so a reused holder keeps the views,
                // tags and listeners from its earlier binding.
                if (holder.ChannelView == null) {
                    LinearLayout emptyLayout = new LinearLayout(LiveFragment.this.getContext());
                    LayoutInflater _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // With attachToRoot true, inflate returns the LinearLayout passed in, so
                    // ChannelView is that wrapper with the item layout inside it.
                    holder.ChannelView = _inflater.inflate(R.layout.view_camera_list_item, emptyLayout, true);

                    holder.ivClue = holder.ChannelView.findViewById(R.id.iv_clue);
                    holder.ivClue.setImageBitmap(bmClue);

                    // A new holder is created only when i has reached the list size, so add(i,
                    // holder) appends it at the end.
                    _holderArrays.add(i, holder);
                }

                // A reused row is still a child of the previous view's list, and addView throws
                // IllegalStateException for a child that already has a parent, so it is detached
                // first.
                ViewGroup vg = (ViewGroup) holder.ChannelView.getParent();
                if (vg != null) vg.removeView(holder.ChannelView);
                _CameraListView.addView(holder.ChannelView);
            }

            btnReconnect = view.findViewById(R.id.btnReconnect);
            btnReconnect.setText(R.string.lv_Reconnect);
            btnReconnect.setVisibility(View.VISIBLE);
            // Stops the playing channel, tears down the device connection for
            // MainActivity._Device.UID and asks MainActivity to rebuild the camera list.
            btnReconnect.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (_PlayingCH >= 0) LiveFragment._this.StopStream(_PlayingCH);
                        MainActivity._this.DestroyConnection(MainActivity._Device.UID);
                        MainActivity._this.InitCameraList(true);
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            });

            btnAdd = view.findViewById(R.id.btnAdd);
            btnAdd.setText(R.string.lv_Add_Camera);
            // Four is the slot count of _ItemMapTable, so with every slot paired there is nothing
            // to add.
            if (_EnableCameraCount == 4) btnAdd.setVisibility(View.GONE);
            else btnAdd.setVisibility(View.VISIBLE);
            btnAdd.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Tools.Log_2.Print(2, "Start to pair camera");
                        // Opens the pairing dialog for the first unpaired slot and stops. Example:
                        // slots 0 and 1 paired, so i = 2 and the dialog asks about camera 3;
                        // without a tunnel no dialog opens.
                        for (int i = 0; i < 4; i++) {
                            if (MainActivity._Tunnel == null) break;
                            if (_ItemMapTable[i].length() > 0) continue;
                            ShowAddChannelAlertDialog(i);
                            break;
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            });

            return view;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }

        return null;
    }

    private void touchListener(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    OnRenderViewTouchListener.SetRender(_PlayingRender);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Tools.Log_2.Print(0, "touchListener -> MotionEvent.ACTION_UP");
                }

                return true;
            }
        });
    }


    /**
     * Callable from any thread because the toast is built inside runOnUiThread; OnVideoFrame and
     * OnCommand call it off the UI thread. When the fragment has no activity, getActivity() is
     * null and the resulting exception is only logged.
     */
    public void showToast(final Context _context, final int _gravity, final String _msg) {

        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = new Toast(_context);
                    toast.setGravity(_gravity, 0, 0);

                    View layout = LayoutInflater.from(_context).inflate(R.layout.custom_toast, null);
                    TextView tv = layout.findViewById(R.id.tv_message_toast);
                    tv.setText(_msg);

                    toast.setView(layout);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    /**
     * Brings one row in line with channel _ch and the playing state. The work runs in a task on
     * the UI thread: a negative _ch hides the row; the first binding with a channel looks up the
     * views, sizes the render and installs the listeners; later calls skip that setup and only
     * update visibility and state images.
     */
    private void ResetChannelView(final int _ch, final ViewHolder _holder) {
        try {

            Runnable _task = new Runnable() {
                @Override
                public void run() {
                    try {

                        // These two are reset for every row refreshed, not only the playing one,
                        // so any RefreshUI restarts the low-bit-rate gap and clears the audio
                        // timestamp.
                        _prev_diff = 0;
                        mAudioPTS = -1;

                        // Hiding the row also nulls ImageRender, so the next call with a real
                        // channel runs the full lookup and listener setup again.
                        if (_ch < 0) {
                            _holder.ChannelView.setVisibility(View.GONE);
                            _holder._SnapShot = null;
                            _holder.ImageRender = null;

                            return;
                        }

                        View ch_View = _holder.ChannelView;

                        // First binding for this row; CH is assigned only in this branch, so later
                        // calls keep whatever CH the row already holds.
                        if (_holder.ImageRender == null) {
                            Tools.Log_2.Print(2, "ResetChannelView Init: " + _ch);
                            ch_View.setVisibility(View.VISIBLE);

                            _holder.layoutRender = ch_View.findViewById(R.id.renderLayout1);
                            _holder.extMenuLayout = ch_View.findViewById(R.id.extMenu_Layout);
                            _holder.ImageRF = ch_View.findViewById(R.id.imageRF);
                            _holder.TextResolution = ch_View.findViewById(R.id.text_Resolution);
                            _holder.ImageBattery = ch_View.findViewById(R.id.imageBattery1);
                            _holder.ImageRender = ch_View.findViewById(R.id.monitor1);
                            _holder.WaitingCircle = ch_View.findViewById(R.id.WaitingCircle);
                            // MULTIPLY with white leaves the spinner's own colours as they are.
                            _holder.WaitingCircle.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                            _holder.btnPlay = ch_View.findViewById(R.id.playButton1);
                            _holder.btnLandscape = ch_View.findViewById(R.id.btn_landscape);
                            _holder.ivClue = ch_View.findViewById(R.id.iv_clue);
                            _holder.btnEvent = ch_View.findViewById(R.id.event_button1);
                            _holder.btnManualRecord = ch_View.findViewById(R.id.ib_ManualRecord);
                            _holder.btnPIR = ch_View.findViewById(R.id.ib_PIRSwitch);
                            _holder.btnExtMore = ch_View.findViewById(R.id.ib_ExtMenu);
                            _holder.btnCLight = ch_View.findViewById(R.id.ib_CLight);
                            _holder.btnCAlarm = ch_View.findViewById(R.id.ib_CAlarm);
                            _holder.btnAudio = ch_View.findViewById(R.id.aduio_button1);
                            _holder.btnTalk = ch_View.findViewById(R.id.ib_TalkBack);
                            _holder.TextCHOutofrange = ch_View.findViewById(R.id.outstring_ch1);

                            _holder.ImageRF.setVisibility(View.INVISIBLE);
                            _holder.ImageBattery.setVisibility(View.INVISIBLE);

                            // Every control carries its holder, so the listeners below and extMore
                            // can recover the row through v.getTag().
                            _holder.btnPlay.setTag(_holder);
                            _holder.btnEvent.setTag(_holder);
                            _holder.btnManualRecord.setTag(_holder);
                            _holder.btnPIR.setTag(_holder);
                            _holder.btnExtMore.setTag(_holder);
                            _holder.btnCLight.setTag(_holder);
                            _holder.btnCAlarm.setTag(_holder);
                            _holder.btnAudio.setTag(_holder);
                            _holder.btnTalk.setTag(_holder);
                            _holder.ImageRender.setTag(_holder);
                            _holder.TextCHOutofrange.setTag(_holder);

                            // The per-channel controls start hidden; the second stage below shows
                            // them on the playing row only.
                            _holder.ImageRender.setVisibility(View.VISIBLE);
                            _holder.btnManualRecord.setVisibility(View.GONE);
                            _holder.btnPIR.setVisibility(View.GONE);
                            _holder.btnExtMore.setVisibility(View.GONE);
                            _holder.extMenuLayout.setVisibility(View.GONE);
                            _holder.btnLandscape.setVisibility(View.GONE);

                            _holder.CH = _ch;
                            // Event icon per channel 0 to 3; any other value keeps the layout's
                            // image.
                            switch (_holder.CH) {
                                case 0:
                                    _holder.btnEvent.setImageResource(R.drawable.event01);
                                    break;
                                case 1:
                                    _holder.btnEvent.setImageResource(R.drawable.event02);
                                    break;
                                case 2:
                                    _holder.btnEvent.setImageResource(R.drawable.event03);
                                    break;
                                case 3:
                                    _holder.btnEvent.setImageResource(R.drawable.event04);
                                    break;
                            }
                            // The database snapshot is read only when the holder has none, so a
                            // picture already in the holder is kept.
                            if (_holder.CH >= 0 && _holder._SnapShot == null) {
                                DeviceInfo deviceInfo = DatabaseManager.Get(MainActivity._Device.UID, _holder.CH);
                                if (deviceInfo != null && deviceInfo.Snapshots[_holder.CH] != null) {
                                    Tools.Log_2.Print(0, "getView SnapShot : " + deviceInfo.UID + "/" + _holder.CH + " --> " + deviceInfo.Snapshots[_holder.CH].getWidth() + "x" + deviceInfo.Snapshots[_holder.CH].getHeight());
                                    _holder._SnapShot = deviceInfo.Snapshots[_holder.CH];
                                }
                            }

                            // Render height is 9/16 of the screen width in integer pixels: a
                            // 1080-pixel-wide screen gives 1080 × 9 / 16 = 607.
                            final DisplayMetrics metrics = new DisplayMetrics();
                            MainActivity._this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            _holder.ImageRender.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                            _holder.ImageRender.getLayoutParams().height = (metrics.widthPixels * 9) / 16;

                            // The clue overlay takes the same size so it covers the render
                            // exactly.
                            _holder.ivClue.getLayoutParams().width = _holder.ImageRender.getLayoutParams().width;
                            _holder.ivClue.getLayoutParams().height = _holder.ImageRender.getLayoutParams().height;

                            _holder.ImageRender.setImageBitmap(_holder._SnapShot);

                            Log.i("datr", "" + _holder._SnapShot);

                            // The render in the list gets no touch handling.
                            _holder.ImageRender.setOnTouchListener(null);

                            // Toggles the text between bit rate and resolution. It acts on the
                            // playing channel's row, not necessarily this one, and switching back
                            // to bit rate restarts the timer through UpdateBPSInfo.
                            _holder.TextResolution.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        ViewHolder holder = GetViewHolder(_PlayingCH);
                                        if (holder.isResolution) {
                                            holder.isResolution = false;
                                            UpdateBPSInfo();
                                        } else {
                                            holder.isResolution = true;
                                            if (UpdateBPSTimer != null) {
                                                UpdateBPSTimer.cancel();
                                                UpdateBPSTimer = null;
                                            }
                                            holder.TextResolution.setText(holder._VideoWidth + "x" + holder._VideoHeight);
                                        }
                                    } catch (Exception e) {
                                        Tools.ExceptionMsgPrintOut(e, new Object() {
                                        }.getClass());
                                    }
                                }
                            });

                            // Before the event tab opens, command delivery is cut off as in
                            // onPause, and while a stream runs the UI thread waits 300 ms; then
                            // tab 2 is selected and the tapped row's channel is stored in
                            // EventFragment._ChannelIndex.
                            _holder.btnEvent.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        MainActivity._Tunnel.SetGetCommandCallback(null);
                                        MainActivity._Tunnel.StopAllCommandCallback();
                                        if (MainActivity._isStreaming) {

                                            try {
                                                Thread.sleep(300);
                                            } catch (InterruptedException ie) {
                                                ie.printStackTrace();
                                            }

                                        }
                                        ViewHolder holder = (ViewHolder) v.getTag();
                                        MainActivity.GetTabHost().setCurrentTab(2);
                                        EventFragment._ChannelIndex = holder.CH;
                                    } catch (Exception e) {
                                        Tools.ExceptionMsgPrintOut(e, new Object() {
                                        }.getClass());
                                    }
                                }
                            });
                            // Switches the activity to landscape and hands this row to
                            // MainActivity, which from then on receives the state callbacks
                            // through viewHolder_PlayBack.
                            _holder.btnLandscape.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                                    // A missing client counts as audio off.
                                    _holder.isAudio = MainActivity._Client == null ? false : MainActivity._Client.IsAudioEnable(_holder.CH);
                                    MainActivity mainActivity = (MainActivity) getActivity();

                                    mainActivity.setViewHolder(_holder, LiveFragment.this);
                                    viewHolder_PlayBack = mainActivity;
                                }
                            });

                            // Starts this row's channel: stops at once when CheckDefaultPassword
                            // returns true, otherwise shows the spinner, gives the other rows
                            // their play buttons back and calls PlayVideo.
                            _holder.btnPlay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        if (MainActivity.CheckDefaultPassword(MainActivity._this, MainActivity._Device))
                                            return;

                                        // Cleared so the status icons and bit-rate text stay
                                        // hidden until the new stream draws a frame.
                                        _isReceiveFrame = false;

                                        ViewHolder holder = (ViewHolder) v.getTag();
                                        Tools.Log_2.Print(2, "Live streaming play click : " + holder.CH);
                                        holder.ImageBattery.setVisibility(View.INVISIBLE);
                                        holder.btnPlay.setVisibility(View.INVISIBLE);
                                        holder.WaitingCircle.setVisibility(View.VISIBLE);
                                        holder.btnLandscape.setVisibility(View.GONE);
                                        holder.isResolution = false;
                                        // Only rows whose play button and spinner have been looked
                                        // up are touched; unbound rows still have null views.
                                        for (ViewHolder _holder : _holderArrays) {
                                            if (_holder == holder) continue;
                                            if (_holder.btnPlay != null && _holder.WaitingCircle != null) {
                                                _holder.btnPlay.setVisibility(View.VISIBLE);
                                                _holder.WaitingCircle.setVisibility(View.GONE);
                                                _holder.btnLandscape.setVisibility(View.GONE);
                                            }
                                        }
                                        // Both counters restart so the skipped fifth draw falls
                                        // within this stream.
                                        videoframeCounter = 0;
                                        videoframeCounter2 = 0;
                                        LiveFragment._this.PlayVideo(holder.CH);
                                    } catch (Exception e) {
                                        Tools.ExceptionMsgPrintOut(e, new Object() {
                                        }.getClass());
                                    }
                                }
                            });

                            // The MainActivity overlay buttons are reassigned each time a row is
                            // first bound, and the last assignment wins. That does not change
                            // behaviour, because each of the six overlay listeners acts on
                            // _PlayingCH and viewHolder_PlayBack, not on this row.
                            MainActivity.btnManualRecord.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    manualRecord(_holderArrays.get(_PlayingCH));

                                    if (viewHolder_PlayBack != null) {
                                        viewHolder_PlayBack.onClearAutoHideIconsCallback();
                                    }
                                }
                            });

                            // The row's own buttons also act on _PlayingCH; the second stage shows
                            // them on the playing row only, so in practice they match this row.
                            _holder.btnManualRecord.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    manualRecord(_holderArrays.get(_PlayingCH));
                                }
                            });

                            MainActivity.btnPIR.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pir(_holderArrays.get(_PlayingCH));

                                    if (viewHolder_PlayBack != null) {
                                        viewHolder_PlayBack.onClearAutoHideIconsCallback();
                                    }
                                }
                            });

                            _holder.btnPIR.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pir(_holderArrays.get(_PlayingCH));

                                }
                            });

                            _holder.btnExtMore.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    extMore(v);
                                }
                            });

                            MainActivity.btnCLight.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cLight(_holderArrays.get(_PlayingCH));

                                    if (viewHolder_PlayBack != null) {
                                        viewHolder_PlayBack.onClearAutoHideIconsCallback();
                                    }
                                }
                            });
                            _holder.btnCLight.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cLight(_holderArrays.get(_PlayingCH));

                                }
                            });

                            MainActivity.btnCAlarm.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cAlarm(_holderArrays.get(_PlayingCH));

                                    if (viewHolder_PlayBack != null) {
                                        viewHolder_PlayBack.onClearAutoHideIconsCallback();
                                    }
                                }
                            });
                            _holder.btnCAlarm.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cAlarm(_holderArrays.get(_PlayingCH));

                                }
                            });

                            MainActivity.btnAudio.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    audio(_holderArrays.get(_PlayingCH));

                                    if (viewHolder_PlayBack != null) {
                                        viewHolder_PlayBack.onClearAutoHideIconsCallback();
                                    }
                                }
                            });

                            // Unlike the other row buttons, the speaker button takes its holder
                            // from its tag.
                            _holder.btnAudio.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    audio((ViewHolder) v.getTag());
                                }
                            });

                            MainActivity.btnTalk.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    talk(_holderArrays.get(_PlayingCH));

                                    if (viewHolder_PlayBack != null) {
                                        viewHolder_PlayBack.onClearAutoHideIconsCallback();
                                    }
                                }
                            });

                            _holder.btnTalk.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    talk(_holderArrays.get(_PlayingCH));
                                }
                            });


                        }

                        // Second stage, run for every bound row that has a channel: visibility and
                        // images depend on whether this row is _PlayingCH.
                        if (_holder.CH >= 0 && _holder.ImageRender != null) {
                            ch_View.setVisibility(View.VISIBLE);

                            Tools.runOnUiThreadSafe(_this.getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    _holder.ImageRender.setTag(_holder);
                                    // The speaker image follows the client's current audio state,
                                    // with no client counting as off.
                                    boolean isAudio = MainActivity._Client == null ? false : MainActivity._Client.IsAudioEnable(_holder.CH);
                                    _holder.btnAudio.setImageResource(isAudio ? R.drawable.ic_menu_speaker : R.drawable.ic_menu_speaker_inverse);
                                    _holder.btnAudio.setVisibility(_PlayingCH == _holder.CH ? View.VISIBLE : View.INVISIBLE);

                                    _holder.ImageBattery.setVisibility(View.INVISIBLE);
                                    _holder.ImageRF.setVisibility(View.INVISIBLE);

                                    // Record, PIR, more and talk become GONE on other rows, while
                                    // the speaker button above is only INVISIBLE and keeps its
                                    // space.
                                    _holder.btnManualRecord.setVisibility(_PlayingCH == _holder.CH ? View.VISIBLE : View.GONE);
                                    _holder.btnPIR.setVisibility(_PlayingCH == _holder.CH ? View.VISIBLE : View.GONE);
                                    _holder.btnExtMore.setVisibility(_PlayingCH == _holder.CH ? View.VISIBLE : View.GONE);
                                    // On rows that are not playing, the extra menu is closed and
                                    // its button image reset.
                                    if (_PlayingCH != _holder.CH) {
                                        _holder.extMenuLayout.setVisibility(View.GONE);
                                        _holder.btnExtMore.setImageResource(R.drawable.ic_menu_more_disable);
                                    }

                                    _holder.btnTalk.setVisibility(_PlayingCH == _holder.CH ? View.VISIBLE : View.GONE);

                                    _holder.btnPlay.setImageResource(R.drawable.play);
                                    _holder.btnPlay.setEnabled(true);

                                    _holder.TextCHOutofrange.setVisibility(View.GONE);
                                    if (_PlayingCH != _holder.CH) {
                                        _holder.btnLandscape.setVisibility(View.GONE);
                                    }
                                    // State images are refreshed only on the playing row and only
                                    // after a frame has been drawn.
                                    if (_PlayingCH == _holder.CH && _isReceiveFrame) {
                                        if (_holder.RFStatus >= 0 && _holder.RFStatus < RFDrawble.length) {
                                            _holder.ImageRF.setVisibility(View.VISIBLE);
                                            _holder.ImageRF.setImageResource(RFDrawble[_holder.RFStatus]);
                                        } else {
                                            _holder.ImageRF.setVisibility(View.INVISIBLE);
                                        }

                                        // A battery value out of range still shows the icon with
                                        // the initial image, whereas an RF value out of range
                                        // hides its icon.
                                        if (_holder.BatteryStatus >= 0 && _holder.BatteryStatus < BatteryDrawble.length) {
                                            _holder.ImageBattery.setVisibility(View.VISIBLE);
                                            _holder.ImageBattery.setImageResource(BatteryDrawble[_holder.BatteryStatus]);
                                        } else {
                                            _holder.ImageBattery.setImageResource(R.drawable.battery_init);
                                        }

                                        if (_holder.btnManualRecord != null) {
                                            _holder.btnManualRecord.setImageResource(_holder.isRecording ? R.drawable.ic_record_manual_on : R.drawable.ic_record_manual_off);
                                            if (viewHolder_PlayBack != null)
                                                viewHolder_PlayBack.onRecord(_holder.isRecording);
                                        }
                                        if (_holder.btnPIR != null) {
                                            _holder.btnPIR.setImageResource(_holder.isPIR ? R.drawable.ic_pir_on : R.drawable.ic_pir_off);
                                        }
                                        if (_holder.btnExtMore != null) {
                                            if (_holder.isSupportLight || _holder.isSupportAlarm)
                                                _holder.btnExtMore.setVisibility(View.VISIBLE);
                                            else _holder.btnExtMore.setVisibility(View.GONE);
                                        }
                                        // With light supported the image shows whether it is on;
                                        // an unsupported light gets the off image. The alarm
                                        // button below follows the same pattern.
                                        if (_holder.btnCLight != null) {
                                            if (_holder.isSupportLight) {
                                                _holder.btnCLight.setImageResource(_holder.isCLight ? R.drawable.light_status_open : R.drawable.light_status_on);
                                                if (viewHolder_PlayBack != null)
                                                    viewHolder_PlayBack.onLightStatus(_holder.isCLight);
                                            } else
                                                _holder.btnCLight.setImageResource(R.drawable.light_status_off);
                                        }
                                        if (_holder.btnCAlarm != null) {
                                            if (_holder.isSupportAlarm) {
                                                if (viewHolder_PlayBack != null)
                                                    viewHolder_PlayBack.onAlarmStatus(_holder.isCAlarm);
                                                _holder.btnCAlarm.setImageResource(_holder.isCAlarm ? R.drawable.alarm_status_open : R.drawable.alarm_status_on);
                                            } else
                                                _holder.btnCAlarm.setImageResource(R.drawable.alarm_status_off);
                                        }
                                        // The zoom handler gets the frame size only once a frame
                                        // has set it; 0 means unknown.
                                        if (_holder._VideoHeight > 0) {
                                            OnRenderViewTouchListener.SetImageSize(_holder._VideoWidth, _holder._VideoHeight);
                                        }
                                    }

                                    // The tunnel is asked with -1 rather than a channel number.
                                    boolean _connected = MainActivity._Tunnel.IsConnected(-1);
                                    if (!MainActivity._this.IsNetworkEnable() || !_connected) {

                                        _holder.btnPlay.setImageResource(R.drawable.play_disable);
                                        _holder.btnPlay.setVisibility(View.VISIBLE);
                                        _holder.btnPlay.setEnabled(false);
                                        _holder.WaitingCircle.setVisibility(View.GONE);

                                        // Tunnel connected but network off: the playing row's
                                        // stream is stopped; for any other row MainActivity
                                        // refreshes the device status instead.
                                        if (_connected) {
                                            if (_PlayingCH >= 0 && _PlayingCH == _holder.CH)
                                                _this.StopStream(_holder.CH);
                                            else if (MainActivity._this != null)
                                                MainActivity._this.RefreshDeviceStatus();
                                        }
                                    }

                                }
                            });

                        }

                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            };
            Tools.runOnUiThreadSafe(_this.getActivity(), _task);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Does nothing for a camera whose status reported the alarm as unsupported.
     */
    private void cAlarm(ViewHolder _holder) {
        try {
            if (_holder.isSupportAlarm) {
                SetCAlarm(_holder);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    private void cLight(ViewHolder _holder) {
        try {
            if (_holder.isSupportLight) {
                SetCLight(_holder);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Toggles talk-back for the row's channel once the microphone permission is granted. Without
     * permission this call only requests it, with request code 2, and talk-back is not changed.
     */
    private void talk(ViewHolder _holder) {
        try {
            if (MainActivity._Tunnel != null) {
                int permissionCheck = ContextCompat.checkSelfPermission(
                        _this.getActivity().getApplicationContext(),
                        Manifest.permission.RECORD_AUDIO);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // When the full-screen view is showing, the activity is set to portrait before
                    // the system permission dialog, and MainActivity.TalkIsInLandscape records
                    // that the request came from landscape.
                    if (MainActivity._renderFullScreen.getVisibility() != View.GONE) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                        MainActivity.TalkIsInLandscape = true;
                    }
                    ActivityCompat.requestPermissions(_this.getActivity(),
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            2);
                } else {

                    // Speaker and microphone are kept apart: talk-back is switched on only after
                    // the speaker is switched off, and switching it off ends with SetAudio(true)
                    // inside SetTalkBack.
                    boolean isAudio = MainActivity._Client.IsAudioEnable(_holder.CH);
                    boolean isTalking = MainActivity._Tunnel.IsTalking();
                    if (isAudio)
                        _this.SetAudio(_holder.CH, false);
                    _this.SetTalkBack(_holder.CH, !isTalking);
                    Tools.Log_2.Print(2, "Is talking : " + isTalking);
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Toggles the speaker. An active talk-back is stopped first, which turns the speaker on, but
     * the final SetAudio then sets the state opposite to the one read at the start, so the result
     * depends on isAudio alone.
     */
    private void audio(ViewHolder _holder) {
        try {
            boolean isAudio = MainActivity._Client.IsAudioEnable(_holder.CH);
            boolean isTalking = MainActivity._Tunnel.IsTalking();
            if (isTalking)
                _this.SetTalkBack(_holder.CH, false);
            _this.SetAudio(_holder.CH, !isAudio);
            Tools.Log_2.Print(2, "Is audio : " + isAudio);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Toggles the extra menu between VISIBLE and GONE and swaps the more-button image to match; a
     * menu left INVISIBLE is not changed.
     */
    private void extMore(View v) {
        try {
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder.extMenuLayout.getVisibility() == View.VISIBLE) {
                holder.btnExtMore.setImageResource(R.drawable.ic_menu_more_disable);
                holder.extMenuLayout.setVisibility(View.GONE);
            } else if (holder.extMenuLayout.getVisibility() == View.GONE) {
                holder.btnExtMore.setImageResource(R.drawable.ic_menu_more_enable);
                holder.extMenuLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Only opens the confirmation dialog; the PIR command is sent from its OK button.
     */
    private void pir(ViewHolder _holder) {
        try {
            SetPIR(_holder);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Sends the manual-record toggle; exceptions are logged so a failing send does not reach the
     * click handler.
     */
    private void manualRecord(ViewHolder _holder) {
        try {
            SetManualRecord(_holder);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Leaving the page cuts the command callback, stops delivery of all command callbacks and
     * stops the playing channel. The 300 ms pause while streaming runs on the UI thread before
     * StopStream.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();

            _prev_diff = 0;

            if (MainActivity._Tunnel != null) {

                MainActivity._Tunnel.SetGetCommandCallback(null);
                MainActivity._Tunnel.StopAllCommandCallback();
                if (MainActivity._isStreaming) {

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }

                }
                if (_this != null && _this._PlayingCH >= 0)
                    _this.StopStream(_this._PlayingCH);
            }


        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            _this = this;
            // StartStream sets this again; onPause and the event button wait 300 ms only while it
            // is true.
            MainActivity._isStreaming = false;

            // The pairing map is re-read on every resume, on a worker, and the list is rebuilt on
            // the UI thread only if the read succeeds.
            new Tools.SafeThread(getActivity(), new Object().getClass().getName()) {
                private byte[] result = null;

                @Override
                public void Processor() {
                    result = MainActivity.GetPairCamera(3000);
                }

                @Override
                public void PostProcessorUI() {
                    if (result != null) {
                        ClearCameraList();
                        ResetCameraMappingTable(result);
                    }
                }
            }.start();

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    @Override
    public void onStop() {

        super.onStop();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    /**
     * Linear search by CH, not by list position; returns the first match or null. Because empty
     * rows have CH -1, a search for -1 finds the first empty row.
     */
    public ViewHolder GetViewHolder(int _CH) {
        try {
            for (int i = 0; i < _holderArrays.size(); i++) {
                if (_holderArrays.get(i) != null && _holderArrays.get(i).CH == _CH) {
                    return _holderArrays.get(i);
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }

        return null;
    }

    /**
     * Marks every row unpaired and zeroes the count, then RefreshUI hides each row through
     * ResetChannelView(-1). _ItemMapTable is not touched here.
     */
    public static void ClearCameraList() {
        try {
            _EnableCameraCount = 0;

            for (int i = 0; i < _holderArrays.size(); i++) {
                _holderArrays.get(i).CH = -1;
            }

            RefreshUI();

            if (_CameraListView != null) _CameraListView.setVisibility(View.INVISIBLE);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Applies a status payload to the row of the channel in byte 0. Bytes: 1 recording, 2 battery
     * index, 3 RF index, 4 light, 5 alarm, 6 PIR, where -1 means unsupported and a positive value
     * means on. Example: {1, 0, 2, 3, -1, 0, 1} gives channel 1 not recording, battery 2, RF 3,
     * light unsupported, alarm supported and off, PIR on.
     */
    public void UpdateCameraAllStatus(final byte[] _data) {

        try {
            Tools.runOnUiThreadSafe(getActivity(), new Runnable() {
                @Override
                public void run() {
                    try {

                        // The CH check also covers a payload naming channel -1, for which
                        // GetViewHolder returns an empty row.
                        ViewHolder holder = GetViewHolder(_data[0]);
                        if (holder == null || holder.CH < 0) return;
                        // Each field is stored only when that row's matching view has been looked
                        // up, so a status for an unbound row is dropped.
                        if (holder.ImageRF != null) holder.RFStatus = _data[3];
                        if (holder.ImageBattery != null) holder.BatteryStatus = _data[2];
                        if (holder.btnManualRecord != null) holder.isRecording = (_data[1] > 0);
                        if (holder.btnPIR != null) {
                            // An unsupported PIR is forced off, whereas an unsupported light or
                            // alarm keeps its previous on flag, which the images then ignore.
                            holder.isSupportPIR = _data[6] != -1;
                            if (holder.isSupportPIR) holder.isPIR = (_data[6] > 0);
                            else holder.isPIR = false;
                        }
                        if (holder.btnCLight != null) {
                            holder.isSupportLight = _data[4] != -1;
                            if (viewHolder_PlayBack != null)
                                viewHolder_PlayBack.onLight(holder.isSupportLight);
                            if (holder.isSupportLight) holder.isCLight = (_data[4] > 0);
                        }
                        if (holder.btnCAlarm != null) {
                            holder.isSupportAlarm = _data[5] != -1;
                            if (viewHolder_PlayBack != null)
                                viewHolder_PlayBack.onAlarm(holder.isSupportAlarm);
                            if (holder.isSupportAlarm) holder.isCAlarm = (_data[5] > 0);
                        }

                        LiveFragment.RefreshUI();

                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());

                    }
                }
            });

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * IsRecording is the requested new state, the inverse of the current flag. Example:
     * isRecording false sends 1 on command 2062 and the flag becomes true at once; the button
     * image changes only when reply 2063 arrives.
     */
    public void SetManualRecord(ViewHolder holder) {
        try {

            int IsRecording = holder.isRecording ? 0 : 1;
            if (holder.btnManualRecord != null) holder.isRecording = !holder.isRecording;
            byte[] out = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetManualRecordReq.parseContent(holder.CH, IsRecording);
            MainActivity._Tunnel.SendCommand(0, 2062, out);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    public void SetPIR(ViewHolder holder) {
        try {
            ShowPIRSwitch_AlertDialog(holder);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Same pattern as manual record: the requested state is the inverse of isCLight, the flag
     * flips before command 2156 is sent, and reply 2157 repaints the button.
     */
    public void SetCLight(ViewHolder holder) {
        try {
            int IsLight = holder.isCLight ? 0 : 1;
            if (holder.btnCLight != null) holder.isCLight = !holder.isCLight;
            byte[] out = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameralightSwitchReq.parseContent(holder.CH, IsLight);
            MainActivity._Tunnel.SendCommand(0, 2156, out);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Switching the alarm on needs confirmation through a dialog; switching it off clears the flag
     * and sends 0 on command 2160 straight away.
     */
    public void SetCAlarm(ViewHolder holder) {
        try {
            if (!holder.isCAlarm) {
                ShowOpenAlarm_AlertDialog(holder);
            } else {
                if (holder.btnCAlarm != null) holder.isCAlarm = false;
                byte[] out = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraAlarmSwitchReq.parseContent(holder.CH, 0);
                MainActivity._Tunnel.SendCommand(0, 2160, out);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }


    /**
     * Static entry point; the camera is removed only after the dialog's OK.
     */
    public static void DeleteCameraDevice(int _Index) {
        try {
            ShowDeleteAlertDialog(_Index);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Pairs a camera into slot _ch. On a worker it stops any playing stream, shows the waiting
     * dialog, sends pair request 2048 and then reads the pairing map once a second until the
     * slot's record turns positive or _timeout milliseconds pass; ShowAddChannelAlertDialog passes
     * 35000.
     */
    private void WaitForPairCameraResult(final int _ch, final int _timeout) {
        try {
            new Tools.SafeThread(_this.getActivity(), new Object().getClass().getName()) {
                @Override
                public void Processor() {
                    boolean isPairSuccess = false;
                    if (MainActivity._Client != null && MainActivity._Tunnel != null) {

                        if (_this != null && _this._PlayingCH >= 0)
                            _this.StopStream(_this._PlayingCH);
                    }

                    long st = System.currentTimeMillis();
                    Tools.ShowWaitingDialog(MainActivity._this, "", _this.getString(R.string.txtPairing30s), true);

                    Tools.Log_2.Print(2, "WaitForPairCameraResult : " + _ch);
                    // The reply to the pair request is not examined; success is judged from the
                    // pairing map alone.
                    MainActivity._Tunnel.SendCommandAndWaitResp(0, 2048, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraPairReq.parseContent(_ch), 64, 3000);

                    while (!isPairSuccess && System.currentTimeMillis() - st < _timeout) {
                        try {
                            Thread.sleep(1000);

                            byte[] currentMapData = MainActivity.GetPairCamera(3000);
                            // Slot _ch's record starts at byte _ch × 16, so slot 2 needs a map
                            // longer than 32 bytes with a positive byte 32.
                            if (currentMapData != null && currentMapData.length > (_ch * 16) && currentMapData[(_ch * 16)] > 0) {
                                isPairSuccess = true;
                                break;
                            }
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        }
                    }
                }

                @Override
                public void PostProcessorUI() {
                    // The map is read once more here, and this read alone decides the toast and
                    // the rebuild, not the loop's local flag.
                    byte[] currentMapData = MainActivity.GetPairCamera(3000);
                    boolean isPairSuccess = (currentMapData != null && currentMapData.length > (_ch * 16) && currentMapData[(_ch * 16)] > 0);
                    Tools.CloseWaitingDialog();
                    if (isPairSuccess) {
                        Toast.makeText(_this.getActivity(), getString(R.string.txtPairingSuccess), Toast.LENGTH_LONG).show();
                        ResetCameraMappingTable(currentMapData);
                    } else
                        Toast.makeText(_this.getActivity(), getString(R.string.txtPairingFail), Toast.LENGTH_LONG).show();

                }
            }.start();


        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Confirmation dialog for the PIR switch. An unsupported camera gets a hint and only the
     * cancel button; otherwise OK flips isPIR and sends command 2152 with the new state.
     */
    private static void ShowPIRSwitch_AlertDialog(final ViewHolder _holder) {
        try {
            if (_this.getActivity() == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(_this.getActivity());
            builder.setTitle(_this.getResources().getString(R.string.tips_warning));
            if (_holder.isSupportPIR) {
                if (_holder.isPIR)
                    builder.setMessage(_this.getResources().getString(R.string.txtClosePIRHint));
                else
                    builder.setMessage(_this.getResources().getString(R.string.txtOpenPIRHint));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (MainActivity._Tunnel != null) {
                                // IsPIR is the requested state; the flag flips before sending, and
                                // the button image follows when reply 2153 arrives.
                                int IsPIR = _holder.isPIR ? 0 : 1;
                                if (_holder.btnPIR != null) _holder.isPIR = !_holder.isPIR;
                                byte[] out = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraMotionSwitchReq.parseContent(_holder.CH, IsPIR);
                                MainActivity._Tunnel.SendCommand(0, 2152, out);
                            }
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        }
                    }
                });
            } else {
                builder.setMessage(_this.getResources().getString(R.string.txtCannotSetPIRHint));
            }
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Tools.CloseWaitingDialog();
                    dialog.dismiss();
                }
            });
            final AlertDialog dlg = builder.create();
            dlg.show();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Confirmation before switching the alarm on: OK sets isCAlarm and sends 1 on command 2160,
     * and cancel sends nothing.
     */
    private static void ShowOpenAlarm_AlertDialog(final ViewHolder _holder) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(_this.getActivity());
            builder.setTitle(_this.getResources().getString(R.string.tips_warning));
            builder.setMessage(_this.getResources().getString(R.string.txtOpenAlarmHint));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (MainActivity._Tunnel != null) {
                            if (_holder.btnCAlarm != null) _holder.isCAlarm = true;
                            byte[] out = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraAlarmSwitchReq.parseContent(_holder.CH, 1);
                            MainActivity._Tunnel.SendCommand(0, 2160, out);
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Tools.CloseWaitingDialog();
                    dialog.dismiss();
                }
            });
            final AlertDialog dlg = builder.create();
            dlg.show();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Asks to pair a camera into slot _Index; the message numbers slots from 1, so slot 0 appears
     * as 1. The dialog cannot be dismissed by tapping outside, and OK starts a 35 s pairing wait.
     */
    private void ShowAddChannelAlertDialog(final int _Index) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(_this.getActivity());
            builder.setTitle(_this.getResources().getString(R.string.add));
            builder.setCancelable(false);
            builder.setMessage(_this.getResources().getString(R.string.alert_add_channel_message) + " " + (_Index + 1) + " ?");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                        WaitForPairCameraResult(_Index, 1000 * 35);
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Tools.CloseWaitingDialog();
                    dialog.dismiss();
                }
            });
            final AlertDialog dlg = builder.create();
            dlg.show();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Deletes the camera in slot _value after confirmation. The worker sends 2052 with status 0
     * for the slot and, only if a reply comes back, reads the pairing map again; success needs
     * both.
     */
    private static void ShowDeleteAlertDialog(final int _value) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(_this.getActivity());
            builder.setTitle(_this.getResources().getString(R.string.tips_warning));
            builder.setMessage(_this.getResources().getString(R.string.alert_delete_channel_message));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Tools.ShowWaitingDialog(MainActivity._this, "", _this.getString(R.string.message_dialog), true);
                        dialog.dismiss();

                        Tools.Log_2.Print(2, "Delete Camera : " + _value);
                        if (MainActivity._Tunnel != null) {
                            // The requests wait on a worker; the list and the toast follow on the
                            // UI thread.
                            new Tools.SafeThread(_this.getActivity(), new Object().getClass().getName()) {
                                private byte[] currentMapData = null;

                                @Override
                                public void Processor() {
                                    byte[] recv = MainActivity._Tunnel.SendCommandAndWaitResp(0,
                                            2052,
                                            CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraStatusReq.parseContent(_value, 0),
                                            64,
                                            3000);

                                    // No reply leaves currentMapData null, which the UI step
                                    // reports as a failed removal.
                                    if (recv != null) currentMapData = MainActivity.GetPairCamera(3000);
                                }

                                @Override
                                public void PostProcessorUI() {
                                    boolean result = false;
                                    // On success the rows are rebuilt from the new map, so the
                                    // removed slot's row is hidden.
                                    if (currentMapData != null) {
                                        ClearCameraList();
                                        ResetCameraMappingTable(currentMapData);
                                        result = true;
                                        Tools.Log_2.Print(2, "Delete Camera SUCCESS : " + currentMapData);
                                    }

                                    Tools.CloseWaitingDialog();
                                    if (result)
                                        Toast.makeText(_this.getActivity(), _this.getString(R.string.txtRemoveCameraSuccess), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(_this.getActivity(), _this.getString(R.string.txtRemoveCameraFail), Toast.LENGTH_LONG).show();
                                }
                            }.start();
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Tools.CloseWaitingDialog();
                    dialog.dismiss();
                }
            });
            final AlertDialog dlg = builder.create();
            dlg.show();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Asks whether to keep watching once the 60 s live-view window ends. The periodic checker is
     * stopped first, so no second dialog opens while this one is up. Continue tells the device to
     * keep the stream and starts a new window; Stop, or 15 s without an answer, stops the stream.
     */
    private void ShowCameraTimeOutAlertDialog() {
        try {
            if (_CameraTimeOutStatusCheckHandler != null) {
                StopCameraTimeOutTask();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(_this.getActivity());
            builder.setTitle(_this.getResources().getString(R.string.tips_SavePower_Title));
            builder.setCancelable(false);
            builder.setMessage(_this.getResources().getString(R.string.tips_SavePower_Message));
            builder.setPositiveButton(R.string.alert_Continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        SetTimeOutContinue();
                        StartCameraTimeOutTask();
                        dialog.dismiss();

                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());

                    }
                }
            });
            builder.setNegativeButton(R.string.alert_Stop, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {

                        DisplayMetrics dm = new DisplayMetrics();
                        _this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                        // In landscape the activity is first turned to portrait and the stream is
                        // stopped 200 ms later on a Timer thread; in portrait it stops at once.
                        if (dm.widthPixels > dm.heightPixels) {

                            _this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    StopStream(_PlayingCH);
                                    LiveFragment.RefreshUI();
                                }
                            }, 200);
                        } else {
                            StopStream(_PlayingCH);
                            LiveFragment.RefreshUI();
                        }

                        dialog.dismiss();

                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            });
            final AlertDialog dlg = builder.create();
            dlg.show();
            // Stops the stream automatically when the dialog is left unanswered for 15 s
            Handler handler = new Handler();
            // The handler belongs to the thread that shows the dialog; after 15 s the task acts
            // only if the dialog is still open, doing what Stop does.
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (dlg.isShowing()) {

                                    DisplayMetrics dm = new DisplayMetrics();
                                    _this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                                    if (dm.widthPixels > dm.heightPixels) {

                                        _this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                                        Timer timer = new Timer();
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                StopStream(_PlayingCH);
                                                LiveFragment.RefreshUI();
                                            }
                                        }, 200);
                                    } else {
                                        StopStream(_PlayingCH);
                                        LiveFragment.RefreshUI();
                                    }
                                    dlg.dismiss();

                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {
                                }.getClass());

                            }
                        }
                    }, 15000);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Builds one byte per channel with 1 for the playing one; for _PlayingCH 2 the tunnel receives
     * {0, 0, 1, 0}. Nothing is sent while no channel plays.
     */
    private void SetTimeOutContinue() {
        if (_PlayingCH < 0) return;

        byte[] _value = new byte[]{0, 0, 0, 0};
        _value[_PlayingCH] = 1;
        MainActivity._Tunnel.SetLiveViewTimeOut(_value, 3000);
    }

    /**
     * Starts a new 60 s window for the playing channel and schedules the first check 1 s later;
     * any pending check is removed first so a single chain runs.
     */
    private void StartCameraTimeOutTask() {
        try {
            StopCameraTimeOutTask();

            if (_PlayingCH >= 0) {
                // A slot whose map entry equals NORM gets no time-out check at all.
                if (!_ItemMapTable[_PlayingCH].equals("NORM")) {
                    _StreamingStartTime = System.currentTimeMillis();
                    if (_CameraTimeOutStatusCheckHandler != null && _CameraTimeOutStatusChecker != null) {
                        Tools.Log_2.Print(2, "Start Live Timeout Checking");
                        _CameraTimeOutStatusCheckHandler.postDelayed(_CameraTimeOutStatusChecker, 1000);
                    }
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    private void StopCameraTimeOutTask() {
        try {
            if (_CameraTimeOutStatusCheckHandler != null && _CameraTimeOutStatusChecker != null) {
                _CameraTimeOutStatusCheckHandler.removeCallbacks(_CameraTimeOutStatusChecker);
                Tools.Log_2.Print(2, "Stop Live Timeout Checking");
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Runs once a second on _CameraTimeOutStatusCheckHandler. At 60 s or more since
     * _StreamingStartTime it moves the window start and shows the dialog without rescheduling, and
     * the dialog's Continue starts the chain again. Example: started at T, the checks up to T+59
     * reschedule and the check at about T+60 raises the dialog.
     */
    private Runnable _CameraTimeOutStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                try {
                    if (System.currentTimeMillis() - _StreamingStartTime >= 60 * 1000) {

                        _StreamingStartTime = System.currentTimeMillis();
                        ShowCameraTimeOutAlertDialog();
                        Tools.Log_2.Print(2, "LiveView Display TimeOut " + 60 + "s.");
                        return;
                    }
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {
                    }.getClass());
                }
                if (_CameraTimeOutStatusCheckHandler != null && _CameraTimeOutStatusChecker != null)
                    _CameraTimeOutStatusCheckHandler.postDelayed(_CameraTimeOutStatusChecker, 1000);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    };

    /**
     * Re-applies ResetChannelView to every row with its current CH, then makes the list visible.
     * It returns at once while a refresh is still pending or before any instance exists.
     */
    public static void RefreshUI() {
        try {
            if (_UIRefreshing) return;
            if (_this == null) return;

            _UIRefreshing = true;

            ViewHolder _holder = null;
            Tools.Log_2.Print(2, "LiveFragment RefreshUI : " + _holderArrays.size());
            for (int i = 0; i < _holderArrays.size(); i++) {

                _holder = _holderArrays.get(i);
                if (_holder != null) _this.ResetChannelView(_holder.CH, _holder);

            }

            Tools.runOnUiThreadSafe(_this.getActivity(), new Runnable() {
                @Override
                public void run() {
                    try {
                        if (_CameraListView != null) {
                            _CameraListView.setVisibility(View.VISIBLE);
                            _CameraListView.postInvalidate();
                        }
                        _UIRefreshing = false;
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            });

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Updates the Add button and refreshes the rows after a pairing map has been applied; a
     * non-null map also interrupts and clears _GetCameraPairTimeOut if it is set.
     */
    private void RefreshPirCameraUIControl(final String[] _value) {

        try {
            Tools.runOnUiThreadSafe(getActivity(), new Runnable() {
                @Override
                public void run() {
                    try {
                        if (_value != null) {
                            if (_GetCameraPairTimeOut != null) {
                                _GetCameraPairTimeOut.interrupt();
                            }
                            _GetCameraPairTimeOut = null;
                        }

                        boolean hideAddButton = false;
                        // The Add button is hidden once all four slots are paired or no device is
                        // stored.
                        if (_EnableCameraCount >= MainActivity.CAMERA_MAX_LIMITS || DatabaseManager.DataCount() <= 0)
                            hideAddButton = true;
                        btnAdd.setVisibility(hideAddButton ? View.GONE : View.VISIBLE);

                        if (_CameraListView != null) {
                            _CameraListView.setVisibility(View.VISIBLE);
                            RefreshUI();
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            });
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Takes the new full-screen state. Zeroing the size makes the next frame's width differ from
     * the stored one, so OnVideoFrame draws it into the new target and lays the render out again.
     * Returns false and changes nothing when no channel plays.
     */
    public static boolean ResetRenderSize(boolean _value) {
        try {
            if (_this == null) return false;
            if (_this._PlayingCH < 0) return false;
            ViewHolder holder = _this.GetViewHolder(_this._PlayingCH);
            if (holder == null) return false;
            holder._VideoWidth = 0;
            holder._VideoHeight = 0;
            _FullScreen = _value;
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        return false;
    }

    /**
     * Applies a pairing map to the rows. Example: 64 bytes with bytes 0 and 32 positive and bytes
     * 16 and 48 zero give cam_0, empty, cam_2, empty and a count of 2. A map shorter than 64 bytes
     * stops early, and slots past its end keep their previous entries but are left out of the
     * count.
     */
    public static void ResetCameraMappingTable(byte[] _item_mapping_data) {

        // A null map changes nothing; an empty one skips the rebuild but still updates the Add
        // button and the push-login step.
        if (_item_mapping_data == null) return;

        try {
            if (_item_mapping_data.length > 0) {
                _EnableCameraCount = 0;
                ClearCameraList();

                Tools.Log_2.Print(2, "ResetCameraMappingTable");
                // Each channel takes a 16-byte record; a positive first byte marks a paired camera
                for (int i = 0; i < _ItemMapTable.length; i++) {
                    if ((i * 16) >= _item_mapping_data.length) break;

                    _ItemMapTable[i] = _item_mapping_data[(i * 16)] > 0 ? ("cam_" + i) : "";
                    Tools.Log_2.Print(2, "ItemMapping : " + i + "/" + _ItemMapTable[i]);
                    if (_ItemMapTable[i].length() > 0) _EnableCameraCount += 1;
                }

                // Row j is bound to channel j when slot j is paired and hidden otherwise, which
                // keeps list position and channel equal.
                for (int j = 0; j < _holderArrays.size(); j++) {

                    if (_this != null) {
                        Tools.Log_2.Print(2, "Reset Channel UI : " + j);
                        if (_ItemMapTable[j].length() > 0 && (j < _ItemMapTable.length))
                            _this.ResetChannelView(j, _holderArrays.get(j));
                        else _this.ResetChannelView(-1, _holderArrays.get(j));
                    }
                }
            }
            if (_this != null) {
                _this.RefreshPirCameraUIControl(_ItemMapTable);
            }

            // After a push login, waits 1 s for layout, scrolls the chosen row into view and taps
            // its play button.
            if (MainActivity.GetFromPushLogin() == 1) {
                MainActivity.ResetFromPushLogin();
                _CameraListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Tools.Log_2.Print(2, "Push login Live view channel : " + Select_Channel);
                            int index = Select_Channel;

                            if (_CameraListView.getChildCount() == 0) return;
                            if (index == -1) return;
                            if (_holderArrays.size() <= index) return;

                            int height = _SvCameraListView.getHeight();

                            // Uses the first row's height for every row. Example: 600-pixel rows
                            // and index 2 give 1800; in a 1200-pixel viewport the list scrolls to
                            // 600 so the row's bottom meets the viewport's bottom.
                            int chHeight = _CameraListView.getChildAt(0).getHeight() * (index + 1);
                            if (chHeight > height) {
                                _SvCameraListView.scrollTo(0, chHeight - height);
                            } else {
                                _SvCameraListView.scrollTo(0, 0);
                            }

                            Select_Channel = -1;
                            _holderArrays.get(index).btnPlay.performClick();

                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        }
                    }
                }, 1000);
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
    }

    /**
     * Unmutes the music stream, then on a new thread stops the current channel, starts _ch, starts
     * the time-out check and refreshes. The 30 s no-video watchdog replaces any earlier one, so
     * only the latest play request is watched.
     */
    public void PlayVideo(final int _ch) {
        if (_ch < 0) return;
        try {

            AudioManager audioManager = (AudioManager) _this.getActivity().getSystemService(Context.AUDIO_SERVICE);
            // The music stream is unmuted without changing its level or showing UI (flags 0).
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);

            Tools.Log_2.Print(2, "PlayVideo CH : " + _ch);

            // StopStream runs before StartStream on the same thread, so the old stream's picture
            // is saved and its callbacks removed before _PlayingCH changes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StopStream(_PlayingCH);
                        StartStream(_ch);
                        StartCameraTimeOutTask();
                        RefreshUI();

                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            }).start();

            if (_NoVideoDetectTask != null) {
                _NoVideoDetectHandler.removeCallbacks(_NoVideoDetectTask);
            }
            _NoVideoDetectTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        stopPlayChannel();
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            };
            _NoVideoDetectHandler.postDelayed(_NoVideoDetectTask, 1000 * 30);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Stops the playing channel only when no frame has set its size; a stream that is drawing is
     * left running. It is reached from the watchdog or the stall timer through the main-looper
     * handler.
     */
    private void stopPlayChannel() {
        if (_PlayingCH < 0) return;
        ViewHolder holder = _this.GetViewHolder(_PlayingCH);
        if (holder._VideoHeight <= 0) {
            StopStream(_PlayingCH);
            RefreshUI();
            holder.btnPlay.setVisibility(View.VISIBLE);
            holder.WaitingCircle.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the channel's picture in the file cache and in MainActivity, then refreshes the rows.
     * A null bitmap, a negative channel or a missing MainActivity changes nothing.
     */
    public static void UpdateSnapshot(int _ch, Bitmap _bitmap) {
        try {
            if (MainActivity._this == null || _ch < 0) return;
            if (_bitmap == null) return;

            Log.i("file----save1", " " + _bitmap);

            FileUtils.cacheCameraPictureBitmap(MainActivity._this, _ch, _bitmap);

            Log.i("file----save2", " " + FileUtils.readCameraPictureBitmap(MainActivity._this, _ch));

            MainActivity._this.UpdateSnapshot(_ch, _bitmap);
            RefreshUI();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Starts channel _ch. Fields are reset on the calling thread, then a worker points the
     * callbacks at this fragment, registers them and asks the client to start. If the client
     * refuses, _PlayingCH goes back to -1 and the waiting dialog is closed.
     */
    private void StartStream(final int _ch) {
        try {
            if (MainActivity._Client == null || _VideoCallback == null) return;


            // The stall watcher starts here, so its 30 s no-frame limit counts from the start
            // request.
            startTimer();

            _prev_diff = 0;
            _prevBPS = 0;
            _PlayingCH = _ch;
            // A size left from an earlier stream of this channel is cleared, so the 30 s watchdog
            // in stopPlayChannel sees whether this stream brings any video.
            GetViewHolder(_ch)._VideoWidth = 0;
            GetViewHolder(_ch)._VideoHeight = 0;

            _Drawing = false;
            _Is_GETDEVSTATUS_RESP = false;
            MainActivity._isStreaming = true;
            MainActivity._this.setRequestOrientation(true);

            UpdateBPSInfo();

            new Tools.SafeThread(getActivity(), new Object() {
            }.getClass().getName()) {

                @Override
                public void Processor() {
                    Tools.Log_2.Print(2, "Start Stream CH : " + _PlayingCH);

                    // The callbacks are pointed at this fragment before they are registered, so no
                    // delivered event finds a null target.
                    _VideoCallback._LiveFragment = LiveFragment.this;
                    _AudioCallback._LiveFragment = LiveFragment.this;
                    _CommandCallback._LiveFragment = LiveFragment.this;


                    MainActivity._Client.AddVideoCallback(_VideoCallback);
                    MainActivity._Client.AddAudioCallback(_AudioCallback);
                    MainActivity._Tunnel.SetGetCommandCallback(_CommandCallback);
                    MainActivity._Tunnel.StartAllCommandCallback();
                    MainActivity._Tunnel.SetAVInOneStream(false);
                    MainActivity._Tunnel.setAI_smartHomePro(true);

                    // A new stream begins with the speaker off.
                    if (MainActivity._Client.StartStream(_PlayingCH, false)) {
                        SetAudio(_PlayingCH, false);
                    } else {
                        _PlayingCH = -1;
                    }

                }

                @Override
                public void PostProcessorUI() {
                    if (_PlayingCH < 0) Tools.CloseWaitingDialog();
                }
            }.start();

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Stops channel _ch: keeps a last picture, unregisters video and audio, ends talk-back and
     * speaker, cancels the timers and puts the row back to its play button. The guard returns
     * early without a client, tunnel or row for _ch, but by then the stall timer is already
     * stopped.
     */
    public void StopStream(final int _ch) {
        try {

            stopTimer();

            if (MainActivity._Client == null || MainActivity._Tunnel == null || _VideoCallback == null || _ch < 0 || GetViewHolder(_ch) == null)
                return;

            final Bitmap bitmap;

            // A snapshot from the client is kept only when the stream rendered and was not
            // stalled; otherwise the clue image becomes the stored picture.
            if (isRender && !isShowOutRange) {
                bitmap = MainActivity._Client.GetSnapshot(_ch);
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clue);

                Log.i("file----save", " " + bitmap);

            }

            UpdateSnapshot(_ch, bitmap);

            MainActivity._this.setRequestOrientation(false);
            MainActivity._Client.RemoveVideoCallback(_VideoCallback);
            MainActivity._Client.RemoveAudioCallback(_AudioCallback);
            MainActivity._Client.StopStream(_ch, false);

            _this.StopCameraTimeOutTask();
            // SetTalkBack(_ch, false) ends by calling SetAudio(_ch, true), so it comes first and
            // the stopped channel is left with audio disabled.
            _this.SetTalkBack(_ch, false);
            _this.SetAudio(_ch, false);

            // The bit-rate timer is stopped so it does not keep writing into the stopped row.
            if (_this.UpdateBPSTimer != null) {
                _this.UpdateBPSTimer.cancel();
                _this.UpdateBPSTimer = null;
            }

            // _PlayingCH is cleared before the UI post runs. The posted task looks the holder up
            // by _ch, not by _PlayingCH. StopStream also runs on workers and timers, so every
            // view change waits for this task on the UI thread.
            _PlayingCH = -1;
            Tools.runOnUiThreadSafe(getActivity(), new Runnable() {
                public void run() {
                    try {
                        ViewHolder holder = GetViewHolder(_ch);

                        holder.ivClue.setVisibility(View.GONE);
                        MainActivity._renderClue.setVisibility(View.GONE);
                        holder.ImageRender.setImageBitmap(bitmap);
                        _this.OnRenderViewTouchListener.SetRender(null);

                        Tools.Log_2.Print(2, "Stop Stream CH : " + holder.CH);
                        holder.btnPlay.setVisibility(View.VISIBLE);
                        holder.WaitingCircle.setVisibility(View.GONE);
                        holder.btnLandscape.setVisibility(View.GONE);

                        Log.i("file---", "refresh...");

                        holder.TextResolution.setText("");
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            });

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Records the requested speaker state, passes it to the client and then updates the row's
     * speaker image and the landscape view on the UI thread.
     */
    public void SetAudio(final int _ch, final boolean _enable) {
        try {
            if (MainActivity._Client == null || _AudioCallback == null) return;

            _isAudio = _enable;

            if (_enable == false) {
                _prev_diff = 0;
            }

            MainActivity._Client.SetAudioEnable(_ch, _enable);
            Tools.Log_2.Print(2, "SetAudio CH : " + _ch + "/" + _enable);

            Tools.runOnUiThreadSafe(getActivity(), new Runnable() {
                @Override
                public void run() {
                    try {

                        ViewHolder holder = GetViewHolder(_ch);
                        if (holder != null && holder.btnAudio != null) {
                            holder.btnAudio.setImageResource(_enable ? R.drawable.ic_menu_speaker : R.drawable.ic_menu_speaker_inverse);
                            if (viewHolder_PlayBack != null) viewHolder_PlayBack.onAudio(_enable);
                        }

                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }

                }
            });


        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Records the requested talk-back state, repaints the row's microphone on the UI thread and
     * passes the state to the tunnel; stopping talk-back then turns the speaker back on.
     */
    public void SetTalkBack(final int _ch, final boolean _enable) {
        try {
            if (MainActivity._Tunnel == null || _AudioCallback == null) return;

            Tools.Log_2.Print(2, "SetTalkBack CH : " + _ch + "/" + _enable);
            _isTalk = _enable;

            if (_enable == false) {
                _prev_diff = 0;
            }

            Tools.runOnUiThreadSafe(getActivity(), new Runnable() {
                @Override
                public void run() {
                    try {

                        ViewHolder holder = GetViewHolder(_ch);
                        if (holder != null && holder.btnTalk != null) {
                            holder.btnTalk.setImageResource(_enable ? R.drawable.ic_menu_microphone : R.drawable.ic_menu_microphone_inverse);
                            holder.isMicroPhone = _enable;
                            if (viewHolder_PlayBack != null)
                                viewHolder_PlayBack.onTalk(_enable);
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }

                }
            });


            MainActivity._Tunnel.SetTalking_NEW(_ch, _enable, 4, 1);
            if (!_enable) _this.SetAudio(_ch, true);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Forwards each tunnel command reply to OnCommand once StartStream has set _LiveFragment.
     */
    private class CommandCallBack extends P2PTunnel.ICommandCallback {
        private LiveFragment _LiveFragment = null;

        @Override
        public void OnData(int _cmd, int _ch, byte[] _payload) {
            if (_LiveFragment != null) _LiveFragment.OnCommand(_cmd, _ch, _payload);
        }
    }



    /**
     * Forwards audio probes to OnAudioChange and frame timestamps to OnAudioFrame; the sample data
     * itself is not used.
     */
    private class AudioCallback extends AbstractObject.IAudioDataCallback {
        private LiveFragment _LiveFragment = null;

        @Override
        protected void OnProbeAudio(int _ch, String _name, int _codec, int _sampleBit, int _channel, int _samplePerSecond) {
            try {
                if (_LiveFragment != null)
                    _LiveFragment.OnAudioChange(_name, _codec, _sampleBit, _channel, _samplePerSecond);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }

        @Override
        protected boolean OnRawData(int _ch, int _flag, Object _data, int _size, long _val) {
            try {
                if (_LiveFragment != null) _LiveFragment.OnAudioFrame(_val, (byte[]) _data);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return true;
        }

    }

    /**
     * The format values are ignored; any newly probed audio format switches the speaker off for
     * the playing channel.
     */
    private void OnAudioChange(final String _name, final int _codec, final int _sampleBit, final int _channel, final int _samplePerSecond) {
        try {
            if (MainActivity._Client == null) return;

            SetAudio(_PlayingCH, false);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    private void OnAudioFrame(final long _pts, final byte[] _pcm) {

        try {
            mAudioPTS = _pts;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Forwards video events: a probe goes to OnVideoChange and decoded frames to OnVideoFrame. Raw
     * data is written only while _DumpStream is open.
     */
    private class VideoCallback extends AbstractObject.IVideoDataCallback {

        private LiveFragment _LiveFragment = null;
        private File _DumpFile = null;
        private FileOutputStream _DumpStream = null;

        @Override
        protected void OnProbeVideo(int _ch, String _name, int _width, int _height) {
            try {
                if (_LiveFragment != null)
                    _LiveFragment.OnVideoChange(_ch, _name, _width, _height);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }

        @Override
        protected boolean OnRawData(int _ch, int _flag, Object _data, int _size, long _val) {
            try {
                Log.i("data", "OnRawData");
                if (_DumpStream != null) {
                    _DumpStream.write((byte[]) _data);
                    _DumpStream.flush();
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return false;
        }

        @Override
        protected boolean OnDemuxData(int _ch, int _flag, Object _data, int _size, long _val, boolean _complete) {
            return true;
        }

        /**
         * Only frames flagged 113 reach OnVideoFrame, and for those _data is cast to Bitmap.
         */
        @Override
        protected boolean OnDecodedData(int _ch, int _flag, Object _data, int _size, long _val) {
            try {
                Log.i("data", "OnDecodedData");
                if (_LiveFragment != null && _flag == 113) {
                    _LiveFragment.OnVideoFrame(_ch, _val, (Bitmap) _data);
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }

            return true;
        }

    }

    /**
     * Zeroing the stored size on the UI thread makes the next frame take the resize path in
     * OnVideoFrame.
     */
    private void OnVideoChange(int _ch, String _name, int _width, int _height) {
        try {
            Tools.Log_2.Print(2, "Video stream changing : " + _width + "x" + _height);
            // 2097152 is 2 MiB (2 × 1024 × 1024). The width and height from OnProbeVideo are only
            // logged here.
            MainActivity._Tunnel.SetBufferSize(2097152);
            Tools.runOnUiThreadSafe(getActivity(), new Runnable() {
                @Override
                public void run() {
                    try {
                        Tools.CloseWaitingDialog();
                        ViewHolder holder = GetViewHolder(_PlayingCH);
                        holder._VideoHeight = 0;
                        holder._VideoWidth = 0;
                        LiveFragment.RefreshUI();
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            });
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }


    /**
     * Arrival time of the latest frame, or the start time set by startTimer; the stall timer
     * measures from it.
     */
    private long currentTime;
    /**
     * True once a frame of the current stream has arrived; startTimer clears it.
     */
    private boolean isRender;
    /**
     * Stall-watch timer; null while none runs.
     */
    private Timer timer;
    /**
     * True while the clue is shown for a stalled stream.
     */
    private boolean isShowOutRange;

    /**
     * Handles one decoded frame; frames for any channel but the playing one are dropped. The first
     * frame is cached as the picture, a width change re-lays the render, every 3 s the bit rate is
     * reported, the frame goes to the UI thread unless a draw is pending, and while audio or talk
     * is on a low-bit-rate warning may follow.
     */
    private void OnVideoFrame(final int _ch, final long _pts, final Bitmap _bitmap) {
        try {
            if (_PlayingCH < 0) return;
            if (_ch != _PlayingCH) return;

            final ViewHolder _holder = GetViewHolder(_PlayingCH);
            _PlayingRender = _FullScreen ? MainActivity._renderFullScreen : _holder.ImageRender;
            if (_holder == null || _PlayingRender == null) return;

            currentTime = System.currentTimeMillis();

            // The first frame of a stream becomes the channel's cached picture.
            if (!isRender) {
                FileUtils.cacheCameraPictureBitmap(_PlayingRender.getContext(), _PlayingCH, _bitmap);
                isRender = true;
            }

            if (_holder._VideoWidth != _bitmap.getWidth()) {
                _holder._VideoWidth = _bitmap.getWidth();
                // Example: a 1920-wide frame stores 1920 × 1080 and a 640-wide one 640 × 360.
                _holder._VideoHeight = _holder._VideoWidth * 9 / 16;
                Tools.CloseWaitingDialog();
                Tools.runOnUiThreadSafe(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ViewHolder holder = GetViewHolder(_PlayingCH);
                            holder.WaitingCircle.setVisibility(View.INVISIBLE);
                            if (_PlayingRender != null) {
                                _PlayingRender.setImageBitmap(_bitmap);
                                _PlayingRender.requestLayout();
                                Tools.Log_2.Print(2, "Set render size : " + _PlayingRender.getLayoutParams().width + "x" + _PlayingRender.getLayoutParams().height);
                            }
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        }
                    }
                });
            }

            // Reports the current bit rate to the device every 3 s
            long current = System.currentTimeMillis();
            if (current - _TimeTick_Ms >= 3000) {
                _TimeTick_Ms = current;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            long bps = MainActivity._Tunnel.GetBPS() / 1024;
                            // Payload of 16 bytes holding three little-endian ints: channel at 0,
                            // current rate at 4 and smoothed rate at 8; bytes 12 to 15 stay zero.
                            byte[] out = new byte[16];

                            // Example: previous 100 and current 200 give 100 × 0.75 + 200 × 0.25 =
                            // 125; the cast to long drops any fraction.
                            _prevBPS = _prevBPS > 0 ? (long) ((_prevBPS * 0.75f) + (bps * 0.25f)) : bps;

                            System.arraycopy(P2PCommand.Packet.intToByteArray_Little(_PlayingCH), 0, out, 0, 4);
                            System.arraycopy(P2PCommand.Packet.intToByteArray_Little((int) bps), 0, out, 4, 4);
                            System.arraycopy(P2PCommand.Packet.intToByteArray_Little((int) _prevBPS), 0, out, 8, 4);

                            MainActivity._Tunnel.SendCommand(0, 4099, out);

                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        }
                    }
                }).start();
            }

            // Frames that arrive while a draw is queued are not drawn, so the UI queue holds at
            // most one frame.
            if (_Drawing) return;
            _Drawing = true;
            Tools.runOnUiThreadSafe(getActivity(), new Runnable() {
                @Override
                public void run() {
                    try {
                        if (_PlayingRender == null) {
                            return;
                        }

                        if (getOutofrangeTimer != null) {
                            getOutofrangeTimer.cancel();
                            getOutofrangeTimer = null;
                        }

                        videoframeCounter++;
                        if (videoframeCounter == 15) {
                            videoframeCounter = 0;
                        }

                        videoframeCounter2++;
                        if (videoframeCounter2 == 5) {
                            return;
                        }

                        // Debug overlay drawn straight into the frame bitmap: five lines of
                        // 32-pixel red text with baselines at 37, 74, 106, 138 and 170. Canvas
                        // throws IllegalStateException on an immutable bitmap, which the catch
                        // below logs.
                        if (DatabaseManager._SystemInfo._IsDebuggerMode) {
                            Canvas canvas = new Canvas(_bitmap);
                            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            textPaint.setColor(Color.rgb(255, 0, 0));
                            textPaint.setTextSize(32);
                            float x = 5, y = 5;
                            canvas.drawText("[Debug Mode]", x, y + textPaint.getTextSize(), textPaint);
                            canvas.drawText("PTS : " + _pts + "/" + mAudioPTS, x, y + textPaint.getTextSize() * 2 + 5, textPaint);
                            canvas.drawText("FPS : " + MainActivity._Tunnel.GetFPS(), x, y + textPaint.getTextSize() * 3 + 5, textPaint);
                            canvas.drawText("Lost : " + MainActivity._Tunnel.GetFailFPS(), x, y + textPaint.getTextSize() * 4 + 5, textPaint);
                            canvas.drawText("OnLineNumber : " + MainActivity._Tunnel.GetOnLineUserCount(), x, y + textPaint.getTextSize() * 5 + 5, textPaint);
                        }

                        _holder.WaitingCircle.setVisibility(View.INVISIBLE);
                        // The landscape button appears once frames are drawing and a channel is
                        // playing.
                        if (_holder.btnLandscape.getVisibility() == View.GONE &&  _PlayingCH != -1) {
                            _holder.btnLandscape.setVisibility(View.VISIBLE);

                            Log.i("file---", "refresh...2");
                        }

                        _PlayingRender.setImageBitmap(_bitmap);

                        // From here the status icons and the bit-rate text may show for this
                        // stream.
                        _isReceiveFrame = true;

                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    } finally {
                        _Drawing = false;
                    }
                }
            });

            // Low-bit-rate warning with at least 10 s since the last one or the last reset: below
            // 50 for frames narrower than 1280 and below 150 for 1280 and wider. Example: a
            // 1280-wide stream at a smoothed 120 warns, a 640-wide one at 120 does not.
            if (_isAudio || _isTalk) {
                try {
                    long diff = System.currentTimeMillis() / 1000;
                    if (_prev_diff != diff && (diff - _prev_diff) >= 10) {
                        if (_holder._VideoWidth < 1280 && _prevBPS < 50) {
                            showToast(getContext(), Gravity.CENTER, getString(R.string.txtLowBitRate));
                            _prev_diff = diff;
                        } else if (_holder._VideoWidth >= 1280 && _prevBPS < 150) {
                            showToast(getContext(), Gravity.CENTER, getString(R.string.txtLowBitRate));
                            _prev_diff = diff;
                        }
                    }
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {
                    }.getClass());
                }
            }
        } catch (
                Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Handles tunnel replies on the UI thread, but only while tab 0 is the current tab.
     */
    private void OnCommand(final int _cmd, final int _ch, final byte[] _payload) {
        try {
            if (MainActivity._TabHost.getCurrentTab() != 0) return;
            if (MainActivity._Tunnel == null || _this == null) return;

            Tools.runOnUiThreadSafe(getActivity(), new Runnable() {
                @Override
                public void run() {
                    try {

                        switch (_cmd) {

                            // Raises the time-out dialog for the playing channel, but only after a
                            // status reply has arrived in this stream.
                            case 1105: {
                                try {
                                    if (_payload != null) {
                                        Tools.Log_2.Print(2, "Get Command : IOTYPE_USER_IPCAM_GET_TX_TYPE_RESP -> " + _payload[0]);
                                        if (_payload[0] == _PlayingCH && _Is_GETDEVSTATUS_RESP) {
                                            ShowCameraTimeOutAlertDialog();
                                        }
                                    }
                                } catch (Exception e) {
                                    Tools.ExceptionMsgPrintOut(e, new Object() {
                                    }.getClass());
                                }
                            }
                            break;

                            // Another user is already talking on this channel
                            case 1126: {
                                try {
                                    // A 0 in the first byte means another user holds the
                                    // microphone; the row shows the inverse microphone image and a
                                    // toast tells the user.
                                    if (_payload[0] == 0) {
                                        Tools.runOnUiThreadSafe(getActivity(), new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ViewHolder holder = GetViewHolder(_ch);
                                                    if (holder != null && holder.btnTalk != null) {
                                                        holder.btnTalk.setImageResource(R.drawable.ic_menu_microphone_inverse);
                                                        holder.isMicroPhone = true;
                                                        if (viewHolder_PlayBack != null)
                                                            viewHolder_PlayBack.onTalk(true);
                                                    }
                                                } catch (Exception e) {
                                                    Tools.ExceptionMsgPrintOut(e, new Object() {
                                                    }.getClass());
                                                }
                                            }
                                        });
                                        showToast(_this.getContext(), Gravity.CENTER, getString(R.string.txtOtherTalkbacking));
                                    }
                                } catch (Exception e) {
                                    Tools.ExceptionMsgPrintOut(e, new Object() {
                                    }.getClass());
                                }
                            }
                            break;

                            // Each status reply is applied and at once answered with another 2148
                            // request for the playing channel, so status keeps arriving for as
                            // long as replies come back.
                            case 2149: {
                                try {
                                    _Is_GETDEVSTATUS_RESP = true;

                                    UpdateCameraAllStatus(_payload);
                                    byte[] data = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetDevStatusReq.parseContent(_PlayingCH);
                                    MainActivity._Tunnel.SendCommand(0, 2148, data);
                                } catch (Exception e) {
                                    Tools.ExceptionMsgPrintOut(e, new Object() {
                                    }.getClass());
                                }
                            }
                            break;



                            case 2063: {
                                try {

                                    // Constructing the reply parses the payload, and the result is
                                    // then read from the class's static result field, with 0
                                    // meaning accepted. The image shown is the flag already
                                    // flipped when the command was sent.
                                    new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetManualRecordResp(_payload);
                                    if (CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetManualRecordResp.result == 0) {
                                        ViewHolder holder = GetViewHolder(_PlayingCH);
                                        if (holder != null && holder.btnManualRecord != null) {
                                            holder.btnManualRecord.setImageResource(holder.isRecording ? R.drawable.ic_record_manual_on : R.drawable.ic_record_manual_off);
                                            if (viewHolder_PlayBack != null)
                                                viewHolder_PlayBack.onRecord(holder.isRecording);
                                        }
                                    }
                                } catch (Exception e) {
                                    Tools.ExceptionMsgPrintOut(e, new Object() {
                                    }.getClass());
                                }
                            }
                            break;

                            case 2153: {
                                try {
                                    new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraMotionSwitchResp(_payload);
                                    if (CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraMotionSwitchResp.result == 0) {
                                        ViewHolder holder = GetViewHolder(_PlayingCH);
                                        if (holder != null && holder.btnPIR != null) {
                                            holder.btnPIR.setImageResource(holder.isPIR ? R.drawable.ic_pir_on : R.drawable.ic_pir_off);
                                            if (viewHolder_PlayBack != null)
                                                viewHolder_PlayBack.onPir(holder.isPIR);
                                        }
                                    }

                                } catch (Exception e) {
                                    Tools.ExceptionMsgPrintOut(e, new Object() {
                                    }.getClass());
                                }
                            }
                            break;

                            case 2157: {
                                try {

                                    new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameralightSwitchResp(_payload);
                                    if (CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameralightSwitchResp.result == 0) {
                                        ViewHolder holder = GetViewHolder(_PlayingCH);
                                        if (holder != null && holder.btnCLight != null) {
                                            holder.btnCLight.setImageResource(holder.isCLight ? R.drawable.light_status_open : R.drawable.light_status_on);
                                            if (viewHolder_PlayBack != null)
                                                viewHolder_PlayBack.onLightStatus(holder.isCLight);
                                        }
                                    }
                                } catch (Exception e) {
                                    Tools.ExceptionMsgPrintOut(e, new Object() {
                                    }.getClass());
                                }
                            }
                            break;

                            case 2161: {
                                try {

                                    new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraAlarmSwitchResp(_payload);
                                    if (CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraAlarmSwitchResp.result == 0) {
                                        ViewHolder holder = GetViewHolder(_PlayingCH);
                                        if (holder != null && holder.btnCAlarm != null) {
                                            holder.btnCAlarm.setImageResource(holder.isCAlarm ? R.drawable.alarm_status_open : R.drawable.alarm_status_on);
                                            if (viewHolder_PlayBack != null)
                                                viewHolder_PlayBack.onAlarmStatus(holder.isCAlarm);
                                        }
                                    }

                                } catch (Exception e) {
                                    Tools.ExceptionMsgPrintOut(e, new Object() {
                                    }.getClass());
                                }
                            }
                            break;

                            // Other commands are only logged.
                            default:
                                Tools.Log_2.Print(3, "OnCommand : Unknown -> " + _cmd);
                                break;


                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }

                }
            });

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Enables or disables row _Index's main controls from the tunnel's connection state for that
     * index.
     */
    public void EnabledUIControl(final int _Index) {
        try {
            if (getActivity() != null) Tools.runOnUiThreadSafe(getActivity(), new Runnable() {
                @Override
                public void run() {
                    try {
                        if (MainActivity._Tunnel == null) return;
                        boolean _connected = MainActivity._Tunnel.IsConnected(_Index);

                        Tools.Log_2.Print(2, "_CameraListView _connected :" + _connected);
                        GetViewHolder(_Index).ChannelView.setEnabled(_connected);
                        GetViewHolder(_Index).layoutRender.setEnabled(_connected);
                        GetViewHolder(_Index).ImageRender.setEnabled(_connected);
                        GetViewHolder(_Index).btnPlay.setEnabled(_connected);
                        GetViewHolder(_Index).btnAudio.setEnabled(_connected);
                        GetViewHolder(_Index).btnEvent.setEnabled(_connected);

                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            });


        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Starts a daemon timer, if none runs, that writes the playing row's bit rate every second. It
     * shows 0.0 bps until a frame is drawn or while the resolution is shown. Example: a smoothed
     * 2560 gives 2560 × 10 / 1024 = 25, so 2.5 Mbps; 345.67 gives 345.6 Kbps, truncated rather
     * than rounded.
     */
    public void UpdateBPSInfo() {
        try {

            if (UpdateBPSTimer == null) {
                // The true argument makes the timer thread a daemon, so it does not keep the
                // process alive.
                UpdateBPSTimer = new Timer(true);
                UpdateBPSTimer.schedule(new TimerTask() {
                    public void run() {
                        Tools.runOnUiThreadSafe(getActivity(), new Runnable() {
                            @SuppressLint("SetTextI18n")
                            public void run() {
                                if (MainActivity._Tunnel == null) return;
                                try {
                                    ViewHolder holder = GetViewHolder(_PlayingCH);
                                    if (holder == null || holder.TextResolution == null) return;
                                    if (holder.CH < 0 || holder.isResolution || !_isReceiveFrame) {
                                        holder.TextResolution.setText("0.0 bps");
                                        return;
                                    }
                                    long bps = MainActivity._Tunnel.GetBPS() / 1024;
                                    _prevBPS = _prevBPS > 0 ? ((_prevBPS * 0.75f) + (bps * 0.25f)) : bps;

                                    if (_prevBPS < 0)
                                        _prevBPS = 0;

                                    if (_prevBPS > 1024) {
                                        float bps_1 = ((long) (_prevBPS * 10 / 1024)) / (float) 10;
                                        holder.TextResolution.setText(bps_1 + " Mbps");
                                    } else if (_prevBPS > 0) {
                                        float bps_1 = ((long) (_prevBPS * 10)) / (float) 10;
                                        holder.TextResolution.setText(bps_1 + " Kbps");
                                    } else {
                                        holder.TextResolution.setText("");
                                    }
                                } catch (Exception e) {
                                    Tools.ExceptionMsgPrintOut(e, new Object() {
                                    }.getClass());
                                }

                            }
                        });
                    }
                }, 0, 1000);
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Nothing is released here; the rows stay in the static list and the next onCreateView
     * attaches them again.
     */
    @Override
    public void onDestroyView() {

        try {

            super.onDestroyView();
            Tools.Log_2.Print(2, "LiveFragment onDestroyView");

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }


    }

}
