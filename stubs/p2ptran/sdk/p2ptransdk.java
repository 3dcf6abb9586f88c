/*
 * PLACEHOLDER (being replaced): stand-in for the camera maker's P2P SDK.
 */
package p2ptran.sdk;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class p2ptransdk {
    public static int AEEncode(byte[] dataIn, byte[] dataOut, int length) {
        return 0;
    }

    public static int AEInit(int encodeType) {
        return 0;
    }

    public static int AVIOpen(String fileName) {
        return 0;
    }

    public static int DeInitFrameDecoderLib() {
        return 0;
    }

    public static int DeInitP2P() {
        return 0;
    }

    public static int HL2Time(int highTime, int lowTime, int[] timeArray) {
        return 0;
    }

    public static int InitFrameDecoderLib() {
        return 0;
    }

    public static int InitP2P(String param) {
        return 0;
    }

    public static int MP4AddFrame(int mp4, int frame) {
        return 0;
    }

    public static int MP4Close(int mp4) {
        return 0;
    }

    public static int MP4Flush(int mp4) {
        return 0;
    }

    public static int MP4Open(String fileName, int bufferSize, int param) {
        return 0;
    }

    public static int P2PClientLogin(int client, String addr, int port, String deviceId, String user, String password) {
        return 0;
    }

    public static int P2PClientLogout(int client) {
        return 0;
    }

    public static int P2PClientReconnect(int client, int timeout1, int timeout2) {
        return 0;
    }

    public static int P2PClientScan() {
        return 0;
    }

    public static int P2PClientSearch(int searchSession) {
        return 0;
    }

    public static int P2PClientSend(int client, int cmd, int requestId, byte[] data, int length) {
        return 0;
    }

    public static int P2PClientSetAddr(int client, String addr) {
        return 0;
    }

    public static int P2PCreateClient(int reader, int p1, int p2, int timeout1, int timeout2) {
        return 0;
    }

    public static int P2PCreateFrameDecoder(int type, int p1, int bufferSize) {
        return 0;
    }

    public static int P2PCreateReader() {
        return 0;
    }

    public static int P2PCreateSearchSession(int reader, String deviceId) {
        return 0;
    }

    public static int P2PCreateSession(int client, int type, int reader, byte[] param, int paramLength, int p1, int bufferSize) {
        return 0;
    }

    public static int P2PDeleteFrameDecoder(int decoder) {
        return 0;
    }

    public static int P2PDeleteObject(int handle) {
        return 0;
    }

    public static int P2PFrameDecode(int decoder, byte[] data, int length) {
        return 0;
    }

    public static int P2PFrameGetData(int frame, byte[] data, int length) {
        return 0;
    }

    public static int P2PFrameGetLength(int frame) {
        return 0;
    }

    public static int P2PFrameGetMsg(int frame) {
        return 0;
    }

    public static int P2PFrameGetUserData(int frame) {
        return 0;
    }

    public static int P2PGetLive(String ip, String deviceId) {
        return 0;
    }

    public static int P2PGetResultByteData(int decoder, byte[] data, int length) {
        return 0;
    }

    public static int P2PGetResultHeader(int decoder, byte[] data, int length) {
        return 0;
    }

    public static int P2PGetResultHeaderLength(int decoder) {
        return 0;
    }

    public static int P2PReaderFreeFrame(int frame) {
        return 0;
    }

    public static int P2PReaderGetFrame(int reader) {
        return 0;
    }

    public static int P2PReaderGetSize(int reader) {
        return 0;
    }

    public static int P2PReleaseResultData(int decoder) {
        return 0;
    }

    public static int P2PSessionSend(int session, byte[] data, int length) {
        return 0;
    }

    public static int P2PSetLocalAddr(String ip, int port) {
        return 0;
    }

    public static int P2PSetYOffset(int decoder, int offset) {
        return 0;
    }

    public static int P2PStartSearchClient(int reader, int port) {
        return 0;
    }

    public static int P2PStopSearchClient() {
        return 0;
    }

    public static int P2PWakeup(String ip, String deviceId) {
        return 0;
    }

    public static int Time2HL(int year, int month, int day, int hour, int minute, int second, int millisecond, int[] out) {
        return 0;
    }

    private static final SecretKeySpec KEY = new SecretKeySpec("p2ptransdk-stand".getBytes(StandardCharsets.US_ASCII), "AES");

    /** AES of the UTF-8 text, written as Base64 text with a 0 after it; returns its length. */
    public static int Encrypt(String text, byte[] out) {
        return crypt(Cipher.ENCRYPT_MODE, text, out);
    }

    /** The reverse of Encrypt: the text, UTF-8 and 0-terminated in out; -1 when it isn't ours. */
    public static int Decrypt(String text, byte[] out) {
        return crypt(Cipher.DECRYPT_MODE, text, out);
    }

    private static int crypt(int mode, String text, byte[] out) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            byte[] result = mode == Cipher.ENCRYPT_MODE
                    ? Base64.getEncoder().encode(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)))
                    : cipher.doFinal(Base64.getDecoder().decode(text.trim()));
            if (result.length >= out.length) {
                return -1;
            }
            System.arraycopy(result, 0, out, 0, result.length);
            out[result.length] = 0;
            return result.length;
        } catch (Exception e) {
            return -1;
        }
    }
}
