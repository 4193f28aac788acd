/*
 * Calls a public method by name on a target object later, on the Handler's thread. callMethod
 * packs the target, the name and an optional argument into a MessageObject and posts it with what
 * 99 after the delay in milliseconds. handleMessage then passes it to invokeMethod, which looks
 * the method up by reflection.
 */
package com.syrerel.sdk;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Method;

public class AdmsHandler {
	
	public AdmsHandler(){
		super();
	}

	/**
	 * Built without a Looper, so it binds to the thread that constructs this object, which must
	 * have one.
	 */
	final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
                if (msg.what == 99) {
                        if (msg.obj != null) {
                        	MessageObject mo = (MessageObject) msg.obj;
                        	
                                AdmsHandler.this.invokeMethod(mo.methodName, mo.param1, mo.target);
                        }
                }
        }
	};
	
	public void callMethod(final Object target,final String methodName,final Object param1) {
		
		this.callMethod(target, methodName, param1, 0);
		
	}
	
	public void callMethod(final Object target,final String methodName,final int intDelay) {
		
		this.callMethod(target, methodName, null, intDelay);
		
	}
	
	public void callMethod(final Object target,final String methodName) {
		
		this.callMethod(target, methodName, null, 0);
		
	}

	/**
	 * A null target is dropped here, while a bad method name only fails later and is logged by
	 * invokeMethod.
	 */
	public void callMethod(final Object target,final String methodName,final Object param1,final int intDelay) {
		if (target == null) {
			AdmsLog.e("target 不能为空");
			return;
		}
        Message msg = new Message();
        msg.what = 99;
        msg.obj = new MessageObject(methodName, param1, target);
        handler.sendMessageDelayed(msg, intDelay);
	}
	
	/**
	 * A null param1 selects a no-arg method, so null cannot be passed as an argument. Otherwise
	 * the method must declare one Object parameter, so one taking a String is not found. All
	 * failures, including exceptions from the called method, are only logged.
	 */
	void invokeMethod(String methodName,Object param1,Object target) {
		 try {
			 Class clazz = target.getClass();
	    	 if (param1 == null) {
	    		 Class[] clazzes = new Class[0];
		    	 Method method = clazz.getMethod(methodName, clazzes);
		    	 method.invoke(target, new Object[0]);
	    	 }
	    	 else {
	    		Class[] clazzes = {Object.class};
		    	Method method = clazz.getMethod(methodName, clazzes);
		    	method.invoke(target,new Object[]{param1});
	    	}
		 }
		 catch(Exception e) {
			 AdmsLog.e("target-->"+target+" method-->"+methodName+" param1-->"+param1+" error-->" + e.getMessage());
			 e.printStackTrace();
		 }
	}

    class MessageObject {
    	String methodName = null;
    	Object param1 = null;
    	Object target = null;

        public MessageObject(String methodName, Object param1, Object target) {
                this.methodName = methodName;
                this.param1 = param1;
                this.target = target;
        }
	}
}
