/*
 * Stands in for a real Edge device. connect picks fixed Edge3 or Edge4 details from the address,
 * then a ConnectionStateTask thread waits two seconds, marks the device connected and starts the
 * SimulatedDataTask loop; disconnect uses the same delayed task to send a disconnect event and
 * stop the loop. Edge3 readings come from sine waveforms and Edge4 readings from the mutable
 * edge4Ranges table, which nextSensorValue both reads and updates, so history requests through
 * getNDataPoints advance the same counters that the live loop uses.
 */
package com.ralmeza.edgelib;

import android.app.Application;

import java.util.ArrayList;

/**
 * Virtual Edge device that simulates connection and sensor data.
 */
public class VirtualEdgeDevice extends EdgeDevice
{
  /**
   * Only ConnectionStateTask sets this, after its delay, so isConnected stays false for about two
   * seconds after connect.
   */
  protected boolean connected;
  /**
   * Written by the connection thread and read by the simulation thread, hence volatile.
   */
  protected volatile boolean simulating;
  private ArrayList<EdgeSensorInfo> edge4SensorInfos; // Sensor type and names info for module type
  private ArrayList<EdgeSensorInfo> edge3SensorInfos; // Sensor type and names info for module type
  /**
   * Rows follow edge3SensorInfos order; the amplitude is peak to peak, since SimulatedDataTask
   * applies half of it either side of the base.
   */
  float[][] edge3Waveforms;
  /**
   * Edge4 rows: {min, max} for random values; rows 0 and 3 hold {step, current, reset}; row 1
   * holds a counter.
   */
  int[][] edge4Ranges;
  /**
   * Null until connect runs; getAvailableSensors and the model and firmware getters dereference
   * it, so they need connect first.
   */
  EdgeDeviceDetails deviceDetails;

  public VirtualEdgeDevice(Application application)
  {
    super(application);

    connected = false;
    simulating = false;

    edge4SensorInfos = new ArrayList<EdgeSensorInfo>();

    edge4SensorInfos.add(new EdgeSensorInfo("Service Hours", "%.2f", "hrs", 0));
    edge4SensorInfos.add(new EdgeSensorInfo("Running Time", "%.2f", "hrs", 1));
    edge4SensorInfos.add(new EdgeSensorInfo("Running State", "%.0f", "", 2));
    edge4SensorInfos.add(new EdgeSensorInfo("Fuel Level", "%.2f", "%", 3));
    edge4SensorInfos.add(new EdgeSensorInfo("Power Load", "%.2f", "%", 4));
    edge4SensorInfos.add(new EdgeSensorInfo("General Fault", "%.0f", "", 5));
    edge4SensorInfos.add(new EdgeSensorInfo("Coolant Temperature", "%.2f", "\u00B0C", 6));
    edge4SensorInfos.add(new EdgeSensorInfo("Oil Pressure", "%.2f", "kPa", 7));
    edge4SensorInfos.add(new EdgeSensorInfo("Battery Voltage", "%.2f", "V", 8));
    edge4SensorInfos.add(new EdgeSensorInfo("Engine Voltage: L1", "%.2f", "V", 9));
    edge4SensorInfos.add(new EdgeSensorInfo("Engine Voltage: L2", "%.2f", "V", 10));
    edge4SensorInfos.add(new EdgeSensorInfo("Engine Voltage: L3", "%.2f", "V", 11));
    edge4SensorInfos.add(new EdgeSensorInfo("Engine Frequency", "%.2f", "rpm", 12));
    edge4SensorInfos.add(new EdgeSensorInfo("Engine Running", "%.0f", "", 13));

    edge3SensorInfos = new ArrayList<EdgeSensorInfo>();

    edge3SensorInfos.add(new EdgeSensorInfo("Battery", "%.2f", "%", 0));
    edge3SensorInfos.add(new EdgeSensorInfo("Temperature", "%.2f", "\u00B0C", 1));
    edge3SensorInfos.add(new EdgeSensorInfo("Pressure", "%.0f", "hPa", 2));
    edge3SensorInfos.add(new EdgeSensorInfo("Humidity", "%.2f", "%", 3));
    edge3SensorInfos.add(new EdgeSensorInfo("Ambient Light", "%.2f", "lx", 4));
    edge3SensorInfos.add(new EdgeSensorInfo("Shock", "%.2f", "g", 5));

    // Per sensor: Base, Amplitude, Frequency
    edge3Waveforms = new float[][]
    {
      {55.5f, 4.0f, 0.060f},    // Battery
      {22.5f, 4.0f, 0.050f},    // Temperature
      {1000f, 30f, 0.020f},   // Pressure
      {44f, 6f, 0.010f},     // Humidity
      {80f, 1f, 0.020f},     // Ambient Light
      {0f, 0f, 0.100f}        // Shock
    };

    // Row i belongs to edge4SensorInfos entry i; row lengths differ because nextSensorValue reads
    // different columns per case.
    edge4Ranges = new int[][]
    {
      {1, 10000, 10000},    // Service hours
      {120},    // Running time
      {0, 2},   // Running state
      {5, 100, 100},   // Fuel level
      {40, 60},
      {0, 2},
      {93, 120},
      {350, 370},
      {20, 26},
      {225, 231},
      {225, 231},
      {225, 231},
      {1700, 1800},
      {0, 2},
    };
  }

