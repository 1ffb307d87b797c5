/*
 * Presenter of the account centre. load reads the stored user and asks the server for its bind
 * list, and bindList merges that list with the bind-entry config into the rows the view shows.
 * Binds, unbinds and deletion each go through request. On success they notify the user status
 * listeners and then either reload the list or log out and return to sign-in. The view can be
 * detached at any time, so every result checks it before use.
 */
package com.xd.intl.account.impl;

import android.app.Activity;

import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.xd.intl.account.XDGAccount;
import com.xd.intl.account.base.AccountContract;
import com.xd.intl.account.bean.AccountBindBean;
import com.xd.intl.account.bean.BindStatusBean;
import com.xd.intl.account.bean.UnbindTypeBean;
import com.xd.intl.account.utils.AccountApiManager;
import com.xd.intl.account.utils.LoginEntriesHelper;
import com.xd.intl.account.utils.UserManager;
import com.xd.intl.account.v2.domain.model.LineUnionToken;
import com.xd.intl.account.v2.domain.model.UnionToken;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.config.TDSConfig;
import com.xd.intl.common.entities.LoginEntryType;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.net.NetworkError;
import com.xd.intl.common.net.NetworkObserver;
import com.xd.intl.common.utils.NetworkUtils;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.widget.TDSToastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The account centre's work: the current user and the bind list (the bind-entry config's types,
 * marked bound as the server's bind list says), binds and unbinds on the server, LINE sign-in for
 * its bind through the "XDThirdLogin" service, and the account's deletion.
 */
public class AccountSafePresenterImpl implements AccountContract.AccountSafePresenter {
    /** The server's answer to unbinding the account's own (last) credential: only deleting is left. */
    static final int ERROR_ONLY_DELETE_LEFT = 40903;

    /**
     * This supplies strings, the network check, the loading toast and the third-login call, and is
     * held for the presenter's whole life.
     */
    private final Activity activity;
    /**
     * Set by attachView and cleared by unAttachView. Answers that arrive after detaching are
     * dropped.
     */
    private AccountContract.AccountSafeView view;

    public AccountSafePresenterImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void attachView(AccountContract.AccountSafeView view) {
        this.view = view;
    }

    @Override
    public void unAttachView() {
        view = null;
    }

    @Override
    public void load() {
        XDGUser user = GlobalUserStore.INSTANCE.getCurrentXDUser();
        if (view == null) {
            return;
        }
        // Without a signed-in user, the bind list is never requested.
        if (user == null) {
            view.showError(Res.getStringValue(activity, "tds_login_first"));
            return;
        }
        view.showCurrentAccountInfo(user);
        // No loading toast is shown here; the rows appear when the answer comes back.
        request(AccountApiManager.getBindList(), false, new NetworkObserver<List<Map<String, Object>>>() {
            @Override
            public void onRequestSuccess(List<Map<String, Object>> data) {
                if (view != null) {
                    view.showBindAccount(bindList(data));
                }
            }

            @Override
            public void onRequestFailure(NetworkError networkError) {
                if (view != null) {
                    view.showError(networkError.getMsg());
                }
            }
        });
    }

