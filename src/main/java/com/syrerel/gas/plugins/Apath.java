/*
 * Builds and creates the app's storage folders under one root held in filePath. getCachePath must
 * run first: it picks external storage plus AdmsApp.packageVersion when media is mounted,
 * otherwise the given syspath, then creates five subfolders and the .nomedia markers. The getters
 * only concatenate strings onto filePath. Before getCachePath runs, filePath is empty, so
 * getAttach gives "/attach/". Only getWebBinCache also creates its folder.
 */
package com.syrerel.gas.plugins;

import android.os.Environment;
import android.util.Log;

import com.syrerel.gas.AdmsApp;

import java.io.File;

public class Apath {
	
	//attach: 附件
	//cameraor: 照相机
	//demo: demo文件放这
	//download: 下载文件
	//web: 系统网站文件放这
	
	public static final String FILE_PATH_ATTACH = "attach";
	public static final String FILE_PATH_CAMERAOR = "cameraor";
	public static final String FILE_PATH_DEMO = "demo";
	public static final String FILE_PATH_DOWNLOAD = "download";
	public static final String FILE_PATH_WEB = "web";
	
	/**
	 * The root set by getCachePath; every getter reads it.
	 */
	public static String filePath = "";

	/**
	 * 返回附件目录路径
	 * 
	 * @return
	 */
	public static String getAttach() {
		return filePath + File.separator + FILE_PATH_ATTACH + File.separator;
	}

	public static String getCameraor() {
		return filePath + File.separator + FILE_PATH_CAMERAOR
				+ File.separator;
	}

	public static String getDownload() {
		return filePath + File.separator + FILE_PATH_DOWNLOAD
				+ File.separator;
	}

	public static String getWeb() {
		return filePath + File.separator + FILE_PATH_WEB + File.separator;
	}
	
	public static String getWebBin() {
		return filePath + "/" + FILE_PATH_WEB + "/res/bin/";
	}
	
	public static String getWebBinCache() {
		// Creates the cache folder on every call, so callers can write into it directly.
		String value = filePath + "/" + FILE_PATH_WEB + "/res/bin/_cache/";
		createDir(value);
		return value;
	}

	public static String getDemo() {
		return filePath + File.separator + FILE_PATH_DEMO
				+ File.separator;
	}

	/**
	 * 创建目录
	 * 
	 * @param path
	 */
	public static void createDir(String path) {
		File file = new File(path);
		// mkdirs also creates missing parents; its boolean result is ignored.
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 取得客户端存放各文件路径
	 * @param syspath
	 */
	public static void getCachePath(String syspath) {
		
		String pix = File.separator;
		
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {

				filePath = Environment.getExternalStorageDirectory().getPath()
						+ "/" + AdmsApp.packageVersion;
				
			} else {// 没有SD卡的情况下,系统也给应用程序分配了一些自身的内存空间
				// With no mounted external storage, syspath is used exactly as passed.
				filePath = syspath;
			}

			createDir(filePath + pix + FILE_PATH_CAMERAOR);
			createDir(filePath + pix + FILE_PATH_ATTACH);
			createDir(filePath + pix + FILE_PATH_DOWNLOAD);
			createDir(filePath + pix + FILE_PATH_WEB);
			createDir(filePath + pix + FILE_PATH_DEMO);
			
			//创建无缓存-nomedia文件
			NoCacheNomedia();
			
		} catch (Exception e) {
			Log.d("adms", e.toString());
		}
	}
	
	public static String getAlertPage(){
		return getWebBin()+"alertpage.html";
	}
	
	/**
	 * 创建隐藏文件
	 * @param path
	 */
	private void CreateNoCacheNomedia(String path){
		try {
			// Adds a separator when it is missing, so "root/web/res/icon" gives
			// "root/web/res/icon/.nomedia", which makes the Android media scanner skip that
			// folder. Failures, such as a folder that doesn't exist, are swallowed.
			String p = path.endsWith("/")?path:path+File.separator;
			File f = new File(p+".nomedia");
			if(!f.exists()) f.createNewFile();
		
		} catch (Exception e) {
		}
	}
	
	/**
	 * 创建首页所有图片目录的无缓存-nomedia文件
	 */
	public static void NoCacheNomedia(){
		// An instance is needed only because CreateNoCacheNomedia isn't static.
		Apath obj = new Apath();
		obj.CreateNoCacheNomedia(filePath);
		obj.CreateNoCacheNomedia(getWeb()+"res/icon");
		obj.CreateNoCacheNomedia(getWeb()+"res/icon_l");
		obj.CreateNoCacheNomedia(getWeb()+"res/img");
		obj.CreateNoCacheNomedia(getWeb()+"res/img_pro");
	}
	
	/**
	 * 清除已下载的文件
	 */
	public static void DeleteAdmsAbc(){
		try {
			// getWeb already ends with a separator, so the path contains "web//res"; java.io.File
			// collapses the double slash.
			File f = new File(getWeb()+"/res/adms.abc");
			if(f.exists()) f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
