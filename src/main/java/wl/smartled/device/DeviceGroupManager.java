/*
 * Keeps the in-memory device groups and their beans in step with the rows of a device table in the
 * app database, as one shared instance. Two parallel lists are kept: groups holds DeviceGroup
 * objects indexed by group id, and devices mirrors the table. In devices, one group entry per
 * group comes first, expected in descending id order, followed by device entries laid out group by
 * group. Every add, remove and rename edits the bean list, the entry list and the database
 * together, so the index arithmetic in these methods depends on that layout staying intact. Groups
 * 0 and 1 are built in, and several connection queries read group 1 alone.
 */
package wl.smartled.device;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wl.smartled.SmartLedApplication;
import wl.smartled.beans.DeviceBean;
import wl.smartled.beans.DeviceEntry;
import wl.smartled.beans.DeviceGroup;
import wl.smartled.utils.DeviceFinder;
import wl.smartled.rgb.alitove.R;

public class DeviceGroupManager {

    /**
     * Created on the first getInstance call and never replaced, so the database is loaded once per
     * process.
     */
    private static DeviceGroupManager instance;

    /**
     * Indexed by group id: removeGroup renumbers ids so that groups.get(i).getId() stays i. Index
     * 0 is the nearby group and index 1 is the recent group.
     */
    private List<DeviceGroup> groups;

    // mapping to DeviceEntry in database
    private List<DeviceEntry> devices;

    /**
     * Index into groups of the selected group. It starts at 1, the recent group, which loadGroups
     * and createDefaultGroups also mark selected.
     */
    private int currentGroup = 1;
    /**
     * Written by setCurrentAddress and not read elsewhere in this class.
     */
    private String currentAddress;

    /**
     * Loading here means every caller of getInstance sees groups already read from, or defaulted
     * into, the database.
     */
    private DeviceGroupManager() {
        loadGroups();
    }

    /**
     * Double-checked creation: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both passed the outer check from building two managers.
     */
    public static DeviceGroupManager getInstance() {
        if (instance == null) {
            synchronized (DeviceGroupManager.class) {
                if (instance == null) {
                    instance = new DeviceGroupManager();
                }
            }
        }
        return instance;
    }

    /**
     * Matches on groupId, so the group's own entry and every device entry in it get the new name,
     * and each row is written back with its own update.
     */
    private void updateGroupName(int group, String name) {
        for (DeviceEntry device : devices) {
            if (device.getGroupId() == group) {
                device.setGroupName(name);
                SmartLedApplication.getDatabase().update(device);
            }
        }
    }

    /**
     * Selection is exclusive across all groups: a bean is set selected only if its address equals
     * the argument, so a null address clears every selection.
     */
    private void selectDevice(String address) {
        for (DeviceGroup g : groups) {
            for (DeviceBean device : g.getDevices()) {
                device.setSelected(device.getAddress().equals(address));
            }
        }
    }

    private void loadGroups() {
        groups = new ArrayList<>();
        // A null result falls through to createDefaultGroups, while a non-null result, even an
        // empty one, returns before the defaults are built.
        devices = SmartLedApplication.getDatabase().queryAll();
        if (devices != null) {
            try {
                // Device entries are appended to the group named by bits 16 to 31 of their
                // position, e.g. 0x00020003 goes to group 2. The low bits are not read here, so
                // beans keep the order the entries arrive in. A device entry whose group has not
                // been read yet makes get throw, which lands in the catch.
                for (DeviceEntry entry : devices) {
                    // a negative position marks a group entry: -(group id + 1)
                    if (entry.getPosition() < 0) {
                        DeviceGroup group;
                        // Positions -1 and -2 are the two built-in groups, and their names come
                        // from string resources instead of the stored name. The id is -position -
                        // 1, so -2 gives id 1.
                        if (entry.getPosition() == -1)
                            group = new DeviceGroup(SmartLedApplication.getAppContext().getString(R.string.string_nearby_devices), entry.getPosition() * -1 - 1, false);
                        else if (entry.getPosition() == -2) {
                            group = new DeviceGroup(SmartLedApplication.getAppContext().getString(R.string.string_recent_devices), entry.getPosition() * -1 - 1, false);
                            group.setSelected(true);
                        } else
                            group = new DeviceGroup(entry.getGroupName(), entry.getPosition() * -1 - 1, false);
                        // Inserting at the front turns entries read in descending id order into a
                        // list in ascending id order, e.g. entries for ids 2, 1, 0 end up as
                        // groups 0, 1, 2.
                        groups.add(0, group);
                    } else
                        // device entry: position holds the group id in its upper 16 bits
                        groups.get(0xFFFF & (entry.getPosition() >> 16)).getDevices().add(new DeviceBean(entry.getAddress(), entry.getDeviceName(), DeviceBean.STATE_DISCONNECTED));
                }
                // Skips createDefaultGroups, which would otherwise add two more groups on top of
                // the ones just read.
                return;
            } catch (Exception e) {
                e.printStackTrace();
                // The database is cleared so the same entries are not read again. Defaults replace
                // them below, in place of the groups read so far.
                groups.clear();
                SmartLedApplication.getDatabase().deleteAll();
            }
        }
        // Reached when the query returned null or reading failed.
        createDefaultGroups();
    }

