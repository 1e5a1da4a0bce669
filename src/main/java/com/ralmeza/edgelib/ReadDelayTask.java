/*
 * Runs two seconds after a blocked read round, counts one more delay, then retries the round.
 */
package com.ralmeza.edgelib;

import java.util.TimerTask;

class ReadDelayTask extends TimerTask {

	final EdgeDevice device;
	
	ReadDelayTask(EdgeDevice device) {
		this.device = device;
	}
	
	@Override
	public void run() {
		device.log("BLE: Edge read delay");
		device.delayCounter++;
		device.readEdgeGattCharacteristics();
	}

}
