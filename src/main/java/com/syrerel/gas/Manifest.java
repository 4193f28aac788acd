/*
 * Holds the Bluetooth print service permission name as a constant.
 */
package com.syrerel.gas;

public final class Manifest {

	public static final class permission {
		public static final String BtPrintService="com.syrerel.service.bluetooth.BtPrintService";
	}

}
