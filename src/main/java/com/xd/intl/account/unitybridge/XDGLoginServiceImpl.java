/*
 * Bridges script-side account requests to XDGAccount, XDLoginTokenManager and the TDS account
 * component, and turns each result into a JSON string for a BridgeCallback. Login-type names
 * arrive as strings and are resolved through LoginEntriesHelper before any SDK call. Most methods
 * reply once through the callback, but addUserStatusChangeCallback can reply many times. Methods
 * that return early on an empty or unresolvable name never invoke the callback, so the caller gets
 * no reply at all.
 */
package com.xd.intl.account.unitybridge;

import android.text.TextUtils;
import android.util.Log;

import com.tds.common.bridge.BridgeCallback;
import com.tds.common.bridge.utils.BridgeJsonHelper;
import com.xd.intl.account.XDGAccount;
import com.xd.intl.account.entity.LoginEntriesConfig;
import com.xd.intl.account.entity.TapSessionToken;
import com.xd.intl.account.impl.TDSGlobalAccountComponent;
import com.xd.intl.account.utils.LoginEntriesHelper;
import com.xd.intl.account.utils.XDLoginTokenManager;
import com.xd.intl.common.base.NetRespObserver;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.bridge.BridgeUtil;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.OnNetReqResultListener;
import com.xd.intl.common.callback.XDGBindResultCallback;
import com.xd.intl.common.callback.XDGUserStatusChangeCallback;
import com.xd.intl.common.entities.LoginEntryType;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.XDLogger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class XDGLoginServiceImpl implements XDGLoginService {
    private static final String TAG = "XDGLoginService";

    public XDGLoginServiceImpl() {
    }

    /**
     * Splits the comma list, trims each name and resolves it with getLoginEntryTypeByName, which
     * throws for unknown names and for DEFAULT. Those names are logged and skipped, so " x ,bad"
     * still logs in with only the entries that parsed. If none parse, an empty config is still
     * passed to login. A null or empty string, or one made only of commas such as ",", splits to
     * nothing and no callback is ever sent.
     */
    public void login(String loginConfigName, final BridgeCallback callback) {
        Log.i(TAG, "login");
        if(EnvHelper.isLogDebuggable()) {
            XDLogger.d("loginConfigName = " + loginConfigName);
        }

        if (!TextUtils.isEmpty(loginConfigName)) {
            String[] configNameArr = loginConfigName.split(",");
            if (configNameArr.length > 0) {
                LoginEntriesConfig.Builder builder = new LoginEntriesConfig.Builder();
                for (String configName : configNameArr) {
                    LoginEntryType loginEntryType = null;
                    try {
                        loginEntryType = LoginEntriesHelper.getLoginEntryTypeByName(configName.trim());
                    } catch (Exception e) {
                        XDLogger.w("login name: " + configName + " can't parse to LoginEntryType");
                    }
                    if (loginEntryType != null) {
                        builder.addLoginEntry(loginEntryType);
                    }
                }

                XDGAccount.login(builder.build(), new Callback<XDGUser>() {
                    @Override
                    public void onCallback(XDGUser user, XDGError e) {
                        callback.onResult(BridgeUtil.constructorUserForBridge(user, e));
                    }
                });
            }
        }
    }

    @Override
    public void loginByType(String loginTypeName, final BridgeCallback callback) {
        if (!TextUtils.isEmpty(loginTypeName)) {
            // getLoginTypeForLogin throws IllegalArgumentException for an unknown name, and it is
            // not caught here. Unlike login, it can also resolve to DEFAULT.
            LoginEntryType loginEntryType = LoginEntriesHelper.getLoginTypeForLogin(loginTypeName);
            XDGAccount.loginByType(loginEntryType, new Callback<XDGUser>() {
                @Override
                public void onCallback(XDGUser user, XDGError e) {
                    callback.onResult(BridgeUtil.constructorUserForBridge(user, e));
                }
            });
        }
    }

    public void addUserStatusChangeCallback(final BridgeCallback callback) {
        Log.i(TAG, "addUserStatusChangeCallback");
        // Each call registers a separate listener, so calling this twice delivers every status
        // change twice. Each event is sent as {"code":int,"message":string}.
        XDGAccount.addUserStatusChangeCallback(new XDGUserStatusChangeCallback() {
            @Override
            public void userStatusChange(int code, String message) {
                Map<String, Object> result = new HashMap<>();
                result.put("code", code);
                result.put("message", message);
                callback.onResult(BridgeJsonHelper.object2JsonString(result));
            }
        });
    }

    public void getUser(BridgeCallback callback) {
        Log.i(TAG, "getUser");
        XDGAccount.getUser(new Callback<XDGUser>() {
            @Override
            public void onCallback(XDGUser user, XDGError e) {
                callback.onResult(BridgeUtil.constructorUserForBridge(user, e));
            }
        });
    }


    @Override
    public void showUserCenter() {
        Log.i(TAG, "showUserCenter");
        XDGAccount.openUserCenter();
    }

    @Override
    public void logout() {
        Log.i(TAG, "logout");
        XDGAccount.logout();
    }

    @Override
    public void syncTDSAccount(final BridgeCallback callback) {
        // The request runs on the IO scheduler, and the callback runs on the Android main thread
        // because of observeOn.
        TDSGlobalAccountComponent.INSTANCE.connectTDSServer()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new NetRespObserver<TapSessionToken>(new OnNetReqResultListener<TapSessionToken>() {
                @Override
                public void onSuccess(TapSessionToken token) {
                    // A reply with a null or empty sessionToken is reported in the same error
                    // shape as a network failure:
                    // {"error":{"success":false,"code":-1,"errorMsg":...}}. Only a non-empty token
                    // yields {"sessionToken":...}.
                    if (token == null || TextUtils.isEmpty(token.sessionToken)) {
                        Map<String, Object> errorMap = new HashMap<>(3);
                        errorMap.put("success", false);
                        errorMap.put("code", -1);
                        errorMap.put("errorMsg", "fetch tap session token result is empty: obj=" + (token == null ? "null" : ", v=" + token.sessionToken));

                        Map<String, Object> resultMap = new HashMap<>(1);
                        resultMap.put("error", errorMap);
                        callback.onResult(BridgeJsonHelper.object2JsonString(resultMap));
                        return;
                    }

                    Map<String, Object> resultMap = new HashMap<>(1);
                    resultMap.put("sessionToken", token.sessionToken);
                    callback.onResult(BridgeJsonHelper.object2JsonString(resultMap));
                }

                @Override
                public void onFailure(int reqCode, XDGError e) {
                    Map<String, Object> errorMap = new HashMap<>(3);
                    errorMap.put("success", false);
                    errorMap.put("code", -1);
                    // Assumes the failure always carries a non-null XDGError, because both
                    // getMessage and getDetailDebugMsg are called on it directly.
                    errorMap.put("errorMsg", "fetch tap session token result error: " + e.getMessage() + ", detail: " + e.getDetailDebugMsg());

                    Map<String, Object> resultMap = new HashMap<>(1);
                    resultMap.put("error", errorMap);
                    callback.onResult(BridgeJsonHelper.object2JsonString(resultMap));
                }
            }));
    }

    @Override
    public void accountCancellation() {
        XDGAccount.accountCancellation();
    }

    @Override
    public void bindByType(String loginTypeName, BridgeCallback callback) {
        if (!TextUtils.isEmpty(loginTypeName)) {
            XDGAccount.bindByType(LoginEntriesHelper.getLoginTypeForLogin(loginTypeName), new XDGBindResultCallback() {
                @Override
                public void onBindResult(boolean isSuccess, XDGError error) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("success", isSuccess);
                    // "error" is added only when the bind fails and error is non-null. A failure
                    // with a null error yields just {"success":false}.
                    if (!isSuccess && error != null) {
                        Map<String, Object> errorMap = new HashMap<>(2);
                        errorMap.put("code", error.getCode());
                        errorMap.put("errorMsg", error.getDetailDebugMsg());
                        result.put("error", errorMap);
                    }

                    callback.onResult(BridgeJsonHelper.object2JsonString(result));
                }
            });
        }
    }

    /**
     * Replies {"success":bool}, and on failure adds an "error" object holding the error's code and
     * detail message.
     */
    @Override
    public void updateThirdPlatformTokenWithCallback(BridgeCallback callback) {
        XDLoginTokenManager.updateThirdPlatformTokenWithCallback(new Callback<Boolean>() {
            @Override
            public void onCallback(Boolean success, XDGError error) {
                Map<String, Object> result = new HashMap<>();
                result.put("success", success);
                // success is auto-unboxed here, so it must be non-null.
                if (!success && error != null) {
                    Map<String, Object> errorMap = new HashMap<>(2);
                    errorMap.put("code", error.getCode());
                    errorMap.put("errorMsg", error.getDetailDebugMsg());
                    result.put("error", errorMap);
                }

                callback.onResult(BridgeJsonHelper.object2JsonString(result));
            }
        });
    }

    @Override
    public void getFacebookToken(BridgeCallback callback) {
        Map<String, String> tokenMap = XDLoginTokenManager.getFBTokenValueMap();
        if (tokenMap != null) {
            callback.onResult(BridgeJsonHelper.object2JsonString(tokenMap));
            return;
        }

        Map<String, String> error = new HashMap<>(2);
        error.put("code", "-1");
        error.put("errorMsg", "error get facebook token.");
        callback.onResult(BridgeJsonHelper.object2JsonString(Collections.singletonMap("error", error)));
    }

    @Override
    public void isTokenActiveWithType(String loginTypeName, BridgeCallback callback) {
        // Replies {"success":true|false} from the token manager. An empty name sends nothing, and
        // an unknown name throws from getLoginTypeForLogin.
        if (!TextUtils.isEmpty(loginTypeName)) {
            callback.onResult(BridgeJsonHelper.object2JsonString(Collections.singletonMap("success", XDLoginTokenManager.isTokenActiveWithType(LoginEntriesHelper.getLoginTypeForLogin(loginTypeName)))));
        }
    }
}
