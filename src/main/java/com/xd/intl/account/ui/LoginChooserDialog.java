/*
 * Shows a dialog with one entry view per login type, in list order, on a white padded column
 * inside a transparent window. Choosing an entry removes the cancel listener before dismissing, so
 * the listener hears onLoginEntryChosen and not onCancel. Cancelling the dialog in any other way
 * reports onCancel.
 */
package com.xd.intl.account.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.xd.intl.account.utils.LoginEntriesHelper;
import com.xd.intl.common.entities.LoginEntryType;
import com.xd.intl.common.utils.Res;

import java.util.List;

/**
 * The plain login chooser: one entry button (LoginEntriesHelper's vertical view) per login type.
 * A tap closes it and hands the type on; backing out reports a cancel.
 */
public class LoginChooserDialog extends Dialog {
    public interface Listener {
        void onLoginEntryChosen(LoginEntryType type);

        void onCancel();
    }

    public LoginChooserDialog(Activity activity, List<LoginEntryType> entries, Listener listener) {
        super(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Res.dip2px(activity, 24);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < entries.size(); i++) {
            final LoginEntryType type = entries.get(i);
            // The last entry is flagged for LoginEntriesHelper. For example, with 3 entries only
            // index 2 gets true.
            root.addView(LoginEntriesHelper.createLoginVerView(activity, type, i == entries.size() - 1, v -> {
                setOnCancelListener(null);
                dismiss();
                listener.onLoginEntryChosen(type);
            }));
        }
        setContentView(root);
        // getWindow() may be null, so the transparent background is set only when there is a
        // window. The background replaces the window's default one around the white root.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setOnCancelListener(d -> listener.onCancel());
    }
}
