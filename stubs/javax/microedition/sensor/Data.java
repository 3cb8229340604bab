/*
 * Stand-in for JSR 256 (javax.microedition.sensor): the readings of one channel.
 */
package javax.microedition.sensor;

public interface Data {

    ChannelInfo getChannelInfo();

    int[] getIntValues();
}
