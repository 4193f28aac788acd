// Stand-in for the location SDK's change listener (outside SDK replaced by android.location; see LocationClient).
package com.baidu.location;

public interface LocationChangedListener {
	public void onLocationChanged();
}
