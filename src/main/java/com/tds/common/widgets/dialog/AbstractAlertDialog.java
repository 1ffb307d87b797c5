/*
 * Builds the dialog's view in code. onAttach keeps the activity that every view is made with.
 * onCreateView stacks a dimmed full-size frame, a centred white card, an empty content box and a
 * button row. onViewCreated then puts getContentView() into the box. onStart makes the window
 * transparent and sizes it from getLayoutParams, so the dim frame is all that shows around the
 * card.
 */
package com.tds.common.widgets.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tds.common.utils.UIUtils;

/**
 * A centred alert card: the subclass's content view on top and up to two buttons below, left and
 * right, each from an {@link Event}. A null event leaves its button out. The subclass inflates its
 * content in onCreateView into the frame returned by super.onCreateView; the frame takes it in
 * onViewCreated.
 */
public abstract class AbstractAlertDialog extends DialogFragment {
    /**
     * This is set in onAttach, which the fragment lifecycle runs before onCreateView, so it is
     * non-null when the views are built.
     */
    protected Activity mActivity;
    /**
     * This is filled in onViewCreated. It only exists after onCreateView has run.
     */
    private LinearLayout mContentContainer;

    public abstract View getContentView();

    public abstract Event leftEvent();

    public abstract Event rightEvent();

    /**
     * Window width and height, e.g. WindowManager.LayoutParams.MATCH_PARENT.
     */
    public abstract int[] getLayoutParams();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 keeps the default theme and drops only the title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(mActivity);
        // This is ARGB: a partly transparent black behind the card.
        frame.setBackgroundColor(0x99000000);

        LinearLayout card = new LinearLayout(mActivity);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // With density 2.0 the 8 dp radius becomes 8 × 2.0 + 0.5 = 16.5, which truncates to 16 px.
        background.setCornerRadius(UIUtils.dp2px(mActivity, 8));
        card.setBackground(background);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                UIUtils.dp2px(mActivity, 320), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        frame.addView(card, cardParams);

        mContentContainer = new LinearLayout(mActivity);
        mContentContainer.setOrientation(LinearLayout.VERTICAL);
        card.addView(mContentContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(mActivity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        int padding = UIUtils.dp2px(mActivity, 16);
        buttons.setPadding(padding, 0, padding, padding);
        // The left button is added first, so it sits at the start of the row. If only one event is
        // given, its button takes the whole width.
        addButton(buttons, leftEvent(), Color.DKGRAY);
        addButton(buttons, rightEvent(), 0xff15c5ce);
        card.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return frame;
    }

    /**
     * Width 0 with weight 1 means each added button gets an equal share: two buttons split the row
     * in half.
     */
    private void addButton(LinearLayout buttons, Event event, int textColor) {
        if (event == null) {
            return;
        }
        TextView button = new TextView(mActivity);
        button.setText(event.text);
        button.setTextColor(textColor);
        button.setGravity(Gravity.CENTER);
        int padding = UIUtils.dp2px(mActivity, 12);
        button.setPadding(0, padding, 0, padding);
        button.setOnClickListener(event.listener);
        buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View content = getContentView();
        // The view is only added when it has no parent. Adding a view that already has one would
        // throw.
        if (content != null && content.getParent() == null) {
            mContentContainer.addView(content);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // Without a transparent background the default dialog frame would show around the dim
        // frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int[] size = getLayoutParams();
        // getLayoutParams must return at least two values, width first and then height.
        window.setLayout(size[0], size[1]);
    }

    /**
     * A button's label and what a click on it does.
     */
    public static class Event {
        public final String text;
        public final View.OnClickListener listener;

        public Event(String text, View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }
}
