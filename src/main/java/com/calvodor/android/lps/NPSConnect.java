/*
 * Keeps one MQTT connection to a push server alive on its own handler thread and reports what
 * happens on it to RKPushNotifyService through intents. The public calls connect, ping and
 * disconnect, and the alarm callbacks, only post messages to LPSHandler. The handler thread then
 * runs connectLPS, reconnect, pingLPS and disconnectLPS one at a time, holding a partial wake lock
 * for each message. The working flag is also the lock object, and it gates every path that would
 * queue more work, so after disconnect nothing new is posted. Lost connections and failed pings
 * reconnect at once, failed connects retry on five-second alarms, and a security exception ends
 * the instance through lpsAuthFailed.
 */
package com.calvodor.android.lps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.calvodor.android.lps.util.NetWorkUtil;
import com.calvodor.foundation.common.util.RKCloudLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.MqttTopic;

class NPSConnect implements MqttCallback{

	private static final String TAG = NPSConnect.class.getSimpleName();
	
	private static final int KEEP_ALIVE = 600; // 心跳10分钟
	private static final int CONN_TIMEOUT = 8; // 连接超时 8秒
	private static final int LPS_QOS = 2;   // qos
	/**
	 * reconnect() counts an attempt before connecting and stops scheduling once the count exceeds
	 * this: with the count at 1, 2 and 3 a retry is scheduled, and at 4 it resets and stops, so
	 * one round makes four attempts.
	 */
	private static final int LPS_MAX_RECONNECT_TIMES = 3;
	
	private final int LPS_PING_LONG_INTERVAL = 3 * 60 * 1000; // ping 间隔的长时间3分钟
	private final int LPS_PING_SHORT_INTERVAL = 1 * 60 * 1000; // ping间隔1分钟
	private final int LPS_RECONNECT_INTERVAL = 5 * 1000; // 重连间隔时间5秒
	
	/**
	 * disconnect() purges all four codes from the queue before posting a final DISCONNECT, which
	 * quits the looper.
	 */
	public final int WHAT_MSG_CONNECT = 0; // 连接
	public final int WHAT_MSG_RECONNECT = 1; // 重连
	public final int WHAT_MSG_PING = 2; // ping
	public final int WHAT_MSG_DISCONNECT = 3; // 断开连接
	
	/**
	 * The tag given to the constructor; it keys this instance's alarms and is set as the MIME type
	 * of every outgoing intent, so receivers can tell connections apart.
	 */
	private final String type;
	private final Context mContext;
  
    private MqttClient mMqttClient = null;
    private MqttConnectOptions mConnOpts = null;

    private String mIp = null;
    private String mPort = null;
    private String mHost = null;
    private String mClientId = null;
    private String password;
    
    private LPSHandler mLPSHandler; 
    private Looper mLooper;
    
    private ScheduleAlarmsManager scheduleAlarmsManager;
    /**
     * Reset to 0 by startLPSPing and incremented by each ping run; pingTask reads it to choose
     * between the short and the long interval.
     */
    private AtomicInteger pingCnt = new AtomicInteger(0); // ping 次数
    /**
     * Besides the flag value, this object is the monitor that public entry points and alarm
     * callbacks synchronize on before posting work.
     */
    private AtomicBoolean working = new AtomicBoolean(false); // 是否启动连接服务
    
    private AtomicInteger reconnectCnt = new AtomicInteger(0); // 重连次数
    
    /**
     * Acquired at the start of every handled message and released at its end, so the device stays
     * awake through blocking MQTT calls.
     */
    private PowerManager.WakeLock sWakeLock;
    
    interface OnRemoveListener{
		void onRemove(NPSConnect npsConnect);
	}
    
    /**
     * Invoked by lpsAuthFailed before the instance disconnects itself.
     */
    private OnRemoveListener removeListener;
    
    /**
     * Written on the handler thread and in connectionLost; getConnectState reads it directly, so
     * it can trail messages still queued.
     */
    private ConnectState connectState = ConnectState.DISCONNECT;
    
    public ConnectState getConnectState() {
		return connectState;
	}

    public NPSConnect(Context context,String tag) {
        mContext = context;
        this.type = tag;
        init();
    }

