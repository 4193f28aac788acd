package com.gardazo.xpos.bt2mode.dbridge4;

import android.os.Handler;

/**
 * The pieces of the Bluetooth bridge that ConnectionManager and ConnectedThread name. Nothing in
 * the app creates the bridge, so they only need to compile.
 */
public class Bridge {

    public interface DataListener {
        void onDataReceived(Device device, byte[] data, int length);
    }

    static class BridgeHandler extends Handler {
    }

    static void log(String msg) {
    }
}
