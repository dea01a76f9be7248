/*
 * Validates email, mobile and password text with precompiled patterns, converts strings to numbers
 * and dates, and formats server timestamps as relative or chat-style labels. Date parsing and
 * formatting use per-thread SimpleDateFormat instances, because one SimpleDateFormat must not be
 * shared between threads. friendly_time and friendlyChatTime both parse the server format with
 * toDatetime and count calendar days with dayDiff.
 */
package com.almelia.yidudao.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 字符串操作工具包
 */
public class StringUtils {

    private final static Pattern emailer = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * Eleven digits, starting with 1, with a second digit from 3 to 9.
     */
    private final static Pattern mobiler = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * Six to sixteen visible ASCII characters; spaces and non-ASCII characters fail.
     */
    private final static Pattern passworder = Pattern.compile("^[\\x21-\\x7E]{6,16}$");

    /**
     * 服务器使用的时间格式
     */
    public final static ThreadLocal<SimpleDateFormat> dateFormaterYS = new ThreadLocal<SimpleDateFormat>() {
        // Each thread creates its own formatter the first time it calls get.
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        }
    };

    private final static ThreadLocal<SimpleDateFormat> dateFormater = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        }
    };

    public static boolean isEmpty(String input) {
        return input == null || input.length() == 0;
    }

    public static boolean isEmail(String email) {
        return email != null && emailer.matcher(email).matches();
    }

    public static boolean isMobileNum(String mobile) {
        return mobile != null && mobiler.matcher(mobile).matches();
    }

    /**
     * 密码：6-16位字母、数字或符号
     */
    public static boolean isPasswordChar(String password) {
        return password != null && passworder.matcher(password).matches();
    }

    /**
     * 对象转整数，空或无法转换时返回0
     */
    public static int toInt(Object obj) {
        if (obj == null) {
            return 0;
        }
        try {
            // Surrounding whitespace is trimmed, so " 42 " gives 42, while "4.2" or a value beyond
            // int range gives 0.
            return Integer.parseInt(obj.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 日期字符串（yyyy-MM-dd开头）转日期，无法转换时返回null
     */
    public static Date toDate(String sdate) {
        if (isEmpty(sdate)) {
            return null;
        }
        try {
            // parse reads from the start and may leave trailing text unread, so a full server time
            // string yields its date at midnight.
            return dateFormater.get().parse(sdate);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String toDatetimeString(Date date) {
        return dateFormaterYS.get().format(date);
    }

    private static Date toDatetime(String sdate) {
        if (isEmpty(sdate)) {
            return null;
        }
        try {
            return dateFormaterYS.get().parse(sdate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 两个时间相差的自然天数
     */
    private static int dayDiff(Date from, Date to) {
        Calendar a = Calendar.getInstance();
        a.setTime(from);
        Calendar b = Calendar.getInstance();
        b.setTime(to);
        // Both times are moved to midnight so that only calendar days count: 23:50 yesterday and
        // 00:10 today are one day apart, though only 20 minutes separate them.
        for (Calendar c : new Calendar[] { a, b }) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        // Rounding rather than truncating still counts a 23- or 25-hour day, as across a
        // daylight-saving change, as one day.
        return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000.0);
    }

    /**
     * 以友好的方式显示时间：刚刚、n分钟前、n小时前、昨天、前天、n天前
     */
    public static String friendly_time(String sdate) {
        Date time = toDatetime(sdate);
        if (time == null) {
            // Text that is not in the server format comes back unchanged, and null becomes the
            // empty string.
            return sdate == null ? "" : sdate;
        }
        Date now = new Date();
        long diff = now.getTime() - time.getTime();
        int days = dayDiff(time, now);
        if (days == 0) {
            // Within the same calendar day, the label comes from the elapsed milliseconds. For
            // example, 90 minutes ago gives 5400000 / 3600000 = 1, shown as "1小时前". A time later
            // today gives a negative difference and shows as 刚刚.
            if (diff < 60000L) {
                return "刚刚";
            } else if (diff < 3600000L) {
                return diff / 60000L + "分钟前";
            }
            return diff / 3600000L + "小时前";
        } else if (days == 1) {
            return "昨天";
        } else if (days == 2) {
            return "前天";
        } else if (days > 2 && days <= 10) {
            return days + "天前";
        }
        // Anything more than ten days back, or on a later day, falls back to the plain yyyy-MM-dd
        // date.
        return dateFormater.get().format(time);
    }

    /**
     * 聊天时间：今天 HH:mm，昨天 HH:mm，今年 MM-dd HH:mm，更早 yyyy-MM-dd HH:mm
     */
    public static String friendlyChatTime(String sdate) {
        Date time = toDatetime(sdate);
        if (time == null) {
            return sdate == null ? "" : sdate;
        }
        Date now = new Date();
        int days = dayDiff(time, now);
        Calendar c = Calendar.getInstance();
        // The current year is read before c is set to the message time; reversing these two lines
        // would compare the message's year with itself.
        int thisYear = c.get(Calendar.YEAR);
        c.setTime(time);
        String pattern;
        if (days == 0) {
            pattern = "HH:mm";
        } else if (days == 1) {
            pattern = "'昨天' HH:mm";
        } else if (c.get(Calendar.YEAR) == thisYear) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "yyyy-MM-dd HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(time);
    }

    /**
     * 积分、金额显示，最多两位小数；无效值显示0
     */
    public static String getDoubleString(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return "0";
        }
        // US symbols keep the point as the decimal separator whatever the device locale; 3.456
        // gives "3.46" and 2.0 gives "2".
        return new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US)).format(d);
    }
}
