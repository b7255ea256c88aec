/*
 * Shows the wake-up alarm settings and writes each change straight to AppPreferences. onCreateView
 * loads the stored time and both switch states into the views. Tapping the time opens a
 * three-wheel picker; its submit turns the hour, minute and AM/PM indices into milliseconds since
 * midnight, saves them and relabels the text with formatTime. The picker's conversion and
 * formatTime work on the same millisecond value, so each must stay the inverse of the other.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.alarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.listener.CustomListener;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Alarm tab: the wake-up time and whether the pillow vibrates and the phone rings then. The
 * alarms are armed from these settings when tracking starts.
 */
public class AlarmFragment extends Fragment {

    /**
     * Set in onCreateView before any listener is attached, so every listener below can use it.
     */
    private AppPreferences settings;
    private TextView alarmTimeText;
    /**
     * Kept as a field because the submit and cancel buttons of its custom layout refer back to it;
     * they are wired while the builder runs but can only be clicked after the picker is assigned.
     */
    private OptionsPickerView alarmTimePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alarm, container, false);
        settings = AppPreferences.getInstance(getContext());

        alarmTimeText = (TextView) rootView.findViewById(R.id.alarm_time_tv);
        // The stored value is milliseconds since midnight; 27,000,000 shows as "7:30 AM".
        alarmTimeText.setText(formatTime(settings.getAlarmTime()));
        alarmTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlarmTimePicker();
            }
        });

        Switch vibrationSwitch = (Switch) rootView.findViewById(R.id.alarm_vibration_sw);
        // The checked state is set before the listener is attached, so restoring it does not write
        // the same value back.
        vibrationSwitch.setChecked(settings.isAlarmVibration());
        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.saveAlarmVibration(isChecked);
            }
        });

        Switch soundSwitch = (Switch) rootView.findViewById(R.id.alarm_sound_sw);
        soundSwitch.setChecked(settings.isAlarmSound());
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.saveAlarmSound(isChecked);
            }
        });
        return rootView;
    }

    /** Milliseconds since midnight as "h:mm AM". */
    private String formatTime(long time) {
        // Whole minutes since midnight: 45,000,000 ms gives 750 minutes, hour 12 % 12 = 0 shown as
        // 12, and PM because 750 / 60 = 12 is not below 12, so "12:30 PM".
        int minutes = (int) (time / DateUtils.MINUTE_IN_MILLIS);
        int hour = minutes / 60 % 12;
        String unit = getString(minutes / 60 < 12 ? R.string.setting_profile_am : R.string.setting_profile_pm);
        return String.format(Locale.US, "%d:%02d %s", hour == 0 ? 12 : hour, minutes % 60, unit);
    }

    /** The same 12-hour, minute and AM/PM wheels as the wake-up time of the profile. */
    private void showAlarmTimePicker() {
        final ArrayList<String> hourList = new ArrayList<>();
        final ArrayList<String> minuteList = new ArrayList<>();
        final ArrayList<String> unitList = new ArrayList<>();
        // Hour labels run 1 to 12, so index i shows hour i + 1; minute labels 0 to 59 equal their
        // index.
        for (int i = 1; i <= 12; i++) hourList.add(String.valueOf(i));
        for (int i = 0; i < 60; i++) minuteList.add(String.valueOf(i));
        unitList.add(getString(R.string.setting_profile_am));
        unitList.add(getString(R.string.setting_profile_pm));

        alarmTimePicker = new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int hourIndex, int minuteIndex, int unitIndex, View v) {
                // 12 o'clock is hour 0, so 12 AM is midnight and 12 PM is noon.
                long time = ((hourIndex + 1) % 12 * 60 + minuteIndex) * 60000L + unitIndex * 12 * 3600000L;
                // Worked example: hour index 6 ("7"), minute 30 and PM index 1 give (7 × 60 + 30)
                // × 60,000 + 43,200,000 = 70,200,000 ms, which formatTime shows as "7:30 PM".
                settings.saveAlarmTime(time);
                alarmTimeText.setText(formatTime(time));
            }
        }).setLayoutRes(R.layout.pickerview_custom, new CustomListener() {
            @Override
            public void customLayout(View v) {
                ((TextView) v.findViewById(R.id.pickerview_title)).setText("Set alarm time");
                v.findViewById(R.id.pickerview_submit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hands the wheels' current indices to the select listener above, which
                        // saves them; cancel only dismisses, so nothing is stored.
                        alarmTimePicker.returnData();
                        alarmTimePicker.dismiss();
                    }
                });
                v.findViewById(R.id.pickerview_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alarmTimePicker.dismiss();
                    }
                });
            }
        }).setLabels(getString(R.string.setting_profile_h), getString(R.string.setting_profile_min), "").build();

        // Three independent wheels that are not linked, so every hour accepts every minute and
        // either half of the day.
        alarmTimePicker.setNPicker(hourList, minuteList, unitList);
        int minutes = (int) (settings.getAlarmTime() / DateUtils.MINUTE_IN_MILLIS);
        // Inverts the submit formula: hour 0 (midnight) selects index 11, the "12" label, with AM;
        // hour 13 selects index 0, the "1" label, with PM.
        alarmTimePicker.setSelectOptions((minutes / 60 + 11) % 12, minutes % 60, minutes / 60 < 12 ? 0 : 1);
        alarmTimePicker.show();
    }
}
