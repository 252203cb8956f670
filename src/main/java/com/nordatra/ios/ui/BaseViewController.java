/*
 * Base page for the navigator stack: the constructor stores the activity, caches its navigator,
 * builds the root view and then calls viewDidLoad. Because both calls happen inside this
 * constructor, subclass overrides of createRootView or viewDidLoad run before the subclass's own
 * field initializers. The navigator calls the empty appear and disappear hooks around its
 * transitions.
 */
package com.nordatra.ios.ui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;

import com.nordatra.rd.uspectrumpar.R;

public class BaseViewController {
    private ViewControllerActivity activity;
    private ViewControllerNavigator navigator;
    private View rootView;

    public BaseViewController(ViewControllerActivity activity) {
        this.activity = activity;
        this.navigator = activity.getNavigator();
        this.rootView = createRootView();
        viewDidLoad();
    }

    //遞迴去設定所有 View 的 enabled 狀態
    private static void setEnabledRecursive(View v, boolean enabled) {
        // Applies the flag to the view itself first, then to each descendant depth-first.
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    //===final 代表不能改 ===
    public final ViewControllerActivity getActivity() {
        return this.activity;
    }

    public void setEnabled(boolean enabled) {
        setEnabledRecursive(this.rootView, enabled);
    }

    public final Context getContext() {
        return this.activity;
    }

    public ViewGroup getRootView() {
        if (this.rootView == null) {
            // createRootView assigns the field itself, so its return value need not be stored
            // here.
            createRootView();
        }


        return (ViewGroup) this.rootView;
    }

    public final ViewControllerNavigator getNavigator() {
        return this.navigator;
    }

    public View createRootView() {
        this.rootView = new ConstraintLayout(getContext());
        this.rootView.setBackgroundResource(R.drawable.test_bg);
        return this.rootView;
    }

    public void viewDidAppear() {
    }

    public void viewDidDisappear() {
    }

    public void viewDidLoad() {
    }

    public void viewWillAppear() {
    }

    public void viewWillDisappear() {
    }
}
