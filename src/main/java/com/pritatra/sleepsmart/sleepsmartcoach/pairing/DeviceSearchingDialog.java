/*
 * Shows a modal, title-less dialog whose inflated layout holds an image view that Glide fills from
 * a drawable resource while a device search is under way. The window background is transparent and
 * nothing behind it is darkened. Back presses and outside touches cannot dismiss it, so the code
 * that shows it must also dismiss it.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.pairing;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pritatra.sleepsmart.sleepsmartcoach.R;

public class DeviceSearchingDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View formView = inflater.inflate(R.layout.dialogfragment_device_searching, null, false);

        ImageView loadingImage = (ImageView) formView.findViewById(R.id.pillow_searching_gif);
        Glide.with(getContext()).load(R.drawable.pillow_searching_ver2_resized).into(loadingImage);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(formView);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams wlp = window.getAttributes();
        // FLAG_DIM_BEHIND is set, but with a dim amount of 0, so the content behind the dialog
        // keeps its full brightness.
        wlp.dimAmount = 0.0f;
        wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // DialogFragment applies its own cancelable flag to the dialog it manages. Clearing the
        // flag here as well keeps Back from dismissing the dialog.
        setCancelable(false);

        return dialog;
    }
}
