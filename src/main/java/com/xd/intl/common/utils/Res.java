/*
 * Chooses the UI language and resolves resources by name. matchLangType ranks the game-chosen type
 * first, then a type cached for the session, then one mapped from the device language, then a
 * default based on region. That choice drives getLang, the localized ContextWrapper and
 * getStringValue, which rebuilds a Context whenever its locale string differs from the chosen one.
 * The static helpers look up resource ids by name in the app package and convert between dp and
 * px.
 */
package com.xd.intl.common.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.xd.intl.common.XDConfig;
import com.xd.intl.common.base.Lang;
import com.xd.intl.common.base.RegionType;

import java.util.Locale;

//资源文件匹配引擎
public enum Res {

    /**
     * Single shared instance; language state lives in its fields.
     */
    INSTANCE;

    /**
     * -1 means unset in both fields.
     */
    private int gameSelectedLangType = -1;  //游戏侧指定的语言类型
    private int curSessionLangType = -1;   //在某一次会话期间内的语言类型

    /**
     * Passing -1 removes the game override, so the session or system choice applies again.
     */
    public synchronized void init(int gameSelectedLangType) {
        this.gameSelectedLangType = gameSelectedLangType;
    }

    //获取匹配的语言编码
    //默认语言 ，系统语言，当前会话，游戏传入的语言
    public String getLang() {
        return Lang.langDefToLocale(matchLangType());
    }

    /**
     * The system or default result is stored in curSessionLangType, so later calls reuse it.
     * Nothing in this class clears it, so a later change of device language is not picked up.
     */
    private int matchLangType() {
        if (gameSelectedLangType != -1) {
            /*
                游戏侧指定了语言，不会随着系统语言变化而发生改变，优先级最大，所以放在首位
            */
            return gameSelectedLangType;
        } else {
            if (curSessionLangType != -1) {    //在某一次会话期间内的语言类型
                return curSessionLangType;
            }
            //匹配系统支持的语言环境
            curSessionLangType = matchSupportedSystemLangType();
            if (curSessionLangType != -1) {
                return curSessionLangType;
            }
            //系统语言环境不支持，加载默认语言环境
            curSessionLangType = matchDefaultLangType();
            return curSessionLangType;
        }
    }

    //1. 获取系统支持的语言环境
    private int matchSupportedSystemLangType() {
        // Maps the device language prefix to a type number; startsWith is case-sensitive. For
        // "zh", any "hk", "tw" or "mo" in the lower-cased string gives 1, so "zh-TW" gives 1 and
        // "zh-CN" gives 0. An unmatched or empty language gives -1.
        String locale = DeviceUtils.getCurLanguage();
        if (!TextUtils.isEmpty(locale)) {
            if (locale.startsWith("zh")) {   //zh-hk,zh-cn，zh-tw
                if (locale.toLowerCase(Locale.US).contains("hk") || locale.toLowerCase(Locale.US).contains("tw") || locale.toLowerCase(Locale.US).contains("mo")) {
                    return 1; //繁体中文
                } else {
                    return 0; //简体中文
                }
            } else if (locale.startsWith("en")) {
                return 2;
            } else if (locale.startsWith("id") || locale.startsWith("in")) {    //由于各个版本系统印尼语的所属语言环境不同，in 为印尼语，指向印度尼西亚
                return 4;
            } else if (locale.startsWith("th")) {
                return 3; //泰语
            } else if (locale.startsWith("ko")) {
                return 5;
            } else if (locale.startsWith("ja")) {
                return 6;
            } else if (locale.startsWith("de")) {
                return 7;
            } else if (locale.startsWith("fr")) {
                return 8;
            } else if (locale.startsWith("pt")) {
                return 9; //葡萄牙
            } else if (locale.startsWith("es")) {
                return 10;
            } else if (locale.startsWith("tr")) {
                return 11; //土耳其
            } else if (locale.startsWith("ru")) {
                return 12; //俄罗斯
            } else if (locale.startsWith("vi")) {
                return 13;
            }
        }
        return -1;
    }

