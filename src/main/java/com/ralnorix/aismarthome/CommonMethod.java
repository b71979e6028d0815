/*
 * Two static helpers parse an English-locale year-month-day string and reformat it, one as the
 * two-digit day and one as abbreviated month and year.
 */
package com.ralnorix.aismarthome;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonMethod {
	/**
	 * 将 yyyy-MM-dd 格式的日期转换为日 (dd)，失败时返回 null
	 */
    public static String convertWeekDays(String str) {
        String result = null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd", Locale.ENGLISH);
            Date date = simpleDateFormat.parse(str);
            // The day is zero-padded, so day 7 becomes "07".
            SimpleDateFormat format = new SimpleDateFormat("dd");
            result = format.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 将 yyyy-MM-dd 格式的日期转换为月份和年份 (MMM yyyy)，失败时返回 null
     */
    public static String convertWeekDaysMouth(String str) {
        String result = null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd", Locale.ENGLISH);
            Date date = simpleDateFormat.parse(str);
            // No locale is given here, so the month abbreviation follows the device's default
            // locale even though the input is parsed in English.
            SimpleDateFormat format = new SimpleDateFormat("MMM yyyy");
            result = format.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    

}
