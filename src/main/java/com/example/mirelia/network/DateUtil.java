/*
 * Date helpers: they format and parse dates with patterns, build the Monday-to-Sunday list for a
 * given date, list dates around today, and turn durations and timestamp strings into display text
 * or single fields. Parsing goes through parseDate, which returns null on failure, and
 * getWeekDaysOfDate feeds that result straight into getCalendarWeekDays. Every method is static,
 * and each formatter is created per call.
 */
package com.example.mirelia.network;

import android.text.format.DateFormat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * @类功能描述 日期时间工具类。
 */
public class DateUtil {
	
	/** 完整的日期时间格式 **/
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/** 包含月日和时分秒的日期时间格式。 **/
	public static final String MONTH_DAY_TIME_FORMAT = "MM-dd HH:mm:ss";
	
	/** 只包含月份和日的日期格式。 **/
	public static final String MONTH_DAY_FORMAT = "MM-dd";
	
	/** 只包含年月日的日期格式。 **/
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	
	/** 只包含时分的时间格式。 **/
	public static final String TIME_FORMAT = "HH:mm";
	
	/**
	 * 对指定的日期按照给定的format进行格式化。
	 * 
	 * @param date
	 *            将要格式化的日期。
	 * @param format
	 *            日期格式，如：DateUtil.DATE_TIME_FORMAT。
	 * 
	 */
	public static String formatDate(Date date, String format) {
		// A new formatter per call uses the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}
	
	/**
	 * 按照给定的时间格式，返回指定的字符串的日期时间。
	 * 
	 * @param text
	 *            要转换的日期字符串。
	 * @param format
	 *            日期格式，如：DateUtil.DATE_TIME_FORMAT。
	 * 
	 * @return Date.
	 */
	public static Date parseDate(String text, String format) {
		// Any failure, whether a bad pattern or an unparseable text, is logged and yields null, so
		// callers must check for null.
		try {
			SimpleDateFormat localDate = new SimpleDateFormat(format);
			return localDate.parse(text);
		} catch (Exception localException) {

			Log.e("localException", localException.getMessage());

		}
		return null;
	}

	
	/*
	 * 根据一个日期，返回该日期所在周（从周一开始）的7天
	 */
	public static List<Date> getWeekDays(Date date){
		
	 // getDay() is 0 for Sunday through 6 for Saturday. With Wednesday (3), fTime is the previous
	 // Sunday and the loop yields Monday..Sunday. Sunday (0) counts as 7, so its list ends on it.
	 // Time of day is kept and every day counts as exactly 24 h. 7*24*3600000 = 604,800,000 still
	 // fits in an int.
	 int day= date.getDay();
	 if (day == 0)
	     day = 7;
	 List<Date> list=new ArrayList<Date> ();
	   
       long fTime=date.getTime()-day*24*3600000;
       for (int j =1; j <= 7; j++) {
           Date d=new Date(); 
           d.setTime(fTime + j * 24 * 3600000);
           // Index j-1 always equals the current size, so this appends in order.
           list.add(j-1,d);
       }	   
		
		return list;
	}

	/**
	 * 获取指定日期所在周（周一至周日）的日期列表
     * 利用日历类获取
	 * @param date
     * @return 
	 */
    public static List<Date> getCalendarWeekDays(Date date){
        List<Date> listDate = new ArrayList<Date>();
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.setTime(date);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) whatever the locale, so w runs from 0
        // (Sunday) to 6.
        int w = calendar.get(Calendar.DAY_OF_WEEK) -1;
        if ( w < 0)
            w = 0;
        //先往前退，算出周日
        if ( 0 == w ) {
            // For a Sunday, w is 0, so step back a full week; the list then ends on the given
            // Sunday.
            calendar.add(Calendar.DATE, -7);
        } else {
            // Wednesday: DAY_OF_WEEK 4, so w is 3; stepping back 3 days reaches Sunday, and the
            // loop yields Monday through Sunday with the input's time of day.
            calendar.add(Calendar.DATE, -w);
        }
        //从周日的下一天开始遍历一周
        for ( int i = 0, len = 7; i <  len; i ++ ) {
            calendar.add(Calendar.DATE, 1);
            // getTime returns a new Date each time, so the entries stay distinct while calendar
            // keeps moving.
            listDate.add(i, calendar.getTime());
        }
        return listDate;
    }

	/**
	 * 获取日期是星期几
     * 利用日历类获取
	 * @param date
	 * @return week
	 */
    public static String getWeekdayName(Date date){
        String week = "";
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        switch (day) {
            case 1:
                week = "星期日";
                break;
            case 2:
                week = "星期一";
                break;
            case 3:
                week = "星期二";
                break;
            case 4:
                week = "星期三";
                break;
            case 5:
                week = "星期四";
                break;
            case 6:
                week = "星期五";
                break;
            case 7:
                week = "星期六";
                break;
            // A value outside 1 to 7 leaves the empty string.
            default:break;
        }
        return week;
    }

    /**
     * time must match yyyy-MM-dd; otherwise parseDate gives null, and that null reaches
     * calendar.setTime.
     */
    public static List<Date> getWeekDaysOfDate(String time){
        Date date = parseDate(time,DATE_FORMAT);
        return getCalendarWeekDays(date);
    }
	
