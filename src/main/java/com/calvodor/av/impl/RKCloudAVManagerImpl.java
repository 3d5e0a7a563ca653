/*
 * Manages one audio or video call at a time through a single shared instance. App requests such as
 * dial, answer, hangup, video, camera, mute and ringtone settings are checked here, written into
 * the CallStateMachine's call info, and forwarded as CallEvent actions that the machine handles on
 * a LooperExecutor thread. Incoming RKCloud push messages are parsed into NCR, RJC, RMC or ASR
 * objects on that same executor and become state-machine events, or a busy rejection. Results
 * reach the app through a main-looper Handler that calls the state and new-call callbacks. init
 * must run before call methods, because it creates the state machine, audio manager, config and
 * per-account call-log DAO.
 */
package com.calvodor.av.impl;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.zaldavia.jni.ZaldaViaJNI;
import com.calvodor.av.RKCloudAVCallInfo;
import com.calvodor.av.RKCloudAVCallLog;
import com.calvodor.av.RKCloudAVManager;
import com.calvodor.av.db.AVCallLogDao;
import com.calvodor.av.entity.ASR;
import com.calvodor.av.entity.AVPushMsg;
import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.NCR;
import com.calvodor.av.entity.RJC;
import com.calvodor.av.entity.RMC;
import com.calvodor.av.entity.VideoQuality;
import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.av.interfaces.RKCloudAVStateCallBack;
import com.calvodor.av.util.AVAudioHelper;
import com.calvodor.av.util.AVAudioUtils;
import com.calvodor.av.util.Util;
import com.calvodor.foundation.common.util.LooperExecutor;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.webrtc.SurfaceViewRenderer;

/**
 * Receives RKCloud messages through MessageCallBack and serves the public RKCloudAVManager API.
 * Call-progress fields such as mCallState are shared between app threads, the executor and the
 * main-looper handler.
 */
public class RKCloudAVManagerImpl extends RKCloudAVManager implements RKCloud.MessageCallBack {
	
	/** 日志TAG */
	private static final String TAG = RKCloudAVManagerImpl.class.getSimpleName();

	/** 前置摄像头竖屏旋转度数 */
	private static final int PORTRAIT_CAMERA_FRONT_RATATION = 270;
	
	/** 后置摄像头竖屏旋转度数 */
	private static final int PORTRAIT_CAMERA_BACK_RATATION = 90;
	
	/** 横屏旋转度数 */	
	private static final int LANDSCAPE_CAMERA_RATATION = 0;	
	
	/** 消息标志：未接电话 **/
	public static final int MSG_WHAT_MISSED_CALL = 1;
			
	/** 呼出获取呼入标志*/
	private static final int CALLTYPE_OUTGOING = 1;
	
	/**
	 * Device selector that stopVideo passes to the engine's StopVideo.
	 */
	private static final int DEV_VIDEO_INPUT = 4;

	/**
	 * Device selector that startVideo passes to the engine's StartVideo.
	 */
	private static final int DEV_VIDEO_BOTH = 5;

    /** 音视频通话底层 */
    private ZaldaViaJNI mEngine = null;
    
