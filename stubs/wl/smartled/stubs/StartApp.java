package wl.smartled.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import wl.smartled.MainActivity;
import wl.smartled.beans.DeviceBean;
import wl.smartled.device.DeviceGroupManager;
import wl.smartled.rgb.alitove.R;
import wl.smartled.views.SwitchButton;

/**
 * Starts the app under Robolectric, its host here: puts one LedDeviceStandIn into the recent group,
 * builds the real launcher activity with the Application from the manifest, runs the looper for a
 * few seconds and prints what the timing screen shows. -Ddevice.name picks the stand-in's name and
 * so its kind (names starting with "SLT" read each timer separately).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        LedDeviceStandIn device = new LedDeviceStandIn("C4:BE:84:10:20:30", System.getProperty("device.name", "SLT-LED"),
                new int[]{7, 30, 0, 0x80 | 0x1F}, new int[]{22, 15, 0, 0x60});
        DeviceGroupManager.getInstance().addDevice(new DeviceBean(device.address, device.name, DeviceBean.STATE_DISCONNECTED), 1, false, false);

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        System.out.println("device " + device.name + " at " + device.address + " connected: "
                + DeviceGroupManager.getInstance().isDeviceConnected(device.address));
        System.out.println("visible part: " + (activity.findViewById(R.id.id_layout_timing_all).getVisibility() == View.VISIBLE
                ? "id_layout_timing_all" : "id_layout_timing_base"));
        print(activity, "alarm on ", R.id.id_tv_timing_alarm_on_time, R.id.id_sb_alarm_on, R.id.id_ws_alarm_on);
        print(activity, "alarm off", R.id.id_tv_timing_alarm_off_time, R.id.id_sb_alarm_off, R.id.id_ws_alarm_off);
    }

    private static void print(Activity activity, String label, int time, int switchButton, int week) {
        ViewGroup days = activity.findViewById(week);
        StringBuilder mask = new StringBuilder();
        for (int i = 0; i < days.getChildCount(); ++i)
            mask.append(days.getChildAt(i).isSelected() ? ((TextView) days.getChildAt(i)).getText() + " " : "- ");
        System.out.println(label + ": " + ((TextView) activity.findViewById(time)).getText()
                + ", switch " + (((SwitchButton) activity.findViewById(switchButton)).isOn() ? "on" : "off")
                + ", days " + mask.toString().trim());
    }
}
