/*
 * Stand-in for com.tutk.IOTC.AVAPIs, the native audio/video module of the P2P SDK (not served by
 * any registry). The app only shows its version.
 */
package com.tutk.IOTC;

public class AVAPIs
{
    /** Version text of the AV module. */
    public static String GetVersion()
    {
        return "AVAPIs stand-in 1.0";
    }
}
