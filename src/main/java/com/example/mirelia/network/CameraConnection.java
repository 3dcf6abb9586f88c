/*
 * Keeps one peer-to-peer session with a camera through the native p2ptransdk layer. The caller
 * calls init, then setCameraIp, then startConnection. startConnection creates the native handles,
 * logs in, opens the live and replay readers and starts a worker thread that runs run. run keeps
 * calling processFrame, which takes frames from the shared reader. Session events update
 * connectState and streamState and are posted on EventBus; replies to settings requests go to the
 * ISettingListener or are posted as events. stopConnection ends the loop and then releases the
 * streams and handles, and the closed flag keeps start and stop from running twice.
 */
package com.example.mirelia.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.example.mirelia.network.entity.FileItem;
import com.example.mirelia.network.entity.FileTime;
import com.example.mirelia.network.entity.ISettingListener;
import com.example.mirelia.network.entity.MyBodySensity;
import com.example.mirelia.network.entity.MyDeviceInfo;
import com.example.mirelia.network.entity.MyDeviceVoiceSense;
import com.example.mirelia.network.entity.MyDeviceWifi;
import com.example.mirelia.network.entity.MyMoveInfo;
import com.example.mirelia.network.entity.MyRecodeMode;
import com.example.mirelia.network.entity.MyScreenOrientation;
import com.example.mirelia.network.entity.MyTimeZone;
import com.example.mirelia.network.entity.MyVideoDPI;
import com.example.mirelia.network.entity.ReplayFileList;

import de.greenrobot.event.EventBus;

import p2ptran.sdk.p2ptransdk;

/**
 * One instance owns the native reader, client and search-session handles for one camera, plus its
 * live, replay and audio helpers; its run method is the frame-polling loop executed on
 * workerThread.
 */
public class CameraConnection implements Runnable {



    private Context context;
    /**
     * processFrame calls settingListener with no null check when a settings reply arrives, so a
     * listener must be set before any request whose reply is handled in the second switch.
     */
    public void setSettingListener(ISettingListener settingListener) {
        this.settingListener = settingListener;
    }

    private ISettingListener settingListener;

	/**
	 * The constructor runs after the field initializers, so connectState and streamState both
	 * start at 1 here even though the field declarations say 0 and 1; the three native handles
	 * start at 0, which reconnect and startLive test for.
	 */
	public CameraConnection(Context context) {
        this.context=context;
		client = 0;
		searchSession = 0;
		reader = 0;
		connectState = 1;
        streamState=1;
		liveStream = new StreamPlayer2();
		replayStream = new StreamPlayer();
		audioStream = new AudioSender();
	}


    public int getConnectState() {
        return connectState;
    }
    public int getStreamState() {
        return streamState;
    }

    /**
     * The host passed to the native wake-up call is cameraIp up to its first '-', so "a-b" gives
     * "a"; if cameraIp has no '-', indexOf returns -1 and substring throws, so setCameraIp must
     * have stored such a value first.
     */
    public int wakeUp(){
        return p2ptransdk.P2PWakeup(this.cameraIp.substring(0,this.cameraIp.indexOf("-")), cameraId);
    }

    /**
     * Uses the same host extraction as wakeUp, so the same '-' precondition on cameraIp applies.
     */
    public int checkLive(){

        return p2ptransdk.P2PGetLive(this.cameraIp.substring(0,this.cameraIp.indexOf("-")), cameraId);
    }
    
    public String getCameraId() {
        return cameraId;
    }
    public String getCameraIp() { return cameraIp;}
    public void setCameraIp(String cameraIp) { this.cameraIp=cameraIp;}

    public String getDeviceType() {
        return deviceType;
    }


    public boolean isShare() {
        return isShare;
    }

    public String getShareBy() {
        return shareBy;
    }

    public int setCameraName(String strName) {
		this.cameraName = strName;
		return 0;
	}
	
	public int setPassword(String strPassword) {
		this.password = strPassword;
		return 0;
	}
	
	public String getCameraName() {
		return cameraName;
	}
	
	public String getPassword() {
	    return password;
	}
	
	/**
	 * Returns the whole cameraIp string, including any part after '-', unlike the host passed by
	 * wakeUp and checkLive.
	 */
	public String getHost() {
		return cameraIp;
	}

	/**
	 * One offset is applied to both the live and replay players, so they cannot be given different
	 * offsets through this method.
	 */
	public void setOffset(int nOffset) {
		this.liveStream.setOffset(nOffset);
		this.replayStream.setOffset(nOffset);
	}

	public void setLiveBufferSize(int liveBuffSize) {
		this.liveStream.setLiveBuffSize(liveBuffSize);
	}

