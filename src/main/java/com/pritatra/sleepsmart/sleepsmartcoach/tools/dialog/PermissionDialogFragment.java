/*
 * Shows a dialog that the user cannot cancel, with one button each for fine location, phone state
 * and audio recording, plus a done button. onResume reads the current grant state into three
 * flags. On API 23 and above it redraws the buttons. Below 23 it reports the state and closes the
 * dialog at once. Each permission button asks for its own permission, and
 * onRequestPermissionsResult stores the granted and blocked state before redrawing. The done
 * button is marked clickable only once location and phone state are both granted. Finishing hands
 * the callback three permission names with matching granted flags, and stores the device ID in
 * AppPreferences when phone state is granted.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.LogHelper;

public class PermissionDialogFragment extends DialogFragment implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Shared object returned by getInstance; onDestroy resets it only if it still points at this
     * fragment.
     */
    private static PermissionDialogFragment instance = null;

    /**
     * The two arrays are parallel: granted[i] belongs to permissions[i], and the order is always
     * location, phone state, microphone.
     */
    public interface PermissionCallback {
        void onPermissionsChanged(final String[] permissions, final boolean[] granted);
    }

    /**
     * Stays null until setCallback is called; while it is null, nothing is reported, but the
     * device ID is still saved.
     */
    private PermissionCallback callback = null;
    private Dialog dialog = null;
    /**
     * Assigned in onCreateDialog; updateButtons dereferences all four, so it must not run before
     * the dialog is created.
     */
    private TextView locationButton, phoneButton, microphoneButton, doneButton;
    private View rootView;

    /**
     * Used for string lookups, permission checks, the telephony service and preferences, so it has
     * to be set before any of them run.
     */
    private Context context;

    /**
     * The granted flags are filled by checkPermissions and onRequestPermissionsResult. The blocked
     * flags start false and change only in onRequestPermissionsResult, so a permission never
     * requested here shows as askable.
     */
    private boolean locationGranted, phoneGranted, microphoneGranted;
    private boolean locationBlocked = false, phoneBlocked = false, microphoneBlocked = false;

    /**
     * Creates one shared instance on first use, and again once it was destroyed. The context passed
     * on that first call is kept, and later calls ignore their argument. The lazy check is repeated inside the lock so two threads
     * starting at the same time build only one instance.
     */
    public static PermissionDialogFragment getInstance(Context context) {
        if (instance == null) {
            synchronized (PermissionDialogFragment.class) {
                if (instance == null) {
                    instance = new PermissionDialogFragment();
                    instance.context = context;
                }
            }
        }
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment that the system rebuilt never went through getInstance.
        if (context == null) context = getActivity().getApplicationContext();
        // No parent is given while inflating; the view is attached later through
        // dialog.setContentView.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        rootView = inflater.inflate(R.layout.dialog_permission, null, false);

        locationButton = (TextView) rootView.findViewById(R.id.permission_locationbutton_tv);
        locationButton.setOnClickListener(permissionClickListener);
        // Each permission button carries its permission name as its tag, and
        // permissionClickListener switches on that tag to decide what to request.
        locationButton.setTag(Manifest.permission.ACCESS_FINE_LOCATION);

        phoneButton = (TextView) rootView.findViewById(R.id.permission_phonebutton_tv);
        phoneButton.setOnClickListener(permissionClickListener);
        phoneButton.setTag(Manifest.permission.READ_PHONE_STATE);

        microphoneButton = (TextView) rootView.findViewById(R.id.permission_audiobutton_tv);
        microphoneButton.setOnClickListener(permissionClickListener);
        microphoneButton.setTag(Manifest.permission.RECORD_AUDIO);

        doneButton = (TextView) rootView.findViewById(R.id.permission_donebutton_tv);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onPermissionsChanged(
                            new String[] {
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.RECORD_AUDIO
                            },
                            new boolean[] {
                                    locationGranted,
                                    phoneGranted,
                                    microphoneGranted
                            }
                    );
                }

                // Checks the live permission instead of phoneGranted, because getDeviceId needs
                // READ_PHONE_STATE to be granted at the moment of the call.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    AppPreferences.getInstance(context).saveImei(imei);
                }

                // dismiss
                PermissionDialogFragment.this.dismiss();
            }
        });

        // A plain Dialog with no title bar, so the inflated layout is the whole content.
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        // Cancelling is turned off on both the dialog and the fragment, so neither back nor an
        // outside touch closes it. Only the done click or the below-23 path in onResume dismisses
        // it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        setCancelable(false);

        Window window = dialog.getWindow();
        // The transparent window background lets the layout's own background show, and the width
        // spans the screen while the height wraps the content.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    /**
     * Refreshes only the three granted flags from the system and leaves the blocked flags alone.
     * onResume calls it on every API level, not just 23 and above.
     */
    @TargetApi(23)
    public void checkPermissions() {
        locationGranted = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        phoneGranted = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        microphoneGranted = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private View.OnClickListener permissionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switches on the String tag. A view whose tag matches none of the three permissions
            // does nothing.
            switch ((String) v.getTag()) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    if (!locationGranted) {
                        // Asks only when the permission is not yet granted, and every request uses
                        // code 1. The request goes through the activity, so this fragment's
                        // onRequestPermissionsResult sees the result only when it is called with
                        // it.
                        ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
                    }
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    if (!phoneGranted) {
                        ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.READ_PHONE_STATE }, 1);
                    }
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    if (!microphoneGranted) {
                        ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.RECORD_AUDIO }, 1);
                    }
                    break;
            }
        }
    };

    /**
     * Each permission button has three looks, with granted tested before blocked. Granted is
     * filled orange with white 16sp text. Blocked is filled grey with white 9sp text. Still
     * askable is an orange 1.5dp outline with orange 16sp text. The microphone state never affects
     * the done button.
     */
    public void updateButtons() {
        // Update location button
        if (locationGranted) {
            // In SRC mode the filter colour replaces the drawable's own colours, so the button
            // shows as a solid fill.
            locationButton.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.orange_maintheme), PorterDuff.Mode.SRC);
            locationButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            locationButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            locationButton.setText(context.getString(R.string.dialog_permission_locationaccessed));
        } else {
            if (locationBlocked) {
                locationButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC);
                locationButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                locationButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                locationButton.setText(context.getString(R.string.dialog_permission_locationblocked));
            } else {
                // The cast requires the layout's background to be a GradientDrawable, such as a
                // shape drawable. Any other type throws ClassCastException here.
                Drawable background = locationButton.getBackground();
                ((GradientDrawable) background).setStroke(DisplayUtils.dpToPx(getContext(), 1.5f), ContextCompat.getColor(getContext(), R.color.orange_maintheme));
                locationButton.setBackground(background);
                locationButton.setTextColor(ContextCompat.getColor(getContext(), R.color.orange_maintheme));
                locationButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                locationButton.setText(context.getString(R.string.dialog_permission_accesslocation));
            }
        }

        // Update phone button
        if (phoneGranted) {
            phoneButton.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.orange_maintheme), PorterDuff.Mode.SRC);
            phoneButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            phoneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            phoneButton.setText(context.getString(R.string.dialog_permission_phoneaccessed));
        } else {
            if (phoneBlocked) {
                phoneButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC);
                phoneButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                phoneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                phoneButton.setText(context.getString(R.string.dialog_permission_phoneblocked));
            } else {
                Drawable background = phoneButton.getBackground();
                ((GradientDrawable) background).setStroke(DisplayUtils.dpToPx(getContext(), 1.5f), ContextCompat.getColor(getContext(), R.color.orange_maintheme));
                phoneButton.setBackground(background);
                phoneButton.setTextColor(ContextCompat.getColor(getContext(), R.color.orange_maintheme));
                phoneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                phoneButton.setText(context.getString(R.string.dialog_permission_accessphone));
            }
        }

        // Update microphone button
        if (microphoneGranted) {
            microphoneButton.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.orange_maintheme), PorterDuff.Mode.SRC);
            microphoneButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            microphoneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Passing the resource id straight to setText gives the same text as looking it up
            // through context.
            microphoneButton.setText(R.string.dialog_permission_microphoneaccessed);
        } else {
            if (microphoneBlocked) {
                microphoneButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC);
                microphoneButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                microphoneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                microphoneButton.setText(R.string.dialog_permission_microphoneblocked);
            } else {
                Drawable background = microphoneButton.getBackground();
                ((GradientDrawable) background).setStroke(DisplayUtils.dpToPx(getContext(), 1.5f), ContextCompat.getColor(getContext(), R.color.orange_maintheme));
                microphoneButton.setBackground(background);
                microphoneButton.setTextColor(ContextCompat.getColor(getContext(), R.color.orange_maintheme));
                microphoneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                microphoneButton.setText(R.string.dialog_permission_accessmicrophone);
            }
        }

        // The done state depends only on location and phone. For example, location granted with
        // phone denied gives grey text asking for phone, and the button cannot be clicked. Only
        // both granted makes it clickable with black text.
        if (locationGranted && !phoneGranted) {
            doneButton.setClickable(false);
            doneButton.setTextColor(Color.GRAY);
            doneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            doneButton.setText(context.getString(R.string.dialog_permission_pleasephone));
        } else if (!locationGranted && phoneGranted) {
            doneButton.setClickable(false);
            doneButton.setTextColor(Color.GRAY);
            doneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            doneButton.setText(context.getString(R.string.dialog_permission_pleaselocation));
        } else if (!locationGranted && !phoneGranted) {
            doneButton.setClickable(false);
            doneButton.setTextColor(Color.GRAY);
            doneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            doneButton.setText(context.getString(R.string.dialog_permission_pleaselocationphone));
        } else {
            doneButton.setClickable(true);
            doneButton.setTextColor(Color.BLACK);
            doneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            doneButton.setText(context.getString(R.string.dialog_permission_done));
        }
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns early when the dialog is missing or hidden. Otherwise it walks the returned
     * permissions by index, reading grantResults at the same index, skips names it does not know,
     * and then redraws the buttons once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (dialog == null || !dialog.isShowing()) return;

        LogHelper.debug("MANAGER", "onRequestPermissionResult called");
        for (int i = 0; i < permissions.length; i++) {
            switch (permissions[i]) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    locationGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    // The blocked flag is the inverse of the rationale check. For example, a
                    // denial with "don't ask again" gives DENIED and a false rationale, so
                    // locationBlocked becomes true and the button turns grey with 9sp text.
                    locationBlocked = !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    phoneGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    phoneBlocked = !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE);
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    microphoneGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    microphoneBlocked = !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO);
                    break;
            }
        }

        updateButtons();
    }

    /**
     * Reports the same arrays and saves the device ID just like the done click, but leaves the
     * dialog open. onResume uses it below API 23.
     */
    public void reportPermissionState() {
        if (callback != null) {
            callback.onPermissionsChanged(
                    new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.RECORD_AUDIO
                    },
                    new boolean[] {
                            locationGranted,
                            phoneGranted,
                            microphoneGranted
                    }
            );
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            AppPreferences.getInstance(context).saveImei(imei);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The next getInstance starts afresh, so the shared instance keeps no finished context,
        // views or callback.
        if (instance == this) instance = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // From API 23 the state is read again on every resume, so a change made in system settings
        // while away shows up when the user returns.
        if( Build.VERSION.SDK_INT >= 23){
            LogHelper.debug("DialogFragmentPermissionManager", "SDK version is equal or above 23");
            checkPermissions();
            updateButtons();
        }
        else{
            // Below 23 there is no runtime prompt here: the current state is reported and the
            // dialog closes without user input.
            LogHelper.debug("DialogFragmentPermissionManager", "SDK version is below 23");
            checkPermissions();
            reportPermissionState();
            dismiss();
        }
    }
}
