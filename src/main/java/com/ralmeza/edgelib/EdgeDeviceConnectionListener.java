package com.ralmeza.edgelib;

/**
 * @Interface EdgeDeviceConnectionListener
 * 
 * Interface class that needs to be implemented by classes that 
 * need to listen to connectionevents of the EdgeDevice
 * 
 */
public interface EdgeDeviceConnectionListener {

	/***********
	 * Connection events identifer
	 */

	static int EDGE_CONNECTION_SUCCESS_EVENT = 0;
	/**
	 * Also sent when the edge service is not found after three attempts, with eventInfo 0.
	 */
	static int EDGE_CONNECTION_FAIL_EVENT = 1;
	static int EDGE_DISCONNECT_EVENT = 2;

	/**
	 * eventInfo is 0 for failures; for success it repeats the event code.
	 */
	public void onEdgeDeviceConnectionEvent(int connectionEventCode,
	                int eventInfo);
}