	public void setReplayBufferSize(int replayBuffSize) {
	}

	public void setAudioEncodeType(int nAudioEncodeType) {
		this.audioStream.setEncodeType(nAudioEncodeType);
	}

	/**
	 * Recording takes its data only from the live player; replay sessions are not recorded through
	 * this class.
	 */
	public void startRecording(String fileName, String videoName) {
		this.liveStream. startRecord(fileName, videoName);
	}

	public void stopRecording() {
	    this.liveStream.stopRecord();
	}

	/**
	 * Duplex, rate and indicator values are written only by the login-reply branch of
	 * processFrame, so their getters return 0 until a successful login has been processed.
	 */
	private void setDuplexSize(int duplexSize){
	    this.duplexSize = duplexSize;
    }

    public int getDuplexSize() {
	    return duplexSize;
    }

    private void setRateType(int rateType){
	    this.rateType = rateType;
    }

    public int getRateType() {
        return rateType;
    }

    private void setIndicatorType(int statusIndicator) { indicatorType = statusIndicator;}

    public int getIndicatorType() {
        return indicatorType;
    }


    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    /**
     * Returns 0 when no frame is waiting, so run sleeps; 1 after handling any frame, so run polls
     * again at once; and -1 only for an empty replay list, which also makes run sleep. Every path
     * that obtained a frame frees it exactly once with P2PReaderFreeFrame.
     */
    private int processFrame(){
        int frame = p2ptransdk.P2PReaderGetFrame(reader);
        if (frame == 0)
        {
            return 0;
        }
        // Frames whose user data is 0 are treated as session events and decoded in the shared
        // 100000-byte buffer; any other value falls through to the reply parser further down.
        int nRequestID = p2ptransdk.P2PFrameGetUserData(frame);
        if (nRequestID == 0)
        {
            int length = p2ptransdk.P2PFrameGetLength(frame);
            int cmd = p2ptransdk.P2PFrameGetMsg(frame);
            // The shared buffer has a fixed size, so a length outside 0..buffer length is dropped
            // before any copy; the frame is still freed, and 1 is returned so polling continues.
            if (length < 0 || length > buffer.buffer.length) {
                p2ptransdk.P2PReaderFreeFrame(frame);
                return 1;
            }
            switch(cmd){
                case 1: // 重新搜索
                    // A request to search again reuses the existing search session rather than
                    // creating a new one.
                    p2ptransdk.P2PClientSearch(searchSession);
                    Log.d("P2PFrameGetData","搜索  "+streamState +" === "+ connectState);
                    break;
                case 2: // 搜索成功
                    p2ptransdk.P2PFrameGetData(frame, buffer.buffer, length);
                    buffer.reset();
                    // The found address is read as a 64-byte string and handed to the client, so
                    // the client knows where to connect.
                    String strAddr = buffer.readString(64);
                    p2ptransdk.P2PClientSetAddr(client, strAddr);
                    Log.d("P2PFrameGetData","搜索成功  strAddr="+strAddr +" === "+ connectState);
                    break;
                case 4: // 连接状态
                    p2ptransdk.P2PFrameGetData(frame, buffer.buffer, length);
                    buffer.reset();
                    int nStatus = buffer.readInt();
                    // Statuses 1 and 3 mark an attempt in progress (connectState 0), and 2 and 4
                    // mark it complete (connectState 1); streamState is 1 for the traversal
                    // statuses and 3 for the relay statuses, following the Chinese labels.
                    switch(nStatus){
                    case 1: // 开始穿透
                        connectState = 0;
                        streamState = 1;
                        Log.d("P2PFrameGetData",  "正在穿透  " +streamState +" === "+ connectState);
                        postClientState(0, cameraId,1);
                        break;
                    case 2: // 穿透成功
                        connectState = 1;
                        streamState = 1;
                        postClientState(1, cameraId,1);
                        Log.d("P2PFrameGetData",  "穿透成功  " +streamState +" === "+ connectState);
                        break;
                    case 3:  // 开始转发
                        connectState = 0;
                        streamState = 3;
                        Log.d("P2PFrameGetData",  "正在转发  "+streamState +" === "+ connectState);
                        postClientState(0, cameraId,1);
                        Log.d("CameraItem","CLIENT_SYS_CONNECT=" + Integer.toString(connectState));
                        break;
                    case 4: //转发成功
                        connectState =  1;
                        streamState = 3;
                        Log.d("P2PFrameGetData",  "转发成功  " +streamState +" === "+ connectState);
                        postClientState(1, cameraId,1);
                        break;
                    }
                    break;
                case 5: // 登录结果
                    p2ptransdk.P2PFrameGetData(frame, buffer.buffer, length);
                    buffer.reset();
                    int nLoginStatus = buffer.readInt();
                    // Status 2 is reported as a wrong password with connectState 2 and clientType
                    // 0; any other status is treated as success, and the capability block is
                    // parsed.
                    if (nLoginStatus==2){
                        connectState=2;
                        postClientState(2, cameraId,0);
                        Log.d("P2PFrameGetData",  "密码错误  " +streamState +" === "+ connectState);
                    }else{
                        // The fields must be read in this exact order, four shorts and then
                        // FUNCTION_LENGTH bytes, because PacketReader advances its position with
                        // each read.
                        short nCapability = buffer.readShort();
                        short nCapabilityLength = buffer.readShort();
                        short nLiveBufferSize = buffer.readShort();
                        short nPlaybackBufferSize = buffer.readShort();
                        byte[] function = buffer.readBytes(Constants.FUNCTION_LENGTH);
                        // deviceType comes from init and is dereferenced here, so init must have
                        // been given a non-null type before a login reply arrives.
                        if(deviceType.equals(Constants.TYPE_BELL)||deviceType.equals(Constants.TYPE_LOW_POWER_CAMERA)) {
                            EventBus.getDefault().post(new TestEvent("com.auvilink.bell.wake.up"));
                        }

                        // Byte 2 of the function block is taken as the audio encode type, and
                        // entries 0, 1 and 2 of BitUtils.toBits(function[3]) become the duplex,
                        // rate and indicator values.
                        byte audioType = function[2];
                        setAudioEncodeType(audioType);
                        byte duplexType = BitUtils.toBits(function[3])[0];
                        setDuplexSize(duplexType);
                        byte rateType = BitUtils.toBits(function[3])[1];
                        setRateType(rateType);
                        byte indicatorType = BitUtils.toBits(function[3])[2];
                        setIndicatorType(indicatorType);


                        Log.v("CameraItem", "Capability:" + nCapability + "," + nCapabilityLength );
                        // A buffer size is applied only when it is in 1..1000; 0, negative or
                        // larger values leave the current setting untouched.
                        if(nLiveBufferSize > 0 &&nLiveBufferSize<= 1000){
                            setLiveBufferSize(nLiveBufferSize);
                        }
                        if(nPlaybackBufferSize > 0 &&nPlaybackBufferSize<= 1000){
                            setReplayBufferSize(nPlaybackBufferSize);
                        }
                    }
                    break;
                case 6: //获取在线数目转发
                    p2ptransdk.P2PFrameGetData(frame, buffer.buffer, length);
                    buffer.reset();
                    // Both counts are read as shorts and widened to int before they are posted
                    // with the camera id.
                    int nUserCount=buffer.readShort();
                    int nMaxUserCount=buffer.readShort();
                    postOnlineNums(nUserCount, nMaxUserCount,cameraId);
                    break;
                default:
                    break;
            }
            p2ptransdk.P2PReaderFreeFrame(frame);
            return 1;
        }

        // Reply frames get their own PacketReader sized exactly to length, so the copy always
        // fits, and only a negative length is rejected.
        PacketReader bufIn;
        int length = p2ptransdk.P2PFrameGetLength(frame);
        int cmd = p2ptransdk.P2PFrameGetMsg(frame);
        if (length < 0) {
            p2ptransdk.P2PReaderFreeFrame(frame);
            return 1;
        }
        bufIn = new PacketReader(length);
        Log.d("CameraItem","cmd:"+cmd);
        // Most set replies treat any result other than -1 as success; the Wi-Fi reply (2005) is
        // the exception and needs exactly 0.
        int result = -1;
        switch (cmd){
            case Constants.RSP_DEVICE_INFO://获取信息
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                String szDeviceType = bufIn.readString(64);
                String szFirmVersion = bufIn.readString(64);
                String szManufacture = bufIn.readString(64);
                int  nTotalSpace= bufIn.readInt();
                int nFreeSpace=bufIn.readInt();
                int nBatteryValue=0;
                // Three 64-byte strings and two ints take 192 + 8 = 200 bytes, so a battery int is
                // present only when the frame is at least 204 bytes; otherwise the value shows as
                // "0%".
                if (length>=204){
                    nBatteryValue=bufIn.readInt();
                }
                // Sizes are formatted as "N MB" and the battery as "N%", so a total of 2048 and a
                // battery of 50 become "2048 MB" and "50%".
                MyDeviceInfo .Instant().setResult(szDeviceType+"",szFirmVersion+"",szManufacture+"",nTotalSpace+" MB",nFreeSpace+" MB",nBatteryValue+"%");
                settingListener.onSuccess(Constants.RSP_DEVICE_INFO,MyDeviceInfo .Instant());
                break;
            case 2003:// 回放录像列表
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                short nFileBeginIndex  = bufIn.readShort();
                short nFileCount  = bufIn.readShort();
                // A count outside 0..1000 skips the rest of the parse; the frame is still freed
                // after the switch, and nothing is posted.
                if(nFileCount < 0 || nFileCount > 1000 )//错误数据
                    break;

                String strDevID = bufIn.readString(24);
                FileItem[] fileItem = new FileItem[nFileCount];
                // With zero files, a begin index of -1 posts the no-SD-card event and any other
                // index posts the no-replay event; -1 is returned after freeing the frame.
                if(nFileCount == 0 ){
                    TestEvent event;
                    if(nFileBeginIndex==-1) {
                        event = new TestEvent("com.auvilink.none_sdcard");
                        EventBus.getDefault().post(event);
                    }else{
                        event = new TestEvent("com.auvilink.none_replay");
                        EventBus.getDefault().post(event);
                    }
                    p2ptransdk.P2PReaderFreeFrame(frame);
                    return -1;
                }

                // Each record is 9 ints (36 bytes) after a 28-byte header of two shorts and a
                // 24-byte id, so N files need 28 + 36N bytes; for example, 10 files need 388.
                for (int fileIndex = 0; fileIndex < nFileCount; fileIndex++) {
                    fileItem[fileIndex] = new FileItem();
                    fileItem[fileIndex].fileHandler = new int[4];
                    fileItem[fileIndex].fileHandler[0] = bufIn.readInt(); //FileHandle[0]
                    fileItem[fileIndex].fileHandler[1] = bufIn.readInt(); //FileHandle[1]
                    fileItem[fileIndex].fileHandler[2] = bufIn.readInt(); //FileHandle[2]
                    fileItem[fileIndex].fileHandler[3] = bufIn.readInt(); //FileHandle[3]
                    int nHighBeginTime = bufIn.readInt();
                    int nLowBeginTime = bufIn.readInt();
                    int nHighEndTime = bufIn.readInt();
                    int nLowEndTime = bufIn.readInt();
                    int nFileSize = bufIn.readInt();
                    int[] timeArray = new int[7];
                    // HL2Time turns a high/low int pair into seven time fields in timeArray, which
                    // is filled once for the begin time and again for the end time.
                    p2ptransdk.HL2Time(nHighBeginTime, nLowBeginTime, timeArray);
                    fileItem[fileIndex].fileBeginTime = new FileTime(timeArray);
                    p2ptransdk.HL2Time(nHighEndTime, nLowEndTime, timeArray);
                    fileItem[fileIndex].fileEndTime = new FileTime(timeArray);
                    fileItem[fileIndex].nFileSize = nFileSize;
                    Log.d("replay","nHighBeginTime:"+nHighBeginTime);

                }
                // Results go into the ReplayFileList singleton and only a success event is posted,
                // so receivers must read the list from that singleton.
                ReplayFileList.Instant().SetSearchResult(strDevID, nFileBeginIndex, nFileCount, fileItem);
                TestEvent event = new TestEvent("com.auvilink.getreplay.success");
                EventBus.getDefault().post(event);
                break;
            case 2005: //配置wifi回复
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                result = bufIn.readInt();
                if (result == 0 ) {
                    settingListener.onSuccess(2005,"配置wifi成功");
                } else {
                    settingListener.onFailure("配置wifi失败");
                }

                break;
            case Constants.RSP_SEARCH_VIDEO_DPI: // 视频清晰度获取
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                short channel = bufIn.readShort();
                short resolution = bufIn.readShort();
                short frameRate =bufIn.readShort();
                short encodeMode = bufIn.readShort();
                String solution="";
                // Only resolutions 0, 1 and 2 get a label; any other value stores an empty label
                // in MyVideoDPI and reports failure.
                if(resolution==0){
                    solution="标清";
                }else if(resolution==1){
                    solution="高清";
                }else if(resolution==2){
                    solution="流畅";
                }
                MyVideoDPI.Instant().setResult(solution,frameRate);
                if(!TextUtils.isEmpty(solution)){
                    settingListener.onSuccess(Constants.RSP_SEARCH_VIDEO_DPI, MyVideoDPI.Instant());
                }else{
                    settingListener.onFailure("查看视频分辨率失败");
                }
                break;
            case Constants.RSP_SET_DEVICE_DPI://视频分辨率设置回复
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                result = bufIn.readInt();
                if (result != -1) {
                    settingListener.onSuccess(Constants.RSP_SET_DEVICE_DPI,"设置视频分辨率成功");
                } else {
                    settingListener.onFailure("设置视频分辨率失败");
                }
                break;
            case Constants.RSP_MODIFY_DEVICE_PSW:  //设置密码回复
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                result = bufIn.readInt();
                if (result != -1) {
                    settingListener.onSuccess(Constants.RSP_MODIFY_DEVICE_PSW,"修改设备密码成功");
                } else {
                    settingListener.onFailure("修改设备密码失败");
                }
                break;
            case Constants.RSP_SEARCH_DEVICE_TIMEZONE: //设备时区获取
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                int nGMTDiff = bufIn.readInt();
                // The timezone name is read as a 256-byte string, and an empty name is reported as
                // a failure even though nGMTDiff was stored.
                String szTimeZoneString =bufIn.readString(256);
                Log.d("CameraItem", "nGMTDiff"+nGMTDiff);
                Log.d("CameraItem", "szTimeZoneString"+szTimeZoneString);
                MyTimeZone.Instant().setResult(nGMTDiff,szTimeZoneString);
                if(!TextUtils.isEmpty(szTimeZoneString)){
                    settingListener.onSuccess(Constants.RSP_SEARCH_DEVICE_TIMEZONE,MyTimeZone.Instant());
                }else{
                    settingListener.onFailure("查看设备时区失败");
                }
                break;
            case Constants.RSP_SET_DEVICE_TIMEZONE: //设备时区设置
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                result = bufIn.readInt();
                if (result != -1) {
                    settingListener.onSuccess(Constants.RSP_SET_DEVICE_TIMEZONE,"设置时区成功");
                } else {
                   settingListener.onFailure("设置时区失败");
                }
                break;
            case Constants.RSP_SET_DEVICE_TIME: // 设置设备时间
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                result = bufIn.readInt();
                if (result != -1) {
                    settingListener.onSuccess(Constants.RSP_SET_DEVICE_TIME,"设置时间成功");
                } else {
                    settingListener.onFailure("设置时间失败");
                }
                break;
            case Constants.RES_FORMAT_SDCARD: // 格式化SD卡
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                result = bufIn.readInt();
                if (result != -1) {
                    settingListener.onSuccess(Constants.RES_FORMAT_SDCARD,"格式化SD卡成功");
                } else {
                    settingListener.onFailure("格式化SD卡失败");
                }
                break;
            case 2025://查看录像模式
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                short recodeChannel = bufIn.readShort();
                byte recordMode = bufIn.readByte();
                byte remainlDays=bufIn.readByte();
                String mMode="";
                // Record modes 0 to 2 map to labels; any other mode leaves the label empty, which
                // is stored and reported as a failure, and remainlDays is passed as a decimal
                // string.
                if(recordMode==0){
                     mMode="禁用";
                }else if(recordMode==1){
                    mMode="报警录像";
                }else if(recordMode==2){
                    mMode="全时录像";
                }
                MyRecodeMode.Instant().setResult(mMode,String.valueOf(remainlDays));
                if(!TextUtils.isEmpty(mMode)){
                    settingListener.onSuccess(2025, MyRecodeMode.Instant());
                }else{
                    settingListener.onFailure("查看录像模式失败");
                }
                break;
            case Constants.RSP_SET_DEVICE_RECODE_MODE://录像模式设置
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                result = bufIn.readInt();
                if (result != -1) {
                    settingListener.onSuccess(Constants.RSP_SET_DEVICE_RECODE_MODE,"录像模式设置成功");
                } else {
                    settingListener.onFailure("录像模式设置失败");
                }
                break;
            case 2029://移动侦测查看
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                short mdChannel = bufIn.readShort();
                byte mdas = bufIn.readByte();
                byte mdsr =bufIn.readByte();
                String mMoveInfo="";
                // Levels 0 to 4 map to labels, but unlike the other query replies this one always
                // reports success, even when the label stays empty.
                if(mdas==0){
                    mMoveInfo="禁用";
                }else if(mdas==1){
                    mMoveInfo="低";
                }else if(mdas==2){
                    mMoveInfo="中";
                }else if(mdas==3){
                    mMoveInfo="高";
                }else if(mdas==4){
                    mMoveInfo="最高";
                }
                MyMoveInfo.Instant().setResult(mMoveInfo,String.valueOf(mdsr));
                settingListener.onSuccess(2029, MyMoveInfo.Instant());
                break;
            case 2031://移动侦测设置
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                result = bufIn.readInt();
                if (result != -1) {
                    settingListener.onSuccess(2031,"移动侦测设置成功");
                } else {
                    settingListener.onFailure("移动侦测设置失败");
                }
                break;
            case 2033://人体感应查看
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                short pirChannel = bufIn.readShort();
                byte pirsr = bufIn.readByte();
                byte pirEnable=bufIn.readByte();
                String mSensitivity="";
                // Levels 0 to 4 map to labels; an unknown level stores an empty label and reports
                // failure, and pirEnable is passed as a decimal string.
                if(pirsr==0){
                  mSensitivity="禁用";
                }else if(pirsr==1){
                    mSensitivity="低";
                }else if(pirsr==2){
                    mSensitivity="中";
                }else if(pirsr==3){
                    mSensitivity="高";
                }else if(pirsr==4){
                    mSensitivity="最高";
                }
                MyBodySensity.Instant().setResult(mSensitivity,String.valueOf(pirEnable));
                if(!TextUtils.isEmpty(mSensitivity)){
                    settingListener.onSuccess(2033,MyBodySensity.Instant());
                }else{
                    settingListener.onFailure("请求人体感应灵敏度失败");
                }
                break;
            case 2035://人体感应设置回复
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                result = bufIn.readInt();
                if (result != -1) {
                    settingListener.onSuccess(2035,"人体感应设置成功");
                } else {
                    settingListener.onFailure("人体感应设置失败");
                }
                break;
            case 2043://获取wifi名称
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                // The SSID is a 32-byte string; when it is empty, neither onSuccess nor onFailure
                // is called, so the listener receives no answer at all.
                String sSID =bufIn.readString(32);
                if (!TextUtils.isEmpty(sSID)){
                    MyDeviceWifi.Instant().setResult(sSID);
                    settingListener.onSuccess(2043, MyDeviceWifi.Instant());
                }
                break;
            case 2075://屏幕方向获取
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                short flipChannel = bufIn.readShort();
                byte mirror = bufIn.readByte();
                byte flip=bufIn.readByte();
                // Mirror and flip are stored as raw bytes, and success is always reported.
                MyScreenOrientation.Instant().setResult(mirror,flip);
                settingListener.onSuccess(2075,MyScreenOrientation.Instant());
                break;
            case 2077://屏幕方向设置
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                result = bufIn.readInt();
                if (result != -1) {
                    settingListener.onSuccess(2077,"屏幕方向设置成功");
                } else {
                    settingListener.onFailure("屏幕方向设置失败");
                }
                break;
            case 2081://声音侦测设置回复
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                result = bufIn.readInt();
                if (result != -1) {
                    settingListener.onSuccess(2081,"声音侦测设置成功");
                } else {
                    settingListener.onFailure("声音侦测设置失败");
                }
                break;
           case 2083://声音侦测查看
                p2ptransdk.P2PFrameGetData(frame, bufIn.buffer, length);
                short audioChannel = bufIn.readShort();
                byte soundSense = bufIn.readByte();
                byte soundEnable=bufIn.readByte();
                // The sensitivity is stored as a raw byte and the enable flag as a string, and
                // success is always reported.
                MyDeviceVoiceSense.Instant().setResult(soundSense,String.valueOf(soundEnable));
                settingListener.onSuccess(2083,MyDeviceVoiceSense.Instant());
                break;

            // Unknown reply commands are ignored but still fall through to the free below.
            default:
                break;
        }
        p2ptransdk.P2PReaderFreeFrame(frame);
        return 1;
    }

