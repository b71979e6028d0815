/*
 * Shows a fragment where a month and then a day are picked from two horizontal strips of labels,
 * the connected device is queried through MainActivity._Tunnel for that day's recorded events, and
 * the events are listed newest first. Picking a month rebuilds the day strip. Picking a day clears
 * the list and calls the adapter's SendCommand, either directly or, while a stream is running, one
 * second later through mHandler; SendCommand queries on a worker thread and fills _EventList on
 * the UI thread. Tapping a row plays an already converted .mp4 from app storage or opens
 * PlaybackActivity for the event. The row's download icon fetches the recording page by page with
 * CRC checks, converts it to .mp4 with FFmpeg and plays it. Public static fields such as _this,
 * selMonthIndex, selDayIndex and _TimeZoneIndex outlive the view, and onStop resets the per-visit
 * state so the month strip is rebuilt on the next visit.
 */
package com.ralnorix.aismarthome;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.coder.ffmpeg.jni.FFmpegCmd;
import com.mars.cloud.P2PCommand;
import com.mars.cloud.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.CRC32;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventFragment extends Fragment {
    private static final String TAG = "EventFragment";
    /**
     * Channel filter for listed events: a negative value lets events of every channel through,
     * otherwise only events whose zero-based channel equals it are added to _EventList.
     */
    public static int _ChannelIndex = -1;
    public static boolean _isFromPlayback = false;
    /**
     * Set to the newest instance in onCreateView; Refresh and the worker callbacks reach the
     * activity, context and strings through it, so those calls need a created fragment.
     */
    public static EventFragment _this = null;
    /**
     * Device time zone index, -1 while unknown. GetTimeZoneStatus fills it and getTimeZoneOffset
     * turns it into milliseconds when a query is built; ResetTimeZoneStatus sets it back to -1 so
     * the next onResume asks the device again.
     */
    private static int _TimeZoneIndex = -1;
    /**
     * Zero-based index of the selected day label, static so it survives view rebuilds; r_day in
     * ResetMonthSlider clicks this label, or today's label when it is negative.
     */
    public static int selDayIndex = -1;
    /**
     * Index (0 to 11) of the selected month label; r_month clicks it, or the last label (the
     * current month) when it is negative.
     */
    public static int selMonthIndex = -1;
    private View _ContentView = null;
    private LinearLayout _DaySlider = null;
    private ListView _EventListView = null;
    private LinearLayout _MonthSlider = null;
    /**
     * Zero-based month of the last clicked month label, or -1. ResetMonthSlider only builds the
     * strip while it is negative, and onStop sets it back to -1.
     */
    public int _CurMonth = -1;
    /**
     * Copy of the last clicked day tag {year, zero-based month, day}. PlayBackDelete uses it to
     * query the same day again after a delete; it starts as three zeros.
     */
    private int[] _currentSelectedEventTime = new int[3];
    public OneDayEventContent _eventContent = null;
    /**
     * The UTC window of the last event query in milliseconds; SendCommand sets both for a day
     * query and moves only the end for a "load more" query.
     */
    public long endUTCTime = 0;
    private int currerntIndex = 0;
    /**
     * Time of the oldest listed event, set after each fill; the "load more" query ends just before
     * it.
     */
    public P2PCommand.STimeDay EndTime_More = null;
    /**
     * Set by the delete prompt in isDeleteDownLoadFile so the next fill clears _EventList again
     * before adding; the fill resets it.
     */
    private boolean isDelete = false;
    /**
     * Text form of the last page written by DownloadFile; a received page with the same text is
     * not written again. It is cleared only in onStop, so it carries over between downloads.
     */
    private String lastTimeData = "";
    private OneDayEventContent oneDayEventContent = null;
    public long startUTCTime = 0;
    public P2PCommand.STimeDay StartTime_More = null;
    public Button btnReconnect = null;
    /**
     * Tag of the last clicked day label, {year, zero-based month, day}; null until a day has been
     * clicked.
     */
    private int[] time;

    /**
     * Stores nothing, so the selection survives only through the static fields above.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Builds the view and binds the list listeners, then builds the month strip. _isEndMore is
     * cleared so a fresh query can show the "load more" row again. Any exception is logged and the
     * view comes back null.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            _this = this;
            _isFromPlayback = false;
            this._isEndMore = false;
            this._ContentView = inflater.inflate(R.layout.fragment_event, container, false);
            this._MonthSlider = this._ContentView.findViewById(R.id.monthSlider);
            this._DaySlider = this._ContentView.findViewById(R.id.daySlider);
            this._EventListView = this._ContentView.findViewById(R.id.eventListView);
            this._eventContent = new OneDayEventContent(getActivity());
            this._EventListView.setAdapter(this._eventContent);
            // Every handler fetches the adapter back through getAdapter(), so the instance set on
            // this line is the one they query and fill.
            this._EventListView.setAdapter(new OneDayEventContent(getActivity()));
            this._EventListView.setOnItemClickListener(this.OnEventItemClickListener);
            this._EventListView.setOnItemLongClickListener(this.OnEventItemLongClickListener);
            this._MonthSlider.removeAllViewsInLayout();
            this._DaySlider.removeAllViewsInLayout();
            // _isFromPlayback was set to false just above, so the month strip is built here;
            // ResetMonthSlider itself still skips the work while _CurMonth is not negative.
            if (!_isFromPlayback) {
                ResetMonthSlider(Calendar.getInstance());
            }
            return this._ContentView;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
            return null;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Asks the device for its time zone only while the index is unknown, then offers to delete a
     * file that was downloaded and played. That file is left in downLoadFile by DownloadFile
     * before PlayBack3Activity starts, so the prompt shows when this screen resumes after
     * playback.
     */
    public void onResume() {
        try {
            if (_TimeZoneIndex == -1) {
                GetTimeZoneStatus();
            }
            isDeleteDownLoadFile();
            super.onResume();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Shows a delete prompt for downLoadFile when one is set. "No" forgets the file and keeps it
     * on disk. "Yes" deletes it and, on success, clears the list and queries the last clicked day
     * again; on failure a toast is shown and downLoadFile stays set, so the prompt comes back on
     * the next resume.
     */
    public void isDeleteDownLoadFile() {
        try {
            if (this.downLoadFile != null) {

                final String filePath = this.downLoadFile.getAbsolutePath();
                // Shows the path after its first '0' character. For a path under
                // /storage/emulated/0/ the message starts at "Android/…" once the leading slash is
                // cut below. With no '0' in the path, indexOf gives -1, so the whole path is kept
                // and only its first character is dropped.
                String shownPath = filePath.substring(filePath.indexOf("0") + 1);
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

                // swallow the back key so the dialog must be answered
                b.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                // Together with the key listener above, the dialog closes only through one of its
                // two buttons.
                b.setCancelable(false);
                b.setTitle(getString(R.string.delete_videofile));
                b.setMessage(shownPath.substring(1, shownPath.length()));
                b.setNegativeButton(getString(R.string.dlgDeleteSnapshotNo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        EventFragment.this.downLoadFile = null;
                    }
                });
                b.setPositiveButton(getString(R.string.dlgDeleteSnapshotYes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        if (DeleteFileUtil.delete(filePath)) {

                            // The day tag always has three entries, so this branch runs whenever a
                            // day was clicked. selDayIndex is recomputed from the tag (day 15
                            // gives 14) so the strip keeps pointing at that day.
                            if (EventFragment.this.time.length == 3) {
                                EventFragment.this.isDelete = true;
                                EventFragment.this.oneDayEventContent._EventList.clear();
                                EventFragment.selDayIndex = EventFragment.this.time[2] - 1;
                                EventFragment.this.oneDayEventContent.SendCommand(EventFragment.this.time[0], EventFragment.this.time[1], EventFragment.this.time[2], false);
                            }
                            // Keeps the day used by PlayBackDelete in step with the day just
                            // queried again.
                            EventFragment.this._currentSelectedEventTime = EventFragment.this.time.clone();
                            EventFragment.this.downLoadFile = null;
                        } else {
                            Toast.makeText(EventFragment.this.getActivity(), EventFragment.this.getText(R.string.delete_playback_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                b.create().show();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Resets the per-visit state: the page cache of DownloadFile, _CurMonth so ResetMonthSlider
     * rebuilds the strip next time, and _isEndMore so the "load more" row can reappear.
     */
    public void onStop() {
        try {
            lastTimeData = "";
            this._CurMonth = -1;
            _isFromPlayback = false;
            this._isEndMore = false;
            super.onStop();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Static entry point that redraws the list on the UI thread through _this. It needs a fragment
     * that has been created; any failure is logged.
     */
    public static void Refresh() {
        try {
            Tools.runOnUiThreadSafe(_this.getActivity(), new Runnable() {
                public void run() {
                    try {
                        if (EventFragment._this._EventListView != null) {
                            ((OneDayEventContent) EventFragment._this._EventListView.getAdapter()).notifyDataSetChanged();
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
     * Asks the device for its time zone index and waits up to 3000 ms for the answer. It asks only
     * while the index is -1 or 0; otherwise it just logs the stored value. With no tunnel or no
     * response the index stays as it was.
     */
    public static void GetTimeZoneStatus() {
        try {
            if (MainActivity._Tunnel != null && _TimeZoneIndex <= 0) {
                byte[] data = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetTimeZoneReq.parseContent(0);
                byte[] resp = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2112, data, 3000);
                if (resp != null) {
                    // The response object is only constructed; the parsed index is then read from
                    // the static index field of its class.
                    new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetTimeZoneResp(resp);
                    _TimeZoneIndex = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetTimeZoneResp.index;
                }
            }
            Tools.Log_2.Print(2, "EventFragment -> GetTimeZoneStatus : " + _TimeZoneIndex);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    public static void SetTimeZoneStatus(int index) {
        try {
            _TimeZoneIndex = index;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Forces the next onResume to query the device again, because GetTimeZoneStatus is only called
     * there while the index is -1.
     */
    public static void ResetTimeZoneStatus() {
        try {
            _TimeZoneIndex = -1;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Builds the twelve month labels ending at the month of _date_src and then selects a month and
     * a day by clicking their labels. It does nothing for a null date or while _CurMonth is not
     * negative, so once a month has been clicked the strip is not rebuilt until onStop resets
     * _CurMonth.
     */
    @SuppressLint({"WrongConstant"})
    public void ResetMonthSlider(final Calendar _date_src) {
        if (_date_src != null) {
            try {
                if (this._CurMonth < 0) {
                    DisplayMetrics dm = new DisplayMetrics();
                    MainActivity._this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    this._MonthSlider.removeAllViewsInLayout();
                    this._MonthSlider.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                    this._MonthSlider.setPadding(5, 5, 5, 5);
                    // The date is cloned so stepping through the months below does not change the
                    // caller's Calendar, which r_day still reads for today's day of month.
                    Calendar monthBase = (Calendar) _date_src.clone();
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM");
                    // Stepping back 12 and then forward once per item gives the eleven previous
                    // months followed by the current one, so the last child is the current month.
                    monthBase.add(Calendar.MONTH, -12);
                    for (int i = 0; i < 12; i++) {
                        monthBase.add(Calendar.MONTH, 1);
                        // The actual maximum of DAY_OF_MONTH is 28 to 31 for that month.
                        int maxDays = monthBase.getActualMaximum(Calendar.DAY_OF_MONTH);
                        MonthItem mitem = new MonthItem();
                        TextView tv_month = new TextView(getActivity());
                        // Six labels span the screen width.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dm.widthPixels / 6, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.CENTER;
                        mitem._ID = i;
                        mitem._DaysOfMonth = maxDays;
                        mitem._Year = monthBase.get(Calendar.YEAR);
                        mitem._Month = monthBase.get(Calendar.MONTH);
                        mitem._DisplayName = sdf.format(monthBase.getTime());
                        tv_month.setText(mitem._DisplayName);
                        tv_month.setTextColor(Color.BLACK);
                        tv_month.setTextSize(20.0f);
                        tv_month.setGravity(Gravity.CENTER);
                        tv_month.setPadding(0, 10, 0, 10);
                        tv_month.setLayoutParams(lp);
                        tv_month.setOnClickListener(this.OnMonthClickListener);
                        tv_month.setTag(mitem);
                        this._MonthSlider.addView(tv_month);
                    }
                    ResetMonthSliderColor();
                    // Scrolls the month strip to its right end and clicks the selected month
                    // label, or the current month when none is stored; the click rebuilds the day
                    // strip through OnMonthClickListener.
                    final Runnable r_month = new Runnable() {
                        public void run() {
                            try {
                                TextView currv_month_root;
                                if (EventFragment.selMonthIndex < 0) {
                                    currv_month_root = (TextView) EventFragment.this._MonthSlider.getChildAt(EventFragment.this._MonthSlider.getChildCount() - 1);
                                } else {
                                    currv_month_root = (TextView) EventFragment.this._MonthSlider.getChildAt(EventFragment.selMonthIndex);
                                }
                                ((HorizontalScrollView) EventFragment.this._ContentView.findViewById(R.id.monthScroller)).fullScroll(View.FOCUS_RIGHT);
                                currv_month_root.performClick();
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {
                                }.getClass());
                            }
                        }
                    };
                    // Clicks the selected day label, or today's label when none is stored, which
                    // starts the event query. When selDayIndex points past the days of the rebuilt
                    // month, getChildAt gives null and the exception is logged.
                    final Runnable r_day = new Runnable() {
                        public void run() {
                            try {
                                if (EventFragment.selDayIndex < 0) {
                                    EventFragment.selDayIndex = _date_src.get(Calendar.DAY_OF_MONTH) - 1;
                                }
                                HorizontalScrollView  horizontalScrollView = EventFragment.this._ContentView.findViewById(R.id.dayScroller);
                                TextView  currv_day_root = (TextView) EventFragment.this._DaySlider.getChildAt(EventFragment.selDayIndex);
                                int[]  time = (int[]) currv_day_root.getTag();
                                // Days 1 to 8 need no scroll. A later day scrolls so the label two
                                // places before it is at the left edge: day 15 with 60-pixel
                                // labels scrolls to (15 - 2) * 60 = 780 pixels.
                                if ( time[2] > 8) {
                                    currv_day_root.measure(0, 0);
                                    horizontalScrollView.scrollTo((time[2] - 2) * currv_day_root.getMeasuredWidth(), 0);
                                }
                                currv_day_root.performClick();
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {
                                }.getClass());
                            }
                        }
                    };
                    HorizontalScrollView mScroller = this._ContentView.findViewById(R.id.monthScroller);
                    mScroller.setHorizontalScrollBarEnabled(false);
                    // The day runnable is posted 100 ms after the month runnable because the month
                    // click rebuilds the day strip it reads; swapping the delays would click a
                    // label of the old strip.
                    mScroller.postDelayed(r_month, 100);
                    mScroller.postDelayed(r_day, 200);
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Clears the highlight from every month label; the click handler then greys only the chosen
     * one.
     */
    public void ResetMonthSliderColor() {
        try {
            for (int i = 0; i < this._MonthSlider.getChildCount(); i++) {
                ((TextView) this._MonthSlider.getChildAt(i)).setBackgroundColor(Color.WHITE);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Rebuilds the day strip with one label per day of the given month and empties the event list.
     * A 29-day month gives labels " 01 " to " 29 ". Nothing happens for a null item.
     */
    public void ResetDaySlider(MonthItem item) {
        if (item != null) {
            try {
                Tools.Log_2.Print(2, "ResetMonthSlider : " + item._DisplayName);
                this._DaySlider.removeAllViewsInLayout();
                this._DaySlider.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                this._DaySlider.setPadding(5, 5, 5, 5);
                for (int i = 0; i < item._DaysOfMonth; i++) {
                    TextView tv_day = new TextView(getActivity());
                    tv_day.setText(String.format(" %02d ", i + 1));
                    tv_day.setTextColor(Color.BLACK);
                    tv_day.setTextSize(20.0f);
                    tv_day.setPadding(0, 10, 0, 10);
                    tv_day.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    tv_day.setOnClickListener(this.OnDayClickListener);
                    // The tag carries the zero-based month, matching Calendar.MONTH, which is how
                    // SendCommand and the logs read it.
                    tv_day.setTag(new int[]{item._Year, item._Month, i + 1});
                    this._DaySlider.addView(tv_day);
                }
                Tools.Log_2.Print(2, "ResetDaySlider : DaysOfMonth --> " + item._DaysOfMonth);
                ResetDaySliderColor();
                this._ContentView.findViewById(R.id.dayScroller).setHorizontalScrollBarEnabled(false);
                // The list is emptied on a month change, so it never shows events from a month
                // that is no longer selected.
                OneDayEventContent _evt_adp = (OneDayEventContent) this._EventListView.getAdapter();
                if (_evt_adp != null) {
                    _evt_adp.Clear();
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    public void ResetDaySliderColor() {
        try {
            for (int i = 0; i < this._DaySlider.getChildCount(); i++) {
                ((TextView) this._DaySlider.getChildAt(i)).setBackgroundColor(Color.WHITE);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Asks for confirmation before PlayBackDelete removes the recording of the long-pressed row;
     * "No" does nothing.
     */
    public void DialogMassageShow(final OneDayEventContent _content, final int position, final View view) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.tips_warning);
        b.setMessage(getString(R.string.deleteFile_message));
        b.setPositiveButton(getString(R.string.dlgDeleteSnapshotYes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EventFragment.this.PlayBackDelete(_content, position, view);
            }
        });
        b.setNegativeButton(getString(R.string.dlgDeleteSnapshotNo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.create().show();
    }

    /**
     * Asks the device to delete the event's recording, waiting up to 2500 ms. On success the list
     * is cleared and the stored day is queried again so the list matches the device. A device
     * refusal gives the failure toast. Without a tunnel, nothing is shown.
     */
    public void PlayBackDelete(OneDayEventContent _content, int position, View view) {
        try {
            AlertEvent _evt = _content._EventList.get(position);
            if (MainActivity._Tunnel != null && _evt != null) {
                if (MainActivity._Tunnel.DeletePlayback(_evt.channel, _evt.eventTime, 1, 2500)) {
                    _content._EventList.clear();
                    // The array is created with three entries and replaced only by day tags, so
                    // the length check holds once a day is stored; before any day click it queries
                    // with three zeros.
                    if (this._currentSelectedEventTime.length >= 3) {
                        _content.SendCommand(this._currentSelectedEventTime[0], this._currentSelectedEventTime[1], this._currentSelectedEventTime[2], false);
                    }
                    Toast.makeText(getActivity(), getText(R.string.delete_playback_ok), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getText(R.string.delete_playback_fail), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    public View.OnClickListener btn_click = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };
    /**
     * Selects a month: it stores the month and its strip index, rebuilds the day strip, and greys
     * the clicked label. The colours are reset before ResetDaySlider so only this label stays
     * grey.
     */
    View.OnClickListener OnMonthClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                if (v != null) {
                    MonthItem mitem = (MonthItem) v.getTag();
                    EventFragment.this._CurMonth = mitem._Month;
                    EventFragment.selMonthIndex = mitem._ID;
                    EventFragment.this.ResetMonthSliderColor();
                    EventFragment.this.ResetDaySlider(mitem);
                    ((TextView) v).setBackgroundColor(Color.LTGRAY);
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    };
    /**
     * Selects a day: it clears the list, stores the day tag in time and selDayIndex, greys the
     * label, and queries that day. The tag is a new int[] built per label, so holding the same
     * array in time and cloning it below is enough.
     */
    View.OnClickListener OnDayClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                TextView tr_day_i = (TextView) v;
                if (tr_day_i != null && tr_day_i.getTag() != null) {
                    OneDayEventContent _evt_adp = (OneDayEventContent) EventFragment.this._EventListView.getAdapter();
                    if (_evt_adp != null) {
                        _evt_adp.Clear();
                        int[] time = (int[]) tr_day_i.getTag();
                        // The delete prompt in isDeleteDownLoadFile later queries this same day
                        // again from this field.
                        EventFragment.this.time = time;
                        EventFragment.this.ResetDaySliderColor();
                        Tools.Log_2.Print(2, "Select event-day : " + time[0] + "/" + (time[1] + 1) + "/" + time[2]);
                        tr_day_i.setBackgroundColor(Color.LTGRAY);
                        if (time.length == 3) {
                            // Both paths record selDayIndex and oneDayEventContent, which the
                            // delete prompt in isDeleteDownLoadFile relies on.
                            EventFragment.selDayIndex = time[2] - 1;
                            EventFragment.this.oneDayEventContent = _evt_adp;
                            if (MainActivity._isStreaming) {
                                // give the running stream time to stop before querying events
                                Tools.ShowWaitingDialog(EventFragment.this.getActivity(), "", EventFragment.this.getActivity().getString(R.string.loading));
                                final Message msg = new Message();
                                msg.what = 1;
                                Bundle b = new Bundle();
                                b.putIntArray("time", time);
                                msg.setData(b);

                                EventFragment.this.mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        EventFragment.this.mHandler.sendMessage(msg);
                                    }
                                },1000);
                            } else {
                                _evt_adp.SendCommand(time[0], time[1], time[2], false);
                            }

                        }
                        // A clone is stored so PlayBackDelete keeps the day even if time is
                        // replaced by a later click.
                        EventFragment.this._currentSelectedEventTime = time.clone();
                    }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    };
    /**
     * Set when a query returns no events; getCount then stops adding the "load more" row.
     * onCreateView and onStop clear it.
     */
    private boolean _isEndMore = false;
    /**
     * Handles a tap on a row. The extra row queries for older events. An event row opens its
     * converted .mp4 when that file exists in the app's Movies folder, and otherwise hands the
     * event to PlaybackActivity through its static _CurrentEvent and starts it.
     */
    AdapterView.OnItemClickListener OnEventItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                OneDayEventContent _evt_adp = (OneDayEventContent) parent.getAdapter();
                if (_evt_adp != null) {
                    if (position == _evt_adp._EventList.size()) {
                        // the extra row past the list is "load more"
                        _evt_adp.SendCommand(0, 0, 0, true);
                    } else {
                        String fileName = _evt_adp.GetDownloadFileName((AlertEvent) _evt_adp.getItem(position));
                        final File download = new File(EventFragment.this.getActivity().getExternalFilesDir(Environment.DIRECTORY_MOVIES), fileName);

                        String downloadPath = download.getAbsolutePath();
                        // The .mp4 sits next to the .avi name from GetDownloadFileName with only
                        // the extension swapped: dump_x.avi becomes dump_x.mp4, which is where
                        // DownloadFile writes its conversion.
                        final File file = new File(downloadPath.substring(0, downloadPath.lastIndexOf(".")) + ".mp4");

                        if (file.exists()) {
                            _evt_adp.notifyDataSetInvalidated();

                            _evt_adp.PlayDownloadFile(file);
                        } else {
                            PlaybackActivity._CurrentEvent = _evt_adp._EventList.get(position);
                            if (PlaybackActivity._CurrentEvent != null) {
                                Tools.Log_2.Print(2, "channel : " + PlaybackActivity._CurrentEvent.channel + " - > " + PlaybackActivity._CurrentEvent.eventTime.hour + ":" + _evt_adp._EventList.get(position).eventTime.minute);
                                Intent intent = new Intent();
                                intent.setClass(EventFragment.this.getActivity(), PlaybackActivity.class);
                                EventFragment.this.getActivity().startActivity(intent);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    };
    /**
     * A long press on any row, the "load more" row included, opens the delete prompt for that
     * position and consumes the event.
     */
    AdapterView.OnItemLongClickListener OnEventItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            OneDayEventContent _evt_adp = (OneDayEventContent) parent.getAdapter();
            if (_evt_adp == null) {
                return false;
            }
            EventFragment.this.DialogMassageShow(_evt_adp, position, view);
            return true;
        }
    };
    /**
     * Events downloaded in this fragment instance. Fills match new events to them by title and
     * mark them with download_hadPlayer.
     */
    public List<AlertEvent> alertEventList = new ArrayList();
    /**
     * The .mp4 last downloaded and played; isDeleteDownLoadFile offers to delete it when the
     * screen resumes and clears the field once that prompt is answered.
     */
    public File downLoadFile = null;


    /**
     * One month label's data, stored as the label's tag: _ID is its 0 to 11 position in the strip,
     * _Month the zero-based Calendar month, _DaysOfMonth its length.
     */
    private class MonthItem {
        public String _DisplayName = "";
        public int _DaysOfMonth = 0;
        public int _ID = -1;
        public int _Month = 0;
        public int _Year = 0;
        public ToggleButton _btnMonth = null;
    }

    /**
     * This adapter holds one day's events and also runs the event queries, downloads and
     * conversion. _EventList is changed on the UI thread only; workers just read it.
     */
    private class OneDayEventContent extends ArrayAdapter {
        /**
         * Fixed to GMT+1 rather than the phone's zone; every date in the adapter is set and read
         * through it, so its fields are read in that zone. It is also shared and changed by
         * SendCommand, getView and GetDownloadFileName.
         */
        private Calendar _LocalCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+1"));
        private Context _Parent = null;
        private ArrayList<AlertEvent> _EventList = new ArrayList<>();
        /**
         * Offset in milliseconds from getTimeZoneOffset; it is 0 until the first SendCommand and
         * is copied into each event as timeOffset.
         */
        private  int _TimeZoneOffset = 0;


        public OneDayEventContent(Context context) {
            super(context, R.layout.listitem_event);
            try {
                this._Parent = context;
                // Divides milliseconds by 60 and then by 1000 to log minutes; at construction the
                // offset is still 0.
                Tools.Log_2.Print(2, "Local time zone offset (min) : " + (this._TimeZoneOffset / 60) / 1000);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }

        /**
         * Reports whether the event's title is in PlaybackActivity._PlayedList. A null event, an
         * empty title or a failure gives false.
         */
        public boolean CheckEventIsPlayed(AlertEvent evt) {
            try {
                if (evt != null) {
                    if (evt.title.length() > 0) {
                        for (String played : PlaybackActivity._PlayedList) {
                            if (evt.title.equals(played)) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return false;
        }

        /**
         * Queries the device for events and fills _EventList. A day query covers the whole day
         * starting at midnight in _LocalCalendar, shifted by the device offset. A "load more"
         * query keeps startUTCTime and ends the window 5 s before EndTime_More. The network call
         * runs on a worker thread, list changes run on the UI thread, and the waiting dialog is
         * shown and then closed when done.
         */
        public void SendCommand(final int year, final int month, final int date, final boolean bMoreEvent) {
            try {
                // The offset is read again on every query, so a time zone index that arrives later
                // is used by the next query.
                this._TimeZoneOffset = getTimeZoneOffset(EventFragment._TimeZoneIndex);


                // The STimeDay month is one higher than Calendar's zero-based MONTH, hence the
                // minus one. In this branch the window below is built from EndTime_More directly,
                // not from the calendar.
                if (bMoreEvent) {
                    this._LocalCalendar.set(Calendar.YEAR, EventFragment.this.EndTime_More.year);
                    this._LocalCalendar.set(Calendar.MONTH, EventFragment.this.EndTime_More.month - 1);
                    this._LocalCalendar.set(Calendar.DAY_OF_MONTH, EventFragment.this.EndTime_More.day);
                    this._LocalCalendar.set(Calendar.HOUR_OF_DAY, EventFragment.this.EndTime_More.hour);
                    this._LocalCalendar.set(Calendar.MINUTE, EventFragment.this.EndTime_More.minute);
                    this._LocalCalendar.set(Calendar.SECOND, EventFragment.this.EndTime_More.second);
                    this._LocalCalendar.set(Calendar.MILLISECOND, 0);
                } else {
                    this._LocalCalendar.set(Calendar.YEAR, year);
                    this._LocalCalendar.set(Calendar.MONTH, month);
                    this._LocalCalendar.set(Calendar.DAY_OF_MONTH, date);
                    this._LocalCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    this._LocalCalendar.set(Calendar.MINUTE, 0);
                    this._LocalCalendar.set(Calendar.SECOND, 0);
                    this._LocalCalendar.set(Calendar.MILLISECOND, 0);
                }

                new Tools.SafeThread(EventFragment.this.getActivity(), Tools.GetFunctionName(new Object() {
                }.getClass())) {
                    public void PostProcessorUI() {
                        Tools.Log_2.Print(2, "GetEventList : " + OneDayEventContent.this._EventList.size());
                        Tools.CloseWaitingDialog();
                        OneDayEventContent.this.notifyDataSetChanged();
                    }

                    public void Processor() {
                        if (bMoreEvent) {
                            // The new end is 5000 ms before the oldest listed event while
                            // startUTCTime keeps its old value, so the window covers only the
                            // earlier part of the same day.
                            EventFragment.this.endUTCTime = EventFragment.this.EndTime_More.getTimeInMillis(true) - 5000L;
                        } else {
                            // Midnight of the chosen day in GMT+1 minus the device offset gives
                            // the window start, and the end is 86,400,000 - 1000 ms later, the
                            // last whole second of that day. With index 17 (offset 0) the start is
                            // midnight GMT+1. With index 20 (offset 3,600,000) the start is one
                            // hour earlier.
                            EventFragment.this.startUTCTime = OneDayEventContent.this._LocalCalendar.getTimeInMillis() - OneDayEventContent.this._TimeZoneOffset;
                            EventFragment.this.endUTCTime = (EventFragment.this.startUTCTime + 86400000) - 1000;
                        }
                        Tools.Log_2.Print(2, "EventList UTCTime : " + EventFragment.this.startUTCTime + " ~ " + EventFragment.this.endUTCTime);

                        if (!Tools.IsWaitingDialogVisible()) {
                            Tools.ShowWaitingDialog(EventFragment.this.getActivity(), "", EventFragment.this.getActivity().getString(R.string.loading));
                        }
                        if (MainActivity._Tunnel != null) {
                            // Asks for events of _ChannelIndex in the window and waits up to 6000
                            // ms. A null result falls to the "no response" toast below; with no
                            // tunnel at all, nothing is shown.
                            JSONArray resps = MainActivity._Tunnel.GetEventList(EventFragment._ChannelIndex, EventFragment.this.startUTCTime, EventFragment.this.endUTCTime, 0, 0, 1, 6000);


                            if (resps != null) {


                                Tools.Log_2.Print(2, "GetEventList -> start : " + EventFragment.this.startUTCTime + "; end : " + EventFragment.this.endUTCTime + "; size : " + resps.length());


                                // A single entry whose endflag is 2 is not an event: the "other
                                // playing" warning is shown and the list is left unchanged.
                                if (resps.length() == 1) {
                                    try {
                                        if (resps.getJSONObject(0).optInt("endflag") == 2) {
                                            OneDayEventContent.this.showOtherPlaying();
                                            return;
                                        }
                                    } catch (Exception e) {
                                        Tools.ExceptionMsgPrintOut(e, new Object() {
                                        }.getClass());
                                    }
                                }


                                // An empty answer marks the end of the events, which removes the
                                // "load more" row from getCount.
                                if (resps.length() == 0) {
                                    EventFragment._this.getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            EventFragment.this._isEndMore = true;
                                            Toast.makeText(EventFragment._this.getContext(), EventFragment._this.getActivity().getString(R.string.txtNoResultFound), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    // The list is changed on the UI thread, where the list view reads it.
                                    // PostProcessorUI, queued after this, then redraws the list.
                                    EventFragment._this.getActivity().runOnUiThread(new Runnable() {
                                        public void run() {

                                            // Set only by the delete prompt; clearing the list
                                            // here removes any leftovers before the refill.
                                            if (EventFragment.this.isDelete) {
                                                OneDayEventContent.this._EventList.clear();
                                            }

                                            EventFragment.this.isDelete = false;
                                            for (int i = 0; i < resps.length(); i++) {



                                                try {
                                                    AlertEvent alti = new AlertEvent();
                                                    JSONObject tmpj = resps.getJSONObject(i);
                                                    // Each event keeps the offset of the query that
                                                    // fetched it, so getView and GetDownloadFileName
                                                    // render its time with that offset even after the
                                                    // time zone changes.
                                                    alti.timeOffset = OneDayEventContent.this._TimeZoneOffset;
                                                    alti.title = tmpj.optString("time_buffer", "");
                                                    alti.channelDisplay = tmpj.optInt("channel", -1);
                                                    // The device channel number starts at 1, so a
                                                    // missing "channel" (-1) becomes -2 and is filtered
                                                    // out below, and channel 1 becomes 0.
                                                    alti.channel = alti.channelDisplay - 1;
                                                    alti.event = tmpj.optInt("event", -1);
                                                    alti.status = tmpj.optInt("status", -1);
                                                    // The event time is decoded from the Base64 text
                                                    // held in title, so title doubles as the event's
                                                    // identity in the played and downloaded checks.
                                                    alti.eventTime = new P2PCommand.STimeDay(Tools.Base64ToBytes(alti.title));


                                                    // An event whose title matches one downloaded
                                                    // earlier in this fragment is marked, which gives
                                                    // its row a grey background and black text in
                                                    // getView.
                                                    for (int x = 0; x < EventFragment.this.alertEventList.size(); x++) {

                                                        if (EventFragment.this.alertEventList.get(x).title.equals(alti.title)) {
                                                            alti.setDownload_hadPlayer(true);
                                                        }
                                                    }


                                                    // An event with a negative channel is never added.
                                                    // When the filter is negative every other channel
                                                    // passes: channel 2 is added for filter -1 or 2 and
                                                    // dropped for filter 0.
                                                    if (alti.channel >= 0 && (EventFragment._ChannelIndex < 0 || alti.channel == EventFragment._ChannelIndex)) {

                                                        OneDayEventContent.this._EventList.add(0, alti);
                                                    }
                                                } catch (Exception e2) {
                                                    Tools.ExceptionMsgPrintOut(e2, new Object() {
                                                    }.getClass());
                                                }
                                            }
                                            if (OneDayEventContent.this._EventList.size() > 0) {

                                                // After the sort the list runs newest first, so the
                                                // last entry is the oldest and becomes EndTime_More
                                                // for the next "load more" query.
                                                OneDayEventContent.this.eventListSort();
                                                AlertEvent last_event = OneDayEventContent.this._EventList.get(OneDayEventContent.this._EventList.size() - 1);


                                                Tools.Log_2.Print(2, "EventList -> last_event : " + last_event.eventTime.getTimeInMillis(true));
                                                EventFragment.this.EndTime_More = last_event.eventTime;
                                            }
                                        }
                                    });
                                }
                            } else {

                                EventFragment._this.getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(EventFragment._this.getContext(), EventFragment._this.getActivity().getString(R.string.txtNoResponse), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                }.start();
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }

        /**
         * Renders one row, reusing convertView when given. Position _EventList.size() is the "load
         * more" row, which has no icons. An event row shows "CHnn" and the local time, turns grey
         * when its .mp4 exists or it was downloaded here, and shows the download icon unless the
         * .mp4 exists or the receiver version rules it out.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                if (convertView == null) {
                    convertView = LayoutInflater.from(this._Parent).inflate(R.layout.listitem_event, parent, false);
                    TextView tv = convertView.findViewById(R.id.li_event_time_text);
                    TextView ti = convertView.findViewById(R.id.li_event_info_text);
                    tv.setTextSize(18.0f);
                    tv.setTextSize(16);
                }

                ImageView imageView = convertView.findViewById(R.id.imageView5);
                final ImageView downloadView = convertView.findViewById(R.id.download);
                downloadView.setVisibility(View.VISIBLE);
                // The position is stored on the icon because recycled rows get a new listener and
                // position on every call; the click reads it back from the tag.
                downloadView.setTag(position);
                downloadView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                        
                            // A missing storage permission is requested, but the download still
                            // starts at once without waiting for the answer.
                            if (ActivityCompat.checkSelfPermission(EventFragment._this.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                                ActivityCompat.requestPermissions(EventFragment._this.getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
                            }
                            int p = (Integer) v.getTag();
                         
                            OneDayEventContent.this.DownloadFile((View) v.getParent(), p, false);
                          
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        }
                    }
                });
                TextView tv_time = convertView.findViewById(R.id.li_event_time_text);
                TextView tv_info = convertView.findViewById(R.id.li_event_info_text);


                imageView.setVisibility(View.VISIBLE);
                tv_time.setPadding(0, 0, 0, 0);

                if (position == this._EventList.size()) {
                    if (tv_info != null) {
                        imageView.setVisibility(View.GONE);
                        tv_time.setText(EventFragment.this.getString(R.string.txtLoadMore));
                        tv_info.setText("");
                        tv_time.setPadding(290, 0, 0, 0);
                        tv_time.setTextColor(Color.BLUE);
                        downloadView.setVisibility(View.GONE);
                    }
                } else {
                    AlertEvent _event = this._EventList.get(position);
                    if (!(tv_time == null || tv_info == null || _event == null)) {

                        Tools.Log_2.Print(0, "GetView _event.timeOffset : " + _event.timeOffset);
                        // The device time plus the stored offset, read in the calendar's GMT+1
                        // zone, gives the time shown; the month is shown one-based below.
                        this._LocalCalendar.setTimeInMillis(_event.eventTime.getTimeInMillis(true) + _event.timeOffset);

                        String strTextFileName = GetDownloadFileName(_event);
                        File download = new File(EventFragment.this.getActivity().getExternalFilesDir(Environment.DIRECTORY_MOVIES), strTextFileName);

                        String downloadPath = download.getAbsolutePath();
                        File file = new File(downloadPath.substring(0, downloadPath.lastIndexOf(".")) + ".mp4");

                        // The same file name rule as the tap handler and DownloadFile, so a row
                        // turns grey exactly when a tap would play from the file.
                        if (file.exists()) {
                            downloadView.setVisibility(View.GONE);

                            convertView.setBackgroundColor(Color.LTGRAY);
                        } else {

                            if (_event.isDownload_hadPlayer()) {
                                convertView.setBackgroundColor(Color.LTGRAY);
                            } else {
                                convertView.setBackgroundColor(Color.WHITE);
                            }
                            downloadView.setVisibility(View.VISIBLE);
                        }

                        // older receiver firmware cannot download records
                        if (MainActivity._this.rxVersion.length() > 0 && Integer.parseInt(MainActivity._this.rxVersion) < 200722) {
                            downloadView.setVisibility(View.GONE);
                        }


                        String strTime = String.format("%04d/%02d/%02d %02d:%02d:%02d", this._LocalCalendar.get(Calendar.YEAR), this._LocalCalendar.get(Calendar.MONTH) + 1, this._LocalCalendar.get(Calendar.DAY_OF_MONTH), this._LocalCalendar.get(Calendar.HOUR_OF_DAY), this._LocalCalendar.get(Calendar.MINUTE), this._LocalCalendar.get(Calendar.SECOND));
                        tv_time.setText(String.format("CH%02d", _event.channelDisplay));
                        tv_info.setText(strTime);
                        tv_time.setTextColor(_event.hadPlayed ? Color.LTGRAY : Color.BLACK);
                        tv_info.setTextColor(_event.hadPlayed ? Color.LTGRAY : Color.BLACK);
                        if (_event.isDownload_hadPlayer()) {
                            tv_time.setTextColor(Color.BLACK);
                            tv_info.setTextColor(Color.BLACK);
                        }
                    }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return convertView;
        }

        /**
         * Opens a download session for the event, waiting up to 5000 ms. The channel is sent
         * one-based and bTest selects the other request type. A response is returned only when
         * Result is not negative and both the page count and the page size are above zero,
         * otherwise null. Result 1 still passes and is handled by DownloadFile.
         */
        private CustomedAVIOCTRLDEFs.SMsgAVIoctrlDownloadRecordResp StartDownloadFile(AlertEvent _event, int pageSize, boolean bTest) {
            int messageType = 16;
            if (bTest) {
                messageType = 19;
            }

            try {
                byte[] data = CustomedAVIOCTRLDEFs.SMsgAVIoctrlDownloadRecord.parseContent(_event.channel + 1, messageType, pageSize, _event.eventTime);

                byte[] resp = MainActivity._Tunnel.SendCommandAndWaitResp(_event.channel, 4210, data, 5000);
                if (resp != null) {
                    CustomedAVIOCTRLDEFs.SMsgAVIoctrlDownloadRecordResp r_resp = new CustomedAVIOCTRLDEFs.SMsgAVIoctrlDownloadRecordResp(resp);
                    Tools.Log_2.Print(2, "Start download : " + r_resp.Result + "/" + r_resp.AVI_Size + "/" + r_resp.AVI_LoadPage + "/" + r_resp.AVI_OnePageSize);
                    if (r_resp.Result >= 0 && r_resp.AVI_LoadPage > 0 && r_resp.AVI_OnePageSize > 0) {
                        return r_resp;
                    }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }

        /**
         * Requests one page and polls the tunnel with 1 ms sleeps until timeout_ms. It succeeds
         * only for a reply of exactly buffer.length + 4 bytes whose page differs from buffer's
         * current content (or bTest is set) and whose trailing CRC32 matches the page. The page is
         * then left in buffer. Disconnection, an error code or a CRC mismatch gives false, and so
         * does running out of time.
         */
        private boolean RecvDowloadFileData(AlertEvent _event, int pageIndex, byte[] buffer, int timeout_ms, boolean bTest) {
            try {
                byte[] dlReq = CustomedAVIOCTRLDEFs.SMsgAVIoctrlDownloadRecord.parseContent(_event.channel + 1, 17, pageIndex, _event.eventTime);
                byte[] videoBuffer = new byte[1048576];
                byte[] frameInfo = new byte[24];
                int[] pInfoSize = new int[1];
                if (MainActivity._Tunnel != null && MainActivity._Tunnel.SendCommand(_event.channel, 4210, dlReq, 2)) {
                    long tick = System.currentTimeMillis();
                    while (System.currentTimeMillis() - tick < timeout_ms) {
                        Thread.sleep(1);

                        int ret = MainActivity._Tunnel == null ? -1 : MainActivity._Tunnel.RecvVideoRawData(_event.channel, videoBuffer, frameInfo, pInfoSize);

                        Tools.Log_2.Print(2, "ret data" + ret);
                        // Losing any channel ends the wait at once instead of running out the
                        // timeout.
                        if (!MainActivity._Tunnel.IsAllChannelConnected()) {
                            return false;
                        }
                        // The value -20012 neither fails nor completes the page; polling just
                        // continues. Other values of zero or less end the request as a failure.
                        if (ret != -20012) {
                            if (ret <= 0) {
                                Tools.Log_2.Print(3, "Download Error : " + pageIndex + "/" + Tools.GetAVAPIErrorDescription(ret));
                                return false;
                            }
                            Tools.Log_2.Print(2, "page data:" + buffer.length);

                            // a page is followed by a 4-byte CRC32
                            if (ret - 4 == buffer.length) {
                                // outside test mode, a page identical to the previous one is ignored
                                boolean flag = bTest;
                                int i = 0;
                                while (i < ret && !flag) {
                                    if (videoBuffer[i] != buffer[i]) {
                                        flag = true;
                                    }
                                    i++;
                                }
                                Log.i("MainAB", ret + "  " + buffer.length);
                                if (flag) {
                                    byte[] dstBuffer = new byte[4];
                                    // The four bytes right after the page are the CRC and are
                                    // copied out before the page overwrites buffer. With a
                                    // 262,144-byte page and ret 262,148, the CRC is at offsets
                                    // 262,144 to 262,147.
                                    System.arraycopy(videoBuffer, buffer.length, dstBuffer, 0, dstBuffer.length);

                                    System.arraycopy(videoBuffer, 0, buffer, 0, buffer.length);


                                    // Both sides are compared as Arrays.toString text of four
                                    // bytes, so the CRC from getCRC must use the same byte order
                                    // as the device.
                                    String crcSrc = Arrays.toString(dstBuffer);
                                    String crcDest = getCRC(buffer);
                                    Log.i("MainAB", crcSrc + "   " + crcDest + "   " + buffer.length + "  " + dstBuffer.length);

                                    if (!crcSrc.equals(crcDest)) {
                                        Log.i("MainAB", crcSrc + "   " + crcDest + "  check fail! ");
                                        return false;
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            Tools.Log_2.Print(3, "Download Timeout : " + pageIndex);

            return false;
        }

        /**
         * Computes the CRC32 of the whole array and returns its low four bytes, low byte first, as
         * Arrays.toString text such as "[120, 86, 52, 18]". Any failure gives an empty string,
         * which never matches a CRC text.
         */
        public String getCRC(byte[] bytes) {
            try {
                CRC32 crc32 = new CRC32();
                crc32.update(bytes);
                byte[] longBytes = longToCRC32Bytes(crc32.getValue());
                return Arrays.toString(longBytes);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());

                return "";
            }
        }

        // little-endian low 4 bytes of the value
        public byte[] longToCRC32Bytes(long l) {
            // Writes the long most significant byte first: 0x12345678 gives 00 00 00 00 12 34 56
            // 78.
            byte[] result = new byte[8];
            for (int i = 0; i < 8; i++) {
                result[i] = (byte) ((int) ((l >> ((8 - (i + 1)) * 8)) & 255));
            }


            // Swaps from both ends toward the middle, four swaps for eight bytes, giving 78 56 34
            // 12 00 00 00 00; the first four bytes are returned.
            int last = result.length - 1;
            for (int i = 0; i < last; i++) {
                byte tt = result[last];
                result[last] = result[i];
                result[i] = tt;
                last--;
            }

            byte[] dstBuffer = new byte[4];
            System.arraycopy(result, 0, dstBuffer, 0, dstBuffer.length);

            return dstBuffer;
        }

        /**
         * Returns the MD5 of the array as lower-case hex text, or null when the digest cannot be
         * made.
         */
        public String getMD5(byte[] bytes) {
            try {
                MessageDigest md5digest = MessageDigest.getInstance("MD5");
                md5digest.update(bytes, 0, bytes.length);
                return new String(Hex.encodeHex(md5digest.digest()));
            } catch (Exception e) {

                e.printStackTrace();
                return null;
            }
        }

        /**
         * Sends the end-of-download request without waiting for an answer; true means only that
         * sending did not throw.
         */
        private boolean StopDownloadFile(AlertEvent _event) {
            try {
                MainActivity._Tunnel.SendCommand(_event.channel, 4210, CustomedAVIOCTRLDEFs.SMsgAVIoctrlDownloadRecord.parseContent(_event.channel + 1, 18, 0, _event.eventTime), 2);
                Tools.Log_2.Print(2, "Stop download");

                return true;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return false;
        }

        /**
         * Adds a "load more" row only when the list is a whole multiple of 160 and the end was not
         * reached: 160 events give 161 rows, 159 give 159, and an empty list gives 0.
         */
        public int getCount() {
            if (this._EventList.size() == 0) {
                return 0;
            }
            if (this._EventList.size() % 160 != 0 || EventFragment.this._isEndMore) {
                return this._EventList.size();
            }
            return this._EventList.size() + 1;
        }

        public Object getItem(int position) {
            return this._EventList.get(position);
        }

        /**
         * Empties the list and redraws it; used before each new day query.
         */
        public void Clear() {
            try {
                this._EventList.clear();
                notifyDataSetChanged();
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }

        /**
         * Sorts newest first by comparing event times in milliseconds.
         */
        private void eventListSort() {
            try {
                Collections.sort(this._EventList, new Comparator<AlertEvent>() {
                    public int compare(AlertEvent entry1, AlertEvent entry2) {
                        return (int) (entry2.eventTime.getTimeInMillis(true) - entry1.eventTime.getTimeInMillis(true));
                    }
                });
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }

        /**
         * Shows the warning, with an OK button that does nothing, on the UI thread; it is called
         * from the query worker.
         */
        private void showOtherPlaying() {
            try {
                EventFragment._this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            new android.app.AlertDialog.Builder(EventFragment._this.getActivity()).setTitle(EventFragment._this.getString(R.string.tips_warning)).setMessage(EventFragment._this.getString(R.string.txtOtherPlaying)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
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
         * Downloads the event's recording on a new thread into an .avi in the app's Movies folder.
         * Pages are written as they pass RecvDowloadFileData, with live progress and speed in the
         * waiting dialog. After a complete download the file is converted to .mp4, the .avi
         * deleted, the row updated, and outside test mode the .mp4 is played. Busy, failure and
         * disconnection each end with a toast. Nothing happens while MainActivity._Client is null.
         */
        public void DownloadFile(final View _parent, final int position, final boolean _is_test_data) {
            try {
                if (MainActivity._Client != null) {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The list is read on this worker by the position captured at
                                // click time.
                                final AlertEvent _evt = OneDayEventContent.this._EventList.get(position);
                                if (_evt == null) {
                                    return;
                                }
                                // 262,144 bytes per page are asked for; the device may answer with
                                // another page size, which is then used.
                                int pageSize = 256 * 1024;
                                // With a bound of 1 the body runs a single pass; the smaller
                                // pageSize set at its end would only matter for a further pass.
                                for (int retry = 0; retry < 1; retry++) {
                                    MainActivity._Tunnel.ClearAllBuffer(0);
                                    MainActivity._Tunnel.SetBufferSize(2097152);
                                    Tools.ShowWaitingDialog(EventFragment.this.getActivity(), "", EventFragment.this.getActivity().getString(R.string.loading) + " 0%", false);

                                    final CustomedAVIOCTRLDEFs.SMsgAVIoctrlDownloadRecordResp r_resp = OneDayEventContent.this.StartDownloadFile(_evt, pageSize, _is_test_data);

                                    String strTextFileName = OneDayEventContent.this.GetDownloadFileName(_evt);

                                    File download = new File(EventFragment.this.getActivity().getExternalFilesDir(Environment.DIRECTORY_MOVIES), strTextFileName);

                                    int total_download;
                                    if (r_resp != null) {
                                        // A busy device has already passed StartDownloadFile's
                                        // checks, so the session is stopped here before leaving
                                        // without the failure toast.
                                        if (r_resp.Result == 1) {
                                            OneDayEventContent.this.StopDownloadFile(_evt);
                                            Tools.CloseWaitingDialog();
                                            Tools.Log_2.Print(2, "Download Busy");


                                            Tools.runOnUiThreadSafe(EventFragment._this.getActivity(), new Runnable() {

                                                public void run() {
                                                    Toast.makeText(EventFragment._this.getContext(), "Another person is playing or downloading the file.", Toast.LENGTH_LONG).show();
                                                }

                                            });


                                            return;
                                        }

                                        // A different page size is only logged; the buffer below
                                        // follows the device's size.
                                        if (r_resp.AVI_OnePageSize != pageSize) {
                                            Tools.Log_2.Print(3, "Download Page is not mached : " + pageSize + "/" + r_resp.AVI_OnePageSize);
                                        }


                                        FileOutputStream fout = new FileOutputStream(download);

                                        byte[] buffer = new byte[r_resp.AVI_OnePageSize];
                                        Log.i("resp_data", "AVI_OnePageSize:" + r_resp.AVI_OnePageSize + "/AVI_LoadPage:" + r_resp.AVI_LoadPage+"/AVI_Size:"+r_resp.AVI_Size);

                                        long tick = System.currentTimeMillis();

                                        int i = 0;
                                        int pageTimeoutCnt = 0;
                                        total_download = 0;
                                        boolean networkNotify = false;

                                        while (i < r_resp.AVI_LoadPage) {
                                            boolean bRecv = OneDayEventContent.this.RecvDowloadFileData(_evt, i, buffer, 4500, _is_test_data);
                                            if (bRecv) {

                                                // The last page is cut to the bytes still due: with
                                                // AVI_Size 600,000 and 262,144-byte pages the writes
                                                // are 262,144, 262,144 and 75,712.
                                                int write_len = r_resp.AVI_Size - total_download;
                                                if (write_len >= buffer.length) {
                                                    write_len = buffer.length;
                                                }
                                                String pageText = Arrays.toString(buffer);

                                                // The whole page is compared as text with the last
                                                // written page, so an identical page is never
                                                // written twice. Since i is decremented here and
                                                // incremented below, the same index is requested
                                                // again.
                                                if (!EventFragment.this.lastTimeData.equals(pageText)) {
                                                    EventFragment.this.lastTimeData = pageText;

                                                    fout.write(buffer, 0, write_len);
                                                    total_download += write_len;
                                                    pageTimeoutCnt = 0;
                                                    networkNotify = false;
                                                } else {
                                                    // duplicate page: request the same page again
                                                    Log.i("【info】", "重复");
                                                    i--;
                                                }
                                            } else {
                                                pageTimeoutCnt++;
                                            }

                                            // Closing the waiting dialog or losing a channel stops
                                            // the loop; the shorter file then fails the size check
                                            // below.
                                            if (!MainActivity._Tunnel.IsAllChannelConnected() || !Tools.IsWaitingDialogVisible()) {
                                                break;
                                            }

                                            // Bytes times 8 over elapsed milliseconds gives
                                            // kilobits per second in whole numbers, divided by
                                            // 1024.0 for the figure shown. 2,097,152 bytes in 4000
                                            // ms give 16,777,216 / 4000 = 4194, shown as 4.10
                                            // Mbps.
                                            String msg = String.format("%.2f Mbps", total_download * 8 / (System.currentTimeMillis() - tick) / 1024.0d);

                                            // Progress counts finished pages: at page index 3 of
                                            // 10 it shows 30%.
                                            Tools.ShowWaitingDialog(EventFragment.this.getActivity(), "", EventFragment.this.getActivity().getString(R.string.loading) + " " + ((i * 100) / r_resp.AVI_LoadPage) + "%     (" + msg + ")", false);
                                            Tools.Log_2.Print(2, bRecv+":Download : " + i + "/" + r_resp.AVI_LoadPage + " -> " + total_download + "/" + r_resp.AVI_Size + " -> " + msg);

                                            Thread.sleep(1);
                                            if (bRecv) {
                                                i++;
                                                pageTimeoutCnt = 0;
                                            }
                                            // Each failed page adds one and each received page
                                            // resets the count. After 13 failures in a row a toast
                                            // is shown once and counting starts over; 13 more
                                            // failures before a page is written then end the
                                            // download. A written page clears networkNotify, but a
                                            // repeated page does not.
                                            if (pageTimeoutCnt > 12) {
                                                if (!networkNotify) {
                                                    Tools.runOnUiThreadSafe(EventFragment._this.getActivity(), new Runnable() {

                                                        public void run() {

                                                            Toast.makeText(EventFragment._this.getContext(), "The network is not stable.", Toast.LENGTH_SHORT).show();
                                                        }

                                                    });

                                                    pageTimeoutCnt = 0;
                                                    networkNotify = true;

                                                } else if (pageTimeoutCnt > 12) {
                                                    Log.i("MainAB", "force stop download!");
                                                    break;
                                                }
                                            }
                                        }

                                        // The stop request is sent whether all pages arrived or
                                        // the loop was broken off.
                                        OneDayEventContent.this.StopDownloadFile(_evt);

                                        fout.flush();
                                        fout.close();

                                        // Only a download that reached the size reported by the
                                        // device is converted and played; anything shorter falls
                                        // through to deleting the .avi and the failure path.
                                        if (total_download >= r_resp.AVI_Size) {
                                            // Also deleted explicitly right after the conversion
                                            // below.
                                            download.deleteOnExit();

                                            Tools.ShowWaitingDialog(EventFragment.this.getActivity(), "", "极速转码中...", false);

                                            String oldPath = download.getAbsolutePath();
                                            final String mp4Path = oldPath.substring(0, oldPath.lastIndexOf(".")) + ".mp4";
                                            Log.i("file222", mp4Path);

                                            File mp4File = new File(mp4Path);
                                            if (mp4File.exists()) {
                                                // An earlier .mp4 with the same name is removed so
                                                // the conversion writes a new file.
                                                mp4File.delete();
                                            }
                                            Log.i("kknn", System.currentTimeMillis() + "");

                                            // convert the downloaded .avi into an .mp4 next to it, on
                                            // this thread; only the list and views wait for the UI
                                            // thread below
                                            String rComamdStr = String.format("%s %s", oldPath, mp4Path);
                                            FFmpegCmd.runCmd(rComamdStr.split(" "));


                                            Log.i("kknn", System.currentTimeMillis() + "");

                                            download.delete();

                                            Tools.runOnUiThreadSafe(EventFragment._this.getActivity(), new Runnable() {

                                                public void run() {


                                                    ImageView downloadView = _parent.findViewById(R.id.download);

                                                    AlertEvent alti = OneDayEventContent.this._EventList.get(position);


                                                    downloadView.setVisibility(View.INVISIBLE);


                                                    EventFragment.this.alertEventList.add(alti);

                                                    File file = new File(mp4Path);


                                                    Tools.CloseWaitingDialog();

                                                    if (!_is_test_data) {
                                                        EventFragment.this.currerntIndex = position;

                                                        alti.download_hadPlayer = true;

                                                        OneDayEventContent.this.notifyDataSetChanged();

                                                        // Stored for isDeleteDownLoadFile, so when this
                                                        // screen resumes after playback it offers to delete
                                                        // the .mp4.
                                                        EventFragment.this.downLoadFile = file;
                                                        EventFragment.this.alertEventList.add(alti);

                                                        OneDayEventContent.this.PlayDownloadFile(file);

                                                    } else {

                                                        // In test mode the converted file is removed and
                                                        // only the row is redrawn.
                                                        file.delete();

                                                        OneDayEventContent.this.notifyDataSetChanged();
                                                    }
                                                }

                                            });

                                            return;

                                        }
                                    } else {
                                        total_download = 0;
                                    }
                                    // A partial or failed download never leaves an .avi behind.
                                    download.delete();
                                    // Ends the pass when more than half arrived (600,000 of
                                    // 1,000,000 bytes), when a channel dropped, or when the dialog
                                    // was closed. Otherwise the page size is divided by four and a
                                    // toast is shown; either way, after this single pass the
                                    // failure message below follows.
                                    if (total_download > 0 && total_download > r_resp.AVI_Size / 2 || !MainActivity._Tunnel.IsAllChannelConnected() || !Tools.IsWaitingDialogVisible()) {
                                        break;
                                    }
                                    pageSize /= 4;
                                    Tools.runOnUiThreadSafe(EventFragment._this.getActivity(), new Runnable() {

                                        public void run() {
                                            Toast.makeText(EventFragment._this.getContext(), "ADJUST network speed and RESTART this downalod.", Toast.LENGTH_SHORT).show();
                                        }

                                    });
                                }

                                Thread.sleep(20);
                                Tools.CloseWaitingDialog();


                                // Reached on every outcome but busy and success. A lost channel
                                // gives a disconnect toast and switches the main activity to tab
                                // 0; otherwise "Video Download Fail" is shown.
                                Tools.runOnUiThreadSafe(EventFragment._this.getActivity(), new Runnable() {

                                    public void run() {
                                        Tools.CloseWaitingDialog();

                                        if (!MainActivity._Tunnel.IsAllChannelConnected()) {

                                            Toast.makeText(EventFragment._this.getContext(), "Device had been disconnected", Toast.LENGTH_LONG).show();
                                            MainActivity._this.SetCurrentTab(0);
                                        } else {

                                            Toast.makeText(EventFragment._this.getContext(), "Video Download Fail", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {
                                }.getClass());
                            }
                        }
                    }).start();
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }

        /**
         * Builds "dump_yyyyMMdd_HHmmss.avi" from the event time plus its stored offset, read in
         * GMT+1. The month is the zero-based Calendar value, so the third month is written as 02.
         * getView, the tap handler and DownloadFile all derive the .mp4 name from this, so a
         * change here stops existing files from being found. A failure gives an empty name.
         */
        public String GetDownloadFileName(AlertEvent _event) {
            String strTextFileName = "";
            try {
                this._LocalCalendar.setTimeInMillis(_event.eventTime.getTimeInMillis(true) + _event.timeOffset);

                return String.format("dump_%04d%02d%02d_%02d%02d%02d.avi", this._LocalCalendar.get(Calendar.YEAR), this._LocalCalendar.get(Calendar.MONTH), this._LocalCalendar.get(Calendar.DAY_OF_MONTH), this._LocalCalendar.get(Calendar.HOUR_OF_DAY), this._LocalCalendar.get(Calendar.MINUTE), this._LocalCalendar.get(Calendar.SECOND));
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());

                return strTextFileName;
            }
        }

        /**
         * Plays a local file by handing it to PlayBack3Activity through its static _PlayBackFile
         * and starting that activity. It returns true once started, and false when the file does
         * not exist or starting fails.
         */
        public boolean PlayDownloadFile(File downloadFile) {
            try {
                if (downloadFile.exists()) {
                    Tools.Log_2.Print(2, "Play Event from File : " + downloadFile.getAbsolutePath());

                    // Replaces the VM policy with one that has no checks enabled, before the file
                    // is handed to the playback activity.
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    Tools.Log_2.Print(2, "Play Event from File : 2");
                    PlayBack3Activity._PlayBackFile = downloadFile;
                    Intent intent = new Intent();
                    intent.setClass(EventFragment.this.getActivity(), PlayBack3Activity.class);
                    EventFragment.this.startActivity(intent);

                    return true;
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            Tools.Log_2.Print(2, "Play Event from File Fail : " + downloadFile.getAbsolutePath());

            return false;
        }

        /**
         * Fills media columns for a video file: title and display name from the file name, path
         * and size from the file, and the given time in all three date columns.
         */
        public ContentValues getVideoContentValues(Context context, File file, long time) {
            ContentValues values = new ContentValues();
            values.put("title", file.getName());
            values.put("_display_name", file.getName());
            values.put("mime_type", "video/3gp");
            values.put("datetaken", time);
            values.put("date_modified", time);
            values.put("date_added", time);
            values.put("_data", file.getAbsolutePath());
            values.put("_size", file.length());
            return values;
        }



        // maps the device time zone index to an offset in milliseconds
        public int getTimeZoneOffset(int index) {
            try {


                // Maps the device index to milliseconds east of UTC: index 0 gives -46,800,000
                // (-13 h), index 11 gives -19,800,000 (-5.5 h), indexes 17 to 19 give 0, and index
                // 22 gives 9,000,000 (2.5 h). Several neighbouring indexes share one value. The
                // result is also stored in _TimeZoneOffset.
                switch (index) {

                    case 0:
                        this._TimeZoneOffset = -46800000;
                        break;

                    case 1:
                        this._TimeZoneOffset = -43200000;
                        break;

                    case 2:
                        this._TimeZoneOffset = -39600000;
                        break;

                    case 3:
                        this._TimeZoneOffset = -36000000;
                        break;

                    case 4:
                        this._TimeZoneOffset = -32400000;
                        break;

                    case 5:
                        this._TimeZoneOffset = -28800000;
                        break;

                    case 6:
                        this._TimeZoneOffset = -28800000;
                        break;

                    case 7:
                        this._TimeZoneOffset = -25200000;
                        break;

                    case 8:
                        this._TimeZoneOffset = -25200000;
                        break;

                    case 9:
                        this._TimeZoneOffset = -21600000;
                        break;

                    case 10:
                        this._TimeZoneOffset = -21600000;
                        break;

                    case 11:
                        this._TimeZoneOffset = -19800000;
                        break;

                    case 12:
                        this._TimeZoneOffset = -18000000;
                        break;

                    case 13:
                        this._TimeZoneOffset = -16200000;
                        break;

                    case 14:
                        this._TimeZoneOffset = -14400000;
                        break;

                    case 15:
                        this._TimeZoneOffset = -10800000;
                        break;

                    case 16:
                        this._TimeZoneOffset = -3600000;
                        break;

                    case 17:
                        this._TimeZoneOffset = 0;
                        break;

                    case 18:
                        this._TimeZoneOffset = 0;
                        break;

                    case 19:
                        this._TimeZoneOffset = 0;
                        break;

                    case 20:
                        this._TimeZoneOffset = 3600000;
                        break;

                    case 21:
                        this._TimeZoneOffset = 7200000;
                        break;

                    case 22:
                        this._TimeZoneOffset = 9000000;
                        break;

                    case 23:
                        this._TimeZoneOffset = 10800000;
                        break;

                    case 24:
                        this._TimeZoneOffset = 14400000;
                        break;

                    case 25:
                        this._TimeZoneOffset = 16200000;
                        break;

                    case 26:
                        this._TimeZoneOffset = 18000000;
                        break;

                    case 27:
                        this._TimeZoneOffset = 19800000;
                        break;

                    case 28:
                        this._TimeZoneOffset = 21600000;
                        break;

                    case 29:
                        this._TimeZoneOffset = 25200000;
                        break;

                    case 30:
                        this._TimeZoneOffset = 25200000;
                        break;

                    case 31:
                        this._TimeZoneOffset = 28800000;
                        break;

                    case 32:
                        this._TimeZoneOffset = 32400000;
                        break;

                    case 33:
                        this._TimeZoneOffset = 36000000;
                        break;

                    case 34:
                        this._TimeZoneOffset = 39600000;
                        break;

                    case 35:
                        this._TimeZoneOffset = 39600000;
                        break;

                    // Any other index, including -1 while the device zone is still unknown, gets
                    // 25,200,000 ms (7 h).
                    default:
                        this._TimeZoneOffset = 25200000;
                        break;

                }
                return this._TimeZoneOffset;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
                return 0;
            }
        }


    }

    public void onDestroyView() {
        try {
            super.onDestroyView();
            Tools.Log_2.Print(2, "EventFragment onDestroyView");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Runs the day query that OnDayClickListener put off while a stream was running: it clears the
     * list, queries the day carried under "time", and then clears MainActivity._isStreaming so
     * later day clicks query at once.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);


                if (msg.what == 1) {

                    OneDayEventContent _evt_adp = (OneDayEventContent) EventFragment.this._EventListView.getAdapter();
                    if (_evt_adp == null) {
                        return;
                    }

                    _evt_adp.Clear();

                    // The array is the day tag {year, zero-based month, day}; without it the list
                    // stays empty but the streaming flag is still cleared.
                    int[] time = msg.getData().getIntArray("time");

                    if (time != null) {

                        _evt_adp.SendCommand(time[0], time[1], time[2], false);
                    }


                    MainActivity._isStreaming = false;

                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }

        }

    };
}
