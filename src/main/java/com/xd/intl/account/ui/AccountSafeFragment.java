/*
 * Runs the account-security screen as a full-screen dialog: it shows the signed-in user's login
 * type and ID, lists each sign-in provider with a bind or unbind button, and offers logout. After
 * the views are bound, onViewCreated attaches an AccountSafePresenterImpl and calls load, and the
 * presenter drives the screen through the AccountContract.AccountSafeView callbacks implemented
 * here. Binding TapTap, Steam or Apple runs an AuthTask whose token goes back to the presenter.
 * Email, and phone outside the CN region, run an OtpTask in both directions. Other providers are
 * bound through presenter.handlerBindAccount, and unbinding them passes through two confirmation
 * dialogs. The bind rows in mLLBindContainer and mAccountBindBeanList are kept in the same order,
 * index for index.
 */
package com.xd.intl.account.ui;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.xd.intl.account.R;
import com.xd.intl.account.XDGAccount;
import com.xd.intl.account.base.AccountContract;
import com.xd.intl.account.bean.AccountBindBean;
import com.xd.intl.account.bean.BindStatusBean;
import com.xd.intl.account.impl.AccountSafePresenterImpl;
import com.xd.intl.account.impl.TDSXDGAuthorizationComponent;
import com.xd.intl.account.utils.LoginEntriesHelper;
import com.xd.intl.account.utils.UserManager;
import com.xd.intl.account.v2.base.AuthTask;
import com.xd.intl.account.v2.base.OtpTask;
import com.xd.intl.account.v2.domain.LoginTaskFactory;
import com.xd.intl.account.v2.domain.model.LoginException;
import com.xd.intl.account.v2.domain.model.UnionToken;
import com.xd.intl.account.v2.domain.otp.OtpLoginImpl;
import com.xd.intl.account.v2.ui.otp.EmailOtpType;
import com.xd.intl.account.v2.ui.otp.PhoneOtpType;
import com.xd.intl.common.base.XDFullscreenDialogFragment;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.config.TDSConfig;
import com.xd.intl.common.entities.LoginEntryType;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.CheckClickHelper;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.NetworkUtils;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.ToastUtils;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.widget.AbstractAlertDialog;
import com.xd.intl.common.widget.TDSToastManager;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;

import androidx.core.content.ContextCompat;

/**
 * <pre>
 *     desc   : 账号安全
 * </pre>
 */
public class AccountSafeFragment extends XDFullscreenDialogFragment implements AccountContract.AccountSafeView {
    public static final String TAG = "AccountSafeFragment";
    /**
     * Start index passed to removeViews when every bind row is cleared before a rebuild.
     */
    private static final int BIND_VIEW_START = 0;


    /**
     * Takes no arguments; all content is fetched by the presenter once the view exists.
     */
    public static AccountSafeFragment newInstance() {
        return new AccountSafeFragment();
    }

    private FrameLayout flTitleContainer;
    private NestedScrollView nsContentContainer;

    /**
     * Fetched lazily on the first copy click and dropped again in onDestroy.
     */
    private ClipboardManager mClipboardManager;

    private LinearLayout llTitleBar;
    private RelativeLayout rlSecondTitleBar;
    private ImageButton ivBack;
    private ImageButton ivClose;
    private TextView tvAccountCenterTitle;
    private TextView tvTitleBarCurrentLoginType;
    private TextView tvTitleBarCurrentLoginTypeTitle;
    private TextView tvCurrentLoginType;
    private TextView tvCurrentLoginTypeTitle;
    private TextView tvCurrentUserId;
    private ImageView ivCopyButton;
    private Button btnLogout;
    private LinearLayout mLLBindContainer;

    private LinearLayout llContentContainer;

    private ImageView ivErrorIcon;
    private LinearLayout llErrorView;
    private TextView tvErrorTips;

    /**
     * Scroll distance in pixels over which the title bar fades in; stays 0 until initView sets it
     * to 62dp.
     */
    private int maxTitleScrollPx;

    private AccountContract.AccountSafePresenter mPresenter;

    /**
     * The list last handed to showBindAccount, in the same order as the rows of mLLBindContainer.
     * It stays null until the first showBindAccount, and updateBindAccountStatus replaces entries
     * in it in place.
     */
    private List<AccountBindBean> mAccountBindBeanList;

    /**
     * The auth task of the latest third-party bind attempt, kept so onActivityResult can forward
     * results to it. A failed factory call leaves the previous task in place.
     */
    private AuthTask authTask;

