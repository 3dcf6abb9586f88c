/*
 * Holds a calendar time as separate integer fields, with the month counted from 1 and the hour on
 * a 24-hour clock. A FileTime can be built from a seven-element array, from epoch milliseconds or
 * from the current clock. It can be printed as text, and it turns back into epoch milliseconds by
 * parsing that text in the default time zone.
 */
package com.example.mirelia.network.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileTime {

    public int year ;
    public int month ;
    public int day ;
    public int hour ;
    public int minute ;
    public int second ;
    public int millisecond ;

    public FileTime() {

    }

    /**
     * The array order is year, month, day, hour, minute, second, millisecond, and the array must
     * have at least seven elements.
     */
    public FileTime(int[] timeArray) {
        year = timeArray[0] ;
        month = timeArray[1] ;
        day = timeArray[2] ;
        hour = timeArray[3] ;
        minute = timeArray[4] ;
        second = timeArray[5] ;
        millisecond = timeArray[6] ;
    }

    /**
     * Splits epoch milliseconds into fields using the default time zone calendar.
     */
    public FileTime(long time) {
        Calendar calendar= Calendar.getInstance();
        calendar.setTimeInMillis(time);
        year = calendar.get(Calendar.YEAR);
        // Calendar counts months from 0, so 1 is added to keep the month 1-based.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DATE);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        millisecond = calendar.get(Calendar.MILLISECOND);
    }

    /**
     * The date parts are not padded but the time parts are. For example, month 3, day 7 and time
     * 9:5:2 print as "-3-7 09:05:02" after the year.
     */
    public String format() {
        return year + "-" + month + "-" + day +
                String.format(" %02d:%02d:%02d",
                hour, minute, second);
    }

    public long toMillis() {
        StringBuilder sb = new StringBuilder() ;
        // The pattern stops at seconds, so the trailing millisecond part is not read and the
        // result has whole-second precision.
        sb.append(year + "-" + month + "-" + day + " " + hour + ":"+ minute+":"+ second + ":" + millisecond);
        // hour holds a 24-hour value
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        // If parsing fails, the stack trace is printed and date keeps its initial value, which is
        // the current time.
        try {
            date = sdf.parse(sb.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date.getTime();
    }

    /**
     * Takes the fields of the current clock. Millisecond is never set here, so it stays 0.
     */
    public static FileTime now() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        FileTime time = new FileTime() ;

        time.setYear(year);

        time.setDay(day);

        time.setMonth(month);

        time.setHour(hour);

        time.setMinute(minute);

        time.setSecond(second);

        return time ;
    }

    /**
     * Copies all seven fields from the given time, which must not be null.
     */
    public void copyFrom(FileTime fileTime) {
        this.year = fileTime.year ;
        this.month = fileTime.month ;
        this.day = fileTime.day ;
        this.hour = fileTime.hour ;
        this.minute = fileTime.minute ;
        this.second = fileTime.second ;
        this.millisecond = fileTime.millisecond ;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getMillisecond() {
        return millisecond;
    }

    public void setMillisecond(int millisecond) {
        this.millisecond = millisecond;
    }
}
