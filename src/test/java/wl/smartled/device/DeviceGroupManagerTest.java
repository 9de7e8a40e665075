/*
 * Tests DeviceGroupManager against the Robolectric database: group and device edits, the positions
 * they store, and the queries over connection state and selection. Most checks go through
 * assertGroups, which compares a compact text form of all groups, clears the manager, and compares
 * again. Each expected state must therefore also be what the manager rebuilds from its stored
 * entries. Every test starts from a first start with the two default groups, because the
 * singletons are cleared before each one.
 */
package wl.smartled.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import wl.smartled.Singletons;
import wl.smartled.SmartLedApplication;
import wl.smartled.beans.DeviceBean;
import wl.smartled.beans.DeviceEntry;
import wl.smartled.beans.DeviceGroup;

@RunWith(RobolectricTestRunner.class)
public class DeviceGroupManagerTest {

    /**
     * Group id, name, and bracketed address/name pairs in the form groups() prints; empty brackets
     * mean the group has no devices.
     */
    private static final String DEFAULTS = "0:Nearby devices[] 1:Recent devices[]";

    @Before
    public void clearSingletons() throws ReflectiveOperationException {
        Singletons.clear();
    }

    private static DeviceGroupManager manager() {
        return DeviceGroupManager.getInstance();
    }

    private static DeviceBean bean(String address, String name) {
        return new DeviceBean(address, name, DeviceBean.STATE_FOUND);
    }

    /**
     * For example, group 2 named Kitchen holding A1 and A2 prints "2:Kitchen[A1/LED-A A2/LED-B]".
     * The space after the last device is cut before the bracket, and trim removes the one after
     * the last group.
     */
    private static String groups() {
        StringBuilder s = new StringBuilder();
        for (DeviceGroup g : manager().getGroups()) {
            s.append(g.getId()).append(':').append(g.getName()).append('[');
            for (DeviceBean d : g.getDevices())
                s.append(d.getAddress()).append('/').append(d.getDeviceName()).append(' ');
            s.setLength(s.length() - (g.getDevices().isEmpty() ? 0 : 1));
            s.append("] ");
        }
        return s.toString().trim();
    }

    /**
     * Checks the groups now and after a restart that reads them back from the database.
     */
    private static void assertGroups(String expected) throws ReflectiveOperationException {
        assertEquals(expected, groups());
        Singletons.clear(DeviceGroupManager.class);
        assertEquals(expected, groups());
    }

    @Test
    public void firstStartCreatesDefaultGroupsAndUnreadableEntriesBringThemBack() throws ReflectiveOperationException {
        assertGroups(DEFAULTS);
        // Group 1 starts as the current group.
        assertFalse(manager().getGroups().get(0).isSelected());
        assertTrue(manager().getGroups().get(1).isSelected());

        // a device entry of a group that does not exist
        SmartLedApplication.getDatabase().insert(new DeviceEntry("A1", "LED-A", 5, "Lost", 5 << 16));
        // Position 5 << 16 is 327680, device index 0 of group 5, and no group entry matches it.
        Singletons.clear(DeviceGroupManager.class);
        assertGroups(DEFAULTS);
        // Only the two default group entries remain in the table, so the manager rewrote the
        // stored rows instead of keeping the orphan.
        assertEquals(2, SmartLedApplication.getDatabase().queryAll().size());
    }

    @Test
    public void groupAndDeviceChangesSurviveRestart() throws ReflectiveOperationException {
        // New ids follow the two defaults: 2, then 3.
        assertEquals(2, manager().addGroup("Kitchen"));
        assertEquals(3, manager().addGroup("Hall"));
        manager().addDevice(bean("A1", "LED-A"), 2, false, false);
        manager().addDevice(bean("A2", "LED-B"), 2, false, false);
        // Adding A1 again with the third argument false keeps the one existing A1, and the
        // expected text shows no duplicate.
        manager().addDevice(bean("A1", "LED-A"), 2, false, false);
        manager().addDevices(Arrays.asList(bean("A3", "LED-C"), bean("A4", "LED-D")), 3);
        manager().addDevice(bean("A5", "SLT-E"), 1, false, false);
        manager().renameGroup(2, "Dining");
        assertGroups("0:Nearby devices[] 1:Recent devices[A5/SLT-E] 2:Dining[A1/LED-A A2/LED-B] 3:Hall[A3/LED-C A4/LED-D]");

        manager().removeDevice(2, 0);
        // With the third argument true, an existing A2 stays in place and its name becomes LED-B2.
        // A6 shows the same for a device added just before.
        manager().addDevice(bean("A2", "LED-B2"), 2, true, false);
        manager().addDevice(bean("A6", "LED-F"), 2, false, false);
        manager().addDevice(bean("A6", "LED-F2"), 2, true, false);
        assertGroups("0:Nearby devices[] 1:Recent devices[A5/SLT-E] 2:Dining[A2/LED-B2 A6/LED-F2] 3:Hall[A3/LED-C A4/LED-D]");

        // Removing the last group changes no other ids.
        manager().removeGroup(3);
        assertGroups("0:Nearby devices[] 1:Recent devices[A5/SLT-E] 2:Dining[A2/LED-B2 A6/LED-F2]");
    }

