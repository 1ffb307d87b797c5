package com.xd.intl.payment.utils;

import android.content.Context;

import com.xd.intl.common.utils.AppUtils;

public class AlipayApiHelper {
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";

    /** Whether the Alipay app is installed on the device. */
    public static boolean isAlipayInstalledNative(Context context) {
        return AppUtils.checkApkExist(context, ALIPAY_PACKAGE);
    }
}
