/*
 * Scanner that skips the LE adapter: startScan launches a VirtualScanTask reporting two fixed
 * devices, and stopScan only clears the scanning flag that task polls.
 */
package com.ralmeza.edgelib;

import android.app.Application;

public class VirtualBluetoothScanner extends BluetoothScanner
{
  protected VirtualBluetoothScanner(Application application)
  {
    super(application);
  }

  public void startScan()
  {
    System.out.println("Virtual start scan");
    scanning = true;

    VirtualScanTask scanTask = new VirtualScanTask(this);
    scanTask.start();
  }

  public void stopScan()
  {
    System.out.println("Virtual stop scan");
    scanning = false;
  }
}
