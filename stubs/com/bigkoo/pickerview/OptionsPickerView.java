// Stand-in for Android-PickerView 3.x, which no registry serves here: an options picker shown as
// a sheet at the bottom of the activity, with up to three wheels from a custom layout.
package com.bigkoo.pickerview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.listener.CustomListener;

import java.util.List;

public class OptionsPickerView<T> {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private int layoutRes;
        private CustomListener customListener;
        private String[] labels = new String[3];

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setLayoutRes(int res, CustomListener customListener) {
            this.layoutRes = res;
            this.customListener = customListener;
            return this;
        }

        public Builder setLabels(String label1, String label2, String label3) {
            labels = new String[] {label1, label2, label3};
            return this;
        }

        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }

    private final Activity activity;
    private final OnOptionsSelectListener listener;
    private final FrameLayout overlay;
    private final View sheet;
    private final WheelView[] wheels = new WheelView[3];

    private OptionsPickerView(Builder builder) {
        activity = (Activity) builder.context;
        listener = builder.listener;
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.argb(96, 0, 0, 0));
        overlay.setClickable(true);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        sheet = LayoutInflater.from(activity).inflate(builder.layoutRes, overlay, false);
        sheet.setClickable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        overlay.addView(sheet, params);
        int[] ids = {id("options1"), id("options2"), id("options3")};
        for (int i = 0; i < 3; i++) {
            wheels[i] = (WheelView) sheet.findViewById(ids[i]);
            wheels[i].setLabel(builder.labels[i]);
        }
        if (builder.customListener != null) {
            builder.customListener.customLayout(sheet);
        }
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    public void setNPicker(List options1Items, List options2Items, List options3Items) {
        List[] lists = {options1Items, options2Items, options3Items};
        for (int i = 0; i < 3; i++) {
            wheels[i].setVisibility(lists[i] == null ? View.GONE : View.VISIBLE);
            if (lists[i] != null) wheels[i].setItems(lists[i]);
        }
    }

    public void setSelectOptions(int option1) {
        wheels[0].setCurrentItem(option1);
    }

    public void setSelectOptions(int option1, int option2) {
        setSelectOptions(option1);
        wheels[1].setCurrentItem(option2);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        setSelectOptions(option1, option2);
        wheels[2].setCurrentItem(option3);
    }

    /** Hands the items the wheels stand on to the OnOptionsSelectListener. */
    public void returnData() {
        if (listener != null) {
            listener.onOptionsSelect(wheels[0].getCurrentItem(), wheels[1].getCurrentItem(),
                    wheels[2].getCurrentItem(), sheet);
        }
    }

    /**
     * Adds the sheet at once; the library animates it in.
     */
    public void show() {
        if (overlay.getParent() == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(overlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Removes the sheet at once; the library first animates it out.
     */
    public void dismiss() {
        if (overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }
}
