/*
 * Keeps an ordered stack of BaseViewController pages whose root views are added to the activity's
 * container, with the last element on top. push adds a page's root and, from the second page on,
 * slides it in from the right while the previous page shifts 30% of the screen width left. pop
 * removes the top entry at once and removes its view only after a reverse slide finishes. Both
 * transitions disable the two pages involved, call the will-hooks before the animation and the
 * did-hooks in its end listener. The activity must have a container before the first push.
 */
package com.nordatra.ios.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.nordatra.rd.uspectrumpar.R;
import com.nordatra.uspectrumx.util.UiUtils;

import java.util.ArrayList;

public class ViewControllerNavigator {
    private final ActivityHolder activityHolder;
    /**
     * Index 0 is the root page; the order of this list matches the order of root views in the
     * container, which removeViewAt relies on.
     */
    final ArrayList<BaseViewController> viewControllers = new ArrayList<>();

    // constructor私有化，控制其產生實體過程
    private ViewControllerNavigator(ActivityHolder activityHolder) {
        this.activityHolder = activityHolder;
    }

    // 建立 ViewControllerNavigator 實體 , 統一透過這方法建立obj
    public static final ViewControllerNavigator create(ActivityHolder activityHolder) {
        return new ViewControllerNavigator(activityHolder);
    }

    public void onBackPressed() {
        // With at most one page, the user is asked to confirm exit; the pop below then returns at
        // once for that same stack size.
        if (this.viewControllers.size() <= 1) {
            //kill the process
            new AlertDialog.Builder(this.activityHolder.getActivity()).setIcon(R.mipmap.ic_launcher).setTitle("Exit").setMessage("Are you sure you want to exit?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ends the app's own process immediately, skipping the normal activity
                    // teardown.
                    android.os.Process.killProcess(android.os.Process.myPid());

                }
            }).setNegativeButton("No", null).show();
        }
        pop(true);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
//============================================push=====================================
    //加入頁面
    public void push(BaseViewController viewController, final boolean animated) {
        if (getActivityHolder().getActivity().getContainer() == null) {
            throw new RuntimeException("The root viewController was not be initialized, you have to call setRootViewController() inside ViewControllerActivity's onCreate()");
        }
        // A page whose root is already in the container is ignored, and the stack is left
        // unchanged.
        if (getActivityHolder().getActivity().getContainer().indexOfChild(viewController.getRootView()) != -1) {
            return;
        }
        if (this.viewControllers.size() > 0) {
            this.viewControllers.get(this.viewControllers.size() - 1).getRootView().setClickable(false);
            viewController.getRootView().setClickable(false);
        }
        // The view is added before the list entry, keeping container child index and list index
        // equal.
        getActivityHolder().getActivity().getContainer().addView(viewController.getRootView());
        this.viewControllers.add(viewController);
        // Only the first page skips the animation and gets both appear hooks called directly.
        if (this.viewControllers.size() >= 2) {
            animatePushIn(animated);
            return;
        }
        viewController.viewWillAppear();
        viewController.viewDidAppear();
    }

    //=========================================animatePushIn================================
    //以動畫顯示新頁面
    public void animatePushIn(final boolean animated) {
//   lastvc = Top
        final BaseViewController lastViewController = this.viewControllers.get(this.viewControllers.size() - 1);
 //   prevvc = pre
        final BaseViewController prevViewController = this.viewControllers.get(this.viewControllers.size() - 2);

  //  將Top和 pre 禁用
        prevViewController.setEnabled(false);
        lastViewController.setEnabled(false);

        // With animated false the duration is 0, but the end listener still runs, so the did-hooks
        // and re-enabling still happen.
        final int DURATION = animated ? 300 : 0;
        float width = UiUtils.converter.getScreenWidth(getActivityHolder().getActivity().getApplicationContext());

        // Example: on a 1080px-wide screen the new page starts 1080px to the right, and the
        // previous page moves to -324px.
        TranslateAnimation animation = new TranslateAnimation(width, 0, 0, 0);
        animation.setDuration(DURATION);

  //  Set Top ,將Top 顯示
        lastViewController.getRootView().setVisibility(View.VISIBLE);

  //  Set pre ,將pre 隱藏
        prevViewController.viewWillDisappear();
        lastViewController.viewWillAppear();

        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationRepeat(Animation animation) {}
             //Top 完成後將pre 真正隱藏、Top 顯示
            public void onAnimationEnd(Animation animation) {
                prevViewController.viewDidDisappear();
                // The previous root goes GONE only after the slide, so only the top page stays
                // drawn.
                prevViewController.getRootView().setVisibility(View.GONE);

                lastViewController.viewDidAppear();
                lastViewController.setEnabled(true);
            }
            public void onAnimationStart(Animation animation) {}
        });
        lastViewController.getRootView().startAnimation(animation);

        // Without fillAfter the previous view's offset is dropped when this ends; by then it has
        // been hidden by the end listener above.
        animation = new TranslateAnimation(0, (-width) * 0.3f, 0, 0);
        animation.setDuration(DURATION);
        prevViewController.getRootView().startAnimation(animation);
    }

