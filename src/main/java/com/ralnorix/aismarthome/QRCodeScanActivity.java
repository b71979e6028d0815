/*
 * Scans the camera preview for a QR code and hands the decoded text back through the static field.
 * onCreate limits the reader to QR codes and registers for surface events, and onResume opens the
 * camera once the permission is granted, asking for it first if needed. The preview needs both an
 * open camera and a created surface, so OpenCamera and surfaceCreated each call StartPreview and
 * whichever comes second starts it. Each preview frame then goes to onPreviewFrame until one
 * decodes. onPause releases the camera, and the next onResume opens it again.
 */
package com.ralnorix.aismarthome;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.mars.cloud.Tools;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a QR code with the phone camera. The decoded text goes to _QRCodeScanResult and the
 * screen closes; AddDeviceActivity reads the field when it gets control back. A camera that can't
 * be opened, or a refused camera permission, closes the screen with the field left empty.
 */
public class QRCodeScanActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
    /**
     * Text of the last decoded code. Never null; the caller clears it before each scan.
     */
    public static String _QRCodeScanResult = "";

    /**
     * Lets onRequestPermissionsResult ignore answers to any other request.
     */
    private static final int REQUEST_CODE_CAMERA = 1;

    private Camera mCamera = null;
    private Camera.Size mPreviewSize = null;
    private SurfaceHolder mHolder = null;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; StartPreview does nothing while it is
     * false.
     */
    private boolean mSurfaceReady = false;
    /**
     * Set on the first request, so that a later onResume, such as the one after the permission
     * dialog closes, does not ask again.
     */
    private boolean mPermissionAsked = false;
    /**
     * One reader serves every frame: its hints are set once in onCreate and its state is reset
     * after each decode attempt.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_qrcode_scan);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Listing only QR_CODE makes the reader try just the QR decoder on each frame.
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            mReader.setHints(hints);

            mHolder = ((SurfaceView) findViewById(R.id.qrcodePreview)).getHolder();
            // surfaceCreated is called later, once the surface exists; until then no preview can
            // start.
            mHolder.addCallback(this);
        }
        catch (Exception ex)
        {
            // A failure here is only logged and the screen stays open.
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
            // The permission is asked once; the answer comes back in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            {
                OpenCamera();
            }
            else if (!mPermissionAsked)
            {
                mPermissionAsked = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    protected void onPause()
    {
        // After release mCamera is null, so OpenCamera in the next onResume opens the camera
        // again.
        ReleaseCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_CAMERA) return;
        // An empty result array, as from an interrupted request, counts as a refusal and closes
        // the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            OpenCamera();
        }
        else
        {
            finish();
        }
    }

    /**
     * Opens the default (back) camera once; the preview starts as soon as the surface exists too.
     * No camera, or one that can't be opened, closes the screen.
     */
    private void OpenCamera()
    {
        // Both onResume and onRequestPermissionsResult can call this, and the guard keeps a second
        // call from opening the camera twice.
        if (mCamera != null || isFinishing()) return;
        try
        {
            // Camera.open() returns null when the device has no back-facing camera; this case and
            // an exception both end in the check below.
            mCamera = Camera.open();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            mCamera = null;
        }
        if (mCamera == null)
        {
            Tools.Log_2.Print(3, "QRCodeScan : no camera");
            finish();
            return;
        }
        StartPreview();
    }

    private void StartPreview()
    {
        try
        {
            if (mCamera == null || !mSurfaceReady) return;

            Camera.Parameters params = mCamera.getParameters();
            // Continuous focus is set only where the camera lists it; otherwise the camera's
            // default focus mode stays.
            if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(params);
            }
            // Read after setParameters and kept, so onPreviewFrame can size each frame without
            // querying the camera.
            mPreviewSize = mCamera.getParameters().getPreviewSize();

            // The screen is held in portrait, the camera sensor is landscape.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private void ReleaseCamera()
    {
        try
        {
            if (mCamera == null) return;
            // The callback is removed first so that no frame arrives for a camera that is being
            // released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        // Cleared even when release threw, so that a later OpenCamera is not blocked by the guard.
        mCamera = null;
    }

    /**
     * Decodes one NV21 preview frame. A frame without a readable QR code is skipped; the first
     * decoded text is stored, the camera released and the screen closed.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        try
        {
            // Once a code has been decoded the screen is finishing, so frames still queued are
            // ignored.
            if (data == null || isFinishing()) return;

            Camera.Size size = (mPreviewSize != null) ? mPreviewSize : camera.getParameters().getPreviewSize();
            // An NV21 frame begins with its width×height luminance bytes, so 640×480 needs at
            // least 307200 bytes; a shorter buffer is skipped.
            if (data.length < size.width * size.height) return;

            // Only the luminance plane is used, the crop is the whole frame, and the image is not
            // mirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
            Result result;
            try
            {
                result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            }
            catch (NotFoundException notFound)
            {
                // This frame holds no readable code, so the next frame is tried.
                return;
            }
            finally
            {
                // Runs on success and on failure alike, so every frame starts from a clean reader.
                mReader.reset();
            }

            Tools.Log_2.Print(2, "QRCodeScan : " + result.getText());
            // The text is stored before finish so that the caller finds it when it gets control
            // back.
            _QRCodeScanResult = result.getText();
            // Stops further frames right away instead of waiting for onPause.
            ReleaseCamera();
            setResult(RESULT_OK);
            finish();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        mSurfaceReady = true;
        // Starts the preview here if the camera was opened before the surface existed.
        StartPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Without a surface the preview cannot run; the camera stays open until onPause, and the
        // next surfaceCreated restarts the preview.
        mSurfaceReady = false;
        try
        {
            if (mCamera != null) mCamera.stopPreview();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
}
