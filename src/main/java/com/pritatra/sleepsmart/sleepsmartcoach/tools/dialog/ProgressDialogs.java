/*
 * Keeps at most one progress dialog on screen through a single static reference. show() first
 * closes whatever the last call opened, then builds a spinner dialog that the user cannot close.
 * dismiss() closes it and clears the reference, so repeated calls do nothing.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pritatra.sleepsmart.sleepsmartcoach.R;

public class ProgressDialogs {
    static private AlertDialog dialog;

    static public void dismiss() {
        if(dialog!=null) dialog.dismiss();
        dialog = null;
    }

    static public void show(Context context, String title, String message) {
        dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null, false);
        ((TextView) contentView.findViewById(R.id.progress_title_tv)).setText(title);
        ((TextView) contentView.findViewById(R.id.progress_message_tv)).setText(message);
        ProgressBar pb = (ProgressBar) contentView.findViewById(R.id.progress_progressbar);
        // Tints the spinner with the theme color. SRC_IN keeps the drawable's shape and alpha and
        // replaces only its color.
        pb.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.orange_maintheme), PorterDuff.Mode.SRC_IN);

        builder.setView(contentView);
        dialog = builder.create();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        // The screen behind is left undimmed.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Neither the back key nor a touch outside closes it; only dismiss() does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
