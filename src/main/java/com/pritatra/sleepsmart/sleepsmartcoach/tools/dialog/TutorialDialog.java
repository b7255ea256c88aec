/*
 * Draws a full-screen, transparent tutorial overlay. Five "fog" views frame an uncovered hole, and
 * a message with optional pointer triangles and an OK button sits beside it. Callers set sizes,
 * weights, gravities and texts through the setters and then show the fragment. onCreateDialog
 * inflates the layout, binds the views, copies the stored values into their layout params and
 * fills in the texts. A static flag, set in the constructor, is cleared in onDismiss or in
 * onDestroy, so getShown() tells whether a tutorial is still pending or open. Values set after the
 * dialog is created have no effect, because they are applied only once, there.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritatra.sleepsmart.sleepsmartcoach.R;

public class TutorialDialog extends DialogFragment {
    // true while an instance exists and has not been dismissed
    static private boolean shown;

    /**
     * true paints the fog white with partial alpha, so the screen shows through. false paints it
     * opaque white.
     */
    private boolean translucentFog = true;
    /**
     * Fog sizes are in pixels and weights are LinearLayout weights, all zero by default. With
     * weight 0 a view takes exactly its size, and a nonzero weight gives it a share of the
     * leftover space.
     */
    private int fogAboveHeight = 0;
    private float fogAboveWeight = 0;
    private int fogLeftWidth = 0;
    private float fogLeftWeight = 0;
    private int fogHoleWidth = 0;
    private int fogHoleHeight= 0;
    private float fogHoleWeight = 0;
    private int fogRightWidth = 0;
    private float fogRightWeight = 0;
    private int fogBottomHeight = 0;
    private float fogBottomWeight = 0;
    private int contentGravity = Gravity.START;
    /**
     * Height of the spacer above the message, before the status bar offset is added.
     */
    private int contentAboveExtra;
    /**
     * Takes View visibility constants; GONE removes the triangle row from the layout entirely.
     */
    private int triangleAboveVisibility = View.VISIBLE;
    private int triangleAboveGravity = Gravity.START;
    private int triangleAboveLeftWidth;
    private int triangleAboveRightWidth;
    private int triangleBottomVisibility = View.VISIBLE;
    private int triangleBottomGravity = Gravity.START;
    private int triangleBottomLeftWidth;
    private int triangleBottomRightWidth;
    private int contentBottomHeight;
    private String message;
    private String buttonText;
    private DismissListener dismissListener = null;
    /**
     * The Dialog built in onCreateDialog.
     */
    private Dialog dialog = null;
    /**
     * Inflated anew in each onCreateDialog; bindViews and applyLayout read from it.
     */
    private View rootView;

    private View fogAbove;
    private View fogLeft;
    private View fogHole;
    private View fogRight;
    private View fogBottom;
    private LinearLayout contentLayout;
    private View contentAbove;
    private LinearLayout triangleAbove;
    private LinearLayout triangleBottom;
    private View triangleAboveLeft;
    private View triangleAboveRight;
    private View triangleBottomLeft;
    private View triangleBottomRight;
    private View contentBottom;
    private TextView messageText;
    private TextView okButton;

    /**
     * True from construction until dismissal, or until destruction when the fragment closed
     * without showing. Callers can use it to avoid stacking two tutorials.
     */
    static public boolean getShown() {
        return shown;
    }

    /**
     * Merely constructing an instance marks it as shown, even before show() is called.
     */
    public TutorialDialog() {
        synchronized (TutorialDialog.class) {
            shown = true;
        }
    }

    /**
     * Must run after rootView is inflated and before applyLayout, which uses every field set here.
     */
    private void bindViews() {
        fogAbove = rootView.findViewById(R.id.tutorial_fogabove_v);
        fogLeft = rootView.findViewById(R.id.tutorial_fogleft_v);
        fogHole = rootView.findViewById(R.id.tutorial_foghole_v);
        fogRight = rootView.findViewById(R.id.tutorial_fogright_v);
        fogBottom = rootView.findViewById(R.id.tutorial_fogbottom_v);
        contentLayout = (LinearLayout)rootView.findViewById(R.id.tutorial_content_ll);
        contentAbove = rootView.findViewById(R.id.tutorial_contentabove_v);
        triangleAbove = (LinearLayout)rootView.findViewById(R.id.tutorial_triabove_ll);
        triangleAboveLeft = rootView.findViewById(R.id.tutorial_triaboveleft_v);
        triangleAboveRight = rootView.findViewById(R.id.tutorial_triaboveright_v);
        triangleBottom = (LinearLayout)rootView.findViewById(R.id.tutorial_tribottom_ll);
        triangleBottomLeft = rootView.findViewById(R.id.tutorial_tribottomleft_v);
        triangleBottomRight = rootView.findViewById(R.id.tutorial_tribottomright_v);
        contentBottom = rootView.findViewById(R.id.tutorial_contentbottom_v);
        messageText = (TextView)rootView.findViewById(R.id.tutorial_message_tv);
        okButton = (TextView)rootView.findViewById(R.id.tutorial_okbutton_tv);
    }

    /**
     * The casts to LinearLayout.LayoutParams require the fog views to sit directly inside
     * LinearLayouts in the layout.
     */
    private void applyLayout() {
        // the dialog covers the status bar on newer versions, so offset the top views by its height
        int statusBarHeight = 0;
        // The check is > 21, so the offset applies from API 22 on. Example: with a 63 px status
        // bar and fogAboveHeight 100, the top fog becomes 163 px tall and the content spacer grows
        // by the same 63 px.
        if(Build.VERSION.SDK_INT>21) statusBarHeight = getStatusBarHeight();

        LinearLayout.LayoutParams layoutParams;
        layoutParams = (LinearLayout.LayoutParams)fogAbove.getLayoutParams();
        layoutParams.height = fogAboveHeight + statusBarHeight;
        layoutParams.weight = fogAboveWeight;
        fogAbove.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)fogLeft.getLayoutParams();
        layoutParams.width = fogLeftWidth;
        layoutParams.weight = fogLeftWeight;
        fogLeft.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)fogHole.getLayoutParams();
        layoutParams.width = fogHoleWidth;
        layoutParams.height = fogHoleHeight;
        layoutParams.weight = fogHoleWeight;
        fogHole.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)fogRight.getLayoutParams();
        layoutParams.width = fogRightWidth;
        layoutParams.weight = fogRightWeight;
        fogRight.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)fogBottom.getLayoutParams();
        layoutParams.height = fogBottomHeight;
        layoutParams.weight = fogBottomWeight;
        fogBottom.setLayoutParams(layoutParams);

        contentLayout.setGravity(contentGravity);

        // These views only need width or height, so the generic params suffice.
        ViewGroup.LayoutParams viewParams;
        viewParams = contentAbove.getLayoutParams();
        viewParams.height = contentAboveExtra + statusBarHeight;
        contentAbove.setLayoutParams(viewParams);

        triangleAbove.setVisibility(triangleAboveVisibility);
        triangleAbove.setGravity(triangleAboveGravity);
        triangleBottom.setVisibility(triangleBottomVisibility);
        triangleBottom.setGravity(triangleBottomGravity);

        viewParams = triangleAboveLeft.getLayoutParams();
        viewParams.width = triangleAboveLeftWidth;
        triangleAboveLeft.setLayoutParams(viewParams);

        viewParams = triangleAboveRight.getLayoutParams();
        viewParams.width = triangleAboveRightWidth;
        triangleAboveRight.setLayoutParams(viewParams);

        viewParams = triangleBottomLeft.getLayoutParams();
        viewParams.width = triangleBottomLeftWidth;
        triangleBottomLeft.setLayoutParams(viewParams);

        viewParams = triangleBottomRight.getLayoutParams();
        viewParams.width = triangleBottomRightWidth;
        triangleBottomRight.setLayoutParams(viewParams);

        viewParams = contentBottom.getLayoutParams();
        viewParams.height = contentBottomHeight;
        contentBottom.setLayoutParams(viewParams);

        // Only the four fog views are colored; the hole keeps its layout background, so the
        // highlighted area stays visible.
        if(translucentFog) {
            fogAbove.setBackgroundColor(Color.parseColor("#80FFFFFF"));
            fogLeft.setBackgroundColor(Color.parseColor("#80FFFFFF"));
            fogRight.setBackgroundColor(Color.parseColor("#80FFFFFF"));
            fogBottom.setBackgroundColor(Color.parseColor("#80FFFFFF"));
        } else {
            fogAbove.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            fogLeft.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            fogRight.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            fogBottom.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. An id of 0 means it was not
     * found, and the result stays 0, so the offset simply drops out.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * The setters only store values; they must be called before the dialog is created.
     */
    public void setFogAbove(int h, float w) {
        fogAboveHeight = h;
        fogAboveWeight = w;
    }
    public void setFogLeft(int w, float wt) {
        fogLeftWidth = w;
        fogLeftWeight= wt;
    }
    public void setFogHole(int w, int h, float wt) {
        fogHoleWidth = w;
        fogHoleHeight = h;
        fogHoleWeight = wt;
    }
    public void setFogRight(int w, float wt) {
        fogRightWidth = w;
        fogRightWeight = wt;
    }
    public void setFogBottom(int h, float w) {
        fogBottomHeight = h;
        fogBottomWeight = w;
    }
    public void setMessage(String message) { this.message = message; }
    public void setButtonText(String text) { buttonText = text; }
    public void setContentGravity(int gravity) { contentGravity = gravity; }
    public void setContentAboveExtra(int h) { contentAboveExtra = h; }
    public void setTriangleAboveVisibility(int v) { triangleAboveVisibility = v; }
    public void setTriangleAboveGravity(int gravity) { triangleAboveGravity = gravity; }
    public void setTriangleBottomVisibility(int v) { triangleBottomVisibility = v; }
    public void setTriangleBottomGravity(int gravity) { triangleBottomGravity = gravity; }
    public void setTriangleAboveLeftWidth(int width) {triangleAboveLeftWidth = width;}
    public void setTriangleAboveRightWidth(int width) {triangleAboveRightWidth = width;}
    public void setTriangleBottomLeftWidth(int width) {triangleBottomLeftWidth = width;}
    public void setTriangleBottomRightWidth(int width) {triangleBottomRightWidth = width;}
    public void setContentBottomHeight(int height) {contentBottomHeight = height;}
    public void setTranslucentFog(boolean trans) {translucentFog = trans;}

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * setShowsDialog(false) keeps the fragment from building and showing a dialog during the
     * dismiss that follows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system, it has lost its message, sizes and listener: it closes unseen.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One that closed unseen gets no onDismiss, so the flag is cleared here for the next one.
        if (!getShowsDialog()) {
            synchronized (TutorialDialog.class) {
                shown = false;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() must be non-null here, which holds while the fragment is attached.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.dialogfragment_tutorial, null, false);
        bindViews();
        applyLayout();

        messageText.setText(message);
        okButton.setText(buttonText);
        // Dismissing through the fragment leads to onDismiss, which clears the flag and notifies
        // the listener.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });



        // A plain untitled Dialog, so the overlay layout alone fills the window.
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // DialogFragment applies its own cancelable flag to its dialog, so it is set to false as
        // well as the dialog's.
        setCancelable(false);

        Window window = dialog.getWindow();

        window.setBackgroundDrawable(new ColorDrawable(0));

        // The window must fill the screen for the fog to cover everything outside the hole.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        WindowManager.LayoutParams lp = window.getAttributes();
        // With dim set to zero, only the fog color darkens or lightens the screen.
        lp.dimAmount = 0.0F;
        window.setAttributes(lp);

        return dialog;
    }

    @Override
    public void onStart(){
        super.onStart();

        // getDialog() is null when the fragment was made not to show a dialog, as in the rebuilt
        // case in onCreate. In that case the check skips this.
        Dialog d = getDialog();
        if( d != null ){
            Window window = d.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The flag is cleared before the listener runs, so a listener that checks getShown() sees
        // false and can show the next tutorial.
        synchronized (TutorialDialog.class) {
            shown = false;
        }

        if(dismissListener!=null) dismissListener.onDismissed();
    }

    /**
     * Called after the tutorial is dismissed, once the shown flag is already cleared.
     */
    public interface DismissListener {
        void onDismissed();
    }
}
