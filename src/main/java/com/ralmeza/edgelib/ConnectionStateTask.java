package com.ralmeza.edgelib;

/**
 * Task to wait a delay then set a new connection state.
 */
class ConnectionStateTask implements Runnable
{
  final VirtualEdgeDevice device;
  int action;

  static final int ACTION_CONNECT = 0;
  static final int ACTION_CONNECT_FAIL = 1;
  static final int ACTION_DISCONNECT = 2;
  static final int DELAY_MS = 2000;

  /**
   * The action must be one of the ACTION constants; any other value only sleeps.
   */
  public ConnectionStateTask(VirtualEdgeDevice device, int action)
  {
    this.device = device;
    this.action = action;
  }

  public void run()
  {
    try
    {
      // Waits two seconds to imitate connection latency before changing state.
      Thread.sleep(DELAY_MS);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    switch (action)
    {
      case ACTION_CONNECT:
        // Now actually "connected", so send connection event
        device.connected = true;
        // Connected is set before the event goes out, so listeners see isConnected() return true.
        device.sendConnectionEvent(EdgeDeviceConnectionListener.EDGE_CONNECTION_SUCCESS_EVENT, 0);

        // Start updating sensor data as "received" from the virtual device
        device.startSimulation();
        break;

      case ACTION_CONNECT_FAIL:
        device.connected = false;
        device.sendConnectionEvent(EdgeDeviceConnectionListener.EDGE_CONNECTION_FAIL_EVENT, 0);

        // Stop simulated data
        device.stopSimulation();
        break;

      case ACTION_DISCONNECT:
        device.connected = false;
        device.sendConnectionEvent(EdgeDeviceConnectionListener.EDGE_DISCONNECT_EVENT, 0);

        // Stop simulated data
        device.stopSimulation();
        break;
    }
  }
}
