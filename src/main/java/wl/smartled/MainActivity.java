/*
 * Shows the timing screen and opens a link to every device of group 1 each time the activity is
 * created. The fragment is added only on a fresh start, because after a restore the fragment
 * manager brings it back itself.
 */
package wl.smartled;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import wl.smartled.beans.DeviceBean;
import wl.smartled.controller.DeviceController;
import wl.smartled.device.DeviceGroupManager;
import wl.smartled.fragment.TimingFragment;

/**
 * Shows the timing screen and connects to the devices of the recent group (group 1).
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TimingFragment()).commit();
        }
        // Runs on every creation, including a restore; DeviceController.connect skips addresses
        // that already hold a link, so no second link is opened.
        for (DeviceBean device : DeviceGroupManager.getInstance().getGroups().get(1).getDevices()) {
            DeviceController.getInstance().connect(this, device.getAddress());
        }
    }
}
