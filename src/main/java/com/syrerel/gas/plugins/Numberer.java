/*
 * Sends SMS messages or places phone calls on behalf of a web page and reports the result back as
 * JavaScript. Sms splits the body with SmsManager and sends every part on a background thread,
 * each with the same sent PendingIntent. It registers a receiver for that broadcast. The receiver
 * turns the result code into a code/message pair and calls callback, which unregisters the
 * receiver and builds window.<callback>({code,message}). That script is forwarded to an Explorer
 * or WebPageActivity context. Tel starts a call when the SIM is ready and reports only the no-SIM
 * case.
 */
package com.syrerel.gas.plugins;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.syrerel.gas.Explorer;
import com.syrerel.gas.lib.SacBrowser;
import com.syrerel.gas.webkit.WebPageActivity;
import com.syrerel.gas.webkit.Webs;

import java.util.List;

import org.json.JSONObject;

public class Numberer {
	
	private final String SMS_ACTION = "SENT_SMS_ACTION";
	
	private Context context = null;
	
	/**
	 * Shared with the send thread and the receiver; a later Sms or Tel call replaces them.
	 */
	private String mCallBack = "";
	private String mNumber = "";
	private String mBodyText = "";
	
	public Numberer(Context ctx)
	{
		context = ctx;
	}
	
	public static Numberer instance(Context context)
	{
		return new Numberer(context);
	}
	
	/**
	 * 发送短信
	 * @param number
	 * @param bodyText
	 * @param callback
	 */
	public void Sms(String number,String bodyText,String callback)
	{
		mCallBack = callback;
		mNumber = number;
		mBodyText = bodyText;
		
		new Thread(){
			@Override
			public void run()
			{
				SmsManager smsManager = SmsManager.getDefault();
				List<String> divideContents = smsManager.divideMessage(mBodyText);  
				// All parts share this PendingIntent. Since callback unregisters the receiver,
				// only the first result after registration reaches the page.
				PendingIntent mPI = PendingIntent.getBroadcast(context, 0, new Intent(SMS_ACTION), 0);
				sendReceiver = getReceiver();
				context.registerReceiver(sendReceiver, new IntentFilter(SMS_ACTION));
				
				for (String text : divideContents) {
		          smsManager.sendTextMessage(mNumber, null, text, mPI, null);
		        }
			}
		}.start();
	}
	
	/**
	 * 拨打电话
	 * @param number
	 * @param callback
	 */
	public void Tel(String number,String callback)
	{
		mCallBack = callback;
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
       
        // A successful dial gets no callback; only a missing or unready SIM reports -1.
        if ( tm.getSimState() == TelephonyManager.SIM_STATE_READY ){
            //sim卡可用
        	Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)); 
			context.startActivity(intent);
        }else{
        	callback("-1","sim卡不存在或者无效");
        }
	}
	
	private BroadcastReceiver sendReceiver = null;
	
	private BroadcastReceiver getReceiver()
	{
		return new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// Known SmsManager errors map to fixed codes 1 to 4; any other non-OK result
				// echoes the raw result code.
				switch(getResultCode())
				{
				case Activity.RESULT_OK:
					//发送成功
					callback("1","发送成功");
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					//发送失败
					callback("-1","发送失败[code=1]");
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					//发送失败
					callback("-1","发送失败[code=2]");
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					//发送失败
					callback("-1","发送失败[code=3]");
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					//发送失败
					callback("-1","短信服务不存在[code=4]");
					break;
				default :
					callback("-1","发送失败[code=" + getResultCode() + "]");
					break;
				}
			}
		};
	}
	
	private void callback(String code,String message)
	{
		// Unregistering first means later broadcasts for the same send are not reported and the
		// receiver is not registered twice.
		if( sendReceiver != null )
		{
			context.unregisterReceiver(sendReceiver);
			sendReceiver = null;
		}
		
		JSONObject mR = new JSONObject();
		
		try {
			mR.put("code", code);
			mR.put("message", message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// For callback "done" this builds window.done({"code":"1","message":"发送成功"}).
		String jsBack = "window." + mCallBack + "(" + mR.toString() + ")";
		
		// A context that is neither of these two activity types receives no result.
		if(context instanceof Explorer)
		{
			((Explorer)context).sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsBack);
		}else if(context instanceof WebPageActivity)
		{
			((WebPageActivity)context).sendMessage(Webs.JSCRIPT_CALL, jsBack);
		}
	}
}
