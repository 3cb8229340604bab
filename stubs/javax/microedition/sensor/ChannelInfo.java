/*
 * Stand-in for JSR 256 (javax.microedition.sensor): one channel of a sensor, such as axis_x.
 */
package javax.microedition.sensor;

public interface ChannelInfo {

    String getName();
}
