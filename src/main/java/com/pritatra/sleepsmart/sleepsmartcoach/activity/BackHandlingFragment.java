/*
 * A fragment extending this gets the Back press first; returning true consumes it.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.activity;

import android.support.v4.app.Fragment;

public abstract class BackHandlingFragment extends Fragment
{
        public abstract boolean canHandleBackPress();
}