    public void setOnRemoveListener(OnRemoveListener onRemoveListener){
    	removeListener = onRemoveListener;
    }
    
    @Override
    public String toString() {
        return mIp + ":" + mPort + "_" + mClientId + "_" + mHost;
    }
    
    /**
     * Clean session is on, so the broker keeps no subscription between sessions; that is why both
     * connectLPS and reconnect subscribe again after connecting.
     */
    private void init(){
    	
    	PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    	sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    	
    	// Every instance starts its own thread; its looper is quit when a DISCONNECT message is
    	// handled.
    	final HandlerThread thread = new HandlerThread(RKPushService.class.getSimpleName());
    	thread.start();
    	
    	mLooper = thread.getLooper();
        mLPSHandler = new LPSHandler(mLooper);
        
    	mConnOpts = new MqttConnectOptions();
        mConnOpts.setKeepAliveInterval(KEEP_ALIVE);
        mConnOpts.setConnectionTimeout(CONN_TIMEOUT);
        mConnOpts.setCleanSession(true);
        
        //定时任务
        scheduleAlarmsManager = new ScheduleAlarmsManager(mContext);
    }
    
    public void ping(){
    	
    	synchronized (working) {
    		if(working.get()){
    			writeLog(Log.DEBUG, "----------------ping() begin------------------");
        		sendMessage(WHAT_MSG_PING,null);
        		writeLog(Log.DEBUG, "----------------ping() end------------------");
            } else {
    			writeLog(Log.DEBUG, "----------------ping() do nothing, because work = "+working.get()+"------------------");
    		}
		}
    	
    }
    
    /**
     * 
     * 开始连接
     */
	public void connect(String ip, String port, String clientId, String password) {
		
		// Only state and credentials are stored here; the actual connect runs later in connectLPS
		// on the handler thread, which first tears down any earlier client.
		synchronized (working) {
			working.set(true);
			connectState = ConnectState.CONNECTING;
			this.password = password;
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("ip", ip);
			hm.put("port", port);
			hm.put("clientId", clientId);
			sendMessage(WHAT_MSG_CONNECT, hm);
		}
		
	}

	/**
	 * 停止工作，断开连接并释放资源
	 */
	public void disconnect() {
		
		synchronized (working) {
			
			if(!working.get()){
				writeLog(Log.WARN, "----------------disconnect--donothing because working was false----------------");
				return;
			}
			
			writeLog(Log.WARN, "----------------disconnect--begin----------------");
			working.set(false);
			// Alarms and queued messages are cleared first so no pending ping, reconnect or
			// connect runs after the DISCONNECT posted next.
			scheduleAlarmsManager.clearAll();					
			mLPSHandler.removeMessages(WHAT_MSG_PING);
			mLPSHandler.removeMessages(WHAT_MSG_RECONNECT);
			mLPSHandler.removeMessages(WHAT_MSG_CONNECT);
			mLPSHandler.removeMessages(WHAT_MSG_DISCONNECT);
			sendMessage(WHAT_MSG_DISCONNECT, null);
			writeLog(Log.WARN, "----------------disconnect--end----------------");
		}
	}
	
