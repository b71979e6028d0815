/*
 * Provides a SeekBar that ignores every touch by returning false from onTouchEvent, so users
 * cannot drag it while code can still set its progress.
 */
package com.ralnorix.aismarthome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar {
	public MySeekBar(Context context) {
		super(context);
	}
	public MySeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
