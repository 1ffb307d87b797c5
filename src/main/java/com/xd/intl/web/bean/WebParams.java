package com.xd.intl.web.bean;

import android.app.Activity;

/**
 * What WebRequest opens: the page's URL and the activity it shows over.
 */
public class WebParams {
    private final Activity activity;
    private final String url;

    private WebParams(Builder builder) {
        this.activity = builder.activity;
        this.url = builder.url;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getUrl() {
        return url;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private Activity activity;
        private String url;

        public Builder activity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public WebParams build() {
            return new WebParams(this);
        }
    }
}
