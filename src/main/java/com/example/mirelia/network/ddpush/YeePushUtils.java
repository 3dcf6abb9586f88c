/*
 * Sends one-off TCP commands to push servers on port 9999. Each public ...Tcp method starts its
 * own thread, which opens a blocking connection with openTcp, writes one or more packets built by
 * a ...Cmd method through send, waits a fixed time and then closes. Every packet begins with
 * PushConstants.header, the byte 2 and the command byte, followed by fixed-width fields; user ids
 * are left-padded with '0' to 16 or 11 characters. resetServiceClient instead broadcasts a new
 * server list to YeePushService. A failed connect yields a null channel, which send ignores, so
 * that command is dropped without an error.
 */
package com.example.mirelia.network.ddpush;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.example.mirelia.network.entity.DeviceListItemBean;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class YeePushUtils {
	private static YeePushUtils pushUtilsInstance = null;

	/**
	 * Creates the instance on first call; every other member is static, so the instance holds no
	 * state.
	 */
	public static YeePushUtils getInstance() {
		if (pushUtilsInstance == null) {
			pushUtilsInstance = new YeePushUtils();
		}
		return pushUtilsInstance;
	}

	public static void initPush() {
	}

	/**
	 * Returns a connected blocking channel to port 9999 with a 10-second read timeout. It returns
	 * null for an empty address or for any failure while opening or connecting; the connect itself
	 * has no timeout of its own.
	 */
	public static SocketChannel openTcp(String pushIp) {
		// configureBlocking(true) 阻塞模式
		// InetSocketAddress() 连接的服务器的IP和端口
		// socket().setSoTimeout(readtime) 设置读取超时时间10秒钟
		Log.d("YeePushUtils", "mPushIp:"+pushIp);
		if(TextUtils.isEmpty(pushIp)){
			return null;
		}
		SocketChannel channel = null;
		try {
			channel = SocketChannel.open();
			channel.configureBlocking(true);
			channel.socket().connect(new InetSocketAddress(pushIp, 9999));
			channel.socket().setSoTimeout(10000);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return channel;
	}

	/**
	 * Closes the socket and then the channel, accepting null and ignoring errors.
	 */
	private static void closeTcp(SocketChannel channel) {
		try {
			if (channel != null) {
				channel.socket().close();
				channel.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Writes nothing for null data, a null channel, or a channel that is closed or not connected.
	 * A single channel write may send only part of the buffer, so the loop repeats until every
	 * byte has gone.
	 */
	private static void send(SocketChannel channel, byte[] data)
			throws Exception {
		if (null == data) {
			return;
		}
		if (channel == null) {
			return;
		}
		if (channel.isOpen() && channel.isConnected()) {
			ByteBuffer bb = ByteBuffer.wrap(data);
			while (bb.hasRemaining()) {
				channel.write(bb);
			}
			channel.socket().getOutputStream().flush();
		} else {
			return;
		}
	}

	/**
	 * 发送共享或取消共享命令
	 * 
	 * @param userPushIp
	 * @param deviceId
	 * @param cmd
	 * @param userId
	 */
	public static void sendShareOrUnshareTcp(final String userPushIp, final String deviceId,
			final int cmd, final String userId) {
		// Runs on a new thread because the connect and the 10-second wait both block; the
		// connection closes only after that wait.
		new Thread() {
			public void run() {
				SocketChannel channel = openTcp(userPushIp);
				sendShareOrUnShareCmd(channel, deviceId, cmd, userId);
				try {
					sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				closeTcp(channel);
			};
		}.start();

	}

	/**
	 * 发送共享或取消共享的数据包
	 * 
	 * @param channel
	 * @param deviceUid
	 * @param cmd
	 * @param userid
	 */
	private static void sendShareOrUnShareCmd(SocketChannel channel,
			String deviceUid, int cmd, String userid) {
		StringBuffer sb = new StringBuffer();
		if (TextUtils.isEmpty(userid)) {
			return;
		}
		// The user id is left-padded with '0' to 16 characters, so 12345 becomes 0000000000012345;
		// longer ids are kept whole.
		if (userid.length() < 16) {
			for (int i = 0; i < 16 - userid.length(); i++) {
				sb.append("0");
			}
		}
		sb.append(userid);
		userid = sb.toString();
		try {
			// The size of 21 plus the device id length covers the header, the byte 2, the command,
			// the 16-byte user id, the 2-byte length and the device id, for single-byte text.
			// Longer or multi-byte input overflows the buffer, ByteBuffer throws, and the catch
			// prints the error without sending anything.
			byte[] buffer = new byte[7 + 14 + deviceUid.length()];
			ByteBuffer.wrap(buffer).put((byte) PushConstants.header)
					.put((byte) 2).put((byte) cmd)
					.put(userid.getBytes())
					.putShort((short) deviceUid.length())
					.put(deviceUid.getBytes());
			send(channel, buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 向PUSH服务器提交设备列表
	 * 
	 * @param userPushIp
	 * @param context
	 * @param deviceBeans
	 * @param userId
	 */
	public static void sendDeviceList(final String userPushIp, final Context context,
			final List<DeviceListItemBean> deviceBeans, final String userId) {
		// Pads the user id to 11 characters for every packet, then sends command 102 with a fixed
		// 16-character zero device id to the user's server. After that, each device's server is
		// contacted in list order.
		new Thread() {
			public void run() {
				StringBuffer sb = new StringBuffer();
				if (userId.length() < 11) {
					for (int i = 0; i < 11 - userId.length(); i++) {
						sb.append("0");
					}
				}
				sb.append(userId);
				final String pushUserId = sb.toString();
				SocketChannel channelinit = openTcp(userPushIp);
				sendBindCmd(channelinit, context, "0000000000000000",
						102, pushUserId);
				try {
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				closeTcp(channelinit);
				// With an empty device list, only the user bind is sent.
				if (deviceBeans.size() == 0) {
					return;
				}
				// For each device, this opens its server and sends every device with that address:
				// command 100 for the first and 101 for the rest. With A and B on server X and C
				// on Y, X is opened twice and receives A=100, B=101 each time, then Y receives
				// C=100.
				for (int i = 0; i < deviceBeans.size(); i++) {
					int count = 0;
					String pushIp = deviceBeans.get(i).getPushserver_ip();
					Log.d("debug", "pushIp:" + pushIp);
					SocketChannel channel = openTcp(pushIp);
					for (int j = 0; j < deviceBeans.size(); j++) {
						if (deviceBeans.get(j).getPushserver_ip()
								.equals(pushIp)) {
							if (count == 0) {
								sendBindCmd(
										channel,
										context,
										deviceBeans.get(j).getDevice_id(),
										100,
										pushUserId);
								count++;
							} else {
								sendBindCmd(
										channel,
										context,
										deviceBeans.get(j).getDevice_id(),
										101,
										pushUserId);
							}
						}
					}
					try {
						sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					closeTcp(channel);
				}
			};
		}.start();
	}

	/**
	 * 告诉推送服务发送目标
	 * 
	 * @param channel
	 * @param context
	 * @param deviceid
	 * @param cmd
	 * @param userid
	 */
	public static void sendBindCmd(SocketChannel channel, Context context,
			String deviceid, int cmd, String userid) {
		// Builds a 50-byte packet: header, 2, command, device id, the short 29, the language byte,
		// 0, the UUID bytes of this phone's id, and the user id. The 29 counts the bytes after it:
		// 1+1+16+11. A 16-character device id, 16 UUID bytes and an 11-character user id fill it
		// exactly; longer input throws before sending, and shorter input leaves trailing zero
		// bytes.
		Log.d("debug", "cmd:" + cmd);
		int nowLanguage = 0;
		Locale locale = context.getResources().getConfiguration().locale; // 获取设置的配置信息
		String language = locale.getLanguage(); // 获取语言码
		// A language code ending in zh gives 0 and one ending in en gives 1; any other language
		// keeps 0.
		if (language.endsWith("zh")) {
			nowLanguage = 0;
		} else if (language.endsWith("en")) {
			nowLanguage = 1;
		}
		try {
			String id = DeviceIdUtils.getDeviceId(context);
			byte[] buffer = new byte[16 + 19 + 15];
			ByteBuffer.wrap(buffer).put((byte) PushConstants.header)
					.put((byte) 2).put((byte) cmd)
					.put(deviceid.getBytes()).putShort((short) 29)
					.put((byte) nowLanguage)// 推送语言类型
					.put((byte) 0).put(NetworkUtils.toUuidBytes(id))
					.put(userid.getBytes());
			send(channel, buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送设备列表命令
	 * 
	 * @param channel
	 * @param context
	 * @param deviceid
	 * @param cmd
	 * @param userId
	 */
	public static void sendDeviceListCmd(SocketChannel channel,
			Context context, String deviceid, int cmd, String userId) {
		StringBuffer sb = new StringBuffer();
		if (userId.length() < 11) {
			for (int i = 0; i < 11 - userId.length(); i++) {
				sb.append("0");
			}
		}
		sb.append(userId);
		userId = sb.toString();
		int nowLanguage = 0;
		Locale locale = context.getResources().getConfiguration().locale; // 获取设置的配置信息
		String language = locale.getLanguage(); // 获取语言码
		if (language.endsWith("zh")) {
			nowLanguage = 0;
		} else if (language.endsWith("en")) {
			nowLanguage = 1;
		}
		try {
			String id = DeviceIdUtils.getDeviceId(context);
			// Same 50-byte layout as sendBindCmd, except that the user id is padded here and the
			// length is written as the bytes 0 and 29. Those equal putShort(29) in ByteBuffer's
			// default big-endian order.
			byte[] buffer = new byte[16 + 2 + 11 + 21];
			ByteBuffer.wrap(buffer).put((byte) PushConstants.header)
					.put((byte) 2).put((byte) cmd)
					.put(deviceid.getBytes()).put((byte) 0)
					.put((byte) 29)
					.put((byte) nowLanguage)// 推送语言类型
					.put((byte) 0).put(NetworkUtils.toUuidBytes(id))
					.put(userId.getBytes());
			send(channel, buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 退出登录，向所有的服务器推送主动销毁命令
	 * 
	 * @param userPushIp
	 * @param context
	 * @param pushList
	 * @param userId
	 */
	public static void sendLogoutTcp(final String userPushIp, final Context context,
			final ArrayList<String> pushList, final String userId) {
		// Sends logout command 106 to each address in pushList over its own connection, waiting
		// 500 ms before closing; an empty list falls back to userPushIp alone.
		new Thread() {
			public void run() {
				if (pushList.size() > 0) {
					for (int i = 0; i < pushList.size(); i++) {
						String pushIp = pushList.get(i);
						SocketChannel channel = openTcp(pushIp);
						sendLogOutCmd(channel, context,
								106, userId);
						try {
							sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						closeTcp(channel);
					}
				} else {
					SocketChannel channel = openTcp(userPushIp);
					sendLogOutCmd(channel, context, 106,
							userId);
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					closeTcp(channel);
				}
			};
		}.start();

	}

	/**
	 * 客户端退出登录发送
	 * 
	 * @param channel
	 * @param context
	 * @param cmd
	 * @param userid
	 */
	public static void sendLogOutCmd(SocketChannel channel, Context context,
			int cmd, String userid) {
		StringBuffer sb = new StringBuffer();
		String id = DeviceIdUtils.getDeviceId(context);
		if (TextUtils.isEmpty(userid)) {
			return;
		}
		// Padded to 16 characters as in sendShareOrUnShareCmd; an empty user id has already
		// returned without sending.
		if (userid.length() < 16) {
			for (int i = 0; i < 16 - userid.length(); i++) {
				sb.append("0");
			}
		}
		sb.append(userid);
		userid = sb.toString();
		try {
			// The size of 21 plus the phone id length covers the header, 2, the command, the
			// 16-byte user id, the 2-byte length and the phone id as text rather than UUID bytes.
			byte[] buffer = new byte[7 + 14 + id.length()];
			ByteBuffer.wrap(buffer).put((byte) PushConstants.header)
					.put((byte) 2).put((byte) cmd)
					.put(userid.getBytes()).putShort((short) id.length())
					.put(id.getBytes());
			send(channel, buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过广播重置推送服务
	 * 
	 * @param context
	 * @param pushList
	 */
	public static void resetServiceClient(Context context, ArrayList<String> pushList) {
		// YeePushService's reset receiver, registered with the same permission, rebuilds one UDP
		// client per address, or a single one to its own pushIp when the list is empty.
		Intent intent = new Intent("com.auvilink.resetclient");
		intent.putStringArrayListExtra("pushIpList", pushList);
		context.sendBroadcast(intent, PushConstants.resetPermission);
	}

	/**
	 * 发送删除设备消息
	 * 
	 * @param context
	 * @param devicePushIp
	 * @param deviceId
	 * @param isShare
	 * @param userId
	 */
	public static void sendUnbindTcp(final Context context,final String devicePushIp,
			final String deviceId, final boolean isShare, final String userId) {
		// Returns before starting a thread when either the device id or its server address is
		// empty.
		if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(devicePushIp)) {
			return;
		}
		new Thread() {
			public void run() {
				SocketChannel channel = openTcp(devicePushIp);
				// Both cases use command 107. A shared device sends the user id; an own device
				// sends an empty one, which sendUnbindCmd pads to eleven '0' characters.
				if (isShare) {// 共享设备
					sendUnbindCmd(context, channel, deviceId, 107, userId);
				} else { // 自己的设备
					sendUnbindCmd(context, channel, deviceId, 107, "");
				}
				try {
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				closeTcp(channel);
			};
		}.start();
	}

	/**
	 * 发送删除设备的数据包
	 * 
	 * @param context
	 * @param channel
	 * @param deviceid
	 * @param cmd
	 * @param userid
	 */
	public static void sendUnbindCmd(Context context, SocketChannel channel,
			String deviceid, int cmd, String userid) {
		Log.d("debug", "cmd:" + cmd);
		// The language byte is always 0 here, unlike sendBindCmd.
		int nowLanguage = 0;
		StringBuffer sb = new StringBuffer();
		// Pads the user id to 11 characters, so an empty id becomes 00000000000.
		if (userid.length() < 11) {
			for (int i = 0; i < 11 - userid.length(); i++) {
				sb.append("0");
			}
		}
		sb.append(userid);
		userid = sb.toString();
		try {
			String id = DeviceIdUtils.getDeviceId(context);
			// Same 50-byte layout and size limits as sendBindCmd.
			byte[] buffer = new byte[16 + 19 + 15];
			ByteBuffer.wrap(buffer).put((byte) PushConstants.header)
					.put((byte) 2).put((byte) cmd)
					.put(deviceid.getBytes()).putShort((short) 29)
					.put((byte) nowLanguage)// 推送语言类型
					.put((byte) 0).put(NetworkUtils.toUuidBytes(id))
					.put(userid.getBytes());
			send(channel, buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same lookup as YeePushService.GetInetAddress: it returns an empty string when the host
	 * cannot be resolved.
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
}
