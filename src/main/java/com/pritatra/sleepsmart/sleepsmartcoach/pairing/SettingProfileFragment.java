/*
 * Lets the user view and edit their stored sleep profile: name, gender, birth date, height,
 * weight, ideal sleep amount and wake-up time. onCreateView loads the latest profile from
 * SleepDatabase and the unit choices from AppPreferences into the widgets. Each tappable field
 * opens a wheel picker whose confirm step writes readable text into the TextView and the raw value
 * into that view's tag. heightUnit and weightUnit record which unit the height and weight tags
 * hold, and unitIndex tracks which value lists the open height or weight picker shows. Save
 * validates the fields, fills in both unit systems and BMI, uploads and inserts the profile,
 * stores units and sleep/wake preferences, and then selects tab 6; cancel and back select tab 6
 * without saving.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.pairing;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.OptionsPickerView.Builder;
import com.bigkoo.pickerview.OptionsPickerView.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;
import com.bigkoo.pickerview.lib.WheelView;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.BackHandlingFragment;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperUserProfile;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.CloudDataUploader;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SettingProfileFragment extends BackHandlingFragment {

    /**
     * The inflated layout. initViews looks up every widget in it, so inflation must happen before
     * initViews runs.
     */
    private View rootView;
    /**
     * Each show method builds its picker anew. The picker is kept in a field because the submit
     * and cancel handlers inside its custom layout refer to it, and they only run after build()
     * has returned and assigned the field.
     */
    private OptionsPickerView birthDatePicker, wakeupPicker, idealSleepPicker, heightPicker, weightPicker ;
    /**
     * The text is for display only. Save reads the tags: age holds a Long of birth-date millis,
     * height a Double in inches or cm, weight a Double in lb or kg, ideal sleep a Long duration in
     * ms, and wakeup a Long of ms since midnight.
     */
    private TextView ageText, heightText, weightText, idealSleepText, wakeupText;
    private RadioButton maleRadio, femaleRadio;
    private Button saveButton, cancelButton;
    private EditText nameEditText;
    /**
     * getLatestProfile supplies the initial field values and the preselection for the birth-date,
     * sleep-amount and wake-up pickers; save inserts a new profile here.
     */
    private SleepDatabase Psotre;
    private AppPreferences unitPreferences;
    /**
     * Either "ft,in" or "m,cm", naming the unit of heightText's tag. It is null until read from
     * preferences or chosen in the picker. Save treats anything other than "m,cm" as inches.
     */
    private String heightUnit = null;
    /**
     * Either "lb" or "kg", naming the unit of weightText's tag; save treats anything other than
     * "kg" as pounds.
     */
    private String weightUnit = null;
    /**
     * 0 or 1: which unit's value lists the open height or weight picker currently holds. Both
     * pickers share it, and each show method sets it before calling show().
     */
    private int unitIndex = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both singletons are fetched before fillFields, which reads the latest profile and the
        // saved units from them.
        Psotre = SleepDatabase.getInstance(getContext());
        unitPreferences = AppPreferences.getInstance(getContext());
        rootView = inflater.inflate(R.layout.fragment_setting_profile, container, false);
        initViews();
        // Must follow initViews, because it writes into the widget fields that initViews assigns.
        fillFields();

        return rootView;
    }

    /**
     * Clears focus from the name field and hides the soft keyboard through that field's window
     * token. Every picker-opening click and the save button call it first.
     */
    public void hideKeyboard(EditText editText, Context context){
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    public void showBirthDatePicker(Context context) {
        // Preselection comes from the stored profile, not from ageText's tag, so a date picked but
        // not yet saved is not shown when the picker reopens. Long.MAX_VALUE means no birth date
        // is stored.
        long date=Psotre.getLatestProfile().getAge();
        final ArrayList yearList = new ArrayList<>();
        final ArrayList monthList = new ArrayList<>();
        final ArrayList dayList = new ArrayList<>();
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Covers 101 years, from currentYear-100 through currentYear, so a year's index is year
        // minus (currentYear-100).
        for (int i = (currentYear - 100); i <= currentYear; i++) {
            yearList.add(String.valueOf(i));
        }
        for (int i = 1; i <= 12; i++) {
            monthList.add(String.valueOf(i));
        }
        // Every month gets days 1 to 31.
        for (int i = 1; i <= 31; i++) {
            dayList.add(String.valueOf(i));
        }

         birthDatePicker = new Builder(context,  new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int i_year, int i_month, int i_day, View v) {
                SimpleDateFormat ParseFormat = new SimpleDateFormat("MMM/dd yyyy");
                ParseFormat.getTimeZone().setRawOffset(0);

               // Maps the three wheel indices back through the lists to calendar numbers.
               int year = Integer.valueOf(yearList.get(i_year).toString());
               int month = Integer.valueOf(monthList.get(i_month).toString());
               int day = Integer.valueOf(dayList.get(i_day).toString());

                Calendar calSet = Calendar.getInstance();
                calSet.getTimeZone().setRawOffset(0);
                // Calendar months start at zero, hence month-1. For example, picking 1990, 3, 15
                // gives 15 March 1990 at 00:00:00.000. Calendar is lenient by default, so day 31
                // in a 30-day month carries over into the next month.
                calSet.set(year, month - 1, day, 0, 0, 0);
                calSet.set(Calendar.MILLISECOND, 0);

                ageText.setText(ParseFormat.format(new Date(calSet.getTimeInMillis())));
                // Save reads this millis value back as timeAge.
                ageText.setTag(calSet.getTimeInMillis());
            }
        }).setLayoutRes(R.layout.pickerview_custom, new CustomListener() {
            @Override
            public void customLayout(View v) {
                final TextView tvSubmit = (TextView) v.findViewById(R.id.pickerview_submit);
                final TextView tvCancel = (TextView) v.findViewById(R.id.pickerview_cancel);
                final TextView ttle = (TextView) v.findViewById(R.id.pickerview_title);

                ttle.setText("Set birth date");

                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // returnData passes the current wheel positions to the selection listener
                        // above, which fills ageText, and then the dialog closes.
                        birthDatePicker.returnData();
                        birthDatePicker.dismiss();
                    }
                });
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissing without returnData leaves ageText and its tag unchanged.
                        birthDatePicker.dismiss();

                    }
                });
            }
        }).setLabels(getResources().getString(R.string.setting_profile_y), getResources().getString(R.string.setting_profile_mon), getResources().getString(R.string.setting_profile_d)).build();

        birthDatePicker.setNPicker(yearList, monthList, dayList);

        if(date!=Long.MAX_VALUE){
            Calendar cal = Calendar.getInstance();
            cal.getTimeZone().setRawOffset(0);
            cal.setTimeInMillis(date);
            int year_num=cal.get(Calendar.YEAR);
            int month_num=cal.get(Calendar.MONTH);
            int day_num=cal.get(Calendar.DAY_OF_MONTH);

            // List positions line up with Calendar fields: Calendar.MONTH is zero-based, and so is
            // the index into the list that starts at 1. The day index is day-1, so 15 March
            // becomes month index 2 and day index 14.
            birthDatePicker.setSelectOptions(yearList.indexOf(String.valueOf(year_num)), month_num, day_num-1);

        } else {
            // Index 70 in the year list is currentYear-30.
            birthDatePicker.setSelectOptions(70);
        }
        birthDatePicker.show();
    }

    @Override
    public boolean canHandleBackPress() {
        Log.d("FragmentSettingProfile", "BackPressed");
        ((ActivityMain) getActivity()).selectTab(6);
        return true;
    }

    /**
     * Looks up the widgets and wires them. Each tappable field hides the keyboard and then opens
     * its own picker, which writes back into that field.
     */
    public void initViews(){
        nameEditText=(EditText)rootView.findViewById(R.id.setting_profile_name_et) ;

        // The gender radios only hide the keyboard here; their checked state is read when saving.
        maleRadio = (RadioButton) rootView.findViewById(R.id.setting_profile_gender_male);
        maleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               hideKeyboard(nameEditText,getActivity().getApplicationContext());
            }
        });
        femaleRadio = (RadioButton) rootView.findViewById(R.id.setting_profile_gender_female);
        femaleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(nameEditText,getActivity().getApplicationContext());
            }
        });
        // ageText opens the birth-date picker, whose confirm step sets the text and the millis
        // tag.
        ageText = (TextView) rootView.findViewById(R.id.setting_profile_age_et);
        ageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(nameEditText,getActivity().getApplicationContext());
                showBirthDatePicker(getContext());
            }
        });
        heightText = (TextView) rootView.findViewById(R.id.setting_profile_height_tv);
        heightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(nameEditText,getActivity().getApplicationContext());
                showHeightPicker(getContext());
            }
        });
        weightText =(TextView)rootView.findViewById(R.id.setting_profile_weight_tv);
        weightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(nameEditText,getActivity().getApplicationContext());
                showWeightPicker(getContext());
            }
        });
        idealSleepText=(TextView)rootView.findViewById(R.id.setting_profile_idealsleepamount_tv);
        idealSleepText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(nameEditText,getActivity().getApplicationContext());
                showSleepAmountPicker(getContext());
            }
        });
        wakeupText=(TextView)rootView.findViewById(R.id.setting_profile_wakeuptime_tv);
        wakeupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(nameEditText,getActivity().getApplicationContext());
                showWakeupPicker(getContext());
            }
        });
        // Cancel only switches tabs. It writes nothing to the database or preferences, so unsaved
        // edits that live only in the views are dropped.
        cancelButton=(Button)rootView.findViewById(R.id.setting_profile_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActivityMain)getActivity()).selectTab(6);
            }
        });
        saveButton=(Button)rootView.findViewById(R.id.setting_profile_save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(nameEditText,getActivity().getApplicationContext());

                // Any blank field, no gender, or a height tag of 0 shows the toast and saves
                // nothing. The blank-text test for height comes first, so when the text is blank
                // the tag, which may never have been set, is never unboxed.
                if(nameEditText.getText().toString().trim().equals("") ||
                        (!maleRadio.isChecked() && !femaleRadio.isChecked()) ||
                        ageText.getText().toString().equals("") ||
                        heightText.getText().toString().equals("") || (double) heightText.getTag() == 0 ||
                        weightText.getText().toString().equals("") ||
                        idealSleepText.getText().toString().equals("") ||
                        wakeupText.getText().toString().equals("")){
                    Toast.makeText(getContext(), getResources().getString(R.string.toast_please_completely_fill_out_your_profile_to_continue), Toast.LENGTH_SHORT).show();
                } else {
                    // Gender defaults to "Female" and becomes "Male" only when the male radio is
                    // checked; validation has already ensured one of the two is checked.
                    String userName=nameEditText.getText().toString().trim();
                    String gender="Female";
                    if(maleRadio.isChecked()){
                        gender="Male";
                    }
                  // These casts match the Long values that the pickers and fillFields put into the
                  // tags.
                  long timeAge = (long) ageText.getTag();
                  long timeSleep=(long)idealSleepText.getTag();
                  long timeWakeup = (long) wakeupText.getTag();

                    double weight_lb;
                    double weight_kg;
                    double height_inch;
                    double height_cm;

                    // Both units are stored, with heightUnit choosing which one the tag holds. For
                    // example, 175 cm becomes about 68.9 in, and 67 in becomes about 170.2 cm.
                    if("m,cm".equals(heightUnit)){
                        height_cm = (double) heightText.getTag();
                        // centimeters to inches
                        height_inch = (double) heightText.getTag() * 0.3937009871006012;
                    } else {
                        // inches to centimeters
                        height_cm = (double) heightText.getTag() * 2.5399999618530273;
                        height_inch = (double) heightText.getTag();
                    }

                    // For example, 70 kg becomes about 154.3 lb, and 154 lb becomes about 69.85
                    // kg.
                    if("kg".equals(weightUnit)){
                        weight_kg = (double) weightText.getTag();
                        // kilograms to pounds
                        weight_lb = (double) weightText.getTag() * 2.204619884490967;
                    } else {
                        weight_lb = (double) weightText.getTag();
                        // pounds to kilograms
                        weight_kg = (double) weightText.getTag() * 0.4535920023918152;
                    }

                    WrapperUserProfile profile = new WrapperUserProfile();
                    profile.setName(userName);
                    profile.setAge(timeAge);
                    profile.setGender(gender);
                    profile.setHeight(height_inch, height_cm);
                    profile.setWeight(weight_lb, weight_kg);
                    profile.setIdealSleepAmount(timeSleep);
                    profile.setWakeTime(timeWakeup);
                    // Stamps the save time on the profile.
                    profile.setDate(System.currentTimeMillis());
                    // This uses the imperial BMI form, lb × 703 / in², which yields kg/m².
                    // Example: 154 lb at 67 in gives 154 × 703 / 4489 ≈ 24.1. A height of 0 was
                    // refused above.
                    profile.setBMI(weight_lb * 703.0 / (height_inch * height_inch)); //BMI Units are kgs/m^2

                    // The profile goes to the uploader and the local database. The units are then
                    // saved, because fillFields later reads them from preferences to choose which
                    // stored height and weight to display.
                    CloudDataUploader.getInstance(getContext()).saveUserProfile(profile);
                    Psotre.insertProfile(profile);
                    unitPreferences.saveUnits(heightUnit, weightUnit);
                    unitPreferences.saveIdealSleepAndWakeTime(timeSleep, timeWakeup);

                    ((ActivityMain) getActivity()).selectTab(6);


                    }
                }
        });
    }

    /**
     * Builds a three-wheel picker: a whole-unit value, a sub-unit value, and a unit wheel that
     * switches between feet/inches and meters/centimeters.
     */
    public void showHeightPicker(Context context) {
        final ArrayList feetList = new ArrayList<>();
        final ArrayList inchList = new ArrayList<>();
        final ArrayList centimeterList = new ArrayList<>();
        final ArrayList meterList = new ArrayList<>();
        final ArrayList unitList = new ArrayList<>();


        // The ranges are 0–9 ft, 0–11 in, 0–2 m and 0–99 cm. Each list starts at 0 and steps by 1,
        // so an index equals its value, which the preselection below relies on.
        for (int i = 0; i < 10; i++) {
            feetList.add(String.valueOf(i));
        }
        for(int i = 0; i < 12; i++) {
            inchList.add(String.valueOf(i));
        }
        for(int i = 0; i < 3; i++) {
            meterList.add(String.valueOf(i));
        }
        for(int i = 0; i < 100; i++) {
            centimeterList.add(String.valueOf(i));
        }
        unitList.add("ft,in");
        unitList.add("m,cm");

        heightPicker = new Builder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int index_unit1, int index_unit2, int unit_num, View v) {

                // unit_num is the third wheel, where 0 means ft,in. For example, 5 ft 7 in stores
                // a tag of 67.0 inches.
                if(unit_num == 0) {
                    int feetValue = Integer.valueOf(feetList.get(index_unit1).toString());
                    int inchValue = Integer.valueOf(inchList.get(index_unit2).toString());

                    heightText.setText(String.format(Locale.US, "%d ft %d inch", feetValue, inchValue));
                    heightText.setTag(feetValue * 12.0 + inchValue);
                } else {
                    // For example, 1 m 75 cm shows "175 cm" and stores 175.0.
                    int meterValue = Integer.valueOf(meterList.get(index_unit1).toString());
                    int centimeterValue = Integer.valueOf(centimeterList.get(index_unit2).toString());

                    heightText.setText(String.format(Locale.US, "%d cm", (meterValue * 100 + centimeterValue)));
                    heightText.setTag((double) (meterValue * 100 + centimeterValue));
                }

                // Setting heightUnit here, together with the tag, keeps the unit and the stored
                // value in step.
                heightUnit = (String) unitList.get(unit_num);
            }
        }).setLayoutRes(R.layout.pickerview_custom, new CustomListener() {
            @Override
            public void customLayout(View v) {
                final TextView tvSubmit = (TextView) v.findViewById(R.id.pickerview_submit);
                final TextView tvCancel= (TextView) v.findViewById(R.id.pickerview_cancel);
                final TextView ttle=(TextView)v.findViewById(R.id.pickerview_title);
                // options3 is the third wheel, which is the unit wheel.
                final WheelView unitWheelView = (WheelView) v.findViewById(R.id.options3);

                ttle.setText("Set Height");

                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        heightPicker.returnData();
                        heightPicker.dismiss();
                    }
                });
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        heightPicker.dismiss();
                    }
                });
                unitWheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index) {
                        // The check against unitIndex swaps the value lists only when the unit
                        // actually changes. A swap resets the wheels to 5 ft 0 in, or to 1 m 30 cm
                        // (130 cm).
                        if(unitWheelView.getCurrentItem() != unitIndex) {
                            if(unitWheelView.getCurrentItem() == 0) {
                                heightPicker.setNPicker(feetList, inchList, unitList);
                                heightPicker.setSelectOptions(5, 0, 0);
                                unitIndex = 0;
                            } else {
                                heightPicker.setNPicker(meterList, centimeterList, unitList);
                                heightPicker.setSelectOptions(1, 30, 1);
                                unitIndex = 1;
                            }
                        }
                    }
                });
            }
        }).build();

        // Preselects from the current tag. For example, 175 cm gives (1, 75, 1) and 67 in gives
        // (5, 7, 0). The fractional part is dropped by the int cast.
        if("m,cm".equals(heightUnit)) {
            int metersCm = (int) ((double) heightText.getTag());
            heightPicker.setNPicker(meterList, centimeterList, unitList);
            heightPicker.setSelectOptions(metersCm/100, metersCm%100, 1);
            unitIndex = 1;
        } else if("ft,in".equals(heightUnit)) {
            int inches = (int) ((double) heightText.getTag());
            heightPicker.setNPicker(feetList, inchList, unitList);
            heightPicker.setSelectOptions(inches/12, inches % 12, 0);
            unitIndex = 0;
        } else {
            // With no known unit, the picker opens at 5 ft 0 in.
            heightPicker.setNPicker(feetList, inchList, unitList);
            heightPicker.setSelectOptions(5, 0, 0);
            unitIndex = 0;
        }
        heightPicker.show();
    }

    /**
     * Copies the latest stored profile into the widgets and tags, using the same tag types the
     * pickers write, so that save can read either source.
     */
    public void fillFields() {
        WrapperUserProfile userProfile = Psotre.getLatestProfile();

        nameEditText.setText(userProfile.getName());
        String sex=userProfile.getGender();

        // Any other gender value leaves both radios unchecked, and save then asks for one.
        if(sex.equals("Male")){
            maleRadio.setChecked(true);
        } else if(sex.equals("Female")) {
            femaleRadio.setChecked(true);
        }

        long date = userProfile.getAge();
        // Long.MAX_VALUE means unset. The blank text that results makes save refuse until a date
        // is picked.
        if(date != Long.MAX_VALUE){
            SimpleDateFormat ParseFormat = new SimpleDateFormat("MMM/dd yyyy", Locale.US);
            ParseFormat.getTimeZone().setRawOffset(0);
            ageText.setText(ParseFormat.format(new Date(date)));
            ageText.setTag(date);
        } else {
            ageText.setText("");
        }


        // The profile stores both units, and preferences decide which one is shown and put into
        // the tag.
        heightUnit = unitPreferences.getHeightUnit();

        if("m,cm".equals(heightUnit)) {
            int metersCm = (int) userProfile.getHeightCM();
            heightText.setText(String.format(Locale.US, "%d cm", metersCm));
            heightText.setTag(userProfile.getHeightCM());
        } else if("ft,in".equals(heightUnit)) {
            // For example, 67.9 in gives 5 ft and round(7.9) = 8, so the text reads "5 ft 8 in".
            // The tag keeps 67.9, so save does not lose the fraction.
            int feetValue = (int) (userProfile.getHeightInch() / 12.0);
            int inchValue = (int) Math.round(userProfile.getHeightInch() % 12.0);

            heightText.setText(String.format(Locale.US, "%d ft %d in", feetValue, inchValue));
            heightText.setTag(userProfile.getHeightInch());
        } else {
            // With no unit preference, height stays blank and save will require a height to be
            // picked.
            heightText.setText("");
        }

        weightUnit = unitPreferences.getWeightUnit();

        if("kg".equals(weightUnit)) {
            // The text truncates to whole kilograms, while the tag keeps the full stored value.
            int kgsValue = (int) userProfile.getWeightKGs();
            weightText.setText(String.format(Locale.US, "%d kg", kgsValue));
            weightText.setTag(userProfile.getWeightKGs());
        } else if("lb".equals(weightUnit)) {
            int lbsValue = (int) userProfile.getWeightLbs();

            weightText.setText(String.format(Locale.US, "%d lbs", lbsValue));
            weightText.setTag(userProfile.getWeightLbs());
        } else {
            weightText.setText("");
        }

        // Converts ms to hours and minutes. For example, 27,000,000 ms gives 7 h, and the
        // remaining 1,800,000 ms gives 30 min. These values are only used when the value is set.
        long timestamp=userProfile.getIdealSleepAmount();
        int mills=(int) timestamp;
        int hours = mills/(int)(60*60*1000);
        int minuetes = mills%(60*60*1000)/(int)(60*1000);

        if(timestamp != Long.MAX_VALUE){
            idealSleepText.setText(String.format(Locale.US, getResources().getString(R.string.setting_profile_d_hours_d_minute, hours, minuetes), hours, minuetes));
            idealSleepText.setTag(timestamp);
        } else{
            idealSleepText.setText("");
        }

        timestamp=userProfile.getWakeTime();
        if(timestamp != Long.MAX_VALUE){
            // The pattern puts the AM/PM marker first, for example "AM 07:30". The tag keeps the
            // raw ms since midnight.
            SimpleDateFormat ParseFormat = new SimpleDateFormat("a hh:mm", Locale.US);
            ParseFormat.getTimeZone().setRawOffset(0);

            wakeupText.setText(ParseFormat.format(new Date(timestamp)));
            wakeupText.setTag(timestamp);
        } else {
            wakeupText.setText("");
        }
    }

    /**
     * Builds a two-wheel picker, value then unit; the third wheel is unused, so null is passed.
     */
    public void showWeightPicker(Context context) {

        final ArrayList lbList = new ArrayList<>();
        final ArrayList kgList = new ArrayList<>();
        final ArrayList unitList = new ArrayList<>();

        // The ranges are 0–299 lb and 0–139 kg. An index equals its value, which the preselection
        // below relies on.
        for (int i = 0; i < 300; i++) {
            lbList.add(String.valueOf(i));
        }
        for(int i = 0; i < 140; i++) {
            kgList.add(String.valueOf(i));
        }

        unitList.add("lb");
        unitList.add("kg");

        weightPicker = new Builder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int index_unit1, int unit_num, int option3, View v) {
                int value;

                // The tag is always a Double whatever the unit, matching the (double) casts in
                // save.
                if(unit_num == 0) {
                    value = Integer.valueOf(lbList.get(index_unit1).toString());
                    weightText.setText(String.format(Locale.US, "%d lbs", value));
                } else {
                    value = Integer.valueOf(kgList.get(index_unit1).toString());
                    weightText.setText(String.format(Locale.US, "%d kg", value));
                }

                weightText.setTag((double) (value));
                weightUnit = (String) unitList.get(unit_num);
            }
        }).setLayoutRes(R.layout.pickerview_custom, new CustomListener() {
            @Override
            public void customLayout(View v) {
                final TextView tvSubmit = (TextView) v.findViewById(R.id.pickerview_submit);
                final TextView tvCancel= (TextView) v.findViewById(R.id.pickerview_cancel);
                final TextView ttle=(TextView)v.findViewById(R.id.pickerview_title);
                // options2 is the second wheel, which is the unit wheel.
                final WheelView unitWheelView = (WheelView) v.findViewById(R.id.options2);

                ttle.setText("Set Weight");

                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        weightPicker.returnData();
                        weightPicker.dismiss();
                    }
                });
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        weightPicker.dismiss();
                    }
                });
                unitWheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index) {
                        if(unitWheelView.getCurrentItem() != unitIndex) {
                            if(unitWheelView.getCurrentItem() == 0) {
                                weightPicker.setNPicker(lbList, unitList, null);
                                // Switching units resets the value wheel to 140 lb or 60 kg.
                                weightPicker.setSelectOptions(140, 0);
                                unitIndex = 0;
                            } else {
                                weightPicker.setNPicker(kgList, unitList, null);
                                weightPicker.setSelectOptions(60, 1);
                                unitIndex = 1;
                            }
                        }
                    }
                });
            }
        }).build();

        weightPicker.setNPicker(lbList, unitList, null);

        // Uses the whole part of the tag as the index; for example, 70.4 kg selects index 70.
        if("kg".equals(weightUnit)) {
            int valueKg = (int) ((double) weightText.getTag());
            weightPicker.setNPicker(kgList, unitList, null);
            weightPicker.setSelectOptions(valueKg, 1);
            unitIndex = 1;
        } else if("lb".equals(weightUnit)) {
            int valueLb = (int) ((double) weightText.getTag());
            weightPicker.setNPicker(lbList, unitList, null);
            weightPicker.setSelectOptions(valueLb, 0);
            unitIndex = 0;
        } else {
            // With no known unit, the picker opens at 140 lb.
            weightPicker.setNPicker(lbList, unitList, null);
            weightPicker.setSelectOptions(140, 0, 0);
            unitIndex = 0;
        }
        weightPicker.show();
    }

    /**
     * Builds an hours/minutes picker for a sleep duration and preselects it from the stored
     * profile rather than from the current tag.
     */
    public void showSleepAmountPicker(Context context) {
        long date=Psotre.getLatestProfile().getIdealSleepAmount();
        final ArrayList hourList = new ArrayList<>();
        final ArrayList minuteList = new ArrayList<>();

        for (int i = 0; i <24; i++) {
            hourList.add(String.valueOf(i));
        }
        // Minutes run in 5-minute steps, 0, 5, … 55, so an index is minutes/5.
        for (int i = 0; i < 12; i++) {
            minuteList.add(String.valueOf(i*5));
        }

        idealSleepPicker = new Builder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int i_hours, int i_minuetes,int option3, View v) {

                int hours = Integer.valueOf(hourList.get(i_hours).toString());
                int minuetes = Integer.valueOf(minuteList.get(i_minuetes).toString());

                // For example, 7 h 30 min is stored as (420 + 30) × 60 × 1000 = 27,000,000 ms.
                idealSleepText.setText(String.format(Locale.US, getResources().getString(R.string.setting_profile_d_hours_d_minute), hours, minuetes));
                // stored as milliseconds
                idealSleepText.setTag((long) (((hours*60) + minuetes) * 60 * 1000));
            }
        }).setLayoutRes(R.layout.pickerview_custom, new CustomListener() {
            @Override
            public void customLayout(View v) {
                final TextView tvSubmit = (TextView) v.findViewById(R.id.pickerview_submit);
                final TextView tvCancel= (TextView) v.findViewById(R.id.pickerview_cancel);
                final TextView ttle=(TextView)v.findViewById(R.id.pickerview_title);
                ttle.setText("Set ideal sleep amount");

                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        idealSleepPicker.returnData();
                        idealSleepPicker.dismiss();
                    }
                });
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        idealSleepPicker.dismiss();
                    }
                });
            }
        }).setLabels(getResources().getString(R.string.setting_profile_h), getResources().getString(R.string.setting_profile_min), "").build();

        idealSleepPicker.setNPicker(hourList, minuteList, null);

        // Reads the stored duration back through Calendar's hour and minute fields, then finds
        // each value's position in its list.
        if(date != Long.MAX_VALUE) {
            Calendar cal = Calendar.getInstance();

            cal.getTimeZone().setRawOffset(0);
            cal.setTimeInMillis(date);
            int hours = cal.get(Calendar.HOUR_OF_DAY);
            int minutes = cal.get(Calendar.MINUTE);

            idealSleepPicker.setSelectOptions(hourList.indexOf(String.valueOf(hours)), minuteList.indexOf(String.valueOf(minutes)));
        } else {
            // Index 8 on the hour wheel is 8 hours.
            idealSleepPicker.setSelectOptions(8);
        }

        idealSleepPicker.show();
    }

    /**
     * Builds a 12-hour wake-time picker with hour 1–12, minute 0–59 and an AM/PM wheel. It
     * produces ms since midnight.
     */
    public void showWakeupPicker(Context context) {
        long date = Psotre.getLatestProfile().getWakeTime();
        final ArrayList unitList = new ArrayList<>();
        final ArrayList hourList = new ArrayList<>();
        final ArrayList minuteList = new ArrayList<>();

        unitList.add(getResources().getString(R.string.setting_profile_am));
        unitList.add(getResources().getString(R.string.setting_profile_pm));

        for (int i =1; i <=12; i++) {
            hourList.add(String.valueOf(i));
        }
        for (int i = 0; i < 60; i++) {
            minuteList.add(String.valueOf(i));
        }


        wakeupPicker = new Builder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int i_hours, int i_minuetes, int option3, View v) {
                SimpleDateFormat ParseFormat = new SimpleDateFormat("a hh:mm");
                ParseFormat.getTimeZone().setRawOffset(0);
                String stime=unitList.get(option3).toString();
                int hours = Integer.valueOf(hourList.get(i_hours).toString());
                // Mapping 12 to 0 makes 12 AM midnight and 12 PM noon once the PM offset is added.
                // For example, 7:30 PM gives 27,000,000 + 43,200,000 = 70,200,000 ms.
                if(hours==12){
                    hours=0;
                }
                int minuetes = Integer.valueOf(minuteList.get(i_minuetes).toString());
                long time = ((hours*60) + minuetes) * 60 * 1000;
                // The comparison uses the same string resource that filled unitList, so it matches
                // whatever text the PM entry has.
                if(stime.equals(getResources().getString(R.string.setting_profile_pm))){
                    time+=(12*60*60*1000);
                }

                wakeupText.setText(ParseFormat.format(new Date(time)));
                wakeupText.setTag(time);
            }
        }).setLayoutRes(R.layout.pickerview_custom, new CustomListener() {
            @Override
            public void customLayout(View v) {
                final TextView tvSubmit = (TextView) v.findViewById(R.id.pickerview_submit);
                final TextView tvCancel= (TextView) v.findViewById(R.id.pickerview_cancel);
                final TextView ttle=(TextView)v.findViewById(R.id.pickerview_title);
                ttle.setText("Set wakeup time");

                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        wakeupPicker.returnData();
                        wakeupPicker.dismiss();
                    }
                });
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        wakeupPicker.dismiss();
                    }
                });
            }
        }).setLabels(getResources().getString(R.string.setting_profile_h), getResources().getString(R.string.setting_profile_min), "").build();

        // The wheels are ordered hour, minute, unit, so the listener's option3 is the AM/PM index.
        wakeupPicker.setNPicker(hourList, minuteList, unitList);

        if(date != Long.MAX_VALUE) {
            Calendar cal = Calendar.getInstance();

            cal.getTimeZone().setRawOffset(0);
            cal.setTimeInMillis(date);

            int hours = cal.get(Calendar.HOUR);
            // the hour wheel lists 1..12, Calendar.HOUR gives 0 for twelve o'clock
            if(hours==0){
                hours=12;
            }
            int minutes = cal.get(Calendar.MINUTE);
            // Calendar.AM_PM is 0 for AM and 1 for PM, matching unitList's order.
            int unit = cal.get(Calendar.AM_PM);

            wakeupPicker.setSelectOptions(hourList.indexOf(String.valueOf(hours)), minuteList.indexOf(String.valueOf(minutes)), unit);

        } else {
            // Index 7 in the 1-based hour list is 8, so the default is 8:00 AM.
            wakeupPicker.setSelectOptions(7, 0, 0);
        }

        wakeupPicker.show();
    }

}
