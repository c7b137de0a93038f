/*
 * Runs a screen-casting sender as a singleton. The caller opens a native control session to a
 * receiver, and the native module answers through JetModuleCallback. When the receiver opens a
 * media channel, the state moves from WAIT_MEDIAINFO_STAT to MEDIAOPENED_STAT. That transition
 * creates a MediaSession for video and audio and starts a ScreenShareSession, whose encoded frames
 * return through onVideoCaptured and are sent on that session. Closing the channel or destroying
 * the control session stops capture, destroys the media session under videoSendLock and returns
 * the state to INIT, while discovery and UI events go to the registered BJCastSenderListener.
 */
package com.ixtavik.sender;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.ixtavik.ctrl.JetModule;
import com.ixtavik.ctrl.JetModuleCallback;
import com.ixtavik.media.MediaSession;
import com.ixtavik.media.MediaStreamInfo;
import com.ixtavik.media.ScreenCaptureCallback;

import java.util.concurrent.locks.ReentrantLock;

public class BJCastSender implements ScreenCaptureCallback, JetModuleCallback{
    private final static String TAG = "BJCastSender";
    private MediaProjection mediaProjection = null;
    /**
     * Created when the media channel opens; stopped and cleared by onCloseMediaChannel or by the
     * next createCtrlSession.
     */
    private ScreenShareSession recoder;
    /**
     * Guards mediaSession: onVideoCaptured sends under it, so teardown never destroys the session
     * while a frame is being sent.
     */
    private ReentrantLock videoSendLock = new ReentrantLock();
    private BJCastSenderListener callback;
    /**
     * True from the start of createCtrlSession until the native call fails or destroyCtrlSession
     * runs; haveShareSession reports it.
     */
    private boolean isSharing = false;
    private MediaSession mediaSession = null;
    /**
     * Control endpoint given to createCtrlSession; the media endpoint below comes separately from
     * onOpenMediaChannel.
     */
    private String remoteReceiverIP;
    private int remoteReceiverCtrlPort;
    private String remoteMediaReceiverIP;
    private int remoteReceiverVideoPort;
    private int remoteReceiverAudioPort;
    /**
     * Native control-session handle; 0 means none, and destroy and modify then skip the native
     * call.
     */
    private long jniSessionHandle;
    private SessionState state;
    private SessionState lastState;
    enum SessionState{
        INIT("init"),
        WAIT_MEDIAINFO_STAT("WAIT_MEDIAINFO_STAT"),
        MEDIAOPENED_STAT("MEDIAOPENED_STAT");

        private String desc;

        SessionState(String desc){
            this.desc = desc;
        }

        @Override
        public String toString() {
            return "SessionState{" +
                    "desc='" + desc + '\'' +
                    '}';
        }
    }
    private String localIP;
    /**
     * Bitrate in bits per second and a resolution string such as "1280*720"; ScreenShareSession
     * reads both through the getters when it is constructed.
     */
    private int confBitrate ;
    private String confResolution;

    private BJCastSender(){
        isSharing = false;
        jniSessionHandle = 0;
        this.lastState = this.state = SessionState.INIT;
        this.localIP = "0.0.0.0";
    }

    public boolean haveShareSession(){
        return isSharing;
    }

    public boolean init(Context applicationContext, BJCastSenderListener listener){
        callback = listener;

        // Below Lollipop the native module is not initialised, though the listener has already
        // been stored.
        if( Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            return false;
        }
        return JetModule.getInstance().init(applicationContext,this);
    }

    public void uninit(){
        JetModule.getInstance().uninit();
    }

