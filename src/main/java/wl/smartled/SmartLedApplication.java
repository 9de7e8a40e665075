/*
 * Builds the application context and the device database once per process and hands both out
 * through the static getters; both stay null until onCreate has run.
 */
package wl.smartled;

import android.app.Application;
import android.content.Context;

import wl.smartled.database.DeviceDatabase;

public class SmartLedApplication extends Application {

    private static Context appContext;
    private static DeviceDatabase database;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        database = new DeviceDatabase(appContext);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static DeviceDatabase getDatabase() {
        return database;
    }
}
