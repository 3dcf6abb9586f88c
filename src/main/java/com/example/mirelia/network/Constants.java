/*
 * Shared constants for the app's networking and UI layers. It holds key strings for locally saved
 * data, device-type and message codes, and action strings for broadcasts sent between components.
 * It also holds numeric request and response codes, nested command codes and a build flag.
 * Everything is a compile-time constant, so sender and receiver must use the same field; changing
 * a value breaks any side that still uses the old one.
 */
package com.example.mirelia.network;

/**
 * Application Constants
 */

public class Constants {

    /**
     * A bare host name with no scheme, unlike SERVER_URL, which carries a scheme and path, so the
     * two are not interchangeable.
     */
    public static final String PUSH_ADDRESS = "ps.vendor.example";

    public static final String SERVER_URL = "http://ms.vendor.example/ipc";


    /**
     * Used as a lookup key, not as a value sent to a device.
     */
    public static final String EVENT = "event";

    // 本地保存最新的截图的读取参数
    public static final String SAVE_IMG = "lastimg";
    // 本地保存最新的事件的读取参数
    public static final String EVENT_NUM = "eventNum";
    // 本地保存设备列表的读取参数
    public static final String DEVICE_LIST_INFO = "devicelistinfo";

    /** 低功耗设备（门铃）Devid格式**/
    public static final String TYPE_CAMERA = "0";
    /**
     * Device types are compared as strings ("0", "1", "2"), not parsed ints, so a caller must
     * compare with equals and keep the exact text.
     */
    public static final String TYPE_BELL = "1";
    public static final String TYPE_LOW_POWER_CAMERA = "2";

    /** 响应关闭闭锁锁的消息**/
    public static final String MSG_TIMEZONE_RESPONSE = "1001";
    /**
     * Most MSG_* codes are sequential numeric strings from 1001 to 1010. MSG_REPSW_RESPONSE and
     * MSG_GET_REPLAY_DATA are dotted action-style strings instead.
     */
    public static final String MSG_TIME_RESPONSE = "1002";
    public static final String MSG_REPSW_RESPONSE = "com.yeelens.modifydevicepsw";
    public static final String MSG_FORMAT_SDCARD_RESPONSE = "1004";
    public static final String MSG_SET_VIDEO_DPI = "1005";
    public static final String MSG_SET_RECODE_MODE = "1006";
    public static final String MSG_SET_BODY_SENSITY = "1007";
    public static final String MSG_SET_MOVE_INFO = "1008";
    public static final String MSG_GET_NEARBY_DEVICE = "1009";
    public static final String MSG_GET_FLOW_RATE = "1010";
    /**
     * This holds the same string as ACTION_GET_REPLAY_SUCCESS, so a receiver matching either
     * constant matches both.
     */
    public static final String MSG_GET_REPLAY_DATA = "com.auvilink.getreplay.success";
    /**
     * Requests are even and each response is its request plus one, e.g. 2036 → 2037, 2038 → 2039,
     * 2040 → 2041.
     */
    public static final int P2PCMDREQ_STARTPLAYBACK = 2036;// 开始回放 host->device
    public static final int P2PCMDRSP_STARTPLAYBACK = 2037;// 开始回放回应 device->host
    public static final int P2PCMDREQ_PAUSEPLAYBACK = 2038;// 暂停回放 host->device
    public static final int P2PCMDRSP_PAUSEPLAYBACK = 2039;// 暂停回放回应 device->host
    public static final int P2PCMDREQ_STOPPLAYBACK = 2040;// 停止回放 host->device
    public static final int P2PCMDRSP_STOPPLAYBACK = 2041;// 停止回放回应 device->host


    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /***
     *  在断开设备的时候：1、结束p2papi操作
     *                  2、结束所有用到的device的后台服务
     *                  3、取消所有网络联网
     * */
    public static final String ACTION_UPDATE_STATE = "com.auvilink.updateState";
    /**
     * These broadcast actions must match exactly between the sender and the registered filter; a
     * typo in either silently drops the broadcast.
     */
    public static final String ACTION_GET_RESPONSEMSG = "com.auvilink.responsemsg";
    public static final String ACTION_ADD_DEVICE_FINISH = "com.auvilink.add.finish";
    public static final String ACTION_ADD_DEVICE_FAILED = "com.auvilink.add.failed";
    public static final String ACTION_SEARCH_NEARBY_DEVICE = "com.auvilink.nearby.device";
    public static final String ACTION_SEND_FLOW_RATE = "com.auvilink.flow.rate";
    public static final String ACTION_USER_LOGIN_SUCCESS = "com.auvilink.login.success";
    public static final String ACTION_USER_LOGINOUT = "com.auvilink.loginout";
    public static final String ACTION_SAVE_IMG_SUCCESS = "com.auvilink.save.success";
    public static final String ACTION_IMG_SHORT_SUCCESS = "com.auvilink.short.success";
    public static final String ACTION_GET_REPLAY_SUCCESS = "com.auvilink.getreplay.success";
    public static final String ACTION_GET_EVENT = "com.auvilink.get.event";
    public static final String ACTION_PLAYING = "com.auvilink.playing";
    public static final String MSG_GET_WIFI_SUCCESS = "com.getwifi.success";
    public static final String ACTION_NONE_REPLAY_DATA = "com.auvilink.none_replay";
    public static final String ACTION_NONE_SD_CARD = "com.auvilink.none_sdcard";
    public static final String ACTION_SET_WIFI_SUCCESS = "com.auvilink.setwifi.success";
    public static final String ACTION_SEND_ONLINE_NUMS = "com.auvilink.online.nums";
    /**正在播放回放时，P2PApi调用获取设备状态方法
     * */
    public static final String ACTION_SEND_REPLAY_SEEK = "com.auvilink.replay.seek";
    public static final String ACTION_FINISH_ALL_ACTIVITY = "com.auvilink.finishallactivity";
    public static final String ACTION_SOMEBODY_SHARE = "com.auvilink.sharetoyou";
    public static final String ACTION_SOMEBODY_PLAY_UNSHARE = "com.auvilink.play.unshare";
    public static final String ACTION_SOMEBODY_PLAY_ADD_YOURDEVICE = "com.auvilink.play.addyourdevice";
    public static final String ACTION_SOMEBODY_DEVICELIST_UNSHARE = "com.auvilink.devicelist.unshare";
    public static final String ACTION_SOMEBODY_ADD_YOURDEVICE = "com.auvilink.addyourdevice";
    public static final String ACTION_BELL_IS_WAKE_UP = "com.auvilink.bell.wake.up";
    /**
     * The response codes here are all odd and are listed out of numeric order (2015 comes before
     * 2007), so do not assume sequence when adding one.
     */
    public static final int RSP_DEVICE_INFO = 2001; // device info
    public static final int RSP_MODIFY_DEVICE_PSW = 2015; // psw
    public static final int RSP_SEARCH_VIDEO_DPI = 2007; // settings default dpis
    public static final int RSP_SET_DEVICE_DPI = 2009; // settings dpi
    public static final int RSP_SEARCH_DEVICE_TIMEZONE = 2017; // settings default timezone
    public static final int RSP_SET_DEVICE_TIMEZONE = 2019; // settings timezone
    public static final int RSP_SET_DEVICE_TIME = 2021; // settings time
    public static final int RES_FORMAT_SDCARD = 2023; // settings format sdcard
    public static final int RSP_SET_DEVICE_RECODE_MODE = 2027; // settings recode mode

