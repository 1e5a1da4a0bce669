package com.ralmeza.edgelib;

import java.util.TimerTask;

/**
 * Timer task that makes the connect request queued while the service was binding.
 */
class QueuedConnectTask extends TimerTask
{
  final EdgeServiceConnection owner;

  QueuedConnectTask(EdgeServiceConnection owner)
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
