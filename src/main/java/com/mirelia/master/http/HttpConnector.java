/*
 * Sends one encrypted JSON POST per call to the master server on a new background thread and
 * reports the outcome through an OnConnListener. The body passes through p2ptransdk.Encrypt and a
 * PacketReader before it is written. A 200 reply is read as text and decrypted the same way. Every
 * outcome is posted through the Handler, so listener callbacks run on the looper thread that built
 * this object, always ending with onFinish.
 */
package com.mirelia.master.http;

import android.os.Handler;

import com.example.mirelia.network.PacketReader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import p2ptran.sdk.p2ptransdk;

public class HttpConnector {
	private final String CHARSET_NAME = "utf-8";
	private int connectTimeout = 30000;
	private int readTimeout = 30000;
	/**
	 * The master.server.url system property can override this address; it is read once, when the
	 * instance is constructed.
	 */
	private String serverUrl = System.getProperty("master.server.url", "http://ms.camera-service.example/ipc");
	private URL serverUri;
	/**
	 * Bound to the looper of the constructing thread, so that thread must have a looper.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Sets the connect and read timeouts to the same value.
	 */
	public void setTimeout(int timeOut){
		this.connectTimeout = timeOut;
		this.readTimeout = timeOut;
	}
	
	public void send(final String params,final OnConnListener connListener){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					serverUri = new URL(serverUrl);
					HttpURLConnection conn = (HttpURLConnection) serverUri.openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setUseCaches(false);
					conn.setInstanceFollowRedirects(false);
					conn.setConnectTimeout(connectTimeout);
					conn.setReadTimeout(readTimeout);
					conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
					conn.setRequestProperty("Accept-Charset", "utf-8");
					conn.connect();
					
					// request body is encrypted by the SDK before sending
					DataOutputStream out = new DataOutputStream(conn.getOutputStream()); 
					// Encrypt writes into a fixed 10 KB buffer, and the full buffer length is
					// always passed to PacketReader.
					byte[] dataOut = new byte[1024*10];
					p2ptransdk.Encrypt(params, dataOut);
					PacketReader buff = new PacketReader(dataOut.length);
					buff.write(dataOut, dataOut.length);
					String body = buff.readString(0);
					out.write(body.getBytes(CHARSET_NAME));
					out.flush();
					out.close();
				
					// Only HTTP 200 is success; any other status, including redirects since
					// following is off, reaches onFailure with that code and an empty message.
					final int responseCode = conn.getResponseCode();
					if(responseCode == HttpURLConnection.HTTP_OK){
						InputStream is = conn.getInputStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(is));
						String response = "";
						String readLine = null;
						// Lines are joined without separators, so line breaks in the reply are
						// dropped before decryption.
						while((readLine = br.readLine()) != null){
							response += readLine;
						}
						is.close(); 
						br.close();
						conn.disconnect();
						
						byte[] outByte = new byte[response.length()];
						p2ptransdk.Decrypt(response, outByte);
						PacketReader responseBuff = new PacketReader(outByte.length);
						responseBuff.write(outByte, outByte.length);
						final String finalResponse = responseBuff.readString(outByte.length);					
						
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								connListener.onSuccess(finalResponse);
								connListener.onFinish();
							}
						});
					}else{
						conn.disconnect();
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								connListener.onFailure(responseCode,"");
								connListener.onFinish();
							}
						});
					}
					
				} catch (MalformedURLException e) {
					// Code 100 marks a malformed URL and 101 any other I/O failure, including
					// timeouts, with the exception text as message.
					e.printStackTrace();
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							connListener.onFailure(100, e.toString());
							connListener.onFinish();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							connListener.onFailure(101, e.toString());
							connListener.onFinish();
						}
					});
				}
			}
		}).start();
	}
}
