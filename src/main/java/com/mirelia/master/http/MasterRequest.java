/*
 * Builds the JSON command for each master-server operation and hands it to a shared HttpConnector
 * through one gate that checks connectivity first. Every public method fills a JSONObject with an
 * action name, terminal_type phone and the caller's credentials, then calls post, so the listener
 * always sees onStart first. Account requests derive user_type from the user name, while device
 * and profile requests carry a user_token. A timeout set here applies to every later request from
 * this instance.
 */
package com.mirelia.master.http;

import android.content.Context;

import com.example.mirelia.network.ddpush.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MasterRequest {

	private Context context;
	private HttpConnector connHelper = new HttpConnector();
	
	public MasterRequest(Context context){
		this.context = context;
	}
	
	/**
	 * onStart fires synchronously on the caller's thread. With no network, error -111 and onFinish
	 * also fire synchronously; otherwise results arrive later through the connector's handler.
	 */
	private void post(String param,OnConnListener listener){
		listener.onStart();	
		if(NetworkUtils.isNetworkConnected(context)){
			connHelper.send(param, listener);
		}else{
			listener.onFailure(-111, "无网络");
			listener.onFinish();
		}
	}	
	
	/** 设置超时时间，单位毫秒*/
	public void setTimeOut(int timeOut){
		// Zero or negative values are ignored, leaving the previous timeout (initially 30000 ms)
		// in place.
		if(timeOut > 0)
			connHelper.setTimeout(timeOut);
	}
	
	public void msLogin(String userName,String userPass,String appId,OnConnListener listener){
		JSONObject jo = new JSONObject();
		try {
			jo.put("terminal_type", "phone");
			jo.put("action", "login");				
			jo.put("user_name", userName);
			jo.put("user_pass", userPass);
			jo.put("app_id", appId);
			if(userName.contains("@")){
				jo.put("user_type", "email");
			}else{
				jo.put("user_type", "phone_no");
			}	
		} catch (JSONException e) {
			// A JSONException is only printed; the request is still sent with whatever fields were
			// added before it.
			e.printStackTrace();
		}
		post(jo.toString(), listener);
	}
	
	/**
	 * Same fields and type rule as login; only the action differs.
	 */
	public void msRegister(String userName,String userPass,String appId,OnConnListener listener){
		JSONObject jo = new JSONObject();
		try {
			jo.put("terminal_type", "phone");
			jo.put("action", "register_user");				
			jo.put("user_name", userName);
			jo.put("user_pass", userPass);
			jo.put("app_id", appId);
			if(userName.contains("@")){
				jo.put("user_type", "email");
			}else{
				jo.put("user_type", "phone_no");
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post(jo.toString(), listener);
	}
	
	/**
	 * Identifies the user by user_id and sends the current and new password, without app_id or
	 * user_type.
	 */
	public void msModifyUser(String userID,String userPwd,String newPwd,String token,String appId,OnConnListener listener){
		JSONObject jo = new JSONObject();
		try {
			jo.put("user_token", token);
			jo.put("terminal_type", "phone");
			jo.put("action", "rewrite_user_info");				
			jo.put("user_id", userID);
			jo.put("user_pass", userPwd);
			jo.put("new_pass", newPwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post(jo.toString(), listener);
	}
	
	/**
	 * Payload is identical to msAddDevice except for the try_add_device action.
	 */
	public void msTryAddDevice(String userID,String userPwd,String deviceID,String devicePwd,String deviceType,String deviceName,String token,OnConnListener listener){
		JSONObject jo = new JSONObject();
		try {
			jo.put("user_token", token);
			jo.put("terminal_type", "phone");
			jo.put("action", "try_add_device");				
			jo.put("user_id", userID);
			jo.put("user_pass", userPwd);
			jo.put("device_id", deviceID);
			jo.put("device_name", deviceName);
			jo.put("device_pass", devicePwd);
			jo.put("device_type", deviceType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		post(jo.toString(), listener);
	}
	
	public void msAddDevice(String userID,String userPwd,String deviceID,
			                String devicePwd,String deviceType,String deviceName,
			                String token,OnConnListener listener){
		JSONObject jo = new JSONObject();
		try {
			jo.put("user_token", token);
			jo.put("terminal_type", "phone");
			jo.put("action", "add_device");				
			jo.put("user_id", userID);
			jo.put("user_pass", userPwd);
			jo.put("device_id", deviceID);
			jo.put("device_name", deviceName);
			jo.put("device_pass", devicePwd);
			jo.put("device_type", deviceType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post(jo.toString(), listener);		
	}
	
	/**
	 * Names the device only by device_id, alongside the user credentials and token.
	 */
	public void msDeleteDevice(String userID,String userPwd,String deviceID,String token,OnConnListener listener){
		JSONObject jo = new JSONObject();
		try {
			jo.put("user_token", token);
			jo.put("terminal_type", "phone");
			jo.put("action", "delete_device");				
			jo.put("user_id", userID);
			jo.put("user_pass", userPwd);
			jo.put("device_id", deviceID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post(jo.toString(), listener);
	}
	
	/**
	 * The shared user's type comes from shareUserName by the same @ rule that login applies to
	 * user_type; ref_name is sent as given.
	 */
	public void msShareDevice(String userID,String userPwd,String deviceID,String shareUserName,String refName,String token,String appId,OnConnListener listener){
		JSONObject jo = new JSONObject();
		try {
			jo.put("user_token", token);
			jo.put("terminal_type", "phone");
			jo.put("action", "share_device");				
			jo.put("user_id", userID);
			jo.put("app_id",appId);
			jo.put("user_pass", userPwd);
			jo.put("device_id", deviceID);
			jo.put("shared_user_name", shareUserName);
			if(shareUserName.contains("@")){
				jo.put("shared_user_type", "email");
			}else{
				jo.put("shared_user_type", "phone_no");
			}			
			jo.put("ref_name", refName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post(jo.toString(), listener);
	}
	
	/**
	 * The target is named by user id rather than by name, so no type field is needed.
	 */
	public void msUnShareDevice(String userID,String userPwd,String deviceID,String shareUserID,String token,OnConnListener listener){
		JSONObject jo = new JSONObject();
		try {
			jo.put("user_token", token);
			jo.put("terminal_type", "phone");
			jo.put("action", "unshare_device");				
			jo.put("user_id", userID);
			jo.put("user_pass", userPwd);
			jo.put("device_id", deviceID);
			jo.put("shared_user_id", shareUserID);				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post(jo.toString(), listener);
	}
	
	/**
	 * Asks for the list of users sharing one device.
	 */
	public void msGetSharedDevices(String userID,String userPwd,String deviceID,String token,OnConnListener listener){
		JSONObject jo = new JSONObject();
		try {
			jo.put("user_token", token);
			jo.put("terminal_type", "phone");
			jo.put("action", "shared_device_list");				
			jo.put("user_id", userID);
			jo.put("user_pass", userPwd);
			jo.put("device_id", deviceID);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post(jo.toString(), listener);
	}
	
	public void msDeleteSharedDevice(String userID,String userPwd,String deviceID,String token,OnConnListener listener){
		JSONObject jo = new JSONObject();
		try {
			jo.put("user_token", token);
			jo.put("terminal_type", "phone");
			jo.put("action", "delete_shared_device");				
			jo.put("user_id", userID);
			jo.put("user_pass", userPwd);
			jo.put("device_id", deviceID);		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post(jo.toString(), listener);
	}
	
	/**
	 * Although it takes a token, this uses the name-based form with app_id and user_type, as login
	 * does, under recover_user_pass.
	 */
	public void msModifyUserPassword(String userName,String userPwd,String token,String appId,OnConnListener listener){
		JSONObject jo = new JSONObject();
		try {
			jo.put("user_token", token);
			jo.put("terminal_type", "phone");
			jo.put("action", "recover_user_pass");				
			jo.put("user_name", userName);
			jo.put("user_pass", userPwd);
			jo.put("app_id", appId);
			if(userName.contains("@")){
				jo.put("user_type", "email");
			}else{
				jo.put("user_type", "phone_no");
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post(jo.toString(), listener);
	}
	
	/**
	 * Sends the device name and device password together in one rewrite_device_info request.
	 */
	public void msModifyDevice(String userID,String userPwd,String deviceID,String devicePwd,String deviceName,String token,OnConnListener listener){
		JSONObject jo = new JSONObject();
		try {
			jo.put("user_token", token);
			jo.put("terminal_type", "phone");
			jo.put("action", "rewrite_device_info");				
			jo.put("user_id", userID);
			jo.put("user_pass", userPwd);
			jo.put("device_id", deviceID);	
			jo.put("device_name", deviceName);
			jo.put("device_pass", devicePwd);					
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post(jo.toString(), listener);
	}
	
	/**
	 * Requests details for a single device_id.
	 */
	public void msGetDevice(String userID,String userPwd,String deviceID,String token,OnConnListener listener){
		JSONObject jo = new JSONObject();
		try {
			jo.put("user_token", token);
			jo.put("terminal_type", "phone");
			jo.put("action", "device_info");				
			jo.put("user_id", userID);
			jo.put("user_pass", userPwd);
			jo.put("device_id", deviceID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post(jo.toString(), listener);
	}
	
	/**
	 * Covers all of the user's devices, so no device_id is sent.
	 */
	public void msDeviceList(String userID,String userPwd,String token,OnConnListener listener){
		JSONObject jo = new JSONObject();
		try {
			jo.put("user_token", token);
			jo.put("terminal_type", "phone");
			jo.put("action", "device_list");				
			jo.put("user_id", userID);
			jo.put("user_pass", userPwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		post(jo.toString(), listener);	
				
	}
}