    /**
     * Builds group 0 (nearby) and group 1 (recent, selected) with entries at positions -1 and -2.
     * The recent entry goes first in devices so that group entries stay in descending id order.
     * Each insert returns a row id, which is stored on its entry for later updates and deletes.
     */
    private void createDefaultGroups() {
        devices = new ArrayList<>();
        groups.add(new DeviceGroup(SmartLedApplication.getAppContext().getString(R.string.string_nearby_devices), 0, false));
        groups.add(new DeviceGroup(SmartLedApplication.getAppContext().getString(R.string.string_recent_devices), 1, false));
        groups.get(1).setSelected(true);
        DeviceEntry nearby = new DeviceEntry(null, null, 0, groups.get(0).getName(), -1);
        DeviceEntry recent = new DeviceEntry(null, null, 1, groups.get(1).getName(), -2);
        devices.add(recent);
        devices.add(nearby);
        nearby.setId(SmartLedApplication.getDatabase().insert(nearby));
        recent.setId(SmartLedApplication.getDatabase().insert(recent));
    }

    /**
     * The new id equals the current group count, so ids stay 0..n-1. Its entry's position is -(id
     * + 1): a third group gets id 2 and position -3. The entry goes to devices index 0 to keep
     * descending id order.
     */
    public int addGroup(String name) {
        DeviceGroup group = new DeviceGroup(name, groups.size(), false);
        groups.add(group);
        DeviceEntry entry = new DeviceEntry(null, null, group.getId(), name, (group.getId() + 1) * -1);
        devices.add(0, entry);
        entry.setId(SmartLedApplication.getDatabase().insert(entry));
        return group.getId();
    }

    /**
     * index is both the list index and the id of the group to drop. The steps run in this order:
     * fix currentGroup, renumber group entries with higher ids, delete the group's own entry,
     * renumber the device entries of later groups, delete this group's device entries, then lower
     * the ids of later DeviceGroups and drop the group.
     */
    public void removeGroup(int index) {
        // Removing the selected group falls back to group 1. Removing one before it shifts
        // currentGroup down by one, so it keeps pointing at the same group once the list shrinks.
        if (index == currentGroup) {
            currentGroup = 1; // default group
            groups.get(currentGroup).setSelected(true);
        } else if (index < currentGroup) {
            currentGroup--;
            groups.get(index).setSelected(true);
        }

        // update group id (group)
        for (int i = 0; i < groups.size() - index - 1; ++i) {
            // Group entries sit in descending id order, so the first groups.size() - index - 1 of
            // them belong to groups with higher ids. Each drops its id by one and its position
            // rises by one, e.g. id 3 at -4 becomes id 2 at -3.
            devices.get(i).setGroupId(devices.get(i).getGroupId() - 1);
            devices.get(i).setPosition(devices.get(i).getPosition() + 1);
            SmartLedApplication.getDatabase().update(devices.get(i));
        }

        // delete group
        SmartLedApplication.getDatabase().delete(devices.get(groups.size() - index - 1).getId());

        // remove data from list
        devices.remove(groups.size() - index - 1);

        // index in list of the first entry of the later groups (after remove group)
        int laterGroupsStart = groups.size() - 1;

        // Summing through group index itself makes laterGroupsStart the end of that group's
        // entries, which is the first entry of later groups.
        for (int i = 0; i <= index; ++i)
            if (i != 0)
                laterGroupsStart += groups.get(i).getDevices().size();

        // index in list of the last+1 entry of the later groups (after remove group)
        int laterGroupsEnd = laterGroupsStart;
        // With groups of sizes 5, 2, 3, 1 and index 2, three group entries remain, so
        // laterGroupsStart is 3 + 2 + 3 = 8 and laterGroupsEnd is 8 + 1 = 9. Group 0's size never
        // counts.
        for (int i = index + 1; i < groups.size(); ++i)
            laterGroupsEnd += groups.get(i).getDevices().size();

        // update items' linked group id
        for (int i = laterGroupsStart; i < laterGroupsEnd; ++i) {
            devices.get(i).setGroupId(devices.get(i).getGroupId() - 1);
            // Rewrites bits 16 to 31 with the new id and keeps the slot in bits 0 to 15, e.g.
            // 0x00030002 becomes 0x00020002.
            devices.get(i).setPosition((devices.get(i).getPosition() & 0xFFFF) | (devices.get(i).getGroupId() << 16));
            SmartLedApplication.getDatabase().update(devices.get(i));
        }

        // delete items in group from database
        for (int i = 0; i < groups.get(index).getDevices().size(); ++i) {
            // The removed group's entries end at laterGroupsStart. Deleting at laterGroupsStart
            // minus its size, over and over, removes them front to back. The size stays fixed
            // because the beans are removed only at the end.
            SmartLedApplication.getDatabase().delete(devices.get(laterGroupsStart - groups.get(index).getDevices().size()).getId());
            devices.remove(laterGroupsStart - groups.get(index).getDevices().size());
        }

        // update items in groups behind
        for (int i = index + 1; i < groups.size(); ++i)
            groups.get(i).setId(groups.get(i).getId() - 1);

        // remove data from groups list
        groups.remove(index);
    }

