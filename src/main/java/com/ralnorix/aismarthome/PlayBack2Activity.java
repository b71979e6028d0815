/*
 * Media playback screen built on BaseActivity that ties full-screen display to landscape
 * orientation and makes back return to portrait before it closes anything.
 */
package com.ralnorix.aismarthome;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnorix.aismarthome.mediaplayer.view.activitys.BaseActivity;

import java.io.File;

public class PlayBack2Activity extends BaseActivity {

	public static File _PlayBackFile = null;

	private RelativeLayout playerParent;
	private TextView fileName;
	private ImageButton Deletplayback; // 文件删除

	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The double negation reduces to fullScreen(true) exactly when the requested orientation
		// is landscape, and fullScreen(false) for any other orientation.
		fullScreen(!(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
	}

	@Override
	public void onBackPressed() {
		// leave full screen first instead of closing
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return;
		}
		// Reached only when the requested orientation is not landscape, so this back press closes
		// the screen normally.
		super.onBackPressed();
	}

	@Override
	protected int getRecrouse() {
		// This override hands BaseActivity the layout resource it uses.
		return R.layout.activity_main;
	}

	@Override
	protected void initView() {

	}

}
