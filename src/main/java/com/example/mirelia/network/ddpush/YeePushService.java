/*
 * Keeps a background push connection alive. The service schedules a five-minute RTC_WAKEUP alarm
 * to TickAlarmReceiver, holds a partial wake lock while a TICK or RESET command is handled, and
 * runs one MyUdpClient per push server. resetClient rebuilds the clients and is reached from a
 * RESET start command or from the permission-guarded com.auvilink.resetclient broadcast that
 * YeePushUtils.resetServiceClient sends. A start intent must supply pushIp first, because
 * resetClient does nothing while mPushIp is empty. Incoming messages are decoded in
 * MyUdpClient.onPushMessage and rebroadcast as EventBean extras, and the UDP client releases the
 * wake lock through trySystemSleep.
 */
package com.example.mirelia.network.ddpush;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.example.mirelia.network.Constants;
import com.example.mirelia.network.PacketReader;
import com.example.mirelia.network.entity.EventBean;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class YeePushService extends Service {

	private static final String TAG = "YeePushService";
	/**
	 * Partial wake lock created in onCreate. TICK and RESET starts acquire it, and
	 * tryReleaseWakeLock releases it on trySystemSleep or destroy; the isHeld checks stop it from
	 * being acquired twice.
	 */
	PowerManager.WakeLock wakeLock;
    MyUdpClient myUdpClient;
	/**
	 * The PendingIntent registered with the repeating alarm; FLAG_UPDATE_CURRENT makes another
	 * setTickAlarm call update this same intent instead of adding a second one.
	 */
	protected PendingIntent tickPendIntent;
    /**
     * Default push server address. It stays empty until a start intent carries a pushIp extra, and
     * while it is empty resetClient returns before touching any client.
     */
    private String mPushIp = "";
	
	/**
	 * UdpClientBase subclass bound to this service: network checks use the service context, sleep
	 * requests release the service wake lock, and decoded messages are broadcast from the service.
	 */
	public class MyUdpClient extends UdpClientBase {

		public MyUdpClient(byte[] deviceId, int channelId, String serverAddress, int serverPort)
				throws Exception {
			super(deviceId, channelId, serverAddress, serverPort);
		}

		@Override
		public boolean hasNetworkConnection() {
			return NetworkUtils.isNetworkConnected(YeePushService.this);
		}

		@Override
		public void trySystemSleep() {
			tryReleaseWakeLock();
		}
		
		/**
		 * Every branch skips the first 5 payload bytes before reading its fields. Commands 0x67,
		 * 0x68 and 0x69 read a 16-byte device id and map to the share, unshare and replace event
		 * types, with the current time and an empty battery value; 0x11 carries a full timestamped
		 * event. Each result is broadcast as com.yeelens.event.boardcast, with the EventBean under
		 * event_extra inside the event_bundle bundle. Null or empty payloads are dropped before
		 * any parsing.
		 */
		@Override
		public void onPushMessage(com.example.mirelia.network.ddpush.PushMessage message) {
			if(message == null) {
				return;
			}
			if(message.getPayload() == null || message.getPayload().length == 0) {
				return;
			}
			if(message.getCommand() == 0x10){
				// The payload is copied into a PacketReader sized to fit it, so reading starts at
				// offset 0 and skip(5) moves past the first five bytes.
				PacketReader bufferIn = new PacketReader(message.getPayload().length);
				bufferIn.write(message.getPayload(), message.getPayload().length);
				bufferIn.skip(5);
			}
			Log.d(TAG,  "message cmd:"+ message.getCommand());
			if(message.getCommand() == 0x67){
				PacketReader bufferIn = new PacketReader(message.getPayload().length);
				bufferIn.write(message.getPayload(), message.getPayload().length);
				bufferIn.skip(5);
				byte[] deviceIdBuffer = bufferIn.readBytes(16);
				// All 16 raw bytes become the device id string in the platform default charset,
				// with no trimming.
				String deviceId = new String(deviceIdBuffer);
				EventBean eventBean = new EventBean();
				eventBean.setDeviceId(deviceId);
				eventBean.setBatteryValue("");
				eventBean.setEventTime(System.currentTimeMillis());
				eventBean.setEventType(Constants.EVENT_TYPE_SHARE);
				Intent intent = new Intent("com.yeelens.event.boardcast");
				Bundle bundle = new Bundle();
				bundle.putSerializable("event_extra", eventBean);
				intent.putExtra("event_bundle", bundle);
				sendBroadcast(intent);
			}
			if(message.getCommand() == 0x68){
				PacketReader bufferIn = new PacketReader(message.getPayload().length);
				bufferIn.write(message.getPayload(), message.getPayload().length);
				bufferIn.skip(5);
				byte[] deviceIdBuffer = bufferIn.readBytes(16);
				String deviceId = new String(deviceIdBuffer);
				EventBean eventBean = new EventBean();
				eventBean.setDeviceId(deviceId);
				eventBean.setBatteryValue("");
				eventBean.setEventTime(System.currentTimeMillis());
				eventBean.setEventType(Constants.EVENT_TYPE_UNSHARE);
				Intent intent = new Intent("com.yeelens.event.boardcast");
				Bundle bundle = new Bundle();
				bundle.putSerializable("event_extra", eventBean);
				intent.putExtra("event_bundle", bundle);
				sendBroadcast(intent);
			}
			if(message.getCommand() == 0x69){
				PacketReader bufferIn = new PacketReader(message.getPayload().length);
				bufferIn.write(message.getPayload(), message.getPayload().length);
				bufferIn.skip(5);
				byte[] deviceIdBuffer = bufferIn.readBytes(16);
				String deviceId = new String(deviceIdBuffer);
				EventBean eventBean = new EventBean();
				eventBean.setDeviceId(deviceId);
				eventBean.setBatteryValue("");
				eventBean.setEventTime(System.currentTimeMillis());
				eventBean.setEventType(Constants.EVENT_TYPE_REPLACE);
				Intent intent = new Intent("com.yeelens.event.boardcast");
				Bundle bundle = new Bundle();
				bundle.putSerializable("event_extra", eventBean);
				intent.putExtra("event_bundle", bundle);
				sendBroadcast(intent);
			}
			// The layout after the first 5 bytes is: event id at offset 5, one ignored byte, the
			// battery value at 7, five ignored bytes, a 2-byte year at 13, then month, day, hour,
			// minute and second at 15 to 19, and the 16-byte device id at 20. That makes 36 bytes
			// read in all.
			if(message.getCommand() == 0x11){
				PacketReader bufferIn = new PacketReader(message.getPayload().length);
				bufferIn.write(message.getPayload(), message.getPayload().length);
				bufferIn.skip(5);
				byte msgId = bufferIn.readByte();
				bufferIn.readByte();
				byte value = bufferIn.readByte();
				bufferIn.readBytes(5);
				short year = bufferIn.readShort();
				byte month = bufferIn.readByte();
				byte day = bufferIn.readByte();
				byte hour = bufferIn.readByte();
				byte min = bufferIn.readByte();
				byte sec = bufferIn.readByte();
				byte[] deviceIdBuffer = bufferIn.readBytes(16);
				// The parts are joined without zero padding. For example, month 3, day 9, hour 7,
				// minute 5 and second 0 produce -3-9 7:5:0 after the year, and TimeUtils.parseTime
				// receives it in that form.
				String time = year+"-"+month+"-"+day+" "+hour+":"+min+":"+sec;
				Long times = TimeUtils.parseTime(time);
				String deviceId = new String(deviceIdBuffer);
				EventBean eventBean = new EventBean();
				eventBean.setDeviceId(deviceId);
				// The battery byte is signed, so raw values above 127 appear as negative numbers;
				// for example 0xC8 becomes -56.
				eventBean.setBatteryValue(value+"");
				eventBean.setEventTime(times);
				// The event id byte read from the payload is used directly as the event type.
				eventBean.setEventType(msgId);
				Intent intent = new Intent("com.yeelens.event.boardcast");
				Bundle bundle = new Bundle();
				bundle.putSerializable("event_extra", eventBean);
				intent.putExtra("event_bundle", bundle);
				sendBroadcast(intent);
				Log.d(TAG, "");
			}
			if(message.getCommand() == 0x20) {
				String str = null;
				try {
					// Decodes getLength() bytes starting at offset 5 as UTF-8. Any exception,
					// including a range that runs past the end of the payload, falls back to
					// NetworkUtils.decodeBytes over the same range.
					str = new String(message.getPayload(), 5, message.getLength(), "UTF-8");
				} catch (Exception e) {
					str = NetworkUtils.decodeBytes(message.getPayload(), 5, message.getLength());
				}
			}
		}
		
	}
	
	/**
	 * Sets up the alarm, the wake lock and the reset receiver before resetClient runs. On a fresh
	 * start mPushIp is still empty, so that resetClient call returns at once; clients appear only
	 * after a start intent brings pushIp and RESET, or after a reset broadcast once pushIp is set.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		setTickAlarm();
		PowerManager pm =(PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YeePushService");
		IntentFilter intentFilter =new IntentFilter("com.auvilink.resetclient");
		// Only senders holding PushConstants.resetPermission can deliver this broadcast;
		// YeePushUtils.resetServiceClient sends it with that permission.
		registerReceiver(mBR ,intentFilter, PushConstants.resetPermission, null);
		resetClient(null);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system restarts this sticky service; no command runs.
		if (intent == null) {
			return START_STICKY;
		}
		// pushIp is stored before the command is read, so one intent can both set the server and
		// RESET to it.
		if(intent.hasExtra("pushIp")) {
			mPushIp = intent.getStringExtra("pushIp");
		}
		Bundle extras = intent.getExtras();
		String cmd = intent.getStringExtra("CMD");
		if(cmd == null) {
			cmd = "";
		}
		// TICK only acquires the lock; release comes from trySystemSleep or onDestroy.
		if(cmd.equals("TICK") && wakeLock != null && ! wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		if(cmd.equals("RESET")) {
			if(wakeLock != null && ! wakeLock.isHeld()) {
				wakeLock.acquire();
			}
			resetClient(null);
		}
		// Returns the base Service result, which decides restart behaviour after the process is
		// killed.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Resolves a host name to its address text; a literal IP comes back as given, and an
	 * unresolvable host yields an empty string.
	 */
	public static String GetInetAddress(String host) {
		String ipAddress = "";
		InetAddress address = null;
		try {
			address = InetAddress.getByName(host);
			ipAddress = address.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return ipAddress;
	}
	
	/**
	 * Last server list delivered by a reset broadcast. A null list keeps the previous one, so a
	 * RESET start command reuses it.
	 */
	private List<String> pushSets= new ArrayList<String>();
	/**
	 * After the two early returns, every running client is stopped and dropped, and new ones are
	 * built. An empty list means one client to mPushIp; otherwise there is one client per
	 * non-empty address and mPushIp only acts as a gate. Each client gets this phone's
	 * DeviceIdUtils id as UUID bytes, channel 1, port 9966 and heartbeat interval 5.
	 */
	protected void resetClient(List<String> pushIpList) {
		Log.i("TAG", " pushIpList " + pushIpList);
		if(pushIpList != null){
			pushSets = pushIpList;
		}
		if(TextUtils.isEmpty(mPushIp)){
			return;
		}
		if(pushSets == null){
			return;
		}
		for(int i = 0;i<myUdpClients.size();i++){
			MyUdpClient udpClient = myUdpClients.get(i);
			try {
				// stop() failures are ignored, so one failing client cannot keep the others from
				// stopping or the list from being cleared.
				udpClient.stop();
			} catch (Exception e) {
			}
		}
		myUdpClients.clear();
		if(pushSets.size() == 0){
			try {
				String id = DeviceIdUtils.getDeviceId(getApplicationContext());
				MyUdpClient myUdpClient = new MyUdpClient(NetworkUtils.toUuidBytes(id), 1, mPushIp, 9966);
				myUdpClient.setHeartbeatInterval(5);
				myUdpClient.start();
				myUdpClients.add(myUdpClient);
				Log.d("xm3", "setHeartbeatInterval");
			} catch (Exception e) {
				// On failure no client is added and the error text is shown in a long Toast.
				Toast.makeText(getApplicationContext(), "操作失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}else{
			for(int i = 0;i<pushSets.size();i++){
				MyUdpClient udpClient;
				try {
					String id = DeviceIdUtils.getDeviceId(getApplicationContext());
					String pushIp = pushSets.get(i);
					if(!TextUtils.isEmpty(pushIp)){
						udpClient = new MyUdpClient(NetworkUtils.toUuidBytes(id), 1, pushIp, 9966);
						udpClient.setHeartbeatInterval(5);
						udpClient.start();
						myUdpClients.add(udpClient);
					}
				} catch (Exception e) {
					// A failure for one address is printed, and the loop goes on to the next
					// address.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Clients built by the last resetClient; only resetClient and onDestroy change this list, and
	 * both stop every client before clearing it.
	 */
	private List<MyUdpClient> myUdpClients= new ArrayList<MyUdpClient>();
	
	
	
	/**
	 * Releases only when held, so repeated calls from trySystemSleep and onDestroy do nothing once
	 * the lock is free.
	 */
	protected void tryReleaseWakeLock() {
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	
	/**
	 * Schedules TickAlarmReceiver to fire now and then every 300000 ms (five minutes) with
	 * RTC_WAKEUP, which wakes the device; each firing becomes a TICK start command.
	 */
	protected void setTickAlarm() {
		AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, TickAlarmReceiver.class);
		tickPendIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long triggerAtTime = System.currentTimeMillis();
		int interval = 300000;
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, interval, tickPendIntent);
	}

	protected void cancelNotifyRunning() {
		NotificationManager notificationManager = 
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
	}

	
	/**
	 * Unregisters the reset receiver, stops and clears all clients, broadcasts
	 * com.dbjtech.waiqin.destroy, cancels notification 0 and releases the wake lock last.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBR);
		for(int i = 0;i<myUdpClients.size();i++){
			try {
				myUdpClients.get(i).stop();
			} catch (Exception e) {
			}
		}
		myUdpClients.clear();
		Intent intent = new Intent("com.dbjtech.waiqin.destroy");
		sendBroadcast(intent);
		cancelNotifyRunning();
		tryReleaseWakeLock();
	}
	
	/**
	 * Started-only service; binding returns null.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Passes the pushIpList extra to resetClient; a missing extra gives null, which keeps the
	 * stored list.
	 */
	private BroadcastReceiver mBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.auvilink.resetclient")) {
				 List<String> pushList = intent.getStringArrayListExtra("pushIpList");
				 resetClient(pushList);
			}
		}
	};
}
