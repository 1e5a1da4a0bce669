/*
 * Runs on its own thread while the virtual device's simulating flag is set, emitting one round of
 * battery, per-sensor, GPS and cellular events about every five seconds. Edge4 readings come from
 * nextSensorValue, other device types from sine waveforms over the seconds elapsed since run
 * began. Position, altitude, satellites, retry count and connection time are set once here and
 * repeat unchanged in every round.
 */
package com.ralmeza.edgelib;

import java.util.Date;

/**
 * Task to simulate data from a connected and running virtual device.
 */
class SimulatedDataTask implements Runnable
{
  final VirtualEdgeDevice device;
  double latitude;
  double longitude;
  Date connectionTime;
  float altitude;
  int satellites;
  int retryCount;

  SimulatedDataTask(VirtualEdgeDevice device)
  {
    this.device = device;

    latitude = 53.3763734;
    longitude = -6.2703198;
    altitude = 10;
    satellites = 1;
    // The reported connection time is when this task was created.
    connectionTime = new Date(System.currentTimeMillis());
    retryCount = 1;
  }

  public void run()
  {
    int rssi;
    long newTimeStamp;
    long timeNow;
    long timeStart = System.currentTimeMillis();

    long loopStart;
    long numberToWait;
    float currentSeconds;

    // simulating is volatile, so stopSimulation on another thread ends the loop, but only once the
    // current round and its sleep finish.
    while (device.simulating)
    {
      loopStart = System.currentTimeMillis();

      // Determine time in seconds
      currentSeconds = (loopStart - timeStart) * 0.001f;

      int value;

      // Math.random is below 1, so the cast gives an integer from 0 to 4.
      rssi = (int) (Math.random() * 5.0);

      // Simulate battery event
      device.sendEdgeDeviceBatteryEvent(100, true);

      // The type comes from the details set by connect; Edge4 walks its 14 range rows, any other
      // type the six waveform rows.
      if (device.deviceDetails.getDeviceType().equals("Edge4"))
      {
        for (int sensorIndex = 0; sensorIndex < device.edge4Ranges.length; sensorIndex++)
        {
          value = device.nextSensorValue(sensorIndex);
          newTimeStamp = System.currentTimeMillis();

          EdgeDeviceDataPoint dp = new EdgeDeviceDataPoint(newTimeStamp, value);

          // Each reading goes out twice, once as a bare value and once wrapped with a timestamp in
          // a data point.
          device.sendEdgeDeviceSensorEvent(sensorIndex, value, true);
          device.sendEdgeDeviceSensorEvent(sensorIndex, dp, true);
        }
      }
      else
      {
        for (int sensorIndex = 0; sensorIndex < device.edge3Waveforms.length; sensorIndex++)
        {
          // Computes base plus half the amplitude times sin(2π·frequency·t); temperature {22.5, 4,
          // 0.05} swings from 20.5 to 24.5 with a 20 s period, and the int cast truncates, so
          // 24.49 becomes 24.
          double c = device.edge3Waveforms[sensorIndex][0] + device.edge3Waveforms[sensorIndex][1] / 2f * Math.sin(device.edge3Waveforms[sensorIndex][2] * currentSeconds * 6.283f);
          value = (int) c;

          newTimeStamp = System.currentTimeMillis();

          EdgeDeviceDataPoint dp = new EdgeDeviceDataPoint(newTimeStamp, value);

          device.sendEdgeDeviceSensorEvent(sensorIndex, value, true);
          device.sendEdgeDeviceSensorEvent(sensorIndex, dp, true);
        }
      }


      // Generate GPS event
      device.sendEdgeDeviceGPSEvent(latitude, longitude, altitude, satellites, true);

      // Generate cellular event
      device.sendEdgeDeviceCellularInfoEvent(rssi, retryCount, connectionTime, true);

      // Delay to simulate "real world" event frequency
      timeNow = System.currentTimeMillis();
      // Subtracting the time spent keeps rounds about 5000 ms apart; if a round took longer, the
      // next starts at once.
      numberToWait = (5000 - (timeNow - loopStart));

      if (numberToWait > 0)
      {
        try
        {
          Thread.sleep(numberToWait);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }
}
