package com.ralnorix.aismarthome.mediaplayer.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells a listener when playback is started or paused, whether by code or by its
 * MediaController.
 */
public class MyVideoView extends VideoView
{
    /**
     * Told after each start() and pause().
     */
    public interface PlayPauseListener
    {
        void onPlay();
        void onPause();
    }

    private PlayPauseListener mListener = null;

    public MyVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Sets the listener, or removes it with null.
     */
    public void setPlayPauseListener(PlayPauseListener listener)
    {
        mListener = listener;
    }

    @Override
    public void start()
    {
        super.start();
        if (mListener != null) mListener.onPlay();
    }

    @Override
    public void pause()
    {
        super.pause();
        if (mListener != null) mListener.onPause();
    }
}
