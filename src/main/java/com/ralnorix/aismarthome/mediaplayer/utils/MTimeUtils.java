/*
 * Formats a millisecond count as a clock string, padding minutes and seconds only when under an
 * hour.
 */
package com.ralnorix.aismarthome.mediaplayer.utils;

public class MTimeUtils {
    /**
     * For example, 65000 gives "01:05", 9000 gives "00:09", and 3725000 gives hh=1, mm=2, ss=5,
     * which prints as "1:2:5" with no padding.
     */
    public static String formatTime(int ms) {
        StringBuffer sb = new StringBuffer();
        int ss = ms / 1000;
        int hh = ss / 60 / 60;
        int mm = (ss - hh * 60 * 60) / 60;
        ss = ss - hh * 60 * 60 - mm * 60;

        if (hh >= 1) {
            if (mm >= 1) {
                sb.append(hh + ":" + mm + ":" + ss);
            } else {
                sb.append(hh + ":" + "00" + ":" + ss);
            }
        } else {
            if (mm >= 1) {
                sb.append((mm < 10 ? "0" : "") + mm + ":" + (ss < 10 ? "0" : "") + ss);
            } else {
                if (ss < 10) {
                    sb.append("00:" + "0" + ss);
                } else {
                    sb.append("00:" + ss);
                }
            }
        }

        return sb.toString();
    }
}
