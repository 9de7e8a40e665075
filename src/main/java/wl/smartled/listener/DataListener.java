/*
 * Receives each notification value from a device, together with that device's address.
 */
package wl.smartled.listener;

public interface DataListener {

    void onDeviceDataReceived(String address, byte[] data);
}