//=======================================popWithAnimation=====================================

    public void popWithAnimation(final boolean animated, final Runnable r) {
//   lastvc = Top
        final BaseViewController lastViewController = this.viewControllers.get(this.viewControllers.size() - 1);
 //   prevvc = pre
        final BaseViewController prevViewController = this.viewControllers.get(this.viewControllers.size() - 2);
  //  將Top和 pre 禁用
        lastViewController.setEnabled(false);
        prevViewController.setEnabled(false);

        final int DURATION = animated ? 300 : 0;
        float width = UiUtils.converter.getScreenWidth(getActivityHolder().getActivity().getApplicationContext());
        TranslateAnimation animation = new TranslateAnimation(0.0f, width, 0.0f, 0.0f);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(DURATION);
        // The entry leaves the stack before the animation, so the stack already shows the new top
        // while the old view is still sliding out.
        this.viewControllers.remove(this.viewControllers.size() - 1);
 //   Set pre ,將pre 顯示
        prevViewController.getRootView().setVisibility(View.VISIBLE);
 //   Set Top ,將Top 隱藏
        lastViewController.viewWillDisappear();
        prevViewController.viewWillAppear();

        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                // Runs first, so the old top view is already out of the container when its
                // viewDidDisappear runs.
                r.run();

                lastViewController.viewDidDisappear();
                lastViewController.getRootView().setVisibility(View.GONE);

               // prevvc = Top
                prevViewController.viewDidAppear();
                prevViewController.setEnabled(true);
            }
            public void onAnimationStart(Animation animation) {}
        });

        lastViewController.getRootView().startAnimation(animation);

        // The revealed page slides back from -30% of the width to its normal place.
        animation = new TranslateAnimation((-width) * 0.3f, 0.0f, 0.0f, 0.0f);
        animation.setDuration(DURATION);
        prevViewController.getRootView().startAnimation(animation);
    }

    public void onResume() {}

//===================================popToRoot==================================================

    public void popToRoot(boolean animated) {

        // Example: with 5 pages the loop runs 3 times, removing at position 1 each time, which
        // drops pages 1, 2 and 3. This leaves the root and the top page, and the pop below then
        // slides the top away.
        final int end = this.viewControllers.size();


        if (end <= 1) {
            return;
        }
      //  移除根頁面與頂層之間的頁面
        for (int i = 0; i < end - 2; i++) {
            getActivityHolder().getActivity().getContainer().removeViewAt(1);
            this.viewControllers.remove(1);
        }
//pop(post Animated)
        pop(animated);
    }

    public void clear() {
        // Empties both the container and the stack at once, with no lifecycle hooks and no
        // animation.
        getActivityHolder().getActivity().getContainer().removeAllViews();
        this.viewControllers.clear();
    }

    public void pop(boolean animated) {

     //   if(top ==main) return
        if (this.viewControllers.size() <= 1) {
            return;
        }
  //  頂層頁面的 index
        final int index = this.viewControllers.size() - 1;

        //  top viewDisableTouch
        this.viewControllers.get(index).getRootView().setClickable(false);

  //  after popWithAnimation Run
        popWithAnimation(animated, new Runnable() {
            public void run() {
                ViewControllerNavigator.this.getActivityHolder().getActivity().getContainer().removeViewAt(index);
            }
        });
    }

    public void onTopDisappear() {
        // Calls the will and did hooks back to back with no animation; an empty stack throws
        // IndexOutOfBoundsException.
        BaseViewController lastViewController = this.viewControllers.get(this.viewControllers.size() - 1);
        lastViewController.viewWillDisappear();
        lastViewController.viewDidDisappear();
    }

    public void onTopAppear() {
        BaseViewController lastViewController = this.viewControllers.get(this.viewControllers.size() - 1);
        lastViewController.viewWillAppear();
        lastViewController.viewDidAppear();
    }

    public void onStart() {}

    public void onStop() {}

    protected ActivityHolder getActivityHolder() {
        return this.activityHolder;
    }

    /**
     * Returns the live list itself, so a change made through it changes the stack too.
     */
    public final ArrayList<BaseViewController> getViewControllers() {
        return this.viewControllers;
    }
}
