/*
 * Holds one LED device as the app tracks it: address, advertised name, link state and selection
 * flags. The device type is fixed at construction from the name prefix and never recomputed, and
 * the copy constructor duplicates every field, including the state and the flags set later.
 */
package wl.smartled.beans;

public class DeviceBean {

    /**
     * Values for state; DeviceController moves a device between CONNECTED and DISCONNECTED through
     * DeviceGroupManager.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_FOUND = 1;
    public static final int STATE_CONNECTED = 2;

    public static final int TYPE_COUNTED = 0;
    public static final int TYPE_SEPARATE_TIMING = 1;

    /**
     * Devices whose advertised name starts with this prefix read and write each timer separately.
     * The type follows from the name alone, since entries in the database keep only address and
     * name.
     */
    public static final String SEPARATE_TIMING_NAME_PREFIX = "SLT";

    private String address;
    private String deviceName;
    private int state;
    private long time;
    /**
     * Set to true only after the notification descriptor write succeeds, while STATE_CONNECTED is
     * already set at link-up; queries that report connected devices require both.
     */
    private boolean confirmConnected;
    private boolean selected;
    private int deviceType;
    private int deviceFunctionType;

    public DeviceBean(String address, String deviceName, int state) {
        this.address = address;
        this.deviceName = deviceName;
        this.state = state;
        // A null name gives TYPE_COUNTED. For example "SLT-1" gives TYPE_SEPARATE_TIMING and
        // "LED-2" gives TYPE_COUNTED.
        this.deviceType = deviceName != null && deviceName.startsWith(SEPARATE_TIMING_NAME_PREFIX) ? TYPE_SEPARATE_TIMING : TYPE_COUNTED;
    }

    public DeviceBean(DeviceBean device) {
        this.address = device.address;
        this.deviceName = device.deviceName;
        this.state = device.state;
        this.time = device.time;
        this.confirmConnected = device.confirmConnected;
        this.selected = device.selected;
        this.deviceType = device.deviceType;
        this.deviceFunctionType = device.deviceFunctionType;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isConfirmConnected() {
        return confirmConnected;
    }

    public void setConfirmConnected(boolean confirmConnected) {
        this.confirmConnected = confirmConnected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getDeviceFunctionType() {
        return deviceFunctionType;
    }
}
