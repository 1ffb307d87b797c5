package com.xd.intl.common.utils;

import com.xd.intl.common.net.Api;

import java.util.Collections;

import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The user agreement: after a login, the server is told which user confirmed it on this device
 * (fire and forget; a failure is only logged and tried again at the next login).
 */
public class AgreementManager {
    private static final AgreementManager INSTANCE = new AgreementManager();

    interface AgreementApi {
        @POST("api/account/v1/agreement/confirm")
        io.reactivex.Single<ResponseBody> confirm(@Body java.util.Map<String, Object> body);
    }

    public static AgreementManager getInstance() {
        return INSTANCE;
    }

    public void uploadAgreementConfirm(String userId) {
        Api.getInstance().create(AgreementApi.class)
                .confirm(Collections.singletonMap("userId", userId))
                .subscribeOn(Schedulers.io())
                .subscribe(body -> XDLogger.i("agreement confirm uploaded for " + userId),
                        e -> XDLogger.w("agreement confirm upload failed: " + e.getMessage()));
    }
}
