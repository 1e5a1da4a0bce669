package com.ralmeza.edgelib;

import java.util.TimerTask;

/**
 * Timer task to reconnect to the Edge device.
 */
class ReconnectTask2 extends TimerTask
{
  final EdgeServiceConnection owner;

  ReconnectTask2(EdgeServiceConnection owner)
  {
    this.owner = owner;
  }

  /**
   * Connects to whatever address is stored when the timer fires.
   */
  public void run()
  {
    owner.edgeDevice.connect(owner.edgeDevice.mDeviceAddress);
  }
}
