/*
 * Padding is set again each time insets are dispatched, so the sizes follow changes to the system
 * bars. A null container is left untouched.
 */
package com.xd.intl.common.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * A BaseDialogFragment that fills the screen: its title bar (getTitleBarContainerView) is pushed
 * below the status bar and its content (getContentContainerView) kept above the navigation bar.
 */
public abstract class XDFullscreenDialogFragment extends BaseDialogFragment {

    public abstract View getTitleBarContainerView();

    public abstract View getContentContainerView();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            View titleBar = getTitleBarContainerView();
            if (titleBar != null) {
                // Only the top padding is replaced, so repeated dispatches do not add up.
                titleBar.setPadding(titleBar.getPaddingLeft(), insets.getSystemWindowInsetTop(), titleBar.getPaddingRight(), titleBar.getPaddingBottom());
            }
            View content = getContentContainerView();
            if (content != null) {
                content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), insets.getSystemWindowInsetBottom());
            }
            // Returned unconsumed, so child views still receive the insets.
            return insets;
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after the base onStart, so match-parent replaces its wrap-content size.
        setupDialogSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