    /**
     * Wraps an int result under the key "result" in a Bundle attached to an EventBus event named
     * by msg.
     */
    private void postResult(String msg, int result){
        TestEvent event=new TestEvent(msg);
        Bundle bundle = new Bundle();    //创建Bundle对象
        bundle.putInt("result",result);   //装入数据
        event.set_bundle(bundle);
        EventBus.getDefault().post(event);
    }
	
	
	public class HostPort {
		public String host;
		public int port;
	}

    /**
     * Posts the bundle keys clientState, clientType and clientStrId; processFrame sends clientType
     * 1 for traversal and relay updates and 0 for a wrong password.
     */
    public void  postClientState(int msg, String strID, int clientType){
        TestEvent event=new TestEvent("com.auvilink.updateState");
        Bundle bundle = new Bundle();    //创建Bundle对象
        bundle.putInt("clientState",msg);   //装入数据
        bundle.putInt("clientType",clientType);
        bundle.putString("clientStrId",strID);
        Log.d("SendClientType",msg+" strID:"+strID+" clientType:"+clientType);
        event.set_bundle(bundle);
        EventBus.getDefault().post(event);
    }
	
	public class NatAddresses {
		public String localAddr = new String();
		public String remoteAddr = new String();
		public String serverAddr = new String();
	}

