/*
 * Describes one recorded file on a device: its name, size, handler array, and begin and end times.
 * The duration and the date parts are all derived from the two FileTime objects, so both must be
 * set before toString, getDuration or the date getters are used.
 */
package com.example.mirelia.network.entity;

public class FileItem implements Cloneable {

    public String strFileName;
    public FileTime fileBeginTime;
    public FileTime fileEndTime;
    public int nFileSize;
    public int[] fileHandler;

    private int year ;
    private int month ;
    private int day ;
    private int hour ;
    private int minute ;
    private int second ;

    @Override
    public String toString() {
        return "FileItem{" +
                "strFileName='" + strFileName + '\'' +
                ", fileBeginTime=" + fileBeginTime.format() +
                ", fileEndTime=" + fileEndTime.format() +
                ", nFileSize=" + nFileSize +
                '}';
    }

    /**
     * This is a shallow copy, so the clone shares the same FileTime objects and handler array with
     * its source.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Subtracts the begin time from the end time in milliseconds. For example, 10:00:00 to
     * 10:05:30 on the same day gives 330000.
     */
    public long getDuration() {
        long b = fileBeginTime.toMillis() ;
        long e = fileEndTime.toMillis() ;
        long duration = (e - b) ;
        return duration;
    }

    /**
     * These date getters all read from the begin time.
     */
    public int getYear() {
        return fileBeginTime.year ;
    }

    public int getMonth() {
        return fileBeginTime.month ;
    }

    public int getDay() {
        return fileBeginTime.day ;
    }

    public int getHour() {
        return fileBeginTime.hour ;
    }

    public int getMinute() {
        return fileBeginTime.minute ;
    }

    public int getSecond() {
        return fileBeginTime.second ;
    }
}
