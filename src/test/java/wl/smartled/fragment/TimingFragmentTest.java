/*
 * Runs MainActivity with its TimingFragment under Robolectric against LedDeviceStandIn objects,
 * and checks both what the screen shows and what each object's timers end up holding. Tests
 * register devices in group 1 before start(), because MainActivity connects only to group 1 at
 * creation. idle then advances the main looper so that connections, reads and polls run. Each
 * timer is an int array of hour, minute, pattern and mode, where mode bit 7 is the switch and bits
 * 0 to 6 are the days.
 */
package wl.smartled.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import wl.smartled.MainActivity;
import wl.smartled.Singletons;
import wl.smartled.beans.DeviceBean;
import wl.smartled.device.DeviceGroupManager;
import wl.smartled.device.EffectSettings;
import wl.smartled.device.ModeSettings;
import wl.smartled.rgb.alitove.R;
import wl.smartled.stubs.LedDeviceStandIn;
import wl.smartled.views.SwitchButton;

@RunWith(RobolectricTestRunner.class)
public class TimingFragmentTest {

    private FragmentActivity activity;

    @Before
    public void clearSingletons() throws ReflectiveOperationException {
        Singletons.clear();
    }

    /**
     * Creates the object with its alarm-on and alarm-off timers and adds a disconnected bean for
     * it to group 1. A name starting with SLT makes the bean a separate-timing device.
     */
    private static LedDeviceStandIn device(String address, String name, int[] alarmOn, int[] alarmOff) {
        LedDeviceStandIn device = new LedDeviceStandIn(address, name, alarmOn, alarmOff);
        DeviceGroupManager.getInstance().addDevice(new DeviceBean(address, name, DeviceBean.STATE_DISCONNECTED), 1, false, false);
        return device;
    }

    private void start() {
        // setup drives the activity to resumed, which adds the fragment and connects group 1;
        // idle(5000) then lets links and the first reads finish.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(5000);
    }

