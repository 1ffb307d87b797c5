/*
 * Builds the login-entry buttons and maps between LoginEntryType values, their names and integer
 * codes, and their drawables. Vertical rows and horizontal round icons both get their background
 * from getLoginEntryRes. That background is wrapped in a StateListDrawable whose pressed state
 * lays a translucent shape over the same image. The lookup methods scan LoginEntryType.values() in
 * declaration order and return the first match. The bind-config helpers read a BindEntriesConfig
 * list and treat null or empty lists as having no match.
 */
package com.xd.intl.account.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.tds.common.utils.UIUtils;
import com.xd.intl.common.config.TDSConfig.BindEntriesConfig;
import com.xd.intl.common.entities.LoginEntryType;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.XDLogger;

import java.util.List;
import java.util.Locale;

public class LoginEntriesHelper {

    /**
     * Shorthand for a row that is not the last one, so it always gets the 16dp bottom margin.
     */
    public static FrameLayout createLoginVerView(Context context, final LoginEntryType loginEntryType, View.OnClickListener loginClickListener) {
        return createLoginVerView(context, loginEntryType, false, loginClickListener);
    }

    /**
     * Builds a 256x40dp row whose title is formatted from the tds_login_button_title string with
     * the type's name. Every row except the last gets a 16dp bottom margin, so the last row adds
     * no trailing space. Titles shorter than 25 characters are centered at their natural width. A
     * 30-character title instead fills the width between a 40dp left margin and a 10dp right
     * margin and is vertically centered. Text is limited to one line and cut with an ellipsis at
     * the end.
     */
    public static FrameLayout createLoginVerView(Context context, final LoginEntryType loginEntryType, boolean isTheLast, View.OnClickListener loginClickListener) {
        FrameLayout frameLayoutLoginEntry = new FrameLayout(context);
        LinearLayout.LayoutParams layoutParamsLoginEntry = new LinearLayout.LayoutParams(Res.dip2px(context, 256), Res.dip2px(context, 40));
        if (!isTheLast) {
            layoutParamsLoginEntry.bottomMargin = Res.dip2px(context, 16);
        }

        TextView textView = new TextView(context);
        String text = Res.getStringValue(context, "tds_login_button_title", loginEntryType.getName());
        textView.setText(text);
        FrameLayout.LayoutParams layoutParamsLoginText;
        if (text.length() < 25) {
            textView.setGravity(Gravity.CENTER);
            layoutParamsLoginText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsLoginText.gravity = Gravity.CENTER;
        } else {
            textView.setGravity(Gravity.CENTER_VERTICAL);
            layoutParamsLoginText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsLoginText.setMargins(UIUtils.dp2px(context, 40), 0, UIUtils.dp2px(context, 10), 0);
            layoutParamsLoginText.gravity = Gravity.CENTER_VERTICAL;
        }
        try {
            textView.setLines(1);
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        } catch (Exception e) {
            XDLogger.e(e.getMessage());
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(LoginEntriesHelper.getLoginEntryColorByType(loginEntryType));

        textView.setLayoutParams(layoutParamsLoginText);

        frameLayoutLoginEntry.setBackground(generateLoginStateListDrawable(LoginEntriesHelper.getLoginEntryRes(context, loginEntryType, false), loginEntryType, false));
        frameLayoutLoginEntry.addView(textView);

        frameLayoutLoginEntry.setLayoutParams(layoutParamsLoginEntry);

        frameLayoutLoginEntry.setOnClickListener(loginClickListener);
        return frameLayoutLoginEntry;
    }

    /**
     * Builds a 28x28dp icon with 8dp on each side, using the circular ("_cir") drawable variant.
     */
    public static ImageView createLoginHorView(Context context, final LoginEntryType loginEntryType, View.OnClickListener loginClickListener) {
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Res.dip2px(context, 28), Res.dip2px(context, 28));
        layoutParams.leftMargin = Res.dip2px(context, 8);
        layoutParams.rightMargin = Res.dip2px(context, 8);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageDrawable(generateLoginStateListDrawable(LoginEntriesHelper.getLoginEntryRes(context, loginEntryType, true), loginEntryType, true));

        imageView.setOnClickListener(loginClickListener);
        return imageView;
    }