  /**
   * Returns the next Edge4 value and updates the table. Cases 0 and 3 subtract the step from the
   * current value and, on reaching 0, return 0 and restore the reset value: fuel {5,100,100}
   * yields 95, 90, …, 5, 0, then 95 again. Case 1 counts up from 120 as 121, 122, …; case 8 is
   * always 24. sensorIndex must be 0 to 13.
   */
  final int nextSensorValue(int sensorIndex)
  {
    int newValue = 0;

    switch (sensorIndex)
    {
      case 0:                                  // Service hours
      case 3:                                  // Fuel level
        newValue = edge4Ranges[sensorIndex][1] - edge4Ranges[sensorIndex][0];
        if (newValue == 0)
          edge4Ranges[sensorIndex][1] = edge4Ranges[sensorIndex][2];
        else
          edge4Ranges[sensorIndex][1] = newValue;
        break;

      case 1:                                  // Running time
        newValue = edge4Ranges[sensorIndex][0] + 1;
        edge4Ranges[sensorIndex][0] = newValue;
        break;

      case 8:
        newValue = 24;
        break;

      // Uniform in [min, max), e.g. {225, 231} gives 225 to 230.
      default:                                 // Default
        // Uniform in [min, max), e.g. {225, 231} gives 225 to 230.
        newValue = (int) (Math.random() * (edge4Ranges[sensorIndex][1] - edge4Ranges[sensorIndex][0]) + edge4Ranges[sensorIndex][0]);
        break;
    }

    return newValue;
  }

  /**
   * Builds 30 points newest first, each sensor's interval apart; the table has 14 entries, one per
   * edge4Ranges row. Values come from nextSensorValue, so every call advances the stateful
   * counters.
   */
  private ArrayList generateDataPoints(int sensorIndex)
  {
    ArrayList<EdgeDeviceDataPoint> dataPoints = new ArrayList<EdgeDeviceDataPoint>();

    // Generate dummy data

    float useValue;

    // Set timestamp for the first data point
    long newTimeStamp = System.currentTimeMillis();

    // Now decrement timestamp (generate from newest data to oldest data)
    long[] timeStampDecrements = new long[]
    {
        1000 * 60 * 60 * 24,    // 1 day
        1000 * 60 * 60 * 24,    // 1 day
        1000 * 5,               // 5 seconds
        1000 * 3600,            // 1 hour
        1000 * 5,               // 5 seconds
        1000 * 5,
        1000 * 5,
        1000 * 5,
        1000 * 3600,            // 1 hour
        1000 * 5,
        1000 * 5,
        1000 * 5,
        1000 * 5,
        1000 * 5
    };

    for (int i = 0; i < 30; i++)
    {
      useValue = nextSensorValue(sensorIndex);

      // For sensor 0 point i lies i days before now, so the 30 points span 29 days.
      dataPoints.add(new EdgeDeviceDataPoint(newTimeStamp - (timeStampDecrements[sensorIndex] * i), useValue));
    }

    return dataPoints;
  }

