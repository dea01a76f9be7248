/*
 * Checks yyyy-MM-dd strings strictly and turns a birth date into whole years of age, returned as
 * text.
 */
package com.almelia.yidudao.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具：出生日期校验与年龄计算
 */
public class LocalDateUtil {

    /**
     * 是否为有效的yyyy-MM-dd日期
     */
    public static boolean isValidDate(String date) {
        if (StringUtils.isEmpty(date)) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Non-lenient parsing rejects out-of-range fields, such as a 30th of February or month 13,
        // instead of rolling them over.
        format.setLenient(false);
        try {
            format.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * 按出生日期计算周岁；无出生日期时返回空串
     */
    public static String getAgeByBirthday(Date birthday) {
        if (birthday == null) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // One year comes off while this year's birthday is still ahead. For example, if the years
        // differ by 24, the birthday is the 10th and today is the 9th of the same month, the
        // result is 23.
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        // A birth date in the future would give a negative age, so the result is clamped to 0.
        return String.valueOf(Math.max(age, 0));
    }
}

