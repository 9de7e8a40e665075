/*
 * Carries one database row between DeviceDatabase and its callers; the constructor leaves id at
 * zero, and queryAll sets it from the _id column.
 */
package wl.smartled.beans;

/**
 * One row of the device database. A group entry has a null address and position -(group id + 1);
 * a device entry has position (group id << 16) | index in group.
 */
public class DeviceEntry {

    private long id;
    private String address;
    private String deviceName;
    private int groupId;
    private String groupName;
    /**
     * Sorting by position puts every group entry before every device entry, since group entries
     * are negative. For example group 2 is stored as -3, and its second device as (2 << 16) | 1 =
     * 131073.
     */
    private int position;

    public DeviceEntry(String address, String deviceName, int groupId, String groupName, int position) {
        this.address = address;
        this.deviceName = deviceName;
        this.groupId = groupId;
        this.groupName = groupName;
        this.position = position;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