    /**
     * group is a list index. The bean is removed first, so the renumbering range below uses the
     * group's size after removal.
     */
    public void removeDevice(int group, int index) {
        groups.get(group).getDevices().remove(index);

        // Device entries start after the groups.size() group entries. The sizes of groups
        // 1..group-1 are then added, skipping group 0, to reach the start of this group's entries.
        int entryIndex = groups.size();
        for (int i = 0; i < group; ++i)
            if (i != 0)
                entryIndex += groups.get(i).getDevices().size();

        // before remove
        entryIndex += index;

        // removed from database
        SmartLedApplication.getDatabase().delete(devices.get(entryIndex).getId());

        // after remove
        devices.remove(entryIndex);

        // Renumbers the entries that followed the removed one in the same group, lowering each
        // slot by one. With four beans and index 1, the size is now 3, so entries entryIndex and
        // entryIndex + 1 (old slots 2 and 3) become slots 1 and 2.
        for (int i = entryIndex; i < entryIndex - index + groups.get(group).getDevices().size(); ++i) {
            devices.get(i).setPosition(devices.get(i).getPosition() - 1);
            SmartLedApplication.getDatabase().update(devices.get(i));
        }
    }

    /**
     * The group is looked up by list index, then its entries are matched by the group's id, which
     * equals index while ids stay contiguous.
     */
    public void renameGroup(int index, String name) {
        DeviceGroup group = groups.get(index);
        group.setName(name);
        updateGroupName(group.getId(), name);
    }

    /**
     * Updates every bean with this address in every group, because one device can sit in several
     * groups, and resets its time to 0. A null address changes nothing.
     */
    public void updateDeviceState(String address, int state, boolean confirmConnected) {
        for (DeviceGroup g : groups) {
            for (DeviceBean device : g.getDevices())
                if (address != null && address.equals(device.getAddress())) {
                    device.setState(state);
                    device.setTime(0);
                    device.setConfirmConnected(confirmConnected);
                }
        }
    }

    /**
     * Each device is added without override and appended at the end, so addresses already in the
     * group are skipped.
     */
    public void addDevices(List<DeviceBean> deviceBeans, int group) {
        for (DeviceBean device : deviceBeans)
            addDevice(device, group, false, false);
    }

    // group - index of the destination group
    public void addDevice(DeviceBean device, int group, boolean override, boolean addOnTop) {
        DeviceEntry entry;

        // Override first removes the first bean with this address, together with its entry and
        // row, so re-adding moves the device instead of duplicating it.
        if (override)
            for (int i = 0; i < groups.get(group).getDevices().size(); ++i)
                if (groups.get(group).getDevices().get(i).getAddress().equals(device.getAddress())) {
                    removeDevice(group, i);
                    break;
                }

        // Without override, a device whose address is already in the group is left out.
        if (override || DeviceFinder.findByAddress(groups.get(group).getDevices(), device.getAddress()) == null) {
            int entryIndex = groups.size();
            // The group stores this new bean, not the caller's argument.
            DeviceBean sourceDevice = new DeviceBean(device);
            if (addOnTop) {
                // Slot 0 in the low 16 bits puts the new entry on top, e.g. group 2 gives
                // 0x00020000.
                entry = new DeviceEntry(
                        device.getAddress(),
                        device.getDeviceName(),
                        groups.get(group).getId(),
                        groups.get(group).getName(),
                        groups.get(group).getId() << 16
                );

                // The sum stops before the group itself, so entryIndex lands at the start of its
                // entries. Those entries are then shifted one slot down to make room.
                for (int i = 0; i < group; ++i)
                    if (i != 0)
                        entryIndex += groups.get(i).getDevices().size();
                for (int i = entryIndex; i < groups.get(group).getDevices().size() + entryIndex; ++i) {
                    devices.get(i).setPosition(devices.get(i).getPosition() + 1);
                    SmartLedApplication.getDatabase().update(devices.get(i));
                }

                groups.get(group).getDevices().add(0, sourceDevice);
            } else {
                // The slot equals the current bean count, e.g. group 2 with three beans gives
                // position 0x00020003.
                entry = new DeviceEntry(
                        device.getAddress(),
                        device.getDeviceName(),
                        groups.get(group).getId(),
                        groups.get(group).getName(),
                        groups.get(group).getId() << 16 | groups.get(group).getDevices().size()
                );

                // Including the group itself puts entryIndex at the end of its entries.
                for (int i = 0; i <= group; ++i)
                    if (i != 0)
                        entryIndex += groups.get(i).getDevices().size();

                groups.get(group).getDevices().add(sourceDevice);
            }

            // entryIndex was computed before the bean joined the group, so it matches the entry
            // list as it stood. The insert stores the row id on the entry.
            devices.add(entryIndex, entry);
            entry.setId(SmartLedApplication.getDatabase().insert(entry));
        }
    }

