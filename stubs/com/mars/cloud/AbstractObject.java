/*
 * Stand-in for com.mars.cloud.AbstractObject of the outside P2P library (not served by any
 * registry): base of the library's stream objects. The app uses only its nested callback
 * classes, which it extends; MetaClient.Client and P2PTunnel call their protected hooks.
 */
package com.mars.cloud;

import org.json.JSONObject;

public abstract class AbstractObject
{
    /** Receiver of one client's video (MetaClient.Client.AddVideoCallback). Called off the UI thread. */
    public static abstract class IVideoDataCallback
    {
        /** Stream (re)probe of channel ch: codec name, frame width and height. */
        protected void OnProbeVideo(int ch, String codec, int width, int height) {}

        /** Encoded frame (data is a byte[] of size bytes). */
        protected boolean OnRawData(int ch, int flag, Object data, int size, long pts)
        {
            return false;
        }

        /** Demuxed frame; complete is true on the last part of a frame. */
        protected boolean OnDemuxData(int ch, int flag, Object data, int size, long pts, boolean complete)
        {
            return true;
        }

        /** Decoded frame: with flag 113, data is an android.graphics.Bitmap. */
        protected boolean OnDecodedData(int ch, int flag, Object data, int size, long pts)
        {
            return true;
        }
    }

    /** Receiver of one client's audio (MetaClient.Client.AddAudioCallback). Called off the UI thread. */
    public static abstract class IAudioDataCallback
    {
        /** Audio (re)probe of channel ch: codec name and number, bits per sample, channels, samples per second. */
        protected void OnProbeAudio(int ch, String codec, int codecId, int bits, int channels, int rate) {}

        /** PCM block: data is a byte[], size the valid byte count. */
        protected boolean OnRawData(int ch, int flag, Object data, int size, long pts)
        {
            return true;
        }
    }

    /** Receiver of firmware update progress (P2PTunnel.setFwUpdateStatus). Called off the UI thread. */
    public static abstract class IFwUpdateCallback
    {
        /** One progress report (int keys ServerDownload, DownloadSchedule, MD5Check, UpdateTx, UpdateCam_Number, UpdateTxStatus, RxTxUpdateFinish). */
        protected void OnResults(JSONObject message) {}
    }
}
