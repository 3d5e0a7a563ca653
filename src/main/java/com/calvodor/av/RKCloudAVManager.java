package com.calvodor.av;

import android.view.SurfaceView;

import com.calvodor.av.entity.VideoQuality;
import com.calvodor.av.impl.RKCloudAVManagerImpl;
import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.av.interfaces.RKCloudAVStateCallBack;

import java.util.List;

/** 音视频功能业务操作类 */
public abstract class RKCloudAVManager {

	/**
	 * 获取唯一实例对象
	 * 
	 * @return {@link RKCloudAVManager}
	 */
	public static RKCloudAVManager getInstance() {
		// Returns whatever RKCloudAVManagerImpl.getInstance() returns. That is the same object
		// RKCloudAV.init stores in rkCloudAVManager, so settings made through either path reach
		// one manager.
		return RKCloudAVManagerImpl.getInstance();
	}
	
    /**
     * 设置新请求呼叫监听接口
     * @param newCallCallBack : {@link RKCloudAVNewCallCallBack}
     */
    public abstract void setNewCallCallBack(RKCloudAVNewCallCallBack newCallCallBack);
    
    /**
     * 设置监听呼叫状态接口
     */
    public abstract void setRKCloudAVStateCallBack(RKCloudAVStateCallBack rKCloudAVStateCallBack);
    
    /** 
     * 获取呼出时播放的铃声
     * @return outCallRing : 铃声路径
     */
    public abstract String getOutCallRing();
    /** 
     * 设置呼出时播放的铃声
     * @param outCallRing : 铃声路径
     * @return true : 设置成功, false : 设置失败
     */
    public abstract boolean setOutCallRing(String outCallRing);
    
    /** 
     * 获取来电时播放的铃声
     * @return inCallRing : 铃声路径
     */
    public abstract String getInCallRing();
    
    /** 
     * 设置来电时播放的铃声
     * @param inCallRing : 铃声路径
     * @return true : 设置成功, false : 设置失败
     */
    public abstract boolean setInCallRing(String inCallRing);
    
    /** 
     * 获取Call info
     * @return {@link RKCloudAVCallInfo}
     */
    public abstract RKCloudAVCallInfo getAVCallInfo();
    
    /** 
     * 设置视频画质
     * @param videoQuality : 画质级别
     */
    public abstract void setVideoQuality(VideoQuality videoQuality);
    
    
    /** 
     * 主动呼叫
     * @param remoteAccount 远端人员的账号
     * @param isVideoCall 是否是视频呼叫
     */
    public abstract void dial(String remoteAccount, boolean isVideoCall, RKCloudAVStateCallBack callBack);

    
    /** 接听函数 (本端被叫时可用) */
    public abstract void answer();
 
    /** 挂断函数 */
    public abstract void hangup();
    
	/** 初始化视频信息 */
	public abstract void initVideoInfo();
	/** 
	 * 获取本地视频Renderer 
	 * @return 获取到的本地视频SurfaceView句柄, 未初始化视频界面返回null
	 */
	public abstract SurfaceView getLocalRenderer();
	
	/** 
	 * 获取远端视频Render
	 * @return 获取到的远程视频SurfaceView句柄, 未初始化视频界面返回null
	 */
	public abstract SurfaceView getRemoteRenderer();
	
	/** 打开视频*/
	public abstract void startVideo();
	/** 关闭视频 */
	public abstract void stopVideo();
	
	/** 
	 * 设置视频软编下方向是否开启
	 */
	public abstract void setOrientation(boolean isOpen);
	
	/** 
	 * 切换摄像头
	 * <p>cameraId=-1:镜头切换<br>
	 * cameraId=0：后置摄像头1<br>
	 * cameraId=1：前置摄像头0
	 */
	public abstract void setCamera(int cameraId);
	
	/** 开启/关闭 麦克风（即开启/关闭音频数据上传） */
	public abstract void mute(boolean enable);
	
	
    /** 获取所有呼叫日志 */
    public abstract List<RKCloudAVCallLog> getAllCallLogs();

    /** 删除所有呼叫日志 
     * @return true : 删除成功, false : 删除失败
     * */
    public abstract boolean delAllCallLog();

    /** 根据序号删除呼叫日志 
     * @param id : 呼叫日志序号
     * @return true : 删除成功, false : 删除失败*/
    public abstract boolean delCallLogById(long id);

    /** 根据账号删除呼叫日志 
     * @param account : 呼叫记录账号
     * @return true : 删除成功, false : 删除失败*/
    public abstract boolean delCallLogByAccount(String account);

}
