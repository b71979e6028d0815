/*
 * Data holder for one device alert event, with public fields set directly by callers and a static
 * lookup that turns an event code into an English label.
 */
package com.ralnorix.aismarthome;

import com.mars.cloud.P2PCommand;

public class AlertEvent {

    public String id = "";
    public String title = "";
    public P2PCommand.STimeDay eventTime = null;
    public int timeOffset = 0;
    public int channelDisplay = -1;
    public int channel = -1;
    public int event = -1;
    public int status = -1;

    /**
     * Both playback flags start false. download_hadPlayer also has a getter and a setter.
     */
    public boolean hadPlayed = false;
    public boolean download_hadPlayer = false;

    public boolean isDownload_hadPlayer() {
        return download_hadPlayer;
    }

    public void setDownload_hadPlayer(boolean download_hadPlayer) {
        this.download_hadPlayer = download_hadPlayer;
    }

    /**
     * Only codes 0 to 6, 16 and 17 have labels. Any other code, including the field's default of
     * -1, gets the default label.
     */
    public static String GetEventDescription(int event) {
        switch(event) {
            case 0 : return "Normal";
            case 1 : return "Motion Detect";
            case 2 : return "Video Lost";
            case 3 : return "IO Alarm";
            case 4 : return "Motion Pass";
            case 5 : return "Video Resume";
            case 6 : return "IO Alarm Pass";
            case 16: return "Reboot";
            case 17: return "SDCard Fault";
            default: return "Unknow";
        }
    }
}
