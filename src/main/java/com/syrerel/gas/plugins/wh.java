/*
 * Plain holder for two public integer fields, w and h.
 */
package com.syrerel.gas.plugins;

class wh {
	public int w ;
	public int h ;
}
