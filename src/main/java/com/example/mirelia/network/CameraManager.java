/*
 * Static registry and front end over the p2ptransdk native library for a set of camera
 * connections. start creates the native reader, decoder and search client, then the local IP
 * monitor and a FrameReader thread that polls the shared readerHandle. stop tears these down and
 * dereferences readerThread, so it must follow start. Each per-camera call finds a
 * CameraConnection in the shared cameraList by ID and forwards to it. These calls return 1 when
 * the ID is not registered and otherwise 0, or pass back the connection's own result.
 */
package com.example.mirelia.network;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.example.mirelia.network.entity.FileItem;
import com.example.mirelia.network.entity.ISettingListener;
import com.example.mirelia.network.entity.ReplayFileList;
import com.example.mirelia.network.entity.SearchResult;

import java.util.ArrayList;
import java.util.List;

import p2ptran.sdk.p2ptransdk;

public class CameraManager{
    /**
     * Native reader handle from P2PCreateReader; the search client and the FrameReader thread both
     * use it, and stop deletes it.
     */
    static int readerHandle = 0;
    static FrameReader readerThread = null;
    static LocalIpMonitor searchHelper = new LocalIpMonitor();
    /**
     * Passed to every connection created in addCamera; nothing in this class assigns it.
     */
    static Handler handler = null;
    /**
     * Callback given to start, handed to connections by startStream and startReplay.
     */
    static DataCallback notifyListener = null;
    /**
     * Positions returned by indexOfCamera stay valid only until the next addCamera or deleteCamera
     * changes this list.
     */
    public static List<CameraConnection> cameraList = new ArrayList<CameraConnection>();

    /**
     * Set by start and used by addCamera, so start must run first or new connections get a null
     * context.
     */
    private static  Context appContext;

    /**
     * The reader is created before the search client because the client is given its handle, and
     * the reader thread starts last so it polls a handle that already exists; always returns 0.
     */
    public static int start(DataCallback notify,Context ctx){
        appContext = ctx;
        notifyListener = notify;
        readerHandle=p2ptransdk.P2PCreateReader();
        p2ptransdk.InitFrameDecoderLib();
        p2ptransdk.InitP2P("");
        p2ptransdk.P2PStartSearchClient(readerHandle,9000);
        searchHelper.start(ctx);
        readerThread = new FrameReader(ctx);
        readerThread.start(readerHandle);
        return 0;
    }

    /**
     * The reader thread is joined first so no poll runs while the native objects are released, and
     * the reader object is deleted last; registered connections are left untouched.
     */
    public static int stop(){
        readerThread.stop();
        searchHelper.stop();
        p2ptransdk.P2PStopSearchClient();
        p2ptransdk.DeInitP2P();
        p2ptransdk.DeInitFrameDecoderLib();
        p2ptransdk.P2PDeleteObject(readerHandle);
        return 0;
    }

