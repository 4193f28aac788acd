/*
 * Drives a Bluetooth printer through shared static state: open() connects a socket to the first
 * bonded device whose name starts with a fixed prefix and keeps its output stream, print() writes
 * text to that stream, and close() releases both and turns the adapter off. openflg orders the
 * calls: print() answers -1 until open() succeeds, and open() and close() do nothing when the
 * printer is already open or already closed.
 */
package com.android.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Set;
import java.util.UUID;

public class Printer {
	private static BluetoothAdapter mBluetoothAdapter = null;
	private static BluetoothDevice mBluetoothDevice = null;
	private static Set<BluetoothDevice> pairedDevices = null;
	private static OutputStream outStream = null;
	private static BluetoothSocket mBluetoothtSocket = null;
	private static boolean openflg = false;
	
	
	/**
	 * A null content throws only once the printer is open, because the flag is checked first. 0 is
	 * returned even if a write failed, since IOExceptions are only printed.
	 */
	public static final int print(String content){
		int result = 0;
		byte[] print_byte = null;
		
		if(!openflg){
			result = -1;// 打印机未开启
		}else if(content.equals("")){
			result = -2;//打印数据为空
		}else {
			try {
				print_byte =  content.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {				
				e.printStackTrace();
			}
			try {
                int index=0;
                for(index = 0;index < print_byte.length;index++) 
                {
                	// Each byte is XORed with 0x55 and sent on its own, e.g. 0x41 goes out as
                	// 0x14.
                	outStream.write(print_byte[index]^0x55);
                	} 
				outStream.write(new byte[]{0x5F}); //表示传送结束
				outStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns 0 on success or when already open, -1 without an adapter, and -2 when creating the
	 * socket, connecting or opening its stream fails. Returns -3 when getRemoteDevice yields null
	 * and -4 when nothing matches. openflg stays false on every failure, so a later call starts
	 * over.
	 */
	public static final int open(){
		int result = 0;
		if(!openflg){
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();  
	        if(mBluetoothAdapter == null)
	        {  
	        	result = -1;//设备无蓝牙 
	        }else {
	        		
		        boolean btflg = mBluetoothAdapter.isEnabled();
		        if(btflg){
		        	Log.d("btprint", "btflg  is open");
		        }else {
		        	// enable() returns before the radio is up, so the loop holds this thread until
		        	// the state moves on, and only then are bonded devices read.
		        	mBluetoothAdapter.enable();
		        	// wait while the adapter is turning on
		        	while(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON)
		        	{
		        	}        	
		        }
		        pairedDevices = mBluetoothAdapter.getBondedDevices();
		        if (pairedDevices.size() > 0) {  
	                String adder = null;
	               for (BluetoothDevice device : pairedDevices) {  
	                    String name = device.getName();
	                    // Null names are skipped, and the break below ends the search at the first
	                    // match, so later matching devices are never tried.
	                    if (name != null && name.startsWith("ZGRQ")){
	                    	  adder = device.getAddress();
	                    	  Log.d("btprint", "adder=="+adder);
	                    	  mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(adder); 
	                    	  if(mBluetoothDevice == null){
	                    		  return -3;//打印机连接失败
	                    	  }else {
	                    		  try {
	                    			  mBluetoothtSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
	                    		  } catch (IOException e) {
	             					e.printStackTrace();
	             					return -2;//打印机连接失败
	                    		  }
	             				try {
	             					mBluetoothtSocket.connect();
	             				} catch (IOException e) {
	             					e.printStackTrace();
	             					return -2;//打印机连接失败
	             				}
	             				try {
	             					outStream = mBluetoothtSocket.getOutputStream();
	             				} catch (IOException e) {
	             					e.printStackTrace();
	             					return -2;//建立数据发送和接收数据的数据流失败
	             				}
	                    	  }
	                    	  break;
	                     }
	               }
	               
	               // adder is null here only when no name matched, since a match either sets it or
	               // returns.
	               if(adder == null){
	            	   return -4;//没有匹配设备
	               }
	               openflg = true;
		        }else {
		        	result = -4;//没有匹配设备
		        }
	        }
		}
		
		return result;
	}
	/**
	 * Returns -1 at the first IOException with openflg still true. Only when both the stream and
	 * the socket close does it disable the adapter, which turns Bluetooth off device-wide, and
	 * clear the fields.
	 */
	public static final int close(){
		
		if(openflg){
			try {
				outStream.close();
				outStream = null;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			try {
				mBluetoothtSocket.close();
				mBluetoothtSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			pairedDevices = null;
			mBluetoothDevice = null;
			mBluetoothAdapter.disable();
			mBluetoothAdapter = null;
			openflg = false;
			
		}
		return 0;
		
	}
	
}