    public void onNatAddress(int msg, String strID, String strLocalNATAddr, String strRemoteNATAddr){

    }

    /**
     * Polls with no delay while processFrame returns a positive count, and sleeps 10 ms otherwise.
     * Interrupts are swallowed, so only stopRequested ends the loop; clearing running tells
     * stopConnection that the loop has exited.
     */
    @Override
    public void run() {
        while(!stopRequested)
        {
            try
            {
                int nActionCount = processFrame();
                if (nActionCount > 0)
                    continue;
                Thread.sleep(10);
            }
            catch(InterruptedException ex)
            {
            }
        }
        running = false;
    }

    /**
     * An empty id returns 0 without storing anything, and a valid call also returns 0, so the
     * caller cannot tell the two apart. Only fields are set here, with no native calls, and
     * startConnection relies on cameraId and password from this call.
     */
    public int init(String strCameraID, String strCameraName, String strPassword, Handler msgHandler,String deviceType,boolean isShare,String shareBy) {
        if(TextUtils.isEmpty(strCameraID))
            return 0;
        this.callbackHandler = msgHandler;
        this.cameraId = strCameraID;
        this.cameraName = strCameraName;
        this.password = strPassword;
        this.deviceType=deviceType;
        this.isShare=isShare;
        this.shareBy=shareBy;
        return 0;
    }

