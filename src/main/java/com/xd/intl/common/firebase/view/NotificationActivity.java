/*
 * Opens a notification's web page. onCreate first builds a full-screen frame as the content view.
 * If the launching intent carries a non-empty "url" extra, it then shows a NotificationWebFragment
 * with that url in the frame. With no intent or no url, the activity finishes at once.
 */
package com.xd.intl.common.firebase.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.xd.intl.common.utils.Res;

/**
 * 通知消息入口
 * */
public class NotificationActivity extends FragmentActivity{

    private final String TAG = "NotificationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before openWebView, because the fragment transaction targets this frame's id.
        initView();
        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                openWebView(this, bundle, true);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void initView() {
        FrameLayout frameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.setId(Res.getViewId(this, "tds_fl_content"));
        frameLayout.setLayoutParams(layoutParams);
        setContentView(frameLayout);
    }

    /**
     * Shows the page of bundle's "url" in the content frame, replacing what it showed.
     */
    public void openWebView(FragmentActivity activity, Bundle bundle, boolean addToBackStack) {
        NotificationWebFragment fragment = new NotificationWebFragment();
        fragment.setArguments(bundle);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction()
                .replace(Res.getViewId(activity, "tds_fl_content"), fragment);
        if (addToBackStack) {
            // With a back-stack entry, the first back press undoes this replace before the
            // activity itself is closed.
            transaction.addToBackStack(null);
        }
        // Unlike commit, this does not throw if the activity state is already saved, but the
        // change may be lost if that state is later restored.
        transaction.commitAllowingStateLoss();
    }

}
