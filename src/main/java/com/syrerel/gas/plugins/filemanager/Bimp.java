package com.syrerel.gas.plugins.filemanager;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * 多图选择的结果缓存
 * 
 * drr: AdmsImageFile 选中的图片路径, WebPageActivity.initImg 读取后回调 window._xzback
 * bmp, max: 图片缓存及已载入数量, 由 WebPageActivity.cheanImage 一并清空
 */
public class Bimp {
	public static List<String> drr = new ArrayList<String>();
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();
	public static int max = 0;
}
