/*
 * Groups device beans under a name and id, with a flag for the current selection. getDevices
 * returns the live list, so anything added to it changes the group directly, as the tests do for
 * group 0.
 */
package wl.smartled.beans;

import java.util.ArrayList;
import java.util.List;

public class DeviceGroup {

    private String name;
    private int id;
    private boolean selected;
    private List<DeviceBean> devices = new ArrayList<>();

    public DeviceGroup(String name, int id, boolean selected) {
        this.name = name;
        this.id = id;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<DeviceBean> getDevices() {
        return devices;
    }
}
