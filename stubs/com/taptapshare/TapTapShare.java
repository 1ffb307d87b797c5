// Stand-in for the maker's TapTap share library (com.taptapshare), not served. A small working
// replacement: share() builds the send intent for the installed TapTap app and starts it.
// Returns 0 when started, -1 when TapTap is not installed, -2 when the installed TapTap has no
// share screen (a version before sharing), -3 when the start fails.
package com.taptapshare;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

public class TapTapShare {

    /** The TapTap apps, global first. */
    public static final String[] TAPTAP_PACKAGES = {"com.taptap.global", "com.taptap"};

    public static final String EXTRA_APP_ID = "taptap_share_app_id";
    public static final String EXTRA_GROUP_LABEL_ID = "taptap_share_group_label_id";
    public static final String EXTRA_HASHTAG_IDS = "taptap_share_hashtag_ids";
    public static final String EXTRA_FAIL_URL = "taptap_share_fail_url";

    private final TapTapShareBuilder builder;

    TapTapShare(TapTapShareBuilder builder) {
        this.builder = builder;
    }

    public int share(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        String taptap = null;
        for (String pkg : TAPTAP_PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0);
                taptap = pkg;
                break;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (taptap == null) {
            return -1;
        }
        Intent intent = new Intent(builder.footerImageUrls.isEmpty() ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setPackage(taptap);
        intent.setType(builder.footerImageUrls.isEmpty() ? "text/plain" : "image/*");
        intent.putExtra(Intent.EXTRA_TITLE, builder.title);
        intent.putExtra(Intent.EXTRA_TEXT, builder.contents);
        intent.putExtra(EXTRA_APP_ID, builder.appId);
        intent.putExtra(EXTRA_GROUP_LABEL_ID, builder.groupLabelId);
        intent.putExtra(EXTRA_HASHTAG_IDS, builder.hashtagIds);
        if (builder.failUrl != null) {
            intent.putExtra(EXTRA_FAIL_URL, builder.failUrl);
        }
        if (!builder.footerImageUrls.isEmpty()) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, builder.footerImageUrls);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (intent.resolveActivity(pm) == null) {
            return -2;
        }
        try {
            activity.startActivity(intent);
            return 0;
        } catch (Exception e) {
            return -3;
        }
    }
}
