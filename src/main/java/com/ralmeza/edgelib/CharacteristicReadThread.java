package com.ralmeza.edgelib;

class CharacteristicReadThread extends Thread {

	final EdgeDevice device;
	
	CharacteristicReadThread(EdgeDevice device) {
		this.device = device;
	}
	
	public void run() {
		// The caller sets the flag before starting this thread; a disconnect clears it.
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
