/* Events JetModule reports to the sender, from its own threads. */
package com.ixtavik.ctrl;

public interface JetModuleCallback {
    int onOpenMediaChannel(String destIp, int videoPort, int audioPort);

    void onCloseMediaChannel();

    void onDiscoverRender(String ip, int port, String name, int flags);

    void onCreateCtrlSessionFailed(int code);

    void onReqIFrame();

    void onNotifyFullScreenStatus(int status);
}
