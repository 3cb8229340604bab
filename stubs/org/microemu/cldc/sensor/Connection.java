/*
 * Stand-in accelerometer for the "sensor:" scheme, since this machine has no such device.
 * MicroEmulator's Connector.open loads org.microemu.cldc.<scheme>.Connection and returns its
 * open(url). Once a listener is set, a daemon thread delivers about every 100 ms one Data each
 * for axis_x, axis_y and axis_z, read at each delivery from the system property "acceleration"
 * ("x,y,z"; unset means lying flat, 0,0,1000).
 */
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection, Runnable {

    private static final String[] AXES = { "axis_x", "axis_y", "axis_z" };

    private volatile DataListener listener;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sensor:acceleration")) {
            throw new ConnectionNotFoundException(name);
        }
        return this;
    }

    public void setDataListener(DataListener listener, int bufferSize) {
        boolean start = this.listener == null;
        this.listener = listener;
        if (start && listener != null) {
            Thread thread = new Thread(this, "accelerometer");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void close() {
        listener = null;
    }

    public void run() {
        DataListener target;
        while ((target = listener) != null) {
            String[] parts = System.getProperty("acceleration", "0,0,1000").split(",");
            Data[] data = new Data[AXES.length];
            for (int i = 0; i < AXES.length; i++) {
                data[i] = new Reading(AXES[i], Integer.parseInt(parts[i].trim()));
            }
            target.dataReceived(this, data, false);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static final class Reading implements Data, ChannelInfo {

        private final String name;
        private final int value;

        Reading(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public ChannelInfo getChannelInfo() {
            return this;
        }

        public int[] getIntValues() {
            return new int[] { value };
        }

        public String getName() {
            return name;
        }
    }
}