    /**
     * Looks up the drawable resource id by name, using the "_cir" variant when isRound is set.
     * PHONE and EMAIL only have circular resources and return them regardless of isRound. Any
     * other type, such as DEFAULT, returns -1.
     */
    public static int getLoginEntryRes(Context context, LoginEntryType type, boolean isRound) {
        if (LoginEntryType.TAP_TAP == type) {
            return isRound ? Res.getDrawable(context, "tds_account_taptap_cir") : Res.getDrawable(context, "tds_account_taptap");
        } else if (LoginEntryType.GOOGLE == type) {
            return isRound ? Res.getDrawable(context, "tds_account_google_cir") : Res.getDrawable(context, "tds_account_google");
        } else if (LoginEntryType.FACEBOOK == type) {
            return isRound ? Res.getDrawable(context, "tds_account_facebook_cir") : Res.getDrawable(context, "tds_account_facebook");
        } else if (LoginEntryType.GUEST == type) {
            return isRound ? Res.getDrawable(context, "tds_account_guest_cir") : Res.getDrawable(context, "tds_account_guest");
        } else if (LoginEntryType.TWITTER == type) {
            return isRound ? Res.getDrawable(context, "tds_account_twitter_cir") : Res.getDrawable(context, "tds_account_twitter");
        } else if (LoginEntryType.LINE == type) {
            return isRound ? Res.getDrawable(context, "tds_account_line_cir") : Res.getDrawable(context, "tds_account_line");
        } else if (LoginEntryType.APPLE == type) {
            return isRound ? Res.getDrawable(context, "tds_account_apple_cir") : Res.getDrawable(context, "tds_account_apple");
        } else if (LoginEntryType.STEAM == type) {
            return isRound ? Res.getDrawable(context, "tds_account_steam_cir") : Res.getDrawable(context, "tds_account_steam");
        } else if (LoginEntryType.PHONE == type) {
            return Res.getDrawable(context, "icon_account_phone_cir");
        } else if (LoginEntryType.EMAIL == type) {
            return Res.getDrawable(context, "icon_account_email_cir");
        }
        return -1;
    }

    /**
     * Matches names case-insensitively, so "Google" and "GOOGLE" behave alike. DEFAULT is never
     * returned, even when its name matches. When there is no match, it throws
     * IllegalArgumentException, and a null name fails on toLowerCase.
     */
    public static LoginEntryType getLoginEntryTypeByName(String entryName) {
        String lowerEntryName = entryName.toLowerCase(Locale.US);
        for (LoginEntryType entryType : LoginEntryType.values()) {
            if (entryType.getName().equalsIgnoreCase(lowerEntryName) && entryType != LoginEntryType.DEFAULT) {
                return entryType;
            }
        }

        throw new IllegalArgumentException("当前LoginEntry类型不支持:" + entryName);
    }

    /**
     * Same rule as getLoginEntryTypeByName, but matches the integer code and excludes DEFAULT.
     */
    public static LoginEntryType getLoginEntryTypeByType(int type) {
        for (LoginEntryType entryType : LoginEntryType.values()) {
            if (entryType.getType() == type && entryType != LoginEntryType.DEFAULT) {
                return entryType;
            }
        }

        throw new IllegalArgumentException("not support type: " + type);
    }

    /**
     * Unlike getLoginEntryTypeByName, this does not exclude DEFAULT, so DEFAULT's name resolves to
     * DEFAULT. It throws IllegalArgumentException when no name matches.
     */
    public static LoginEntryType getLoginTypeForLogin(String loginEntryName) {
        for (LoginEntryType entryType : LoginEntryType.values()) {
            if (entryType.getName().equalsIgnoreCase(loginEntryName)) {
                return entryType;
            }
        }
        throw new IllegalArgumentException("当前登录类型不支持:" + loginEntryName);
    }

