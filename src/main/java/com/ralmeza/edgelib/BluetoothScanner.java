/*
 * Scans for Bluetooth LE devices through the system adapter and reports them through one static
 * listener shared by every scanner. create returns either this class or the virtual subclass,
 * which also runs this constructor and so also fetches the adapter. startScan and stopScan both go
 * through setScanning, which clears the found list and registers the ScanCallback with the
 * adapter.
 */
package com.ralmeza.edgelib;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;

public class BluetoothScanner
{
  ArrayList foundDevices;
  /**
   * ScanCallback reports only devices whose advertised name contains this substring.
   */
  String nameFilter = "EDGE";
  protected boolean scanning;
  private BluetoothAdapter bluetoothAdapter;
  private BluetoothAdapter.LeScanCallback leScanCallback;
  protected BluetoothScanner(Application application)
  {
    foundDevices = new ArrayList();
    leScanCallback = new ScanCallback(this);

    // Initializes Bluetooth adapter for scanning.
    BluetoothManager bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();
  }

  /**
   * Static, so one listener serves this scanner, ScanCallback and VirtualScanTask alike; set it
   * before starting a scan or found devices go unreported.
   */
  static ScanListener scanListener = null;

  public static void setScanListener(ScanListener listener) { scanListener = listener; }
  public static BluetoothScanner create(Application application, boolean virtual)
  {
    if (virtual) return new VirtualBluetoothScanner(application);
    else return new BluetoothScanner(application);
  }

  private void setScanning(boolean doScan)
  {
    if (doScan)
    {
      scanning = true;

      // Emptying the list lets devices seen in an earlier scan be reported again in this one.
      foundDevices.clear();

      bluetoothAdapter.startLeScan(leScanCallback);
    }
    else
    {
      // The flag makes stopScan a no-op when no scan is running, so stopLeScan is only called
      // after a start.
      if (scanning)
      {
        scanning = false;
        bluetoothAdapter.stopLeScan(leScanCallback);
      }
    }
  }

  public void startScan() { setScanning(true); }
  public void stopScan() { setScanning(false); }
}
