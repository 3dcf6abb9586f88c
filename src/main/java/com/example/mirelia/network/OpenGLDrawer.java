/*
 * Shows decoded YUV video on an OpenGL ES 2 surface through a YuvRenderer and turns touches into
 * pan, pinch zoom and single-tap callbacks. DrawYUV hands each frame to the renderer and, the
 * first time, starts a 60 ms timer whose task posts to m_msgHandler, which calls requestRender and
 * posts a playing event on EventBus until setSendPlayState resets it. Start switches to
 * render-when-dirty, so frames appear only on those ticks; Stop cancels the timer. Frames can also
 * be saved as JPEG files and AVI recordings opened through p2ptransdk.
 */
package com.example.mirelia.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import p2ptran.sdk.p2ptransdk;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class OpenGLDrawer extends GLSurfaceView  implements GestureDetector.OnGestureListener,SurfaceHolder.Callback,View.OnTouchListener{

	private Context mContext;
	PointF downP = new PointF();
	PointF curP = new PointF();
	OnSingleTouchListener onSingleTouchListener;

	@TargetApi(Build.VERSION_CODES.FROYO)
	public OpenGLDrawer(Context context) {
		super(context);
		System.gc();
		mContext = context;
		gestureListener =new GestureListener();
		m_GestureDetector = new GestureDetector(context, gestureListener);
		setOnTouchListener(this);
		this.setLongClickable(true);
		// GLSurfaceView requires the client version to be set before setRenderer; the renderer
		// then draws with ES 2.
		setEGLContextClientVersion(2);
		m_render = new YuvRenderer(0,context);
		setRenderer(m_render);
	}	
	
	private Bitmap mBitmap;
	private boolean m_bCapture = false;
	private String bitName;
	private  boolean isSaveBmp = false;
	private  String uuid;
	private boolean isSendPlayState = false;
	
	public boolean isSendPlayState() {
		return isSendPlayState;
	}
	public void setSendPlayState(boolean isSendPlayState) {
		this.isSendPlayState = isSendPlayState;
	}
	Timer m_timer = null;
	
	TimerTask	m_task = null;
	private final int MSG_CHECK_IS_PLAYING = 2;
	
	/**
	 * Created with no Looper argument, so messages run on the Looper of the thread that constructs
	 * the view; the timer thread only posts here.
	 */
	Handler m_msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				HandleTimer();
				if(isPlaying && isSendPlayState == false){
					TestEvent event = new TestEvent("com.auvilink.playing");
		    		EventBus.getDefault().post(event);
					isSendPlayState = true;
				}
				break;
			case MSG_CHECK_IS_PLAYING:
				nowTime = SystemClock.uptimeMillis();
				// Marks isReconnect once more than 3000 ms have passed since the last non-null
				// frame while a uuid is set and isPlaying is true; DrawYUV clears it again.
				if(nowTime - startTime > 3000 && !TextUtils.isEmpty(uuid) && isPlaying){
					if(!isReconnect){		
					
					}
				    isReconnect = true;
				}	
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	public  int Start(boolean isReplay,boolean isShakeHeadModel)
	{

		this.isReplay = isReplay;
		this.isShakeHeadModel = isShakeHeadModel;
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		return 0;
	}
	
	
	public int Stop()
	{
		if(m_timer != null){
			m_timer.cancel();
			m_timer = null;
			m_task = null;
		}
		
		return 0;
	}
	
	int HandleTimer()
	{	
		// After Stop clears m_timer, a tick already queued does nothing; the next DrawYUV starts a
		// fresh timer.
		if (m_timer == null)
			return 0;
		
		requestRender();
		return 0;
	}
	
	private String mDeviceType = Constants.TYPE_BELL;

	public void setDeviceType(String mDeviceType) {
		this.mDeviceType = mDeviceType;
	}
	
	public View GetView(){
		
		return this;
		
	}

	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public boolean isSaveBmp() {
		return isSaveBmp;
	}
	/**
	 * A one-shot trigger: true saves the renderer's picture under uuid, and the flag is false
	 * again on return.
	 */
	public void setSaveBmp(boolean saveBmp){
		isSaveBmp = saveBmp;
		if(isSaveBmp){
			m_render.saveDevicePicture(uuid);
			
		}
		isSaveBmp = false;
	
	}

	public boolean isM_bCapture() {
		return m_bCapture;
	}

	public void setM_bCapture(boolean m_bCapture) {
		this.m_bCapture = m_bCapture;
		if(m_bCapture){
			// Also one-shot, but if fileName or bitName is empty it returns early and the flag
			// stays true. fileName is wrapped in slashes, so "pics" becomes "/pics/".
			if(TextUtils.isEmpty(fileName) || TextUtils.isEmpty(bitName))return;
		    m_render.saveFrameAsJpeg("/" + fileName + "/", bitName, ".jpg");
			this.m_bCapture = false;
		}
	}

	

	public String getBitName() {
		return bitName;
	}
	private String fileName;
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setBitName(String bitName) {
		this.bitName = bitName;
	}

	private boolean isPlaying = false;
	private boolean isReconnect = false;

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	long startTime = 0;
	long nowTime= 0;
	public int DrawYUV( byte[] pYUVBuffer, int nWidth, int nHeight, int nLength )
	{   
		// A null buffer still reaches the renderer but does not count as a frame, so it neither
		// sets isPlaying nor refreshes startTime.
		if(pYUVBuffer != null ){
			isPlaying = true;
			isReconnect = false;
			startTime = SystemClock.uptimeMillis();
		}
		// the timer drives requestRender() through the handler
		if (m_timer == null){
			m_timer = new Timer();
			m_task = new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = 1;
					m_msgHandler.sendMessage(message);
				}
			};
			// First tick after 60 ms, then every 60 ms, so the view redraws about 16 times a
			// second whatever the source frame rate.
			m_timer.schedule(m_task, 60, 60);
		}
		m_render.setPendingFrame(pYUVBuffer, nWidth, nHeight);
		return 0;
	}
	private boolean isReplay = false;

	private boolean isShakeHeadModel = false;
	
	public void startVideo(){

		// Each call opens a new AVI under CamStore named by the current time in whole seconds, so
		// two calls within one second give the same name.
		String SavePath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/CamStore/";
		File path=new File(SavePath);
		if(!path.exists()){
			path.mkdirs();
		}
		long tsLong = System.currentTimeMillis()/1000;
		p2ptransdk.AVIOpen(SavePath + tsLong);

		return;
	}
	

	
	public void imageShort(String fileName,String bitName,String fileType){
        if(!StorageChecker.isExternalStorageAvailable())return ;
        
        // fileName is appended straight to the storage root, so it needs leading and trailing
        // slashes: "/pics/" + "a" + ".jpg" gives ".../pics/a.jpg". mBitmap is the current frame,
        // null before the first one; any exception is caught and printed.
        String SavePath=Environment.getExternalStorageDirectory().getAbsolutePath()+fileName;
        File path=new File(SavePath);
        String filepath = SavePath + bitName + fileType;
        File file =new File(filepath);
        try {
        	if(!path.exists()){
        		path.mkdirs();
        	}
        	if(!file.exists()){
				file.createNewFile();
			}     	
			mBitmap = m_render.frameToBitmap();
			FileOutputStream fOut = new FileOutputStream(file);
			try {
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
			} finally {
				fOut.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
 	}
	
	
	
	public int DrawRGB( int[] pRGBBuffer, int nWidth, int nHeight )
	{
		return 0;
	}
	

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public boolean onTouch(View v, MotionEvent event) {
		// Until the first frame arrives touches get default handling. For a camera in live view
		// with the shake-head model on, all input goes to the gesture detector instead of pan and
		// zoom.
		if(!isPlaying) {
			return super.onTouchEvent(event);
		}
		if (mDeviceType.equals(Constants.TYPE_CAMERA) && !isReplay && isShakeHeadModel) {
			return m_GestureDetector.onTouchEvent(event);
		}
		curP.x = event.getX();
		curP.y = event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				downP.x = event.getX();
				downP.y = event.getY();
				m_pinchedMode = 1;
				m_StartPoint.set(event.getX(), event.getY());
				break;

			case MotionEvent.ACTION_UP:
				// Lifting within 50 px of the down point on both axes counts as a tap: down at
				// (100,100) and up at (130,140) fires onSingleTouch.
				if( Math.abs(downP.x - curP.x) < 50 && Math.abs(downP.y - curP.y) < 50){
					onSingleTouch();
					return true;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting any finger of a multi-touch ends both pan and zoom; movement does
				// nothing until a new ACTION_DOWN.
				m_pinchedMode = 0;
				break;

			case MotionEvent.ACTION_POINTER_DOWN: {
				float distance = Spacing(event);
				// Fingers closer than 10 px are ignored, which keeps m_origDist, the divisor of
				// the later ratio, away from zero.
				if (distance > 10f) {
					m_pinchedMode = 2;
					m_origDist = distance;
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
				if (m_pinchedMode == 1) {
					PointF currentPoint = new PointF();
					currentPoint.set(event.getX() , event.getY());
					// Pan uses the step since the previous move event, not since the down point,
					// because m_StartPoint is replaced each time.
					int nMovedX = (int)currentPoint.x - (int)m_StartPoint.x;
					int nMovedY = (int)currentPoint.y - (int)m_StartPoint.y;
					m_StartPoint = currentPoint;
					m_render.pan(nMovedX, nMovedY);
				} else if (m_pinchedMode == 2) {
					if (event.getPointerCount() == 1){
						return true;
					}									
					float distance = Spacing(event);										
					PointF newCenter = Center(event);					
					// Zoom is relative to the previous move: fingers going from 200 px to 220 px
					// apart give a ratio of 1.1 about their midpoint.
					float fRatio = distance / m_origDist;
					m_origDist = distance;
					m_render.zoom(fRatio, newCenter);
				}
				return true;
		}
		return super.onTouchEvent(event);
	}
	
	public boolean onDown(MotionEvent e) {
		return false;
	}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	public void onLongPress(MotionEvent e) {
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}
	public void onShowPress(MotionEvent e) {
	}
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private PointF Center(MotionEvent event)
	{
		PointF pt = new PointF();		
		pt.x = (event.getX(0) + event.getX(1))/2.0f;
		pt.y = (event.getY(0) + event.getY(1))/2.0f;				
		return pt;
	}
	
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private float Spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}
	
	private float m_origDist = 0.0f;
	private PointF m_StartPoint = new PointF();
	private int m_pinchedMode = 0;
	private GestureDetector m_GestureDetector = null;
	private YuvRenderer m_render = null;

	public void onSingleTouch() {
		if(onSingleTouchListener!=null){
			onSingleTouchListener.onSingleTouch();
		}
	}

	public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener){
		this.onSingleTouchListener=onSingleTouchListener;
	}
	public void setIGestureInterface(IGestureInterface gestureInterface){
		gestureListener.setGestureCallback(gestureInterface);
	}
	private GestureListener gestureListener = null;
}
