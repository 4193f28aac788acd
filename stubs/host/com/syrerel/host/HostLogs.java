/*
 * Host stand-in for the device's stack (tests only): on the device Thread.getStackTrace starts with
 * two frames of its own (VMStack, Thread), so Logs.d finds its caller at frame 3; the JVM has one,
 * and a Thread subclass's own run() (FileView's fetch) has no frame 3, so Logs.d threw on the host
 * only. Prints what Logs.d prints, with the caller taken as the frame after Logs.
 */
package com.syrerel.host;

import com.syrerel.gas.comm.Logs;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Logs.class)
public class HostLogs {

	@Implementation
	protected static void d(Object message) {
		StackTraceElement[] t = Thread.currentThread().getStackTrace();
		int i = 0;
		while (i < t.length - 2 && !t[i].getClassName().equals(Logs.class.getName())) {
			i++;
		}
		StackTraceElement caller = t[i + 1];
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + caller.getClassName()
				+ " " + caller.getMethodName() + "(" + caller.getLineNumber() + ")");
		System.out.println("信息: " + message);
	}
}