    @Test
    public void removeGroupMovesLaterGroupsAndTheirDevicesDown() throws ReflectiveOperationException {
        manager().addGroup("Kitchen");
        manager().addGroup("Hall");
        manager().addGroup("Porch");
        manager().addDevices(Arrays.asList(bean("A1", "LED-A"), bean("A2", "LED-B")), 2);
        manager().addDevices(Collections.singletonList(bean("A3", "LED-C")), 3);
        manager().addDevices(Arrays.asList(bean("A4", "LED-D"), bean("A5", "LED-E")), 4);
        manager().addDevice(bean("A6", "LED-F"), 1, false, false);

        // Removing Kitchen renumbers Hall from 3 to 2 and Porch from 4 to 3, along with their
        // devices, so their stored positions change too. For example A4 goes from 4 << 16 = 262144
        // to 3 << 16 = 196608, and the restart in assertGroups reads them back in order.
        manager().removeGroup(2);
        assertGroups("0:Nearby devices[] 1:Recent devices[A6/LED-F] 2:Hall[A3/LED-C] 3:Porch[A4/LED-D A5/LED-E]");

        // Id 3 now means Porch, so A7 is appended there. removeDevice(2, 0) removes A3 from Hall,
        // which stays listed though empty.
        manager().addDevice(bean("A7", "LED-G"), 3, false, false);
        manager().removeDevice(2, 0);
        assertGroups("0:Nearby devices[] 1:Recent devices[A6/LED-F] 2:Hall[] 3:Porch[A4/LED-D A5/LED-E A7/LED-G]");
    }

    @Test
    public void addOnTopShiftsOnlyItsOwnGroup() throws ReflectiveOperationException {
        manager().addGroup("Kitchen");
        manager().addGroup("Hall");
        manager().addDevice(bean("A1", "LED-A"), 1, false, false);
        manager().addDevices(Arrays.asList(bean("A2", "LED-B"), bean("A3", "LED-C")), 2);
        manager().addDevice(bean("A4", "LED-D"), 3, false, false);

        // The fourth argument true puts A5 at index 0 of Kitchen and moves A2 and A3 to indices 1
        // and 2; the single devices in groups 1 and 3 keep index 0.
        manager().addDevice(bean("A5", "LED-E"), 2, false, true);
        assertGroups("0:Nearby devices[] 1:Recent devices[A1/LED-A] 2:Kitchen[A5/LED-E A2/LED-B A3/LED-C] 3:Hall[A4/LED-D]");

        manager().addDevice(bean("A6", "LED-F"), 2, false, false);
        // After the insert on top, index 1 is A2, not A3.
        manager().removeDevice(2, 1);
        assertGroups("0:Nearby devices[] 1:Recent devices[A1/LED-A] 2:Kitchen[A5/LED-E A3/LED-C A6/LED-F] 3:Hall[A4/LED-D]");
    }

    @Test
    public void stateAndSelectionQueries() {
        manager().addDevices(Arrays.asList(bean("A1", "LED-A"), bean("A2", "SLT-B")), 1);
        manager().addGroup("Kitchen");
        manager().addGroup("Hall");
        manager().addDevice(bean("A3", "LED-C"), 2, false, false);
        // A group id that does not exist gives null, not an empty list.
        assertNull(manager().getAddressesInGroup(3));

        // Connected but unconfirmed counts as not connected in every query below.
        manager().updateDeviceState("A1", DeviceBean.STATE_CONNECTED, false);
        assertNull(manager().getConnectedDevice());
        assertFalse(manager().isDeviceConnected("A1"));
        assertEquals(Collections.emptyList(), manager().getAddressesInGroup(1));
        assertEquals(Collections.emptyList(), manager().getConnectedNames());

        manager().updateDeviceState("A1", DeviceBean.STATE_CONNECTED, true);
        manager().updateDeviceState("A2", DeviceBean.STATE_CONNECTED, true);
        manager().updateDeviceState("A3", DeviceBean.STATE_CONNECTED, true);
        // Returns the first confirmed device of the current group in list order, here A1.
        assertEquals("A1", manager().getConnectedDevice().getAddress());
        assertTrue(manager().isDeviceConnected("A2"));
        // A3 is confirmed but belongs to group 2, not the current group 1, so it is not reported.
        assertFalse(manager().isDeviceConnected("A3"));
        assertEquals(Arrays.asList("LED-A", "SLT-B"), manager().getConnectedNames());
        assertEquals(Arrays.asList("A1", "A2"), manager().getCurrentAddresses());

        // Switching the current group moves both the selection flag and the address list to group
        // 2.
        manager().setCurrentGroup(2);
        assertEquals(Collections.singletonList("A3"), manager().getCurrentAddresses());
        assertTrue(manager().getGroups().get(2).isSelected());
        assertFalse(manager().getGroups().get(1).isSelected());
        // Removing the current group falls back to group 1 and selects it.
        manager().removeGroup(2);
        assertEquals(Arrays.asList("A1", "A2"), manager().getCurrentAddresses());
        assertTrue(manager().getGroups().get(1).isSelected());

        // Selecting by address flags A2 and clears A1.
        manager().setCurrentAddress("A2");
        assertTrue(manager().getGroups().get(1).getDevices().get(1).isSelected());
        assertFalse(manager().getGroups().get(1).getDevices().get(0).isSelected());

        // separate-timing devices are not counted; an address found nearby and connected counts once
        manager().getGroups().get(0).getDevices().add(bean("A1", "LED-A"));
        manager().getGroups().get(0).getDevices().add(bean("A4", "LED-D"));
        // The beans left are A1 and A2 in group 1 and A1 and A4 in group 0. A2 is SLT and is left
        // out, and A1 counts once, so the 2 comes from A1 and A4.
        assertEquals(2, manager().countConnectedDevices());
        manager().updateDeviceState("A1", DeviceBean.STATE_DISCONNECTED, false);
        assertEquals(1, manager().countConnectedDevices());
        // A2 is now the only confirmed device in group 1, so it is reported.
        assertEquals("A2", manager().getConnectedDevice().getAddress());
    }
}