	public static String stripYear(String date) {
		// Drops the first five characters, the "yyyy-" part: "yyyy-08-02" → "08-02". A string
		// shorter than 5 characters throws.
		return date.substring(5);
	}

	/**
	 * Keeps the dash: "yyyy-08-02" → "yyyy-".
	 */
	public static String getYearPrefix(String date) {
		return date.substring(0,5);
	}
	
	
	 public static String buildLabel(String warningText, String date) {

		StringBuffer bf = new StringBuffer();
		
		// Produces e.g. "Alarm-(08-02)" from "Alarm" and "yyyy-08-02".
		bf.append(warningText).append("-(").append(stripYear(date)).append(")");
		return bf.toString();
		
	}

	/**
	 * @方法功能描述  获取今天前7天到下一个周日的日期
	 * @返回值   List<Date>
	*/
	public static List<Date> getWeekDatesAroundToday(){
		List<Date> listDate = new ArrayList<Date>();
		Calendar c= Calendar.getInstance(Locale.CHINA);
		Date dd=new Date(System.currentTimeMillis());//获取当前时间
		c.setTime(dd);
		// w runs from 0 (Sunday) to 6 (Saturday); dd is used only to find it.
		int w = c.get(Calendar.DAY_OF_WEEK) -1;
		
		// Seven entries, today minus 7 days through yesterday, each taking the current time of day
		// from a fresh Calendar.
		for(int i =7; i > 0; i--) {
			c = Calendar.getInstance(Locale.CHINA);
			c.add(Calendar.DATE, -i);
			listDate.add(c.getTime());
		}
		
		// 8 - w entries, today through the next Sunday. Wednesday (w 3) adds 5 and totals 12;
		// Sunday (w 0) adds 8, reaching the following Sunday.
		for (int i=0, len = 8 - w; i < len; i ++) {
			c = Calendar.getInstance(Locale.CHINA);
			c.add(Calendar.DATE, i);
			listDate.add(c.getTime());
		}
		
		return listDate;
	}
	
	public static void main(String[] args) {
		String time = "2013-08-02";
		Date timeDate = parseDate(time,"yyyy-MM-dd");
		List<Date> days = getWeekDays(timeDate);
		for (Date date : days) {
			System.out.println(formatDate(date, "MM-dd"));
		}
	}

    /**
     * 以特定格式化描述时间
     * @param format
     * @param milliseconds
     * @return
     */
    public static String formatMillisWithPattern(String format, long milliseconds){
        // The pattern uses Android DateFormat's syntax, not SimpleDateFormat's.
        return DateFormat.format(format, milliseconds).toString();

    }

    /**
     * 以毫秒值获取时间
     * @param milliseconds
     * @return
     */
	public static String formatMillis(String format, long milliseconds){
		SimpleDateFormat formatter  = new SimpleDateFormat(format);  
		// Format.format takes the boxed long as epoch milliseconds.
		return formatter.format(milliseconds);
	}
	/**
     * 将毫秒数格式化为"##:##:##"的形式
     * 
     * @return
     */
    public static String formatDuration(int milliseconds) {
        // 3,725,000 ms → 3725 s → hours 1, minutes 2, seconds 5 → "01:02:05". 65,000 ms → "01:05".
        // Hours do not wrap at 24.
        int seconds = (milliseconds / 1000) % 60;
        int minutes = (milliseconds / (1000 * 60)) % 60;
        int hours = milliseconds / (1000 * 60 * 60);

        if (hours > 0) {
        	return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
    }

	/**
	 * Takes seconds, not milliseconds: 3725 → "1小时2分5秒", 120 → "2分0秒", 59 → "59秒".
	 */
	public static String formatDurationChinese(int totalSeconds){
		int seconds = (totalSeconds) % 60;
		int minutes = ((totalSeconds / 60) % 60);
		int hours = (totalSeconds / (3600));

		if (hours > 0) {
			return hours+"小时"+minutes+"分"+seconds+"秒";
		}else if(minutes > 0) {
			return minutes+"分"+seconds+"秒";
		} else {
			return seconds +"秒";
		}
	}


	/**
	 * strTime must be "yyyy-MM-dd HH:mm:ss" with one space. Without a space, strDateTime[1] throws
	 * even when only the year is asked for. With a time part of "12:05:09", nType 4 gives 5. Any
	 * nType outside 0 to 5 returns 0.
	 */
	public static int getDateTimePart(String strTime, int nType) {
		String[] strDateTime = strTime.split(" ");
		String[] strDate = strDateTime[0].split("-");
		String[] strTimeArray = strDateTime[1].split(":");

		switch (nType) {
			case 0: // 年
				return Integer.parseInt(strDate[0]);
			case 1: // 月
				return Integer.parseInt(strDate[1]);
			case 2: // 日
				return Integer.parseInt(strDate[2]);
			case 3: // 时
				return Integer.parseInt(strTimeArray[0]);
			case 4: // 分
				return Integer.parseInt(strTimeArray[1]);
			case 5: // 秒
				return Integer.parseInt(strTimeArray[2]);
			default:
				return 0;
		}

	}
}
