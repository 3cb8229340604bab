/*
 * Stand-in for JSR 256 (javax.microedition.sensor): receives a sensor's readings.
 */
package javax.microedition.sensor;

public interface DataListener {

    void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
