/*
 * Plain holder that pairs an integer id with a url string.
 */
package com.syrerel.gas.plugins;

class photoinfo {
	public int id ;
	public String url ;
}
