/*
 * Stand-in for com.mars.cloud.P2PCommand of the outside P2P library (not served by any
 * registry): the library's command structs that the app uses directly. STimeDay is the 8-byte
 * device time of an event (event lists, playback, download); Packet packs little-endian ints.
 */
package com.mars.cloud;

import java.util.Calendar;
import java.util.TimeZone;

public class P2PCommand
{
    /**
     * Device time of an event, 8 bytes: year (16-bit little-endian), month 1..12, day,
     * weekday (0 = Sunday), hour, minute, second.
     */
    public static class STimeDay
    {
        public int year;
        /** 1-based month. */
        public int month;
        public int day;
        public int wday;
        public int hour;
        public int minute;
        public int second;

        /** Parses the 8 bytes (a shorter or null buffer leaves the missing fields 0). */
        public STimeDay(byte[] data)
        {
            if (data == null)
                return;
            if (data.length >= 2)
                year = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
            if (data.length >= 8)
            {
                month = data[2] & 0xFF;
                day = data[3] & 0xFF;
                wday = data[4] & 0xFF;
                hour = data[5] & 0xFF;
                minute = data[6] & 0xFF;
                second = data[7] & 0xFF;
            }
        }

        /** The same 8 bytes (what requests about this event carry). */
        public byte[] toByteArray()
        {
            return new byte[] {(byte) year, (byte) (year >> 8), (byte) month, (byte) day, (byte) wday,
                    (byte) hour, (byte) minute, (byte) second};
        }

        /** The time in ms since 1970; utc true reads the fields as UTC, false as this device's zone. */
        public long getTimeInMillis(boolean utc)
        {
            Calendar cal = Calendar.getInstance(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
            cal.clear();
            cal.set(year, month - 1, day, hour, minute, second);
            return cal.getTimeInMillis();
        }
    }

    /** Byte packing helpers. */
    public static class Packet
    {
        /** The 4 little-endian bytes of v. */
        public static byte[] intToByteArray_Little(int v)
        {
            return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
        }
    }
}
