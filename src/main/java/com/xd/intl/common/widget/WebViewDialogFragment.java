package com.xd.intl.common.widget;

import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A dialog that shows web pages: the WebViews of the root given to initView are stopped and
 * destroyed with the dialog's view, so no page keeps running after it closes.
 */
public abstract class WebViewDialogFragment extends DialogFragment {
    private View root;

    public void initView(View root) {
        this.root = root;
    }

    @Override
    public void onDestroyView() {
        if (root != null) {
            destroyWebViews(root);
            root = null;
        }
        super.onDestroyView();
    }

    private static void destroyWebViews(View view) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            webView.stopLoading();
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                destroyWebViews(group.getChildAt(i));
            }
        }
    }
}
