/*
 * Events the sender forwards to the app: capture start and stop, discovered receivers,
 * control-session failures and full-screen status.
 */
package com.ixtavik.sender;

public interface BJCastSenderListener {
    void onCaptureStart();

    void onCaptureStop();

    void onDiscoverRender(String ip,int port,String name,int flags);

    void onCreateCtrlSessionFailed(int errcode);

    void onNotifyFullScreenStatus(int status);
}
