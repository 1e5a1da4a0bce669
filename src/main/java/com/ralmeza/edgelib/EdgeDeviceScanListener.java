package com.ralmeza.edgelib;

/**
 * @Interface EdgeDeviceScanListener
 * 
 * The interface allows discovery of all available edge devices in the range
 * 
 * 
 */
public interface EdgeDeviceScanListener {
	
	/**************
	 * The event identifiers for client
	 */
	static int EDGE_DEVICE_SCAN_EVENT = 0;
	/**
	 * Scan events are relayed through a static listener list, so each listener receives events for
	 * every scan.
	 */
	static int EDGE_SCAN_COMPLETE_EVENT = 1;
	static int EDGE_SCAN_FAILURE_EVENT = 2;
	
	public void onEdgeDeviceScanEvent(int eventCode,
	                String[] args);
}
