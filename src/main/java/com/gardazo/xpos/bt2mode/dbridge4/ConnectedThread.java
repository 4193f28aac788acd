/*
 * Owns one Bluetooth connection. run blocks on the socket's input stream and hands each read to
 * every registered DataListener, while write sends bytes from other threads. The listener list is
 * shared with ConnectionManager, so receivers added or removed there take effect on the next read.
 * A read failure, including the one caused by cancel closing the socket, ends the thread after
 * reporting the loss to the BridgeHandler as message code 2.
 */
package com.gardazo.xpos.bt2mode.dbridge4;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

class ConnectedThread extends Thread {

    private static final String TAG = "IBridgeConnectedThread";
    /**
     * Size of the outgoing staging buffer used by write; reads use a separate 1024-byte array in
     * run.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    private final BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private Device device;
    /**
     * This is the same list object the manager holds, so listeners added later are seen.
     */
    private ArrayList<Bridge.DataListener> receivers;
    private Bridge.BridgeHandler handler;
    /**
     * Set by cancel so that handleConnectionLost does not close a socket that cancel is already
     * closing.
     */
    private boolean cancelled = false;
    private byte[] buffer;


    public ConnectedThread(BluetoothSocket socket, Device device, Bridge.BridgeHandler handler, ArrayList<Bridge.DataListener> listeners) {
        Log.d(TAG, "create ConnectedThread: " + device.getDeviceName());
        this.socket = socket;
        this.device = device;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        this.handler = handler;
        this.receivers = listeners;
        this.buffer = new byte[BUFFER_SIZE];

        // Get the BluetoothSocket input and output streams
        try {
            // If either stream cannot be obtained, the matching field stays null and only the
            // error is logged.
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "temp sockets not created", e);
        }

        inputStream = tmpIn;
        outputStream = tmpOut;
        this.cancelled = false;
    }

    @Override
    public void run() {
        Log.i(TAG, "BEGIN mConnectedThread");
        // This array is reused for every read, so the next read overwrites what listeners saw, and
        // they must copy any bytes they keep.
        byte[] buffer = new byte[1024];
        int bytes;

        // Keep listening to the InputStream while connected
        while (true) {
            try {
                // Read from the InputStream
                bytes = inputStream.read(buffer);

                // Dispatch the received bytes to the registered listeners
                device.buffer = buffer;
                device.length = bytes;
                if (receivers != null) {
                    // Iterating a clone lets ConnectionManager add or remove listeners during
                    // dispatch without a ConcurrentModificationException here.
                    ArrayList<Bridge.DataListener> listeners = (ArrayList<Bridge.DataListener>) receivers.clone();
                    int total = listeners.size();
                    for (int i = 0; i < total; i++) {
                        Bridge.DataListener receiver = listeners.get(i);
                        // Checked for each listener, so delivery stops partway through the list if
                        // the device is marked disconnected meanwhile.
                        if (device.isConnected()) {
                            receiver.onDataReceived(
                                    device,
                                    device.buffer,
                                    device.length);
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "disconnected", e);
                // 连接中断处理.
                handleConnectionLost(e.getMessage());

                break;
            }
        }
    }

    /**
     * 连接中断处理.
     */
    private void handleConnectionLost(String exceptionMsg) {
        // release the $connected state
        if (device != null) {
            device.setConnected(false);
        }
        // Code 2 reports the lost connection, with the device in obj and the exception text under
        // the key exception.
        Message msg = handler.obtainMessage(2);
        msg.obj = device;
        Bundle bundle = new Bundle();
        bundle.putString("exception", exceptionMsg);
        msg.setData(bundle);
        handler.sendMessage(msg);

        if (!cancelled) {
            closeSocket(socket);
        }
    }

    /**
     * Write to the connected OutStream.
     *
     * @param buf The bytes to write
     */
    public synchronized void write(byte[] buf, int length) {
        // Synchronized because every caller shares one staging buffer; the copy is capped at
        // BUFFER_SIZE bytes.
        try {
            int len = Math.min(length, BUFFER_SIZE);
            System.arraycopy(buf, 0, buffer, 0, len);
            Bridge.log("write data in Connections's ConnectionThread:" + length);

            outputStream.write(buffer, 0, length);
            // flush so that the written data does not remain in the buffer
            outputStream.flush();
        } catch (IOException e) {
            // Write failures are reported to the handler with code 32 rather than thrown, and the
            // reading thread keeps running.
            Message msg = handler.obtainMessage(32);
            msg.obj = device;
            Bundle bundle = new Bundle();
            bundle.putString("exception", e.getMessage());
            msg.setData(bundle);
            handler.sendMessage(msg);

            Bridge.log("Exception during write");
            Log.e(TAG, "Exception during write", e);
        }
    }

    public void cancel() {
        // The flag is set first, so the read failure that closing causes in run skips its own
        // close.
        cancelled = true;
        closeSocket(socket);
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ConnectedThread) {
            ConnectedThread conn = (ConnectedThread) o;
            return conn.device.equals(device);
        }
        return false;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * 关闭 socket.
     *
     * @param sock 需要关闭的 socket.
     */
    static void closeSocket(BluetoothSocket sock) {
        if (sock != null) {
            // Input, output and socket are closed in separate try blocks so that one failure does
            // not skip the rest; a null socket is ignored.
            try {
                InputStream is = sock.getInputStream();
                if (is != null) {
		    is.close();
		}
            } catch (IOException ie) {
                ie.printStackTrace();
            }
            try {
                OutputStream os = sock.getOutputStream();
                if (os != null) {
		    os.close();
		}
            } catch (IOException oe) {
                oe.printStackTrace();
            }
            try {
                sock.close();
            } catch (IOException se) {
                se.printStackTrace();
            }
        }
    }
}
