package com.xd.share.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.xd.intl.common.utils.AppUtils;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.intl.common.utils.XDLogger;
import com.xd.share.impl.TwitterShareTaskImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands message, link and image to the Twitter/X app's composer, or without the app to its web
 * composer, and answers on TwitterShareTaskImpl.TWITTER_SHARE_BROADCAST: success when the composer
 * returns RESULT_OK (or the web composer opens), cancel when it returns anything else, failure with
 * the reason when nothing can take the share.
 */
public class TwitterShareActivity extends Activity {

    public static final String TWITTER_PACKAGE = "com.twitter.android";
    private static final String WEB_COMPOSER = "https://twitter.com/intent/tweet";
    private static final int REQUEST_TWEET = 0x7e37;

    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Re-created while the composer was open: wait for its result.
            return;
        }
        Intent params = getIntent();
        String message = params.getStringExtra("message_extra_params");
        String link = params.getStringExtra("uri_extra_params");
        String image = params.getStringExtra("image_uri_extra_params");

        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(message)) text.append(message);
        if (!TextUtils.isEmpty(link)) {
            if (text.length() > 0) text.append(' ');
            text.append(link);
        }
        try {
            if (AppUtils.checkApkExist(this, TWITTER_PACKAGE)) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(TWITTER_PACKAGE);
                intent.putExtra(Intent.EXTRA_TEXT, text.toString());
                if (!TextUtils.isEmpty(image)) {
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(image));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent.setType("text/plain");
                }
                startActivityForResult(intent, REQUEST_TWEET);
            } else {
                // The web composer takes text and link only; its outcome is not reported back.
                Uri.Builder web = Uri.parse(WEB_COMPOSER).buildUpon();
                if (!TextUtils.isEmpty(message)) web.appendQueryParameter("text", message);
                if (!TextUtils.isEmpty(link)) web.appendQueryParameter("url", link);
                startActivity(new Intent(Intent.ACTION_VIEW, web.build()));
                answer(TwitterShareTaskImpl.TWITTER_SHARE_SUCCESS, null);
            }
        } catch (Exception e) {
            XDLogger.e("twitter share error: " + e.getMessage());
            answer(TwitterShareTaskImpl.TWITTER_SHARE_FAIL, "twitter share error: " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TWEET) {
            answer(resultCode == RESULT_OK ? TwitterShareTaskImpl.TWITTER_SHARE_SUCCESS
                    : TwitterShareTaskImpl.TWITTER_SHARE_CANCEL, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed before any answer: the user left the share.
        if (!answered && isFinishing()) {
            answered = true;
            SimpleLocalBroadcastManager.getBroadCastManager(TwitterShareTaskImpl.TWITTER_SHARE_BROADCAST)
                    .sendBroadcast(TwitterShareTaskImpl.TWITTER_SHARE_CANCEL);
        }
    }

    private void answer(int code, String reason) {
        answered = true;
        Map<String, Object> extras = null;
        if (reason != null) {
            extras = new HashMap<>();
            extras.put("reason", reason);
        }
        SimpleLocalBroadcastManager.getBroadCastManager(TwitterShareTaskImpl.TWITTER_SHARE_BROADCAST)
                .sendBroadcast(code, extras);
        finish();
    }
}
