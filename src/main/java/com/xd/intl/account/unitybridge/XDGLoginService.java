package com.xd.intl.account.unitybridge;

import com.tds.common.bridge.BridgeCallback;

/**
 * The account calls the engine makes through the bridge, by name; XDGLoginServiceImpl answers
 * them as JSON strings.
 */
public interface XDGLoginService {
    void loginByType(String loginTypeName, BridgeCallback callback);

    void showUserCenter();

    void logout();

    void syncTDSAccount(BridgeCallback callback);

    void accountCancellation();

    void bindByType(String loginTypeName, BridgeCallback callback);

    void updateThirdPlatformTokenWithCallback(BridgeCallback callback);

    void getFacebookToken(BridgeCallback callback);

    void isTokenActiveWithType(String loginTypeName, BridgeCallback callback);
}
