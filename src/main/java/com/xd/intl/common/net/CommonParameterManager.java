/*
 * Builds what the SDK adds to each request: shared query parameters and an Authorization
 * signature. A singleton holds an ArgumentsLoader, built only by initAfterAgreementAgreed from
 * device, app, channel and guest-id data. buildNewRequestUrl appends that loader's parameters,
 * then language, SDK version, app and client ids, country and region. It falls back to the
 * untouched URL on any error. getRequestAuthorizationHeaderString signs method, path, host and
 * port with the current access token's kid and MAC key.
 */
package com.xd.intl.common.net;

import android.app.Application;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import com.xd.intl.common.XDConfig;
import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.net.client.ArgumentsLoader;
import com.xd.intl.common.net.rest.SignHelper;
import com.xd.intl.common.tracker.ads.ADsSdkHelper;
import com.xd.intl.common.utils.CurrentSessionDataManager;
import com.xd.intl.common.utils.DeviceUtils;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.GUIDHelper;
import com.xd.intl.common.utils.GoogleAdsIdUtils;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.OldSdkGuestIDHelper;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.utils.XDLogger;

import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class CommonParameterManager {


  private ArgumentsLoader argumentsLoader;
  /**
   * Volatile so the double-checked locking in getInstance never hands out a partly built instance.
   */
  private static volatile CommonParameterManager sInstance;

  private CommonParameterManager() {
  }

  public static CommonParameterManager getInstance() {
    if (sInstance == null) {
      synchronized (CommonParameterManager.class) {
        if (sInstance == null) {
          sInstance = new CommonParameterManager();
        }
      }
    }
    return sInstance;
  }

  /**
   * 同意隐私协议后构造该对象
   */
  public void initAfterAgreementAgreed() {
    // Repeated calls keep the first loader; device data is read only once.
    if (argumentsLoader == null) {
      argumentsLoader = buildCommonParameter();
    }
  }

  public ArgumentsLoader getArgumentsLoader() {
    if (argumentsLoader == null) {
      XDLogger.w("argumentsLoader is null, please call initAfterAgreedAgreement() method first.");
    }
    // Stays null until initAfterAgreementAgreed has run; callers such as buildNewRequestUrl then
    // skip the shared parameters.
    return argumentsLoader;
  }

  /**
   * 用于最终的url拼接、签名
   */
  public String buildNewRequestUrlString(String originUrlString, long timestamp) {
    try {
      HttpUrl originUrl = HttpUrl.parse(originUrlString);
      // HttpUrl.parse returns null for an unparsable URL, in which case the input string is
      // returned unchanged.
      if (originUrl != null) {
        Request originRequest = new Request.Builder()
                .url(originUrl)
                .build();
        HttpUrl httpUrl = buildNewRequestUrl(originRequest, timestamp);
        return httpUrl.uri().toString();
      }
    } catch (Exception e) {
      XDLogger.e("buildNewRequestUrlString error: " + e.getMessage());
    }
    return originUrlString;
  }

  /**
   * 用于SDK内部签名认证
   *
   * @param urlString 请求地址
   * @param method    请求方式
   * @return 返回认证字符串，用于header "Authorization"
   */
  public String getRequestAuthorizationHeaderString(String urlString, String method, long timestamp) {
    try {
      XDAccessToken accessToken = GlobalUserStore.INSTANCE.getCurrentAccessToken();
      if (accessToken == null) {
        // Without a logged-in token the header value is empty rather than absent.
        return "";
      }
      HttpUrl parsedUrl = HttpUrl.parse(urlString);
      if (parsedUrl != null) {
        Log.d("HttpEventListener", parsedUrl.host() + "," + parsedUrl.port());
        return SignHelper.createToken(method, requestPath(parsedUrl), parsedUrl.host(), parsedUrl.port(),
                accessToken.getKid(), accessToken.getMacKey(), timestamp);
      }
    } catch (IllegalArgumentException e) {
      XDLogger.e(e.getMessage());
    }

    return "";
  }

  public HttpUrl buildNewRequestUrl(Request originRequest, long timestamp) {
    try {
      HttpUrl originUrl = originRequest.url();
      HttpUrl.Builder builder = originUrl.newBuilder();
      // 获取paramsLoader，生成公共请求字段
      ArgumentsLoader paramsLoader = getArgumentsLoader();
      if (paramsLoader != null) {
        Map<String, String> commonQueryParameters = paramsLoader.toQueryParameterMap(timestamp);
        // addQueryParameter appends, so a key already in the URL can appear twice. The
        // setQueryParameter calls below instead replace any existing value.
        for (Map.Entry<String, String> entry : commonQueryParameters.entrySet()) {
          builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
      }
      // 当前lang
      Locale currentLocale;
      // From API 24 the first entry of the user's locale list is used; earlier versions have only
      // the default locale.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        currentLocale = LocaleList.getDefault().get(0);
      } else {
        currentLocale = Locale.getDefault();
      }
      StringBuilder language = new StringBuilder(currentLocale.getLanguage());
      language.append("_");
      // For example English in the US gives "en_US"; a locale without a country gives "en_".
      language.append(currentLocale.getCountry());
      builder.setQueryParameter("lang", language.toString());
      builder.setQueryParameter("sdkLang", Res.INSTANCE.getLang());
      builder.setQueryParameter("sdkVer", "6.28.2");
      builder.setQueryParameter("sdkVerCode", "6028020");
      // 设置appid
      XDConfig xdgConfig = XDConfigManager.getInstance().getXdConfig();
      String appIdValue = xdgConfig.appId;
      // Empty app or client ids are left out instead of being sent blank.
      if (!TextUtils.isEmpty(appIdValue)) {
        builder.setQueryParameter("appId", appIdValue);
      }
      // 设置clientId
      String clientIdValue = xdgConfig.clientId;
      if (!TextUtils.isEmpty(clientIdValue)) {
        builder.setQueryParameter("clientId", clientIdValue);
      }
      // 设置countryCode
      String countryCode = EnvHelper.getTargetCountryOrRegion();
      if (!TextUtils.isEmpty(countryCode)) {
        builder.setQueryParameter("countryCode", countryCode);
      }
      // 设置region
      if (XDConfigManager.getInstance().isRegionTypeCN()) {
        builder.setQueryParameter("region", "CN");
      }
      return builder.build();
    } catch (Exception e) {
      XDLogger.e("buildNewRequestUrl error: " + e.getMessage());
      // Any failure, including a missing config, yields the request's original URL with no shared
      // parameters.
      return originRequest.url();
    }
  }

  /**
   * The encoded path of the URL, followed by its encoded query if present.
   */
  public static String requestPath(HttpUrl url) {
    String path = url.encodedPath();
    String query = url.encodedQuery();
    // For example path "/a/b" with query "x=1" gives "/a/b?x=1", and path "/a/b" alone stays
    // "/a/b".
    return query != null ? (path + '?' + query) : path;
  }

  private ArgumentsLoader buildCommonParameter() {
    // The channel comes from the ads SDK first, then the EvsaNor config. If neither has one, it is
    // "".
    String channelName = ADsSdkHelper.getChannelName(LifeUtil.getApp());
    if (TextUtils.isEmpty(channelName)) {
      XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
      channelName = xdConfig != null && xdConfig.tapSdkConfig != null &&
              xdConfig.tapSdkConfig.evsaNorConfig != null ? xdConfig.tapSdkConfig.evsaNorConfig.channel : "";
    }
    // The session guest id is the default. In the CN region a non-empty new GUID replaces it, else
    // a non-empty old guest id does.
    String did = CurrentSessionDataManager.getInstance().getGuestUniqueID();
    if (XDConfigManager.getInstance().isRegionTypeCN()) {
      String newGuestID = GUIDHelper.INSTANCE.getUID();
      if (!TextUtils.isEmpty(newGuestID)) {
        did = newGuestID;
      } else {
        String oldGuestID = OldSdkGuestIDHelper.getOldGuestID();
        if (!TextUtils.isEmpty(oldGuestID)) {
          did = oldGuestID;
        }
      }
    }


    ArgumentsLoader.Builder builder = new ArgumentsLoader.Builder();
    Application app = LifeUtil.getApp();
    builder
            .argumentsMethod(new ArgumentsLoader.ArgumentsMethod() {
              @Override
              public long getTimestamp() {
                return System.currentTimeMillis();
              }

              @Override
              public String getGoogleAdsId() {
                return GoogleAdsIdUtils.getGoogleAdsIdSync();
              }
            })
            //渠道号
            .channel(channelName)
            //App的VersionCode
            .appVersionNum(DeviceUtils.getPackageVersionCode(LifeUtil.getApp()))
            //App的VersionName
            .appVersionName(DeviceUtils.getPackageVersion(LifeUtil.getApp()))
            //设备所在国家
            .location(DeviceUtils.getCountry(LifeUtil.getApp()))
            //did
            .did(did)
            .setOrigDid(GUIDHelper.INSTANCE.getUID())
            //设备的androidId
            .androidId(DeviceUtils.getAndroidId(LifeUtil.getApp()))
            //设备的分辨率
            .resolution(DeviceUtils.getScreenResolution(LifeUtil.getApp()))
            //CPU信息
            .cpu(DeviceUtils.getCpuInfo())
            //总内存信息
            .memory(DeviceUtils.getTotalRAM())
            //当前设备的操作系统，写死Android
            .platform("Android")
            //当前设备的操作系统版本
            .osVersion(DeviceUtils.getOSVersion())
            //当前设备的制造商
            .brand(DeviceUtils.getDeviceName())
            //当前设备的型号
            .model(Build.MODEL)
            //当前应用的包名
            .packageName(LifeUtil.getApp().getPackageName())
            //当前应用的签名
            .packageSignature(DeviceUtils.getPackageSignature(LifeUtil.getApp()))
            // 设备运营商
            .setMnn(DeviceUtils.getCarrier(app))
            // 移动网络编码
            .setMccNc(DeviceUtils.getMobileNetworkCode(app));
    // The built loader is kept by initAfterAgreementAgreed and reused for every later request.
    return builder.build();
  }
}
