/*
 * Supplies IOTCPushMessageService2 with its own class name and MainActivity, adding nothing else.
 */
package com.ralnorix.aismarthome;

import com.mars.partial.IOTCPushMessageService2;

public class GCMService extends IOTCPushMessageService2 {
    public GCMService() {
        super(GCMService.class.getName(),MainActivity.class);
    }
}
