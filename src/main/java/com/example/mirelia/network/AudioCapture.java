/*
 * Captures 8 kHz mono 16-bit microphone audio on its own thread, runs each read through
 * AudioProcessor's near-end step and hands the result to a callback. initRecorder must run before
 * start, because run calls startRecording on the recorder it creates; stop and then release tear
 * it down. The running and stopped flags are volatile because the capture thread and the caller's
 * thread both use them, and stop before any start returns at once because stopped begins true.
 */
package com.example.mirelia.network;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

@SuppressLint("NewApi")
public class AudioCapture implements Runnable
{
   public static interface AudioCaptureCallback 
   {
	   int OnAudioCapture(byte []data, int nLen);
   };
   
   private AudioCaptureCallback callback = null;
   /**
    * Reads up to 640 bytes, which is 320 samples or 40 ms at this rate, and processes only the
    * bytes actually read. It returns 0 even after a good read, so run pauses 10 ms after every
    * frame.
    */
   private int captureFrame()
   {
	   int result = recorder.read(readBuffer, 0, 640);
	   if(result <= 0)return 0;
	   AudioProcessor.processNearend(readBuffer, outputBuffer,result);
	   callback.OnAudioCapture(outputBuffer, result);
	   return 0;
   }
   
   
   public void run() 
   {
	   try
	   {
		   recorder.startRecording();
		   AudioProcessor.enableFarend();
		   while( !stopped )
		   {
			   int nActionCount = captureFrame();
			   if( nActionCount <= 0 )
			   {
				   try
				   {
			          Thread.sleep( 10 );
				   }
				   catch( java.lang.InterruptedException e )
			       {
				   }
			   }
		  }
	      if(recorder != null)
	      {
	   	    recorder.stop();
	   	    AudioProcessor.disableFarend();
	      }
	      running = false;
	   }
	   catch(Exception e)
	   {
		   running = false;
	   }
   }
   
   public int initRecorder()
   {
	   bufferSize = AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
	   recorder = new AudioRecord(AudioSource.MIC,8000,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT, bufferSize*4);
	   readBuffer = new byte[640];
	   return 0;
   }
   
   public int release()
   {
	   try
	   {
		   if(recorder != null)
		   {
			   recorder.release();
			   recorder = null;
		   }
	   }catch( Exception e ){}
	   return 0;
   }
   
   public int start(AudioCaptureCallback notify)
   {
	   callback = notify;
	   running = true;
	   stopped = false;
	   captureThread = new Thread(this);
	   captureThread.start();
	   return 0;
   }
   
   public int stop()
   {
	   try{
	     if( stopped )
	     {
		   return 0;
	     }
	     stopped = true;
	     // join waits until run has stopped the recorder and disabled far-end processing, so a
	     // following release never frees a recorder that the loop is still reading.
	     captureThread.join();
      
	     while( running )
	     {
		   Thread.sleep( 10 );
	     }
     }
     catch( InterruptedException e )
     {
     }
     return 0;
   }
   
   private Thread captureThread = null;
   private byte[] readBuffer = null;
   private byte[] outputBuffer = new byte[640];
   private AudioRecord recorder = null;
   private int bufferSize = 0;
   private volatile boolean running = false;
   private volatile boolean stopped = true;
}