	/**
	 * Does nothing unless closed is true, so a second call while connected is ignored. The reader
	 * is created first because the client and search session are both created on it, and the login
	 * uses cameraIp, so setCameraIp must come before this call.
	 */
	public void startConnection(){
		if (!closed)
    		return;

    	reader = p2ptransdk.P2PCreateReader();
        client = p2ptransdk.P2PCreateClient(reader, 100, 100, 6000, 6000);
        searchSession = p2ptransdk.P2PCreateSearchSession(reader, cameraId);

        // The password is encrypted into a 1024-byte array, then passed through a PacketReader and
        // read back with readString(0) to get the String that login takes, with the fixed user
        // name "admin".
        byte[] dataOut = new byte[1024];
    	p2ptransdk.Encrypt(password, dataOut);
    	PacketReader buff = new PacketReader(dataOut.length);
    	buff.write(dataOut, dataOut.length);
    	String psw = buff.readString(0) ;
    	p2ptransdk.P2PClientLogin(client, cameraIp, 0, cameraId, "admin", psw);
        
    	// Both stream readers are opened before the worker thread starts, so frames processed by
    	// the loop already have open players.
    	liveStream.openReader();
    	replayStream.createReader();
        closed = false;

        // start message thread
        running = true;
        stopRequested = false;
        workerThread = new Thread(this);
        workerThread.start();
    }

