/*
 * Shows native date and/or time picker dialogs for a web page and returns the chosen value as
 * JavaScript. The constructor turns the page's mask into a SimpleDateFormat pattern and a mode.
 * run hides the soft keyboard and then shows the date dialog, the time dialog, or the date dialog
 * followed by the time dialog. Both dialogs write into the shared mCalendar, so mode 2 combines a
 * chosen date and time. callback formats it with mMask and sends window.<callback>('<value>') to
 * the hosting Explorer or WebPageActivity. run creates dialogs, so it must execute on the UI
 * thread.
 */
package com.syrerel.gas.plugins;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.syrerel.gas.Explorer;
import com.syrerel.gas.lib.SacBrowser;
import com.syrerel.gas.webkit.WebPageActivity;
import com.syrerel.gas.webkit.Webs;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Picker implements Runnable{

	private Context ctx = null;
	
	private String mMask = "yyyy-MM-dd";
	
	private String callback = "";
	
	//0.时间 1.日期 2.日期+时间
	private int mType = 1;
	
	/**
	 * Starts at the current moment, so fields not chosen by a dialog keep their current values.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	
	public Picker(Context context,String mask,String callback)
	{
		ctx = context;
		this.callback = callback;
		// The mask must be non-null; surrounding spaces are ignored.
		initMask(mask.trim());
	}
	
	@Override
	public void run() {
		
		try{
			//----------关闭软键盘
			InputMethodManager im = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the focused view's window token to hide the keyboard; failures only print a
			// stack trace so the picker still opens.
			View mView = null; 
			if (ctx instanceof Explorer)
				mView = ((Explorer)ctx).getCurrentFocus();
			if (ctx instanceof WebPageActivity)
				mView = ((WebPageActivity)ctx).getCurrentFocus();
			if( mView != null )
				im.hideSoftInputFromWindow(mView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		if( mType == 0 )
			showTime();
		
		if( mType == 1 )
			new DatePickerDialog(ctx,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							mCalendar.set(year, monthOfYear, dayOfMonth);
							
							callback();
						}
					}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH))
			 .show();
		
		// In mode 2 the date listener opens the time dialog instead of returning, so the callback
		// fires only after both choices.
		if( mType == 2 )
			new DatePickerDialog(ctx,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							mCalendar.set(year, monthOfYear, dayOfMonth);
							
							showTime();
						}
					}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH))
			 .show();
	}
	
	TimePickerDialog tpd = null;
	
	private void showTime(){
		// One dialog is reused until a time is set, and the isShowing check stops a second tap
		// from stacking another copy.
		if( tpd == null ){
			tpd = new TimePickerDialog(ctx,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							mCalendar.set(Calendar.MINUTE, minute);
							callback();
							
							tpd.dismiss();
							
							tpd = null;
						}
					}, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true)
					;
		}
		if( !tpd.isShowing() )
			tpd.show();
	}
	
	private String getFormatTime()
	{
	    String fmTime = "";
		try{
	        fmTime = "" + new SimpleDateFormat(mMask).format(mCalendar.getTime());  
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    	// An unformattable pattern sends this message to the page in place of a value.
	    	fmTime = "格式不可识别[" + mMask + "]";
	    }
	    return fmTime;
	}
	
	private void callback()
	{
		// The value is wrapped in single quotes, e.g. window.cb('2024-05-01').
		String jsBack = "window." + callback + "('" + getFormatTime() + "')"; 
		
		if(ctx instanceof Explorer)
		{
			((Explorer)ctx).sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsBack);
		}else if(ctx instanceof WebPageActivity)
		{
			((WebPageActivity)ctx).sendMessage(Webs.JSCRIPT_CALL, jsBack);
		}
	}
	
	private void initMask(String mask)
	{
		// Only these masks are accepted; anything else, including lowercase input, falls back to
		// full date-time mode.
		if( mask.equals("HH") || mask.equals("HH:MI") || mask.equals("HH:MI:SS") || mask.equals("YYYY") || mask.equals("YYYY-MM") 
				|| mask.equals("YYYY-MM-DD") || mask.equals("YYYY-MM-DD HH") || mask.equals("YYYY-MM-DD HH:MI") || mask.equals("YYYY-MM-DD HH:MI:SS") 
				|| mask.equals("YYYYMM") || mask.equals("YYYYMMDD") || mask.equals("YYYYMMDD HH") || mask.equals("YYYYMMDD HH:MI") || mask.equals("YYYYMMDD HH:MI:SS") 
				|| mask.equals("YYYY.MM") || mask.equals("YYYY.MM.DD") || mask.equals("YYYY.MM.DD HH") || mask.equals("YYYY.MM.DD HH:MI") || mask.equals("YYYY.MM.DD HH:MI:SS") 
				|| mask.equals("YYYY/MM") || mask.equals("YYYY/MM/DD") || mask.equals("YYYY/MM/DD HH") || mask.equals("YYYY/MM/DD HH:MI") || mask.equals("YYYY/MM/DD HH:MI:SS") ){
			mMask = mask;
			// Converts to SimpleDateFormat letters; for example "YYYY-MM-DD HH:MI" becomes
			// "yyyy-MM-dd HH:mm". MM is already the month letter, so it is left alone.
			mMask = mMask.replaceFirst("YYYY", "yyyy");
			mMask = mMask.replaceFirst("DD", "dd");
			mMask = mMask.replaceFirst("SS", "ss");
			mMask = mMask.replaceFirst("MI", "mm");
			
			// Later checks override earlier ones. "HH:MI" gives mode 0, "YYYY-MM-DD" gives 1, and
			// "YYYY-MM-DD HH" gives 2. "YYYY-MM" matches neither and keeps the default 1, so it
			// still shows the date dialog.
			if( mMask.indexOf("HH") > -1 )
				mType = 0;
			
			if( mMask.indexOf("dd") > -1 )
				mType = 1;
			
			if( mMask.indexOf("dd") > -1 && mMask.indexOf("HH") > -1 )
				mType = 2;
			
		}else{
			mMask = "yyyy-MM-dd HH:mm:ss";
			mType = 2;
		}
	}
}