    /**
     * Integer-code variant of the name lookup, which also accepts DEFAULT and throws when no code
     * matches.
     */
    public static LoginEntryType getLoginTypeForLogin(int loginEntryType) {
        for (LoginEntryType entryType : LoginEntryType.values()) {
            if (entryType.getType() == loginEntryType) {
                return entryType;
            }
        }
        throw new IllegalArgumentException("当前登录类型不支持:" + loginEntryType);
    }

    /**
     * FACEBOOK, TAP_TAP, APPLE and STEAM get white title text. Every other type gets black.
     */
    public static int getLoginEntryColorByType(LoginEntryType entryType) {
        return (entryType == LoginEntryType.FACEBOOK
            || entryType == LoginEntryType.TAP_TAP
            || entryType == LoginEntryType.APPLE
            || entryType == LoginEntryType.STEAM) ? Color.WHITE : Color.BLACK;
    }

    /**
     * Returns the first config whose entryName equals the name ignoring case. It returns null for
     * a null name, a null or empty list, or no match.
     */
    public static BindEntriesConfig getLoginEntryConfig(String loginEntryName, List<BindEntriesConfig> config) {
        if (loginEntryName == null) {
            return null;
        }

        if (config != null && config.size() > 0) {
            for (BindEntriesConfig entriesConfig : config) {
                if (loginEntryName.equalsIgnoreCase(entriesConfig.entryName)) {
                    return entriesConfig;
                }
            }
        }

        return null;
    }

    /**
     * Returns true only when the guest entry's canUnBind is exactly 1. Any other value, no guest
     * entry, or a null or empty list all give false.
     */
    public static boolean isGuestConfigurationCanDeleteAccount(List<BindEntriesConfig> config) {
        if (config != null && config.size() > 0) {
            for (BindEntriesConfig entriesConfig : config) {
                // only the first guest entry decides
                if (LoginEntryType.GUEST.getName().equalsIgnoreCase(entriesConfig.entryName)) {
                    return entriesConfig.canUnBind == 1;
                }
            }
        }

        return false;
    }

    /**
     * StateListDrawable uses the first state set that matches, so the pressed entry must be added
     * before the not-pressed one. Both images are loaded through the application context from
     * LifeUtil, not the view's context.
     */
    private static StateListDrawable generateLoginStateListDrawable(int resID, final LoginEntryType loginEntryType, boolean isRound) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, LoginEntriesHelper.generateLoginPressedStatusDrawable(resID, loginEntryType, isRound));
        drawable.addState(new int[]{-android.R.attr.state_pressed}, AppCompatResources.getDrawable(LifeUtil.getApp(), resID));

        return drawable;
    }

    /**
     * Layers a translucent shape over the normal image: an oval for round icons, or a rounded
     * rectangle for rows. APPLE gets a white overlay at alpha 0x33, and all other types get black
     * at alpha 0x1A.
     */
    private static LayerDrawable generateLoginPressedStatusDrawable(int resID, final LoginEntryType loginEntryType, boolean isRound) {
        Drawable[] drawableArray = new Drawable[2];
        drawableArray[0] = AppCompatResources.getDrawable(LifeUtil.getApp(), resID);
        ShapeDrawable shapeDrawable;
        if (isRound) {
            shapeDrawable = new ShapeDrawable(new OvalShape());
        } else {
            float radius = 100;
            // RoundRectShape takes eight values, an x and y radius for each of the four corners,
            // so all corners get a 100px radius.
            float[] outerRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        }
        shapeDrawable.getPaint().setColor(Color.parseColor(loginEntryType == LoginEntryType.APPLE ? "#33FFFFFF" : "#1A000000"));
        drawableArray[1] = shapeDrawable;

        return new LayerDrawable(drawableArray);
    }

}
