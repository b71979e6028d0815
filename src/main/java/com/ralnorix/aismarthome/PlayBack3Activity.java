/*
 * Plays the file held in the static _PlayBackFile in a MyVideoView with a MediaController, using
 * the file name as the toolbar title. The caller must set _PlayBackFile before launch; when it is
 * null, onCreate stops after binding views and no playback or command setup happens. The menu
 * toggles mute on the music stream, and onStop unmutes if this screen was the one that muted it.
 * Landscape hides the toolbar and the file controls. Back and up both set
 * EventFragment._isFromPlayback before finishing, and init fills an edit box with an ffmpeg
 * command built from the same path.
 */
package com.ralnorix.aismarthome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;
import com.ralnorix.aismarthome.mediaplayer.view.widgets.MyVideoView;

import java.io.File;

public class PlayBack3Activity extends AppCompatActivity {

	/**
	 * Static and shared with whichever screen launches this one; onCreate reads it once.
	 */
	public static  File _PlayBackFile = null;

	public static boolean isDelete = true;
	private ImageButton Deletplayback; // 文件删除
	private TextView fileName;
	private LinearLayout ll;
	private ImageView switchVoice;
	private Toolbar toolbar;
	private AudioManager mAudioManager;

	private ProgressDialog mProgressDialog;
	private TextView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_back3);
		toolbar = findViewById(R.id.Toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar=getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        player = findViewById(R.id.videoView);
        fileName = findViewById(R.id.fileName);
		ll = findViewById(R.id.ll);
		switchVoice = findViewById(R.id.voice);
		Deletplayback = findViewById(R.id.Deletplayback);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if(_PlayBackFile==null) {return;}
        try{
			path = _PlayBackFile.getAbsolutePath();
			// getAbsolutePath always contains '/', so the title keeps the last separator, e.g.
			// "/sdcard/rec/a.avi" gives "/a.avi". The next step drops that leading slash to show
			// "a.avi".
			String title=path.substring(path.lastIndexOf("/"));//去除路径，获得文件
			// The name moves to the toolbar, so the separate text view is hidden; a later switch
			// to portrait makes it visible again.
			fileName.setVisibility(View.GONE);
			actionBar.setTitle(title.substring(1,title.length()));
			// 构造MediaController实例
			controller = new MediaController(this);
			// 设置videoView关联的MediaController
			player.requestFocus();
			player.setMediaController(controller);// 设置播放控制条
			// 视频路径所在位置
			player.setVideoPath(path);
			player.start();// 播放视频
			player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {

					if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
						// MediaController.show takes milliseconds, so once the first video frame
						// renders the control bar stays up for 1,200,000 ms, which is twenty
						// minutes.
						controller.show(1200000);
						controller.setFocusableInTouchMode(true);
						controller.requestFocus();
					}
					// Returning true reports every info event as handled, not only the
					// render-start one.
					return true;
				}
			});
			// 播放完毕时回调函数
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
				}
			});
			player.setPlayPauseListener(new MyVideoView.PlayPauseListener() {

				@Override
				public void onPlay() {
					// Starting playback re-shows the control bar with the same twenty-minute
					// timeout.
					controller.show(1200000);
				}

				@Override
				public void onPause() {
					controller.setVisibility(View.VISIBLE);
				}
			});

			init();
		}catch (Exception ex){
			Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A mute set from the menu is undone when the screen stops, so it does not outlast
		// playback.
		if (isSilent) {
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
		}
	}

	private MediaController controller;
    private MyVideoView player;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_play_back, menu);
		// Kept so getVoiceStatus can change the icon of item 0; until the menu exists, that icon
		// update is skipped but the mute still toggles.
		this._MainMenu=menu;
		return super.onCreateOptionsMenu(menu);
	}

	private Menu _MainMenu;
	/**
	 * True only while this screen has muted the stream, so onStop knows it has a mute to undo.
	 */
	private boolean isSilent=false;

	// 调节音量
	public void getVoiceStatus() {
		// The toggle follows the stream's actual mute state, not isSilent. A mute set elsewhere is
		// therefore lifted by the first tap, and isSilent becomes false.
		if (mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {

			if(this._MainMenu!=null) {
				this._MainMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_menu_speaker));
			}
			// 设置成不静音
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
			isSilent=false;
		} else {
			if(this._MainMenu!=null) {
				this._MainMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_menu_speaker_inverse));
			}
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            isSilent=true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try{
			// Landscape centers the content row and hides the file name, the delete button and the
			// toolbar. Portrait restores those three views but leaves the gravity centered.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ll.setGravity(Gravity.CENTER);
				// view is never assigned; skipping it lets the lines below hide the rest.
				if (view != null) view.setVisibility(View.GONE);
				fileName.setVisibility(View.GONE);
				Deletplayback.setVisibility(View.GONE);
				toolbar.setVisibility(View.GONE);
			} else {
				fileName.setVisibility(View.VISIBLE);
				Deletplayback.setVisibility(View.VISIBLE);
				toolbar.setVisibility(View.VISIBLE);
			}
		}catch (Exception ex){
			Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// The flag is set before finishing, and super is not called, so back always closes the
		// screen.
		EventFragment._isFromPlayback = true;
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try{
            int menuId = item.getItemId();
            switch (menuId) {
                case R.id.menu_voice:
                    getVoiceStatus();
                    break;
                case android.R.id.home:
                    finish();
                    // Up sets the same flag as back, but here it is set after finish is requested.
                    EventFragment._isFromPlayback = true;
                    break;
            }
        }catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
        }
		return super.onOptionsItemSelected(item);
	}

    private EditText editText;
    private Button button;

    private void init() {
        editText = findViewById(R.id.editText);
        // Drops the last four characters, which strips an extension such as ".avi". For example,
        // "/x/a.avi" becomes "/x/a" and the output path becomes "/x/a.mp4".
        String basePath=path.substring(0,path.length()-4);
        // The edit box holds the full command line with the source as input and the derived path
        // as output. The button below hands off to runFFmpegRxJava.
        editText.setText("ffmpeg -y -i " + path + " -vf boxblur=1:1 -preset superfast " + basePath+ ".mp4");
        button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runFFmpegRxJava();
            }
        });
    }

    private long startTime;
    private long endTime;
    private String path;

    private void openProgressDialog() {
        // The start time comes from System.nanoTime, taken just before the dialog opens.
        startTime = System.nanoTime();
        mProgressDialog = Utils.openProgressDialog(this);// 打开进度对话框
    }

 	private void runFFmpegRxJava() {
	}

}
