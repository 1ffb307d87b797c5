package com.xd.intl.account.base;

import com.xd.intl.account.bean.AccountBindBean;
import com.xd.intl.account.v2.domain.model.UnionToken;
import com.xd.intl.common.bean.XDGUser;

import java.util.List;

/**
 * The account centre: what its screen shows (AccountSafeView) and what its presenter does.
 */
public interface AccountContract {

    interface AccountSafeView {
        void showCurrentAccountInfo(XDGUser user);

        void showBindAccount(List<AccountBindBean> accountBindBeanList);

        void updateBindAccountStatus(AccountBindBean accountBindBean);

        void showUnBindAccountDialog(AccountBindBean bindBean, boolean needDeleteAccount);

        void showConfirmUnBindAccountDialog(AccountBindBean accountBindBean, boolean needDeleteAccount);

        void showConfirmLogoutDialog();

        void showDeleteAccountDialog();

        void showConfirmDeleteDialog();

        void returnSignIn();

        void showError(String message);

        void showToast(String message);
    }

    interface AccountSafePresenter {
        void attachView(AccountSafeView view);

        void unAttachView();

        /** Loads the current user and the bind list, and shows them (or the error view). */
        void load();

        /** Binds an unbound entry or unbinds a bound one (types without a code or auth-task flow). */
        void handlerBindAccount(AccountBindBean accountBindBean);

        /** Binds the credential a third-party sign-in gave for the named type. */
        void handlerUnionToken(String loginEntryName, UnionToken unionToken);

        /** Deletes the account on the server, then logs out. */
        void deleteAccount();
    }
}
