/*
 * Stand-in for com.mars.partial.RenderTools of the outside P2P library (not served by any
 * registry): a pinch-zoom touch listener for the live video render (an ImageView). The app hands
 * it the current render (SetRender) and the video size (SetImageSize); touches delivered to
 * onTouch zoom the render's image with a Matrix around the pinch centre (1x to 4x).
 */
package com.mars.partial;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class RenderTools
{
    public static class DefaultRenderViewTouchListener implements View.OnTouchListener
    {
        private static final float MAX_SCALE = 4f;

        private ImageView _Render = null;
        private ImageView.ScaleType _RenderScaleType = null;
        private int _ImageWidth = 0;
        private int _ImageHeight = 0;
        private float _Scale = 1f;
        private float _StartScale = 1f;
        private float _StartDistance = 0f;
        private float _FocusX = 0f;
        private float _FocusY = 0f;

        /** The render to zoom; null stops zooming. The previous render gets its own scaling back. */
        public void SetRender(ImageView render)
        {
            if(render == _Render)
                return;
            ResetZoom();
            _Render = render;
            _StartDistance = 0f;
        }

        /** Size of the video frames drawn into the render. */
        public void SetImageSize(int width, int height)
        {
            _ImageWidth = width;
            _ImageHeight = height;
            if(_Scale > 1f)
                ApplyZoom();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if(_Render == null)
                return false;
            switch(event.getActionMasked())
            {
                case MotionEvent.ACTION_POINTER_DOWN:
                    if(event.getPointerCount() == 2)
                    {
                        _StartDistance = Distance(event);
                        _StartScale = _Scale;
                        _FocusX = (event.getX(0) + event.getX(1)) / 2f;
                        _FocusY = (event.getY(0) + event.getY(1)) / 2f;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if(event.getPointerCount() >= 2 && _StartDistance > 10f)
                    {
                        _Scale = Math.max(1f, Math.min(MAX_SCALE, _StartScale * Distance(event) / _StartDistance));
                        if(_Scale > 1f)
                            ApplyZoom();
                        else
                            ResetZoom();
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    _StartDistance = 0f;
                    return true;
                default:
                    return false;
            }
        }

        private static float Distance(MotionEvent event)
        {
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            return (float)Math.sqrt(dx * dx + dy * dy);
        }

        /** Image fitted into the render (centred, aspect kept), then scaled by _Scale around the pinch centre. */
        private void ApplyZoom()
        {
            int vw = _Render.getWidth();
            int vh = _Render.getHeight();
            if(_ImageWidth <= 0 || _ImageHeight <= 0 || vw <= 0 || vh <= 0)
                return;
            float fit = Math.min((float)vw / _ImageWidth, (float)vh / _ImageHeight);
            Matrix m = new Matrix();
            m.setScale(fit, fit);
            m.postTranslate((vw - _ImageWidth * fit) / 2f, (vh - _ImageHeight * fit) / 2f);
            m.postScale(_Scale, _Scale, _FocusX, _FocusY);
            if(_RenderScaleType == null)
                _RenderScaleType = _Render.getScaleType();
            _Render.setScaleType(ImageView.ScaleType.MATRIX);
            _Render.setImageMatrix(m);
        }

        private void ResetZoom()
        {
            _Scale = 1f;
            if(_Render != null && _RenderScaleType != null)
                _Render.setScaleType(_RenderScaleType);
            _RenderScaleType = null;
        }
    }
}
