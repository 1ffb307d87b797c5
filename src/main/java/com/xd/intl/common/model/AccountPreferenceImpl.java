/*
 * Stores the current access token and user as Gson JSON strings in one SP store. Before the store
 * is used, the constructor migrates a cached user written by older versions. From a 1.x-style user
 * it drops "sub" and maps "loginType" to a current code under "localDefineLoginType". Any other
 * cached user with "loginType" only has that field renamed.
 */
package com.xd.intl.common.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.entities.LoginEntryType;
import com.xd.intl.common.utils.SP;
import com.xd.intl.common.utils.XDLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountPreferenceImpl implements IAccountPreference {

  private static final String TDS_ACCOUNT_PREFERENCE = "TDS_ACCOUNT_PREFERENCE";
  private static final String ACCESS_TOKEN = "TDS_ACCESS_TOKEN";
  private static final String TDS_USER = "TDS_USER";

  private SP mAccountPreference;

  /**
   * Migration runs on its own handle to the same store before mAccountPreference is set, so every
   * later read sees the migrated user.
   */
  public AccountPreferenceImpl() {
    // 兼容老版本缓存的用户信息数据
    fixOldVersionSPCache();
    this.mAccountPreference = SP.getSP(TDS_ACCOUNT_PREFERENCE);
  }

  /**
   * 适配老版本缓存的用户信息字段:
   *              a. 移除 sub
   *              b. loginType -> localDefineLoginType  (1.x 版本的登录态code需要重新匹配到当前版本的登录态code)
   */
  private void fixOldVersionSPCache() {
    SP accountPreference = SP.getSP(TDS_ACCOUNT_PREFERENCE);
    if (accountPreference != null) {
      String xdgUser = accountPreference.getString(TDS_USER, null);
      if (!TextUtils.isEmpty(xdgUser)) {
        try {
          JSONObject jsonObject = new JSONObject(xdgUser);
          boolean hasSub = jsonObject.has("sub");
          boolean hasNickName = jsonObject.has("nickName");
          boolean hasAvatar = jsonObject.has("avatar");
          // 判断使用的是1.x 版本还是 2.x版本的用户信息
          // 1.x 版本只有 sub 和 loginType，没有 nickName 和 avatar 。
          if (hasSub && !hasNickName && !hasAvatar) {
            int loginType = jsonObject.optInt("loginType", -1);
            if (loginType != -1) {
              // A loginType that is missing or not an int reads as -1 and is left unmapped, but
              // "sub" is still removed.
              jsonObject.put("localDefineLoginType", match1xVersionLoginType(loginType));
              jsonObject.remove("loginType");
            }
            jsonObject.remove("sub");
          } else if (jsonObject.has("loginType")) {
            // loginType 字段改名为 localDefineLoginType，值保持不变
            int loginType = jsonObject.optInt("loginType", -1);
            if (loginType != -1) {
              jsonObject.put("localDefineLoginType", loginType);
            }
            jsonObject.remove("loginType");
          }

          // The JSON is written back even when no field changed.
          accountPreference.putString(TDS_USER, jsonObject.toString());

        } catch (JSONException e) {
          XDLogger.e("fixOldVersionSPCache json error: " + e.getMessage());
        } catch (Exception e) {
          XDLogger.e("fixOldVersionSPCache error: " + e.getMessage());
        }
      }
    }
  }

  /**
   * 1.x 版本和当前版本的登录状态Code对应
   * @param oldVersionLoginType 1.x 版本可能存在的的登录状态code
   */
  private int match1xVersionLoginType(int oldVersionLoginType) {
    int result;
    switch (oldVersionLoginType) {
      case 1:
        result = LoginEntryType.TAP_TAP.getType();
        break;
      case 2:
        result = LoginEntryType.APPLE.getType();
        break;
      case 3:
        result = LoginEntryType.GOOGLE.getType();
        break;
      case 4:
        result = LoginEntryType.FACEBOOK.getType();
        break;
      case 5:
        result = LoginEntryType.LINE.getType();
        break;
      case 6:
        result = LoginEntryType.TWITTER.getType();
        break;
      case 7:
        result = LoginEntryType.GUEST.getType();
        break;
      // Codes outside 1 to 7 fall back to DEFAULT.
      default:
        result = LoginEntryType.DEFAULT.getType();
    }
    return result;
  }

  @Override
  public void clearToken() {
    // Clears the whole store, so the cached user is removed along with the token.
    mAccountPreference.clear();
  }

  @Override
  public void saveAccessToken(XDAccessToken accessToken) {
    mAccountPreference.putString(ACCESS_TOKEN, new Gson().toJson(accessToken));
  }

  @Override
  public XDAccessToken getCurrentAccessToken() {
    String tokenJson = mAccountPreference.getString(ACCESS_TOKEN, null);
    // With nothing saved, tokenJson is null and Gson's fromJson returns null, so callers must
    // handle a null token.
    return new Gson().fromJson(tokenJson, XDAccessToken.class);
  }

  @Override
  public void saveXDUser(XDGUser tdsUser) {
    mAccountPreference.putString(TDS_USER, new Gson().toJson(tdsUser));
  }

  @Override
  public XDGUser getCurrentXDUser() {
    String userJson = mAccountPreference.getString(TDS_USER, null);
    // Returns null when no user was saved, as for the token.
    return new Gson().fromJson(userJson, XDGUser.class);
  }

}
