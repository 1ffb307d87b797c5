package com.xd.intl.common.utils;

import android.content.Context;

public class WeChatUtils {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /** Whether the WeChat app is installed on the device. */
    public static boolean isWeChatAppInstalled(Context context) {
        return AppUtils.checkApkExist(context, WECHAT_PACKAGE);
    }
}
