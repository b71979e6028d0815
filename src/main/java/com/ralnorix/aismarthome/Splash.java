/*
 * Paints a splash image stretched over the whole surface, with a version string in
 * semi-transparent red at the lower left, once the surface gets its size. setVersion and
 * setPostDelayed must both be called before then: the text comes from mVersion, and the delayed
 * task is posted from that same callback and then dropped. The surface is drawn once per size
 * change and not redrawn otherwise.
 */
package com.ralnorix.aismarthome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mars.cloud.Tools;

import java.io.IOException;
import java.io.InputStream;

public class Splash extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Placeholder sizes; surfaceChanged replaces them with the real surface size before drawing.
     */
    private int mScreenWidth = 1;
    private int mScreenHeight = 1;
    private String mVersion;
    private Context mContext;
    /**
     * One-shot task; it is cleared after posting.
     */
    private Runnable mTask = null;
    private int _mDelayMS = 0;

    public Splash(Context context, AttributeSet atts) {
        super(context, atts);
        mContext = context;
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        try {
            mScreenWidth = width;
            mScreenHeight = height;

            TextPaint mPaint = new TextPaint();
            mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mPaint.setTextSize(20.f);
            mPaint.setAntiAlias(true);
            mPaint.setARGB(200, 200, 0, 0);

            // The image is decoded again on every size change.
            Bitmap curBitmap = getTextureFromBitmapResource(mContext, R.drawable.splach_1920x1080);
            // Destination rect covering the whole surface; with a null source rect the full bitmap
            // is stretched to fit.
            Rect rect = new Rect(0, 0, mScreenWidth, mScreenHeight);
            // lockCanvas returns null when the surface is not ready; then nothing is drawn, but
            // the task is still posted.
            Canvas canvas = mSurfaceHolder.lockCanvas(null);
            if(canvas != null) {
                Paint p = new Paint();
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                canvas.drawBitmap(curBitmap, null, rect, p);
                // Baseline sits 30 pixels above the bottom edge at x = 20; a null mVersion throws,
                // the catch swallows it and the task is never posted.
                canvas.drawText(mVersion, 20.f, mScreenHeight - 30, mPaint);
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
            // The Handler binds to the thread running this callback, so the task runs there after
            // _mDelayMS. It is posted once, on the first size change.
            if(mTask != null) new Handler().postDelayed(mTask, _mDelayMS);
            mTask = null;
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    public static Bitmap getTextureFromBitmapResource(Context context, int resourceId) {
        // Opens the resource as a raw stream and decodes it; BitmapFactory returns null when the
        // data cannot be decoded.
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        try {
            return BitmapFactory.decodeStream(inputStream);
        }
        finally {
            // Close failures are ignored so they cannot hide the decoded bitmap.
            try {inputStream.close();} catch(IOException e) {}
        }
    }

    public void setVersion(String version) {
        // Must be set before the surface is sized, since surfaceChanged draws this text.
        mVersion = version;
    }

    /**
     * Must be called before the surface is first sized, or no task is scheduled. The task runs
     * once.
     */
    public void setPostDelayed(Runnable task, int delayMilis) {
        mTask = task;
        _mDelayMS = delayMilis;
    }
}
