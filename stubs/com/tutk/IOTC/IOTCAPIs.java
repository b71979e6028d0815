/*
 * Stand-in for com.tutk.IOTC.IOTCAPIs, the native P2P SDK (not served by any registry). The app
 * only shows its version; here the P2P work is done by the com.mars.cloud stand-ins.
 */
package com.tutk.IOTC;

public class IOTCAPIs
{
    /** Version text of the IOTC module. */
    public static String GetVersion()
    {
        return "IOTCAPIs stand-in 1.0";
    }
}
