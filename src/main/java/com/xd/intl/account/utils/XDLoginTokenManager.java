/*
 * Keeps the Facebook access token held by the Facebook SDK fresh, copies a refreshed token into
 * the current TDSUser's server-side auth data, and reports whether a login type still has an
 * active token. updateThirdPlatformToken is the periodic entry point: it checks a stored
 * last-update time, calls updateThirdPlatformTokenWithCallback to refresh asynchronously, and on
 * success walks the current XDGUser's bound accounts. For a Facebook binding with a loaded
 * Facebook config it runs syncTDSUserData. That method fetches the user on an IO thread, handles
 * the result on the main thread, and compares the stored Facebook uid and token with the values
 * from getFBTokenValueMap before saving the new token. The class has no fields; all state lives in
 * the SDKs and LocalCacheManager.
 */
package com.xd.intl.account.utils;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.facebook.FacebookException;
import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.lc.LCObject;
import com.tapsdk.lc.LCUser;
import com.taptap.sdk.AccessToken;
import com.tds.common.isc.IscServiceManager;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.entities.LoginEntryType;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.LocalCacheManager;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.utils.XDLogger;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 *     desc   : 三方登录 Token 更新管理器
 * </pre>
 */
public class XDLoginTokenManager {

    /**
     * Starts a refresh only when more than a day has passed since the stored time; with no current
     * XDG user it does nothing.
     */
    public static void updateThirdPlatformToken() {
        // Check TDSUser class availability first
        try {
            // Any Throwable here ends the method after a warning, including a linkage error when
            // the TDSUser class cannot be loaded at runtime.
            Class.forName(TDSUser.class.getName());
        } catch (Throwable throwable) {
            XDLogger.w(throwable.getMessage());
            return;
        }

        final XDGUser currentXdgUser = GlobalUserStore.INSTANCE.getCurrentXDUser();
        if (currentXdgUser != null) {
            long updateTokenLastTime = LocalCacheManager.getLastUpdateTokenTime();
            final long currentTime = System.currentTimeMillis();
            // A stored time of 0 means no time was ever saved. The first call only records now and
            // refreshes nothing, so the first refresh comes on a later call more than a day on.
            if (updateTokenLastTime == 0) {
                LocalCacheManager.setUpdateTokenTime(currentTime);
            } else {
                //超过24小时更新一次token 24*60*60*1000ms=86400000
                if (currentTime - updateTokenLastTime > DateUtils.DAY_IN_MILLIS) {
                    // Example: last time 1,000 ms and now 86,401,001 ms give a gap of 86,400,001,
                    // just over DAY_IN_MILLIS, so a refresh starts; a gap of exactly 86,400,000
                    // does not.
                    updateThirdPlatformTokenWithCallback(new Callback<Boolean>() {
                        @Override
                        public void onCallback(Boolean success, XDGError xdgError) {
                            // The time is saved on both success and failure, so a failed refresh
                            // is not tried again until another day has passed.
                            LocalCacheManager.setUpdateTokenTime(currentTime);

                            // Success needs both the true flag and no error, which is the pair the
                            // refreshed callback sends.
                            if (success && xdgError == null) {
                                // 刷新成功后，同步更新 TDSUser 中 facebook 的 access_token
                                XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
                                if (xdConfig == null) {
                                    // 配置没加载出来
                                    return;
                                }
                                // The bound accounts come from the XDGUser captured when the
                                // method started, not one re-read after the refresh.
                                List<String> boundAccounts = currentXdgUser.getBoundAccounts();
                                if (boundAccounts != null && !boundAccounts.isEmpty()) {
                                    for (String accountType : boundAccounts) {
                                        if (LoginEntryType.TAP_TAP.getName().equalsIgnoreCase(accountType)) {
                                            // TapTap 暂不处理
                                        } else if (LoginEntryType.FACEBOOK.getName().equalsIgnoreCase(accountType)) {
                                            // The sync runs only when the loaded config has a
                                            // Facebook section, and it runs once for each list
                                            // entry matching the Facebook name, ignoring case.
                                            if (xdConfig.facebookConfig != null) {
                                                syncTDSUserData();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Each supported type asks its own SDK: TapTap needs a current token with a non-empty
     * access_token, Facebook uses the SDK's active check, and Twitter is queried through the ISC
     * service named XDThirdLogin.
     */
    public static boolean isTokenActiveWithType(LoginEntryType entryType) {
        if (entryType == LoginEntryType.TAP_TAP) {
            try {
                AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
                return currentAccessToken != null && !TextUtils.isEmpty(currentAccessToken.access_token);
            } catch (Throwable throwable) {
                XDLogger.e("check TapTap token active error:" + throwable.getMessage());
            }
        } else if (entryType == LoginEntryType.FACEBOOK) {
            try {
                return com.facebook.AccessToken.isCurrentAccessTokenActive();
            } catch (Throwable throwable) {
                XDLogger.e("check facebook token active error:" + throwable.getMessage());
            }
        } else if (entryType == LoginEntryType.TWITTER) {
            try {
                // A null or non-Boolean result throws during the cast or unboxing inside this try,
                // so it lands in the catch and the method ends by returning true.
                return (Boolean) IscServiceManager.service("XDThirdLogin")
                        .method("isTwitterTokenActive").call();
            } catch (Throwable throwable) {
                XDLogger.e("check Twitter token active error:" + throwable.getMessage());
            }
        }
        // 其它三方或检查出错时，default is true
        XDLogger.w(entryType.getName() + " type is unsupported to check currently on Native SDK, default is true");
        // entryType must not be null, because getName is called on it here.
        return true;
    }

    /**
     * Refreshes only when the Facebook SDK reports the current token active. The result arrives
     * later on the SDK's refresh callback as (true, null) or as (false, error with code -1).
     */
    public static void updateThirdPlatformTokenWithCallback(final Callback<Boolean> callback) {
        try {
            XDLogger.i("updateThirdPlatformToken check facebook token.");
            boolean isFBTokenActive = com.facebook.AccessToken.isCurrentAccessTokenActive();
            if (isFBTokenActive) {
                XDLogger.i("updateThirdPlatformToken start refresh facebook token.");
                com.facebook.AccessToken.refreshCurrentAccessTokenAsync(new com.facebook.AccessToken.AccessTokenRefreshCallback() {

                    @Override
                    public void OnTokenRefreshed(com.facebook.AccessToken accessToken) {
                        XDLogger.i("refresh Facebook accessToken OnTokenRefreshed.");
                        if (callback != null) {
                            callback.onCallback(true, null);
                        }
                    }

                    @Override
                    public void OnTokenRefreshFailed(FacebookException exception) {
                        // A null exception is reported with fixed text, so the message is not
                        // built from a null reference.
                        String errorMessage = "refresh Facebook accessToken error, "
                                + (exception == null ? "exception is null" : exception.getMessage());
                        XDLogger.e(errorMessage);
                        if (callback != null) {
                            callback.onCallback(false, new XDGError(-1, errorMessage, errorMessage));
                        }
                    }
                });
            }
        } catch (Throwable throwable) {
            // Anything thrown synchronously, such as a linkage error when the Facebook SDK classes
            // are unavailable, is reported through the callback as a failure with code -1 and does
            // not propagate.
            XDLogger.w("refreshFBToken error: " + throwable.getMessage());
            if (callback != null) {
                callback.onCallback(false, new XDGError(
                        -1,
                        "refreshFBToken error: " + throwable.getMessage(),
                        throwable.getMessage()
                ));
            }
        }
    }

    /**
     * Re-fetches the current TDSUser so its authData matches the server. It replaces the stored
     * Facebook access token only when the stored uid equals the SDK's userID and the two tokens
     * differ.
     */
    private static void syncTDSUserData() {
        try {
            TDSUser currentTdsUser = TDSUser.getCurrentUser();
            if (currentTdsUser != null) {
                // The fetch runs on the IO scheduler and results arrive on the main thread; a
                // fetch error is only logged.
                currentTdsUser.fetchInBackground()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<LCObject>() {

                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onNext(LCObject lcObject) {
                                if (lcObject instanceof TDSUser) {
                                    TDSUser tdsUser = (TDSUser) lcObject;
                                    // The authData map and its facebook entry are both checked
                                    // with instanceof, so a missing key or a value that is not a
                                    // map skips the update without a log.
                                    Object authDataObj = tdsUser.getServerData().get("authData");
                                    if (authDataObj instanceof Map) {
                                        Object fbAuthDataObj = ((Map) authDataObj).get("facebook");
                                        if (fbAuthDataObj instanceof Map) {
                                            try {
                                                // {access_token=TDS_ACCESS_TOKEN, uid=FACEBOOK_USER_ID}
                                                Map fbTokenMap = (Map) fbAuthDataObj;
                                                // A value that is not a String throws
                                                // ClassCastException here; the inner catch logs it
                                                // and the update is skipped.
                                                String oldFbAccessToken = (String) fbTokenMap.get("access_token");
                                                String uid = (String) fbTokenMap.get("uid");
                                                // {access_token=FACEBOOK_ACCESS_TOKEN, userID=FACEBOOK_USER_ID}
                                                Map<String, String> newFbTokenMap = XDLoginTokenManager.getFBTokenValueMap();
                                                if (newFbTokenMap != null && !newFbTokenMap.isEmpty()) {
                                                    String userID = newFbTokenMap.get("userID");
                                                    String newFbAccessToken = newFbTokenMap.get("access_token");

                                                    // Example: stored uid "42" with token "a" and SDK
                                                    // userID "42" with token "b" trigger a rewrite.
                                                    // Equal tokens, or a different userID, leave the
                                                    // server untouched.
                                                    if (TextUtils.equals(userID, uid)
                                                            && !TextUtils.equals(oldFbAccessToken, newFbAccessToken)) {
                                                        // The map fetched from the server is changed in
                                                        // place and sent back whole, so its other keys such
                                                        // as uid are kept.
                                                        fbTokenMap.put("access_token", newFbAccessToken);
                                                        tdsUser.associateWithAuthData(fbTokenMap, "facebook")
                                                                .subscribeOn(Schedulers.io())
                                                                .observeOn(AndroidSchedulers.mainThread())
                                                                .subscribe(new Observer<LCUser>() {
                                                                    @Override
                                                                    public void onSubscribe(Disposable d) {

                                                                    }

                                                                    @Override
                                                                    public void onNext(LCUser lcUser) {
                                                                        // The saved user is printed only when debug logging
                                                                        // is enabled; save errors are logged in every build.
                                                                        if (EnvHelper.isLogDebuggable()) {
                                                                            XDLogger.i("saveInBackground accept: " + lcUser.toString());
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onError(Throwable e) {
                                                                        XDLogger.e("saveInBackground error: " + e.getMessage());
                                                                    }

                                                                    @Override
                                                                    public void onComplete() {

                                                                    }
                                                                });
                                                    }
                                                }
                                            } catch (Exception exception) {
                                                XDLogger.w("syncTDSUserData error: " + exception.getMessage());
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                XDLogger.e("fetchInBackground error: " + e.getMessage());
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            }
        } catch (Throwable throwable) {
            // This catch covers getCurrentUser and building the chain; errors that happen later
            // reach the observers' onError instead.
            XDLogger.e("syncTDSUserData error: " + throwable.getMessage());
        }
    }

    /**
     * 获取当前 Facebook 用户的 access token 和 userID
     *
     * @return 包含 access token 和 userID 的 Map，若当前没有 Facebook token 返回 null
     */
    public static Map<String, String> getFBTokenValueMap() {
        // valueMap stays null when there is no current token or the SDK throws. Each key is added
        // only when its value is non-empty, so the map can hold one key or none. syncTDSUserData
        // treats an empty map like null.
        Map<String, String> valueMap = null;
        try {
            com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                valueMap = new HashMap<>();
                String token = accessToken.getToken();
                if (!TextUtils.isEmpty(token)) {
                    valueMap.put("access_token", token);
                }
                String userId = accessToken.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    valueMap.put("userID", userId);
                }
            }
        } catch (Throwable throwable) {
            XDLogger.w("getFBToken error: " + throwable.getMessage());
        }

        return valueMap;
    }
}
