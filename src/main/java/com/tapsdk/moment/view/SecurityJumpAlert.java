/*
 * Confirmation dialog shown before leaving for a URL that failed the browser's allowlist.
 * show(FragmentManager, Uri) stores the uri in the arguments, and onCreateView builds the title
 * and a message containing a shortened copy of it. The right button hands the uri to an external
 * ACTION_VIEW intent, while the left button and the close icon only dismiss. A configuration
 * change replaces the showing dialog with a new instance for the same uri.
 */
package com.tapsdk.moment.view;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.moment.R;
import com.tds.common.utils.UIUtils;
import com.tds.common.widgets.dialog.AbstractAlertDialog;

public class SecurityJumpAlert extends AbstractAlertDialog {
    private ImageView mCloseView;
    private TextView mTitleView;
    private TextView mMessageView;
    private View mContentView;

    /**
     * Returns the content inflated in onCreateView, or null before that has run.
     */
    @Override
    public View getContentView() {
        return mContentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mContentView = inflater.inflate(R.layout.ttos_moment_security_jump_alert_content, (ViewGroup) view, false);
        mCloseView = mContentView.findViewById(R.id.iv_alert_close);
        mTitleView = mContentView.findViewById(R.id.tv_alert_title);
        mMessageView = mContentView.findViewById(R.id.tv_alert_content);
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mTitleView.setText(UIUtils.getLocalizedString(mActivity, R.string.moment_security_jump_alert_title));
        String message = UIUtils.getLocalizedString(mActivity, R.string.moment_security_jump_alert_message);
        // Reads the "uri" argument, so the dialog must be shown through show(FragmentManager,
        // Uri).
        String url = getArguments().getParcelable("uri").toString();
        // URLs longer than 42 characters are cut to 42 plus "...", so a 60-character URL becomes
        // 45 characters. substring throws for shorter ones, and the empty catch leaves them whole.
        try {
            url = url.substring(0, 42) + "...";
        } catch (Throwable e) {
        }
        mMessageView.setText(String.format(message, url));
        return view;
    }

    @Override
    public AbstractAlertDialog.Event leftEvent() {
        return new AbstractAlertDialog.Event(
                UIUtils.getLocalizedString(mActivity, R.string.moment_dialog_cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                }
        );
    }

    @Override
    public AbstractAlertDialog.Event rightEvent() {
        return new AbstractAlertDialog.Event(
                UIUtils.getLocalizedString(mActivity, R.string.moment_dialog_confirm),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A failure to start the activity, such as no app for the scheme, is
                        // ignored, and the dialog still closes.
                        try {
                            Uri uri = getArguments().getParcelable("uri");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(intent);
                        } catch (Throwable e) {
                        }
                        dismiss();
                    }
                }
        );
    }

    @Override
    public int[] getLayoutParams() {
        // Both width and height fill the screen.
        return new int[]{WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT};
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a showing dialog is replaced. It is dismissed and a new instance is shown with the
        // same uri, so the views are built for the new configuration.
        super.onConfigurationChanged(newConfig);
        if (getDialog() == null || !getDialog().isShowing()) {
            return;
        }
        dismiss();
        new SecurityJumpAlert().show(getFragmentManager(), (Uri) getArguments().getParcelable("uri"));
    }

    /**
     * A call while showing is ignored, so Confirm opens the uri the message shows.
     */
    public void show(FragmentManager fragmentManager, Uri uri) {
        if (getDialog() != null && getDialog().isShowing()) {
            return;
        }
        // The uri travels in the arguments, so onCreateView and the confirm button read the same
        // value.
        Bundle bundle = new Bundle();
        bundle.putParcelable("uri", uri);
        setArguments(bundle);
        super.show(fragmentManager, "SecurityJumpAlert");
    }
}
