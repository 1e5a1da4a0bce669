package com.ralmeza.edgelib;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;

/**
 * Set up service connection for communication with the Service interface component of the EdgeDevice component.
 */
class EdgeServiceConnection implements ServiceConnection
{
  final EdgeDevice edgeDevice;

  EdgeServiceConnection(EdgeDevice edgeDevice)
  {
    this.edgeDevice = edgeDevice;
  }

  /**
   * Binds the service, then runs any connect request made before the binding was ready.
   */
  public void onServiceConnected(ComponentName componentName, IBinder binder)
  {
    edgeDevice.mBluetoothLeService = ((EdgeBinder) binder).getService();
    edgeDevice.serviceConnected = true;

    // Check that Bluetooth LE could be initialised
    if (!edgeDevice.mBluetoothLeService.initialize())
    {
      Log.e(edgeDevice.TAG, "Unable to initialize Bluetooth");
    }

    // If we need to, perform the device connection now since the service has loaded
    if (edgeDevice.connectQueued)
    {
      // Clear flag
      edgeDevice.connectQueued = false;

      // Schedule timer to perform connection "soon"
      Timer reconnectTimer = new Timer();
      // Connects about 100 ms later on a timer thread rather than inside this callback.
      reconnectTimer.schedule(new QueuedConnectTask(this), 100);
    }
  }

  public void onServiceDisconnected(ComponentName componentName)
  {
    // Clears the pending connect too, so a dropped service does not reconnect later.
    edgeDevice.mBluetoothLeService = null;
    edgeDevice.serviceConnected = false;
    edgeDevice.connectQueued = false;
  }
}