   /**
    * Posts the keys onlineNums, maxNums and device_id for the online-count session event.
    */
   private void  postOnlineNums(int onLineNum,int  maxNum,String deviceUid){
	   TestEvent event=new TestEvent("com.auvilink.online.nums");
	   Bundle bundle = new Bundle();    //创建Bundle对象
	   bundle.putInt("onlineNums",onLineNum);   //装入数据
	   bundle.putInt("maxNums",maxNum);
       bundle.putString("device_id",deviceUid);
	   event.set_bundle(bundle);
	   EventBus.getDefault().post(event);
   }
   
    public void onReset() {
    }

    /**
     * Returns 0 at once if already closed. Otherwise it sets stopRequested, joins the worker and
     * waits for running to clear, and only then closes the streams, logs out and deletes the
     * handles, with the reader last because the others were created on it.
     */
    public int stopConnection() {
    	if (closed)
    		return 0;

    	stopRequested = true;
        try
        {
            workerThread.join();
            while(running)
                Thread.sleep(1);
        }
        catch (InterruptedException ex)
        {
        }

        assert(client != 0);
    	liveStream.closeReader();
    	replayStream.destroyReader();
     	
        p2ptransdk.P2PClientLogout(client);
    	p2ptransdk.P2PDeleteObject(searchSession);
        p2ptransdk.P2PDeleteObject(client);
        p2ptransdk.P2PDeleteObject(reader);
  
        // Setting closed back to true lets a later startConnection create a fresh set of handles
        // and a new worker thread.
        closed = true;
        return 0;
    }
    
