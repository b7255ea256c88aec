/*
 * Detects the soft keyboard opening and closing by watching the layout passes of a view's window.
 * On each pass it compares the root view's height with the visible display frame and reports a
 * change through KeyboardListener. The constructor registers the watcher with the view's
 * ViewTreeObserver at once. keyboardVisible, seeded by the caller, makes the watcher report only
 * transitions, not every layout pass.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

public class SoftKeyboardWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    private View view;
    private Activity activity;
    private boolean keyboardVisible;
    private KeyboardListener listener;

    public SoftKeyboardWatcher(View view, Activity activity, boolean keyboardVisible) {
        this.view = view;
        this.activity = activity;
        this.keyboardVisible = keyboardVisible;
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGlobalLayout() {
        // With no listener nothing is measured and keyboardVisible stays as it is, so the first
        // pass after setListener compares against the seeded state.
        if (listener == null)
            return;

        Rect windowFrame = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(windowFrame);
        int statusBarHeight = windowFrame.top;
        int contentViewTop =
                window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        // Only logged; it plays no part in the decision.
        int titleBarHeight = contentViewTop - statusBarHeight;

        Log.d("Watcher", "StatusBar Height= " + statusBarHeight
                + " , TitleBar Height = " + titleBarHeight);

        // space of the root view not covered by the visible window frame
        int heightDifference = 0;
        Rect visibleFrame = new Rect();
        view.getWindowVisibleDisplayFrame(visibleFrame);
        int screenHeight = view.getRootView().getHeight();

        // With a root height of 1920 and a visible frame from 72 to 1100, this is 1920 - 1028 =
        // 892 hidden pixels, so the keyboard is reported as shown with a height of 892 - 72 = 820.
        heightDifference = screenHeight - (visibleFrame.bottom - visibleFrame.top);
        Log.d("Watcher", Integer.toString(heightDifference));

        // more than 100 px hidden means the soft keyboard is showing
        if (!keyboardVisible && heightDifference > 100) {
            // A difference of exactly 100 matches neither test, so the state changes only above
            // 100 or below it.
            keyboardVisible = true;
            listener.onKeyboardShown(heightDifference - statusBarHeight);

        } else if (keyboardVisible && heightDifference < 100) {
            keyboardVisible = false;
            listener.onKeyboardHidden();
        }
    }


    public interface KeyboardListener {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden();
    }
}
