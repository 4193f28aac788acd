/*
 * Wraps android.util.Log so each entry is tagged with the calling class and prefixed with the
 * caller's method and line, read from the current stack trace. v, d, i and both e methods log only
 * while LOG_LEVEL is at or below their constant, and they echo to standard output when sysOut is
 * true. w always logs and never echoes.
 */
package com.syrerel.sdk;

import android.util.Log;

public class AdmsLog {
    
    /**
     * Levels rise with severity: setting LOG_LEVEL to LOG_WARN (40) silences v, d and i while e
     * still logs.
     */
    final static int LOG_VERBOSE = 10;
    final static int LOG_DEBUG = 20;
    final static int LOG_INFO = 30;
    final static int LOG_WARN = 40;
    final static int LOG_ERROR = 50;
    
    static int LOG_LEVEL = LOG_VERBOSE;
    
    public static boolean sysOut = false;
    
    public static void v(Object msg) {
    	if (LOG_LEVEL <= LOG_VERBOSE) {
    		// Frame 3 is taken as the caller of this method, so routing calls through another
    		// helper would tag the helper instead.
    		String cName = Thread.currentThread().getStackTrace()[3].getClassName();
    		String method = Thread.currentThread().getStackTrace()[3].getMethodName();
        	int line = Thread.currentThread().getStackTrace()[3].getLineNumber();
        	Log.v(cName, method+"["+line+"]"+msg);
        	if (sysOut) {
        		System.out.println(cName+" :"+method+"["+line+"]"+msg);
        	}
    	}
    }
    
    public static void d(Object msg) {
    	if (LOG_LEVEL <= LOG_DEBUG) {
    		String cName = Thread.currentThread().getStackTrace()[3].getClassName();
    		String method = Thread.currentThread().getStackTrace()[3].getMethodName();
        	int line = Thread.currentThread().getStackTrace()[3].getLineNumber();
        	Log.d(cName, method+"["+line+"]"+msg);
        	if (sysOut) {
        		System.out.println(cName+" :"+method+"["+line+"]"+msg);
        	}
    	}
    }
    
    public static void i(Object msg) {
    	if (LOG_LEVEL <= LOG_INFO) {
    		String cName = Thread.currentThread().getStackTrace()[3].getClassName();
    		String method = Thread.currentThread().getStackTrace()[3].getMethodName();
        	int line = Thread.currentThread().getStackTrace()[3].getLineNumber();
        	Log.i(cName, method+"["+line+"]"+msg);
        	if (sysOut) {
        		System.out.println(cName+" :"+method+"["+line+"]"+msg);
        	}
    	}
    }
    
    public static void w(Object msg) {

	String cName = Thread.currentThread().getStackTrace()[3].getClassName();
	String method = Thread.currentThread().getStackTrace()[3].getMethodName();
    	int line = Thread.currentThread().getStackTrace()[3].getLineNumber();
    	Log.w(cName, method+"["+line+"]"+msg);
    }
    
    /**
     * Gated by LOG_ERROR, so this logs while LOG_LEVEL is 50 or lower.
     */
    public static void e(Object msg) {
    	if (LOG_LEVEL <= LOG_ERROR) {
    		String cName = Thread.currentThread().getStackTrace()[3].getClassName();
    		String method = Thread.currentThread().getStackTrace()[3].getMethodName();
        	int line = Thread.currentThread().getStackTrace()[3].getLineNumber();
        	Log.e(cName, method+"["+line+"]"+msg);
        	if (sysOut) {
        		System.out.println(cName+" :"+method+"["+line+"]"+msg);
        	}
    	}
    }
    
    /**
     * err goes to Log.e so its stack trace reaches the log, while the standard-output echo carries
     * only the message.
     */
    public static void e(Object msg,Exception err) {
    	if (LOG_LEVEL <= LOG_ERROR) {
    		String cName = Thread.currentThread().getStackTrace()[3].getClassName();    		
    		String method = Thread.currentThread().getStackTrace()[3].getMethodName();
        	int line = Thread.currentThread().getStackTrace()[3].getLineNumber();
        	Log.e(cName, method+"["+line+"]"+msg, err);
        	if (sysOut) {
        		System.out.println(cName+" :"+method+"["+line+"]"+msg);
        	}
    	}
    }
}
