package com.ralnorix.aismarthome.mediaplayer.view.activitys;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the player screens: onCreate inflates the layout the subclass supplies, then lets it
 * set up its views.
 */
public abstract class BaseActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(getRecrouse());
        initView();
    }

    /**
     * The layout resource of this screen.
     */
    protected abstract int getRecrouse();

    /**
     * Looks up and sets up the views, right after the layout is inflated.
     */
    protected abstract void initView();

    /**
     * Hides the status bar (true) or shows it again (false).
     */
    protected void fullScreen(boolean enable)
    {
        if (enable)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }
}