	@Override
	public void connectionLost(Throwable cause) {
		
		writeLog(Log.WARN, "----------------connectionLost begin------------------");
		writeLog(Log.WARN, "connectionLost--info=" + getStackTraceString(cause));
		// Paho calls this on its own thread. disconnectLPS clears the callback before
		// disconnecting, so deliberate disconnects never reach it.
		connectState = ConnectState.DISCONNECT;
		
		notifyConnectionChange(ConnectState.DISCONNECT);
		// Reconnects straight away through the handler queue, not after the five-second alarm
		// delay.
		directReconnect();
		writeLog(Log.WARN, "----------------connectionLost end------------------");
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {

		writeLog(Log.INFO, "----------------messageArrived begin------------------");
		String msg = new String(message.getPayload(), "UTF-8");
		writeLog(Log.INFO, String.format("messageArrived--msg=%s, isRetained=%s", msg, message.isRetained()));

		// The message is forwarded before the retained clear and the feedback, so the app sees it
		// even if those later publishes throw.
		messageNotify(msg);

		if (message.isRetained()) {
			// Publishing an empty retained payload to the same topic is how MQTT removes a
			// retained message, so it is not delivered again on the next subscribe.
			MqttMessage emptyMessage = new MqttMessage(new byte[0]);
			emptyMessage.setQos(0);
			emptyMessage.setRetained(true);
			mMqttClient.getTopic(topic).publish(emptyMessage);
		}

		if (mMqttClient != null && mMqttClient.isConnected()) {

			// A payload containing '-' gets an acknowledgement: the text between the first and
			// second '-' is echoed. For example "abc-42-x" gives number "42" and publishes
			// "<clientId> 42 OK" to client_feedback; with limit -1, "abc-" yields an empty number.
			int index = msg.indexOf("-");

			if (index > -1) {
				MqttTopic mqttTopic = mMqttClient.getTopic("client_feedback");
				String number = msg.split("-", -1)[1];
				String content = String.format("%s %s %s", mClientId, number, "OK");
				RKCloudLog.i(TAG, "feedback content = " + content);
				MqttMessage feedBack = new MqttMessage(content.getBytes("UTF-8"));
				mqttTopic.publish(feedBack);
			}
		}

		writeLog(Log.INFO, "----------------messageArrived end------------------");
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		writeLog(Log.INFO, "----------------deliveryComplete------------------");
	}
	
	/**
	 * LPSHandler用Message来维护LPS的连接状态，LPSHandler实现异步处理
	 * 
	 */
	private class LPSHandler extends Handler{
		

        LPSHandler(Looper looper) {
            super(looper);
        }

        /**
         * Messages of one code run strictly in order. RECONNECT and PING drop their pending
         * duplicates first, so a burst of triggers collapses into one run.
         */
        @Override
        public void handleMessage(Message msg) {
        	
        	wakeUpAcquire();
        	writeLog(Log.DEBUG, "LPSHandler--HandleMessage--begin--what="+msg.what);
            super.handleMessage(msg);
            
            switch (msg.what) {
			case WHAT_MSG_CONNECT:
				HashMap<String, String> hm1 = (HashMap<String, String>) msg.obj;
				connectLPS(hm1.get("ip"), hm1.get("port"), hm1.get("clientId"));
				break;
			case WHAT_MSG_RECONNECT:
				removeMessages(msg.what);
				reconnect();
				break;
			case WHAT_MSG_DISCONNECT:
				disconnectLPS();
				stopLPSPing();
				stopLPSReconnect();
				removeMessages(WHAT_MSG_CONNECT);
				removeMessages(WHAT_MSG_DISCONNECT);
				// Quitting ends the thread after this message; anything posted afterwards is not
				// handled, so the instance cannot be reconnected.
				Looper looper = getLooper();
				if(looper!=null){
					looper.quit();
				}
				break;
			case WHAT_MSG_PING:
				removeMessages(msg.what);
				pingLPS();
				break;
			default:
				break;
			}

            writeLog(Log.DEBUG, "LPSHandler--HandleMessage--end");
            wakeUpRelease(false);
        }
    }
	
	private ScheduleAlarmsManager.TaskTime pingTask = new ScheduleAlarmsManager.TaskTime(){
		// Returns -1 when not working, otherwise the interval for the next ping: 60000 ms while
		// pingCnt is 0 to 3, then 180000 ms. The PING is only queued here, so pingCnt counts pings
		// already run.
		@Override
		public long time(Intent intent) {
			
			long time = -1;
			int id = intent.getIntExtra("id", 0);
			writeLog(Log.DEBUG,"ping tasktime working = "+working.get()+", ping cnt = "+pingCnt.intValue() + ", id = "+id);
			
			synchronized (working) {
				if(working.get()){
					sendMessage(WHAT_MSG_PING,null);
					if(pingCnt.get() < 4){
						// ping次数较少时走短间隔的轮询
						time = LPS_PING_SHORT_INTERVAL;
					}else{
						// 之后走长间隔
						time = LPS_PING_LONG_INTERVAL;
					}
				}
			}
			
			return time;
		}
	};
	
	/**
	 * Resetting the count restarts the one-minute phase after each successful connect; the first
	 * ping alarm fires after the short interval.
	 */
	private synchronized void startLPSPing(){
		
		writeLog(Log.DEBUG, "startLPSPing--begin");
		pingCnt.set(0);
		scheduleAlarmsManager.scheduleAlarms(LPS.ACTION_LPS_PING, type, pingTask, LPS_PING_SHORT_INTERVAL);
		writeLog(Log.DEBUG, "startLPSPing--end");
	}

	/**
	 * Cancels the alarm and also drops any PING already queued.
	 */
	private void stopLPSPing(){
		
		writeLog(Log.WARN, "stopLPSPing--begin");
		
		scheduleAlarmsManager.cancelAlarms(LPS.ACTION_LPS_PING,type);
		mLPSHandler.removeMessages(WHAT_MSG_PING);
		
		writeLog(Log.WARN, "stopLPSPing--end");
	}
	
	private ScheduleAlarmsManager.TaskTime reconnect = new ScheduleAlarmsManager.TaskTime() {
		
		@Override
		public long time(Intent intent) {
		
			int id = intent.getIntExtra("id", 0);
			writeLog(Log.DEBUG,"reconnect tasktime working = "+working.get()+", reconnect cnt = "+reconnectCnt.intValue() + ", id = "+id);
			synchronized (working) {
				if(working.get()){
					sendMessage(WHAT_MSG_RECONNECT, null);
				}
			}	
			
			return -1;
		}
	};
	
	
	
	/**
	 * Schedules one retry five seconds out, only while working, so a stopped instance never starts
	 * new retries.
	 */
	private void startLPSReconnect(){
		
		synchronized (working) {
			if(working.get()){
				writeLog(Log.DEBUG, "startLPSReconnect--begin");
				scheduleAlarmsManager.scheduleAlarms(LPS.ACTION_LPS_RECONNECT, type, reconnect, LPS_RECONNECT_INTERVAL);
				writeLog(Log.DEBUG, "startLPSReconnect--end");
			} else {
				writeLog(Log.DEBUG, "startLPSReconnect--do nothing, because working = "+working.get());
			}
		}	
	}
	
	private void stopLPSReconnect(){
		
		writeLog(Log.WARN, "stopLPSReconnect--begin");
		
		scheduleAlarmsManager.cancelAlarms(LPS.ACTION_LPS_RECONNECT, type);
		mLPSHandler.removeMessages(WHAT_MSG_RECONNECT);
		
		// Resetting here means a successful connect or a disconnect starts the next round of
		// failures from zero.
		reconnectCnt.set(0);
		
		writeLog(Log.WARN, "stopLPSReconnect--end");
	}
	
	/**
	 * 连接LPS并订阅clientId的主题
	 * 连接比较耗时，所以需要将其放入线程中执行
	 */
	private void connectLPS(String ip, String port, String clientId) {
        
        writeLog(Log.DEBUG, "connect--begin");
        writeLog(Log.DEBUG, "connect--do disconnect before connect.");
        
        // Drops the previous client first so repeated connect calls never leave two sessions open.
        disconnectLPS();
        
        writeLog(Log.DEBUG, String.format("connect--ip=%s, port=%s, clientId=%s", ip,port,clientId));
        
        mIp = ip;
        mPort = port;
        mClientId = clientId;
        mHost = String.format("tcp://%s:%s",mIp,mPort);
        
        try {
			mMqttClient = new MqttClient(mHost, mClientId, null);
			mMqttClient.setCallback(this);
			writeLog(Log.INFO,"connect--set connect options. host = "+mHost+", username = " + mClientId+", password = "
					+ "***"+", topic = " + mClientId);
			mConnOpts.setUserName(mClientId);
			// The password is applied only when non-empty.
			if (!TextUtils.isEmpty(password)) {
				mConnOpts.setPassword(password.toCharArray());
			}
			
			connectState = ConnectState.CONNECTING;
			notifyConnectionChange(ConnectState.CONNECTING);
			writeLog(Log.WARN, "connect--1. connect");
			// Blocks the handler thread for up to CONN_TIMEOUT seconds; the wake lock held by
			// handleMessage keeps the device awake meanwhile.
			mMqttClient.connect(mConnOpts);
			writeLog(Log.WARN, "connect--2. subscribe");
			mMqttClient.subscribe(mClientId, LPS_QOS);
				
			writeLog(Log.WARN, "connect--3. success, so stop lps reconnect, and start lps ping.");
			connectState = ConnectState.CONNECTED;
			notifyConnectionChange(ConnectState.CONNECTED);
			notifyAuthResult(true);
			stopLPSReconnect();
			
		} catch (MqttSecurityException e) {
			
			// An auth failure returns before startLPSPing, so no ping cycle starts for rejected
			// credentials.
			connectState = ConnectState.DISCONNECT;
			notifyConnectionChange(ConnectState.DISCONNECT);
			writeLog(Log.WARN, "connect--MqttSecurityException info=" + getStackTraceString(e));
			
			lpsAuthFailed();
			return;
		} catch (MqttException e) {
			
			connectState = ConnectState.DISCONNECT;
			notifyConnectionChange(ConnectState.DISCONNECT);
			
			writeLog(Log.WARN, "connect--MqttException info=" + getStackTraceString(e));
			writeLog(Log.WARN, "connect--LPS connect failed, then start lps reconnect.");
			// After scheduling the retry, execution still reaches startLPSPing below, so pings run
			// while disconnected; each one finding the client unconnected posts an immediate
			// reconnect.
			startLPSReconnect();
		}
 
        // 启动 ping机制
        startLPSPing();
        writeLog(Log.DEBUG, "connect--end");
    }
	
	/**
	 * Runs on the handler thread, so the DISCONNECT queued by disconnect() runs only after the
	 * current message finishes; the false auth result is sent after that message is queued.
	 */
	private void lpsAuthFailed(){
		
		writeLog(Log.DEBUG, "----------------lpsAuthFailed begin------------------");
		if(removeListener!=null){
			removeListener.onRemove(this);
		}
		disconnect();
		notifyAuthResult(false);
		writeLog(Log.DEBUG, "----------------lpsAuthFailed begin------------------");
	}
	
	/**
	 * 通知是否授权成功
	 */
	private void notifyAuthResult(boolean result){
		// Delivered through startService to RKPushNotifyService, with the connection type as the
		// intent's MIME type.
		Intent intent =  createServiceIntent(LPS.ACTION_LPS_AUTH_RESULT);
		intent.putExtra(LPS.KEY_AUTH_RESULT, result);
		mContext.startService(intent);
	}
	
	/**
	 * 连接状态变化
	 */
	private void notifyConnectionChange(ConnectState state){
		writeLog(Log.DEBUG, "----------------notifyConnectionChange begin------------------");
		Intent intent =  createServiceIntent(LPS.ACTION_LPS_CONNECTION_STATE_CHANGE);
		intent.putExtra(LPS.KEY_CONNECTION_STATE_INT, state.value());
		mContext.startService(intent);
		writeLog(Log.DEBUG, "----------------notifyConnectionChange begin------------------");
	}
	
	/**
	 * 断开连接
	 */
	private void disconnectLPS(){
		
		writeLog(Log.WARN, "disconnect--begin");
		
        if (mMqttClient != null) {
            try {
                connectState = ConnectState.DISCONNECTING;
                // The callback is removed before disconnecting so connectionLost does not fire and
                // post a reconnect. If disconnect throws, the state stays DISCONNECTING.
                mMqttClient.setCallback(null);
                
                writeLog(Log.DEBUG, "disconnect--do disconnect 1.");
                mMqttClient.disconnect();
                writeLog(Log.DEBUG, "disconnect--do disconnect 2.");
                connectState = ConnectState.DISCONNECT;
            } catch (MqttException e) {
            	writeLog(Log.WARN, "disconnect--exception info=" + getStackTraceString(e)); 
                e.getStackTrace();
            }
        }
        
        writeLog(Log.WARN, "disconnect--end");
	}
	
	/**
	 * 重新连接，失败后通过定时器重试，超过最大重连次数后停止
	 * 该函数放入线程中执行
	 */
	private void reconnect() {

		writeLog(Log.WARN, "reconnect--begin");
		// Needs the client and host left by an earlier connectLPS; before that, a reconnect
		// trigger does nothing.
		if (TextUtils.isEmpty(mHost) || TextUtils.isEmpty(mClientId) || mConnOpts == null || mMqttClient == null) {
			// 客户端没有初始化之前，不能重连
			writeLog(Log.WARN,String.format("reconnect--some params null or empty, so return. host=%s, topic=%s", mHost, mClientId));
			
			return;
		}

		writeLog(Log.DEBUG,"reconnect--reconnectCount=" + reconnectCnt.intValue()+", network state : "+NetWorkUtil.isNetworkAvailable(mContext));

		try {

			writeLog(Log.INFO,"reconnect--host = "+mHost+", username = " + mClientId+", password = "
					+ "***"+", topic = " + mClientId);
			// When already connected, the attempt turns into one ping and the failure count is
			// cleared.
			if (!mMqttClient.isConnected()) {
				reconnectCnt.incrementAndGet();
				connectState = ConnectState.CONNECTING;
				notifyConnectionChange(ConnectState.CONNECTING);
				writeLog(Log.WARN, "reconnect--1. connect");
				mMqttClient.connect(mConnOpts);
				writeLog(Log.WARN, "reconnect--2. subscribe");
				mMqttClient.subscribe(mClientId, LPS_QOS);
				writeLog(Log.WARN, "reconnect--3. success, so getmessage, reset reconnectCount value, stop lps reconnect, and start lps ping.");
				connectState = ConnectState.CONNECTED;
				notifyConnectionChange(ConnectState.CONNECTED);
				stopLPSReconnect();
				// A successful reconnect restarts the ping cycle from the one-minute phase.
				startLPSPing();
			} else {
				// 已经连接上，只做一次ping
				reconnectCnt.set(0);
				writeLog(Log.WARN, "connect was connected, so just ping oneces.");
				if (!mLPSHandler.hasMessages(WHAT_MSG_PING)) {
					mLPSHandler.sendEmptyMessage(WHAT_MSG_PING);
				}
			}
		} catch (MqttSecurityException e) {
			connectState = ConnectState.DISCONNECT;
			notifyConnectionChange(ConnectState.DISCONNECT);
			writeLog(Log.WARN, "reconnect--MqttSecurityException info=" + getStackTraceString(e));
			lpsAuthFailed();
			return;
		} catch (MqttException e) {
			connectState = ConnectState.DISCONNECT;
			notifyConnectionChange(ConnectState.DISCONNECT);
			writeLog(Log.WARN, "reconnect--exception info=" + getStackTraceString(e));
		}
		
		// Retry decision, for example: after the fourth failed attempt reconnectCnt is 4, which
		// exceeds 3, so the count is reset and no alarm is set; at 1 to 3 another attempt is
		// scheduled five seconds out.
		if (!mMqttClient.isConnected()) {
			if (reconnectCnt.get() > LPS_MAX_RECONNECT_TIMES) {

				writeLog(Log.WARN,"reconnect failed but reconnectCnt = "+reconnectCnt.get()+", so not start reconnect.");
				// 超过最大重连次数，重置计数，不再发起重连
				reconnectCnt.set(0);

			} else {
				startLPSReconnect();
				writeLog(Log.INFO,"reconnect failed reconnectCnt = "+reconnectCnt.get()+" start reconnect.");
			}
		} 

		writeLog(Log.WARN, "reconnect--end");

	}
	
	/**
	 * Posts RECONNECT directly, with no alarm delay, and only while working.
	 */
	private void directReconnect(){
		
		synchronized (working) {
			if(working.get()){
				writeLog(Log.DEBUG, "directReconnect--begin");
		        mLPSHandler.sendEmptyMessage(WHAT_MSG_RECONNECT);
		        writeLog(Log.DEBUG, "directReconnect--end");
			} else {
				writeLog(Log.DEBUG, "directReconnect--do nothing, because working = "+working.get());
			}
		}	
	}
	
	/**
	 * 该函数放入线程中执行
	 */
	private void pingLPS(){
		
		writeLog(Log.DEBUG, "ping--begin pingCnt = "+pingCnt.intValue()+", network state : "+NetWorkUtil.isNetworkAvailable(mContext));
		if(mMqttClient==null){
			writeLog(Log.WARN, "ping--service not start, so return.");
			return;
		}
		
		synchronized (working) {
			if(!working.get()){
				writeLog(Log.WARN, "ping--working = "+working.get()+", so return.");
				return;
			}
		}
		
		if(!mMqttClient.isConnected()){
			writeLog(Log.WARN,"ping--lps is unconnected, and start lps reconnect.");
			// directReconnect是放入消息队列，连接后的后续操作是异步的
			directReconnect();
			return;
		}
		
		try {
			// Counted before the round trip, so failed pings also move pingTask toward the long
			// interval.
			pingCnt.incrementAndGet();
			writeLog(Log.DEBUG, "ping--do ping.");
			mMqttClient.subscribe(mClientId, LPS_QOS); // a round trip to the broker
			writeLog(Log.DEBUG, "ping--sucess.");
		} catch (MqttException e) {
			connectState = ConnectState.DISCONNECT;
			notifyConnectionChange(ConnectState.DISCONNECT);
			writeLog(Log.WARN, "ping--exception info=" + getStackTraceString(e));
			writeLog(Log.WARN, "ping--ping failed, start direconnect reconnect.");
			directReconnect();
		}

        writeLog(Log.DEBUG, "ping--end");
	}
	
	/**
	 * Explicit intent to RKPushNotifyService inside this package; setType carries this
	 * connection's type to the receiving side.
	 */
	private Intent createServiceIntent(String action){
		
		Intent intent = new Intent(mContext, RKPushNotifyService.class);
		intent.setAction(action);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage(mContext.getPackageName());
		intent.setType(type);
		return intent;
	}
	
	private Intent createIntent(String action){
		
		Intent intent = new Intent(action);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage(mContext.getPackageName());
		ComponentName componentName = new ComponentName(mContext,RKPushBroadcastReceiver.class);
		intent.setComponent(componentName);
		intent.setType(type);
		return intent;
	}
	
    /**
     * Handler.sendMessage returns false once the looper has quit, so messages posted after a
     * handled DISCONNECT are dropped.
     */
    private void sendMessage(int what, Object obj){
    	
    	Message msg = Message.obtain();
    	msg.what = what;
    	msg.obj = obj;
    	mLPSHandler.sendMessage(msg);
    }
    
	/**
	 * PowerManager wake locks are reference counted by default; one acquire and one release per
	 * handled message keep the count balanced.
	 */
	private void wakeUpAcquire(){
		
		synchronized (this) {
			
			if(sWakeLock!=null){
				sWakeLock.acquire();
			}
		}
	}
	
	/**
	 * The isHeld check avoids releasing a lock that is not held; the lock is dropped for good only
	 * when isReal is true.
	 */
	private void wakeUpRelease(boolean isReal){
		
		synchronized (this) {
			
			if(sWakeLock!=null){
				if(sWakeLock.isHeld()){
					sWakeLock.release();
				}
				
				if(isReal){
					sWakeLock=null;
				}
			}
		}
	}
	
	
	/**
	 * 将服务端消息通知客户端
	 */
	private void messageNotify(String message) {

		writeLog(Log.INFO, "messageNotify--begin--msg="+message);
		// Sends the payload and the connection type to RKPushNotifyService as intent extras.
		Intent intent =  createServiceIntent(LPS.ACTION_LPS_MESSAGE_RECEIVE);
		intent.putExtra(LPS.LPS_MESSAGE_KEY, message);
		intent.putExtra(LPS.LPS_MESSAGE_TYPE, type);
		mContext.startService(intent);
		writeLog(Log.INFO, "messageNotify--end");
	}
	
	public static String getStackTraceString(Throwable tr) {
		
        // A null throwable gives an empty string, so log lines stay well formed.
        if (tr == null) {
            return "";
        }
        // This is to reduce the amount of log spew that apps do in the
        // non-error
        // condition of the network being unavailable.
        Throwable t = tr;
        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "UnknownHostException";
            }
            t = t.getCause();
        }
        
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

	// 各种日志处理
	private void writeLog(int logLevel, String info) {
		RKCloudLog.log(logLevel, TAG, info);
	}
}
