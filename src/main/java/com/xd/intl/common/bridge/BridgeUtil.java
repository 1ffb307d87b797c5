/*
 * Flattens a user or an error into nested maps and serializes them with BridgeJsonHelper into one
 * JSON string with a single top-level key.
 */
package com.xd.intl.common.bridge;

import com.tds.common.bridge.utils.BridgeJsonHelper;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.bean.XDGUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Results of the account calls in the shape the engine reads.
 */
public class BridgeUtil {

    /**
     * {"user":{…}} for a user, {"error":{"code","error_msg","detail"}} for an error (an error wins
     * when both are given), {"error":{"code":-1,…}} when there is neither.
     */
    public static String constructorUserForBridge(XDGUser user, XDGError error) {
        // Sized for its single key, which is either "user" or "error".
        Map<String, Object> result = new HashMap<>(1);
        // An error given together with a user yields only the error map. With both null, the
        // result is code -1 and "user is null".
        if (error != null || user == null) {
            Map<String, Object> errorMap = new HashMap<>(3);
            errorMap.put("code", error != null ? error.getCode() : -1);
            errorMap.put("error_msg", error != null ? error.getMessage() : "user is null");
            // detail is put as null when there is no error.
            errorMap.put("detail", error != null ? error.getDetailDebugMsg() : null);
            result.put("error", errorMap);
        } else {
            Map<String, Object> userMap = new HashMap<>();
            userMap.put("userId", user.getId());
            userMap.put("name", user.getName());
            userMap.put("nickName", user.getNickName());
            userMap.put("avatar", user.getAvatar());
            // The entry name, for example "TapTap", goes out under loginType instead of the
            // number.
            userMap.put("loginType", user.getLoginTypeEntryName());
            userMap.put("boundAccounts", user.getBoundAccounts());
            XDAccessToken token = user.getAccessToken();
            // Without a token, the user map has no token key at all.
            if (token != null) {
                Map<String, Object> tokenMap = new HashMap<>(4);
                tokenMap.put("kid", token.getKid());
                tokenMap.put("tokenType", token.getTokenType());
                tokenMap.put("macKey", token.getMacKey());
                tokenMap.put("macAlgorithm", token.getMacAlgorithm());
                userMap.put("token", tokenMap);
            }
            result.put("user", userMap);
        }
        return BridgeJsonHelper.object2JsonString(result);
    }
}
