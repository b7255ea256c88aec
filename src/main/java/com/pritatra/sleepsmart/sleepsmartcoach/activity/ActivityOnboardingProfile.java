/*
 * Collects a user profile during onboarding and stores it when the user saves. The form has a name
 * field, gender radio buttons and five tappable text views, and each text view opens its own wheel
 * picker. When a picker is confirmed, it writes the shown text and the underlying value (in the
 * view's tag) back to that view. The height and weight pickers also record the chosen unit in
 * heightUnit or weightUnit, and they share unitIndex to track which unit list their wheels
 * currently show. On save, the tags are validated, height and weight are converted into both unit
 * systems, a BMI is derived, and the profile is handed to the cloud uploader, the local database
 * and the preferences before the activity finishes with RESULT_OK.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperUserProfile;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.CloudDataUploader;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActivityOnboardingProfile extends AppCompatActivity {

    private EditText nameInput;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    /**
     * Each picker-backed view carries its real value in its tag. Birth date is a Long in millis,
     * height is a Double in inches or centimetres, weight is a Double in pounds or kilograms, and
     * ideal sleep and wakeup time are Long millis. The save handler reads these tags rather than
     * parsing the text.
     */
    private TextView birthDateView;
    private TextView heightView;
    private TextView weightView;
    private TextView idealSleepView;
    private TextView wakeupTimeView;

    private Button saveButton;

    /**
     * Supplies the latest stored profile, which seeds the name field and the birth date, ideal
     * sleep and wakeup pickers; the new profile is inserted into it on save.
     */
    private SleepDatabase profileStore;
    private AppPreferences unitPreferences;

    private OptionsPickerView birthDatePicker;
    private OptionsPickerView heightPicker;
    private OptionsPickerView weightPicker;
    private OptionsPickerView idealSleepPicker;
    private OptionsPickerView wakeupTimePicker;

    /**
     * Records which unit list (0 for imperial, 1 for metric) the open height or weight picker is
     * showing. Both pickers share this field, so each show method resets it before the picker
     * appears.
     */
    private int unitIndex = 0;
    /**
     * Both stay null until the matching picker is confirmed. They decide how the picker reopens
     * and which conversion branch the save handler takes.
     */
    private String heightUnit = null, weightUnit = null;

    /**
     * Inflated in onCreate; initViews looks up every widget through it, so it must be set first.
     */
    private View contentView;

    /**
     * Builds a three-wheel year/month/day picker, positions it on the stored birth date, and on
     * confirm writes a formatted date plus a midnight millis tag into birthDateView.
     */
    public void showBirthDatePicker(Context context) {
        final ArrayList<String> years = new ArrayList<>();
        final ArrayList<String> month_arr = new ArrayList<>();
        final ArrayList<String> day_arr = new ArrayList<>();

        final WrapperUserProfile profile = profileStore.getLatestProfile();
        // Long.MAX_VALUE is treated as "no birth date stored" further down.
        long birthDate = profile.getAge();

        int currYear = Calendar.getInstance().get(Calendar.YEAR);
        // Produces 101 years, from the current year minus 100 up to the current year, so a year's
        // index is its offset from currYear-100.
        for(int i=currYear-100;i<=currYear;i++) {
            years.add(String.valueOf(i));
        }
        for(int i=1;i<=12;i++) {
            month_arr.add(String.valueOf(i));
        }
        // Every month offers days 1 to 31; no per-month length check is made here.
        for(int i=1;i<=31;i++) {
            day_arr.add(String.valueOf(i));
        }

        birthDatePicker = new OptionsPickerView.Builder(context, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                SimpleDateFormat format = new SimpleDateFormat("MMM/dd yyyy");
                format.getTimeZone().setRawOffset(0);

                // The wheel indices are mapped back through the same lists, so index 0 on the
                // month wheel means January.
                int year = Integer.valueOf(years.get(options1));
                int month = Integer.valueOf(month_arr.get(options2));
                int date = Integer.valueOf(day_arr.get(options3));

                Calendar cal = Calendar.getInstance();
                cal.getTimeZone().setRawOffset(0);
                // Calendar months are zero-based, hence month-1. Calendar is lenient by default,
                // so an out-of-range day rolls forward; for example, February 31, 2001 becomes
                // March 3.
                cal.set(year, month-1, date, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                birthDateView.setText( format.format(new Date(cal.getTimeInMillis())) );
                // This millis value is what the save handler reads as the birth date; the text is
                // only for display.
                birthDateView.setTag( (Long)cal.getTimeInMillis());
            }
        })
                .setLayoutRes(R.layout.pickerview_custom,new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        // Replaces the library's default header. Submit pushes the current wheel
                        // positions through onOptionsSelect, and cancel dismisses without changing
                        // any view.
                        final TextView tvTitle = (TextView) v.findViewById(R.id.pickerview_title);

                        final TextView tvSubmit = (TextView) v.findViewById(R.id.pickerview_submit);
                        final TextView tvCancel = (TextView) v.findViewById(R.id.pickerview_cancel);

                        tvTitle.setText("Set birth date");

                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // returnData fires onOptionsSelect with the current wheel indices;
                                // it must run before dismiss so the view is updated.
                                birthDatePicker.returnData();
                                birthDatePicker.dismiss();
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                birthDatePicker.dismiss();
                            }
                        });
                    }
                })
                .setLabels(getResources().getString(R.string.setting_profile_y), getResources().getString(R.string.setting_profile_mon), getResources().getString(R.string.setting_profile_d))
                .build();

        // The wheel data has to be set before setSelectOptions, because selection indices refer to
        // these lists.
        birthDatePicker.setNPicker(years, month_arr, day_arr);
        if(birthDate == Long.MAX_VALUE) {
            // With no stored date, only the year wheel is positioned: index 70 is currYear-30, for
            // example 1994 when the current year is 2024.
            birthDatePicker.setSelectOptions(70);
        }
        else {
            Calendar cal = Calendar.getInstance();
            cal.getTimeZone().setRawOffset(0);
            cal.setTimeInMillis(birthDate);
            int birthYear = cal.get(Calendar.YEAR);
            int birthMonth = cal.get(Calendar.MONTH);
            int birthDay = cal.get(Calendar.DAY_OF_MONTH);

            // Calendar.MONTH is already zero-based, so it matches the month wheel index directly,
            // while the day needs minus one because the day list starts at 1.
            birthDatePicker.setSelectOptions(years.indexOf(String.valueOf(birthYear)),birthMonth,birthDay-1);
        }

        birthDatePicker.show();
    }

    /**
     * Clears focus from the name field and hides the soft keyboard using that field's window
     * token. Each picker and radio click calls it first so the keyboard does not cover the wheels.
     */
    public void hideKeyboard(EditText editText, Context context) {
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Builds a height picker whose first two wheels show either feet/inches or metres/centimetres,
     * and whose third wheel chooses between those unit pairs. Confirming stores the total in
     * inches or in centimetres.
     */
    public void showHeightPicker(Context context) {
        final ArrayList<String> feet = new ArrayList<>();
        final ArrayList<String> inch = new ArrayList<>();
        final ArrayList<String> cm = new ArrayList<>();
        final ArrayList<String> m = new ArrayList<>();

        final ArrayList<String> units = new ArrayList<>();

        // Gives feet 0 to 9, inches 0 to 11, metres 0 to 2 and centimetres 0 to 99; the cm and
        // inch wheels carry the remainder under the larger unit.
        for(int i=0;i<10;i++) {
            feet.add(String.valueOf(i));
        }
        for(int i=0;i<12;i++) {
            inch.add(String.valueOf(i));
        }
        for(int i=0;i<3;i++) {
            m.add(String.valueOf(i));
        }
        for(int i=0;i<100;i++) {
            cm.add(String.valueOf(i));
        }

        // The position in this list is the unit index: 0 for ft,in and 1 for m,cm. The confirm
        // handler and the reopen logic both depend on this order.
        units.add("ft,in");
        units.add("m,cm");

        heightPicker = new OptionsPickerView.Builder(context, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // Third wheel at 0 means imperial. For example, 5 ft 7 in shows as "5 ft 7 inch"
                // and stores 5*12+7 = 67.0 in the tag.
                if(options3 == 0) {
                    int feet_intvalue = Integer.valueOf(feet.get(options1));
                    int inch_intvalue = Integer.valueOf(inch.get(options2));

                    heightView.setText(String.format(Locale.US, "%d ft %d inch", feet_intvalue, inch_intvalue));
                    heightView.setTag( (Double)(feet_intvalue*12 + inch_intvalue * 1.0) );
                }
                else {

                    int m_intvalue = Integer.valueOf(m.get(options1));
                    int cm_intvalue = Integer.valueOf(cm.get(options2));

                    // For metric, 1 m 75 cm shows as "175 cm" and stores 175.0, so the tag is
                    // always whole centimetres in this branch.
                    heightView.setText(String.format(Locale.US, "%d cm", m_intvalue*100 + cm_intvalue));
                    heightView.setTag( (Double)(m_intvalue*100 + cm_intvalue * 1.0) );


                }

                // Set after the tag so that reopening and saving interpret the tag in the unit
                // that was just confirmed.
                heightUnit = units.get(options3);
            }

        })
                .setLayoutRes(R.layout.pickerview_custom,new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        final TextView tvTitle = (TextView) v.findViewById(R.id.pickerview_title);

                        final TextView tvSubmit = (TextView) v.findViewById(R.id.pickerview_submit);
                        final TextView tvCancel = (TextView) v.findViewById(R.id.pickerview_cancel);
                        // The third wheel is the unit selector; its listener swaps the first two
                        // wheels' data when the unit changes.
                        WheelView options3 = (WheelView) v.findViewById(R.id.options3);

                        tvTitle.setText("Set Height");

                        tvSubmit.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                heightPicker.returnData();
                                heightPicker.dismiss();
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                heightPicker.dismiss();
                            }
                        });

                        options3.setOnItemSelectedListener(new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int index) {
                                // Data is swapped only when the unit wheel moves to a different
                                // unit than unitIndex records, because swapping resets the wheels.
                                // Switching resets them to 5 ft 0 in or 1 m 30 cm, and unitIndex
                                // is updated to the new unit.
                                if(options3.getCurrentItem() != unitIndex) {
                                    if(options3.getCurrentItem() == 0) { //ft + inch
                                        heightPicker.setNPicker(feet, inch, units);
                                        heightPicker.setSelectOptions(5, 0, 0);
                                        unitIndex = 0;
                                    }
                                    else { //m + cm
                                        heightPicker.setNPicker(m, cm, units);
                                        heightPicker.setSelectOptions(1, 30, 1);
                                        unitIndex = 1;
                                    }
                                }
                            }
                        });
                    }
                })
                .build();

        // Reopening restores the last confirmed value in its own unit rather than reading the
        // stored profile.
        if("m,cm".equals(heightUnit)) {
            // The tag holds a Double here, so it is unboxed and truncated to whole centimetres.
            int heightCentimeter = (int) ((double)heightView.getTag());
            heightPicker.setNPicker(m, cm, units);
            heightPicker.setSelectOptions(heightCentimeter/100,heightCentimeter%100,1);
            unitIndex = 1;
        }
        else if("ft,in".equals(heightUnit)) {
            int heightInch = (int) ((double)heightView.getTag());
            heightPicker.setNPicker(feet, inch, units);

            // Splits inches back into wheels; for example, 67 gives 67/12 = 5 ft and 67%12 = 7 in.
            heightPicker.setSelectOptions(heightInch/12,heightInch%12,0);
            unitIndex = 0;
        }
        else {
            // With no confirmed height yet, the picker opens on 5 ft 0 in.
            heightPicker.setNPicker(feet, inch, units);
            heightPicker.setSelectOptions(5, 0, 0);
            unitIndex = 0;
        }
        heightPicker.show();
    }

    /**
     * Builds a two-wheel weight picker in which the first wheel is the amount and the second is
     * the unit (lb or kg); switching the unit swaps the amount list. Confirming stores the whole
     * number in the chosen unit.
     */
    public void showWeightPicker(Context context) {
        final ArrayList<String> pound = new ArrayList<>();
        final ArrayList<String> kilogram = new ArrayList<>();
        final ArrayList<String> units = new ArrayList<>();

        for(int i=0;i<300;i++) {
            pound.add(String.valueOf(i));
        }
        for(int i=0;i<140;i++) {
            kilogram.add(String.valueOf(i));
        }


        units.add("lb");
        units.add("kg");

        weightPicker = new OptionsPickerView.Builder(context, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                int pound_intvalue;
                // Index 0 on the unit wheel is lb and index 1 is kg, following the order of the
                // units list.
                if(options2 == 0) {

                    pound_intvalue = Integer.valueOf(pound.get(options1));


                    weightView.setText(String.format(Locale.US, "%d lbs", pound_intvalue));

                }
                else {

                    pound_intvalue = Integer.valueOf(kilogram.get(options1));
                    weightView.setText(String.format(Locale.US, "%d kg", pound_intvalue));

                }
                // The tag holds the amount in whichever unit was chosen, and weightUnit records
                // which one, so both must be read together.
                weightView.setTag( (Double)(pound_intvalue * 1.0) );
                weightUnit = units.get(options2);
            }
        })
                .setLayoutRes(R.layout.pickerview_custom,new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        final TextView tvTitle = (TextView) v.findViewById(R.id.pickerview_title);

                        final TextView tvSubmit = (TextView) v.findViewById(R.id.pickerview_submit);
                        final TextView tvCancel = (TextView) v.findViewById(R.id.pickerview_cancel);
                        WheelView options2 = (WheelView) v.findViewById(R.id.options2);

                        tvTitle.setText("Set Weight");
                        tvSubmit.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                weightPicker.returnData();
                                weightPicker.dismiss();
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                weightPicker.dismiss();
                            }
                        });

                        options2.setOnItemSelectedListener(new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int index) {
                                // As with height, the amount list is swapped only on an actual
                                // unit change, resetting to 140 lb or 60 kg.
                                if(options2.getCurrentItem() != unitIndex) {
                                    if(options2.getCurrentItem() == 0) { //lb
                                        weightPicker.setNPicker(pound, units, null);
                                        weightPicker.setSelectOptions(140,0);
                                        unitIndex = 0;
                                    }
                                    else { //kg
                                        weightPicker.setNPicker(kilogram, units, null);
                                        weightPicker.setSelectOptions(60,1);
                                        unitIndex = 1;
                                    }
                                }
                            }
                        });
                    }
                })
                .build();

        // A default list is installed first; each branch below then installs the list that matches
        // the confirmed unit.
        weightPicker.setNPicker(pound, units, null);
        if("kg".equals(weightUnit)) {
            int weightKg = (int) ((double)weightView.getTag());
            weightPicker.setNPicker(kilogram, units, null);
            // Because the kg list starts at 0, the stored kilogram value is its own wheel index;
            // for example, 72 kg selects index 72.
            weightPicker.setSelectOptions(weightKg,1);
            unitIndex = 1;
        }
        else if("lb".equals(weightUnit)) {
            int weightLb = (int) ((double)weightView.getTag());
            weightPicker.setNPicker(pound, units, null);
            weightPicker.setSelectOptions(weightLb,0);
            unitIndex = 0;
        }
        else {
            weightPicker.setNPicker(pound, units, null);
            // With no confirmed weight yet, the picker opens on 140 lb.
            weightPicker.setSelectOptions(140, 0, 0);
            unitIndex=0;
        }

        weightPicker.show();
    }

    /**
     * Builds an hours/minutes picker for the ideal sleep amount, seeded from the stored profile.
     * Confirming writes the text and a duration in millis.
     */
    public void showIdealSleepPicker(Context context) {
        long idealSleepTime;

        final ArrayList<String> hours = new ArrayList<>();
        final ArrayList<String> minutes = new ArrayList<>();

        final WrapperUserProfile profile = profileStore.getLatestProfile();

        for(int i=0;i<24;i++) {
            hours.add(String.valueOf(i));
        }
        // Minutes run from 0 to 55 in steps of five, so the wheel index is the minute value
        // divided by 5.
        for(int i=0;i<12;i++) {
            minutes.add(String.valueOf(i * 5));
        }

        idealSleepTime = profile.getIdealSleepAmount();

        idealSleepPicker = new OptionsPickerView.Builder(context, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                int hour = Integer.valueOf(hours.get(options1));
                int minute = Integer.valueOf(minutes.get(options2));



                idealSleepView.setText( String.format(Locale.US, getResources().getString(R.string.setting_profile_d_hours_d_minute), hour , minute) );
                // For example, 7 h 30 min gives (7*60+30)*60*1000 = 27,000,000 ms.
                idealSleepView.setTag( (Long)( (hour*60+minute)*60*1000L));
            }
        })
                .setLayoutRes(R.layout.pickerview_custom,new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        final TextView tvTitle = (TextView) v.findViewById(R.id.pickerview_title);

                        final TextView tvSubmit = (TextView) v.findViewById(R.id.pickerview_submit);
                        final TextView tvCancel = (TextView) v.findViewById(R.id.pickerview_cancel);

                        tvTitle.setText("Set ideal sleep amount");

                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                idealSleepPicker.returnData();
                                idealSleepPicker.dismiss();
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                idealSleepPicker.dismiss();
                            }
                        });
                    }
                })
                .setLabels(getResources().getString(R.string.setting_profile_h), getResources().getString(R.string.setting_profile_min), "")
                .build();

        idealSleepPicker.setNPicker(hours, minutes, null);

        // Long.MAX_VALUE is treated as unset, and the picker opens on 8 hours.
        if(idealSleepTime == Long.MAX_VALUE) {
            idealSleepPicker.setSelectOptions(8);
        }
        else {
            Calendar cal = Calendar.getInstance();
            cal.getTimeZone().setRawOffset(0);
            // The stored duration is read back as a time of day through Calendar's hour and minute
            // fields.
            cal.setTimeInMillis(idealSleepTime);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);

            // Minutes are matched by their text, so only multiples of five from 0 to 55 find an
            // entry in this list.
            idealSleepPicker.setSelectOptions(hours.indexOf(String.valueOf(hour)), minutes.indexOf(String.valueOf(minute)));
        }

        idealSleepPicker.show();
    }

    /**
     * Builds a 12-hour wakeup time picker, seeded from the stored profile. Confirming stores the
     * time as millis since midnight, with PM adding twelve hours.
     */
    public void showWakeupTimePicker(Context context) {
        long wakeupTime;

        final ArrayList<String> am_or_pm = new ArrayList<>();
        final ArrayList<String> hours = new ArrayList<>();
        final ArrayList<String> minutes = new ArrayList<>();

        final WrapperUserProfile profile = profileStore.getLatestProfile();

        am_or_pm.add(getResources().getString(R.string.setting_profile_am));
        am_or_pm.add(getResources().getString(R.string.setting_profile_pm));

        // Hours are listed as 1 to 12, so index 11 holds 12.
        for(int i=1;i<=12;i++) {
            hours.add(String.valueOf(i));
        }
        for(int i=0;i<60;i++) {
            minutes.add(String.valueOf(i));
        }

        wakeupTime = profile.getWakeTime();

        wakeupTimePicker = new OptionsPickerView.Builder(context, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                SimpleDateFormat format = new SimpleDateFormat("a hh:mm");
                format.getTimeZone().setRawOffset(0);

                String dayOrnight = am_or_pm.get(options3);
                int hour = Integer.valueOf(hours.get(options1));
                // Maps 12 to 0, so 12 AM becomes midnight and 12 PM becomes noon once the PM
                // offset is added.
                hour %= 12;
                int minute = Integer.valueOf(minutes.get(options2));

                // For example, 7:30 PM gives (7*60+30)*60*1000 = 27,000,000, and then 43,200,000
                // is added for PM, giving 70,200,000. The largest result, 11:59 PM, still fits in
                // an int before widening.
                long timeMillis = (hour*60 + minute) * 60 * 1000;

                // PM is detected by comparing the label text to the PM string resource, so the
                // list and this check must use the same resource.
                if(dayOrnight.equals(getResources().getString(R.string.setting_profile_pm))) {
                    timeMillis += 12 * 60 * 60 * 1000;
                }

                wakeupTimeView.setText( format.format(new Date(timeMillis)));
                wakeupTimeView.setTag( (Long)timeMillis );
            }
        })
                .setLayoutRes(R.layout.pickerview_custom,new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        final TextView tvTitle = (TextView) v.findViewById(R.id.pickerview_title);

                        final TextView tvSubmit = (TextView) v.findViewById(R.id.pickerview_submit);
                        final TextView tvCancel = (TextView) v.findViewById(R.id.pickerview_cancel);

                        tvTitle.setText("Set wakeup time");

                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                wakeupTimePicker.returnData();
                                wakeupTimePicker.dismiss();
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                wakeupTimePicker.dismiss();
                            }
                        });
                    }
                })
                .setLabels(getResources().getString(R.string.setting_profile_h), getResources().getString(R.string.setting_profile_min), "")
                .build();

        // The third wheel is AM/PM, which is why the confirm handler reads the period from
        // options3 and the hour from options1.
        wakeupTimePicker.setNPicker(hours, minutes, am_or_pm);

        if(wakeupTime == Long.MAX_VALUE) {
            // When unset, index 7 selects hour 8, so the picker opens on 8:00 AM.
            wakeupTimePicker.setSelectOptions(7, 0, 0);
        }
        else {
            Calendar cal = Calendar.getInstance();
            cal.getTimeZone().setRawOffset(0);
            cal.setTimeInMillis(wakeupTime);
            int hour = cal.get(Calendar.HOUR);
            // Calendar.HOUR is 0..11, the hour list runs 1..12
            if(hour == 0) {
                hour = 12;
            }
            int minute = cal.get(Calendar.MINUTE);
            // AM_PM is 0 for AM and 1 for PM, matching the order in which am_or_pm was filled.
            int amOrPm = cal.get(Calendar.AM_PM);

            wakeupTimePicker.setSelectOptions(hours.indexOf(String.valueOf(hour)), minutes.indexOf(String.valueOf(minute)), amOrPm);
        }

        wakeupTimePicker.show();
    }

    /**
     * Looks up every widget in contentView and wires its click handler. Each field view opens its
     * picker after hiding the keyboard, and save validates the form and persists it.
     */
    public void initViews() {
        nameInput = (EditText) contentView.findViewById(R.id.setting_profile_name_et);

        maleRadio = (RadioButton) contentView.findViewById(R.id.setting_profile_gender_male);
        maleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The radios only dismiss the keyboard; their checked state is read at save time.
                hideKeyboard(nameInput, getApplicationContext());
            }
        });
        femaleRadio = (RadioButton) contentView.findViewById(R.id.setting_profile_gender_female);
        femaleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(nameInput, getApplicationContext());
            }
        });

        birthDateView = (TextView) contentView.findViewById(R.id.setting_profile_age_et);
        birthDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(nameInput, getApplicationContext());

                showBirthDatePicker(ActivityOnboardingProfile.this);
            }
        });

        heightView = (TextView) contentView.findViewById(R.id.setting_profile_height_tv);
        heightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(nameInput, getApplicationContext());

                showHeightPicker(ActivityOnboardingProfile.this);
            }
        });

        weightView = (TextView) contentView.findViewById(R.id.setting_profile_weight_tv);
        weightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(nameInput, getApplicationContext());

                showWeightPicker(ActivityOnboardingProfile.this);
            }
        });

        idealSleepView = (TextView) contentView.findViewById(R.id.setting_profile_idealsleepamount_tv);
        idealSleepView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(nameInput, getApplicationContext());

                showIdealSleepPicker(ActivityOnboardingProfile.this);
            }
        });

        wakeupTimeView = (TextView) contentView.findViewById(R.id.setting_profile_wakeuptime_tv);
        wakeupTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(nameInput, getApplicationContext());

                showWakeupTimePicker(ActivityOnboardingProfile.this);
            }
        });

        View cancelButton = contentView.findViewById(R.id.setting_profile_cancel_btn);
        // Onboarding offers no cancel button; leaving is handled through onBackPressed.
        cancelButton.setVisibility(View.GONE);

        saveButton = (Button) contentView.findViewById(R.id.setting_profile_save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(nameInput, getApplicationContext());

                // Every field must be filled and the height tag must be non-zero. The empty-text
                // check runs before the height tag is unboxed, so an unset tag is never cast
                // because of short-circuit evaluation.
                if(nameInput.getText().toString().trim().equals("")  ||
                        !(maleRadio.isChecked() || femaleRadio.isChecked()) ||
                        birthDateView.getText().toString().equals("") ||
                        heightView.getText().toString().equals("") || (double) heightView.getTag() == 0 ||
                        weightView.getText().toString().equals("") ||
                        idealSleepView.getText().toString().equals("") ||
                        wakeupTimeView.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_please_completely_fill_out_your_profile_to_continue), Toast.LENGTH_SHORT).show();
                    return;
                }

                String name = nameInput.getText().toString();
                String gender = maleRadio.isChecked() ? "Male" : "Female";
                // The tags are reliable only because validation passed; each is set exactly when
                // its view's text is set.
                long d_age = (long) birthDateView.getTag();
                long d_idealsleepamount = (Long) idealSleepView.getTag();
                long d_wakeuptime = (Long) wakeupTimeView.getTag();

                double d_height_feet;
                double d_height_cm;
                double d_weight_pound;
                double d_weight_kg;

                // Derives both height values from the one confirmed unit. The metric tag is
                // centimetres and is converted to inches; otherwise the tag already holds inches.
                if("m,cm".equals(heightUnit)) {
                    d_height_cm = (double)heightView.getTag();
                    // For example, 175 cm times 0.3937 gives about 68.9 in.
                    d_height_feet = (double)heightView.getTag() * 0.3937009871006012;
                }
                else { //ft,in
                    d_height_cm =  (double)heightView.getTag() * 2.5399999618530273;
                    d_height_feet = (double)heightView.getTag();
                }

                if("kg".equals(weightUnit)) {
                    d_weight_kg = (double)weightView.getTag();
                    // For example, 72 kg gives about 158.7 lb; in the lb branch, 150 lb gives
                    // about 68.04 kg.
                    d_weight_pound =  (double)weightView.getTag() * 2.204619884490967;
                }
                else { //lb
                    d_weight_pound =  (double)weightView.getTag();
                    d_weight_kg = (double)weightView.getTag() * 0.4535920023918152;
                }

                WrapperUserProfile profile = new WrapperUserProfile();
                profile.setName( name );
                profile.setAge( d_age );
                profile.setGender( gender );
                // Both arguments carry the same height, the first in inches and the second in
                // centimetres.
                profile.setHeight( d_height_feet, d_height_cm );

                profile.setWeight( d_weight_pound, d_weight_kg);

                profile.setIdealSleepAmount( d_idealsleepamount );
                profile.setWakeTime( d_wakeuptime );
                profile.setDate(System.currentTimeMillis());

                // BMI from pounds and inches
                double bmi = (double) ( d_weight_pound * 703 / (d_height_feet*d_height_feet));
                // For example, 150 lb and 70 in give 150*703/4900, which is about 21.5. The
                // height-tag zero check in validation keeps the divisor non-zero.
                profile.setBMI( bmi );

                // The same profile object goes to the cloud uploader and then to the local
                // database.
                CloudDataUploader.getInstance(getApplicationContext()).saveUserProfile(profile);

                profileStore.insertProfile(profile);

                // here save units
                unitPreferences.saveUnits(heightUnit, weightUnit);
                // Keeps the units and the sleep and wake settings in preferences alongside the
                // stored profile.
                unitPreferences.saveIdealSleepAndWakeTime(d_idealsleepamount, d_wakeuptime);

                Intent intent = new Intent();
                // RESULT_OK tells the caller the profile was saved; back navigation reports
                // RESULT_CANCELED instead.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Looks up the platform's status_bar_height dimension and returns its pixel size, or 0 if the
     * resource is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Leaves without saving, so the caller receives RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both singletons must be set before initViews, because the save handler and the pickers
        // use them.
        profileStore = SleepDatabase.getInstance(getApplicationContext());
        unitPreferences = AppPreferences.getInstance(getApplicationContext());

        // Inflated without a parent so that its padding and background can be set before it
        // becomes the content view.
        contentView = getLayoutInflater().inflate(R.layout.fragment_setting_profile, null, false);
        contentView.setBackgroundResource(R.drawable.concept1_2_background);

        // The top padding keeps the form below the status bar, and the bottom padding leaves 110
        // dp free.
        contentView.setPadding(0, getStatusBarHeight(), 0, DisplayUtils.dpToPx(getApplicationContext(), 110.0F));
        setContentView(contentView);

        // Must follow setContentView, because it finds widgets through contentView.
        initViews();

        WrapperUserProfile profile = profileStore.getLatestProfile();
        // Only the name is prefilled; the other fields start empty, so the user must confirm each
        // picker before save passes validation.
        nameInput.setText(profile.getName());
    }
}
