/*
 * Callbacks for one request: start, success or failure, then finish.
 */
package com.mirelia.master.http;

public interface OnConnListener{
	/**连接开始*/
	void onStart();
	/**请求成功*/
	void onSuccess(String data);
	/**请求失败*/
	void onFailure(int errno, String strMsg);
	/**连接结束*/
	void onFinish();
}
