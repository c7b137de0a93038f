/*
 * A receiver found by discovery or probe: name, address, control port and whether it asks for a
 * password.
 */
package com.ixtavik.screenclient.model;

public class DeviceBean {
    private final String name;
    private final String ip;
    private final int port;
    private final boolean needPass;

    public DeviceBean(String name, String ip, int port, boolean needPass) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.needPass = needPass;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public boolean isNeedPass() {
        return needPass;
    }
}
