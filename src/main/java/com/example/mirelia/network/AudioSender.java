/*
 * Encodes microphone audio from a shared, static AudioCapture and sends it over a p2ptransdk
 * session, acting as the capture callback itself. start opens the session before capture begins,
 * and stop ends capture before deleting the session, so no chunk is sent on a deleted handle.
 */
package com.example.mirelia.network;

import android.util.Log;

import p2ptran.sdk.p2ptransdk;

public class AudioSender implements AudioCapture.AudioCaptureCallback
{
	public int start(int client, int nChannelID, int nStreamID, int nUserID)
	{
		this.client = client;
		PacketWriter bufferOut = new PacketWriter(4);
		bufferOut.writeInt(1);
		session = p2ptransdk.P2PCreateSession(this.client, 2, 0, bufferOut.buffer, 4, 10, 1);
		audioCapture.initRecorder();
		audioCapture.start(this);
		
		return 0;
	}

	public int stop()
	{
		if(session != 0)
		{
			audioCapture.stop();
			audioCapture.release();
			p2ptransdk.P2PDeleteObject(session);
			session = 0;
		}
		return 0;
	}
	
	public void setEncodeType(int nAudioEncodeType)
	{
		encodeType = nAudioEncodeType;
	}
	
	public int encodeAndSend(byte []dataIn, int nLen)
	{
		Log.d("record",nLen + "");
		if(dataIn == null || dataIn.length == 0)return -1;
		if(encodeType == 0 || encodeType == 1)
		{
			// The encoder is reinitialised with the current type before every chunk, so a
			// setEncodeType change applies from the next one. The output is half the input size: a
			// 640-byte capture becomes a 320-byte packet.
			p2ptransdk.AEInit(encodeType);
			byte []dataOut = new byte[nLen / 2];
			p2ptransdk.AEEncode(dataIn, dataOut, nLen);
			return p2ptransdk.P2PSessionSend(this.session, dataOut, dataOut.length);
		}
		else
			return -1;
	}

	private static AudioCapture audioCapture = new AudioCapture();
	private int encodeType = 0;
	private int client = 0;
	private int session = 0;
	@Override
	public int OnAudioCapture(byte[] data, int length) 
	{
		encodeAndSend(data, length);
		return 0;
	}
}
