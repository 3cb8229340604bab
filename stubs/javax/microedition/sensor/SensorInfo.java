/*
 * Stand-in for JSR 256 (javax.microedition.sensor): a sensor found by SensorManager.
 */
package javax.microedition.sensor;

public interface SensorInfo {

    /** The URL that Connector.open takes to open this sensor. */
    String getUrl();
}
