/*
 * Holds the ViewControllerActivity for the navigator; the longer constructor receives a context,
 * handler and theme but keeps only the activity.
 */
package com.nordatra.ios.ui;

import android.content.Context;
import android.os.Handler;

public class ActivityHolder {
    private final ViewControllerActivity activity;

    ActivityHolder(ViewControllerActivity activity) {
        this(activity, activity, activity.getHandler(), 0);
    }

    ActivityHolder(ViewControllerActivity activity, Context context, Handler handler, int theme) {
        this.activity = activity;
    }

    public ViewControllerActivity getActivity() {
        return this.activity;
    }
}
