/*
 * Reports EDGE_CONNECTION_FAIL_EVENT, with info 0, to the device's connection listeners once the
 * edge service lookup gives up.
 */
package com.ralmeza.edgelib;

import java.util.TimerTask;

class DisconnectTask extends TimerTask {

	final EdgeDevice device;
	
	DisconnectTask(EdgeDevice device) {
		this.device = device;
	}
	
	@Override
	public void run() {
		device.sendConnectionEvent(
				EdgeDeviceConnectionListener.EDGE_CONNECTION_FAIL_EVENT,
				0);
	}

}
