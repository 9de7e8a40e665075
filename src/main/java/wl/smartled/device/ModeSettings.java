/*
 * Holds a second shared, in-memory set of lighting values with the same fields as EffectSettings,
 * all starting at zero or false. It is reached through getInstance and changed by plain setters
 * with no range checks, and its field declarations follow the methods.
 */
package wl.smartled.device;

public class ModeSettings {

    private static ModeSettings instance;

    public void setPower(boolean power) {
        this.power = power;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getSpeed() {
        return speed;
    }

    /**
     * Lazy double-checked creation under the DeviceSettings.class lock, which it shares with
     * EffectSettings.
     */
    public static ModeSettings getInstance() {
        if (instance == null) {
            synchronized (DeviceSettings.class) {
                if (instance == null)
                    instance = new ModeSettings();
            }
        }
        return instance;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private ModeSettings() {
    }

    private int brightness = 0;
    private int speed = 0;
    private int pattern = 0;
    private int mode = 0;

    private boolean power = false;

    private int color = 0;
    private int temperature = 0;
    private int interval = 0;
    private int duration = 0;
    private boolean enabled = false;
}
