// Stand-in for the location SDK's result listener (outside SDK replaced by android.location; see LocationClient).
package com.baidu.location;

public interface ReceiveListener {
	public void onReceive(String result);
}
