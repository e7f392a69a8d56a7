/*
 * Stand-in for com.nokia.mid.ui.DeviceControl of the Nokia UI API: the phone's lights are a
 * device, so this plain stand-in does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