    public static int wakeUpCamera(String strCameraID) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        return item.wakeUp();
    }

    public static int getCameraLive(String strCameraID) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        return item.checkLive();
    }

    public static int getCameraCount(){
        return cameraList.size();
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to getCameraCount() - 1.
     */
    public static CameraConnection getCameraAt(int nIndex){
        return cameraList.get(nIndex);
    }


    /**
     * Linear scan where the first match wins; a null or empty ID gives -1 without scanning, and
     * because equals is called on the argument, connections whose ID is null simply never match.
     */
    static int indexOfCamera(String strCameraID) {
        if (TextUtils.isEmpty(strCameraID)) {
            return -1;
        }
        int size = cameraList.size();
        for (int i = 0; i < size; ++i) {
            CameraConnection item = cameraList.get(i);
            if (strCameraID.equals(item.getCameraId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike indexOfCamera there is no empty check, so a null ID throws NullPointerException as
     * soon as the list has an element.
     */
    public static CameraConnection findCamera(String strCameraID){
        int size = cameraList.size();
        for (int i = 0; i < size; ++i) {
            CameraConnection item = cameraList.get(i);
            if (strCameraID.equals(item.getCameraId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same search as findCamera, but connections with a null ID are skipped explicitly; no
     * connection state is checked.
     */
    public static CameraConnection findOnlineCamera(String strCameraID)
    {
        int size = cameraList.size();
        for (int i = 0; i < size; ++i){
            CameraConnection item = cameraList.get(i);
            if(item.getCameraId() == null){
                continue;
            }
            if (strCameraID.equals(item.getCameraId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns 0 once reconnect is called, whatever its outcome.
     */
    public static int reconnectCamera(String strCameraID) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        item.reconnect();
        return 0;
    }

    public static int setCameraOffset(String strCameraID, int offset) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        item.setOffset(offset);
        return 0;
    }

    static int setCameraNatAddress(String strCameraID, String strLocalNATAddr, String strRemoteNATAddr) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        item.setNatAddresses(strLocalNATAddr, strRemoteNATAddr);
        return 0;
    }

    /**
     * Gives an empty string, not null, for an unknown ID; getCameraNatRemote does the same.
     */
    static String getCameraNatLocal(String strCameraID) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return "";
        }
        CameraConnection item = cameraList.get(pos);
        return item.getLocalNatAddr();
    }

    static String getCameraNatRemote(String strCameraID) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return "";
        }
        CameraConnection item = cameraList.get(pos);
        return item.getRemoteNatAddr();
    }

    /**
     * Stopping before starting means each call begins from a stopped connection, so on a running
     * camera it acts as a restart.
     */
    public static int startCamera(String strCameraID) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        item.stopConnection();
        item.startConnection();
        Log.d("testevent", "startCamera()" + strCameraID +"threadid:"+ Thread.currentThread().getId());
        return 0;
    }

    public static int stopCamera(String strCameraID) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        item.stopConnection();
        Log.d("testevent", "stopCamera()" + strCameraID +"threadid:"+ Thread.currentThread().getId());
        return 0;
    }

    public static int startCameraRecording(String strCameraID, String fileName , String videoName) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        item.startRecording(fileName,videoName);
        return 0;
    }

    public static int stopCameraRecording(String strCameraID) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        item.stopRecording();
        return 0;
    }

    /**
     * A duplicate ID returns 1 and changes nothing; a null deviceType throws NullPointerException
     * after the connection has been built but before it is registered.
     */
    public static int addCamera(String strCameraID, String strCameraName, String strPassword, String deviceType,
                                boolean isShare,String shareBy, String cameraP2pIp) {
        if (indexOfCamera(strCameraID) != -1) {
            return 1;
        }
        CameraConnection cameraItem = new CameraConnection(appContext);
        cameraItem.init(strCameraID, strCameraName, strPassword,handler,deviceType,isShare,shareBy);
        if (TextUtils.isEmpty(cameraP2pIp)) {
            cameraP2pIp = "0.0.0.0-0";
        }
        cameraItem.setCameraIp(cameraP2pIp);
        // Only TYPE_CAMERA devices connect here; other types are registered idle until startCamera
        // is called.
        if(deviceType.equals(Constants.TYPE_CAMERA)) {
            cameraItem.startConnection();
            Log.d("testevent", "AddCamera() deviceType=" + deviceType + "threadid:" + Thread.currentThread().getId());
        }
        // The connection joins the list only after startConnection, so lookups cannot reach it
        // before that call.
        cameraList.add(cameraItem);
        Log.d("testevent", "AddCamera()"+ strCameraID +"threadid:"+ Thread.currentThread().getId());
        return 0;
    }


    public void onIp(String ip) {
    }

    /**
     * The connection is stopped only if not already closed, then reset, then removed at the
     * position found by the lookup.
     */
    public static int deleteCamera(String strCameraID) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        if (!item.isClosed()) {
            item.stopConnection();
        }
        item.onReset();
        cameraList.remove(pos);
        Log.d("testevent", "DeleteCamera()"+ strCameraID +"threadid:"+ Thread.currentThread().getId());
        return 0;
    }

    /**
     * AudioProcessor is static, so each startStream re-initialises it and each stopStream releases
     * it, whichever camera is named.
     */
    public static int startStream(String strCameraID, int nChannel, int nStreamID, int nUserID) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        AudioProcessor.init(1,"");
        CameraConnection item = cameraList.get(pos);
        item.startLive(nChannel, nStreamID, nUserID, notifyListener);
        return 0;
    }

    public static int stopStream(String strCameraID, int nChannel, int nStreamID) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        AudioProcessor.release();
        CameraConnection item = cameraList.get(pos);
        item.stopLive(nChannel, nStreamID);
        return 0;
    }


    public static int startAudio(String strCameraID, int nChannel, int nStreamID,int nUserID){
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        item.startAudio(nChannel,nStreamID,nUserID);
        return 0;
    }

    public static int stopAudio(String strCameraID){
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        item.stopAudio();
        return 0;
    }

    /**
     * Zero year, month or day returns -1 before the lookup, distinct from 1 for an unknown camera.
     */
    public static int startPlayback(String strCameraID, int[] fileHandler,
                                  int year, int month, int day, int hour, int minute, int second) {
        if(year == 0 || month == 0 || day == 0){
            return -1;
        }
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        int[] timeBegin = new int[2];
        // Time2HL fills both elements of timeBegin; sendFileHandle receives element 1 before
        // element 0.
        p2ptransdk.Time2HL(year, month, day, hour, minute, second, 0, timeBegin);

        int time = hour*3600 + minute*60 + second;
        CameraConnection item = cameraList.get(pos);
        item.sendFileHandle(fileHandler, timeBegin[1], timeBegin[0]);
        return 0;
    }

    /**
     * Compares on a seconds-of-day scale, matching startPlayback, where 01:02:03 gives 3723. Both
     * bounds are inclusive and the first matching file wins. Returns null on an empty list or when
     * nothing matches.
     */
    public static int[] findReplayHandle(int time){
        int time1 = 0;
        int time2 = 0;
        int[] mHandle = null;
        // Reads whatever search result the ReplayFileList singleton currently holds, so the answer
        // reflects the last search.
        SearchResult searchResult = ReplayFileList.Instant().GetSearchResult();
        if(searchResult.fileItem.size() > 0) {
            for (int i = 0; i < searchResult.fileItem.size(); i++) {
                FileItem item = searchResult.fileItem.get(i);
                time1 = item.fileBeginTime.hour * 3600 + item.fileBeginTime.minute * 60 + item.fileBeginTime.second;
                time2 = item.fileEndTime.hour * 3600 + item.fileEndTime.minute * 60 + item.fileEndTime.second;
                // For a file from 10:00:00 to 10:05:00 the bounds are 36000 and 36300, so a time
                // of 36150 selects it and 36301 moves on to the next file.
                if(time < time1 ||time > time2) continue;
                mHandle = item.fileHandler;
                break;
            }
        }
        return mHandle;
    }

    public static int stopPlayback(String deviceid){
        int pos = indexOfCamera(deviceid);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        item.stopPlayback();
        return 0;
    }

    public static int pausePlayback(String deviceid){
        int pos = indexOfCamera(deviceid);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        item.pausePlayback();
        return 0;
    }

    public static int startReplay(String strCameraID, int nChannel, int nStreamID,int nUserID){
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        item.startReplay(nChannel, nStreamID, nUserID, notifyListener);
        return 0;
    }

    public static int stopReplay(String strCameraID, int nChannel, int nStreamID){
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        item.stopReplay(nChannel,nStreamID);
        return 0;
    }

    /**
     * The listener is set before sending so the command's reply can reach it, and it stays on the
     * connection afterwards; sendCameraCmdPlain keeps whatever listener was last set.
     */
    public static int sendCameraCmd(String strCameraID, int cmd,int nRequestID,byte[] data,int nLen,ISettingListener settingListener) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        item.setSettingListener(settingListener);
        Log.d("testevent", "SendCameraCMD() theardid=" + Thread.currentThread().getId() +" cmd="+cmd);
        return item.sendCommand(cmd, nRequestID, data, nLen);
    }

    public static int sendCameraCmdPlain(String strCameraID, int cmd,int nRequestID,byte[] data,int nLen) {
        int pos = indexOfCamera(strCameraID);
        if (pos == -1) {
            return 1;
        }
        CameraConnection item = cameraList.get(pos);
        Log.d("testevent", "SendCameraCMD() theardid=" + Thread.currentThread().getId() + " cmd=" + cmd);
        return item.sendCommand(cmd, nRequestID, data, nLen);
    }

    static String getLocalAddress(){
        return searchHelper.getLocalAddress();
    }

    /**
     * Starts a native client scan and always returns 0; results come back through the native
     * reader.
     */
    public static int scanClients(){
        p2ptransdk.P2PClientScan();
        return 0;
    }
}
