/*
 * Shows and edits an on timer and an off timer on the connected device, reading them through a
 * Handler-driven state machine and writing each change back. Polling starts when the view is
 * created or the fragment is shown again: STATE_POLL checks the connected device once a second
 * and, on a new address, starts a chain of read steps spaced 200 ms apart. Replies arrive in
 * onDeviceDataReceived and are posted onto the same handler, so each one is checked against
 * whatever state holds when it runs, and only a reply that matches the current step is applied.
 * Timer values live in the shared EffectSettings and ModeSettings singletons; pickers, switches
 * and week selectors update them and then post MSG_ALARM_ON_ADVANCED_SETTINGS or
 * MSG_ALARM_OFF_ADVANCED_SETTINGS to send the stored values.
 */
package wl.smartled.fragment;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Locale;

import wl.smartled.listener.DataListener;
import wl.smartled.beans.DeviceBean;
import wl.smartled.device.DeviceGroupManager;
import wl.smartled.device.EffectSettings;
import wl.smartled.device.ModeSettings;
import wl.smartled.controller.DeviceController;
import wl.smartled.rgb.alitove.R;
import wl.smartled.views.SwitchButton;
import wl.smartled.views.WeekSelectView;

/**
 * Acts as its own listener for clicks, device data, switch toggles and week selections, and each
 * callback tells its source apart by comparing the view reference against the stored fields.
 */
public class TimingFragment extends Fragment implements View.OnClickListener, DataListener, SwitchButton.OnSwitchListener, WeekSelectView.OnWeekSelectListener {

    /**
     * The values 100 and 200 to 207 also serve as Handler message codes, so a step can copy
     * msg.what straight into state; STATE_IDLE is never sent as a message.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_POLL = 100;
    private static final int STATE_PREPARE_POLL = 200;
    private static final int STATE_SELECT_ALARM_ON = 201;
    private static final int STATE_SELECT_ALARM_OFF = 202;
    private static final int STATE_READ_ALARM_ON = 203;
    private static final int STATE_READ_ALARM_OFF = 204;
    private static final int STATE_QUERY_MAIN_TIMING = 205;
    private static final int STATE_TIMING_LOADED = 206;
    private static final int STATE_READ_ALL_TIMING = 207;
    /**
     * Read by onDeviceDataReceived to decide which reply format it accepts; in STATE_IDLE no reply
     * is accepted.
     */
    private int state = STATE_IDLE;

    /**
     * Chosen apart from the state codes so these sends never change state and never disturb a read
     * in progress.
     */
    private static final int MSG_ALARM_ON_ADVANCED_SETTINGS = 101;
    private static final int MSG_ALARM_OFF_ADVANCED_SETTINGS = 102;

    /**
     * Cleared in onDestroyView so a recreated view has its children looked up and its listeners
     * attached again.
     */
    private boolean viewInitialized = false;
    /**
     * True once the read chain for deviceAddress has reached STATE_TIMING_LOADED; while it stays
     * true and the same device stays connected, the poll does not read again.
     */
    private boolean deviceLoaded = false;
    /**
     * Selects both the read chain (two slot reads for TYPE_SEPARATE_TIMING, one combined read
     * otherwise) and the reply format onDeviceDataReceived parses.
     */
    private int deviceType;
    private int deviceFunctionType;
    /**
     * Every send and request goes to this address, and replies from any other address are dropped.
     */
    private String deviceAddress;

    private View baseLayout;
    /**
     * On a newly found device allLayout is shown and baseLayout is hidden.
     */
    private View allLayout;

    private View baseModeLayout;
    private WeekSelectView alarmOnWeekSelect, alarmOffWeekSelect;
    private LinearLayout alarmOnTimeLayout, alarmOffTimeLayout;
    private SwitchButton alarmOnSwitch, alarmOffSwitch, baseAlarmOnSwitch, baseAlarmOffSwitch;
    private TextView alarmOnTimeText, alarmOffTimeText, baseAlarmOnTimeText, baseAlarmOffTimeText;
    private TextView modeText;
    private TimePickerDialog baseAlarmOnTimePicker, baseAlarmOffTimePicker;
    /**
     * Non-null while the mode dialog is open, which keeps further taps from opening a second one;
     * the dialog's select and cancel callbacks reset it to null.
     */
    private TimingBaseModeSelectDialogFragment alarmModeDialog;
    /**
     * Kept as fields so a new tap can dismiss a dialog that is still showing, and so hiding or
     * destroying the view can dismiss it.
     */
    private TimePickerDialog alarmOnTimePicker, alarmOffTimePicker;

