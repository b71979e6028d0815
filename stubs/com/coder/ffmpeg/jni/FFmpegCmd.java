/*
 * Stand-in for com.coder.ffmpeg.jni.FFmpegCmd of the FFmpegCommand library (its JNI build of
 * FFmpeg is not usable here): hands the command on to Debian's ffmpeg binary (apt package
 * "ffmpeg") and waits for it.
 */
package com.coder.ffmpeg.jni;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegCmd
{
    private static final String TAG = "FFmpegCmd";

    /**
     * Runs ffmpeg synchronously and returns its exit code (-1 when it cannot be run).
     * cmd is either {inputPath, outputPath} (as EventFragment calls it), run as
     * "ffmpeg -y -i inputPath -pix_fmt yuv420p outputPath", or a full argv starting with "ffmpeg".
     */
    public static int runCmd(String[] cmd)
    {
        if(cmd == null || cmd.length == 0)
            return -1;
        List<String> argv = new ArrayList<String>();
        argv.add("ffmpeg");
        argv.add("-nostdin");
        argv.add("-hide_banner");
        argv.add("-loglevel");
        argv.add("error");
        if(cmd[0].equals("ffmpeg") || cmd[0].endsWith("/ffmpeg"))
        {
            argv.addAll(Arrays.asList(cmd).subList(1, cmd.length));
        }
        else if(cmd.length == 2)
        {
            // yuv420p: the 4:2:0 H.264 that Android's player decodes (ffmpeg would keep 4:4:4 for RGB input).
            argv.addAll(Arrays.asList("-y", "-i", cmd[0], "-pix_fmt", "yuv420p", cmd[1]));
        }
        else
        {
            Log.e(TAG, "runCmd : expected {in, out} or an ffmpeg argv, got " + Arrays.toString(cmd));
            return -1;
        }
        Process process = null;
        try
        {
            process = new ProcessBuilder(argv).redirectErrorStream(true).start();
            process.getOutputStream().close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            try(InputStream in = process.getInputStream())
            {
                for(int n; (n = in.read(buf)) > 0; )
                    output.write(buf, 0, n);
            }
            int code = process.waitFor();
            if(code != 0)
                Log.e(TAG, "ffmpeg exit " + code + " : " + output.toString(StandardCharsets.UTF_8.name()).trim());
            return code;
        }
        catch(InterruptedException e)
        {
            process.destroy();
            Thread.currentThread().interrupt();
            return -1;
        }
        catch(Exception e)
        {
            Log.e(TAG, "runCmd " + argv + " failed", e);
            if(process != null)
                process.destroy();
            return -1;
        }
    }
}
