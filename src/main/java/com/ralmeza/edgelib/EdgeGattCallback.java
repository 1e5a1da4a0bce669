package com.ralmeza.edgelib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

class EdgeGattCallback extends BluetoothGattCallback {
    final EdgeBLEService service;

    EdgeGattCallback(EdgeBLEService paramEdgeBLEService)
    {
        service = paramEdgeBLEService; 
    }
    public void onCharacteristicChanged(BluetoothGatt paramBluetoothGatt, BluetoothGattCharacteristic paramBluetoothGattCharacteristic)
    {
		// Notifications are broadcast under the same action as read results, so receivers cannot
		// tell them apart.
		service.log("onCharacteristicChanged " + paramBluetoothGattCharacteristic.getUuid());
		service.broadcastUpdate("com.ralmeza.edge.ACTION_DATA_AVAILABLE", paramBluetoothGattCharacteristic);
    }
    
    public void onCharacteristicRead(BluetoothGatt paramBluetoothGatt, BluetoothGattCharacteristic paramBluetoothGattCharacteristic, int paramInt)
    {
		// Status 0 is GATT_SUCCESS; failed reads are dropped without any broadcast, which leaves
		// the next queued read unissued.
		if (paramInt == 0)
		{
		  service.log("BLE: onCharacteristicRead " + paramBluetoothGattCharacteristic.getUuid());
		  service.broadcastUpdate("com.ralmeza.edge.ACTION_DATA_AVAILABLE", paramBluetoothGattCharacteristic);
		}
    }
    
    public void onConnectionStateChange(BluetoothGatt paramBluetoothGatt, int paramInt1, int paramInt2)
    {
		// New state 2 is STATE_CONNECTED and 0 is STATE_DISCONNECTED; intermediate states are
		// ignored.
		if (paramInt2 == 2)
		{
		  this.service.connectionState = 2;
		  this.service.broadcast("com.ralmeza.edge.ACTION_GATT_CONNECTED");
		  this.service.log("Connected to GATT server.");
		  // Service discovery is started only after the connected broadcast has been sent.
		  this.service.log("Attempting to start service discovery:" + this.service.bluetoothGatt.discoverServices());
		}
    	else if (paramInt2 == 0)
		{
		  this.service.connectionState = 0;
		  this.service.log("Disconnected from GATT server.");
		  this.service.broadcast("com.ralmeza.edge.ACTION_GATT_DISCONNECTED");
		  // Closing the GATT on disconnect means a later connect must open a new link.
		  service.close();
		}
    }
    
    public void onServicesDiscovered(BluetoothGatt paramBluetoothGatt, int paramInt)
    {
		// Only a successful discovery is broadcast; on failure the device's retry timer decides
		// what follows.
		if (paramInt == 0)
		{
		  this.service.log("onServicesDiscovered ");
		  this.service.broadcast("com.ralmeza.edge.ACTION_GATT_SERVICES_DISCOVERED");
		}
    	else
    	{
		  service.log("onServicesDiscovered received: " + paramInt);
    	}
    }
}