    /**
     * Double-checked lazy creation; the field is volatile, so no thread sees a partly built
     * instance.
     */
    public static BJCastSender getInstance(){
        if(instance==null){
            synchronized (BJCastSender.class){
                if(instance==null){
                    instance = new BJCastSender();
                }
            }
        }
        return instance;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void createCtrlSession(String remoteDecoderIP,int remoteCtrlPort,String passcode, MediaProjection projection,String ownerId) {
        // A recorder left from an earlier session is stopped before the new one is set up.
        if(recoder!=null){
            recoder.stop();
            recoder = null;
        }
        this.remoteReceiverIP = remoteDecoderIP;
        this.remoteReceiverCtrlPort = remoteCtrlPort;
        // isSharing is set before the native call and cleared again if the handle comes back 0.
        isSharing = true;
        this.mediaProjection = projection;
        jniSessionHandle = JetModule.getInstance().nativeCreateCtrlSession(remoteDecoderIP, remoteCtrlPort, passcode, ownerId);
        if(jniSessionHandle!=0){
            setState(SessionState.WAIT_MEDIAINFO_STAT);
        }else{
            Log.e(TAG, "createCtrlSession: failed");
            isSharing = false;
            // On failure the projection handed in is stopped, so the caller needs a new one to
            // retry.
            this.mediaProjection.stop();
            this.mediaProjection = null;
        }
    }
    public void discoverRender(String ifip){
        JetModule.getInstance().discoverRender(ifip);
    }

    public void probe(String destIp){
        JetModule.getInstance().probe(destIp);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void destroyCtrlSession() {
        isSharing = false;
        if( jniSessionHandle!=0){
            JetModule.getInstance().nativeDestroyCtrlSession(jniSessionHandle);
            jniSessionHandle = 0;
        }
        // Checked once to skip locking, then again under the lock, where it cannot change while a
        // frame is being sent.
        if( mediaSession!=null ) {
            try {
                videoSendLock.lock();
                if (mediaSession != null) {
                    mediaSession.destroy();
                    mediaSession = null;
                }
            } finally {
                videoSendLock.unlock();
            }
        }
        // The session is already destroyed above, so onCloseMediaChannel here only stops the
        // recorder and returns the state to INIT.
        if(state == SessionState.MEDIAOPENED_STAT){
            onCloseMediaChannel();
        }else if(state==SessionState.WAIT_MEDIAINFO_STAT){
            if( mediaProjection!=null){
                mediaProjection.stop();
                mediaProjection = null;
            }
            setState(SessionState.INIT);
        }
    }
    public void modifyCtrlSession(int newBitrate){
        // Ignored when no control session exists.
        if(jniSessionHandle!=0){
            JetModule.getInstance().modifyCtrlSession(jniSessionHandle, newBitrate);
        }

    }

    public void setState(SessionState state){
        // Only real transitions fire onSessionStateChaned, so a repeated onOpenMediaChannel while
        // already in MEDIAOPENED_STAT keeps the existing media session and recorder.
        if( this.state!=state ){
            Log.i(TAG, "setState: from "+this.state.toString()+" to "+state.toString());
            lastState = this.state;
            this.state = state;
            onSessionStateChaned(lastState,this.state);
        }
    }

    private void onSessionStateChaned(SessionState lastState, SessionState state) {
        // start recoder
        if( state==SessionState.MEDIAOPENED_STAT){
            // Any previous session is destroyed so the new one replaces it.
            if(mediaSession!=null){
                mediaSession.destroy();
                mediaSession = null;
            }
            MediaSession session = new MediaSession();
            MediaStreamInfo mediaInfo = new MediaStreamInfo(90000, 30002, remoteMediaReceiverIP,remoteReceiverVideoPort,96);
            MediaStreamInfo audioInfo = new MediaStreamInfo(48000, 30004, remoteMediaReceiverIP,remoteReceiverAudioPort,37);
            audioInfo.setCodecInfo(new byte[]{0x12, 0x10});
            // The size must match the length of the array set just above.
            audioInfo.setCodecInfoSize(2);
            // On failure mediaSession stays null and no recorder starts, which makes
            // onOpenMediaChannel return -1.
            if(!session.create(mediaInfo,audioInfo)){
                Log.e(TAG, "mediaSession.create failed");
                return;
            }
            mediaSession = session;

            // Built only after mediaSession is set, so its first frames find a session to send on.
            recoder = new ScreenShareSession(mediaProjection,this);
            recoder.start();
        }
    }

    @Override
    public void onVideoCaptured(byte[]videoStreamBuffer, int videoStreamBufferSize, long presentationTimeUs) {
        try {
            videoSendLock.lock();
            // Frames that arrive after teardown find mediaSession null and are dropped.
            if(mediaSession!=null){
                mediaSession.send(videoStreamBuffer, videoStreamBufferSize, presentationTimeUs);
            }
        } finally {
            videoSendLock.unlock();
        }
    }

    @Override
    public void onCaptureStop(){
        if(callback!=null){
            callback.onCaptureStop();
        }
    }

    @Override
    public int onOpenMediaChannel(String destIp, int videoPort, int audioPort) {
        remoteMediaReceiverIP = destIp;
        remoteReceiverVideoPort = videoPort;
        remoteReceiverAudioPort = audioPort;
        Log.d(TAG, "openMediaChannel: ip:"+destIp+" port:"+videoPort+" audioPort:"+audioPort);
        // setState creates the MediaSession and starts capture synchronously, so mediaSession can
        // be checked right after.
        setState(SessionState.MEDIAOPENED_STAT);
        // A media session that failed to create is reported to the native side as a failure.
        if(mediaSession==null){
            return -1;
        }
        if( callback!=null){
            callback.onCaptureStart();
        }
        return 0;
    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onCloseMediaChannel() {
        // Capture stops first; a frame still in flight waits on videoSendLock and then finds
        // mediaSession null.
        if(recoder!=null){
            recoder.stop();
            recoder = null;
        }

        if( mediaSession!=null ) {
            try {
                videoSendLock.lock();
                if (mediaSession != null) {
                    mediaSession.destroy();
                    mediaSession = null;
                }
            } finally {
                videoSendLock.unlock();
            }
        }else if( state==SessionState.WAIT_MEDIAINFO_STAT){
            if( mediaProjection!=null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
        }

        setState(SessionState.INIT);
    }
    @Override

    public void onDiscoverRender(String deviceIP, int port, String deviceName, int flags) {
        Log.i(TAG, "onDiscoverRender: ip:"+deviceIP+" port:"+port+" mask:"+flags+" deviceName:"+deviceName);
        if(callback!=null){
            callback.onDiscoverRender(deviceIP, port,deviceName,flags);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onCreateCtrlSessionFailed(int msgCode) {
        // Local state is torn down before the listener hears of the failure.
        destroyCtrlSession();
        if(callback!=null){
            callback.onCreateCtrlSessionFailed(msgCode);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onReqIFrame() {
        reqIFrame();
    }

    @Override
    public void onNotifyFullScreenStatus(int status) {
        if(callback!=null){
            callback.onNotifyFullScreenStatus(status);
        }
    }

    private static volatile BJCastSender instance ;

    public String getConfBitrate() {
        // 2,000,000 gives "2M" and 1,000,000 gives "1M"; any other value, including the unset 0,
        // gives "4M", so 3,000,000 ends up as 4,000,000 in ScreenShareSession.
        return confBitrate==2*1000*1000?"2M":confBitrate==1*1000*1000?"1M":"4M";
    }

    public void setConfBitrate(int confBitrate) {
        this.confBitrate = confBitrate;
        Log.i(TAG, "setConfBitrate: "+confBitrate);
    }

    public String getConfResolution() {
        return confResolution;
    }

    public void setConfResolution(String confResolution) {
        this.confResolution = confResolution;
        Log.i(TAG, "setConfResolution: "+confResolution);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void reqIFrame(){
        // Keyframe requests reach the recorder only while media is open.
        if( state==SessionState.MEDIAOPENED_STAT && recoder!=null) {
            recoder.reqIFrame();
        }
    }
}
