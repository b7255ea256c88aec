// Stand-in for Android-PickerView 3.x, which no registry serves here.
package com.bigkoo.pickerview.listener;

public interface OnDismissListener {
    void onDismiss(Object o);
}
