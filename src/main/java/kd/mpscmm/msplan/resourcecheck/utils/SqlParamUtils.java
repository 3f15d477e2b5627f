/*
 * Shifts a date by a whole number of days through a Calendar in the default time zone and locale,
 * moving backwards when days is negative.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * SQL参数工具类
 */
public class SqlParamUtils {

    /**
     * 日期加减天数（days 为负数时往前）
     */
    public static Date addDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
