/*
 * Builds a full-screen dialog with an optional blur layer, a 300dp rounded card holding a title, a
 * message and custom content, and a row of up to three buttons, all hidden until configured.
 * Callers chain the setters, each returning this, and then call show. show inserts the custom
 * view, counts the visible buttons and gives each a pressed-state drawable whose rounded corners
 * match its position, then turns on the needed dividers before showing. Each button's touch
 * listener swaps in that pressed drawable on down and restores transparency on up. It also
 * forwards single taps found by a GestureDetector to the listener stored by the matching setter.
 */
package com.nordatra.ios.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordatra.rd.uspectrumpar.R;
import com.nordatra.uspectrumx.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ThreeButtonDialog {
    private Dialog dialog;
    private Context context;
    private FrameLayout rootFrame;
    private MyBlurView blurView;
    private LinearLayout container,contentLayout, buttonRow;
    private FrameLayout cardFrame;
    private LinearLayout cardLayout, customContainer;
    private TextView titleView, messageView;
    private Button positiveButton, neutralButton, negativeButton;
    private View titleDivider, positiveDivider, neutralDivider,customView;
    /**
     * Fixed order positive, neutral, negative; a button's position here is the index show passes
     * to setButtonPressedBackground.
     */
    private ArrayList<Button> buttons = null;
    /**
     * Pixel radius shared by the card background and the pressed drawables, so a pressed bottom
     * button's corners line up with the card's corners.
     */
    private float cornerRadius = 20;
    private ButtonClickListener positiveListener = null, neutralListener = null, negativeListener = null;

    // 按鈕按下時背景顏色、或形狀
    private Drawable positivePressedBackground = null, neutralPressedBackground = null, negativePressedBackground = null;
    /**
     * visibleButtonCount is recomputed on each show; the text size defaults are replaced in the
     * constructor.
     */
    private int visibleButtonCount = 0,titleTextSize = 12,messageTextSize = 10;

    public ThreeButtonDialog(Context context) {
        this.context = context;
        // The converted values are later passed to setTextSize(float), which reads them as sp.
        titleTextSize = UiUtils.converter.toTextSize(context, 18);
        messageTextSize = UiUtils.converter.toTextSize(context, 14);
        Typeface calibriTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/calibri.ttf");
        Typeface calibriLiteTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/calibril.ttf");

        // Dialog uses the app theme; the window is then stretched to full screen below.
        dialog = new Dialog(context,R.style.AppTheme);
        // set 變全屏
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // One params object is shared by rootFrame, blurView and container; each fills its parent
        // in both directions.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        // 1.初始化dialog:rootFrame->(container)
        //  rootFrame的最底層view
        rootFrame = new FrameLayout(context);
        rootFrame.setLayoutParams(layoutParams);


        // Sits under the container in the same frame; it starts GONE and only setBlurEnabled(true)
        // makes it visible.
        blurView = new MyBlurView(context,null);
        // An alpha of 0x20 out of 0xff gives only a faint white tint over the blur.
        blurView.setOverlayColor(Color.parseColor("#20ffffff"));
        blurView.setLayoutParams(layoutParams);
        rootFrame.addView(blurView);
        blurView.setVisibility(View.GONE);

        // rootFrame的最上面的view
        container = new LinearLayout(context);
        // Centering here places the card in the middle of the screen both ways.
        container.setGravity(Gravity.CENTER);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(layoutParams);
        rootFrame.addView(container);


        // Card width is fixed at 300dp in pixels, while its height wraps the content and button
        // row.
        int cardW = UiUtils.converter.dpToPx(context, 300);
        cardFrame = new FrameLayout(context);
        cardFrame.setLayoutParams(new FrameLayout.LayoutParams(cardW, FrameLayout.LayoutParams.WRAP_CONTENT));
        container.addView(cardFrame);

        // style for cardFrame
        cardLayout = new LinearLayout(context);
        cardLayout.setGravity(Gravity.CENTER);
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        cardLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Rounded white background; setCardColor builds a replacement with the same radius.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#ffffff"));
        drawable.setCornerRadius(cornerRadius);
        cardLayout.setBackground(drawable);
        // Alpha on the layout fades the whole card, text and buttons included, not just the
        // background.
        cardLayout.setAlpha(0.9f);
        // A clickable card consumes taps on itself, so they never reach rootFrame's outside-tap
        // dismiss listener.
        cardLayout.setClickable(true);
        cardFrame.addView(cardLayout);

        //2.沒預加任何元件的內容
               //cardLayout->(content)
        contentLayout = new LinearLayout(context);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // 18dp padding is applied on all four sides of the text and custom area.
        int cardPadding = UiUtils.converter.dpToPx(context, 18);

        contentLayout.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
        contentLayout.setLayoutParams(contentParams);
        cardLayout.addView(contentLayout);

        // Title and message share one params object with a 1dp margin on every side.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = UiUtils.converter.dpToPx(context, 1);
        textParams.setMargins(margin, margin, margin, margin);


        titleView = new TextView(context);
        titleView.setLayoutParams(textParams);
        // Placeholder text only; setTitle replaces it, and the view stays hidden until then.
        titleView.setText("Title");
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(titleTextSize);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTypeface(calibriTypeface);

        contentLayout.addView(titleView);


        messageView = new TextView(context);
        messageView.setLayoutParams(textParams);
        messageView.setText("Context");
        messageView.setTextColor(Color.parseColor("#0d0d0d"));
        messageView.setTextSize(messageTextSize);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTypeface(calibriTypeface);



        contentLayout.addView(messageView);
        // Empty until show adds the stored custom view.
        customContainer = new LinearLayout(context);
        customContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        customContainer.setGravity(Gravity.CENTER);

        contentLayout.addView(customContainer);

        //3.  第一個divider
        titleDivider = createDivider(context,Color.parseColor("#AEAEAE"),false);

        cardLayout.addView(titleDivider);


        buttonRow = new LinearLayout(context);
        buttonRow.setGravity(Gravity.CENTER);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,   LinearLayout.LayoutParams.WRAP_CONTENT));
        cardLayout.addView(buttonRow);


        // Zero width with weight 1 makes visible buttons split the row equally; GONE buttons take
        // no share, so two visible buttons get half each.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.weight = 1.0f;

        positiveButton = new Button(context);
        positiveButton.setText("Positive");
        positiveButton.setTextColor(Color.parseColor("#007aff"));
        positiveButton.setTextSize(titleTextSize);
        positiveButton.setTypeface(calibriTypeface);
        positiveButton.setLayoutParams(buttonParams);
        positiveButton.setBackgroundColor(Color.TRANSPARENT);
        positiveButton.setAllCaps(false);
        // Must follow the field assignment, because setupButtonTouch picks its listener by
        // comparing against positiveButton.
        setupButtonTouch(positiveButton);
        buttonRow.addView(positiveButton);

        // 第二個divider
        positiveDivider = createDivider(context, Color.parseColor("#AEAEAE"),true);

        buttonRow.addView(positiveDivider);


        neutralButton = new Button(context);
        neutralButton.setText("Neutral");
        neutralButton.setTextColor(Color.parseColor("#007aff"));
        neutralButton.setTextSize(titleTextSize);
        neutralButton.setTypeface(calibriTypeface);
        neutralButton.setLayoutParams(buttonParams);
        neutralButton.setBackgroundColor(Color.TRANSPARENT);
        neutralButton.setAllCaps(false);
        setupButtonTouch(neutralButton);
        buttonRow.addView(neutralButton);


        // Vertical line between the neutral and negative buttons.
        neutralDivider = createDivider(context, Color.parseColor("#AEAEAE"),true);
        buttonRow.addView(neutralDivider);


        negativeButton = new Button(context);
        negativeButton.setText("Negative");
        negativeButton.setTextColor(Color.parseColor("#007aff"));
        negativeButton.setTextSize(titleTextSize);
        negativeButton.setTypeface(calibriTypeface);
        negativeButton.setLayoutParams(buttonParams);
        negativeButton.setBackgroundColor(Color.TRANSPARENT);
        negativeButton.setAllCaps(false);
        setupButtonTouch(negativeButton);
        buttonRow.addView(negativeButton);



        dialog.setContentView(rootFrame);
        WindowManager.LayoutParams params =  dialog.getWindow().getAttributes();

        // Half-strength dim behind the window, used unless blur is enabled.
        params.dimAmount = 0.5f;
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);

        // Transparent window background, so only the dim or blur and the card are visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        buttons = new ArrayList<>(Arrays.asList(positiveButton, neutralButton, negativeButton));
        // 預設不顯示
        titleView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        customContainer.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);

        titleDivider.setVisibility(View.GONE);
        positiveDivider.setVisibility(View.GONE);
        neutralDivider.setVisibility(View.GONE);

    }



    /**
     * Radii pairs run top-left, top-right, bottom-right, bottom-left. SINGLE rounds both bottom
     * corners, LEFT only bottom-left, RIGHT only bottom-right, and NORMAL none; every style uses
     * the same gray fill.
     */
    private GradientDrawable createCornerDrawable(CornerStyle cornerStyle) {
        GradientDrawable d = new GradientDrawable();
        if(cornerStyle == CornerStyle.SINGLE){
            d.setColor(Color.parseColor("#cccccc"));
            d.setCornerRadii(new float[] { 0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        }
        else if (cornerStyle == CornerStyle.LEFT){
            d.setColor(Color.parseColor("#cccccc"));
            d.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, cornerRadius, cornerRadius});
        }
        else if (cornerStyle == CornerStyle.RIGHT){
            d.setColor(Color.parseColor("#cccccc"));
            d.setCornerRadii(new float[] { 0, 0, 0, 0, cornerRadius, cornerRadius, 0, 0});
        }
        else{
            d.setColor(Color.parseColor("#cccccc"));
        }
        return d;
    }


    enum CornerStyle {
        SINGLE,
        LEFT,
        RIGHT,
        NORMAL
    }

    /**
     * Makes a 1px line, either full height for a vertical divider or full width for a horizontal
     * one.
     */
    private View createDivider(Context context, int color,Boolean isVertical) {
        View divider = new View(context);

        LinearLayout.LayoutParams params;
        if (isVertical) {
            params = new LinearLayout.LayoutParams(
                    1, LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
        }

        divider.setLayoutParams(params);
        divider.setBackgroundColor(color);
        return divider;
    }

    /**
     * Index follows the buttons list order; any other index is ignored, and a null drawable is
     * stored as given.
     */
    private void setButtonPressedBackground(int index, Drawable drawable) {
        if (index == 0) { // positiveButton
            positivePressedBackground = drawable;
        } else if (index == 1) { // neutralButton
            neutralPressedBackground = drawable;
        } else if (index == 2) { // negativeButton
            negativePressedBackground = drawable;
        }
    }




    // 實現一個監聽按鈕按下的功能
    private void setupButtonTouch(View button) {
        View.OnTouchListener touchListener;

        if (button == positiveButton) {
            touchListener = new GestureTouchListener(context) {
                @Override
                public void onSingleTap() {
                    super.onSingleTap();

                    if (positiveListener != null) {
                        positiveListener.onClick(positiveButton); // 呼叫使用者設定的回調
                    }
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_DOWN shows the pressed drawable if one is set; ACTION_UP resets the
                    // background to transparent.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // 設定按下時的背景
                            if (positivePressedBackground != null) {
                                v.setBackground(positivePressedBackground);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // 放開時恢復背景
                            v.setBackgroundColor(Color.TRANSPARENT);
                            break;
                    }
                    // Feeds the event to the GestureDetector and returns its result. Because
                    // onDown returns true, the down counts as consumed and later events of the
                    // gesture keep arriving here, where the detector turns a tap into onSingleTap.
                    return super.onTouch(v, event);
                }
            };
            button.setOnTouchListener(touchListener);

        } else if (button == neutralButton) {
            touchListener = new GestureTouchListener(context) {
                @Override
                public void onSingleTap() {
                    super.onSingleTap();
                    if (neutralListener != null) {
                        neutralListener.onClick(neutralButton); // 呼叫使用者設定的回調
                    }

                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // 設定按下時的背景
                            if (neutralPressedBackground != null) {
                                v.setBackground(neutralPressedBackground);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // 放開時恢復背景
                            v.setBackgroundColor(Color.TRANSPARENT);
                            break;
                    }
                    return super.onTouch(v, event);
                }
            };
            button.setOnTouchListener(touchListener);

        } else if (button == negativeButton) {
            touchListener = new GestureTouchListener(context) {
                @Override
                public void onSingleTap() {
                    super.onSingleTap();
                    if (negativeListener != null) {
                        negativeListener.onClick(negativeButton); // 呼叫使用者設定的回調
                    }
                }
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // 設定按下時的背景
                            if (negativePressedBackground != null) {
                                v.setBackground(negativePressedBackground);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // 放開時恢復背景
                            v.setBackgroundColor(Color.TRANSPARENT);

                            break;
                    }
                    return super.onTouch(v, event);
                }
            };
            button.setOnTouchListener(touchListener);

        }
    }
    /**
     * Touch listener base class whose gesture callbacks invoke empty hooks; the dialog overrides
     * only onSingleTap and onTouch.
     */
    private class GestureTouchListener implements View.OnTouchListener {

        private GestureDetector gestureDetector;

        public GestureTouchListener(Context context) {
            gestureDetector = new GestureDetector(context, new SwipeGestureListener());
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The Button's own click handling is bypassed once this returns true, so taps reach
            // the dialog only through the gesture hooks.
            return gestureDetector.onTouchEvent(event);
        }

        private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    // Example: a fling moving 150px right and 20px down at 800px/s horizontally is
                    // mostly horizontal, passes both 100 thresholds and calls onSwipeRight.
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();

                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                            if (diffX > 0) {
                                onSwipeRight();
                            } else {
                                onSwipeLeft();
                            }
                        }
                    } else {
                        if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                            if (diffY > 0) {
                                onSwipeDown();
                            } else {
                                onSwipeUp();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Flings are never reported as consumed, whichever swipe hook ran.
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onLongPressed();
                super.onLongPress(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onDoubleTapped();
                return super.onDoubleTap(e);
            }
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Called on the lift of a tap without waiting for the double-tap timeout, so
                // button callbacks run immediately.
                onSingleTap();
                return super.onSingleTapUp(e);
            }

        }
        public void onSwipeRight() {
        }

        public void onSwipeLeft() {
        }

        public void onSwipeUp() {
        }

        public void onSwipeDown() {
        }

        public void onDoubleTapped() {
        }
        public void onLongPressed() {
        }
        public void onSingleTap() {
        }


    }


    /* --- Public Methods --- */
    public ThreeButtonDialog setCardColor(int color) {
        // Replaces the card background with the same corner radius; the 0.9 alpha set on the
        // layout still applies.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        cardLayout.setBackground(drawable);
        return this;
    }

    /**
     * Only stores the view, which show attaches. Passing null still makes the container visible,
     * but show then leaves it empty.
     */
    public ThreeButtonDialog setCustomView(View v){
        customContainer.setVisibility(View.VISIBLE);
        customView = v;
        return this;
    }
    public ThreeButtonDialog setBlurEnabled(Boolean flag){

        // true removes the dim and shows the blur layer; false restores the 0.5 dim and hides the
        // blur layer again.
        if(flag) {
            dialog.getWindow().getAttributes().dimAmount = 0;
            blurView.setVisibility(View.VISIBLE);
        }else{
            dialog.getWindow().getAttributes().dimAmount = 0.5f;
            blurView.setVisibility(View.INVISIBLE);
        }
        return this;
    }
    public ThreeButtonDialog setMessage(String message) {
        // A null or empty message hides the view and clears its text instead of showing an empty
        // line.
        if (message != null && !message.isEmpty()) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        } else {
            // when there is no any message, hide message view.
            messageView.setVisibility(View.GONE);
            messageView.setText("");
        }
        return this;
    }
    public ThreeButtonDialog setNegativeButton(String text, ButtonClickListener listener) {
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(text);
        // A null listener is allowed; onSingleTap checks for null and then does nothing.
        negativeListener = listener;
        return this;
    }
    public void dismiss() {
        dialog.dismiss();
    }
    public ThreeButtonDialog setMessageColor(int color) {
        messageView.setTextColor(color);
        return this;
    }
    /**
     * Passed straight to Dialog.setCancelable, which controls whether the back key closes the
     * dialog.
     */
    public ThreeButtonDialog setCancelable(Boolean flag) {
        dialog.setCancelable(flag);
        return this;
    }
    public ThreeButtonDialog setTitle(String title) {
        // A null or empty title hides the view and clears its text.
        if (title != null && !title.isEmpty()) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            // when there is no any title, hide title view.
            titleView.setVisibility(View.GONE);
            titleView.setText("");
        }


        return this;
    }
    public ThreeButtonDialog setNeutralButton(String text, ButtonClickListener listener) {
        neutralButton.setVisibility(View.VISIBLE);
        neutralButton.setText(text);
        neutralListener = listener;
        return this;
    }
    /**
     * Clearing first lets show run again without adding the same custom view twice, which would
     * fail because it already has a parent.
     */
    public void show() {

        customContainer.removeAllViews();
        if (customView != null) {
            customContainer.addView(customView);
        }

        //利用 visibleButtonCount 決定圓角位置
        visibleButtonCount = 0;
        for (Button button : buttons) {
            if (button.getVisibility() == View.VISIBLE) {
                // this button is visible
                visibleButtonCount = visibleButtonCount + 1;
            }
        }

        // drawableIndex counts visible buttons seen so far, unlike index, which counts every list
        // position. Example: with positive hidden, neutral at index 1 gets LEFT and negative at
        // index 2 gets RIGHT.
        int drawableIndex = 0;
        // set drawable of pressed...
        for (int index = 0; index < buttons.size(); index++) {
            Button currentButton = buttons.get(index);
            if (currentButton.getVisibility() == View.VISIBLE) {
                // this button is visible
                GradientDrawable drawable = null;
                if (visibleButtonCount == 1) {
                    drawable = createCornerDrawable(CornerStyle.SINGLE);
                } else if (visibleButtonCount == 2) {
                    if (drawableIndex == 0) {
                        drawable = createCornerDrawable(CornerStyle.LEFT);
                    } else {
                        drawable = createCornerDrawable(CornerStyle.RIGHT);
                    }
                } else if (visibleButtonCount == 3) {
                    if (drawableIndex == 0) {
                        drawable = createCornerDrawable(CornerStyle.LEFT);
                    } else if (drawableIndex == 1) {
                        drawable = createCornerDrawable(CornerStyle.NORMAL);
                    } else if (drawableIndex == 2) {
                        drawable = createCornerDrawable(CornerStyle.RIGHT);
                    }
                }

                // Stored by list index, so the matching button's touch listener finds this
                // drawable on its next press.
                setButtonPressedBackground(index, drawable);

                drawableIndex = drawableIndex + 1;
            }
        }

        // 要顯示的divider 有幾個
        if (visibleButtonCount == 3) {
            neutralDivider.setVisibility(View.VISIBLE);
        }

        // With two buttons and positive visible, its divider separates it from the other one;
        // otherwise neutral and negative are the pair, and neutralDivider sits between them.
        if (visibleButtonCount >= 2) {

           if (positiveButton.getVisibility() == View.VISIBLE) {
               positiveDivider.setVisibility(View.VISIBLE);
           }else{
               neutralDivider.setVisibility(View.VISIBLE);
           }
        }

        // The content/button divider appears only when at least one button is visible.
        if (visibleButtonCount >= 1) {
            titleDivider.setVisibility(View.VISIBLE);
        }

        dialog.show();
    }
    /**
     * rootFrame fills the whole window, so a tap outside the card lands on it and dismisses the
     * dialog; taps on the card itself are consumed by the clickable card.
     */
    public ThreeButtonDialog setCanceledOnTouchOutside (Boolean flag) {
        if(flag) {
            rootFrame.setOnClickListener(new ButtonClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }else{
            rootFrame.setOnClickListener(null);
        }
        dialog.setCanceledOnTouchOutside(flag);
        return this;
    }
    /**
     * Extends View.OnClickListener, so one instance can serve as a rootFrame click listener or as
     * a button callback that receives the tapped Button.
     */
    public interface ButtonClickListener extends View.OnClickListener {
        @Override
        void onClick(View v);
    }
    public ThreeButtonDialog setPositiveButton(String text, ButtonClickListener listener) {
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setText(text);
        positiveListener = listener;
        return this;
    }
    public ThreeButtonDialog setTitleColor(int color) {
        titleView.setTextColor(color);
        return this;
    }

}
