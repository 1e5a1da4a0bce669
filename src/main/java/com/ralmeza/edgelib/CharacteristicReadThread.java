package com.ralmeza.edgelib;

class CharacteristicReadThread extends Thread {

	final EdgeDevice device;
	
	CharacteristicReadThread(EdgeDevice device) {
		this.device = device;
	}
	
	public void run() {
		// Setting the flag here, not in the caller, means two quick starts can both launch a
		// thread.
		device.edgeReadCharacteristics = true;
		
		while (device.edgeReadCharacteristics && device.mBluetoothLeService != null) {
			try {
				device.readEdgeGattCharacteristics();
				// A new round starts every ten seconds; exceptions are logged and the loop
				// continues.
				sleep(10 * 1000);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

}
