/*
 * Runs the Bluetooth LE side of the app as one process-wide object. connect opens a GATT link and
 * stores it by address. The shared callback then moves the device through DeviceGroupManager's
 * states: connected at link-up, confirmed once service discovery and the notification descriptor
 * write succeed, and disconnected at link-down. Requests are built as fixed frames and pass
 * through send and write, which find the link by address and write the frame to the LED
 * characteristic. Notifications go to whatever DataListener is set, and writes to an address with
 * no link or no service are dropped without error.
 */
package wl.smartled.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import wl.smartled.beans.DeviceBean;
import wl.smartled.device.DeviceGroupManager;
import wl.smartled.listener.DataListener;

/**
 * Keeps one Bluetooth LE GATT link per device address. Frames are written to the LED
 * characteristic and its notifications go to the data listener. Frames are 0x7e, length (the bytes
 * after 0x7e up to and including 0xef), opcode, payload, 0xef.
 */
public class DeviceController {

    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static DeviceController instance;

    /**
     * Holds a link from connect until its disconnect callback. While an address is in this map,
     * connect does nothing for it.
     */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * Only one listener at a time: a later setDataListener replaces it, and null stops delivery.
     */
    private DataListener dataListener;

    /**
     * Link up: connected but not confirmed until notifications are enabled. Link down: disconnected,
     * and the link is closed so that connect() can open it again.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                DeviceGroupManager.getInstance().updateDeviceState(address, DeviceBean.STATE_CONNECTED, false);
                // Notifications can be enabled only after discovery, so confirmation waits for
                // onServicesDiscovered and then onDescriptorWrite.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                DeviceGroupManager.getInstance().updateDeviceState(address, DeviceBean.STATE_DISCONNECTED, false);
                // The link is removed before close so that the next connect for this address opens
                // a fresh one.
                gatts.remove(address);
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(gatt);
            // Enabling notification locally is not enough. The device sends notifications only
            // after its configuration descriptor holds ENABLE_NOTIFICATION_VALUE, and that write
            // then leads to onDescriptorWrite.
            if (characteristic != null && gatt.setCharacteristicNotification(characteristic, true)) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed write leaves the device connected but unconfirmed, and DeviceGroupManager's
            // connection queries then treat it as not connected.
            if (status == BluetoothGatt.GATT_SUCCESS)
                DeviceGroupManager.getInstance().updateDeviceState(gatt.getDevice().getAddress(), DeviceBean.STATE_CONNECTED, true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // GATT callbacks arrive off the main thread, so the listener is read once into a
            // local; if it is cleared in between, the null check and the call still see the same
            // value.
            DataListener listener = dataListener;
            if (listener != null)
                listener.onDeviceDataReceived(gatt.getDevice().getAddress(), value);
        }

        // Before API 33 the value comes only in the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    };

    private DeviceController() {
    }

    /**
     * Creates the single instance on first use; the tests' Singletons.clear sets the field back to
     * null to start over.
     */
    public static DeviceController getInstance() {
        if (instance == null) {
            synchronized (DeviceController.class) {
                if (instance == null)
                    instance = new DeviceController();
            }
        }
        return instance;
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * The link object is stored at once, before any callback, so repeated calls while connecting
     * do nothing. autoConnect false makes one direct attempt.
     */
    public void connect(Context context, String address) {
        if (!gatts.containsKey(address))
            gatts.put(address, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(context, false, callback));
    }

    /**
     * Writes timer index (0 alarm on, 1 alarm off). Hour, minute and pattern 255 only select the
     * timer that the next read returns. mode: bits 0-6 week days, bit 7 the timer's switch.
     */
    public void sendTimingSettings(Context context, String address, int hour, int minute, int pattern, int mode, int index, boolean all) {
        // For example hour 7, minute 5, pattern 0, index 0 and mode 0x81 give 7e 08 02 07 05 00 00
        // 81 ef: nine bytes, with length 8 counting from 08 to ef. Each int is cut to its low 8
        // bits, so 255 becomes 0xff.
        send(address, new byte[]{0x7e, 0x08, 0x02, (byte) hour, (byte) minute, (byte) pattern, (byte) index, (byte) mode, (byte) 0xef}, all);
    }

    public void requestTimingData(Context context, String address, boolean all) {
        // A frame with opcode 0x05 and length 3, for the three bytes 03 05 ef.
        send(address, new byte[]{0x7e, 0x03, 0x05, (byte) 0xef}, all);
    }

    public void requestMainTiming(Context context, String address, boolean all) {
        // Same three-byte layout as requestTimingData, with opcode 0x03.
        send(address, new byte[]{0x7e, 0x03, 0x03, (byte) 0xef}, all);
    }

    /**
     * With all, the frame goes to every connected address of the current group, else to address.
     */
    private void send(String address, byte[] frame, boolean all) {
        if (!all) {
            write(address, frame);
            return;
        }
        // A null list sends nothing.
        List<String> addresses = DeviceGroupManager.getInstance().getCurrentAddresses();
        if (addresses != null)
            for (String a : addresses)
                write(a, frame);
    }

    private void write(String address, byte[] frame) {
        BluetoothGatt gatt = gatts.get(address);
        // A missing link, or a link whose services are not discovered yet, gives no
        // characteristic, and the frame is dropped.
        BluetoothGattCharacteristic characteristic = gatt == null ? null : getCharacteristic(gatt);
        if (characteristic != null) {
            characteristic.setValue(frame);
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Used by both the callback and write: returns the LED characteristic inside the service, or
     * null if either one is absent.
     */
    private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
    }
}
