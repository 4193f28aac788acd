package com.gardazo.xpos.bt2mode.dbridge4;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Shared pieces of the Bluetooth bridge: the handler that receives the connection events, the
 * data listener and the log.
 */
public class Bridge {
	private static final String TAG = "IBridge";

	/**
	 * Receives the data read from a connected device; the array is reused by the next read.
	 */
	public interface DataListener {
		void onDataReceived(Device device, byte[] data, int length);
	}

	/**
	 * Connection events: 1 connected, 2 connection lost, 32 write failed; obj is the Device, and
	 * 2 and 32 carry the exception text under "exception".
	 */
	static class BridgeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Device device = (Device) msg.obj;
			switch (msg.what) {
			case 1:
				log("device connected: " + device);
				break;
			case 2:
				log("connection lost: " + device + " " + msg.getData().getString("exception"));
				break;
			case 32:
				log("write failed: " + device + " " + msg.getData().getString("exception"));
				break;
			default:
				break;
			}
		}
	}

	static void log(String msg) {
		Log.d(TAG, msg);
	}
}
