package com.xd.intl.common.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.xd.intl.common.utils.NotchUtils;

/**
 * A full-screen activity whose content keeps out of the display cutout: the subclass names its
 * layout and sets up its views from the inflated root.
 */
public abstract class SafeNotchScreenBaseActivity extends Activity {

    public abstract int getContentLayoutResId();

    public abstract void initView(View rootView);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View rootView = getLayoutInflater().inflate(getContentLayoutResId(), null);
        setContentView(rootView);
        initView(rootView);
        rootView.post(new Runnable() {
            @Override
            public void run() {
                int notch = NotchUtils.INSTANCE.getNotchHeight(SafeNotchScreenBaseActivity.this);
                if (notch > 0) {
                    rootView.setPadding(notch, notch, notch, 0);
                }
            }
        });
    }
}