    /**
     * Stores the local and remote NAT address pair that the two package-private getters below
     * return.
     */
    int setNatAddresses(String strLocalNATAddr, String strRemoteNATAddr) {
        this.localNatAddr = strLocalNATAddr;
        this.remoteNatAddr = strRemoteNATAddr;
        return 0;
    }
	
	String getLocalNatAddr() {
	    return this.localNatAddr;
	}
	
	String getRemoteNatAddr() {
	    return this.remoteNatAddr;
	}

	/**
	 * Does nothing until a client handle exists; 6000, 6000 are the same last two values passed
	 * when the client was created.
	 */
	public int reconnect() {
    	if (client == 0)
    		return 0;

    	p2ptransdk.P2PClientReconnect(client, 6000, 6000);
    	return 0;
	}

	/**
	 * Returns 0 without starting anything when there is no client handle; otherwise the live
	 * player's own result is returned.
	 */
	public int startLive(int nChannel, int nStreamID, int nUserID, DataCallback notify) {
    	if (client == 0)
    		return 0;

        return liveStream.start(client, nChannel, nStreamID, nUserID, notify);
    }
    
    public int stopLive(int nChannel, int nStreamID) {
    	return liveStream.stop();
    }

    public int startAudio(int nChannel, int nStreamID, int nUserID) {
    	return audioStream.start(client, nChannel, nStreamID, nUserID);
    }
    