    private static void idle(long millis) {
        // Runs main-looper tasks due within the given time, delayed ones included; without this
        // call, posted work stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    /**
     * Rebuilds the week mask from the day labels' selected flags, with child i giving bit i; for
     * example, Monday and Wednesday selected give 0x05.
     */
    private int days(int id) {
        ViewGroup week = view(id);
        int mask = 0;
        for (int i = 0; i < week.getChildCount(); ++i)
            mask |= week.getChildAt(i).isSelected() ? 1 << i : 0;
        return mask;
    }

    /**
     * The device must be confirmed connected, the per-timer layout visible and the base layout
     * gone. Times show two digits each, so {7, 5, ...} reads 07:05.
     */
    private void assertShows(LedDeviceStandIn device) {
        assertTrue(DeviceGroupManager.getInstance().isDeviceConnected(device.address));
        assertEquals(View.VISIBLE, view(R.id.id_layout_timing_all).getVisibility());
        assertEquals(View.GONE, view(R.id.id_layout_timing_base).getVisibility());
        int[][] timers = device.timers;
        assertEquals(String.format("%02d:%02d", timers[0][0], timers[0][1]), text(R.id.id_tv_timing_alarm_on_time));
        assertEquals(String.format("%02d:%02d", timers[1][0], timers[1][1]), text(R.id.id_tv_timing_alarm_off_time));
        // A mode of 0x80 or more means bit 7 is set, so 0x81 shows the switch on and 0x02 shows it
        // off. The low seven bits are the days, so 0x81 shows Monday.
        assertEquals(timers[0][3] >= 0x80, this.<SwitchButton>view(R.id.id_sb_alarm_on).isOn());
        assertEquals(timers[1][3] >= 0x80, this.<SwitchButton>view(R.id.id_sb_alarm_off).isOn());
        assertEquals(timers[0][3] & 0x7F, days(R.id.id_ws_alarm_on));
        assertEquals(timers[1][3] & 0x7F, days(R.id.id_ws_alarm_off));
    }

    private TimePickerDialog openPicker(int id) {
        view(id).performClick();
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(TimePickerDialog picker, int hour, int minute) {
        // Sets the time and presses OK; the 100 ms idle lets the write and the screen update run.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void startLoadsEachKindAndReloadsWhenAnotherDeviceConnects() {
        // first is separate-timing (SLT), with alarm on at 07:05 switched on for Monday and alarm
        // off at 23:59 switched off for Tuesday. second is a counted device.
        LedDeviceStandIn first = device("C4:BE:84:00:00:01", "SLT-1", new int[]{7, 5, 0, 0x81}, new int[]{23, 59, 0, 0x02});
        LedDeviceStandIn second = device("C4:BE:84:00:00:02", "LED-2", new int[]{6, 30, 0, 0x0C}, new int[]{21, 0, 0, 0x90});
        start();
        // The first device of group 1 is the one shown.
        assertShows(first);

        // Once first's link drops, second is the connected device, and the screen reloads from it.
        first.dropLink();
        idle(5000);
        assertFalse(DeviceGroupManager.getInstance().isDeviceConnected(first.address));
        assertEquals(DeviceBean.STATE_DISCONNECTED, DeviceGroupManager.getInstance().getGroups().get(1).getDevices().get(0).getState());
        assertShows(second);
    }

    @Test
    public void editsStoreAndSendTimersToTheCurrentGroup() {
        LedDeviceStandIn first = device("C4:BE:84:00:00:01", "SLT-1", new int[]{7, 5, 0, 0x81}, new int[]{23, 59, 0, 0x02});
        LedDeviceStandIn second = device("C4:BE:84:00:00:02", "LED-2", new int[]{6, 30, 0, 0x0C}, new int[]{21, 0, 0, 0x90});
        start();

        // The edits set alarm on to 09:45 and alarm off to 22:10, switch alarm on off, and add
        // Sunday (child 6) to alarm off.
        pick(openPicker(R.id.id_ll_time_alarm_on), 9, 45);
        pick(openPicker(R.id.id_ll_time_alarm_off), 22, 10);
        view(R.id.id_sb_alarm_on).performClick();
        this.<ViewGroup>view(R.id.id_ws_alarm_off).getChildAt(6).performClick();
        idle(100);

        assertEquals("09:45", text(R.id.id_tv_timing_alarm_on_time));
        // Both objects now hold the same timers although they started different. 0x81 lost bit 7
        // and became 0x01, and 0x02 gained Sunday's bit 6 and became 0x42, so each edit sends the
        // whole shown timer to every device of the current group.
        for (LedDeviceStandIn device : new LedDeviceStandIn[]{first, second}) {
            assertArrayEquals(new int[]{9, 45, 0, 0x01}, device.timers[0]);
            assertArrayEquals(new int[]{22, 10, 0, 0x42}, device.timers[1]);
        }
        // the next read shows what the device now holds
        first.dropLink();
        // The reload from second shows the edited values it now holds.
        idle(5000);
        assertShows(second);
    }

    @Test
    public void basePartStoresModeSettingsAndPicksAMode() {
        // No devices are added, so the base layout shows instead of the per-timer one.
        start();
        assertEquals(View.VISIBLE, view(R.id.id_layout_timing_base).getVisibility());
        pick(openPicker(R.id.id_tv_timing_base_alarm_on), 5, 10);
        pick(openPicker(R.id.id_tv_timing_base_alarm_off), 18, 20);
        assertEquals("05:10", text(R.id.id_tv_timing_base_alarm_on));
        assertEquals("18:20", text(R.id.id_tv_timing_base_alarm_off));
        // The base pickers store their two numbers as mode settings: alarm on sets brightness and
        // speed, and alarm off sets color and temperature.
        assertEquals(5, ModeSettings.getInstance().getBrightness());
        assertEquals(10, ModeSettings.getInstance().getSpeed());
        assertEquals(18, ModeSettings.getInstance().getColor());
        assertEquals(20, ModeSettings.getInstance().getTemperature());

        String[] modes = activity.getResources().getStringArray(R.array.modes);
        assertEquals(modes[0], text(R.id.id_tv_timing_base_alarm_on_mode));
        // Picking entry 2 closes the dialog, shows that entry's text, and stores mode 2.
        view(R.id.id_ll_timing_base_alarm_on_mode).performClick();
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(modes.length, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(2);
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals(modes[2], text(R.id.id_tv_timing_base_alarm_on_mode));
        assertEquals(2, ModeSettings.getInstance().getMode());

        view(R.id.id_ll_timing_base_alarm_on_mode).performClick();
        idle(100);
        // Each open creates a new dialog, checked at the stored mode.
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, second);
        assertEquals(2, second.getListView().getCheckedItemPosition());
        // After a cancel, the row still opens a new dialog, and that dialog is showing.
        second.cancel();
        idle(100);
        view(R.id.id_ll_timing_base_alarm_on_mode).performClick();
        idle(100);
        assertNotSame(second, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hiddenScreenClosesPickersAndStopsReadingUntilShown() {
        LedDeviceStandIn first = device("C4:BE:84:00:00:01", "SLT-1", new int[]{7, 5, 0, 0x81}, new int[]{23, 59, 0, 0x02});
        LedDeviceStandIn second = device("C4:BE:84:00:00:02", "LED-2", new int[]{6, 30, 0, 0x0C}, new int[]{21, 0, 0, 0x90});
        start();
        // The timing fragment is the only one added, at index 0.
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(0);
        TimePickerDialog picker = openPicker(R.id.id_ll_time_alarm_on);
        // The fragment is hidden while a picker is open. The picker must then close and no reload
        // may happen, so alarm on stays at first's 07:05 even after first has gone.
        activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
        first.dropLink();
        idle(5000);
        assertFalse(picker.isShowing());
        assertEquals("07:05", text(R.id.id_tv_timing_alarm_on_time));

        // Showing the fragment again reloads from the device that is still connected.
        activity.getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
        idle(5000);
        assertShows(second);
    }

    @Test
    public void viewGoneStopsReadingAndNewViewShowsAndEdits() {
        LedDeviceStandIn first = device("C4:BE:84:00:00:01", "SLT-1", new int[]{7, 5, 0, 0x81}, new int[]{23, 59, 0, 0x02});
        LedDeviceStandIn second = device("C4:BE:84:00:00:02", "LED-2", new int[]{6, 30, 0, 0x0C}, new int[]{21, 0, 0, 0x90});
        start();
        // Replacing the fragment with a back-stack entry destroys its view but keeps the fragment.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        first.dropLink();
        idle(5000);
        assertEquals(7, EffectSettings.getInstance().getBrightness());

        // Popping the back stack builds a new view, which must show and edit the device that is
        // connected now.
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle(5000);
        assertShows(second);
        pick(openPicker(R.id.id_ll_time_alarm_on), 9, 45);
        // Only the time changes: second's pattern 0 and mode 0x0C (Wednesday and Thursday, switch
        // off) are kept.
        assertArrayEquals(new int[]{9, 45, 0, 0x0C}, second.timers[0]);
    }

    @Test
    public void replyFiltersDropWrongFrames() {
        String address = "C4:BE:84:00:00:01";
        // The device is marked confirmed by hand, so the fragment gets only the frames fed in
        // below.
        DeviceGroupManager.getInstance().addDevice(new DeviceBean(address, "SLT-1", DeviceBean.STATE_DISCONNECTED), 1, false, false);
        DeviceGroupManager.getInstance().updateDeviceState(address, DeviceBean.STATE_CONNECTED, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TimingFragment fragment = (TimingFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // A correct reply for timer index 0: nine bytes from 0x7e to 0xef, length 8, hour 7,
        // minute 5, mode 0x81.
        byte[] alarmOn = {0x7e, 0x08, (byte) 0x82, 7, 5, 0, 0, (byte) 0x81, (byte) 0xef};
        idle(200); // the alarm-on read is awaited now

        // Three frames that must be dropped: one from another address, one without the closing
        // 0xef, and one for timer index 1 instead of 0.
        fragment.onDeviceDataReceived("C4:BE:84:00:00:09", alarmOn);
        fragment.onDeviceDataReceived(address, new byte[]{0x7e, 0x08, (byte) 0x82, 7, 5, 0, 0, (byte) 0x81});
        fragment.onDeviceDataReceived(address, new byte[]{0x7e, 0x08, (byte) 0x82, 7, 5, 0, 1, (byte) 0x81, (byte) 0xef});
        idle(200); // timeout
        // A correct frame that arrives after the timeout is dropped as well, so the time stays at
        // 00:00.
        fragment.onDeviceDataReceived(address, alarmOn);
        idle(0);
        assertEquals("00:00", text(R.id.id_tv_timing_alarm_on_time));

        idle(1200); // the next poll reads again from the first step
        // The same frame is accepted now, showing 07:05 with the switch on from bit 7 of 0x81.
        fragment.onDeviceDataReceived(address, alarmOn);
        idle(0);
        assertEquals("07:05", text(R.id.id_tv_timing_alarm_on_time));
        assertTrue(this.<SwitchButton>view(R.id.id_sb_alarm_on).isOn());
    }
}