    @Override
    public int getLayoutResId() {
        return R.layout.xd_acc_dialog_account_center;
    }

    @Override
    public void initView(View contentView) {
        Activity activity = getActivity();
        // When the activity is gone this returns before any field is bound.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        flTitleContainer = contentView.findViewById(R.id.fl_title_container);
        llTitleBar = contentView.findViewById(R.id.title_bar);

        rlSecondTitleBar = contentView.findViewById(R.id.rl_second_title_bar);

        ivBack = llTitleBar.findViewById(R.id.iv_back);
        // Back and close do the same thing: both dismiss the dialog.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        ivClose = llTitleBar.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        tvAccountCenterTitle = llTitleBar.findViewById(com.xd.intl.common.R.id.tv_title);
        tvAccountCenterTitle.setText(Res.getStringValue(activity, "tds_account_safe_info"));

        tvTitleBarCurrentLoginType = contentView.findViewById(R.id.tv_title_bar_current_login_type);
        tvTitleBarCurrentLoginTypeTitle = contentView.findViewById(R.id.tv_title_bar_current_login_type_title);

        tvCurrentLoginType = contentView.findViewById(R.id.tv_current_login_type);
        tvCurrentLoginTypeTitle = contentView.findViewById(R.id.tv_current_login_type_title);
        tvCurrentUserId = contentView.findViewById(R.id.tv_current_user_id);
        ivCopyButton = contentView.findViewById(R.id.iv_copy_button);

        btnLogout = contentView.findViewById(R.id.btn_logout);
        btnLogout.setText(Res.getStringValue(getActivity(), "xdg_logout"));
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the debounce helper returns true the click is dropped, so a double tap
                // cannot open two logout dialogs.
                if (CheckClickHelper.antiShakeClickWithTips()) {
                    return;
                }
                showConfirmLogoutDialog();
            }
        });

        TextView tvBindTitle = contentView.findViewById(R.id.tv_account_bind_title);
        tvBindTitle.setText(Res.getStringValue(getActivity(), "xdg_account_bind"));

        mLLBindContainer = contentView.findViewById(Res.getViewId(activity, "ll_bind_container"));


        // Set only once; a later initView keeps the value already computed.
        if (maxTitleScrollPx == 0) {
            maxTitleScrollPx = Res.dip2px(activity, 62);
        }

        nsContentContainer = contentView.findViewById(R.id.ns_content_container);
        nsContentContainer.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                titleAlphaScrollChange(scrollY);
            }
        });

        llContentContainer = contentView.findViewById(R.id.ll_content_container);


        ivErrorIcon = contentView.findViewById(R.id.iv_error_icon);
        llErrorView = contentView.findViewById(R.id.ll_error_view);
        tvErrorTips = contentView.findViewById(R.id.tv_error_tips);
        // Tapping the error view retries by asking the presenter to load again, which ends in
        // showBindAccount or showError.
        llErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.load();
            }
        });

        // Applies the scroll-at-top state at once: transparent bar background, large title fully
        // shown, title-bar login labels hidden.
        titleAlphaScrollChange(0);
        // 横屏时调整布局
        Resources resources = activity.getResources();

        // Only landscape needs an adjustment at start; later rotations are handled by
        // onConfigurationChanged.
        if (resources == null) {
            return;
        }

        Configuration configuration = resources.getConfiguration();

        if (configuration != null) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adapterScreenLandscape();
            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter is created after initView has bound the views, so the callbacks that load
        // triggers always find them in place.
        mPresenter = new AccountSafePresenterImpl(getActivity());
        mPresenter.attachView(this);
        mPresenter.load();
    }


    @Override
    public View getTitleBarContainerView() {
        return flTitleContainer;
    }

    @Override
    public View getContentContainerView() {
        return nsContentContainer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null when the view was never created, for example when the dialog is destroyed early.
        if (mPresenter != null) {
            mPresenter.unAttachView();
        }
        mClipboardManager = null;
    }

    private void titleAlphaScrollChange(int scrollY) {
        // The scroll offset is clamped to maxTitleScrollPx, giving a ratio from 0 to 1. At
        // density 3 the limit is 186 px, so scrollY 93 gives 0.5: background alpha 127, large
        // title at half opacity and the small title-bar labels at half. From 186 px on, the bar is
        // fully opaque.
        float alpha = ((float) Math.min(scrollY, maxTitleScrollPx) / maxTitleScrollPx);
        flTitleContainer.getBackground().setAlpha((int) (0xFF * alpha));
        tvAccountCenterTitle.setAlpha(1 - alpha);
        tvTitleBarCurrentLoginType.setAlpha(alpha);
        tvTitleBarCurrentLoginTypeTitle.setAlpha(alpha);
    }

    @Override
    public void showCurrentAccountInfo(XDGUser user) {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        if (user == null) {
            return;
        }

        // The stored login type name is compared case-insensitively. Guest, phone and email become
        // localized labels, Twitter becomes "X", and any other name is shown unchanged.
        String currentLoginType = user.getLoginTypeEntryName();
        if (LoginEntryType.GUEST.getName().equalsIgnoreCase(currentLoginType)) {
            currentLoginType = Res.getStringValue(activity, "tds_guest");
        } else if (LoginEntryType.TWITTER.getName().equalsIgnoreCase(currentLoginType)) {
            currentLoginType = "X";
        } else if (LoginEntryType.PHONE.getName().equalsIgnoreCase(currentLoginType)) {
            currentLoginType = Res.getStringValue(activity, "xdg_login_type_phone");
        } else if (LoginEntryType.EMAIL.getName().equalsIgnoreCase(currentLoginType)) {
            currentLoginType = Res.getStringValue(activity, "xdg_login_type_email");
        }

        // The same label goes to the body and to the title bar, which fades in as the content
        // scrolls.
        tvCurrentLoginType.setText(currentLoginType);
        tvTitleBarCurrentLoginType.setText(currentLoginType);

        // The variable is reused to hold the "(current account)" caption shown next to both
        // labels.
        currentLoginType = String.format(Locale.US, "(%s)", Res.getStringValue(activity, "tds_current_account_prefix"));

        tvCurrentLoginTypeTitle.setText(currentLoginType);
        tvTitleBarCurrentLoginTypeTitle.setText(currentLoginType);

        tvCurrentUserId.setText(Res.getStringValue(activity, "tds_current_id", user.getId()));

        // One listener serves both the ID text and the copy icon.
        View.OnClickListener clipListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClipboardManager == null) {
                    mClipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                }

                // Copies the displayed text without its first three characters. This relies on the
                // formatted tds_current_id text having exactly a three-character prefix before the
                // ID; text shorter than three characters makes substring throw.
                mClipboardManager.setText(tvCurrentUserId.getText().toString().substring(3));

                TDSToastManager.instance().showShortMessage(activity, Res.getStringValue(activity, "tds_copy_success"));

            }
        };
        tvCurrentUserId.setOnClickListener(clipListener);
        ivCopyButton.setOnClickListener(clipListener);

    }

    /**
     * Rebuilds the whole bind list from scratch. It also reveals the list, hides the error view
     * and shows logout unless the environment flag hides it, undoing what showError did.
     */
    @Override
    public void showBindAccount(List<AccountBindBean> accountBindBeanList) {

        if (mLLBindContainer.getChildCount() > 0) {
            // Removes all rows from index 0 so repeated loads do not stack duplicate rows.
            mLLBindContainer.removeViews(BIND_VIEW_START, mLLBindContainer.getChildCount());
        }

        mAccountBindBeanList = accountBindBeanList;
        for (int i = 0, size = mAccountBindBeanList.size(); i < size; i++) {
            AccountBindBean accountBindBean = mAccountBindBeanList.get(i);
            // Only the final row is flagged as last. With three beans, rows 0 and 1 keep their
            // separator line and row 2 hides it.
            mLLBindContainer.addView(constructorBindItemView(accountBindBean, i == mAccountBindBeanList.size() - 1));
        }

        mLLBindContainer.setVisibility(View.VISIBLE);

        btnLogout.setVisibility(EnvHelper.isHideLogoutButton() ? View.GONE : View.VISIBLE);
        llErrorView.setVisibility(View.GONE);
    }

    /**
     * Inflates one bind row without attaching it, so the caller picks the insertion index. The
     * row's tag is set to the displayed entry name, which updateBindAccountStatus uses to find it
     * later.
     */
    private View constructorBindItemView(final AccountBindBean bindBean, boolean isLastItem) {
        Activity activity = getActivity();

        View bindItemView = LayoutInflater.from(activity).inflate(R.layout.item_account_bind_info, mLLBindContainer, false);

        ImageView ivBindLoginType = bindItemView.findViewById(R.id.iv_login_type_logo);
        TextView tvLoginType = bindItemView.findViewById(R.id.tv_login_type_title);
        TextView tvBindStatus = bindItemView.findViewById(R.id.tv_bind_status);

        Button btnBindOperate = bindItemView.findViewById(R.id.btn_handle_bind);

        View vSeparateLine = bindItemView.findViewById(R.id.v_separate_line);

        String loginEntryName = bindBean.getLoginEntryType().getName();

        // Twitter is shown as "X"; the same name is used for the title and for the row's tag.
        if (LoginEntryType.TWITTER == bindBean.getLoginEntryType()) {
            loginEntryName = "X";
        }

        ivBindLoginType.setImageResource(LoginEntriesHelper.getLoginEntryRes(activity, bindBean.getLoginEntryType(), true));

        String loginTypeTitle;
        // Phone and email rows append the bound identifier, for example "Phone (value)", but only
        // when openId is non-empty.
        if (LoginEntryType.PHONE == bindBean.getLoginEntryType()) {
            loginTypeTitle = Res.getStringValue(activity, "xdg_login_type_phone");
            if (!TextUtils.isEmpty(bindBean.getOpenId())) {
                loginTypeTitle += String.format(Locale.US, " (%s)", bindBean.getOpenId());
            }
        } else if (LoginEntryType.EMAIL == bindBean.getLoginEntryType()) {
            loginTypeTitle = Res.getStringValue(activity, "xdg_login_type_email");
            if (!TextUtils.isEmpty(bindBean.getOpenId())) {
                loginTypeTitle += String.format(Locale.US, " (%s)", bindBean.getOpenId());
            }
        } else {
            loginTypeTitle = loginEntryName;
        }

        tvLoginType.setText(loginTypeTitle);
        boolean isBindAccount = bindBean.isBind();

        tvBindStatus.setVisibility(isBindAccount ? View.VISIBLE : View.GONE);
        tvBindStatus.setText(Res.getStringValue(getActivity(), "xdg_bound"));

        TDSConfig.BindEntriesConfig accountBindConfig = bindBean.getAccountBindConfig();

        // The action button appears only when the config allows it: canUnBind == 1 for a bound
        // row, canBind == 1 for an unbound row. A null config hides it in both cases.
        if(isBindAccount){
            btnBindOperate.setVisibility(accountBindConfig != null && accountBindConfig.canUnBind == 1 ? View.VISIBLE : View.GONE);
        }else{
            btnBindOperate.setVisibility(accountBindConfig != null && accountBindConfig.canBind == 1 ? View.VISIBLE : View.GONE);
        }

        // Bound rows get a dark unbind button and unbound rows get an accent-coloured bind button.
        btnBindOperate.setTextColor(ContextCompat.getColor(activity, isBindAccount ? com.xd.intl.common.R.color.color_222222 : com.xd.intl.common.R.color.xdg_color_15c5ce));
        btnBindOperate.setText(Res.getStringValue(activity, isBindAccount ? "tds_unbind" : "tds_bind"));

        if (isLastItem) {
            vSeparateLine.setVisibility(View.GONE);
        } else {
            vSeparateLine.setVisibility(View.VISIBLE);
        }

        btnBindOperate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckClickHelper.antiShakeClickWithTips()) {
                    return;
                }

                // A bound account cannot be unbound when it is the only bound one. On the else
                // path isLastBindAccount has just returned false, so the unbind dialog is opened
                // with needDeleteAccount false.
                if (bindBean.isBind()) {
                    if (isLastBindAccount()) {
                        showToast(Res.getStringValue(getActivity(), "xdg_cannot_unbind_last_account_tips"));
                    } else {
                        showUnBindAccountDialog(bindBean, isLastBindAccount());
                    }
                } else {
                    // handleLoginV2 returns false for types it does not handle itself; those binds
                    // go through the presenter.
                    if (!handleLoginV2(bindBean)) {
                        mPresenter.handlerBindAccount(bindBean);
                    }
                }


            }
        });

        bindItemView.setTag(loginEntryName);

        return bindItemView;
    }

    /**
     * Finds the row whose tag equals the entry type name and swaps both the view and the list
     * entry at that index. After removeViewAt the child count is one lower: with 3 rows and i = 2
     * the count becomes 2, so the rebuilt row is flagged last and loses its separator.
     */
    @Override
    public void updateBindAccountStatus(AccountBindBean accountBindBean) {
        for (int i = 0; i < mLLBindContainer.getChildCount(); i++) {
            if (mLLBindContainer.getChildAt(i).getTag().equals(accountBindBean.getLoginEntryType().getName())) {
                // 更新界面添加的View
                mLLBindContainer.removeViewAt(i);
                mAccountBindBeanList.set(i, accountBindBean);
                mLLBindContainer.addView(constructorBindItemView(accountBindBean, i == mLLBindContainer.getChildCount()), i);
            }
        }
    }

    /**
     * In this dialog the left button carries the unbind or delete action and the right button
     * cancels. needDeleteAccount swaps in the delete-account title, body and button texts.
     */
    @Override
    public void showUnBindAccountDialog(final AccountBindBean bindBean, final boolean needDeleteAccount) {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        // Uses the same display naming as the rows: "X" for Twitter, localized names for phone and
        // email, the raw entry name otherwise.
        String loginName = "";
        if (LoginEntryType.TWITTER == bindBean.getLoginEntryType()) {
            loginName = "X";
        } else if (LoginEntryType.PHONE == bindBean.getLoginEntryType()) {
            loginName = Res.getStringValue(activity, "xdg_login_type_phone");
        } else if (LoginEntryType.EMAIL == bindBean.getLoginEntryType()) {
            loginName = Res.getStringValue(activity, "xdg_login_type_email");
        } else {
            loginName = bindBean.getLoginEntryType().getName();
        }
        AccountSimpleContentDialog.newInstance(Res.getStringValue(activity, needDeleteAccount ? "tds_delete_account_sure_title" : "tds_unbind_account_title")
                        , needDeleteAccount ? Res.getStringValue(activity, "tds_unbind_delete_content", loginName) : Res.getStringValue(activity, "tds_unbind_content", loginName)
                        , Res.getStringValue(activity, needDeleteAccount ? "tds_delete_account_sure" : "tds_unbind_account"), Res.getStringValue(activity, "tds_cancel")
                        , new AbstractAlertDialog.AlertClickCallback() {
                    @Override
                    public void onLeftClick() {
                        LoginEntryType loginEntryType = bindBean.getLoginEntryType();
                        // Email always unbinds by one-time code, and so does phone outside the CN
                        // region. Phone in CN and every other type go to the second confirmation
                        // dialog first.
                        if (LoginEntryType.EMAIL != loginEntryType && (LoginEntryType.PHONE != loginEntryType || XDConfigManager.getInstance().isRegionTypeCN())) {
                            showConfirmUnBindAccountDialog(bindBean, needDeleteAccount);
                        } else {
                            handleOtpLoginV2(bindBean);
                        }
                    }

                    @Override
                    public void onRightClick() {

                    }


                    @Override
                    public void onCloseClick() {
                        // do nothing
                    }
                }).show(getChildFragmentManager(), AccountSimpleContentDialog.TAG);

    }

    /**
     * Second confirmation step. Here the right button performs the action, the opposite of the
     * first dialog, and it sends the bound bean to the presenter's handlerBindAccount.
     */
    @Override
    public void showConfirmUnBindAccountDialog(final AccountBindBean accountBindBean, boolean needDeleteAccount) {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        AccountConfirmDialog.newInstance(Res.getStringValue(activity, needDeleteAccount ? "tds_delete_account" : "tds_unbind_account")
                        , Res.getStringValue(activity, needDeleteAccount ? "tds_delete_confirm_content" : "tds_unbind_confirm_Content")
                        , Res.getStringValue(activity, "tds_cancel"), Res.getStringValue(activity, needDeleteAccount ? "tds_delete_account" : "tds_unbind_account_button")
                        , Res.getStringValue(activity, needDeleteAccount ? "tds_delete" : "tds_confirm"), new AbstractAlertDialog.AlertClickCallback() {
                    @Override
                    public void onLeftClick() {
                        // do nothing
                    }

                    @Override
                    public void onRightClick() {
                        mPresenter.handlerBindAccount(accountBindBean);
                    }

                    @Override
                    public void onCloseClick() {
                        // do nothing
                    }
                }).show(getChildFragmentManager(), AccountConfirmDialog.TAG);
    }

    /**
     * Left is confirm here as well: logout runs first, and then the dialog is dismissed.
     */
    @Override
    public void showConfirmLogoutDialog() {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        AccountSimpleContentDialog.newInstance(
                Res.getStringValue(getActivity(), "xdg_logout_title")
                , Res.getStringValue(getActivity(), "xdg_logout_content_tips")
                , Res.getStringValue(getActivity(), "tds_button_confirm")
                , Res.getStringValue(getActivity(), "tds_cancel")
                , new AbstractAlertDialog.AlertClickCallback() {

                    @Override
                    public void onLeftClick() {
                        XDGAccount.logout();
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onRightClick() {

                    }


                    @Override
                    public void onCloseClick() {
                        // do nothing
                    }
                }
        ).show(getChildFragmentManager(), AccountSimpleContentDialog.TAG);

    }


    /**
     * First of two delete-account steps; its action button leads to showConfirmDeleteDialog.
     */
    @Override
    public void showDeleteAccountDialog() {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        AccountSimpleContentDialog.newInstance(
                Res.getStringValue(activity, "tds_delete_account_title")
                , Res.getStringValue(activity, "tds_delete_content")
                , Res.getStringValue(activity, "tds_delete_account_sure")
                , Res.getStringValue(activity, "tds_cancel")
                , new AbstractAlertDialog.AlertClickCallback() {
                    @Override
                    public void onLeftClick() {
                        showConfirmDeleteDialog();
                    }

                    @Override
                    public void onRightClick() {

                    }


                    @Override
                    public void onCloseClick() {
                        // do nothing
                    }
                }).show(getChildFragmentManager(), AccountSimpleContentDialog.TAG);
    }

    /**
     * Second delete step; only its right button calls presenter.deleteAccount.
     */
    @Override
    public void showConfirmDeleteDialog() {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        AccountConfirmDialog.newInstance(Res.getStringValue(activity, "tds_delete_account")
                        , Res.getStringValue(activity, "tds_delete_confirm_content")
                        , Res.getStringValue(activity, "tds_cancel"),
                        Res.getStringValue(activity, "tds_delete_account")
                        , Res.getStringValue(activity, "tds_delete")
                        , new AbstractAlertDialog.AlertClickCallback() {
                    @Override
                    public void onLeftClick() {
                        // do nothing
                    }

                    @Override
                    public void onRightClick() {
                        mPresenter.deleteAccount();
                    }


                    @Override
                    public void onCloseClick() {
                        // do nothing
                    }
                }).show(getChildFragmentManager(), AccountConfirmDialog.TAG);
    }

    /**
     * Returning to sign-in here just closes this dialog.
     */
    @Override
    public void returnSignIn() {
        dismissAllowingStateLoss();
    }

    /**
     * Replaces the content with the error view and hides both logout and the bind list until a
     * successful showBindAccount restores them.
     */
    @Override
    public void showError(String message) {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }
        llErrorView.setVisibility(View.VISIBLE);
        btnLogout.setVisibility(View.GONE);
        mLLBindContainer.setVisibility(View.GONE);

        // When the device is offline, a generic network-retry text replaces the presenter's
        // message.
        tvErrorTips.setText(!NetworkUtils.isNetworkAvailable(activity) ? Res.getStringValue(activity, "tds_network_error_retry") : message);
    }

    @Override
    public void showToast(String message) {
        // Toasts are skipped once the activity is gone, since async callbacks can arrive after the
        // dialog has closed.
        if (ActivityUtils.isActivityNotAlive(getActivity())) {
            return;
        }

        ToastUtils.showShort(getActivity(), message);
    }

    /**
     * Reapplies padding and error-view sizing on rotation; any orientation other than landscape is
     * treated as portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adapterScreenLandscape();
        } else {
            adapterScreenPortrait();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the most recent auth task, if any. Before any third-party bind
        // attempt, results go only to super.
        if (authTask != null) {
            authTask.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 横屏模式的特化处理
     */
    private void adapterScreenLandscape() {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }
        // Landscape uses 35dp side padding for both title bars and the content. The error view
        // gets a fixed 183dp height and loses its icon to fit the shorter screen.
        int titleHorizontalPadding = Res.dip2px(activity, 35);
        llTitleBar.setPadding(titleHorizontalPadding, 0, titleHorizontalPadding, 0);

        rlSecondTitleBar.setPadding(titleHorizontalPadding, 0, titleHorizontalPadding, 0);

        int contentHorizontalPadding = Res.dip2px(activity, 35);
        llContentContainer.setPadding(contentHorizontalPadding, 0, contentHorizontalPadding, 0);

        int errorViewTotalHeight = Res.dip2px(activity, 183);

        llErrorView.getLayoutParams().height = errorViewTotalHeight;
        ivErrorIcon.setVisibility(View.GONE);
    }

    /**
     * 恢复竖屏模式界面显示
     */
    private void adapterScreenPortrait() {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        // Portrait uses 5dp padding and a 548dp error view. The icon is restored only when the
        // error view is showing, so if it was hidden in landscape while no error was shown, it
        // stays hidden.
        int titleHorizontalPadding = Res.dip2px(activity, 5);
        llTitleBar.setPadding(titleHorizontalPadding, 0, titleHorizontalPadding, 0);

        rlSecondTitleBar.setPadding(titleHorizontalPadding, 0, titleHorizontalPadding, 0);

        int contentHorizontalPadding = Res.dip2px(activity, 5);
        llContentContainer.setPadding(contentHorizontalPadding, 0, contentHorizontalPadding, 0);

        int errorViewTotalHeight = Res.dip2px(activity, 548);

        llErrorView.getLayoutParams().height = errorViewTotalHeight;
        if (llErrorView.getVisibility() == View.VISIBLE) {
            ivErrorIcon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Counts the bound entries and returns true only for exactly one. For [bound, unbound, bound]
     * the count is 2 and the result is false; zero bound also gives false. It needs
     * showBindAccount to have run, which is always the case because it is only reached from row
     * clicks.
     */
    private boolean isLastBindAccount() {
        int bindCount = 0;
        for (AccountBindBean accountBindBean : mAccountBindBeanList) {
            if (accountBindBean.isBind()) {
                bindCount++;
            }
        }

        return bindCount == 1;
    }

    /**
     * Returns true when it has taken over the flow. Unbound TapTap, Steam or Apple go to the auth
     * task. Email, or phone outside CN, go to the OTP flow. For example, an unbound phone in the
     * CN region returns false and the caller falls back to the presenter.
     */
    private boolean handleLoginV2(AccountBindBean bindBean) {
        final LoginEntryType loginEntryType = bindBean.getLoginEntryType();

        if (!bindBean.isBind() && (LoginEntryType.TAP_TAP == loginEntryType || LoginEntryType.STEAM == loginEntryType || LoginEntryType.APPLE == loginEntryType)) {
            handleAuthLoginV2(bindBean);
            return true;
        } else if (LoginEntryType.EMAIL == loginEntryType || (LoginEntryType.PHONE == loginEntryType && !XDConfigManager.getInstance().isRegionTypeCN())) {
            handleOtpLoginV2(bindBean);
            return true;
        }

        return false;
    }

    private void handleAuthLoginV2(AccountBindBean bindBean) {
        final LoginEntryType loginEntryType = bindBean.getLoginEntryType();
        try {
            // An unsupported type makes the factory throw; that is reported as a bind error and
            // nothing is subscribed.
            authTask = LoginTaskFactory.INSTANCE.createAuthTask(loginEntryType);
        } catch (Exception e) {
            showToast(Res.getStringValue(getActivity(), "tds_bind_error"));
            return;
        }

        // 绑定
        authTask.authorize(this).doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) throws Exception {
                TDSToastManager.instance().showLoading(getActivity());
            }
        }).doFinally(new Action() {
            @Override
            public void run() throws Exception {
                TDSToastManager.instance().dismiss();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<UnionToken>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    // The third-party token is sent to the presenter together with the entry type
                    // name, and the presenter completes the bind.
                    @Override
                    public void onSuccess(UnionToken unionToken) {
                        // 第三方授权 token 获取成功
                        mPresenter.handlerUnionToken(loginEntryType.getName(), unionToken);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Nothing is shown once the fragment is detached. Otherwise a cancel gets
                        // its own message, and other errors show a bind error or a network hint
                        // depending on connectivity.
                        final Activity activity = getActivity();
                        if (activity != null) {
                            if (e instanceof LoginException.CancelException) {
                                showToast(Res.getStringValue(activity, "tds_cancel_bind"));
                            } else {
                                showToast(Res.getStringValue(activity, NetworkUtils.isNetworkAvailable(activity) ? "tds_bind_error" : "tds_network_error_safe_retry"));
                            }
                        }
                    }
                });
    }


    /**
     * Captures whether this is a bind or an unbind before the task runs. When getOtpTask returns
     * null, for any type other than email or phone, nothing happens.
     */
    private void handleOtpLoginV2(AccountBindBean bindBean) {
        final LoginEntryType loginEntryType = bindBean.getLoginEntryType();

        OtpTask<BindStatusBean> otpTask = getOtpTask(loginEntryType, bindBean);

        final boolean isBindingProcess = !bindBean.isBind();
        if (otpTask != null) {
            otpTask.process(getActivity())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<BindStatusBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onSuccess(BindStatusBean bindStatusBean) {
                            // Every bind outcome reloads the screen. Success also fires
                            // USER_STATUS_BIND with the upper-cased entry name. Failure shows a
                            // reason text when online and a network hint when offline.
                            if (isBindingProcess) {
                                // 绑定
                                if (bindStatusBean.isStatus()) {
                                    XDGAccount.getUserStatusChangeCallback().userStatusChange(UserManager.USER_STATUS_BIND, loginEntryType.getName().toUpperCase(Locale.US));
                                    showToast(Res.getStringValue(getActivity(), "tds_bind_success"));
                                } else if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                    showToast(Res.getStringValue(getActivity(), "tds_bind_error_reason_format", loginEntryType.getName()));
                                } else {
                                    showToast(Res.getStringValue(getActivity(), "tds_network_error_safe_retry"));
                                }

                                mPresenter.load();
                            } else {
                                // 解绑
                                if (bindStatusBean.isStatus()) {

                                    // 4098: 解绑成功
                                    XDGAccount.getUserStatusChangeCallback().userStatusChange(4098, loginEntryType.getName().toUpperCase(Locale.US));

                                    // When the unbound provider is the one the user signed in
                                    // with, the user is logged out and the dialog closes.
                                    // Otherwise the cached third-party token is cleared and the
                                    // list reloads.
                                    XDGUser loginXDUser = GlobalUserStore.INSTANCE.getCurrentXDUser();

                                    // Compares the entry type's numeric code with the signed-in
                                    // user's login type code.
                                    if (loginXDUser != null && loginEntryType.getType() == loginXDUser.getLoginType()) {
                                        showToast(Res.getStringValue(getActivity(), "tds_unbind_success_return_sign"));
                                        XDGAccount.logout();
                                        returnSignIn();
                                    } else {
                                        // 不是当前登录账号解绑，清除第三方授权信息，更新界面
                                        TDSXDGAuthorizationComponent.INSTANCE.clearToken(loginEntryType);
                                        mPresenter.load();
                                        showToast(Res.getStringValue(getActivity(), "tds_unbind_success"));
                                    }

                                } else {
                                    // A failed unbind only shows a toast; the list is not
                                    // reloaded.
                                    showToast(Res.getStringValue(getActivity(), NetworkUtils.isNetworkAvailable(getActivity()) ? "tds_unbind_error" : "tds_network_error_safe_retry"));
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Unbind errors use the same texts as bind errors, including the
                            // cancel-bind message.
                            if (e instanceof LoginException.CancelException) {
                                showToast(Res.getStringValue(getActivity(), "tds_cancel_bind"));
                            } else {
                                showToast(Res.getStringValue(getActivity(), NetworkUtils.isNetworkAvailable(getActivity()) ? "tds_bind_error" : "tds_network_error_safe_retry"));
                            }
                        }
                    });
        }

    }

    /**
     * Email and phone each pick an unbinding task built from the bound identifier when the bean is
     * bound, and the shared Binding instance when it is not. Every other type yields null.
     */
    private OtpTask<BindStatusBean> getOtpTask(LoginEntryType loginEntryType, AccountBindBean bindBean) {
        OtpTask<BindStatusBean> otpTask = null;

        if (LoginEntryType.EMAIL == loginEntryType) {
            if (bindBean.isBind()) {
                otpTask = new OtpLoginImpl<BindStatusBean>(new EmailOtpType.Unbinding(bindBean.getOpenId()));
            } else {
                otpTask = new OtpLoginImpl<BindStatusBean>(EmailOtpType.Binding.INSTANCE);
            }
        } else if (LoginEntryType.PHONE == loginEntryType) {
            if (bindBean.isBind()) {
                otpTask = new OtpLoginImpl<BindStatusBean>(new PhoneOtpType.Unbinding(bindBean.getOpenId()));
            } else {
                otpTask = new OtpLoginImpl<BindStatusBean>(PhoneOtpType.Binding.INSTANCE);
            }
        }

        return otpTask;
    }
}
