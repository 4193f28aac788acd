/*
 * Unzips an asset into a target directory on a background thread, then reports success or failure
 * to a Handler as a message carrying a status text. It also empties two temp directories.
 */
package com.syrerel.gas;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syrerel.gas.plugins.Apath;
import com.syrerel.gas.plugins.Zip;

import java.io.File;
import java.io.InputStream;

public class SacInit {
	
	/**
	 * The ok or error code becomes the message's what field, so the handler's thread can tell the
	 * outcomes apart.
	 */
	public static void initAssets(final Context _context,final Handler _handler,final int ok,final int error,final String from,final String to){
		new Thread(){
			public void run(){
				try{
					InputStream _in=_context.getAssets().open(from);
					if(_in != null){
						Zip.unZip(_in, to);
					}
					sendMessage(_handler, ok, "完成");
				}catch(Exception e){
					Log.d("initAssets", e.toString());
					sendMessage(_handler, error, "错误：\n" + e.getMessage());
				}
			}
		}.start();
	}
	public static void unZip(final Handler _handler,final int ok_code,final int error_code,final String from,final String to){
		
	}
	
	public static void cleanTemp() {
		//删除临时目录中的文件
		try{
			// Both deletions share one try, so an exception in the first skips the second.
			delDir(new File(Apath.getAttach()));
			delDir(new File(Apath.getDownload()));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private static void delDir(File f){
		if(f.isDirectory()){
			File[] files=f.listFiles();
			for(int i=0;i<files.length;i++){
				File chilf=files[i];
				if(chilf.isDirectory()){
					delDir(chilf);
				}else{
					// Only files are deleted; directories, emptied or not, remain.
					chilf.delete();
				}
			}
		}
	}
	/**
	 * The text travels in the message's obj field.
	 */
	private static void sendMessage(Handler _handler,int code,String info){
		Message _m=new Message();
		_m.what=code;
		_m.obj=info;
		_handler.sendMessage(_m);
	}

}
