/*
 * Holds a named group of image items along with a public count.
 */
package com.syrerel.gas.plugins.filemanager;

import java.util.List;

public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
