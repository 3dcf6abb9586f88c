/*
 * Unit tests for the stream helpers: RTP FU-A reassembly, single-NAL framing, the fixed-size
 * MemoryPool, replay handle lookup over ReplayFileList, StreamManager's decoding of the data after
 * a 28-byte header, and FileDumpWriter. ReplayFileList and StreamManager are singletons, so their
 * state outlives a test; StreamManager is initialised and released within its own test.
 */
package com.example.mirelia.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.example.mirelia.network.entity.FileItem;
import com.example.mirelia.network.entity.FileTime;
import com.example.mirelia.network.entity.ReplayFileList;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamHelpersTest {

    /** A fragment in RtpParser's layout: FU indicator 0x7c (NRI 3, FU-A), IDR reference bits. */
    private static byte[] fragment(long seq, int fuHeader, int... payload) {
        byte[] p = new byte[21 + payload.length];
        p[1] = 96;
        for (int i = 0; i < 8; i++) {
            p[9 - i] = (byte) (seq >> (8 * i));
        }
        p[18] = 1;
        p[19] = 0x7c;
        p[20] = (byte) fuHeader;
        for (int i = 0; i < payload.length; i++) {
            p[21 + i] = (byte) payload[i];
        }
        return p;
    }

    private static byte[] bytes(FrameData f) {
        return Arrays.copyOf(f.getData(), f.getLength());
    }

    @Test
    public void rtpFrameAssemblerRebuildsFragmentedFrame() {
        RtpFrameAssembler a = new RtpFrameAssembler();
        byte[] p = fragment(300, 0x85, 9);
        a.feedPacket(p, p.length);
        // Sequence 301 is missing, so no frame comes out of 300 and 302.
        p = fragment(302, 0x45, 9); // 301 lost
        a.feedPacket(p, p.length);
        assertNull(a.takeFrame());
        p = fragment(305, 0x85, 9); // its end fragment lost, so never taken
        a.feedPacket(p, p.length);

        // The start at 305 is followed by a new start at 310, so the frame is built from 310 to
        // 312 alone.
        for (byte[] f : new byte[][] {fragment(310, 0x85, 1, 2), fragment(311, 0x05, 3),
                fragment(312, 0x45, 4, 5)}) {
            a.feedPacket(f, f.length);
        }
        FrameData frame = a.takeFrame();
        // The rebuilt NAL header joins the indicator's top three bits with the FU type: 0x7c &
        // 0xe0 = 0x60, and 0x60 | 5 = 0x65. It follows a 4-byte start code, and the payloads come
        // after it in sequence order; type 5 is reported as TYPE_IDR.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5}, bytes(frame));
        assertEquals(FrameType.TYPE_IDR, frame.getType());
    }

    @Test
    public void naluAssemblerPutsStartCodeBeforePayload() {
        NaluAssembler a = new NaluAssembler();
        // The NAL unit starts at offset 19, so a 22-byte packet gives 3 bytes and assemble returns
        // 4 + 3 = 7 once the start code is counted.
        byte[] p = new byte[22];
        p[19] = 0x67;
        p[20] = 1;
        p[21] = 2;
        assertEquals(7, a.assemble(p, p.length));
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 1, 2}, bytes(a.takeFrame()));
        // A frame is handed out once; the next take gives null.
        assertNull(a.takeFrame());
        // An 18-byte packet ends before offset 19, so assemble gives 0 and no frame is made.
        assertEquals(0, a.assemble(new byte[18], 18));
        assertNull(a.takeFrame());
    }

    @Test
    public void memoryPoolExhaustsAndIgnoresDoubleRelease() {
        MemoryPool pool = new MemoryPool(16);
        // Two blocks of 16 bytes; acquire gives a block index, or -1 when none is free.
        pool.init(2);
        assertEquals(0, pool.acquire(8));
        assertEquals(1, pool.acquire(8));
        assertEquals(-1, pool.acquire(8));
        pool.release(0);
        // Releasing block 0 twice frees it only once: one acquire succeeds again and the next gets
        // -1.
        pool.release(0);
        assertEquals(0, pool.acquire(8));
        assertEquals(-1, pool.acquire(8));
    }

    private static FileItem file(int h, int m, int s, int eh, int em, int es, int handle) {
        FileItem item = new FileItem();
        item.fileBeginTime = new FileTime(new int[] {2024, 5, 7, h, m, s, 0});
        item.fileEndTime = new FileTime(new int[] {2024, 5, 7, eh, em, es, 0});
        item.fileHandler = new int[] {handle};
        return item;
    }

    @Test
    public void findReplayHandleLooksUpTheSearchedFiles() {
        ReplayFileList list = ReplayFileList.Instant();
        FileItem[] first = {file(10, 0, 0, 10, 5, 30, 7)};
        FileItem[] second = {file(11, 0, 0, 11, 1, 0, 8)};
        // The second argument is the page: page 0 starts a new result and page 1 adds to it.
        list.SetSearchResult("CAM1", (short) 0, (short) 1, first);
        list.SetSearchResult("CAM1", (short) 1, (short) 1, second); // next page appends
        // Lookups take seconds of the day: 10 * 3600 + 60 is 10:01:00, inside 10:00:00 to
        // 10:05:30, so it gives handle 7. 10 * 3600 + 400 is 10:06:40, after that file ends and
        // before the next begins, so it gives null.
        assertArrayEquals(new int[] {7}, CameraManager.findReplayHandle(10 * 3600 + 60));
        assertArrayEquals(new int[] {8}, CameraManager.findReplayHandle(11 * 3600 + 30));
        assertNull(CameraManager.findReplayHandle(10 * 3600 + 400));
        list.SetSearchResult("CAM1", (short) 0, (short) 1, second); // a new search replaces
        // After the new page-0 search only the 11:00 file is left, so 10:01 no longer matches.
        assertNull(CameraManager.findReplayHandle(10 * 3600 + 60));
    }

    @Test
    public void depacketizeDecodesPayloadAfterHeader() {
        StreamManager manager = StreamManager.getInstance();
        manager.init();
        byte[] frame = new byte[28 + 6];
        // The first 28 bytes are a header of filler bytes; only what follows is decoded.
        Arrays.fill(frame, 0, 28, (byte) 0x55);
        byte[] h264 = {0, 0, 0, 1, 0x65, 0x11};
        System.arraycopy(h264, 0, frame, 28, 6);
        ByteBuffer out = null; // the codec reports its output format first
        // depacketize gives null until the codec has output, so up to three tries are allowed.
        for (int i = 0; out == null && i < 3; i++) {
            out = manager.depacketize(frame, frame.length);
        }
        assertNotNull(out);
        frame[33] = 0x22; // the next frame's output leaves this one as it was
        // Decoding a changed frame must leave the bytes of the first returned buffer as they were.
        for (int i = 0; i < 3 && manager.depacketize(frame, frame.length) == null; i++) {
        }
        byte[] got = new byte[out.remaining()];
        out.get(got);
        assertArrayEquals(h264, got);
        manager.release();
    }

    @Test
    public void fileDumpWriterWritesAndTruncates() throws Exception {
        File f = File.createTempFile("dump", ".h264");
        f.deleteOnExit();
        FileDumpWriter w = new FileDumpWriter(f.getPath());
        w.writeData(new byte[] {1, 2});
        w.writeData(new byte[] {3});
        w.close();
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(f.toPath()));
        // A new writer on the same path starts the file empty again.
        w = new FileDumpWriter(f.getPath());
        w.writeData(new byte[] {4});
        w.close();
        assertArrayEquals(new byte[] {4}, Files.readAllBytes(f.toPath()));
    }
}
