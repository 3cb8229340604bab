/*
 * Stand-in for JSR 256 (javax.microedition.sensor): an open sensor; close() comes from Connection.
 */
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {

    /** Starts delivering readings to listener, bufferSize readings per channel at a time. */
    void setDataListener(DataListener listener, int bufferSize);
}
