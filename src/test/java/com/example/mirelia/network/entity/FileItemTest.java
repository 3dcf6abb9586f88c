/*
 * Checks that getDuration gives end minus begin in milliseconds, also across a change of year, and
 * that a clone keeps both times.
 */
package com.example.mirelia.network.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileItemTest {

    @Test
    public void durationSpansTheFile() throws Exception {
        FileItem item = new FileItem();
        item.fileBeginTime = new FileTime(new int[] {2024, 5, 7, 10, 0, 0, 0});
        item.fileEndTime = new FileTime(new int[] {2024, 5, 7, 10, 5, 30, 0});
        // 10:00:00 to 10:05:30 is 330 s, which is 330000 ms.
        assertEquals(330000, item.getDuration());
        item.fileBeginTime = new FileTime(new int[] {2024, 12, 31, 23, 59, 50, 0});
        item.fileEndTime = new FileTime(new int[] {2025, 1, 1, 0, 0, 10, 0});
        // Ten seconds on each side of midnight at the year's end add up to 20 s.
        assertEquals(20000, item.getDuration());
        assertEquals(20000, ((FileItem) item.clone()).getDuration());
    }
}