    /**
     * This is a non-static inner class, but its fields are compile-time constants, so
     * Constants.CmdCode.CMD_100 works without any instance. Each value equals its name's number.
     */
    public class CmdCode{
        /**13.创建WIFI信息**/
        public static final int CMD_100 = 100;
        /**14.改变wifi热点信息(wifi列表)**/
        public static final int CMD_101 = 101;
        /**
         * Codes 102 to 104 have no description; the value alone identifies the command.
         */
        public static final int CMD_102 = 102;
        public static final int CMD_103 = 103;
        public static final int CMD_104 = 104;

        /**获取wifi，wifi搜索(.获取获取wifi)**/
        public static final int CMD_105 = 105;
        public static final int CMD_106 = 106;
        public static final int CMD_107 = 107;
    }

    /**
     * A static nested holder, so Constants.Config.DEVELOPER_MODE reads directly.
     */
    public static class Config{


        /**
         * A constant false, so any branch guarded by it never runs unless this line is changed and
         * rebuilt.
         */
        public static final boolean DEVELOPER_MODE = false;
    }
    /**
     * 关闭登录界面的广播
     * */
    public static final String ACTION_SERVICE_RESETCLIENT = "com.auvilink.resetclient";
    /**
     * 事件通知的广播
     * */
    public static final String ACTION_EVENT = "com.yeelens.event.boardcast";
    /**
     * Event type ids run from 1 to 8 with no gaps; only the first has no inline note.
     */
    public static final int EVENT_TYPE_BELL = 1;
    public static final int EVENT_TYPE_BATTERY = 2;//电量不足
    public static final int EVENT_TYPE_MOTION = 3; //运动检测报警
    public static final int EVENT_TYPE_PIR = 4;//人体感应
    public static final int EVENT_TYPE_VOICE = 5;//语音
    public static final int EVENT_TYPE_UNSHARE = 6;//取消分享
    public static final int EVENT_TYPE_REPLACE = 7;//同账号不同设备顶替登录
    public static final int EVENT_TYPE_SHARE = 8;//分享
    /**
     * These are extra keys for the same intent or bundle, paired with ACTION_EVENT.
     */
    public static final String EVENT_EXTRA = "event_extra";
    public static final String EVENT_BUNDLE = "event_bundle";
    public static final int FUNCTION_LENGTH = 16;
}
