/*
 * Holds one shared, in-memory set of lighting effect values: brightness, speed, mode, power,
 * color, temperature, duration and an enabled flag, all starting at zero or false. Callers get the
 * single instance from getInstance, then read or write fields through plain setters and getters.
 * Nothing here checks ranges or stores the values anywhere else.
 */
package wl.smartled.device;

public class EffectSettings {

    /**
     * Created lazily by getInstance and never replaced.
     */
    private static EffectSettings instance;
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

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private EffectSettings() {
    }

    /**
     * Double-checked creation locks on DeviceSettings.class, the same lock ModeSettings uses, so
     * creating either singleton waits while the other is being created.
     */
    public static EffectSettings getInstance() {
        if (instance == null) {
            synchronized (DeviceSettings.class) {
                if (instance == null)
                    instance = new EffectSettings();
            }
        }
        return instance;
    }

    public void setPower(boolean power) {
        this.power = power;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public boolean isPower() {
        return power;
    }

    public int getColor() {
        return color;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
    }

    public int getDuration() {
        return duration;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
