// Stand-in for the location SDK's service mode (outside SDK replaced by android.location; see LocationClient).
package com.baidu.location;

public enum LocServiceMode {
	Background, Foreground
}