    /**
     * Returns null when the group has no beans. Otherwise it returns a list, possibly empty, of
     * the addresses whose beans are connected and confirmed.
     */
    public List<String> getAddressesInGroup(int group) {
        List<String> addresses = null;
        for (DeviceBean b : groups.get(group).getDevices()) {
            if (addresses == null)
                addresses = new ArrayList<>();
            if (b.getState() == DeviceBean.STATE_CONNECTED && b.isConfirmConnected())
                addresses.add(b.getAddress());
        }
        return addresses;
    }

    /**
     * Returns the first bean in group 1 that is both connected and confirmed, or null.
     */
    public DeviceBean getConnectedDevice() {
        // connected devices in recent list
        for (DeviceBean d : groups.get(1).getDevices())
            if (d.getState() == DeviceBean.STATE_CONNECTED && d.isConfirmConnected())
                return d;
        return null;
    }

    public void setCurrentAddress(String address) {
        this.currentAddress = address;
        selectDevice(address);
    }

    /**
     * Follows the same null-versus-empty rule as getAddressesInGroup, but collects names from
     * group 1.
     */
    public List<String> getConnectedNames() {
        List<String> names = null;
        for (DeviceBean b : groups.get(1).getDevices()) {
            if (names == null)
                names = new ArrayList<>();
            if (b.getState() == DeviceBean.STATE_CONNECTED && b.isConfirmConnected())
                names.add(b.getDeviceName());
        }
        return names;
    }

    /**
     * Clears selection on every group first, so only the chosen one stays selected.
     */
    public void setCurrentGroup(int group) {
        for (DeviceGroup g : groups) {
            g.setSelected(false);
        }
        groups.get(group).setSelected(true);
        currentGroup = group;
    }

    /**
     * Checks group 1 only, and a bean found there that is not confirmed counts as not connected.
     */
    public boolean isDeviceConnected(String address) {
        for (DeviceBean device : groups.get(1).getDevices())
            if (device.getAddress().equals(address) && device.getState() == DeviceBean.STATE_CONNECTED && device.isConfirmConnected())
                return true;
        return false;
    }

    /**
     * Returns the manager's own list, not a copy.
     */
    public List<DeviceGroup> getGroups() {
        return groups;
    }

    /**
     * Follows the same rule as getAddressesInGroup, applied to currentGroup.
     */
    public List<String> getCurrentAddresses() {
        List<String> addresses = null;
        for (DeviceBean b : groups.get(currentGroup).getDevices()) {
            if (addresses == null)
                addresses = new ArrayList<>();
            if (b.getState() == DeviceBean.STATE_CONNECTED && b.isConfirmConnected())
                addresses.add(b.getAddress());
        }
        return addresses;
    }

    /**
     * Counts distinct addresses of counted-type beans that are found in group 0 or connected in
     * group 1. The set keeps an address present in both groups from counting twice. Confirmation
     * is not checked here.
     */
    public int countConnectedDevices() {
        Set<String> connectedDevices = new HashSet<>();

        for (DeviceBean device : groups.get(0).getDevices()) {
            if (device.getDeviceType() == DeviceBean.TYPE_COUNTED) {
                if (device.getState() == DeviceBean.STATE_FOUND)
                    connectedDevices.add(device.getAddress());
            }
        }

        for (DeviceBean device : groups.get(1).getDevices()) {
            if (device.getDeviceType() == DeviceBean.TYPE_COUNTED) {
                if (device.getState() == DeviceBean.STATE_CONNECTED)
                    connectedDevices.add(device.getAddress());
            }
        }

        return connectedDevices.size();
    }
}