  final void startSimulation()
  {
    // Set before the thread starts, or the loop's first check could fail and the thread exit at
    // once.
    simulating = true;

    Thread simulatedDataThread = new Thread(new SimulatedDataTask(this));
    simulatedDataThread.start();
  }

  final void stopSimulation()
  {
    simulating = false;
  }

  @Override
  protected void initialise()
  {
    // not needed
  }

  public void close()
  {
  }

  /**
   * Address "00000000002" selects Edge4; any other address, "00000000001" included, takes the
   * Edge3 default. Details are set here, before the delayed connection event, so getDeviceDetails
   * works as soon as connect returns.
   */
  public void connect(String device)
  {
    System.out.println("Virtual connect:" + device);

    switch(device)
    {
      case "00000000001" :
      default :
        deviceDetails = new EdgeDeviceDetails("355464072469017", "Edge3", "Sonim", "1.29.2.213");
        break;
      case "00000000002" :
        deviceDetails = new EdgeDeviceDetails("355464070913602", "Edge4", "DSE7420", "0.0.1");
        break;
    }

    Thread connectThread = new Thread(new ConnectionStateTask(this, ConnectionStateTask.ACTION_CONNECT));
    connectThread.start();
  }

  public void disconnect()
  {
    System.out.println("Virtual disconnect");

    // The disconnect event, the connected flag and stopSimulation all happen on this thread after
    // the two-second delay.
    Thread connectThread = new Thread(new ConnectionStateTask(this, ConnectionStateTask.ACTION_DISCONNECT));
    connectThread.start();
  }

  public boolean isConnected()
  {
    return connected;
  }

  public ArrayList getAvailableSensors()
  {
    // Edge4 gets the 14 engine sensors and any other type the six Edge3 sensors.
    return deviceDetails.getDeviceType().equals("Edge4") ? edge4SensorInfos : edge3SensorInfos;
  }

  public EdgeDeviceDetails getDeviceDetails()
  {
    return deviceDetails;
  }

  public String getEdgeDeviceFirmwareVersion()
  {
    return (deviceDetails.getDeviceFirmwareVersion().equals(null)) ? "n/a" : deviceDetails.getDeviceFirmwareVersion();
  }

  public String getEdgeDeviceModel()
  {
    return (deviceDetails.getDeviceType() == null) ? "na" : deviceDetails.getDeviceType();
  }

  /**
   * With a count n, returns indices 29−n to 28 of the 30 generated points, i.e. older points
   * excluding the very oldest: n = 5 gives indices 24 to 28. Counts after the first are ignored.
   */
  public ArrayList getNDataPoints(int sensorIndex, int... dataPointCount)
  {
    ArrayList<EdgeDeviceDataPoint> tempDataPoints = generateDataPoints(sensorIndex);

    // If data point count specified, return a section of n points.
    if (dataPointCount.length > 0)
    {
      int numDataPoints = dataPointCount[0];
      ArrayList<EdgeDeviceDataPoint> dataPointSection = new ArrayList<EdgeDeviceDataPoint>();
      for (int i = tempDataPoints.size() - 1 - numDataPoints; i < tempDataPoints.size() - 1; i++)
        dataPointSection.add(tempDataPoints.get(i));

      return dataPointSection;
    }
    // If no data point count specified, return all of them
    else
      return tempDataPoints;
  }
}
