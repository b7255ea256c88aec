// Stand-in for Android-PickerView 3.x, which no registry serves here.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
