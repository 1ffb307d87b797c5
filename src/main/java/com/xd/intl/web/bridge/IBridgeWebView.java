package com.xd.intl.web.bridge;

import android.app.Activity;

/**
 * The web view a page's call came from, as the web functions see it.
 */
public interface IBridgeWebView {
    /** The activity showing the page, or null once it is gone. */
    Activity getActivity();
}
