/*
 * Builds one ScreenCapPipeline from the sender's configured resolution and bitrate and a fixed 30
 * frames per second, and exposes start, keyframe request and stop. The string settings are read
 * once, at construction, from the BJCastSender singleton and mapped to numbers, with unrecognised
 * resolutions falling back to 1280 by 720. Encoded output goes to the callback passed to the
 * constructor.
 */
package com.ixtavik.sender;

import android.media.projection.MediaProjection;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.ixtavik.media.ScreenCapPipeline;
import com.ixtavik.media.ScreenCaptureCallback;

public class ScreenShareSession {

    private static final int DEFAULT_OUT_VIDEO_WIDTH = 1280;
    private static final int DEFAULT_OUT_VIDEO_HEIGHT = 720;
    private static final int DEFAULT_OUT_VIDEO_BITRATE = 2000000;
    private static final int DEFAULT_OUT_VIDEO_DPI = 1;
    private int getFrameRate(){
        return 30;
    }
    /**
     * getConfBitrate yields "2M", "1M" or "4M", mapped back to bits per second; for example
     * confBitrate 1,000,000 becomes "1M" and then 1,000,000.
     */
    private int getBitrate(){
        String bitrate = BJCastSender.getInstance().getConfBitrate();
        if (bitrate==null || bitrate.isEmpty()){
            return DEFAULT_OUT_VIDEO_BITRATE;
        }else{
            if(bitrate.equals("2M")) {
                return 2000000;
            }else if (bitrate.equals("1M")){
                return 1000000;
            }else if(bitrate.equals("4M")){
                return 4000000;
            }else{
                return DEFAULT_OUT_VIDEO_BITRATE;
            }
        }
    }
    /**
     * Width and height parse the same string separately; "960*720" gives 960 by 720, and a null,
     * empty or unlisted string gives 1280 by 720.
     */
    private int getResolutionW(){
        String res = BJCastSender.getInstance().getConfResolution();
        if (res==null || res.isEmpty()){
            return DEFAULT_OUT_VIDEO_WIDTH;
        }else{
            if(res.equals("1920*1080")) {
                return 1920;
            }else if (res.equals("1280*720")){
                return 1280;
            }else if(res.equals("960*720")){
                return 960;
            }else if(res.equals("800*600")){
                return 800;
            }else {
                return DEFAULT_OUT_VIDEO_WIDTH;
            }
        }
    }
    private int getResolutionH(){
        String res = BJCastSender.getInstance().getConfResolution();
        if (res==null || res.isEmpty()){
            return DEFAULT_OUT_VIDEO_HEIGHT;
        }else{
            if(res.equals("1920*1080")) {
                return 1080;
            }else if (res.equals("1280*720")){
                return 720;
            }else if(res.equals("960*720")){
                return 720;
            }else if(res.equals("800*600")){
                return 600;
            }else {
                return DEFAULT_OUT_VIDEO_HEIGHT;
            }
        }
    }
    /**
     * Cleared by stop, so a later reqIFrame or stop does nothing.
     */
    private ScreenCapPipeline videoPipe =null;

    /**
     * Settings are read here, so changes made after construction do not reach a running pipeline.
     */
    public ScreenShareSession(MediaProjection mediaProjection, ScreenCaptureCallback callback){
        videoPipe = new ScreenCapPipeline(getResolutionW(),getResolutionH(),getBitrate(),getFrameRate(),DEFAULT_OUT_VIDEO_DPI,mediaProjection,callback);
    }
    public boolean start(){
        return videoPipe.start();
    }
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void reqIFrame(){
        if( videoPipe!=null){
            videoPipe.reqIFrame();
        }
    }

    public void stop(){
        if( videoPipe!=null){
            videoPipe.stop();
            videoPipe = null;
        }
    }

}
