/*
 * Static facade that a UI layer calls to manage cameras through CameraManager, to drive live and
 * replay video through the drawer slot held by ImageDrawerManager, and to send settings commands
 * to a device. Viewing goes start then stop. Start registers the id in slot 0, builds the drawer
 * and audio player, mounts the drawer in the given layout, and then starts the device stream. Stop
 * halts the stream, stops the drawer and releases it. Each settings method packs a small binary
 * payload with PacketWriter and passes it, a command code and the listener to
 * CameraManager.sendCameraCmd. Times cross to the device as a pair of ints made by
 * p2ptransdk.Time2HL.
 */
package com.example.mirelia.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.LinearLayout;

import com.example.mirelia.network.entity.ISettingListener;

import java.util.TimeZone;

import p2ptran.sdk.p2ptransdk;

public class DeviceUtils {
    public static final String TAG = "DeviceUtils";
    private static final int MSG_SEARCH_NEARBY_DEVICE = 0;
    /**
     * Shared handle to the slot-0 audio player, refreshed from ImageDrawerManager by each
     * startAudio or stopAudio call; it stays null until a drawer set has been created.
     */
    public static AudioPlayer audioPlayer;

    public static void init(Context context) {
        // Hands CameraManager the ImageDrawerManager singleton, which implements DataCallback and
        // routes incoming image and audio data into slot 0.
        CameraManager.start(ImageDrawerManager.Instant(), context);
    }

    public static void connectDevice(String deviceId, String deviceName, String devicePsw, String deviceType, boolean isShare, String shareBy, String deviceP2pIp) {
        CameraManager.addCamera(deviceId, deviceName, devicePsw, deviceType, isShare, shareBy, deviceP2pIp);
    }

    //give a open for doorbell control
    public static void startDoorBell(String mDeviceUid) {
        CameraManager.startCamera(mDeviceUid);
    }

    public static void deleteAllDevice() {
        // Ids are copied into an array before any deletion, so the delete loop never indexes
        // cameraList while deletions may be changing it; with no cameras both loops do nothing.
        int nCameraCount = CameraManager.getCameraCount();
        String[] strId = new String[nCameraCount];
        for (int i = 0; i < nCameraCount; i++) {
            CameraConnection camera = CameraManager.cameraList.get(i);
            strId[i] = camera.getCameraId();
        }
        for (int i = 0; i < strId.length; i++) {
            CameraManager.deleteCamera(strId[i]);
        }
    }

    public static void deleteSingleDevice(String deviceId) {
        // Null and empty ids are ignored here and in the other guarded methods below, so nothing
        // reaches CameraManager for them.
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        CameraManager.deleteCamera(deviceId);
    }

    public static void startRecord(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        Log.d(TAG, "startRecord");
        CameraManager.startAudio(deviceId, 0, 0, 0);
    }

    public static void stopRecord(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        Log.d(TAG, "stopRecode");
        CameraManager.stopAudio(deviceId);
    }

