/*
 * Re-runs the edge service lookup with attempt plus one; at count two, connectEdgeService gives up
 * instead.
 */
package com.ralmeza.edgelib;

import java.util.TimerTask;

class ReconnectTask extends TimerTask {
	final EdgeDevice device;
	final int attempt;
	
	ReconnectTask(EdgeDevice device, int attempt) {
		this.device = device;
		this.attempt = attempt;
	}
	
	public void run() {
		device.connectEdgeService(attempt + 1);
	}
	
		
}
