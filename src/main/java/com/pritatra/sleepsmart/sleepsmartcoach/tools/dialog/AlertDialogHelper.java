/*
 * Shows a one-button alert built from a custom layout that is inflated once per helper and then
 * reused. setTitle and setMessage write straight into that view, so they work before the first
 * show() or between calls. Each show() wires the button, detaches the view from any earlier dialog
 * and builds a fresh non-cancelable dialog around it.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;

public class AlertDialogHelper {
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private View contentView;
    private int titleMargin;

    public AlertDialogHelper(Context context) {
        builder = new AlertDialog.Builder(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null, false);
        // 20 dp is turned into pixels once here and is used only as the start margin for long
        // titles.
        titleMargin = DisplayUtils.dpToPx(context, 20.0F);
    }

    private View.OnClickListener buttonListener = null;

    public void show() {
        // Both branches dismiss the dialog built by the latest show(), since the field is read at
        // click time. With a listener, the dialog closes before the listener runs.
        if(buttonListener!=null) {
            ((Button)contentView.findViewById(R.id.alert_button_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    buttonListener.onClick(v);
                }
            });
        } else {
            ((Button) contentView.findViewById(R.id.alert_button_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        // The content view leaves the last dialog first, since a view has one parent at a time.
        if (contentView.getParent() != null) ((ViewGroup) contentView.getParent()).removeView(contentView);
        // Not cancelable, so the back key does not close it and only the button does.
        dialog = builder.setView(contentView).setCancelable(false).create();
        // ColorDrawable(0) is fully transparent, so only the layout's own background is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    public void setTitle(String title) {
        ((TextView) contentView.findViewById(R.id.alert_title_tv)).setText(title);
        // Titles longer than 25 characters get the start margin. The title must not be null,
        // because its length is read after setText.
        if(title.length()>25) {
            ((LinearLayout.LayoutParams) ((TextView) contentView.findViewById(R.id.alert_title_tv)).getLayoutParams()).setMarginStart(titleMargin);
        }
    }

    public void setMessage(String message) {
        ((TextView) contentView.findViewById(R.id.alert_message_tv)).setText(message);
    }
}
