/*
 * Finds a USB device with a fixed vendor and product ID, claims its first interface and picks two
 * bulk endpoints, then moves bytes to and from it with logging. initReaderDevice runs
 * enumerateDevice, findInterface, openDevice and assignEndpoint in that order. Each step resets
 * and sets the shared deviceStatus flag, which initReaderDevice checks before going on.
 * usbTransfer uses the connection and endpoints that a successful initReaderDevice leaves behind.
 */
package com.mireto.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

public class ReaderDevice {
	private UsbManager 			myUsbManager;
	public UsbDeviceConnection 	myDeviceConnection;
	private UsbDevice 			myUsbDevice;
	private UsbInterface 		myInterface;
	private UsbEndpoint 		epOut, epIn;
	Activity 					myactivity;

	private static final String ACTION_USB_PERMISSION = "com.mireto.lib.USB_PERMISSION";
	private final int 			VendorID 	= 0x0471;
	private final int 			ProductID 	= 0x0666;
	private boolean 			deviceStatus= false;

	/**
	 * Endpoint 3 becomes the output and endpoint 2 the input; the status is true only when both
	 * are present.
	 */
	private void assignEndpoint() {
		deviceStatus = false;
		// for out endpoint
		if (myInterface.getEndpoint(3) != null) {
			epOut = myInterface.getEndpoint(3);
			// for in endpoint
			if (myInterface.getEndpoint(2) != null) {
				epIn = myInterface.getEndpoint(2);
				deviceStatus = true;
			} else {
				deviceStatus = false;
			}
		} else {
			deviceStatus = false;
		}
	}

	/**
	 * Opens only if permission is already granted, because requestPermission just starts an
	 * asynchronous prompt; otherwise initReaderDevice returns -3. The interface is claimed with
	 * force=true, and a failed claim closes the connection so it is not left open.
	 */
	private void openDevice() {
		deviceStatus = false;
		if (myInterface != null) {
			UsbDeviceConnection connection = null;
			if (myUsbManager.hasPermission(myUsbDevice)) {
				connection = myUsbManager.openDevice(myUsbDevice);
			}
			if (connection == null) {
				deviceStatus = false;
			} else {
				if (connection.claimInterface(myInterface, true)) {
					myDeviceConnection = connection;
					deviceStatus = true;
				} else {
					deviceStatus = false;
					connection.close();
				}
			}
		}
	}

	private void findInterface() {
		deviceStatus = false;
		if (myUsbDevice != null) {
			// Interface 0 is always used; the status is true whenever a device was found.
			myInterface = myUsbDevice.getInterface(0);
			deviceStatus = true;
		} else {
			deviceStatus = false;
		}
	
	}

	/**
	 * Every attached device is scanned, so if several match, the last one seen is kept. The status
	 * is true once a match is found, whether or not permission is later granted.
	 */
	private void enumerateDevice() {
		deviceStatus = false;
		if (myUsbManager == null) {
			deviceStatus = false;
		} else {
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
					myactivity, 0, new Intent(ACTION_USB_PERMISSION), 0);


			HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();
			if (!deviceList.isEmpty()) {
				StringBuffer sb = new StringBuffer();
				for (UsbDevice myUsbDev : deviceList.values()) {
					sb.append(myUsbDev.toString());
					sb.append("\n");
					if (myUsbDev.getVendorId() == VendorID
							&& myUsbDev.getProductId() == ProductID) {
						myUsbDevice = myUsbDev;
						deviceStatus = true;
					}
				}
				if (myUsbDevice != null) {
					myUsbManager.requestPermission(myUsbDevice,	mPermissionIntent);
				} else {
					Toast.makeText(myactivity, "usbDevice null",	Toast.LENGTH_SHORT).show();
				}

			} else {
				deviceStatus = false;
			}

		}
	
	}

	/**
	 * Builds lowercase two-digit hex per byte; for 0x0A the high nibble is zero, so "0" is added
	 * before "a", giving "0a".
	 */
	String get_recv_data_str(byte[] rcv_buff, int len) {
		StringBuffer sbHexBuffer = new StringBuffer();
		int i;
		for (i = 0; i < len; i++) {
			if (((char) rcv_buff[i] & 0xf0) == 0) {
				sbHexBuffer.append(0);
			}
			sbHexBuffer.append(Integer.toHexString((char) rcv_buff[i] & 0xff));
		}
		return sbHexBuffer.toString();
	}

	/**
	 * Direction 0 writes through epOut; any other value reads through epIn. The return is
	 * bulkTransfer's byte count or -1 on failure, in which case the read log prints nothing.
	 */
	public int usbTransfer(int direction, byte[] buffer, int length, int timeout){
		int length_get=0;
		if (direction==0){
			//write
			Log.v("myNDKjni", "==>"  + get_recv_data_str(buffer, length));
			length_get = myDeviceConnection.bulkTransfer(epOut, buffer, length,	timeout);
		}else{				
			//read
			length_get = myDeviceConnection.bulkTransfer(epIn, buffer, length,	timeout);
			Log.v("myNDKjni", "<=="  + get_recv_data_str(buffer, length_get));
		}
		return length_get;
	}	
	 

	/**
	 * Returns 0 on success, or -1 to -4 for the first step that failed, in step order.
	 */
	public int initReaderDevice(Activity activity) {
		myUsbManager = (UsbManager) activity
				.getSystemService(activity.USB_SERVICE);
		myactivity = activity;


			enumerateDevice();
			if(deviceStatus==false) 
				return -1;
			findInterface();
			if(deviceStatus==false) 
				return -2;			
			openDevice();
			if(deviceStatus==false) 
				return -3;
			assignEndpoint();
			if(deviceStatus==false) 
				return -4;
	 
		return 0;
}
	
	
	
}
