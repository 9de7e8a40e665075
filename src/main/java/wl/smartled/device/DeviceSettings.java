package wl.smartled.device;

/**
 * ModeSettings and EffectSettings lock on this class while creating their instances.
 */
public class DeviceSettings {
}