    public int stopAudio() {
        return audioStream.stop();
    }

    /**
     * Always returns 0, whatever the replay player does with the session.
     */
    public int startReplay(int nChannel, int nStreamID, int nUserID, DataCallback notify) {
    	replayStream.startSession(client, nChannel, nStreamID, nUserID, notify);
    	return 0;
    }
    
    public int stopReplay(int nChannel, int nStreamID) {
    	replayStream.stopSession();
    	return 0;
    }
    
    /**
     * Returns 1 without sending when closed, and 0 otherwise; the native send result is not
     * checked.
     */
    public int sendCommand(int cmd, int nRequestID, byte[] data, int nLen) {    	
    	if (closed)
    		return 1;

    	p2ptransdk.P2PClientSend(client, cmd, nRequestID, data, nLen);
    	return 0;    	
    }
    
    /**
     * Sends six ints (24 bytes, inside a 64-byte writer): four file-handle ints, or four zeros
     * when handle is null, then a high/low time pair of the same kind the replay list decodes,
     * with request id 100 and bufferOut.position as the length.
     */
    int sendFileHandle(int[] handle, int nHighTime, int nLowTime) {
        PacketWriter bufferOut = new PacketWriter(64);
    	if (handle == null) {
    		bufferOut.writeInt(0);
    		bufferOut.writeInt(0);
    		bufferOut.writeInt(0);
    		bufferOut.writeInt(0);
    	} else {
    		bufferOut.writeInt(handle[0]);
    		bufferOut.writeInt(handle[1]);
    		bufferOut.writeInt(handle[2]);
    		bufferOut.writeInt(handle[3]);
    	}
    	bufferOut.writeInt(nHighTime);
    	bufferOut.writeInt(nLowTime);

	    sendCommand(Constants.P2PCMDREQ_STARTPLAYBACK, 100, bufferOut.buffer,  bufferOut.position);
    	

       return 0;
    }
    
    /**
     * Pause and stop send the command with no payload and the same request id, 100, as
     * sendFileHandle.
     */
    int pausePlayback() {
        sendCommand(Constants.P2PCMDREQ_PAUSEPLAYBACK, 100, null, 0);

        return 0;
    }
    
    int stopPlayback() {
        sendCommand(Constants.P2PCMDREQ_STOPPLAYBACK, 100, null, 0);

        return 0;
    }
    
    private String localNatAddr = null;
    private String remoteNatAddr = null;
    private Handler callbackHandler = null;

    private String cameraId;
    private String cameraIp;
    private String deviceType;
    private boolean isShare=false;
    private String shareBy;
    private String cameraName;
    /**
     * These initial values are overwritten by the constructor, and afterwards only processFrame
     * changes the two states.
     */
    private int connectState = 0;
    private int streamState = 1;
    private String password;
    
    /**
     * running and stopRequested are shared between the caller's thread and the worker: the caller
     * sets stopRequested, and run clears running.
     */
    private boolean running = false;
    private boolean stopRequested = true;
    private Thread workerThread = null;

    /**
     * Native object handles kept as ints; 0 means the handle has not been created yet.
     */
    private int searchSession;
    private int client;
    private int reader;
    
    private StreamPlayer2 liveStream;
    private StreamPlayer replayStream;
    private AudioSender audioStream;

    /**
     * Used only for session-event frames on the worker thread; its 100000-byte length is the
     * largest session frame processFrame will accept.
     */
    PacketReader buffer = new PacketReader(100000);
    private int duplexSize;
    private int rateType;
    private int indicatorType;


    /**
     * Starts true so the first startConnection proceeds; startConnection and stopConnection decide
     * whether to act from this flag alone.
     */
    private boolean closed = true;

    public boolean isClosed() {
        return closed;
    }

    /**
     * Changes only the flag without touching the thread or handles, so the next startConnection or
     * stopConnection will act on whatever value is set here.
     */
    public void setClosed(boolean isStop) {
        this.closed = isStop;
    }


}
