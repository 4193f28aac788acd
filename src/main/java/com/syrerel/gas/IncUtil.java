package com.syrerel.gas;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.widget.Toast;

import com.syrerel.gas.plugins.Apath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Static helpers for strings, paths, dates, JSON and files. Most swallow exceptions and return a
 * default.
 */
public class IncUtil 
{
	public static String NULL(Object obj){
		return NULL(obj,"");
	}
	
	public static String NULL(Object obj,String defaultValue)
	{
		return obj != null ? obj.toString() : defaultValue;
	}
	public static String format(String mask) 
	{
		SimpleDateFormat sdf=new SimpleDateFormat(mask);
		return sdf.format(new Date());
	}
	
	public static void copyFile(String oldPath,String targetPath)
	{
		try{
			int byteread=0;
			InputStream in=new FileInputStream(oldPath);
			FileOutputStream os=new FileOutputStream(targetPath);
			byte[] buffer=new byte[1024];
			while((byteread=in.read(buffer))!=-1){
				os.write(buffer,0,byteread);
			}
			os.flush();
			os.close();
			in.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static String getExt(String pathOrfile) 
	{
		int i=pathOrfile.lastIndexOf(".");
		// Only the part after the last dot: "a.tar.gz" gives "gz", and no dot gives "".
		return i>-1?pathOrfile.substring(i+1):"";
	}
	
	public static String getFileName(String filename) 
	{
		String file=filename;
		int index=filename.indexOf("?");
		if(index>0){
			file=file.substring(0,index);
		}
		index=file.lastIndexOf("/");
		if(index>0){
			file=file.substring(index+1,file.length());
		}
		if(file.indexOf(".")==-1){
			file="";
		}
		return file;
	}
	
	public static String getDir(String path) 
	{
		String dir=path;
		if(dir.indexOf("file:///")>-1){
			while(dir.startsWith("/")) dir=dir.substring(1);
			if(dir.startsWith("file:///")){
				dir=dir.substring(7);
			}
		}
		int index=dir.indexOf("?");
		if(index>-1) dir=dir.substring(0,index);
		if(!dir.endsWith("/")){
			index=dir.lastIndexOf("/");
			if(index>0 && dir.substring(index).indexOf(".")>0) dir=dir.substring(0,index);
		}
		if(!dir.endsWith("/")){
			dir+="/";
		}
		return dir;
	}
	
	/**
	 * Replaces the first of each token in this order, so "MM" (month) is used before "mm"
	 * (minute). Each time field is padded to two digits. "SS" becomes "0" plus 0 to 99, which is
	 * two or three characters.
	 */
	public static String unique(String strmask) 
	{
		String _mask=strmask;
		try{
			Date d=new Date();
			String year=(d.getYear()+1900)+"";
			String month="0"+(d.getMonth()+1);
			String date="0"+d.getDate();
			String hh="0"+d.getHours();
			String mm="0"+d.getMinutes();
			String ss="0"+d.getSeconds();
			String random="0"+(int)(Math.random()*100);
			_mask=_mask.replaceFirst("yyyy",year);
			_mask=_mask.replaceFirst("MM",substr(month,-1,2));
			_mask=_mask.replaceFirst("dd",substr(date,-1,2));
			_mask=_mask.replaceFirst("hh",substr(hh,-1,2));
			_mask=_mask.replaceFirst("mm",substr(mm,-1,2));
			_mask=_mask.replaceFirst("ss",substr(ss,-1,2));
			_mask=_mask.replaceFirst("SS",random);
		}catch(Exception e){
			e.printStackTrace();
		}
		return _mask;
	}
	
	public static String getUnique() {
		return UUID.randomUUID().toString().replace("-","");
	}
	
	public static String substr(String str,int start,int end) 
	{
		// A negative start counts from the end: start -1 and end 2 give the last two characters,
		// so "012" gives "12".
		return start>=0?str.substring(start,end):str.substring(str.length()+start+1-end,str.length());
	}

	public static void JPut(JSONObject mJ, String key, Object value) {
		try{
			mJ.put(key,value);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the passed default when the key is missing or cannot be read as a string.
	 */
	public static String JGet(JSONObject mJ, String key, String value) {
		try{
			value=mJ.getString(key);
			value=NULL(value,"");
		}catch(Exception e){
		}
		return value;
	}
	
	public static boolean isJson(String json) {
		boolean tag=false;
		try{
			new JSONObject(json);
			tag=true;
		}catch(Exception e){
		}
		return tag;
	}

	public static Bitmap getBitmap(String imageName) 
	{
		Bitmap bitmap=null;
		try{
			String path=Apath.getWeb()+"/res/img/"+imageName;
			bitmap=BitmapFactory.decodeFile(path);
		}catch(Exception e){
			e.printStackTrace();
		}
		return bitmap;
	}
	
	public static Message Message(int messageType, Object message) {
		Message msg=new Message();
		msg.what=messageType;
		msg.obj=message;
		return msg;
	}
	
	public static void openAttrDoc(Context context,String file) 
	{
		try{
			Intent intent=new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.setAction(android.content.Intent.ACTION_VIEW);
	        String type=Mime.getMime(file);
	        intent.setDataAndType(Uri.fromFile(new File(file)), type);
            context.startActivity(intent);
        }catch(ActivityNotFoundException e){
            Toast.makeText(context,"附件不能打开，请下载相关软件！",500).show();
        }catch(Exception e){
        	e.printStackTrace();
        }
	}
	public static String formatSize(int size)
	{
		BigDecimal mData=null;
		String s="";
		// Below 1 MiB the result is in KB, otherwise in MB, with two decimals rounded half up.
		// 1536 gives "1.50KB" and 1048576 gives "1.00MB".
		if(size<1024*1024){
			float l=size / (float)1024;
			mData=new BigDecimal(l).setScale(2,BigDecimal.ROUND_HALF_UP);
			s=mData+"KB";
		}else{
			float l=size / (float) (1024 * 1024);
			mData=new BigDecimal(l).setScale(2,BigDecimal.ROUND_HALF_UP);
			s=mData+"MB";
		}
		return s;
	}
	public static void createImageThumbnail(String filePath,String iconPath)
	{
		try{
			BitmapFactory.Options opts=new BitmapFactory.Options();
			// The first decode only fills outWidth and outHeight and returns null, which is why
			// the real decode sits in the null branch.
			opts.inJustDecodeBounds=true;
			Bitmap bitmap=BitmapFactory.decodeFile(filePath,opts);
			if(bitmap==null){
				int realHeight=opts.outHeight;
				int realWidth=opts.outWidth;
				int max=realHeight>realWidth?realHeight:realWidth;
				// Longer side divided by 96, at least 1: 1920x1080 gives 20.
				int size=max /96;
				opts.inSampleSize=(size <=0) ? 1 : size;
				opts.inJustDecodeBounds=false;
				bitmap=BitmapFactory.decodeFile(filePath,opts);
				// The icon file is created even when the second decode fails, which leaves it
				// empty.
				FileOutputStream fos=new FileOutputStream(iconPath);
				if(bitmap !=null){
					bitmap.compress(Bitmap.CompressFormat.PNG,100,fos);
					fos.flush();
					bitmap.recycle();
				}
				fos.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void delFile(String _path) 
	{
		try{
			if(!_path.equals("")){
				File f=new File(_path);
				// Only existing regular files are removed, and an empty path is ignored.
				if(f.exists() && f.isFile()) f.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static String getTimeByMask(String mask) 
	{
		SimpleDateFormat sdf=new SimpleDateFormat(mask);
		return sdf.format(new Date());
	}
	public static String getRandom(int length)
	{
		// Left-pads with zeros: length 4 and value 37 give "0037".
		String tmpRandom=String.valueOf((int)(Math.random()*Math.pow(10,length)));
		while(tmpRandom.length()<length) tmpRandom="0"+tmpRandom;
		return tmpRandom;
	}
}
