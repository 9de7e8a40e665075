/*
 * Resets the named singletons, or by default the four app singletons, by writing null into their
 * private static instance field, so the next getInstance builds a fresh object.
 */
package wl.smartled;

import wl.smartled.controller.DeviceController;
import wl.smartled.device.DeviceGroupManager;
import wl.smartled.device.EffectSettings;
import wl.smartled.device.ModeSettings;

/**
 * Robolectric gives each test a fresh Application and database, but the app's singletons live on
 * across tests; clearing one also plays a restart of the process for it.
 */
public class Singletons {

    public static void clear(Class<?>... classes) throws ReflectiveOperationException {
        for (Class<?> c : classes.length > 0 ? classes : new Class<?>[]{DeviceGroupManager.class, DeviceController.class, ModeSettings.class, EffectSettings.class}) {
            // Each class must declare a static field named instance; otherwise getDeclaredField
            // throws NoSuchFieldException.
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
