/*
 * Public-field holder for a reply's flag, message, ok status, index and photoinfo list.
 */
package com.syrerel.gas.plugins;

public class Json {

	public String flag;
	
	public photoinfo[] photolist;
	
	public String msg;
	
	public boolean ok;
	
	public int index;
}