    /**
     * Builds both renderers on the main looper, because the handler is bound to it, and blocks the
     * calling thread on the latch until that runnable has finished. It must not be called on the
     * main thread: the posted runnable could not run while await blocks there.
     */
    public void createVideoView(){
    	
    	// A fresh latch on each call, so a count left from an earlier call cannot release this
    	// wait early.
    	countDownLatch =new CountDownLatch(1);
    	handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				mLocalSurfaceView=new SurfaceViewRenderer(RKCloud.getContext());
				mRemoteSurfaceView=new SurfaceViewRenderer(RKCloud.getContext());
				
		    	// The engine gets both views before any video is started on them.
		    	mEngine.setVideoDisplay(mLocalSurfaceView,mRemoteSurfaceView);
				
	            // Swaps the capture size to match orientation. For example, 640x480 in portrait
	            // (mOrientation 1) becomes width 480 and height 640, and in landscape it stays
	            // 640x480.
	            int minDimension = (mCaptureWidth > mCaptureHeight) ? mCaptureHeight : mCaptureWidth;
	            int maxDimension = (mCaptureWidth > mCaptureHeight) ? mCaptureWidth : mCaptureHeight;
	            if (1 == mOrientation) {
	                mCaptureWidth = minDimension;
	                mCaptureHeight = maxDimension;
	            } else {
	                mCaptureWidth = maxDimension;
	                mCaptureHeight = minDimension;
	            }
				
				// Releases the thread waiting in await below.
				if(countDownLatch!=null){
					
					 RKCloudLog.d(TAG,"------------------------------------createview ui thread was called-------------------------------------");
					countDownLatch.countDown();
				}
				
			}
		});
		
    	// If the wait is interrupted, the method returns anyway and the renderers may not exist
    	// yet.
    	try {  
    		 RKCloudLog.d(TAG,"------------------------------------waiting createview ui thread was called-------------------------------------");
    		countDownLatch.await();
        } catch (InterruptedException e) {  
            e.printStackTrace();  
        }
    				
    }
    /**
     * Latch shared between createVideoView and its posted runnable; it is replaced on every call.
     */
    public CountDownLatch countDownLatch;
    /** 音视频通话状态机 */
    private CallStateMachine callStateMachine;
    
    /** Callstatemachine 的 floop执行器 */
    private LooperExecutor looperExecutor;
    
    /** SDK<---->APP状态回调对象 */
    public RKCloudAVStateCallBack mRKCLoudAVStateCallBack;

    /** SDK<---->APP主动被叫通知回调对象 */
     public RKCloudAVNewCallCallBack mNewCallCallBack;

    /** 呼叫状态 */
    public int mCallState = 0;
    
    /** 当前前后置摄像头编号 */
    private int mCameraId = -1;

    /**
     * 1 means portrait and 0 means landscape. setOrientation sets it, switchToIdle resets it to 1,
     * and createVideoView, setCamera and getRotation read it.
     */
    private int mOrientation = 1;
    
    /** 实例对象本地预览窗口 */
    private SurfaceViewRenderer mLocalSurfaceView;
    
    /** 实例对象远端预览窗口 */
    private SurfaceViewRenderer mRemoteSurfaceView;
    
    /**
     * Created lazily in init. mute and setAudioMode use it without a null check, so init must come
     * first.
     */
    private AudioManager mAudioManager;
    
    /** 上次登陆账号 */
	private static String mLastUserAccount;
	
	/** 配置管理类 */
	private AVConfigManager mAVConfig;
	
	/**
	 * Static and opened only when init finds a logged-in user; unInit sets it to null. Each
	 * call-log method returns an empty or false result while it is null.
	 */
	private static AVCallLogDao mCallLogDao;
	
	/**
	 * Accepted ring file extensions in upper case. The setters compare them with the upper-cased
	 * text after the last dot.
	 */
	private static List<String> mSupportedRingFilePostfix = new ArrayList<String>();
	static {
		mSupportedRingFilePostfix.clear();
		mSupportedRingFilePostfix.add("MP3");
		mSupportedRingFilePostfix.add("M4A");
		mSupportedRingFilePostfix.add("WAV");
		mSupportedRingFilePostfix.add("AMR");
		mSupportedRingFilePostfix.add("AWB");
		mSupportedRingFilePostfix.add("WMA");
		mSupportedRingFilePostfix.add("OGG");
	}
    
	
	/**
	 * The single instance returned by getInstance.
	 */
	private static RKCloudAVManagerImpl mRKCloudAVManager;
  
    
    /** Callstatemachine 初始化 */
    private void initCallStateMachine() {
    	// Stops any earlier dispatcher so that a repeated init leaves no old executor thread
    	// running. The new state machine is then bound to the new executor.
    	if (looperExecutor != null) {
            looperExecutor.requestStop();
        }
        looperExecutor = new LooperExecutor();
        looperExecutor.setName("av_call_event_dispatcher");
        looperExecutor.requestStart();
        // initialize call state
        callStateMachine = new CallStateMachine(this, looperExecutor);
    }
    
	/**
	 * Private so that instances come only from getInstance. Field initializers also run here,
	 * including the main-looper handler, which needs RKCloud.getContext() to be non-null.
	 */
	private RKCloudAVManagerImpl() {
		mEngine = ZaldaViaJNI.getInstance();
	}

	
	/**
	 * Returns the external storage root when it is mounted, otherwise the system root directory.
	 */
	private static String getSdCardPath() {
		String sdDir = null;
		boolean isSDcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (isSDcardExist) {
			sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			sdDir = Environment.getRootDirectory().getAbsolutePath();
		}
		return sdDir;
	}
	
	/**
	 * Copies the per-account call log database to
	 * <storage>/com.calvodor.sdk/<package>/av/rkcloud_avsdk_db_<account>.db, replacing any
	 * earlier copy. Failures return or are swallowed silently, and a partial copy can remain.
	 */
	private void exportChatSdkDB(String userAccount) {
		if(RKCloud.getContext() == null || TextUtils.isEmpty(userAccount)) {
			return;
		}
		
		String dbName = String.format("rkcloud_avsdk_db_%s", userAccount);
		String packageName = RKCloud.getContext().getPackageName();
		String filePath = String.format("%s/com.calvodor.sdk/%s/av/%s.db", getSdCardPath(), packageName,  dbName);
		
		FileInputStream fin = null;
		FileOutputStream fos = null;
		
		File file = new File(filePath);
		if (!file.getParentFile().exists()) {
			if (!file.getParentFile().mkdirs()) {
				return;
			}
		}
		
		if (file.exists()) {
			file.delete();
		}
		
		try {
			if (!file.createNewFile()) {
				return;
			}
		} catch (IOException e) {
			return;
		}
		
		try {
			// Reads the app database with the same name that init passes to openDB.
			fin = new FileInputStream(RKCloud.getContext().getDatabasePath(dbName));
			fos = new FileOutputStream(filePath);
			int len = -1;
			byte[] buffer = new byte[1024 * 4 - 7];
			// Copies chunk by chunk. read returns -1 at end of file, which ends the loop.
			while((len = fin.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
		} catch (Exception e) {
		} finally {
			// Flushes and closes the output first, then the input, each in its own try so that a
			// failure on one does not skip the other.
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
					fos = null;
				} catch (IOException e) {
				}
			}
			
			if (fin != null) {
				try {
					fin.close();
					fin = null;
				} catch (IOException e) {
				}
			}
		}
	
	}
	
	/** 全局获取实例对象方法 */
	public synchronized static RKCloudAVManagerImpl getInstance() {
		// Lazy creation under the class lock, so concurrent first calls still build just one
		// instance.
		if (mRKCloudAVManager == null) {
			mRKCloudAVManager = new RKCloudAVManagerImpl();
		}
		return mRKCloudAVManager;
	}
	
	/**
	 * Sets up per-login state. Each call replaces the state machine and executor, and it reopens
	 * the DAO and config for the current user.
	 */
	public void init() {
		if (mAudioManager == null) {
        	mAudioManager = (AudioManager) RKCloud.getContext().getSystemService("audio");
        }
		
		initCallStateMachine();
		
		// Empty when nobody is logged in. In that case the DAO and config are skipped, so the ring
		// and call-log methods return their defaults.
		mLastUserAccount = !TextUtils.isEmpty(RKCloud.getUserName()) ? RKCloud.getUserName() : "";

		if (!TextUtils.isEmpty(mLastUserAccount)) { // 已登录状态，创建数据库时传递正确的数据库名
			mCallLogDao = new AVCallLogDao(RKCloud.getContext());
			mCallLogDao.openDB(String.format(Locale.US, "rkcloud_avsdk_db_%s", mLastUserAccount));
		} 
		
		if(!TextUtils.isEmpty(RKCloud.getUserName())) {
			mAVConfig = new AVConfigManager(RKCloud.getContext(), RKCloud.getUserName());
		}
		
		// The starting camera comes from getDefaultCameraId and is restored again in switchToIdle.
		mCameraId = getDefaultCameraId();
		RKCloudLog.d(TAG, "constructor created");
		// Registers this object as the RKCloud message callback for type 2, so push messages
		// arrive in onMessageReceive.
		RKCloud.setMessageCallBack(2, this);
	}
	
	/**
	 * Drops the DAO reference, then sends a hangup event. That needs the state machine created by
	 * init.
	 */
	public void unInit() {
		if (mCallLogDao != null) {
			mCallLogDao = null;
		}
		hangup();
	}


	@Override
	public void setNewCallCallBack(RKCloudAVNewCallCallBack newCallCallBack) {
		this.mNewCallCallBack = newCallCallBack;
	}

	@Override
	public void setRKCloudAVStateCallBack(RKCloudAVStateCallBack avStateCallBack) {
		this.mRKCLoudAVStateCallBack = avStateCallBack;
	}

	@Override
	public String getOutCallRing() {
		// Without a config, because no user was logged in at init, no ring is stored and an empty
		// string is returned.
		if (mAVConfig == null) {
			return "";
		}
		
		return mAVConfig.getOutCallRing();
	}

	@Override
	public boolean setOutCallRing(String ringName) {
		RKCloudLog.d(TAG, "----------setOutCallRing--begin----------");
		if (mAVConfig == null) {
			return false;
		}
		
		// An empty name skips the extension check and is stored as is. For example, "ring.mp3"
		// gives "MP3" and is accepted, "tone" has no dot and is rejected, and "a.flac" is
		// rejected.
		if(!TextUtils.isEmpty(ringName)) {
			int index = ringName.lastIndexOf(".");
			if(-1 != index) {
				String postfix = ringName.substring(index + 1).toUpperCase(Locale.US);
				if(!mSupportedRingFilePostfix.contains(postfix)) {
					RKCloudLog.w(TAG, "setOutCallRing--unsupport file type.");
					return false;
				}
			} else {
				RKCloudLog.w(TAG, "setOutCallRing--unsupport file type.");
				return false;
			}
		}
		
		mAVConfig.setOutCallRing(ringName);
		
		RKCloudLog.d(TAG, "----------setOutCallRing--end----------");
		return true;
	}

	@Override
	public String getInCallRing() {
		if (mAVConfig == null) {
			return "";
		}
		
		return mAVConfig.getInCallRing();
	}

	@Override
	public boolean setInCallRing(String ringName) {
		// Follows the same extension rules as setOutCallRing, but for the incoming ring.
		RKCloudLog.d(TAG, "----------setInCallRing--begin----------");
		if (mAVConfig == null) {
			return false;
		}
		
		if(!TextUtils.isEmpty(ringName)) {
			int index = ringName.lastIndexOf(".");
			if(-1 != index) {
				String postfix = ringName.substring(index + 1).toUpperCase(Locale.US);
				if(!mSupportedRingFilePostfix.contains(postfix)) {
					RKCloudLog.w(TAG, "setInCallRing--unsupport file type.");
					return false;
				}
			} else {
				RKCloudLog.w(TAG, "setInCallRing--unsupport file type.");
				return false;
			}
		}
		
		mAVConfig.setInCallRing(ringName);
		
		RKCloudLog.d(TAG, "----------setInCallRing--end----------");
		return true;
	}

	@Override
	public RKCloudAVCallInfo getAVCallInfo() {
		// Builds a snapshot from the state machine's call info. callState is forced to 0 whenever
		// the machine is IDLE, even if mCallState has not been reset yet.
		RKCloudAVCallInfo obj = new RKCloudAVCallInfo();
		obj.peerAccount = callStateMachine.getCallInfo().remoteAccount;
		obj.isCaller = (callStateMachine.getCallInfo().callType == CALLTYPE_OUTGOING);
		obj.callState = mCallState;
		obj.callStartTime = callStateMachine.getCallInfo().callStartTime;
		obj.callAnswerTime = callStateMachine.getCallInfo().callAnswerTime;
		obj.isVideoCall = callStateMachine.getCallInfo().isVideoCall;
		obj.isCurrVideoOpen = callStateMachine.getCallInfo().mIsCurrVideoOpen;
		
		if(callStateMachine.getCallState()==CallState.IDLE){
			obj.callState=0;
		}
		
		return obj;
	}
	
	/**
	 * Maps each quality level to a fixed resolution at 15 fps for the current engine call number:
	 * LOW 352x288, MEDIUM 640x480, HIGH 1280x720. The capture size fields are not changed.
	 */
	@Override
	public void setVideoQuality(VideoQuality videoQuality) {
		
		RKCloudLog.i(TAG,"---------ConfigVideo------------videoQuality : "+videoQuality);

		switch (videoQuality) {
		
			case VIDEO_QUALITY_LOW:{
				mEngine.ConfigVideo(callStateMachine.getCallInfo().iaxNo, 352, 288, 15);
				break;
			}
				
			case VIDEO_QUALITY_MEDIUM:{
				mEngine.ConfigVideo(callStateMachine.getCallInfo().iaxNo, 640, 480, 15);
				break;
			}
				
			case VIDEO_QUALITY_HIGH:{
				mEngine.ConfigVideo(callStateMachine.getCallInfo().iaxNo, 1280, 720, 15);
				break;
			}
				
		}

	}
	
	@Override
	public synchronized void dial(String calleeAccount, boolean isVideoCall, RKCloudAVStateCallBack stateCallBack) {
		RKCloudLog.d(TAG, "----------dial--begin----------");
		
		// Checks run in a fixed order, and each failure is reported as state 5 with a reason. Bad
		// input, meaning an empty account, more than 50 characters or a null callback, gives
		// reason 3; an uninitialised SDK gives 4. Without a callback, nothing is reported.
		if(TextUtils.isEmpty(calleeAccount) || calleeAccount.length() > 50 || stateCallBack == null) {
			RKCloudLog.w(TAG, "dial--callee account can not be null, and statecallback is not be null also.");
			if (stateCallBack != null) {
				stateCallBack.onStateCallBack(5, 3);
			}
			
			return;
		}
		
		// The callee is stored in lower case. For example, "Bob" is dialled and logged as "bob".
		String lowderCalleeAccount = calleeAccount.toLowerCase(Locale.US);
		
		if(!RKCloud.isSDKInitSuccess()) {
			RKCloudLog.w(TAG, "dial--SDK has not been initialized.");
			stateCallBack.onStateCallBack(5, 4);
			return ;
		}
		
		int errorCode = 0;
		// Calling yourself gives 3001, and a state machine that is not IDLE gives 8. An engine
		// call number of 0 or more gives 8 when mCallState is nonzero and 9 otherwise.
		if (lowderCalleeAccount.equalsIgnoreCase(RKCloud.getUserName())) { //不能拨打自己
			RKCloudLog.w(TAG, "dial--forbid dial to yourself.");
			errorCode = 3001;
		} else if (CallState.IDLE != callStateMachine.getCallState()) {
			RKCloudLog.d(TAG, String.format("dial--cur state is %d,so return", mCallState));
			errorCode = 8;		
		} else {
			int callNo = mEngine.getCurrentCallno();
			if(callNo >= 0) {
				if(mCallState != 0) {
					RKCloudLog.w(TAG, String.format("dial--curr time has av call, iaxNo=%d, so return.", callNo));
					errorCode = 8;
				} else {
					RKCloudLog.w(TAG, String.format("dial--curr time has meeting, iaxNo=%d, so return.", callNo));
					errorCode = 9;
				}
			} 
		}
		
		if (errorCode != 0) {
			stateCallBack.onStateCallBack(5, errorCode);
			return;
		}
		
		//处理更新状态及回调业务
		mCallState = 1;
		// The caller's callback replaces any stored one, so later state reports for this call go
		// to it.
		mRKCLoudAVStateCallBack = stateCallBack;
		
		// Clears the previous call's fields before filling in the new ones, so nothing carries
		// over into this call.
		callStateMachine.getCallInfo().reset();

		// Points engine events at the state machine before the call is started.
		callStateMachine.getZaldaViaJNI().changeListener(callStateMachine, RKCloud.getContext());
		
		callStateMachine.getCallInfo().callStartTime = System.currentTimeMillis() ;
		callStateMachine.getCallInfo().callType = CALLTYPE_OUTGOING;
		callStateMachine.getCallInfo().isCaller = true;
		
		callStateMachine.getCallInfo().lastDialTime = System.currentTimeMillis();
		callStateMachine.getCallInfo().callStartTime = System.currentTimeMillis();
		callStateMachine.getCallInfo().remoteAccount = lowderCalleeAccount;
		callStateMachine.getCallInfo().isVideoCall = isVideoCall;
		callStateMachine.getCallInfo().mCallId=Util.createNewCallId();
		callStateMachine.getCallInfo().mIsCurrVideoOpen = isVideoCall;
		
		// The state must be CALLING_PREPARE before action 30 is processed. The app then gets state
		// 1 with reason 3000.
		callStateMachine.setState(CallState.CALLING_PREPARE);
		CallEvent callEvent = new CallEvent();
		callEvent.action = 30;
		callStateMachine.processCallEvent(callEvent);
		
		stateCallBack.onStateCallBack(mCallState, 3000);
		
		return;
	}

	@Override
	public void answer() {
		// A repeated answer while the state is already 6 is ignored, so action 31 is sent at most
		// once per answer attempt.
		if (6 == mCallState) {
			RKCloudLog.i(TAG, "current AV_CALL_STATE_CONNECTING so answer do nothing.");
			return;
		}
		
		mCallState = 6;
		
		CallEvent callEvent = new CallEvent();
		callEvent.action = 31;
		callStateMachine.processCallEvent(callEvent);
	}
	

	@Override
	public void hangup() {
		// Always sends action 32 whatever the current state; the state machine decides what it
		// means.
		RKCloudLog.d(TAG, "----------hangup--begin----------");

		CallEvent callEvent = new CallEvent();
		callEvent.action = 32;
		callStateMachine.processCallEvent(callEvent);
		
		RKCloudLog.d(TAG, "----------hangup--end----------");
	}

	@Override
	public void initVideoInfo() {
		RKCloudLog.d(TAG, "----------initVideoInfo--begin----------");
		RKCloudLog.d(TAG, "----------initVideoInfo--end----------");
	}

	@Override
	public SurfaceView getLocalRenderer() {
		
		// Null until createVideoView runs, and null again after switchToIdle.
		return mLocalSurfaceView;
	}

	@Override
	public SurfaceView getRemoteRenderer() {
		
		return mRemoteSurfaceView;
	}
	
	/**
	 * Static capture settings. Only createVideoView changes width and height, and startVideo only
	 * logs them.
	 */
	private static int mCaptureWidth,mCaptureHeight,mCaptureFrameRate;

	@Override
	public void startVideo() {
		RKCloudLog.d(TAG, "----------startVideo--begin----------");

		// An iaxNo of -1 means the engine has no call, so nothing is started.
		int mIaxNo = callStateMachine.getCallInfo().iaxNo;
		if(-1 != mIaxNo) {
			RKCloudLog.d(TAG, String.format("startVideo--capture config info: width:%d, height:%d, framerate:%d", 
					mCaptureWidth, mCaptureHeight, mCaptureFrameRate));
			mEngine.StartVideo(mIaxNo, DEV_VIDEO_BOTH);
			callStateMachine.getCallInfo().mIsCurrVideoOpen = true;
		}
		
		RKCloudLog.d(TAG, "----------startVideo--end----------");
	}

	@Override
	public void stopVideo() {
		int mIaxNo = callStateMachine.getCallInfo().iaxNo;
		// Stops video only when it is marked open, and clears the flag before calling the engine.
		if(-1 != mIaxNo && callStateMachine.getCallInfo().mIsCurrVideoOpen) {
			callStateMachine.getCallInfo().mIsCurrVideoOpen = false;
			mEngine.StopVideo(mIaxNo, DEV_VIDEO_INPUT);
		}
	}

	@Override
	public void setOrientation(boolean isPortrait) {
		mOrientation = isPortrait ? 1 : 0;
	}

	@Override
	public void setCamera(int cameraId) {
		RKCloudLog.d(TAG, "----------setCamera--begin----------");
		
		// Needs an active engine call, an id equal to the platform's front or back facing
		// constant, and camera hardware. The current orientation goes to the engine with the id.
		// mCameraId is updated only after the engine call.
		int mIaxNo = callStateMachine.getCallInfo().iaxNo;
		if(-1 == mIaxNo) {
			RKCloudLog.w(TAG, "setCamera--current time has not call.");
			return;
		}
		
		if(Camera.CameraInfo.CAMERA_FACING_FRONT != cameraId && Camera.CameraInfo.CAMERA_FACING_BACK != cameraId) {
			RKCloudLog.w(TAG, "setCamera--param is error.");
			return;
		}
		
		if(!checkCameraHardware()) {
			RKCloudLog.w(TAG, "setCamera--has not camera hardware.");
			return;
		}
		RKCloudLog.d(TAG, String.format("setCamera--iaxno=%s,cameraId=%s", mIaxNo, cameraId));
		mEngine.SetCamera(mIaxNo, cameraId, mOrientation);
		mCameraId = cameraId;
		
		RKCloudLog.d(TAG, "----------setCamera--end----------");
	}

	@Override
	public void mute(boolean mute) {
		RKCloudLog.d(TAG, "----------mute--begin----------");
		// Does nothing without an engine call. Muting itself goes through the system AudioManager
		// microphone mute, not through the engine.
		if(-1 == callStateMachine.getCallInfo().iaxNo) {
			return;
		}
		int mIaxNo = callStateMachine.getCallInfo().iaxNo;
		if(-1 == mIaxNo) {
			return;
		}
		RKCloudLog.d(TAG, String.format("mute--iaxno=%s, mutestatus=%s", mIaxNo, mute));

		mAudioManager.setMicrophoneMute(mute);
		
		RKCloudLog.d(TAG, "----------mute--end----------");
	}
	
	private void hold(final boolean hold) {
		// The call is checked once before queueing and again on the executor, since the call may
		// have ended before the task runs.
		if(-1 == callStateMachine.getCallInfo().iaxNo) {
			return;
		}
		looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				int mIaxNo = callStateMachine.getCallInfo().iaxNo;
				if(-1 == mIaxNo) {
					return;
				}
				RKCloudLog.d(TAG, String.format("hold--iaxno=%s, holdstatus=%s", mIaxNo, hold));
				mEngine.hold(mIaxNo, hold ? 1 : 0);
			}
		});
	}
	
	/**
	 * what stays at its default of 0, so the handler treats the message as a state report: arg1 is
	 * the state and arg2 the reason.
	 */
	public void sendMessage(int state, int reason) {
    	Message msg = handler.obtainMessage();
		msg.arg1 = state;
		msg.arg2 = reason;
		handler.sendMessage(msg);
	}
	
	public void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}
	
	/**
	 * Like the two-argument form, with obj attached as well; the handler shown reads only arg1 and
	 * arg2.
	 */
	public void sendMessage(int state, int reason, Object obj) {
    	Message msg = handler.obtainMessage();
		msg.arg1 = state;
		msg.arg2 = reason;
		msg.obj = obj;
		handler.sendMessage(msg);
	}
 
    /**
     * Clears microphone mute first. With isSet, applies the mode from AVAudioUtils only if it
     * differs from the current one; otherwise it restores MODE_NORMAL. Speakerphone is always
     * switched off.
     */
    public void setAudioMode(boolean isSet) {
		mAudioManager.setMicrophoneMute(false);
		
		if(isSet){
			
			int audioMode = AVAudioUtils.getAudioMode();
			
			if(mAudioManager.getMode()!=audioMode){
				
				mAudioManager.setMode(audioMode);
			
			}
			
		} else {
			
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
		mAudioManager.setSpeakerphoneOn(false);
    }
    
	/**
	 * Resets per-call local state once a call ends: state 0, ringing stopped, normal audio mode,
	 * default camera, renderers released, portrait orientation.
	 */
	public void switchToIdle() {
		stopMonitor();
		mCallState = 0;
		
		// 停掉播放铃声
		AVAudioHelper.getInstance().stopAudioPlayer();
		
		setAudioMode(false);

		mCameraId = getDefaultCameraId();
		
		mLocalSurfaceView = null;
		mRemoteSurfaceView = null;
		mOrientation = 1;
	}
	
	/**
	 * Check camera hardware.
	 */
	private boolean checkCameraHardware() {
		// Checks the package manager for the camera feature; without a context it reports false.
		if (RKCloud.getContext() != null && RKCloud.getContext().getPackageManager().
				hasSystemFeature("android.hardware.camera")) {
			return true;
		} else {
			return false;
		}
	}
	

	@SuppressLint("NewApi")
	private int getDefaultCameraId() {
		// Front camera when the device has more than one camera, back camera when it has one, and
		// -1 without camera hardware.
		int defaultId = -1;
		if (checkCameraHardware()) {
			if (Camera.getNumberOfCameras() > 1) { // At least 2 cameras
				defaultId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			} else {
				defaultId = Camera.CameraInfo.CAMERA_FACING_BACK;
			}
		}
		
		return defaultId;
	}
	
	@SuppressWarnings("unused")
	private int getRotation(int cameraId) {
		int rotation = 0;
		switch (mOrientation) {
		case 0:
			rotation = LANDSCAPE_CAMERA_RATATION;
			break;

		case 1:
			if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraId) {
				rotation = PORTRAIT_CAMERA_FRONT_RATATION;
			} else if (cameraId == 0) {
				rotation = PORTRAIT_CAMERA_BACK_RATATION;
			}
			break;
			
		default:
			rotation = LANDSCAPE_CAMERA_RATATION;
			break;
		}
		return rotation;
	}
	
	public void pushCallerRejectMessage(String dstNumber, String callId) {
		RKCloudLog.d(TAG, "----------pushCallerRejectMessage--begin----------");
		// Sends nothing when there is no call id. Otherwise it pushes an RMC with the time in
		// seconds and the current call's video flag.
		if(TextUtils.isEmpty(callId)) {
			RKCloudLog.d(TAG, "pushCallerRejectMessage-- curr callId has null");
			return;
		}
		
		RMC rmc = new RMC();
		rmc.callId = callId;
		rmc.time = System.currentTimeMillis() / 1000;
		rmc.srcname = RKCloud.getUserName();
		rmc.src = RKCloud.getUid();
		rmc.isVideoCall = callStateMachine.getCallInfo().isVideoCall;
		
		sendAVPushMessage(dstNumber, rmc);
		RKCloudLog.d(TAG, "----------pushCallerRejectMessage--end----------");
	}
	
	public void pushCalleeRejectMessage(String dstNumber, String callId, int callReason) {
		RKCloudLog.d(TAG, "----------pushCalleeRejectMessage--begin----------");

		// Pushes an RJC whose destname is this side's own user name. A receiver compares destname
		// with its own name to choose between actions 3 and 2.
		RJC rjc = new RJC();
		rjc.callId = callId;
		rjc.time = System.currentTimeMillis() / 1000;
		rjc.srcname = RKCloud.getUserName();
		rjc.src = RKCloud.getUid()+"";
		rjc.cause = callReason;
		rjc.destname = RKCloud.getUserName();
		
		sendAVPushMessage(dstNumber, rjc);
		RKCloudLog.d(TAG, "----------pushCalleeRejectMessage--end----------");
	}
	
	public void pushCalledAnswerReceivedMessage(String dstNumber, String callId) {
		RKCloudLog.d(TAG, "----------pushCalledAnswerReceivedMessage--begin----------");

		// Pushes an ASR with the time in seconds; both srcname and destname carry this side's user
		// name.
		ASR asr = new ASR();
		asr.callId = callId;
		 asr.time = System.currentTimeMillis() / 1000;
		asr.srcname = RKCloud.getUserName();
		asr.destname = RKCloud.getUserName();

		sendAVPushMessage(dstNumber, asr);
		RKCloudLog.d(TAG, "----------pushCalledAnswerReceivedMessage--end----------");
	}
	
	private void sendAVPushMessage(String dstAccount, final AVPushMsg pushMsg) {
		RKCloudLog.d(TAG, "----------sendAVPushMessage--begin----------");
		// POSTs dest, text (the message JSON) and type to the push endpoint. The response callback
		// only logs the result code.
		Request req = new Request(AVHttpRequestType.AV_PUSH_AV_CMD, RKCloud.getAPIHost(), "/3.0/pushMessage.do");
		req.method = Request.Method.POST;
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("dest", dstAccount);
		params.put("text", pushMsg.getJson());
		params.put("type", pushMsg.getType());
		
		req.params = params;
		
		req.mHttpCallback = new HttpCallback() {
			
			@Override
			public void onThreadResponse(Result result) {
				RKCloudLog.d(TAG, String.format("SEND_AV_PUSH_MSG--result=%s, json=%s", result.getResultCode(), pushMsg.getJson()));
			}
			
			@Override
			public void onThreadProgress(Progress arg0) {}
		};
		
		RKCloud.avRequest(req);
		
		RKCloudLog.d(TAG, "----------sendAVPushMessage--end----------");
	}


    /**
     * Runs on the main looper, so app callbacks arrive on the UI thread. what 1 reports a missed
     * call from the bundle fields. Otherwise arg1 2 starts the ringback tone and reports the
     * state, arg1 3 reports a new call using the remote account read at dispatch time, and any
     * other value is reported as a state change.
     */
    private Handler handler = new Handler(RKCloud.getContext().getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (MSG_WHAT_MISSED_CALL == msg.what) {
                if (null != mNewCallCallBack) {
                    String log = String.format(Locale.US, "app_report onMissedCall account : %s, isVideo : %b, time : %d", msg.getData().getString("name"), msg.getData().getBoolean("isVideoCall"), msg.getData().getLong("time"));
                    RKCloudLog.i(TAG, log);
                    mNewCallCallBack.onMissedCall(msg.getData().getString("name"), msg.getData().getBoolean("isVideoCall"), msg.getData().getLong("time"));
                }
            } else {
                if (2 == msg.arg1) {
                    RKCloudLog.i(TAG, "app_report AV_CALL_STATE_RINGBACK");
                    //外拨
                    AVAudioHelper.getInstance().startRingTone(AVAudioHelper.RING_TYPE_RINGBACK);

                    String log = String.format(Locale.US, "app_report onStateCallBack state : %d, stateReason : %d", msg.arg1, msg.arg2);
                    RKCloudLog.i(TAG, log);
                    mRKCLoudAVStateCallBack.onStateCallBack(msg.arg1, msg.arg2);
                } else if (3 == msg.arg1) {
                    if (null != mNewCallCallBack) {
                        String log = String.format(Locale.US, "app_report onNewCall account : %s, isVideo : %b", callStateMachine.getCallInfo().remoteAccount, callStateMachine.getCallInfo().isVideoCall);
                        RKCloudLog.i(TAG, log);
                        mNewCallCallBack.onNewCall(callStateMachine.getCallInfo().remoteAccount, callStateMachine.getCallInfo().isVideoCall);
                    }
                } else {
                    if (null != mRKCLoudAVStateCallBack) {
                        String log = String.format(Locale.US, "app_report onStateCallBack state : %d, stateReason : %d", msg.arg1, msg.arg2);
                        RKCloudLog.i(TAG, log);
                        mRKCLoudAVStateCallBack.onStateCallBack(msg.arg1, msg.arg2);
                    }
                }
            }
            return false;
        }

    });
	
    private void startMonitor() {
    }
    
    private void stopMonitor() {
    }
    
    @Override
	public void onMessageReceive(final ArrayList<String> messageList) {
        // Processing is moved onto the state machine's executor, so messages are handled in order
        // with call events. A null or empty list is ignored, and the list is copied when the task
        // runs.
        looperExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (null != messageList && messageList.size() > 0) {
                    List<String> lists = new ArrayList<String>();
                    lists.addAll(messageList);
                    processReceivedMsgs(lists);
                }
            }
        });
	}

	/**
	 * 处理AVSDK Push消息 
	 * */
	private void processReceivedMsgs(List<String> messageList) {
		// Messages that cannot be parsed, and unknown types, are skipped. Each known type becomes
		// one call event or an NCR check.
		RKCloudLog.d(TAG, "----------processReceivedMsgs--begin----------");
		AVPushMsg pushMessage = null;
		for (String message : messageList) {
			pushMessage = AVPushMsg.build(message);
			
			if(null == pushMessage) {
				continue;
			}
			
			String type = pushMessage.getType();
			
			RKCloudLog.d(TAG, String.format("processReceivedMsgs-- av received msg: type=%s msg=%s", type, pushMessage.getJson()));
			
			if("NCR".equals(type)) {
				onNCR((NCR)pushMessage);	
			} else if("RJC".equals(type)) {
				CallEvent callEvent = new CallEvent();
				// Action 3 when the RJC's destname is this user, otherwise action 2.
				if(((RJC)pushMessage).destname.equals(RKCloud.getUserName())) { //主叫挂断
					callEvent.action = 3;
				} else { // 被叫挂断
					callEvent.action = 2;
				}
				callEvent.put("key_rjc_msg", pushMessage);
				callStateMachine.processCallEvent(callEvent);
			} else if("RMC".equals(type)){
				RMC rmc = (RMC)pushMessage;
				// An RMC or ASR whose srcname is this user is this side's own message and is
				// skipped.
				if(!TextUtils.isEmpty(RKCloud.getUserName()) && RKCloud.getUserName().equals(rmc.srcname)) {
					RKCloudLog.d(TAG, "receiver rmc but src was owner.");
					continue;
				}
				
				CallEvent callEvent = new CallEvent();
				callEvent.action = 1;
				callEvent.put("key_rmc_msg", pushMessage);
				callStateMachine.processCallEvent(callEvent);
			} else if("ASR".equals(type)) {
				ASR asr = (ASR)pushMessage;
				if(!TextUtils.isEmpty(RKCloud.getUserName()) && RKCloud.getUserName().equals(asr.srcname)) {
					RKCloudLog.d(TAG, "receiver asr but src was owner.");
					continue;
				}
				
				CallEvent callEvent = new CallEvent();
				callEvent.action = 5;
				callEvent.put("key_rmc_asr", pushMessage);
				callStateMachine.processCallEvent(callEvent);
			}
		}
		
		RKCloudLog.d(TAG, "----------processReceivedMsgs--end----------");
	}

	private void onNCR(NCR ncr) {
		// Drops an NCR from this user. A call counts as busy when the engine has a call number of
		// 0 or more, or the state machine is not IDLE.
		RKCloudLog.d(TAG, "----------onNCR--begin----------");

		if(ncr.srcname.equals(RKCloud.getUserName())) {
			RKCloudLog.d(TAG, "receiver ncr but src was owner.");
			return ;
		}
		
		boolean hasCall = false;
		int callNo = mEngine.getCurrentCallno();
		
		RKCloudLog.w(TAG, "--------onNCR--callSTATE-------."+mCallState+"-------------callNo-------("+callNo);
		if(callNo >= 0 || callStateMachine.getCallState() != CallState.IDLE) {
			hasCall = true;
			RKCloudLog.w(TAG, String.format("onNCR--curr time has av call, iaxNo=%d, so callee reject. callState : "+callStateMachine.getCallState(), callNo));
		} 
		
		if(hasCall) {
			// When busy, the caller gets reason 3005, and a call log is added with duration 0 and
			// the start converted from seconds to milliseconds, so time 1000 becomes 1000000. The
			// app is then told of a missed call, with the time passed in seconds.
			pushCalleeRejectMessage(ncr.srcname, ncr.callId, 3005);
			
			// 记未接电话, 呼叫错误：本地占线
			RKCloudAVCallLog log = new RKCloudAVCallLog(); 
			log.realCallId = ncr.callId;
			log.callType = 1;
			log.number = ncr.srcname;
			log.duration = 0;
			log.start = ncr.time * 1000L;
			log.realStart = 0;
			log.isVideoCall = ncr.isVideoCall;

			addCallLog(log);
			
			RKCloudLog.d(TAG, String.format("onNCR--received new call, but your busy, so reject. username=%s, callId=%s", ncr.srcname, ncr.callId));
			
			// 通知应用层有未接来电
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("name", ncr.srcname);
			bundle.putBoolean("isVideoCall", ncr.isVideoCall);
			bundle.putLong("time", ncr.time);
			msg.setData(bundle);
			msg.what = MSG_WHAT_MISSED_CALL;
			handler.sendMessage(msg);
		} else {
			startMonitor();
			// When free, the call info is reset and filled from the NCR as an incoming call, with
			// callType 0 and not the caller, including ICE, relay ports and remote SDP.
			callStateMachine.getCallInfo().reset();
			callStateMachine.getCallInfo().callStartTime = System.currentTimeMillis();
			callStateMachine.getCallInfo().callType = 0;
			callStateMachine.getCallInfo().rs = ncr.rs;
			callStateMachine.getCallInfo().mCallId = ncr.callId;

			callStateMachine.getCallInfo().remoteAccount = ncr.srcname;
			callStateMachine.getCallInfo().remoteUid = ncr.src;
			callStateMachine.getCallInfo().isVideoCall = ncr.isVideoCall;
			callStateMachine.getCallInfo().isCaller = false;
			callStateMachine.getCallInfo().mIsCurrVideoOpen = ncr.isVideoCall;
			
			callStateMachine.getCallInfo().iceServer = ncr.iceServer;
			callStateMachine.getCallInfo().iceUser = ncr.authName;
			callStateMachine.getCallInfo().icePwd = ncr.authPwd;
			callStateMachine.getCallInfo().rsTcpPort = ncr.rsTcpPort;
			callStateMachine.getCallInfo().rsTlsPort = ncr.rsTlsPort;
			callStateMachine.getCallInfo().rsWssPort = ncr.rsWssPort;
			callStateMachine.getCallInfo().remoteSdp = ncr.sdp;
			
			callStateMachine.getZaldaViaJNI().changeListener(callStateMachine, RKCloud.getContext());
			
			CallEvent callEvent = new CallEvent();
			callEvent.action = 4;
			
			// 初始化ice信息
			callStateMachine.getZaldaViaJNI().initMediaServer(callStateMachine.getCallInfo().iceServer, callStateMachine.getCallInfo().iceUser, callStateMachine.getCallInfo().icePwd);
			
			callStateMachine.setState(CallState.CALLED_PREPARE);
			callStateMachine.processCallEvent(callEvent);
			
			RKCloudLog.d(TAG, "----------onNCR--Notify APP New Call----------");
		}
		
		RKCloudLog.d(TAG, "----------onNCR--end----------");
	}

	
	
	/**
	 * 查询呼叫历史记录
	 */
	@Override
	public List<RKCloudAVCallLog> getAllCallLogs() {
		// DB对象摧毁时也会被设置为null，所以在此判断
		if (null == mCallLogDao) {
			// With no DAO, an empty list is returned rather than null.
			return new ArrayList<RKCloudAVCallLog>();
		}
		
		return mCallLogDao.queryAllCallLog();
	}
	
	/**
	 * 删除所有呼叫历史记录
	 */
	@Override
	public boolean delAllCallLog() {
		// DB对象摧毁时也会被设置为null，所以在此判断
		if (null == mCallLogDao) {
			return false;
		}
		
		return mCallLogDao.deleteAllCallLog();
	}

	/**
	 * 根据id删除呼叫历史
	 */
	@Override
	public boolean delCallLogById(long id) {
		// DB对象摧毁时也会被设置为null，所以在此判断
		if (null == mCallLogDao) {
			return false;
		}
		
		return mCallLogDao.deleteCallLog(id);
	}
	
	/**
	 * 根据聊天的账号删除和何人通话的历史记录
	 */
	@Override
	public boolean delCallLogByAccount(String account) {
		// DB对象摧毁时也会被设置为null，所以在此判断
		if (null == mCallLogDao || TextUtils.isEmpty(account)) {
			return false;
		}
		
		// Lower-cased so it matches accounts stored in lower case, as dial stores them.
		return mCallLogDao.deleteCallLog(account.toLowerCase(Locale.US));
	} 

	/**
	 * Adds one log entry; onNCR uses it for busy rejections. Returns false while no DAO is open.
	 */
	public boolean addCallLog(RKCloudAVCallLog log) {
		// DB对象摧毁时也会被设置为null，所以在此判断
		if (null == mCallLogDao) {
			return false;
		}
		
		return mCallLogDao.addCallLog(log);
	}
}
