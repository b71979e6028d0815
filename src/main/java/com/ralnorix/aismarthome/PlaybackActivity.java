/*
 * Plays back one recorded camera event on a single screen. onCreate links three callback objects
 * to this activity and calls PlayVideo, whose SafeThread asks MainActivity._Client to start
 * playback for the static _CurrentEvent, registers the callbacks and sizes the seek bar from the
 * reported duration. Decoded frames go from VideoCallback through OnVideoFrame to the UI thread,
 * where UpdatePlaybackStatus and RefreshTimeStamp move the clock and seek bar forward; audio
 * passes through AudioCallback and OnAudioFrame, and device commands through CommandCallback and
 * OnCommand, which stops playback at the device's end signal. Static fields (_Channel,
 * _CurrentPTS, _CurrentDuration, _IsPause) and isFilePlaying tell PlayVideo, StopVideo, onStop and
 * ExitThisPage whether a stop request is still owed.
 */
package com.ralnorix.aismarthome;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.AbstractObject.IAudioDataCallback;
import com.mars.cloud.AbstractObject.IVideoDataCallback;
import com.mars.cloud.P2PTunnel.ICommandCallback;
import com.mars.cloud.Tools.Log_2;
import com.mars.cloud.Tools.SafeThread;

import static com.mars.cloud.Tools.CloseWaitingDialog;
import static com.mars.cloud.Tools.ExceptionMsgPrintOut;
import static com.mars.cloud.Tools.GetFunctionName;
import static com.mars.cloud.Tools.ShowWaitingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class PlaybackActivity extends AppCompatActivity
{
	private static final String TAG = "PlaybackActivity";

	//変数
	public static AlertEvent _CurrentEvent = null;
	/**
	 * Holds the title of each event whose playback started. It gets one entry per start, so
	 * replaying an event adds a duplicate. It is also the lock object in PlayVideo.
	 */
	public static ArrayList<String> _PlayedList = new ArrayList<String>();
	/**
	 * Shows each decoded bitmap. For a file playback it shows a fixed drawable instead.
	 */
	private ImageView monitor;
	private FrameLayout monitorLayout;
	/**
	 * Static; flipped only when the device accepts a pause request, and cleared by each new
	 * playback in PlayVideo.
	 */
	private static boolean _IsPause = false;
	private TextView txtEventType, txtStartTime, txtEndTime;
	/**
	 * Playback state code: -2 means nothing is allocated (initial value, failed start, or after
	 * StopVideo), -1 is the file-playback case, and 0 or more is the channel reported by
	 * StartPlayback_NEW. The audio button only reacts when it is 0 or more.
	 */
	private static int _Channel = -2;
	/**
	 * Largest pts accepted so far, treated as milliseconds by RefreshTimeStamp. PlayVideo resets
	 * it to 0 so a new playback can start from the beginning.
	 */
	private static int _CurrentPTS = 0;
	/**
	 * Reported duration in milliseconds. The seek bar uses it in whole seconds, so 65000 gives a
	 * maximum of 65.
	 */
	private static int _CurrentDuration = 0;
	private ImageButton btnPlay,btnAudio,btnDelete;
	private int _VideoWidth = 0, _VideoHeight = 0;

	//Fixed variables
	private final long _nsSmooth = 2 * 1024 * 1024;				//Smooth, 2 mbps
	/**
	 * These rates are compared for exact equality with the value from GetPlaybackCBR in
	 * CheckNetSpeedStatus. For example, the smooth rate is 2 * 1024 * 1024 = 2097152.
	 */
	private final long _nsNormal = 1 * 1024 * 1024;				//Normal, 1mbps
	private final long _nsStable = 512 * 1024;				//Stable, 512kbps
	/**
	 * These strings are stored as btnPlay's tag and read back by CheckPlayButtonStatus and the
	 * play button listener. A null tag counts as stopped.
	 */
	private final String MEDIA_STATE_STOPPED = "stop";				//Play status 0 stop
	private final String MEDIA_STATE_PLAYING = "play";				//Play status 1 playing
	private final String MEDIA_STATE_PAUSED = "pause";				//Play status 2 pause

	//UI styles
	private RadioButton _rbNetSmooth = null;
	private RadioButton _rbNetStable = null;
	private TextView  txtEventTime,txtFrameCount,txtIncompleteFrameCount,txtResolution,txtFrameRate,txtBitRate;


	//Playing parameters
	private long _CurrentNetSpeed = _nsNormal;
	/**
	 * Running byte count of the audio frames received. It is reset at each device playback start.
	 */
	private int _ReceivedAudioDataSize = 0;

	private int mSeekbarCounter = 0;
	private MySeekBar _SeekBar = null;
	private VideoCallback _VideoCallback = null;
	private AudioCallback _AudioCallback = null;
	private CommandCallback _CommandCallback = null;


	private Handler _PrepareEndPlaybackHandler = null;
	/**
	 * 0 means a device playback may be running and still needs StopPlayback. 1 means a file
	 * playback, or a playback that has already been stopped. onStop and ExitThisPage call
	 * StopVideo only when it is 0.
	 */
	private int isFilePlaying = 0;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.playback_portrait);
			// Full screen, and the display is kept on while this activity is showing.
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			//新しい ActionBar
			Toolbar toolbar = findViewById(R.id.playbackToolbar);
			setSupportActionBar(toolbar);
			//アクションバーインスタンス
			ActionBar actionbar = getSupportActionBar();
			//アクションバー設定
			actionbar.setTitle(getString(R.string.dialog_Playback));
			actionbar.setDisplayHomeAsUpEnabled(true);//iconをクリック可にする


			Log_2.Print(2, "Create and PlayVideo");
			_VideoCallback = new VideoCallback();
			_AudioCallback = new AudioCallback();
			_CommandCallback = new CommandCallback();

			// Each callback forwards its events to this activity through _Parent; while _Parent is
			// null, events are dropped. These links must exist before PlayVideo's thread registers
			// the callbacks.
			_VideoCallback._Parent = this;
			_AudioCallback._Parent = this;
			_CommandCallback._Parent = this;

			// ResetLayout must run before PlayVideo because SetView binds btnPlay, and PlayVideo
			// returns at once while btnPlay is null.
			ResetLayout();
			PlayVideo();
		}
		catch (Exception e)
		{
			// Passes an empty anonymous class, whose Class records the enclosing method, together
			// with the exception. The same pattern appears in every catch block of this activity.
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	@Override
	protected void onDestroy()
	{
		try
		{
			super.onDestroy();
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	@Override
	protected void onStart()
	{
		try
		{
			super.onStart();
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	@Override
	protected void onStop()
	{
		try
		{
			super.onStop();
			// Mutes the event's channel when the activity is no longer visible. The channel check
			// skips events with a negative channel.
			if (MainActivity._Client != null && _CurrentEvent != null && _CurrentEvent.channel >= 0)
				MainActivity._Client.SetAudioEnable(_CurrentEvent.channel, false);
			// Leaving the screen ends a live device playback. StopVideo then sets isFilePlaying to
			// 1, so a later ExitThisPage does not send a second stop.
			if (isFilePlaying == 0)
				StopVideo();
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	@Override
	protected void onPause()
	{
		try
		{
			super.onPause();
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	/*
	 * Reset layout
	 * */
	private void ResetLayout()
	{
		try
		{
			// SetView rebinds the views before orientation is decided. Orientation comes from the
			// pixel sizes, not the configuration, so a square display takes the landscape branch.
			SetView();
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			if (metrics.widthPixels < metrics.heightPixels)
			{ //低 < 高
				// In portrait
				SetupViewInPortraitLayout();
			}
			else
			{
				// In landscape
				SetupViewInLandscapeLayout();
			}
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			super.onConfigurationChanged(newConfig);
			// Each configuration change rebinds views and reapplies the layout. The null checks in
			// SetView keep the button listeners from being attached twice.
			ResetLayout();
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@SuppressWarnings("deprecation")
	private void SetView()
	{
		try
		{
			txtEventType= findViewById(R.id.txtEventType);
			txtStartTime = findViewById(R.id.txt_now_time);
			txtEndTime = findViewById(R.id.txt_total_time);

			monitorLayout = findViewById(R.id.monitorLayout);
			monitor = findViewById(R.id.monitor);
			_SeekBar = findViewById(R.id.seekbar);

			// Guarded by null so the listener is attached once, even though SetView runs on every
			// layout reset.
			if (btnPlay == null)
			{
				btnPlay = findViewById(R.id.play_and_pause);
				btnPlay.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// A tag of play or pause goes to PauseVideo, which toggles between the
						// two. A null or stop tag starts a fresh playback.
						if (btnPlay.getTag() != null && !btnPlay.getTag().equals(MEDIA_STATE_STOPPED))
							PauseVideo();
						else
							PlayVideo();
					}
				});
			}

			if (btnAudio == null)
			{
				// On first binding, mutes whatever channel _Channel holds. Because the field is
				// static, it holds -2 on a first launch or a value left by an earlier instance.
				if (MainActivity._Client != null)
					MainActivity._Client.SetAudioEnable(_Channel, false);

				btnAudio = findViewById(R.id.btnAudio);
				btnAudio.setEnabled(true);
				btnAudio.setOnClickListener(new View.OnClickListener()
				{
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v)
					{
						// Only acts when a channel was allocated. It flips the current audio
						// state, then reads it back to pick the speaker icon, so the icon shows
						// what the client reports and not the requested value.
						if (_Channel >= 0 && MainActivity._Client != null)
						{
							boolean state = MainActivity._Client.IsAudioEnable(_CurrentEvent.channel);
							MainActivity._Client.SetAudioEnable(_CurrentEvent.channel, !state);
							btnAudio.setBackgroundResource(MainActivity._Client.IsAudioEnable(_CurrentEvent.channel) ? R.drawable.ic_menu_speaker : R.drawable.ic_menu_speaker_inverse);
							Log_2.Print(2, "btnAudio click : " + MainActivity._Client.IsAudioEnable(_CurrentEvent.channel));
						}
					}
				});
			}


			/*
			 *Delete playback files
			 * */
			if (btnDelete == null)
			{
				btnDelete = findViewById(R.id.btnDeletplayback);
				btnDelete.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(PlaybackActivity.this);
						builder.setTitle(getString(R.string.tips_warning));
						builder.setMessage(getString(R.string.deleteFile_message));
						builder.setPositiveButton(getString(R.string.dlgDeleteSnapshotYes), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// If there is no client or event, the method returns before the
								// waiting dialog is shown, so nothing else happens.
								if (MainActivity._Client == null || _CurrentEvent == null)
									return;

								ShowWaitingDialog(PlaybackActivity.this, "", getString(R.string.loading));

								// Processor does the blocking work: stop, wait, then delete.
								// PostProcessorUI closes the dialog and reports the result held in
								// _Deleted.
								new SafeThread(PlaybackActivity.this, GetFunctionName(new Object()
								{
								}.getClass()))
								{
									// Stays false unless DeletePlayback returns true, and false
									// selects the failure toast.
									private boolean _Deleted = false;

									@Override
									public void Processor()
									{
										// Set to false here. ExitThisPage sets it to true, so
										// EventFragment can tell a delete apart from a plain exit.
										EventFragment._isFromPlayback = false;
										StopVideo();
										try
										{
											// Waits 1.5 s after stopping before the delete request
											// is sent.
											Thread.sleep(1500);
										}
										catch (InterruptedException e)
										{
											e.printStackTrace();
										}
										//Delete playback
										_Deleted = MainActivity._Tunnel.DeletePlayback(_CurrentEvent.channel, _CurrentEvent.eventTime, 1, 10000);
									}


									@Override
									public void PostProcessorUI()
									{
										CloseWaitingDialog();
										// On success the activity finishes and returns to the
										// previous screen. On failure it stays open, with playback
										// already stopped.
										if (_Deleted)
										{
											Toast.makeText(PlaybackActivity.this, getText(R.string.delete_playback_ok), Toast.LENGTH_SHORT).show();
											//刪除後
											//Back to previous layer
											PlaybackActivity.this.finish();
										}
										else
											Toast.makeText(PlaybackActivity.this, getText(R.string.delete_playback_fail), Toast.LENGTH_SHORT).show();
									}
								}.start();
							}

						});

						// No handler work is needed; the dialog closes by itself.
						builder.setNegativeButton(getString(R.string.dlgDeleteSnapshotNo), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								//此處無需做其他事
							}

						});
						//建立
						AlertDialog alertDialog = builder.create();
						//show
						alertDialog.show();
					}
				});
			}
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}



	/*
	 * Set layout in horizontal form
	 * */
	private void SetupViewInLandscapeLayout()
	{
		try
		{
			Log_2.Print(2, "Playback SetupViewInLandscapeLayout");

			LinearLayout titleLayout = findViewById(R.id.titleLayout);
			LinearLayout timeLayout = findViewById(R.id.timeLayout);
			LinearLayout controlLayout = findViewById(R.id.controlLayout);
			// Landscape hides the title, time and control rows, leaving the monitor on its own.
			titleLayout.setVisibility(View.GONE);
			timeLayout.setVisibility(View.GONE);
			controlLayout.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	private void SetupViewInPortraitLayout()
	{
		try
		{
			Log_2.Print(2, "Playback SetupViewInPortraitLayout");

			LinearLayout titleLayout = findViewById(R.id.titleLayout);
			LinearLayout timeLayout = findViewById(R.id.timeLayout);
			LinearLayout controlLayout = findViewById(R.id.controlLayout);
			titleLayout.setVisibility(View.VISIBLE);
			timeLayout.setVisibility(View.VISIBLE);
			controlLayout.setVisibility(View.VISIBLE);

			// Row content is refreshed only when an event is set. The play icon follows the
			// button's tag, and the label shows the event's display channel.
			if (_CurrentEvent != null)
			{
				CheckPlayButtonStatus();
				Calendar tempCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				tempCal.setTimeInMillis(_CurrentEvent.eventTime.getTimeInMillis(true) + _CurrentEvent.timeOffset);
				txtEventType.setText("CH " + _CurrentEvent.channelDisplay);
			}
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	private void CheckNetSpeedStatus()
	{
		try
		{
			//Get bit rate
			long nsCurrent = MainActivity._Tunnel.GetPlaybackCBR(3000);
			// A result of zero or less leaves both radio buttons as they were.
			if (nsCurrent <= 0)
				return;

			// Both are cleared, then at most one is checked. The normal rate, or any other value,
			// leaves both unchecked.
			_rbNetSmooth.setChecked(false);
			_rbNetStable.setChecked(false);
			_CurrentNetSpeed = nsCurrent;

			if (_CurrentNetSpeed == _nsStable)
				_rbNetStable.setChecked(true);

			if (_CurrentNetSpeed == _nsSmooth)
				_rbNetSmooth.setChecked(true);
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	private void CheckPlayButtonStatus()
	{
		try
		{
			if (btnPlay != null)
			{
				// A null tag becomes stop, so the equals call below always has an object to work
				// on.
				if (btnPlay.getTag() == null)
					btnPlay.setTag(MEDIA_STATE_STOPPED);

				// Only the playing state shows the pause icon; paused and stopped both show the
				// play icon.
				if (btnPlay.getTag().equals(MEDIA_STATE_PLAYING))
				{
					btnPlay.setBackgroundResource(R.drawable.ic_menu_pause_inverse);
				}
				else
				{
					btnPlay.setBackgroundResource(R.drawable.play);
				}
				btnPlay.setEnabled(true);
			}
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	private void SetPlayButtonStatus(final String status)
	{
		try
		{
			// Posts to the UI thread because callers include worker threads, such as StopVideo
			// running inside the delete thread. The button may therefore change state a little
			// after this method returns.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						if (btnPlay != null)
						{
							btnPlay.setTag(status);
							CheckPlayButtonStatus();
						}
					}
					catch (Exception e)
					{
						ExceptionMsgPrintOut(e, new Object()
						{
						}.getClass());
					}
				}
			});
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	private void PlayVideo()
	{
		// The lock covers only the checks and the launch of the worker thread. The thread's
		// Processor runs after the lock is released, so two quick calls can still both start
		// playback requests.
		synchronized (_PlayedList)
		{
			try
			{
				if (btnPlay == null || _CurrentEvent == null)
					return;

				Log_2.Print(2, "Try to playback : " + _CurrentEvent.channel);
				// The dialog is closed by PostProcessorUI, or earlier by UpdatePlaybackStatus when
				// a frame arrives with pts of 0 or less.
				ShowWaitingDialog(this, "", getString(R.string.loading));
				new SafeThread(PlaybackActivity.this, GetFunctionName(new Object()
				{
				}.getClass()))
				{
					@Override
					public void Processor()
					{
						// Reset first so an early return or a null report leaves -2, which
						// PostProcessorUI reports as a timeout. A new playback is not paused.
						_Channel = -2;
						_CurrentPTS = 0;
						_IsPause = false;
						if (MainActivity._Client == null || _CurrentEvent == null)
							return;


						// The buffer is set to 512 KiB before starting. ResetRenderSize raises it
						// to 2 MiB once video is probed, and StopVideo sets it back.
						MainActivity._Tunnel.SetBufferSize(512 * 1024);
						Log_2.Print(0, "Try to playback  ch : " + _CurrentEvent.channel + "; eventTime : " + _CurrentEvent.eventTime.getTimeInMillis(true));
						//Start play back
						JSONObject report = MainActivity._Client.StartPlayback_NEW(_CurrentEvent.channel, _CurrentEvent.eventTime, 1, 5000);
						// A missing "channel" key reads as 0 and takes the device branch. A
						// channel of -1 registers no callbacks and sets isFilePlaying to 1, so
						// leaving the screen sends no stop.
						if (report != null && report.optInt("channel", 0) == -1)
						{
							isFilePlaying = 1;
							_CurrentPTS = 0;
							_CurrentDuration = report.optInt("duration", 0);
							_Channel = report.optInt("channel", 0); // Channel == -1
						}
						else if (report != null)
						{

							//Start callbacks
							MainActivity._Client.AddVideoCallback(_VideoCallback);
							// Callbacks are registered only for a device playback. StopVideo
							// removes them, and RefreshTimeStamp removes them once the end is
							// reached.
							MainActivity._Client.AddAudioCallback(_AudioCallback);
							MainActivity._Tunnel.SetGetCommandCallback(_CommandCallback);
							MainActivity._Tunnel.StartAllCommandCallback();

							//setup tunnel
							MainActivity._Tunnel.SetAVInOneStream(false);
							MainActivity._Tunnel.SetVideoForceDecode(false);
							MainActivity._Tunnel.SetAVSync(false, 8000, true);


							_ReceivedAudioDataSize = 0;
							isFilePlaying = 0;
							_CurrentPTS = 0;
							_CurrentDuration = report.optInt("duration", 0);
							_Channel = report.optInt("channel", 0);
							// Marks the event as played and asks EventFragment to redraw its list
							// with that mark.
							_PlayedList.add(_CurrentEvent.title);
							_CurrentEvent.hadPlayed = true;
							EventFragment.Refresh();

							// Every device playback starts muted; the audio button turns sound on.
							MainActivity._Client.SetAudioEnable(_CurrentEvent.channel, false);

							Log_2.Print(2, "Allocate PlayVideo channel : " + _Channel);

							if (_SeekBar != null)
							{
								_SeekBar.setProgress(0);
								// The maximum is set in seconds while the tag keeps milliseconds.
								// For example, a duration of 65000 gives max 65 and tag 65000.
								_SeekBar.setMax(_CurrentDuration / 1000);
								_SeekBar.setTag(_CurrentDuration);
							}
						}
					}


					@Override
					public void PostProcessorUI()
					{
						CloseWaitingDialog();
						// The branch follows the _Channel value left by Processor: -1 shows the
						// fixed image, -2 (no client, no report, or an early return) shows the
						// timeout toast, and any other value updates the audio icon, the end time
						// and the play state.
						if (_Channel == -1)
						{
							isFilePlaying = 1;
							if (monitor != null)
							{
								monitor.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.playback_msg320));
							}
						}
						else if (_Channel == -2)
						{
							Toast.makeText(PlaybackActivity.this, getString(R.string.tips_play_record_timeout), Toast.LENGTH_LONG).show();
						}
						else
						{
							if (btnAudio != null)
								btnAudio.setBackgroundResource(MainActivity._Client.IsAudioEnable(_CurrentEvent.channel) ? R.drawable.ic_menu_speaker : R.drawable.ic_menu_speaker_inverse);

							// For example, 65000 ms is shown as "01:05".
							txtEndTime.setText(TimeDuration(_CurrentDuration));
							SetPlayButtonStatus(MEDIA_STATE_PLAYING);
						}
					}
				}.start();


			}
			catch (Exception e)
			{
				ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
		}
	}



	private void PauseVideo()
	{
		try
		{
			if (btnPlay == null || MainActivity._Client == null || _CurrentEvent == null)
				return;

			// The same PausePlayback request is sent to pause and to resume. The local flag
			// decides which state the button shows, so it is flipped only when the device accepts
			// the request.
			if (MainActivity._Client.PausePlayback(_CurrentEvent.channel, _CurrentEvent.eventTime, 1, 3000))
			{
				///Change play status
				_IsPause = (_IsPause ? false : true);
				SetPlayButtonStatus(_IsPause ? MEDIA_STATE_PAUSED : MEDIA_STATE_PLAYING);
			}
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	private void StopVideo()
	{
		try
		{

			// Callbacks are detached first, and always, so no further frames reach this activity
			// even when the checks below return early.
			if (MainActivity._Client != null)
			{
				MainActivity._Client.RemoveVideoCallback(_VideoCallback);
				MainActivity._Client.RemoveAudioCallback(_AudioCallback);
			}
			if (MainActivity._Tunnel != null)
			{
				MainActivity._Tunnel.SetGetCommandCallback(null);
				MainActivity._Tunnel.StopAllCommandCallback();
			}

			// Nothing is allocated at -2, so only the callback removal above takes effect.
			if (MainActivity._Client == null || _CurrentEvent == null || _Channel < -1)
				return;

			Log_2.Print(2, "Try to Stop Playback");
			// The stop request is sent only for a device playback. When isFilePlaying is 1, the
			// method only resets the state below.
			if (isFilePlaying == 0)
			{
				if (MainActivity._Client.StopPlayback(_CurrentEvent.channel, _CurrentEvent.eventTime, 1, 3000))
				{
					//Change status
					SetPlayButtonStatus(MEDIA_STATE_STOPPED);
					Log_2.Print(2, "Stop Playback SUCCESS");
				}

				// Reached with _Channel at -1 while isFilePlaying is still 0. The stream is
				// stopped and the calling thread then sleeps 6 seconds.
				if (_Channel == -1)
				{ //File playback
					MainActivity._Client.StopStream(_CurrentEvent.channel, false);
					Thread.sleep(6000);
				}

				_PrepareEndPlaybackHandler = null;
				MainActivity._Tunnel.SetBufferSize(512 * 1024);
			}
			// After any stop that gets this far, the audio button ignores clicks, and onStop and
			// ExitThisPage skip StopVideo.
			_Channel = -2;
			isFilePlaying = 1;
			Log_2.Print(2, "Stop Playback End");
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	/*
	 * Change video
	 * */
	private void OnVideoChange(final int channel, final String codec, final int width, final int height)
	{
		try
		{
			// Only raises the tunnel buffer; the new width and height are just logged.
			ResetRenderSize();
			Log_2.Print(2, "Video stream changing : " + width + "x" + height);
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	private void OnAudioChange(final String codec, final int sampleRate, final int channels, final int bits, final int framesize)
	{
		try
		{
			if (MainActivity._Client == null)
				return;

			// Re-applies the current audio state to the event channel after the format changes, so
			// mute or unmute carries over to the new stream.
			boolean enable = MainActivity._Client.IsAudioEnable(_CurrentEvent.channel);
			MainActivity._Client.SetAudioEnable(_CurrentEvent.channel, enable);
			Log_2.Print(2, "Audio stream changing : " + sampleRate + "/" + channels + "/" + bits);
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	//Reset scale
	public static void ResetRenderSize()
	{
		try
		{
			// Static, so it reads only the shared tunnel: it sets the buffer to 2 * 1024 * 1024
			// bytes.
			MainActivity._Tunnel.SetBufferSize(2 * 1024 * 1024);
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	/***********************************************************************
	 *
	 * Communication across threads
	 *
	 **********************************************************************/

	private void OnVideoFrame(final int channel, final Bitmap bitmap, final long pts)
	{
		// Called on the callback thread. The bitmap and pts are handed to the UI thread, which
		// shows the image and moves the clock. pts is cast to int milliseconds.
		try
		{
			//The value of the control click be modified here,
			// only the thread will interface process
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						if (monitor != null)
							monitor.setImageBitmap(bitmap);
						UpdatePlaybackStatus((int) pts);
					}
					catch (Exception e)
					{
						ExceptionMsgPrintOut(e, new Object()
						{
						}.getClass());
					}
				}
			});
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	private void OnAudioFrame(final int channel, byte[] rawAudioData, long pts)
	{
		try
		{
			// Counts the frame's full array length, not the size passed to the audio callback.
			_ReceivedAudioDataSize += rawAudioData.length;

			//Audio muted: wait for the play time of the data
			if (MainActivity._Client != null && _CurrentEvent != null && !MainActivity._Client.IsAudioEnable(_CurrentEvent.channel))
			{
				// While muted, the callback thread waits as long as the data would take to play at
				// 16000 bytes per second. For example, 3200 bytes gives 3200 * 1000 / 16000 = 200
				// ms. Because of integer division, fewer than 16 bytes gives 0 and no wait.
				int duration = rawAudioData.length * 1000 / 16000;
				long nsBefore = System.currentTimeMillis();
				while (true)
				{
					long nsCurrent = System.currentTimeMillis();
					if (nsCurrent - nsBefore >= duration)
						break;

					// Polls the clock every millisecond until the computed time has passed.
					Thread.sleep(1);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	private void OnCommand(final int _cmd, final int _ch, final byte[] _payload)
	{
		try
		{
			Log_2.Print(2, "PlaybackActivity -> OnCommand : " + _cmd + " / " + _ch);
			// The command is logged on the callback thread. Handling is moved to the UI thread
			// only when a tunnel exists.
			if (MainActivity._Tunnel == null)
				return;

			//The value of the control click be modified here, only the thread will interface process
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						//IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP
						if (_cmd == 795)
						{
							// Only command 795 is acted on, and only its first payload byte is
							// read. An empty payload throws, and the catch below takes it.
							Log_2.Print(0, "PlaybackActivity -> Receive IOCommand : IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP -> ch : " + _ch + ", _payload[0] : " + _payload[0]);
							//The device automatically stop playback
							if (_payload[0] == 7)
							{
								// Resets the clock and seek bar to zero, then stops. This detaches
								// the callbacks and, for a device playback, sends the stop request
								// from the UI thread.
								Log_2.Print(2, "UpdatePlaybackStatus to the END");

								Toast.makeText(PlaybackActivity.this, getString(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();
								//On command mechanism
								RefreshTimeStamp(0);
								StopVideo();
							}
						}
					}
					catch (Exception e)
					{
						ExceptionMsgPrintOut(e, new Object()
						{
						}.getClass());
					}
				}
			});
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}


	/*
	 * Time Stamp
	 * */

	private void RefreshTimeStamp(int progressValue)
	{
		try
		{
			// Looks up the seek bar again if it is not bound yet. The seek bar works in seconds,
			// the labels in milliseconds: progress 12500 with duration 65000 gives position 12 and
			// labels "00:12" / "01:05".
			if (_SeekBar == null)
				_SeekBar = findViewById(R.id.seekbar);
			if (_SeekBar != null)
				_SeekBar.setProgress(progressValue / 1000);

			if (_SeekBar != null)
				_SeekBar.setMax(_CurrentDuration / 1000);
			if (txtStartTime != null)
				txtStartTime.setText(TimeDuration(progressValue));
			if (txtEndTime != null)
				txtEndTime.setText(TimeDuration(_CurrentDuration));
			Log.i("progressValue", progressValue + "/" + _CurrentDuration + "/" + _SeekBar.getProgress());
			//At or near the end of playback
			if (progressValue >= _CurrentDuration || _CurrentDuration - progressValue < 300)
			{
				// Counts as the end when progress reaches the duration or is within 300 ms of it;
				// 64800 of 65000 leaves 200 and ends. With a duration of 0, every call counts. The
				// clock is pinned to the full length, and frames stop because the callbacks are
				// removed.
				if (MainActivity._Client != null)
				{
					txtStartTime.setText(TimeDuration(_CurrentDuration));
					if (_SeekBar != null)
						_SeekBar.setProgress(_CurrentDuration / 1000);
					MainActivity._Client.RemoveVideoCallback(_VideoCallback);
					MainActivity._Client.RemoveAudioCallback(_AudioCallback);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	private void UpdatePlaybackStatus(final int pts)
	{
		try
		{
			// Without an event, frames do not move the clock.
			if (_CurrentEvent == null)
				return;

			//In prepare state
			if (pts <= 0)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							// A pts of 0 or less closes the waiting dialog, then processing goes
							// on with the comparison below.
							CloseWaitingDialog();
						}
						catch (Exception e)
						{
							ExceptionMsgPrintOut(e, new Object()
							{
							}.getClass());
						}
					}
				});

			}

			Log.i("data/pts", pts + "/" + _CurrentPTS);

			// The clock only moves forward, and equal values are accepted. A lower pts is ignored
			// so the display never jumps back; the reset in PlayVideo lets a new playback start
			// from 0.
			if (pts >= _CurrentPTS)
			{
				_CurrentPTS = pts;
				RefreshTimeStamp(_CurrentPTS);
			}
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			// Back uses the same exit path as the toolbar home button.
			ExitThisPage();
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	//Back to before layer
	private void ExitThisPage()
	{
		try
		{
			// Set to true so EventFragment can tell it came back from playback. A device playback
			// is stopped before the activity finishes.
			EventFragment._isFromPlayback = true;
			if (isFilePlaying == 0)
				StopVideo();
			finish();
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
	}

	private String TimeDuration(long msTime)
	{
		// Formats milliseconds as minutes and seconds in UTC, so no zone offset is added. Hours
		// wrap: 3725000 ms shows as "02:05".
		SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return (sdf.format(new Date(msTime)));
	}

	/*
	 * videoCallback
	 * */

	private class VideoCallback extends IVideoDataCallback
	{
		/**
		 * Set by onCreate. While it is null, probe and decoded frames are dropped.
		 */
		private PlaybackActivity _Parent = null;
		private File _DumpFile = null;
		private FileOutputStream _DumpStream = null;

		/***********************************************************************
		 *
		 * P2P Events
		 *
		 **********************************************************************/

		@Override
		protected void OnProbeVideo(int channel, String codec, int width, int height)
		{
			try
			{
				// A probe only forwards the stream's codec and size to OnVideoChange.
				if (_Parent != null)
				{
					_Parent.OnVideoChange(channel, codec, width, height);
				}
			}
			catch (Exception e)
			{
				ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
		}

		@Override
		protected boolean OnRawData(int channel, int type, final Object frame, int size, long pts)
		{
			try
			{
				// Each raw frame is written and flushed only while a dump stream is open. The
				// method always returns false.
				if (_DumpStream != null)
				{
					byte[] buffer = (byte[]) frame;
					_DumpStream.write(buffer);
					_DumpStream.flush();
				}
			}
			catch (Exception e)
			{
				ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}

			return false;
		}

		@Override
		protected boolean OnDecodedData(final int channel, final int colorspace, Object frame, int size, final long pts)
		{
			try
			{
				// Only frames with colorspace 113 are cast to Bitmap and forwarded; other
				// colorspaces are dropped. The method always returns true.
				if (_Parent != null && colorspace == 113)
				{
					_Parent.OnVideoFrame(channel, (Bitmap) frame, pts);
				}
			}
			catch (Exception e)
			{
				ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}

			return true;
		}
	}

	/*
	 * audioCallback
	 * */
	private class AudioCallback extends IAudioDataCallback
	{
		private PlaybackActivity _Parent = null;
		private FileOutputStream _Record = null;
		/**
		 * Format values used for the WAV header. OnProbeAudio replaces them. _TotalSize counts the
		 * bytes written to _Record and is reset on each probe.
		 */
		private int _Smaple = 22050;
		private int _Channel = 1;
		private int _Bits = 16;
		private int _TotalSize = 0;

		/***********************************************************************
		 *
		 * Inside the object method
		 *
		 **********************************************************************/
		private void writeInt(FileOutputStream out, int value)
		{
			// Writes four bytes low first, because FileOutputStream.write(int) keeps only the low
			// 8 bits. For example, 16 becomes 10 00 00 00.
			int content = value;
			try
			{
				out.write(content >> 0);
				out.write(content >> 8);
				out.write(content >> 16);
				out.write(content >> 24);
			}
			catch (Exception e)
			{
				ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
		}

		private void writeShort(FileOutputStream out, short value)
		{
			// The short is widened with its sign, but only the two low bytes are written, low
			// first: 1 becomes 01 00.
			int content = value;
			try
			{
				out.write(content >> 0);
				out.write(content >> 8);
			}
			catch (Exception e)
			{
				ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
		}

		private void writeString(FileOutputStream out, String value)
		{
			try
			{
				// Writes the low byte of each char, which is enough for the four-letter ASCII tags
				// of the header.
				for (int i = 0; i < value.length(); i++)
				{
					out.write(value.charAt(i));
				}
			}
			catch (Exception e)
			{
				ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
		}

		private void writeWAVHeader(int smaple, int channel, int bits, int totalSize)
		{
			try
			{
				// Without an open record stream, no header is written.
				if (_Record == null)
					return;

				// Saves the write position, rewrites the header at offset 0, then restores the
				// position so audio appending goes on where it stopped. The header ends with the
				// "data" tag after 40 bytes.
				FileChannel mc = _Record.getChannel();
				long current = mc.position();
				mc.position(0);
				writeString(_Record, "RIFF");
				writeInt(_Record, totalSize);
				writeString(_Record, "WAVE");
				writeString(_Record, "fmt ");
				writeInt(_Record, 16);
				writeShort(_Record, (short) 1);
				writeShort(_Record, (short) channel);
				writeInt(_Record, smaple);
				// Byte rate and block align come from the format: 22050 Hz, 1 channel and 16 bits
				// give 44100 bytes per second and 2 bytes per frame.
				writeInt(_Record, smaple * channel * bits / 8);
				writeShort(_Record, (short) (channel * bits / 8));
				writeShort(_Record, (short) bits);
				writeString(_Record, "data");
				mc.position(current);
				_Record.flush();
			}
			catch (Exception e)
			{
				ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
		}


		/***********************************************************************
		 *
		 * P2P Events
		 *
		 **********************************************************************/

		@Override
		protected void OnProbeAudio(int channel, String codec, int smaple, int channels, int bits, int framesize)
		{
			try
			{
				// Stores the new format and restarts the byte count before telling the activity
				// about the change.
				_Smaple = smaple;
				_Channel = channels;
				_Bits = bits;
				_TotalSize = 0;

				if (_Parent != null)
					_Parent.OnAudioChange(codec, smaple, channels, bits, framesize);
			}
			catch (Exception e)
			{
				ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}
		}


		@Override
		protected boolean OnRawData(int channel, int type, final Object frame, int size, long pts)
		{
			try
			{
				// Records only `size` bytes of the frame. It then forwards the whole array to
				// OnAudioFrame, which may wait there while audio is muted. The method always
				// returns true.
				if (_Record != null)
				{
					_TotalSize += size;
					byte[] buffer = (byte[]) frame;
					_Record.write(buffer, 0, size);
				}

				if (_Parent != null)
				{
					_Parent.OnAudioFrame(channel, (byte[]) frame, pts);
				}
			}
			catch (Exception e)
			{
				ExceptionMsgPrintOut(e, new Object()
				{
				}.getClass());
			}

			return true;
		}
	}


	/*
	 * 初始化指令事件
	 * */
	private class CommandCallback extends ICommandCallback
	{

		private PlaybackActivity _Parent = null;

		/***********************************************************************
		 *
		 * P2P Events
		 *
		 **********************************************************************/

		@Override
		public void OnData(final int _cmd, int _ch, final byte[] _payload)
		{
			// Every command is forwarded; OnCommand decides which ones matter.
			if (_Parent != null)
				_Parent.OnCommand(_cmd, _ch, _payload);
		}
	}

	//Back to before layer
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			// Home exits like Back. Every item still goes to the superclass, and its result is
			// returned.
			if (item.getItemId() == android.R.id.home)
			{
				ExitThisPage();
			}
		}
		catch (Exception e)
		{
			ExceptionMsgPrintOut(e, new Object()
			{
			}.getClass());
		}
		return super.onOptionsItemSelected(item);
	}

	private View.OnClickListener OnNetQualityClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

		}
	};
}
