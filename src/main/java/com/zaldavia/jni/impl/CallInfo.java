/*
 * Holds all state for a single call: registration and call handles, SDP strings, render views and
 * EGL context, ICE settings and candidates, capture settings and two state enums. Callers share
 * one instance and reset it with clear(), and -1 in regId or veCallNo means no handle.
 */
package com.zaldavia.jni.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.appspot.apprtc.PeerConnectionClient;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

public class CallInfo {
    // call uuid
    public int regId = -1;
    /**
     * Native call handle; values above -1 are live, and many methods check for that before acting.
     */
    public int veCallNo = -1;
    // sdp arround sdp
    public String localSdp;
    public String remoteSdp;
    // for media
    public SurfaceViewRenderer localRender;
    public SurfaceViewRenderer remoteRender;
    public PeerConnection.IceGatheringState iceGatheringState = PeerConnection.IceGatheringState.NEW;
    public String iceServer;
    public String iceUser;
    public String icePwd;
    // for call
    public boolean isCaller = false;
    public String called;
    public String callerId;
    public String callerPwd;
    public String signalServer;
    public String ext;
    // for video chat
    public EglBase eglBase;
    /**
     * Volatile so a null set during hangup is seen by threads reading it without the lock.
     */
    public volatile PeerConnectionClient peerConnectionClient;
    public boolean isVideoCall = false;
    public String callId;
    public boolean isReciveRegisterEvent = false;
    public int cameraId = 1;
    // call state
    public enum CallState {
        // register status
        CALL_SETUP_STATE,
        // hang up
        CALL_FREE_STATE,
        // dialing
        CALL_CONNECTED_STATE
    }

    public CallState callState = CallState.CALL_FREE_STATE;

    // webrtc call state
    public enum WebRtcState {
        // webrtc live
        STATE_CONNECTED,
        // webrtc hanging up
        STATE_CLOSING,
        // webrtc hanged up
        STATE_CLOSED
    }

    /**
     * Starts closed, so getCurrentCallno reports no WebRTC activity until some other code changes
     * it.
     */
    public WebRtcState webrtcState = WebRtcState.STATE_CLOSED;

    // camera facing
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    // video capability
    public int viedeoCaptureWidth = 640;
    public int viedeoCaptureHeight = 480;
    public int captureFrameRate = 15;

    // the recived and sent ice
    public List<IceCandidate> reciveCandidates = new ArrayList<>();
    public List<IceCandidate> sendCandidates = new ArrayList<>();
    // the recived sip number
    public Set<String> sipMessage = new HashSet<>();
    public String callerName = "";
    public String callerUid = "";
    // offset ice to check status
    public List<IceCandidate> ices = new ArrayList<>();

    private static int GLOBAL_CALL_NUM = 1;

    private static int GLOBAL_REG_NUM = 1;

    /**
     * Returns capture settings to 640x480 at 15 fps and handles to -1. It leaves webrtcState,
     * callerName, callerUid and ices untouched, so values set by setcallerid survive
     * initMediaServer.
     */
    public void clear() {
        regId = -1;
        veCallNo = -1;
        localSdp = null;
        remoteSdp = null;
        localRender = null;
        remoteRender = null;
        iceGatheringState = PeerConnection.IceGatheringState.NEW;
        iceServer = null;
        iceUser = null;
        icePwd = null;
        isCaller = false;
        isVideoCall = false;
        called = null;
        signalServer = null;
        ext = null;
        peerConnectionClient = null;
        eglBase = null;
        callId = null;
        callerId = null;
        callerPwd = null;
        isReciveRegisterEvent = false;
        cameraId = 1;
        callState = CallState.CALL_FREE_STATE;
        viedeoCaptureWidth = 640;
        viedeoCaptureHeight = 480;
        captureFrameRate = 15;
        reciveCandidates.clear();
        sendCandidates.clear();
        sipMessage.clear();
    }

    /**
     * 获取全局CallNo
     */
    public static synchronized int getNextCallNo() {
        // Post-increment returns the current value, so the first call gets 1, then 2; synchronized
        // keeps two threads from getting the same number.
        return GLOBAL_CALL_NUM++;
    }

    /**
     * 获取全局RegNo
     */
    public static synchronized int getNextRegNo() {
        // Same scheme as getNextCallNo with its own counter, starting at 1.
        return GLOBAL_REG_NUM++;
    }
}