    // Polls the connected device and reads its timer settings step by step
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Sends the on timer: hour from getBrightness, minute from getSpeed, then a byte
            // holding the low seven bits of getMode with bit 7 set when isPower is true. For
            // example, mode 0x15 with power on gives 0x95, and with power off gives 0x15. The 0
            // before true is the same slot value the on-timer select step sends and the on-timer
            // reply carries in byte 6.
            if (msg.what == MSG_ALARM_ON_ADVANCED_SETTINGS) {
                DeviceController.getInstance().sendTimingSettings(getContext(), deviceAddress,
                        EffectSettings.getInstance().getBrightness(),
                        EffectSettings.getInstance().getSpeed(),
                        0,
                        (EffectSettings.getInstance().getMode() & 0x7F) | (EffectSettings.getInstance().isPower() ? 0x80 : 0x00),
                        0,
                        true);
            } else if (msg.what == MSG_ALARM_OFF_ADVANCED_SETTINGS) {
                // Same layout for the off timer: hour from getColor, minute from getTemperature,
                // the low seven bits of getDuration with bit 7 from isEnabled, and slot value 1,
                // which matches the off-timer select step and reply.
                DeviceController.getInstance().sendTimingSettings(getContext(), deviceAddress,
                        EffectSettings.getInstance().getColor(),
                        EffectSettings.getInstance().getTemperature(),
                        0,
                        (EffectSettings.getInstance().getDuration() & 0x7F) | (EffectSettings.getInstance().isEnabled() ? 0x80 : 0x00),
                        1,
                        true);
            } else if (msg.what == STATE_READ_ALARM_ON) {
                // state must be set before the request goes out, because the reply handler only
                // accepts the on-slot frame while state is STATE_READ_ALARM_ON.
                state = msg.what;
                DeviceController.getInstance().requestTimingData(getContext(), deviceAddress, false);
                // STATE_PREPARE_POLL acts as a timeout. If no matching reply arrives within 200
                // ms, the state changes, later replies are ignored, and the next poll restarts the
                // read from the first step.
                messageHandler.sendEmptyMessageDelayed(STATE_PREPARE_POLL, 200);
            } else if (msg.what == STATE_READ_ALARM_OFF) {
                state = msg.what;
                DeviceController.getInstance().requestTimingData(getContext(), deviceAddress, false);
                messageHandler.sendEmptyMessageDelayed(STATE_PREPARE_POLL, 200);
            } else if (msg.what == STATE_SELECT_ALARM_ON) {
                // In the TYPE_SEPARATE_TIMING chain the steps run select on, read on, select off,
                // read off, query main timing, loaded. Select and query steps schedule their own
                // next step after 200 ms; the read steps move forward only when the reply handler
                // gets a matching frame.
                state = STATE_SELECT_ALARM_ON;
                // Slot 0 is written with fixed values before the read so that the following
                // request returns the on timer; the read runs 200 ms later.
                DeviceController.getInstance().sendTimingSettings(getContext(), deviceAddress, 255, 255, 255, 0, 0, false);
                messageHandler.sendEmptyMessageDelayed(STATE_READ_ALARM_ON, 200);
            } else if (msg.what == STATE_SELECT_ALARM_OFF) {
                state = STATE_SELECT_ALARM_OFF;
                // Slot 1 plays the same role for the off timer.
                DeviceController.getInstance().sendTimingSettings(getContext(), deviceAddress, 255, 255, 255, 0, 1, false);
                messageHandler.sendEmptyMessageDelayed(STATE_READ_ALARM_OFF, 200);
            } else if (msg.what == STATE_QUERY_MAIN_TIMING) {
                state = STATE_QUERY_MAIN_TIMING;
                // The chain does not wait for a reply to this request; STATE_TIMING_LOADED follows
                // after 200 ms either way.
                DeviceController.getInstance().requestMainTiming(getContext(), deviceAddress, false);
                messageHandler.sendEmptyMessageDelayed(STATE_TIMING_LOADED, 200);
            } else if (msg.what == STATE_TIMING_LOADED) {
                // Marking the device as loaded makes the next STATE_POLL step see the same
                // address and only keep polling for a device change.
                deviceLoaded = true;
                state = STATE_TIMING_LOADED;
                messageHandler.sendEmptyMessageDelayed(STATE_PREPARE_POLL, 200);
            } else if (msg.what == STATE_PREPARE_POLL) {
                // Setting this state is what lets the coming STATE_POLL re-arm itself; it runs
                // 1000 ms later.
                state = msg.what;
                messageHandler.sendEmptyMessageDelayed(STATE_POLL, 1000);
            } else if (msg.what == STATE_POLL) {
                // getConnectedDevice may return null, in which case address stays null and the
                // poll only waits.
                DeviceBean selectedDevice = DeviceGroupManager.getInstance().getConnectedDevice();
                String address = null;
                if (selectedDevice != null) {
                    address = selectedDevice.getAddress();
                }
                // Three outcomes: no device connected means wait; the same device already loaded
                // means wait; anything else (a new address, or the same address with deviceLoaded
                // false after a timeout) starts a read. For example, with "A" loaded, A still
                // connected keeps waiting, while a switch to "B" loads B.
                if (address == null || (deviceLoaded && address.equals(deviceAddress))) {
                    // Only a poll that follows STATE_PREPARE_POLL re-arms itself. A STATE_POLL
                    // message that arrives after the state has moved on ends the loop, so two
                    // polling loops never run at once.
                    if (state != STATE_PREPARE_POLL) {
                        return;
                    }
                    // A disconnect after a device was loaded clears deviceLoaded, so reconnecting
                    // to the same address reads its timers again.
                    if (deviceAddress != null && address == null) {
                        deviceLoaded = false;
                    }
                    // state is still STATE_PREPARE_POLL here, so this re-armed poll passes the
                    // check again and the loop repeats once a second.
                    messageHandler.sendEmptyMessageDelayed(STATE_POLL, 1000);
                } else {
                    // Address and types are recorded before the first step is posted, because the
                    // steps and the reply matching read them.
                    deviceAddress = address;
                    deviceFunctionType = selectedDevice.getDeviceFunctionType();
                    deviceType = selectedDevice.getDeviceType();
                    // Stays false until the chain reaches STATE_TIMING_LOADED, so a read that
                    // times out is retried on the next poll.
                    deviceLoaded = false;

                    allLayout.setVisibility(View.VISIBLE);
                    baseLayout.setVisibility(View.GONE);

                    if (deviceType == DeviceBean.TYPE_SEPARATE_TIMING) {
                        // sendEmptyMessage only queues the first step; it runs after this handler
                        // returns and then overwrites state.
                        messageHandler.sendEmptyMessage(STATE_SELECT_ALARM_ON);
                    } else {
                        messageHandler.sendEmptyMessage(STATE_READ_ALL_TIMING);
                    }

                    // Until the first step runs, state is STATE_POLL, so any stray STATE_POLL
                    // message that arrives returns without re-arming.
                    state = STATE_POLL;
                }
            } else if (msg.what == STATE_READ_ALL_TIMING) {
                // For device types other than TYPE_SEPARATE_TIMING both timers come back in a
                // single frame. That frame is applied only if it arrives while state is still
                // STATE_READ_ALL_TIMING, meaning within the 200 ms before STATE_QUERY_MAIN_TIMING
                // runs.
                state = STATE_READ_ALL_TIMING;
                DeviceController.getInstance().requestTimingData(getContext(), deviceAddress, false);
                messageHandler.sendEmptyMessageDelayed(STATE_QUERY_MAIN_TIMING, 200);
            }
        }
    };

    /**
     * Stops every pending step so nothing is sent while the fragment is hidden or its view is gone
     * and the data listener is detached.
     */
    private void cancelPendingMessages() {
        // Removes messages by code only; Runnables already posted by onDeviceDataReceived carry
        // none of these codes and still run.
        messageHandler.removeMessages(STATE_PREPARE_POLL);
        messageHandler.removeMessages(STATE_SELECT_ALARM_ON);
        messageHandler.removeMessages(STATE_SELECT_ALARM_OFF);
        messageHandler.removeMessages(STATE_READ_ALARM_ON);
        messageHandler.removeMessages(STATE_READ_ALARM_OFF);
        messageHandler.removeMessages(STATE_QUERY_MAIN_TIMING);
        messageHandler.removeMessages(STATE_TIMING_LOADED);
        messageHandler.removeMessages(STATE_POLL);
        messageHandler.removeMessages(STATE_READ_ALL_TIMING);
        messageHandler.removeMessages(MSG_ALARM_ON_ADVANCED_SETTINGS);
        messageHandler.removeMessages(MSG_ALARM_OFF_ADVANCED_SETTINGS);
    }

    private void showModeName(int mode) {
        // mode is used as a direct index, so it must lie within the R.array.modes string array.
        String[] names = getResources().getStringArray(R.array.modes);
        modeText.setText(names[mode]);
    }

    private void updateAlarmTimeTexts() {
        // Both timers are stored as two separate numbers shown as zero-padded hour and minute; for
        // example, 7 and 5 show as "07:05".
        alarmOnTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", EffectSettings.getInstance().getBrightness(), EffectSettings.getInstance().getSpeed()));
        alarmOffTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", EffectSettings.getInstance().getColor(), EffectSettings.getInstance().getTemperature()));
    }

    private void updateBaseTimeTexts() {
        // Same format, but read from ModeSettings for the base layout.
        baseAlarmOnTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", ModeSettings.getInstance().getBrightness(), ModeSettings.getInstance().getSpeed()));
        baseAlarmOffTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", ModeSettings.getInstance().getColor(), ModeSettings.getInstance().getTemperature()));
    }

    @Override
    public void onWeekSelected(View view, int mode) {
        // The selector value is stored through setMode for the on timer and setDuration for the
        // off timer, then sent at once; the send keeps only its low seven bits and puts the switch
        // flag in bit 7.
        if (alarmOnWeekSelect == view) {
            EffectSettings.getInstance().setMode(mode);
            messageHandler.sendEmptyMessage(MSG_ALARM_ON_ADVANCED_SETTINGS);
        } else if (alarmOffWeekSelect == view) {
            EffectSettings.getInstance().setDuration(mode);
            messageHandler.sendEmptyMessage(MSG_ALARM_OFF_ADVANCED_SETTINGS);
        }
    }

    @Override
    public void onSwitchToggled(View view, boolean isOn) {
        // Each switch updates its flag and resends the whole timer, so the stored time and week
        // value go out again with it.
        if (view == alarmOnSwitch) {
            EffectSettings.getInstance().setPower(isOn);
            messageHandler.sendEmptyMessage(MSG_ALARM_ON_ADVANCED_SETTINGS);
        } else if (view == alarmOffSwitch) {
            EffectSettings.getInstance().setEnabled(isOn);
            messageHandler.sendEmptyMessage(MSG_ALARM_OFF_ADVANCED_SETTINGS);
        } else if (view == baseAlarmOnSwitch) {
            ModeSettings.getInstance().setPower(isOn);
            messageHandler.sendEmptyMessage(MSG_ALARM_ON_ADVANCED_SETTINGS);
        } else if (view == baseAlarmOffSwitch) {
            ModeSettings.getInstance().setEnabled(isOn);
            messageHandler.sendEmptyMessage(MSG_ALARM_OFF_ADVANCED_SETTINGS);
        }
    }

    @Override
    public void onDeviceDataReceived(final String address, final byte[] data) {
        // Posting defers the work to the handler's thread, so state is checked when the Runnable
        // runs and not when the data arrives.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                if (deviceType == DeviceBean.TYPE_SEPARATE_TIMING) {
                    if (state == STATE_READ_ALARM_ON) {
                        if (address != null && address.equals(deviceAddress)) {
                            // The length check comes before any indexing, since the parsing below
                            // reads up to data[8].
                            if (data != null && data.length >= 9) {
                                // Matches the fixed bytes at positions 0, 1, 2 and 8. The (byte)
                                // casts are needed because Java bytes are signed, so a constant
                                // above 0x7F would never equal a byte without them.
                                if (0x7e == data[0] && 0x08 == data[1] && (byte)0x82 == data[2] && (byte)0xef == data[8]) {
                                    // Byte 6 must equal the slot selected for the on timer; a
                                    // frame for slot 1 is ignored and the read times out.
                                    if (0 == data[6]) {
                                        // Byte 3 holds the hour, byte 4 the minute, byte 5 the
                                        // pattern, and byte 7 the week value with the flag in bit
                                        // 7.
                                        EffectSettings.getInstance().setBrightness(data[3]);
                                        EffectSettings.getInstance().setSpeed(data[4]);
                                        EffectSettings.getInstance().setPattern(data[5]);
                                        EffectSettings.getInstance().setMode(data[7]);
                                        // Bytes are signed, so 0x95 arrives as -107; shifting
                                        // right by 7 gives -1 and masking with 0x01 gives 1, so
                                        // power is on. 0x15 gives 0, so power is off.
                                        EffectSettings.getInstance().setPower(1 == ((data[7] >> 7) & 0x01));
                                        if (EffectSettings.getInstance().isPower()) {
                                            alarmOnSwitch.turnOn();
                                        } else {
                                            alarmOnSwitch.turnOff();
                                        }
                                        alarmOnWeekSelect.setWeekSelectStatus(EffectSettings.getInstance().getMode());
                                        updateAlarmTimeTexts();

                                        // Removing STATE_PREPARE_POLL cancels the read timeout
                                        // before the chain moves on to the off slot.
                                        messageHandler.removeMessages(STATE_PREPARE_POLL);
                                        messageHandler.sendEmptyMessageDelayed(STATE_SELECT_ALARM_OFF, 200);
                                    }
                                }
                            }
                        }
                    } else if (state == STATE_READ_ALARM_OFF) {
                        if (address != null && address.equals(deviceAddress)) {
                            if (data != null && data.length >= 9) {
                                if (0x7e == data[0] && 0x08 == data[1] && (byte)0x82 == data[2] && (byte)0xef == data[8]) {
                                    // Byte 6 must be 1, the slot selected for the off timer.
                                    if (1 == data[6]) {
                                        EffectSettings.getInstance().setColor(data[3]);
                                        EffectSettings.getInstance().setTemperature(data[4]);
                                        // Byte 5 goes to setInterval and byte 7 to setDuration,
                                        // with bit 7 as the enabled flag.
                                        EffectSettings.getInstance().setInterval(data[5]);
                                        EffectSettings.getInstance().setDuration(data[7]);
                                        EffectSettings.getInstance().setEnabled(1 == ((data[7] >> 7) & 0x01));
                                        if (EffectSettings.getInstance().isEnabled()) {
                                            alarmOffSwitch.turnOn();
                                        } else {
                                            alarmOffSwitch.turnOff();
                                        }
                                        alarmOffWeekSelect.setWeekSelectStatus(EffectSettings.getInstance().getDuration());
                                        updateAlarmTimeTexts();

                                        messageHandler.removeMessages(STATE_PREPARE_POLL);
                                        // Cancels the timeout again and moves the chain on to the
                                        // main timing query.
                                        messageHandler.sendEmptyMessageDelayed(STATE_QUERY_MAIN_TIMING, 200);
                                    }
                                }
                            }
                        }
                    } else if (state == STATE_TIMING_LOADED) {
                        if (address != null && address.equals(deviceAddress)) {
                            if (data != null && data.length >= 9) {
                                if (0x7e == data[0] && 0x07 == data[1] && (byte)0x83 == data[2] && (byte)0xff == data[7]) {
                                    byte enable = data[8];
                                }
                            }
                        }
                    }
                } else {
                    if (state == STATE_READ_ALL_TIMING) {
                        if (address != null && address.equals(deviceAddress)) {
                            if (data != null && data.length >= 9) {
                                // In this frame only bytes 0 to 2 are checked. The on timer takes
                                // bytes 3 to 5 and the off timer bytes 6 to 8, and pattern and
                                // interval are set to 0 because the frame does not carry them.
                                if (0x7e == data[0] && 0x09 == data[1] && (byte)0x85 == data[2]) {
                                    // No message is removed or sent here; the chain moves on
                                    // through its own 200 ms timer.
                                    EffectSettings.getInstance().setBrightness(data[3]);
                                    EffectSettings.getInstance().setSpeed(data[4]);
                                    EffectSettings.getInstance().setPattern(0);
                                    EffectSettings.getInstance().setMode(data[5]);
                                    EffectSettings.getInstance().setPower(1 == ((data[5] >> 7) & 0x01));
                                    if (EffectSettings.getInstance().isPower()) {
                                        alarmOnSwitch.turnOn();
                                    } else {
                                        alarmOnSwitch.turnOff();
                                    }
                                    alarmOnWeekSelect.setWeekSelectStatus(EffectSettings.getInstance().getMode());
                                    updateAlarmTimeTexts();

                                    // The off timer takes its hour, minute and week-plus-flag from
                                    // bytes 6, 7 and 8.
                                    EffectSettings.getInstance().setColor(data[6]);
                                    EffectSettings.getInstance().setTemperature(data[7]);
                                    EffectSettings.getInstance().setInterval(0);
                                    EffectSettings.getInstance().setDuration(data[8]);
                                    EffectSettings.getInstance().setEnabled(1 == ((data[8] >> 7) & 0x01));
                                    if (EffectSettings.getInstance().isEnabled()) {
                                        alarmOffSwitch.turnOn();
                                    } else {
                                        alarmOffSwitch.turnOff();
                                    }
                                    alarmOffWeekSelect.setWeekSelectStatus(EffectSettings.getInstance().getDuration());
                                    updateAlarmTimeTexts();

                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each picker dismisses any copy of itself that is still showing, then opens a fresh one
        // in 24-hour mode, seeded with the hour and minute currently stored.
        if (view == alarmOnTimeLayout) {
            if (alarmOnTimePicker != null && alarmOnTimePicker.isShowing()) {
                alarmOnTimePicker.dismiss();
            }
            alarmOnTimePicker = new TimePickerDialog(getContext(),
                    TimePickerDialog.THEME_HOLO_LIGHT,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // The picked hour is stored through setBrightness and the minute
                            // through setSpeed, the text is set from the picked values, and the
                            // timer is sent at once.
                            EffectSettings.getInstance().setBrightness(hourOfDay);
                            EffectSettings.getInstance().setSpeed(minute);
                            alarmOnTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
                            messageHandler.sendEmptyMessage(MSG_ALARM_ON_ADVANCED_SETTINGS);
                        }
                    },
                    EffectSettings.getInstance().getBrightness(),
                    EffectSettings.getInstance().getSpeed(),
                    true);
            alarmOnTimePicker.show();
        } else if (view == alarmOffTimeLayout) {
            if (alarmOffTimePicker != null && alarmOffTimePicker.isShowing()) {
                alarmOffTimePicker.dismiss();
            }
            alarmOffTimePicker = new TimePickerDialog(getContext(),
                    TimePickerDialog.THEME_HOLO_LIGHT,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // The off timer stores its hour through setColor and its minute
                            // through setTemperature.
                            EffectSettings.getInstance().setColor(hourOfDay);
                            EffectSettings.getInstance().setTemperature(minute);
                            alarmOffTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
                            messageHandler.sendEmptyMessage(MSG_ALARM_OFF_ADVANCED_SETTINGS);
                        }
                    },
                    EffectSettings.getInstance().getColor(),
                    EffectSettings.getInstance().getTemperature(),
                    true);
            alarmOffTimePicker.show();
        } else if (view == baseAlarmOnTimeText) {
            if (baseAlarmOnTimePicker != null && baseAlarmOnTimePicker.isShowing()) {
                baseAlarmOnTimePicker.dismiss();
            }
            baseAlarmOnTimePicker = new TimePickerDialog(getContext(),
                    TimePickerDialog.THEME_HOLO_LIGHT,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // The base on time is stored in ModeSettings, and the base text is
                            // updated from the picked values.
                            ModeSettings.getInstance().setBrightness(hourOfDay);
                            ModeSettings.getInstance().setSpeed(minute);
                            baseAlarmOnTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
                            messageHandler.sendEmptyMessage(MSG_ALARM_ON_ADVANCED_SETTINGS);
                        }
                    },
                    ModeSettings.getInstance().getBrightness(),
                    ModeSettings.getInstance().getSpeed(),
                    true);
            baseAlarmOnTimePicker.show();
        } else if (view == baseModeLayout) {
            // A tap while the dialog is open does nothing. The current mode is passed under the
            // key "mode" so the dialog can start from it.
            if (alarmModeDialog == null) {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                alarmModeDialog = new TimingBaseModeSelectDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("mode", ModeSettings.getInstance().getMode());
                alarmModeDialog.setArguments(bundle);
                alarmModeDialog.setModeSelectListener(new TimingBaseModeSelectDialogFragment.ModeSelectListener() {
                    @Override
                    public void onModeSelected(int mode) {
                        // Clearing the field lets the next tap open a new dialog; the chosen mode
                        // is stored and its name shown, and no send message is posted.
                        alarmModeDialog = null;
                        ModeSettings.getInstance().setMode(mode);
                        showModeName(mode);
                    }

                    @Override
                    public void onCancel() {
                        alarmModeDialog = null;
                    }
                });
                alarmModeDialog.show(manager, "TimingBaseModeSelectDialogFragment");
            }
        } else if (view == baseAlarmOffTimeText) {
            if (baseAlarmOffTimePicker != null && baseAlarmOffTimePicker.isShowing()) {
                baseAlarmOffTimePicker.dismiss();
            }
            baseAlarmOffTimePicker = new TimePickerDialog(getContext(),
                    TimePickerDialog.THEME_HOLO_LIGHT,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // The base off time is stored through setColor and setTemperature on
                            // ModeSettings.
                            ModeSettings.getInstance().setColor(hourOfDay);
                            ModeSettings.getInstance().setTemperature(minute);
                            baseAlarmOffTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
                            messageHandler.sendEmptyMessage(MSG_ALARM_OFF_ADVANCED_SETTINGS);
                        }
                    },
                    ModeSettings.getInstance().getColor(),
                    ModeSettings.getInstance().getTemperature(),
                    true);
            baseAlarmOffTimePicker.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_timing, container, false);
    }

    @Override
    public void onDestroyView() {
        // The dialogs are dismissed with the view so they do not outlive it.
        if (alarmModeDialog != null) {
            alarmModeDialog.dismiss();
            alarmModeDialog = null;
        }
        // All four pickers go through the same check, because any of them may still be showing.
        for (TimePickerDialog picker : new TimePickerDialog[]{alarmOnTimePicker, alarmOffTimePicker, baseAlarmOnTimePicker, baseAlarmOffTimePicker}) {
            if (picker != null && picker.isShowing()) {
                picker.dismiss();
            }
        }
        // Reading stops until a new view is created, which looks up its views and polls again.
        cancelPendingMessages();
        DeviceController.getInstance().setDataListener(null);
        viewInitialized = false;

        // The superclass call comes last, after this fragment's own cleanup.
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding dismisses the four pickers and stops reading, but leaves the mode dialog as it
        // is.
        if (hidden) {
            if (alarmOnTimePicker != null && alarmOnTimePicker.isShowing()) {
                alarmOnTimePicker.dismiss();
            }
            if (alarmOffTimePicker != null && alarmOffTimePicker.isShowing()) {
                alarmOffTimePicker.dismiss();
            }
            if (baseAlarmOnTimePicker != null && baseAlarmOnTimePicker.isShowing()) {
                baseAlarmOnTimePicker.dismiss();
            }
            if (baseAlarmOffTimePicker != null && baseAlarmOffTimePicker.isShowing()) {
                baseAlarmOffTimePicker.dismiss();
            }
            cancelPendingMessages();

            DeviceController.getInstance().setDataListener(null);
        } else {
            // Redraws the on and off times from EffectSettings before polling resumes.
            updateAlarmTimeTexts();

            DeviceController.getInstance().setDataListener(this);
            // The state is forced to STATE_PREPARE_POLL so the STATE_POLL check allows polling
            // to restart. If the same device is already loaded, it is not read again.
            state = STATE_PREPARE_POLL;
            messageHandler.sendEmptyMessage(STATE_POLL);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up and listeners attached only once per view.
        if (!viewInitialized) {
            // All lookups must come before the text updates below, because those methods write
            // straight into the found views.
            baseLayout = view.findViewById(R.id.id_layout_timing_base);
            allLayout = view.findViewById(R.id.id_layout_timing_all);
            alarmOnWeekSelect = view.findViewById(R.id.id_ws_alarm_on);
            alarmOnWeekSelect.setWeekSelectCallback(this);
            alarmOffWeekSelect = view.findViewById(R.id.id_ws_alarm_off);
            alarmOffWeekSelect.setWeekSelectCallback(this);
            alarmOnTimeLayout = view.findViewById(R.id.id_ll_time_alarm_on);
            alarmOnTimeLayout.setOnClickListener(this);
            alarmOffTimeLayout = view.findViewById(R.id.id_ll_time_alarm_off);
            alarmOffTimeLayout.setOnClickListener(this);
            alarmOnSwitch = view.findViewById(R.id.id_sb_alarm_on);
            alarmOnSwitch.setOnSwitchListener(this);
            alarmOffSwitch = view.findViewById(R.id.id_sb_alarm_off);
            alarmOffSwitch.setOnSwitchListener(this);
            baseAlarmOnSwitch = view.findViewById(R.id.id_sb_timing_base_alarm_on);
            baseAlarmOnSwitch.setOnSwitchListener(this);
            baseAlarmOffSwitch = view.findViewById(R.id.id_sb_timing_base_alarm_off);
            baseAlarmOffSwitch.setOnSwitchListener(this);
            alarmOnTimeText = view.findViewById(R.id.id_tv_timing_alarm_on_time);
            alarmOffTimeText = view.findViewById(R.id.id_tv_timing_alarm_off_time);
            // Placed after both on and off text views are found and before the base views are
            // looked up, because it only touches those two views.
            updateAlarmTimeTexts();
            baseAlarmOnTimeText = view.findViewById(R.id.id_tv_timing_base_alarm_on);
            baseAlarmOnTimeText.setOnClickListener(this);
            baseAlarmOffTimeText = view.findViewById(R.id.id_tv_timing_base_alarm_off);
            baseAlarmOffTimeText.setOnClickListener(this);
            // Runs after both base text views are found.
            updateBaseTimeTexts();
            baseModeLayout = view.findViewById(R.id.id_ll_timing_base_alarm_on_mode);
            baseModeLayout.setOnClickListener(this);
            modeText = view.findViewById(R.id.id_tv_timing_base_alarm_on_mode);
            // Runs after modeText is found and shows the stored ModeSettings mode.
            showModeName(ModeSettings.getInstance().getMode());

            // Set before polling starts, so a second onViewCreated for the same view skips the
            // lookups.
            viewInitialized = true;

            DeviceController.getInstance().setDataListener(this);
            // Clearing deviceLoaded makes the first poll load whatever device is connected.
            deviceLoaded = false;
            // Without STATE_PREPARE_POLL the first STATE_POLL would return without re-arming
            // whenever no device is connected yet.
            state = STATE_PREPARE_POLL;
            messageHandler.sendEmptyMessage(STATE_POLL);
        }
    }
}