    //2. 获取默认语言环境
    private int matchDefaultLangType() {
        // A missing config counts as not CN and gives 2.
        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        if (xdConfig != null && xdConfig.getRegionType() == RegionType.CN) {
            return 0;
        } else {
            return 2;
        }
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists; the sibling lookups
     * below behave the same way.
     */
    public static int getLayoutId(Context context, String id) {
        return context.getResources().getIdentifier(id, "layout", context.getPackageName());
    }

    public static int getViewId(Context context, String id) {
        return context.getResources().getIdentifier(id, "id", context.getPackageName());
    }

    public static int getDrawable(Context context, String id) {
        return context.getResources().getIdentifier(id, "drawable", context.getPackageName());
    }

    public static int getStyle(Context context, String id) {
        return context.getResources().getIdentifier(id, "style", context.getPackageName());
    }

    public static int getColor(Context context, String id) {
        return context.getResources().getIdentifier(id, "color", context.getPackageName());
    }

    public static int getDimen(Context context, String id) {
        return context.getResources().getIdentifier(id, "dimen", context.getPackageName());
    }

    public static int getAnim(Context context, String anim) {
        return context.getResources().getIdentifier(anim, "anim", context.getPackageName());
    }

    public static int getStringResId(Context context, String id) {
        return context.getResources().getIdentifier(id, "string", context.getPackageName());
    }

    /**
     * 获取字符串值
     */
    public static String getStringValue(Context context, final String id) {
        try {
            // Switches to the matched locale first. An unknown name resolves to id 0, getString
            // then throws, and the method returns "".
            context = updateContextLanguage(context);
            return context.getResources().getString(getStringResId(context, id));
        } catch (Exception e) {
            XDLogger.w(e.getMessage() + "(param key:" + id + ") not in string.xml");
        }
        return "";
    }

    /**
     * 获取字符串值
     */
    public static String getStringValue(Context context, final String id, Object... formatArgs) {
        try {
            // The id is looked up on the original context; both contexts share the same package,
            // so it is the same id.
            return updateContextLanguage(context).getResources().getString(getStringResId(context, id), formatArgs);
        } catch (Exception e) {
            XDLogger.w(e.getMessage() + "(param key:" + id + ") not in string.xml");
        }

        return "";
    }

    public static int getScreenWidth(Context context) {
        WindowManager mWindowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager mWindowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * 根据手机的分辨率将dip的单位转成px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率将px(像素)的单位转成dp
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // 30 px at density 2.75 gives 10.91 + 0.5, truncated to 11.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 对代码静态使用R.string生成的进行语言修改
     */
    public static ContextWrapper wrapInLocalizedContext(Context baseContext) {
        // Every getResources call builds a new configuration context for the currently matched
        // locale. Resources therefore follow later changes to the game-selected language.
        return new ContextWrapper(baseContext) {
            @Override
            public Resources getResources() {
                Resources origResources = super.getResources();
                Configuration configuration = new Configuration(origResources.getConfiguration());
                final Locale localeByLnaDef = Lang.createLocale(INSTANCE.matchLangType());
                // From API 24 the locale list is set as well, so list-based lookups see only the
                // matched locale.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    configuration.setLocale(localeByLnaDef);
                    configuration.setLocales(new LocaleList(localeByLnaDef));
                } else {
                    configuration.locale = localeByLnaDef;
                    configuration.setLocale(localeByLnaDef);
                }
                Context configurationContext = createConfigurationContext(configuration);
                return configurationContext.getResources();
            }
        };
    }

    /**
     * Compares the context's Locale.toString() with getLang() ignoring case. The original context
     * is returned when they match, and a copy with the matched locale otherwise.
     */
    private static Context updateContextLanguage(Context context) {
        Resources resources = context.getResources();
        String activityLocale = resources.getConfiguration().locale.toString();
        if (!activityLocale.equalsIgnoreCase(INSTANCE.getLang())) {
            //当前语言与匹配语言不一致，按匹配语言创建新的Context
            Configuration conf = new Configuration(resources.getConfiguration());
            final Locale localeByLnaDef = Lang.createLocale(INSTANCE.matchLangType());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conf.setLocale(localeByLnaDef);
                conf.setLocales(new LocaleList(localeByLnaDef));
            } else {
                conf.locale = localeByLnaDef;
                conf.setLocale(localeByLnaDef);
            }
            context = context.createConfigurationContext(conf);
        }
        return context;
    }
}
