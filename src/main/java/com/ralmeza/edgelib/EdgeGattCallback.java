/*
 * Relays GATT client callbacks into the EdgeBLEService. A connect sets its connectionState,
 * broadcasts ACTION_GATT_CONNECTED and starts service discovery. A successful discovery is then
 * broadcast as ACTION_GATT_SERVICES_DISCOVERED. A disconnect sets the state, broadcasts
 * ACTION_GATT_DISCONNECTED and then closes the service. Successful reads and change notifications
 * are both broadcast as ACTION_DATA_AVAILABLE with the characteristic attached.
 */
package com.ralmeza.edgelib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

class EdgeGattCallback extends BluetoothGattCallback {
    final EdgeBLEService service;

    EdgeGattCallback(EdgeBLEService service)
    {
        this.service = service;
    }
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
		service.log("onCharacteristicChanged " + characteristic.getUuid());
		// This uses the same action as a successful read, so a receiver cannot tell a pushed value
		// from a polled one by the action.
		service.broadcastUpdate(EdgeBLEService.ACTION_DATA_AVAILABLE, characteristic);
    }
    
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
		// Failed reads are dropped without any broadcast, which leaves
		// the next queued read unissued.
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
		  service.log("BLE: onCharacteristicRead " + characteristic.getUuid());
		  service.broadcastUpdate(EdgeBLEService.ACTION_DATA_AVAILABLE, characteristic);
		}
    }
    
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
		// Intermediate states are ignored.
		if (newState == BluetoothProfile.STATE_CONNECTED)
		{
		  this.service.connectionState = EdgeBLEService.STATE_CONNECTED;
		  this.service.broadcast(EdgeBLEService.ACTION_GATT_CONNECTED);
		  this.service.log("Connected to GATT server.");
		  // The discoverServices call sits inside the log argument, and Java evaluates it whether
		  // or not the message is printed.
		  this.service.log("Attempting to start service discovery:" + this.service.bluetoothGatt.discoverServices());
		}
    	else if (newState == BluetoothProfile.STATE_DISCONNECTED)
		{
		  this.service.connectionState = EdgeBLEService.STATE_DISCONNECTED;
		  this.service.log("Disconnected from GATT server.");
		  this.service.broadcast(EdgeBLEService.ACTION_GATT_DISCONNECTED);
		  // The close happens only after the disconnect broadcast has been sent.
		  service.close();
		}
    }
    
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
		  this.service.log("onServicesDiscovered ");
		  this.service.broadcast(EdgeBLEService.ACTION_GATT_SERVICES_DISCOVERED);
		}
    	else
    	{
		  // A failed discovery broadcasts nothing, so code waiting for
		  // ACTION_GATT_SERVICES_DISCOVERED gets no signal.
		  service.log("onServicesDiscovered received: " + status);
    	}
    }
}
