/*
 * Exercises three helpers of the network package on the plain JVM: the little-endian PacketWriter
 * and PacketReader pair, FrameQueue's copying first-in first-out queue, and DateUtil's weekday
 * names, duration texts and Monday-to-Sunday weeks. Each test builds its own objects and shares no
 * state with the others.
 */
package com.example.mirelia.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.List;

import org.junit.Test;

public class HelpersTest {

    @Test
    public void packetWriterToReaderRoundTrip() {
        PacketWriter w = new PacketWriter(64);
        w.writeInt(0x01020304);
        w.writeShort((short) -3);
        w.writeByte((byte) 0x7f);
        // A width of 32 takes exactly 32 bytes whatever the string's encoded length, as the
        // position check shows; a width of 0 writes the string's bytes plus one more byte, 3 for
        // "ab".
        w.writeString("摄像头1", 32);
        w.writeString("ab", 0);
        w.writeInt(-2);
        // 4 + 2 + 1 + 32 + 3 + 4 = 46: the writer's position counts every byte written so far.
        assertEquals(4 + 2 + 1 + 32 + 3 + 4, w.position);
        assertEquals(4, w.buffer[0]); // little-endian on the wire

        PacketReader r = new PacketReader(64);
        // The read position is moved first so that the next step shows write() starts reading
        // again from offset 0.
        r.skip(5);
        r.write(w.buffer, w.position); // copy-in goes back to the start
        assertEquals(0x01020304, r.readInt());
        assertEquals(-3, r.readShort());
        assertEquals(0x7f, r.readByte());
        assertEquals("摄像头1", r.readString(32));
        assertEquals("ab", r.readString(0));
        assertEquals(-2, r.readInt());
        // reset() returns to offset 0 without losing the copied bytes, so skipping the 4-byte int
        // lands on the short again.
        r.reset();
        r.skip(4);
        assertEquals(-3, r.readShort());
    }

    @Test
    public void frameQueueKeepsCopiesInOrder() {
        FrameQueue q = new FrameQueue();
        FrameData in = new FrameData();
        FrameData out = new FrameData();
        byte[] buf = {1, 2, 3};
        // push must copy the bytes, so the later change to buf[0] must not reach the frame already
        // queued.
        in.setData(buf, 3);
        q.push(in);
        buf[0] = 9; // the caller reuses its buffer
        in.setData(buf, 2);
        q.push(in);
        // pop fills out and returns the frame's length; frames come back in push order.
        assertEquals(3, q.pop(out));
        assertArrayEquals(new byte[] {1, 2, 3}, out.getData());
        assertEquals(2, q.pop(out));
        assertArrayEquals(new byte[] {9, 2}, out.getData());
        // On an empty queue pop returns -1 and leaves out holding the previous frame.
        assertEquals(-1, q.pop(out));
        assertArrayEquals(new byte[] {9, 2}, out.getData());
    }

    @Test
    public void dateUtilNamesDurationsAndWeeks() {
        // The parsed day is a Sunday, so adding i days gives the weekday at index i of the name
        // table, Sunday first.
        Date sunday = DateUtil.parseDate("2013-08-04", DateUtil.DATE_FORMAT);
        for (int i = 0; i < 7; i++) {
            Date d = new Date(sunday.getTime() + i * 86400000L);
            assertEquals("星期" + "日一二三四五六".charAt(i), DateUtil.getWeekdayName(d));
        }
        // formatDuration takes milliseconds: 3725000 ms is 1 h 2 min 5 s; under an hour the hour
        // field is left out, so 125000 ms gives 02:05.
        assertEquals("01:02:05", DateUtil.formatDuration(3725000));
        assertEquals("02:05", DateUtil.formatDuration(125000));
        // formatDurationChinese takes seconds and leaves out leading units that are zero, so 125 s
        // has no hour part and 5 s only seconds.
        assertEquals("1小时2分5秒", DateUtil.formatDurationChinese(3725));
        assertEquals("2分5秒", DateUtil.formatDurationChinese(125));
        assertEquals("5秒", DateUtil.formatDurationChinese(5));

        Date friday = DateUtil.parseDate("2013-08-02", DateUtil.DATE_FORMAT);
        // Both methods build a Monday-to-Sunday week, so the Friday and the Sunday that ends the
        // same week give the same seven days.
        assertWeek(DateUtil.getWeekDays(friday));
        assertWeek(DateUtil.getWeekDays(sunday));
        assertWeek(DateUtil.getCalendarWeekDays(friday));
        assertWeek(DateUtil.getCalendarWeekDays(sunday));
    }

    private static void assertWeek(List<Date> days) {
        String[] want = {"07-29", "07-30", "07-31", "08-01", "08-02", "08-03", "08-04"};
        assertEquals(7, days.size());
        for (int i = 0; i < 7; i++) {
            assertEquals(want[i], DateUtil.formatDate(days.get(i), DateUtil.MONTH_DAY_FORMAT));
        }
    }
}
