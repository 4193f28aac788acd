package com.gardazo.xpos.bt2mode.dbridge4;

/**
 * A remote device of the Bluetooth bridge, as ConnectionManager and ConnectedThread use it.
 * Nothing in the app creates one, so it only needs to compile.
 */
public class Device {
    byte[] buffer;
    int length;
    private boolean connected = false;

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getDeviceName() {
        return null;
    }
}