    /** The config's bindable types (Guest aside), in its order, each with the server's bound state. */
    private List<AccountBindBean> bindList(List<Map<String, Object>> bound) {
        List<AccountBindBean> list = new ArrayList<>();
        XDConfig config = XDConfigManager.getInstance().getXdConfig();
        // With no config, or no bind entries in it, the centre shows an empty list rather than an
        // error.
        if (config == null || config.bindEntriesConfig == null) {
            return list;
        }
        // Rows follow the config's order. Entry names that don't map to a type are skipped, and so
        // is Guest.
        for (TDSConfig.BindEntriesConfig entry : config.bindEntriesConfig) {
            LoginEntryType type;
            try {
                type = LoginEntriesHelper.getLoginEntryTypeByName(entry.entryName);
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (type == LoginEntryType.GUEST) {
                continue;
            }
            String openId = null;
            boolean isBound = false;
            // Every server item is scanned, so if two items share a type, the last one's openId is
            // kept. Types are compared by intValue, so a JSON number read as 5.0 matches type 5.
            // An openId that isn't a string leaves null.
            for (Map<String, Object> item : bound) {
                Object itemType = item.get("type");
                if (itemType instanceof Number && ((Number) itemType).intValue() == type.getType()) {
                    isBound = true;
                    openId = item.get("openId") instanceof String ? (String) item.get("openId") : null;
                }
            }
            list.add(new AccountBindBean(type, openId, isBound, entry));
        }
        return list;
    }

    @Override
    public void handlerBindAccount(AccountBindBean accountBindBean) {
        LoginEntryType type = accountBindBean.getLoginEntryType();
        // A bound row always unbinds. An unbound row binds only for LINE; every other type gets
        // the bind-error toast.
        if (accountBindBean.isBind()) {
            unbind(type);
        } else if (LoginEntryType.LINE == type) {
            bindLine();
        } else {
            showToast(Res.getStringValue(activity, "tds_bind_error"));
        }
    }

    /** LINE sign-in through the third-login module; its {type: 6, token, secret} is then bound. */
    private void bindLine() {
        try {
            // The service and method are looked up by name when called. If they can't be found,
            // the IscException is caught below and shown as a bind error.
            IscServiceManager.service("XDThirdLogin").method("lineLogin").call(activity,
                    (Callback<Map<String, Object>>) (result, error) -> {
                        // A null result or any error counts as a failed sign-in. When the device
                        // is offline, the retry text replaces the bind error.
                        if (result == null || error != null) {
                            showToast(Res.getStringValue(activity, NetworkUtils.isNetworkAvailable(activity) ? "tds_bind_error" : "tds_network_error_safe_retry"));
                            return;
                        }
                        handlerUnionToken(LoginEntryType.LINE.getName(),
                                new LineUnionToken((String) result.get("token"), (String) result.get("secret")));
                    });
        } catch (IscException e) {
            showToast(Res.getStringValue(activity, "tds_bind_error"));
        }
    }

    @Override
    public void handlerUnionToken(String loginEntryName, UnionToken unionToken) {
        // This request shows the loading toast. A false status means the server refused the bind.
        // The list reloads after either status, but not after a failed request.
        request(AccountApiManager.unionBind(unionToken), true, new NetworkObserver<BindStatusBean>() {
            @Override
            public void onRequestSuccess(BindStatusBean data) {
                if (data.isStatus()) {
                    // The name is upper-cased with Locale.US, so listeners get the same text
                    // whatever the device locale.
                    XDGAccount.getUserStatusChangeCallback().userStatusChange(UserManager.USER_STATUS_BIND, loginEntryName.toUpperCase(Locale.US));
                    showToast(Res.getStringValue(activity, "tds_bind_success"));
                } else {
                    showToast(Res.getStringValue(activity, "tds_bind_error_reason_format", loginEntryName));
                }
                load();
            }

            @Override
            public void onRequestFailure(NetworkError networkError) {
                showToast(failureMessage(networkError));
            }
        });
    }

    private void unbind(LoginEntryType type) {
        // The code is null here, so this path sends only the type number.
        request(AccountApiManager.unbind(new UnbindTypeBean(type.getType(), null)), true, new NetworkObserver<BindStatusBean>() {
            @Override
            public void onRequestSuccess(BindStatusBean data) {
                // On a false status the list isn't reloaded and nothing is reported to the
                // listeners.
                if (!data.isStatus()) {
                    showToast(Res.getStringValue(activity, "tds_unbind_error"));
                    return;
                }
                XDGAccount.getUserStatusChangeCallback().userStatusChange(4098, type.getName().toUpperCase(Locale.US));
                XDGUser user = GlobalUserStore.INSTANCE.getCurrentXDUser();
                // Unbinding the type the session signed in with ends the session, as the code flow does.
                if (user != null && user.getLoginType() == type.getType()) {
                    showToast(Res.getStringValue(activity, "tds_unbind_success_return_sign"));
                    XDGAccount.logout();
                    if (view != null) view.returnSignIn();
                } else {
                    // When a different type is unbound, the session stays and only that type's
                    // stored token is cleared before the list reloads.
                    TDSXDGAuthorizationComponent.INSTANCE.clearToken(type);
                    showToast(Res.getStringValue(activity, "tds_unbind_success"));
                    load();
                }
            }

            @Override
            public void onRequestFailure(NetworkError networkError) {
                // The only-delete-left answer opens the delete dialog instead of a toast. With no
                // view attached, the toast path is taken, and it shows nothing.
                if (networkError.getBizCode() == ERROR_ONLY_DELETE_LEFT && view != null) {
                    view.showDeleteAccountDialog();
                } else {
                    showToast(failureMessage(networkError));
                }
            }
        });
    }

    @Override
    public void deleteAccount() {
        request(AccountApiManager.deleteAccount(), true, new NetworkObserver<BindStatusBean>() {
            @Override
            public void onRequestSuccess(BindStatusBean data) {
                // A false status keeps the session; only a true one logs out.
                if (!data.isStatus()) {
                    showToast(Res.getStringValue(activity, "tds_delete_error"));
                    return;
                }
                showToast(Res.getStringValue(activity, "tds_delete_success"));
                // Logout runs before returnSignIn, so the sign-in screen opens with no session
                // left.
                XDGAccount.logout();
                if (view != null) view.returnSignIn();
            }

            @Override
            public void onRequestFailure(NetworkError networkError) {
                showToast(failureMessage(networkError));
            }
        });
    }

    /**
     * Wraps every server call. With loading set, the loading toast shows on subscribe and is
     * dismissed in doFinally, whether the request succeeds, fails or is disposed. The work is
     * subscribed on the io scheduler and the observer is called on the main thread, where it
     * touches the view.
     */
    private <T> void request(Single<T> single, boolean loading, NetworkObserver<T> observer) {
        Single<T> request = single;
        if (loading) {
            request = request.doOnSubscribe(d -> TDSToastManager.instance().showLoading(activity))
                    .doFinally(() -> TDSToastManager.instance().dismiss());
        }
        request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /** The server's message, or the retry text when the device is offline. */
    private String failureMessage(NetworkError networkError) {
        return NetworkUtils.isNetworkAvailable(activity) ? networkError.getMsg() : Res.getStringValue(activity, "tds_network_error_safe_retry");
    }

    /**
     * Toasts go through the view, so none show once it is detached.
     */
    private void showToast(String message) {
        if (view != null) {
            view.showToast(message);
        }
    }
}
