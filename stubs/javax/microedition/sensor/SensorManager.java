/*
 * Stand-in for JSR 256 (javax.microedition.sensor), which no registry serves and MicroEmulator
 * lacks: finds the one sensor the stand-in device has, an accelerometer.
 */
package javax.microedition.sensor;

public final class SensorManager {

    private SensorManager() {
    }

    /** One SensorInfo for "acceleration", none for any other quantity. */
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if (!"acceleration".equals(quantity)) {
            return new SensorInfo[0];
        }
        final String url = "sensor:acceleration;contextType=" + contextType;
        return new SensorInfo[] { new SensorInfo() {
            public String getUrl() {
                return url;
            }
        } };
    }
}
