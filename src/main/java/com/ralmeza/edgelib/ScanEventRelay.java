/*
 * Passes each scanner device report straight to EdgeDevice's static scan listeners.
 */
package com.ralmeza.edgelib;

final class ScanEventRelay implements ScanListener {

	@Override
	public void onDeviceFound(int eventType, String[] args) {
		EdgeDevice.sendScanEvent(eventType, args);
	}

}
