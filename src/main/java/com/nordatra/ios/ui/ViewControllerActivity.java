package com.nordatra.ios.ui;

import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

/**
 * An activity that shows a stack of BaseViewControllers in one container through its navigator.
 * Subclasses set their content, hand the container to setContainer and call setRootViewController.
 */
public class ViewControllerActivity extends AppCompatActivity {
    private final Handler handler = new Handler();
    private final ActivityHolder holder = new ActivityHolder(this);
    private final ViewControllerNavigator navigator = ViewControllerNavigator.create(holder);
    private ViewGroup container;

    public Handler getHandler() {
        return handler;
    }

    public ViewControllerNavigator getNavigator() {
        return navigator;
    }

    public ViewGroup getContainer() {
        return container;
    }

    protected void setContainer(ViewGroup container) {
        this.container = container;
    }

    public void setRootViewController(BaseViewController root) {
        navigator.clear();
        navigator.push(root, false);
    }

    @Override
    public void onBackPressed() {
        navigator.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        navigator.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        navigator.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        navigator.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        navigator.onStop();
    }
}