    public static void startPlay(String deviceId, LinearLayout videoLayOut, boolean isShakeHeaderModel, Context context) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        // A new drawer is always built here: the id goes into slot 0 first, then CreateAllDrawer
        // replaces the slot's drawer and audio player, and the slot-0 drawer is taken from the
        // manager.
        OpenGLDrawer imageDrawer = null;
        if (imageDrawer == null) {
            ImageDrawerManager.Instant().AddCameraID(0, deviceId);
            ImageDrawerManager.Instant().CreateAllDrawer(context);
            imageDrawer = ImageDrawerManager.Instant().m_ImageDrawer[0];
        }
        imageDrawer.requestFocus();
        // The first argument is false here and true in startReplay; the shake flag comes straight
        // from the caller.
        imageDrawer.Start(false, isShakeHeaderModel);
        imageDrawer.setUuid(deviceId);
        Log.d(TAG, deviceId);
        // The layout is cleared so only this drawer is shown, and the stream starts last, once the
        // drawer is running and attached, so frames reaching OnImageData find a drawer in slot 0.
        videoLayOut.removeAllViews();
        videoLayOut.addView(imageDrawer);
        CameraManager.startStream(deviceId, 0, 0, 0);
    }

    public static void stopPlay(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        // the stream stops first: a frame drawn after Stop() would start the drawer's timer again
        CameraManager.stopStream(deviceId, 0, 0);
        OpenGLDrawer imageDrawer = ImageDrawerManager.Instant().m_ImageDrawer[0];
        if (imageDrawer != null) {
            imageDrawer.Stop();
            imageDrawer.setUuid(deviceId);
        }
        // Releasing the drawer slot means saveImg does nothing until the next startPlay or
        // startReplay, which creates a fresh drawer.
        ImageDrawerManager.Instant().DeleteAllDrawer();
    }

    public static void startReplay(String deviceId, LinearLayout videoLayOut, Context context) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        // Same sequence as startPlay, but the drawer starts with (true, false) and the device is
        // asked to start replay instead of a live stream.
        OpenGLDrawer imageDrawer = null;
        if (imageDrawer == null) {
            ImageDrawerManager.Instant().AddCameraID(0, deviceId);
            ImageDrawerManager.Instant().CreateAllDrawer(context);
            imageDrawer = ImageDrawerManager.Instant().m_ImageDrawer[0];
        }
        imageDrawer.requestFocus();
        imageDrawer.Start(true, false);
        imageDrawer.setUuid(deviceId);
        Log.d(TAG, deviceId);
        videoLayOut.removeAllViews();
        videoLayOut.addView(imageDrawer);
        CameraManager.startReplay(deviceId, 0, 0, 0);
    }

    public static void stopReplay(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        // the stream stops first: a frame drawn after Stop() would start the drawer's timer again
        CameraManager.stopReplay(deviceId, 0, 0);
        OpenGLDrawer imageDrawer = ImageDrawerManager.Instant().m_ImageDrawer[0];
        if (imageDrawer != null) {
            imageDrawer.Stop();
            imageDrawer.setUuid(deviceId);
        }
        // As in stopPlay, the slot is cleared, so later frames are dropped by OnImageData.
        ImageDrawerManager.Instant().DeleteAllDrawer();
    }

    public static void startAudio() {
        // The player is read from slot 0 on each call rather than reused from the static field, so
        // a player recreated by a later CreateAllDrawer is picked up.
        audioPlayer = ImageDrawerManager.Instant().m_audioPlayer[0];
        if (audioPlayer != null) {
            Log.d(TAG, "startAudio");
            audioPlayer.start();
        }
    }

    public static void stopAudio() {
        audioPlayer = ImageDrawerManager.Instant().m_audioPlayer[0];
        if (audioPlayer != null) {
            Log.d(TAG, "stopAudio");
            audioPlayer.stop();
        }
    }

    public static void saveImg(String fileName, String imgName) {
        // Only sets the target file, image name and capture flag on the current drawer, which acts
        // on the flag itself; with no drawer, such as before startPlay or after stopPlay, nothing
        // happens.
        OpenGLDrawer imageDrawer = ImageDrawerManager.Instant().m_ImageDrawer[0];
        if (imageDrawer == null) {
            return;
        }
        imageDrawer.setFileName(fileName);
        imageDrawer.setBitName(imgName);
        imageDrawer.setM_bCapture(true);

    }

    public static void setLightOffSet(String deviceId, int offSet) {
        // The offset is mapped linearly before sending: 0 gives 98, 1 gives 84, 3 gives 56, and
        // each step lowers the value by 14; a negative offset raises it, so -1 gives 112.
        CameraManager.setCameraOffset(deviceId, (98 + offSet * (-14)));
    }

    public static String enCrypt(String oldStr) {
        // The native Encrypt writes into a fixed 1024-byte buffer, which is copied whole into a
        // PacketReader and read back as a string from offset 0.
        byte[] dataOut = new byte[1024];
        p2ptransdk.Encrypt(oldStr, dataOut);
        PacketReader buff = new PacketReader(dataOut.length);
        buff.write(dataOut, dataOut.length);
        return buff.readString(0);
    }

    public static void startSaveMp4Video(String deviceId, String fileName, String videoName) {
        CameraManager.startCameraRecording(deviceId, fileName, videoName);
    }

    public static void stopSaveMp4Video(String deviceId) {
        CameraManager.stopCameraRecording(deviceId);
    }

    public static void searchDevice() {
        // Scanning runs on a new background thread so the caller does not block: five scans 500 ms
        // apart, about 2.5 seconds in all. An interrupt is only printed, and the loop goes on with
        // the next scan.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 5; i++) {
                    p2ptransdk.P2PClientScan();
                    Log.d(TAG, "searchCount:" + i);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public static void setDeviceWifi(String deviceId, String ssid, String wifiPassword, ISettingListener settingListener) {
        // Payload order: ssid, then password, each written with a width of 32, then two zero bytes
        // and ten zero reserved bytes. The length sent is the writer's position after these
        // writes, not its 100-byte capacity.
        PacketWriter bufferOut = new PacketWriter(100);
        bufferOut.writeString(ssid, 32);
        bufferOut.writeString(wifiPassword, 32);
        bufferOut.writeByte((byte) 0);
        bufferOut.writeByte((byte) 0);
        byte[] reserved = new byte[10];
        bufferOut.writeBytes(reserved);
        CameraManager.sendCameraCmd(deviceId, 2004, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void setDeviceScreenOrentation(String deviceId, int mirror, int flip, ISettingListener settingListener) {
        // Layout: zero short, mirror, flip, zero short. The byte casts keep only the low 8 bits,
        // so a mirror of 257 is sent as 1.
        PacketWriter bufferOut = new PacketWriter(100);
        bufferOut.writeShort((short) 0);
        bufferOut.writeByte((byte) mirror);
        bufferOut.writeByte((byte) flip);
        bufferOut.writeShort((short) 0);
        CameraManager.sendCameraCmd(deviceId, 2076, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void searchDeviceScreenOrentation(String deviceId, ISettingListener settingListener) {
        // Query commands like this one carry just two zero shorts; only the command code tells
        // them apart.
        PacketWriter bufferOut = new PacketWriter(100);
        bufferOut.writeShort((short) 0);
        bufferOut.writeShort((short) 0);
        CameraManager.sendCameraCmd(deviceId, 2074, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void setDevicePsw(String deviceId, String oldPsw, String newPsw, ISettingListener settingListener) {
        // Both passwords pass through enCrypt before packing, so the device receives the encrypted
        // strings, each written with a width of 32.
        String oPsw = enCrypt(oldPsw);
        String nPsw = enCrypt(newPsw);
        PacketWriter bufferOut = new PacketWriter(100);
        bufferOut.writeString(oPsw, 32);
        bufferOut.writeString(nPsw, 32);
        CameraManager.sendCameraCmd(deviceId, 2014, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void setVideoDPI(String deviceId, short resolution, ISettingListener settingListener) {
        // Layout: zero short, the caller's resolution, the constant 25, zero short.
        PacketWriter bufferOut = new PacketWriter(100);
        bufferOut.writeShort((short) 0);
        bufferOut.writeShort(resolution);
        bufferOut.writeShort((short) 25);
        bufferOut.writeShort((short) 0);
        CameraManager.sendCameraCmd(deviceId, 2008, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void searchVideoDpi(String deviceId, ISettingListener settingListener) {
        // A capacity of 4 fits the two shorts exactly.
        PacketWriter bufferOut = new PacketWriter(4);
        bufferOut.writeShort((short) 0);
        bufferOut.writeShort((short) 0);
        CameraManager.sendCameraCmd(deviceId, 2006, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void setRecordMode(String deviceId, int mode, ISettingListener settingListener) {
        // Same layout as setBodySensity, setMoveInfo, sendVoiceSensity and sendSetWorkMode: zero
        // short, the value as one byte, then a zero byte; only the command code differs.
        PacketWriter bufferOut = new PacketWriter(100);
        bufferOut.writeShort((short) 0);
        bufferOut.writeByte((byte) mode);
        bufferOut.writeByte((byte) 0);
        CameraManager.sendCameraCmd(deviceId, 2026, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    //search current SD mode
    public static void searchRecodeMode(String deviceId, ISettingListener settingListener) {
        PacketWriter bufferOut = new PacketWriter(4);
        bufferOut.writeShort((short) 0);
        bufferOut.writeShort((short) 0);
        CameraManager.sendCameraCmd(deviceId, 2024, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void setBodySensity(String deviceId, int sensitivity, ISettingListener settingListener) {
        PacketWriter bufferOut = new PacketWriter(100);
        bufferOut.writeShort((short) 0);
        bufferOut.writeByte((byte) sensitivity);
        bufferOut.writeByte((byte) 0);
        CameraManager.sendCameraCmd(deviceId, 2034, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    //search preset bodysensitivity
    public static void searchBodySensity(String deviceId, ISettingListener settingListener) {
        PacketWriter bufferOut = new PacketWriter(4);
        bufferOut.writeShort((short) 0);
        bufferOut.writeShort((short) 0);
        CameraManager.sendCameraCmd(deviceId, 2032, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void setMoveInfo(String deviceId, int info, ISettingListener settingListener) {
        PacketWriter bufferOut = new PacketWriter(100);
        bufferOut.writeShort((short) 0);
        bufferOut.writeByte((byte) info);
        bufferOut.writeByte((byte) 0);
        CameraManager.sendCameraCmd(deviceId, 2030, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void searchMoveInfo(String deviceId, ISettingListener settingListener) {
        PacketWriter bufferOut = new PacketWriter(4);
        bufferOut.writeShort((short) 0);
        bufferOut.writeShort((short) 0);
        CameraManager.sendCameraCmd(deviceId, 2028, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void setFormatSDcard(String deviceId, ISettingListener settingListener) {
        // Besides the device id, the format request carries only the same two zero shorts as the
        // query commands.
        PacketWriter bufferOut = new PacketWriter(4);
        bufferOut.writeShort((short) 0);
        bufferOut.writeShort((short) 0);
        CameraManager.sendCameraCmd(deviceId, 2022, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    @TargetApi(3)
    public static void setTime(String deviceId, ISettingListener settingListener) {
        // The clock is read in the Etc/GMT+0 zone. Time's month is zero-based, hence the +1 before
        // Time2HL, and milliseconds are passed as 0.
        TimeZone timeZone = TimeZone.getTimeZone("Etc/GMT+0");
        Time t = new Time(timeZone.toString());
        t.setToNow();
        int[] time = new int[2];
        p2ptransdk.Time2HL(t.year, t.month + 1, t.monthDay, t.hour, t.minute, t.second, 0, time);
        PacketWriter bufferOut = new PacketWriter(100);
        // time[1] is written before time[0]; searchReplayData writes its time pairs in the same
        // order.
        bufferOut.writeInt(time[1]);
        bufferOut.writeInt(time[0]);
        CameraManager.sendCameraCmd(deviceId, 2020, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void setTimeZone(String deviceId, ISettingListener settingListener) {
        TimeZone tz = TimeZone.getDefault();
        PacketWriter bufferOut = new PacketWriter(300);
        // The raw offset ignores daylight saving and is turned from milliseconds into minutes:
        // UTC+5:30 gives 19,800,000 ms, then 330; UTC-5 gives -300. Integer division truncates
        // toward zero.
        int minute = tz.getRawOffset() / 1000 / 60;
        String name = tz.getID();
        bufferOut.writeInt(minute);
        // The zone ID, such as Europe/Paris, is written with a width of 256, followed by ten zero
        // reserved bytes.
        bufferOut.writeString(name, 256);
        byte[] reserved = new byte[10];
        bufferOut.writeBytes(reserved);
        CameraManager.sendCameraCmd(deviceId, 2018, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void sendScreenOrientation(String deviceId, int orientation, ISettingListener settingListener) {
        int channel = 1;
        // Orientations 1 and 2 pick channel 1, and every other value picks channel 2, so 0 or 3
        // gives 2; the initial 1 is always overwritten.
        if (orientation == 1 || orientation == 2) {
            channel = 1;
        } else {
            channel = 2;
        }
        PacketWriter bufferOut = new PacketWriter(100);
        bufferOut.writeShort((short) channel);
        bufferOut.writeShort((short) orientation);
        // After channel and orientation come one byte of 4 and seven zero bytes.
        bufferOut.writeByte((byte) 4);
        bufferOut.writeByte((byte) 0);
        bufferOut.writeByte((byte) 0);
        bufferOut.writeByte((byte) 0);
        bufferOut.writeByte((byte) 0);
        bufferOut.writeByte((byte) 0);
        bufferOut.writeByte((byte) 0);
        bufferOut.writeByte((byte) 0);
        CameraManager.sendCameraCmd(deviceId, 2048, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void searchDeviceInfo(String deviceId, ISettingListener settingListener) {
        PacketWriter bufferOut = new PacketWriter(4);
        bufferOut.writeShort((short) 0);
        bufferOut.writeShort((short) 0);
        CameraManager.sendCameraCmd(deviceId, 2000, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void searchDeviceWifi(String deviceId, ISettingListener settingListener) {
        // Only 4 of the 64 bytes are written, and only that written length is sent.
        PacketWriter bufferOut = new PacketWriter(64);
        bufferOut.writeShort((short) 0);
        bufferOut.writeShort((short) 0);
        CameraManager.sendCameraCmd(deviceId, 2042, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void searchTimeZone(String deviceId, ISettingListener settingListener) {
        PacketWriter bufferOut = new PacketWriter(4);
        bufferOut.writeShort((short) 0);
        bufferOut.writeShort((short) 0);
        CameraManager.sendCameraCmd(deviceId, 2016, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void searchReplayData(String deviceId, int year, int monthOfYear, int dayOfMonth) {
        // The id is copied char by char into a fixed 24-byte field: each char keeps its low 8
        // bits, a shorter id is zero-padded, and an id longer than 24 chars throws
        // ArrayIndexOutOfBoundsException.
        byte[] strID = new byte[24];
        for (int i = 0; i < deviceId.length(); i++) {
            strID[i] = (byte) deviceId.charAt(i);
        }
        int[] timeBegin = new int[2];
        // The range spans the whole day, 00:00:00.000 to 23:59:59.999. The month goes to Time2HL
        // as given, whereas setTime adds one to Time's zero-based month before the same call.
        p2ptransdk.Time2HL(year, monthOfYear, dayOfMonth, 0, 0, 0, 0, timeBegin);
        int[] timeEnd = new int[2];
        p2ptransdk.Time2HL(year, monthOfYear, dayOfMonth, 23, 59, 59, 999, timeEnd);
        PacketWriter bufferOut = new PacketWriter(100);
        // Payload: the 24-byte id, a zero int, then the begin and end times, each written as its
        // second element followed by its first.
        bufferOut.writeBytes(strID);
        bufferOut.writeInt(0);
        bufferOut.writeInt(timeBegin[1]);
        bufferOut.writeInt(timeBegin[0]);
        bufferOut.writeInt(timeEnd[1]);
        bufferOut.writeInt(timeEnd[0]);
        // Sent with sendCameraCmdPlain, which takes no settings listener.
        CameraManager.sendCameraCmdPlain(deviceId, 2002, 100, bufferOut.buffer, bufferOut.position);
    }

    public static int replayPlay(String strCameraID, int[] fileHandler, final int year, final int month, final int day, final int hour, final int minute, final int second) {
        // Delegates entirely; the return value comes from CameraManager.startPlayback, and
        // fileHandler is passed through.
        return CameraManager.startPlayback(strCameraID, fileHandler, year, month, day, hour, minute, second);
    }

    public static int replayStop(String deviceid) {
        return CameraManager.stopPlayback(deviceid);
    }

    public static int replayPause(String deviceid) {
        return CameraManager.pausePlayback(deviceid);
    }

    public static void hl2TimeArray(int highTime, int lowTime, int[] timeArray) {
        // Passes the two ints, high first, to HL2Time, which writes its result into the caller's
        // timeArray.
        p2ptransdk.HL2Time(highTime, lowTime, timeArray);
    }

    public static void sendVoiceSensity(String deviceId, int sensitivity, ISettingListener settingListener) {
        PacketWriter bufferOut = new PacketWriter(100);
        bufferOut.writeShort((short) 0);
        bufferOut.writeByte((byte) sensitivity);
        bufferOut.writeByte((byte) 0);
        CameraManager.sendCameraCmd(deviceId, 2080, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void sendSearchVoiceSensibly(String deviceId, ISettingListener settingListener) {
        PacketWriter bufferOut = new PacketWriter(4);
        bufferOut.writeShort((short) 0);
        bufferOut.writeShort((short) 0);
        CameraManager.sendCameraCmd(deviceId, 2082, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void weakUpBell(String mDeviceID) {
        CameraManager.wakeUpCamera(mDeviceID);
    }

    public static int getDeviceLive(String mDeviceID) {
        return CameraManager.getCameraLive(mDeviceID);
    }

    public static void saveDeviceImg(String deviceId) {

    }

    public static void searchDeviceUpgrade(String deviceUid, ISettingListener settingListener) {
        // Both upgrade commands carry the same two zero shorts and differ only in command code.
        PacketWriter bufferOut = new PacketWriter(4);
        bufferOut.writeShort((short) 0);
        bufferOut.writeShort((short) 0);
        CameraManager.sendCameraCmd(deviceUid, 2060, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void requestDeviceUpgrade(String deviceUid, ISettingListener settingListener) {
        PacketWriter bufferOut = new PacketWriter(4);
        bufferOut.writeShort((short) 0);
        bufferOut.writeShort((short) 0);
        CameraManager.sendCameraCmd(deviceUid, 2062, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static int getCameraCount() {
        return CameraManager.getCameraCount();
    }

    public static CameraConnection getCamera(int index) {
        // Pairs with getCameraCount for loops over indexes 0 to count minus 1.
        return CameraManager.getCameraAt(index);
    }

    public static void scanDevice() {
        // Unlike searchDevice, this runs one scan on the calling thread.
        p2ptransdk.P2PClientScan();
    }

    public static void setMP4FilePath(String strCameraID, String mp4Path) {

    }

    public static void sendSetWorkMode(String deviceId, int mode, ISettingListener settingListener) {
        // A capacity of 64, but only the 4 bytes written are sent; the layout matches
        // setRecordMode.
        PacketWriter bufferOut = new PacketWriter(64);
        bufferOut.writeShort((short) 0);
        bufferOut.writeByte((byte) mode);
        bufferOut.writeByte((byte) 0);
        CameraManager.sendCameraCmd(deviceId, 2102, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }

    public static void sendSearchWorkMode(String deviceId, ISettingListener settingListener) {
        PacketWriter bufferOut = new PacketWriter(4);
        bufferOut.writeShort((short) 0);
        bufferOut.writeShort((short) 0);
        CameraManager.sendCameraCmd(deviceId, 2104, 100, bufferOut.buffer, bufferOut.position, settingListener);
    }
}
