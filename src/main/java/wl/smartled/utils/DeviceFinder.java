/*
 * Finds a device bean in a list by address with a linear scan.
 */
package wl.smartled.utils;

import java.util.List;

import wl.smartled.beans.DeviceBean;

public class DeviceFinder {

    /**
     * Returns the first bean with this address, or null.
     */
    public static DeviceBean findByAddress(List<DeviceBean> devices, String address) {
        // Matching is exact and case-sensitive; when an address appears twice, the earlier bean
        // wins.
        for (DeviceBean device : devices)
            if (device.getAddress().equals(address))
                return device;
        return null;
    }
}
