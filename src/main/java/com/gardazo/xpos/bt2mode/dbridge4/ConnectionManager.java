/*
 * Tracks one ConnectedThread per Device and routes writes, disconnects and listener registration
 * to it. connected starts a thread for a new socket, registers it in ThreadRegistry in place of
 * any earlier one for the same device, and posts message code 1 to the handler. All threads share
 * the receivers list held here.
 */
package com.gardazo.xpos.bt2mode.dbridge4;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 连接线程管理.
 */
final class ConnectionManager {

    private ThreadRegistry threads;
    private Bridge.BridgeHandler handler;
    /**
     * Passed by reference to each ConnectedThread, so changes made through addReceiver and
     * removeReceiver reach threads that are already running.
     */
    private ArrayList<Bridge.DataListener> receivers = new ArrayList<Bridge.DataListener>();


    public ConnectionManager(Bridge.BridgeHandler handler) {
        this.handler = handler;
        this.threads = new ThreadRegistry();
        this.threads.clear();
    }

    void addReceiver(Bridge.DataListener receiver) {
        if (receivers == null) {
            receivers = new ArrayList<Bridge.DataListener>();
        }

        // Duplicates by equals are ignored, so a listener registered twice is still called once
        // per read.
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    void removeReceiver(Bridge.DataListener receiver) {
        if (receivers != null) {
            receivers.remove(receiver);
        }
    }

    void disconnect(Device device) {
        ConnectedThread found = threads.findConnection(device);

        Bridge.log("try to release connection:" + found);
        if (found == null) {
            Bridge.log("The device[" + device + "] may has been closed.");
            return;
        }

        // Only closes the socket; the thread stays in the registry until a new connection for the
        // device replaces it or cancelAll clears it.
        found.cancel();
    }

    void write(Device device, byte[] buffer, int length) {
        threads.write(device, buffer, length);
    }


    void connected(BluetoothSocket socket, Device device) {
        if (device != null) {
            device.setConnected(true);
        }

        Bridge.log("connected:" + device + "socket:" + socket);
        ConnectedThread conn = new ConnectedThread(socket, device, handler, receivers);
        // Start the thread to manage the connection and perform transmissions
        conn.start();

        // The thread is already running before it is registered, so a write that arrives in
        // between finds no connection and is dropped.
        threads.add(conn);

        Message msg = handler.obtainMessage(1);
        msg.obj = device;
        handler.sendMessage(msg);

        Bridge.log("connected, after send message.");
    }

    void cancelAll() {
        this.threads.cancelAll();
    }

    private class ThreadRegistry {
        private List<ConnectedThread> connections = new ArrayList<ConnectedThread>();
        /**
         * An empty array used only as the monitor guarding connections.
         */
        private byte[] lock = new byte[0];

        public void write(Device device, byte[] buffer, int length) {
            Bridge.log("write data in Connections:" + length);
            // Null arguments, a non-positive length or an unknown device make the write a silent
            // no-op.
            if (device == null || buffer == null) {
		return;
	    }

            if (length <= 0) {
		return;
	    }

            final ConnectedThread found = this.findConnection(device);
            if (found != null) {
		found.write(buffer, length);
	    }
        }

        public void add(ConnectedThread connection) {
            // An older thread for the same device is removed from the list but not cancelled.
            ConnectedThread found = this.findConnection(connection.getDevice());
            if (found != null) {
                synchronized (lock) {
                    connections.remove(found);
                }
            }

            synchronized (lock) {
                connections.add(connection);
            }
        }

        private ConnectedThread findConnection(Device device) {
            ConnectedThread found = null;

            synchronized (lock) {
                for (ConnectedThread connection : connections) {
                    // Devices are matched with Device.equals, so device must not be null.
                    if (device.equals(connection.getDevice())) {
                        found = connection;
                        break;
                    }
                }
            }

            return found;
        }

        public void clear() {
            synchronized (lock) {
                connections.clear();
            }
        }

        public void cancelAll() {
            synchronized (lock) {
                for (ConnectedThread connection : connections) {
                    if (connection != null) {
		        connection.cancel();
		    }
                }
            }

            // Emptied after cancelling, so later writes and disconnects find no thread.
            connections.clear();
        }
    }
}
