/*
 * Rebuilds one frame from fragmented packets in a buffer that starts with the bytes 00 00 00 01,
 * using RtpParser for header fields and skipping a 21-byte header per packet. Callers feed each
 * packet to feedPacket, then call takeFrame. takeFrame hands back one shared FrameData that points
 * at the internal buffer, so a consumer must copy it, for example with copyFrom, before the next
 * packets overwrite it. A frame counts as complete when its count of fragments equals its sequence
 * span.
 */
package com.example.mirelia.network;

import android.util.Log;

public class RtpFrameAssembler {
    private byte[] frameBuffer = null;
    private int    writePos    = 0;

    private long   firstSeq  = 0;
    private long   lastSeq   = 0;
    private long   fragCount = 0;

    private FrameData frame;
    /**
     * Packets shorter than this are rejected, and this many bytes are skipped before each payload
     * is copied.
     */
    private int headerLen = 21;


    private static final String TAG = RtpFrameAssembler.class.getSimpleName();

    private void log(Object data) {
        Log.d(TAG, "" + data);
    }

    private int payloadLength = 0 ;
    /**
     * Bytes 0 to 3 hold the start code once; writePos restarts at 4 for each frame, so they are
     * never overwritten.
     */
    public RtpFrameAssembler() {
        frameBuffer = new byte[FrameQueue.maxBufferSize];
        writePos = 4;
        frameBuffer[0] = 0;
        frameBuffer[1] = 0;
        frameBuffer[2] = 0;
        frameBuffer[3] = 1;
        frame = new FrameData();
    }

    long  lastIdrTime ;
    long  idrTime ;
    public int feedPacket(byte[] rtpPack, int num) {
        FrameType frameType = RtpParser.getRefType(rtpPack);
        int naluNum = RtpParser.getNaluCount(rtpPack);
        int payloadType = RtpParser.getPayloadType(rtpPack);
        // Used only for the capacity check: a start fragment will write after the start code and
        // header byte at index 5, others append at writePos. A 1421-byte packet carries 1400
        // payload bytes, which must fit between startPos and the buffer end.
        int startPos = RtpParser.isFragmentStart(rtpPack) ? 5 : writePos;
        // A rejected packet leaves the buffer, the counters and the frame untouched and returns
        // the current writePos.
        if (num < headerLen || num > rtpPack.length
                || num - headerLen > frameBuffer.length - startPos) {
            log("====>invalid frag pack, len=" + num);
            return writePos;
        }
        fragCount++;
        if (RtpParser.isFragmentStart(rtpPack)) {
            if(frameType == FrameType.TYPE_IDR) {
            }
            // A start fragment discards any partial frame already in the buffer, and its count.
            writePos = 4;
            fragCount = 1;
            firstSeq = RtpParser.getSeqNum(rtpPack);
            // The header byte supplied by RtpParser goes at index 4, ahead of the payload.
            byte naluType = RtpParser.getNaluHeader(rtpPack);
            frameBuffer[writePos++] = naluType;

            payloadLength = num - headerLen;
            System.arraycopy(rtpPack, headerLen, frameBuffer, writePos, payloadLength);
            writePos = writePos + payloadLength;
            frame.setPStart(firstSeq);
            frame.setPCount(1);
        } else {
            // Only the end fragment records lastSeq and pEnd; middle fragments just append.
            if (RtpParser.isFragmentEnd(rtpPack)) {
                lastSeq = RtpParser.getSeqNum(rtpPack);
                if (frame.getType() == FrameType.TYPE_IDR) {
                    long sendtime = RtpParser.getTimestamp(rtpPack)/1000 ;
                    sendtime = sendtime - 600;
                    long nowTime = System.currentTimeMillis();
                }
                frame.setPEnd(lastSeq);
            }
            payloadLength = num - headerLen;
            System.arraycopy(rtpPack, headerLen, frameBuffer, writePos, payloadLength);
            writePos = writePos + payloadLength;
            // Set on every non-start fragment, so the last one wins; frameStart holds the payload
            // type and frameEnd the NALU count.
            frame.setType(frameType);
            frame.setFrameStart(payloadType);
            frame.setFrameEnd(naluNum);
            frame.pCount += 1;
        }
        return writePos;
    }

    /**
     * checkComplete resets fragCount whichever way it goes, so takeFrame should be called once per
     * frame; a second call compares against a count of 0.
     */
    public FrameData takeFrame() {
        if (checkComplete()) {
            frame.setData(frameBuffer, writePos);
            if (frame.getType() == FrameType.TYPE_IDR) {
                idrTime = System.currentTimeMillis();
                log("----->get idr, spend=" + (idrTime-lastIdrTime) + "ms,len=" + frame.getLength()+",pStart="+frame.getPStart()+",pEnd="+frame.getPEnd()+",pCnt="+frame.getPCount());
                lastIdrTime = idrTime;
            }
            return frame;
        } else {
            return null;
        }
    }

    private boolean checkComplete() {
        // With firstSeq 100 and lastSeq 104, five fragments give 104 - 100 + 1 = 5 and the frame
        // is complete; if one was lost the count is 4 and the frame is dropped.
        if (lastSeq - firstSeq + 1 == fragCount) {
            fragCount = 0;
            return true;
        } else {
            log("====>lost frag pack, s=" + firstSeq + ", e=" + lastSeq + ", cnt=" + fragCount);
            fragCount = 0;
            return false;
        }
    }
}
