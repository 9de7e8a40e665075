package wl.smartled.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import wl.smartled.beans.DeviceBean;
import wl.smartled.controller.DeviceController;

/**
 * STAND-IN, not the real device: plays one Bluetooth LE LED controller at one address on
 * Robolectric's Bluetooth shadows. It accepts the app's link, offers the LED service and
 * characteristic, keeps the two timers that the app writes with opcode 0x02, and answers 0x05 with
 * 0x82 (the selected timer) or 0x85 (both timers), by its kind, and 0x03 with 0x83. Its kind
 * follows from its name, as the app's does.
 */
public class LedDeviceStandIn {

    public final String address;
    public final String name;

    /**
     * timers[0] alarm on, timers[1] alarm off: hour, minute, pattern, mode (bits 0-6 week days,
     * bit 7 the switch).
     */
    public final int[][] timers;

    private final boolean separateTiming;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(DeviceController.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(DeviceController.CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private int selected;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public LedDeviceStandIn(String address, String name, int[] alarmOn, int[] alarmOff) {
        this.address = address;
        this.name = name;
        this.timers = new int[][]{alarmOn.clone(), alarmOff.clone()};
        this.separateTiming = name.startsWith(DeviceBean.SEPARATE_TIMING_NAME_PREFIX);
        characteristic.addDescriptor(new BluetoothGattDescriptor(DeviceController.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(this::accept);
    }

    /**
     * The device ends the link.
     */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                received(characteristic.getValue());
            }
        });
        handler.post(() -> shadow.notifyConnection(address));
    }

    private void received(byte[] frame) {
        if (frame.length < 4 || frame[0] != 0x7e)
            return;
        if (frame[2] == 0x02 && frame.length >= 9) {
            int hour = frame[3] & 0xFF, minute = frame[4] & 0xFF, pattern = frame[5] & 0xFF;
            if (hour == 255 && minute == 255 && pattern == 255)
                selected = frame[6];
            else
                timers[frame[6]] = new int[]{hour, minute, pattern, frame[7] & 0xFF};
        } else if (frame[2] == 0x05 && separateTiming) {
            int[] t = timers[selected];
            reply(0x08, 0x82, t[0], t[1], t[2], selected, t[3], 0xef);
        } else if (frame[2] == 0x05) {
            int[] on = timers[0], off = timers[1];
            reply(0x09, 0x85, on[0], on[1], on[3], off[0], off[1], off[3], 0xef);
        } else if (frame[2] == 0x03) {
            int enable = (timers[0][3] >> 7) | (timers[1][3] >> 7) << 1;
            reply(0x07, 0x83, timers[0][0], timers[0][1], timers[1][0], timers[1][1], 0xff, enable);
        }
    }

    private void reply(int... bytes) {
        byte[] frame = new byte[bytes.length + 1];
        frame[0] = 0x7e;
        for (int i = 0; i < bytes.length; ++i)
            frame[i + 1] = (byte) bytes[i];
        handler.post(() -> app.onCharacteristicChanged(gatt, characteristic, frame));
    }
}
