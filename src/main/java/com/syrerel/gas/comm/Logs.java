/*
 * Writes log lines to standard output and standard error. d and both e variants first print a
 * timestamp plus the class, method and line read from the current thread's stack trace; i prints
 * only the message.
 */
package com.syrerel.gas.comm;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 控制台日志输出说明
 *
 */
public class Logs {

	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//日志格式
	
	/**
	 * 信息，一般用于Debug调试
	 * @param message 信息内容
	 */
	public static void d(Object message){
		StackTraceElement[] sTrace = Thread.currentThread().getStackTrace();
		// Frame index 3 is read as the calling site. Calling d through another helper method would
		// shift which frame gets reported.
		String pName = sTrace[3].getClassName();
		String method = sTrace[3].getMethodName();
		int line = sTrace[3].getLineNumber();
		System.out.println(time()+" "+pName+" "+method+"("+line+")");
		System.out.println("信息: "+message);
	}
	
	public static void i(Object message){
		System.out.println("信息: "+message);
	}

	/**
	 * 错误，一般用于Catch && try 调用
	 * @param message 错误信息
	 */
	public static void e(Object message){
		StackTraceElement[] sTrace = Thread.currentThread().getStackTrace();
		String pName = sTrace[3].getClassName();
		String method = sTrace[3].getMethodName();
		int line = sTrace[3].getLineNumber();
		System.out.println(time()+" "+pName+" "+method+"("+line+")");
		// The header goes to standard output while the message goes to standard error.
		System.err.println("错误: "+message);
	}
	
	/**
	 * 错误，调用Exception输入异常
	 * @param e
	 */
	public static void e(Exception e){
		StackTraceElement[] sTrace = Thread.currentThread().getStackTrace();
		String pName = sTrace[3].getClassName();
		String method = sTrace[3].getMethodName();
		int line = sTrace[3].getLineNumber();
		System.out.println(time()+" "+pName+" "+method+"("+line+")");
		// Instead of a message, the exception's own stack trace is printed after the header.
		e.printStackTrace();
	}
	
	/**
	 * 输出时间,格式yyyy-MM-dd HH:mm:ss
	 * @return String
	 */
	private static String time(){
		return sdf.format(new Date());
	}
	
}
