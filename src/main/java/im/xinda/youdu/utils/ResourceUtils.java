package im.xinda.youdu.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import im.xinda.youdu.app.AppContext;

/**
 * Resource strings and the language the app shows them in. The app speaks simplified Chinese
 * (zh_CN) and English (en_US).
 */
public class ResourceUtils {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    private static Context context() {
        return context != null ? context : AppContext.instance.getContext();
    }

    public static String getString(int resId, Object... args) {
        if (args == null || args.length == 0) {
            return context().getString(resId);
        }
        return context().getString(resId, args);
    }

    public static String getStringResource(int resId) {
        return getString(resId);
    }

    public static String stringWithResId(int resId) {
        return getString(resId);
    }

    public static String getAppName() {
        return AppContext.instance.getAppName();
    }

    /**
     * Description given to images saved to the gallery.
     */
    public static String getDefaultDescription() {
        return getAppName();
    }

    private static Locale currentLocale() {
        Configuration config = context().getResources().getConfiguration();
        Locale locale = config.locale;
        return locale != null ? locale : Locale.getDefault();
    }

    public static boolean isEnglish() {
        return "en".equals(currentLocale().getLanguage());
    }

    /**
     * Message-count text puts the message count first in English and the session count first
     * in Chinese.
     */
    public static boolean isReversedOrder() {
        return isEnglish();
    }

    /**
     * Language code of the shown language, "en" or "zh".
     */
    public static String getLanguageCode() {
        return isEnglish() ? "en" : "zh";
    }

    /**
     * Key of the shown language in multi-language message content, "en_US" or "zh_CN".
     */
    public static String getLanguageKey() {
        return isEnglish() ? Locale.US.toString() : Locale.SIMPLIFIED_CHINESE.toString();
    }

    /**
     * The shown language as sent to the server.
     */
    public static String getLanguage() {
        return encodeLocale(getLanguageKey());
    }

    /**
     * "zh_CN" becomes "zh-cn", "en_US" becomes "en-us".
     */
    public static String encodeLocale(String locale) {
        return locale == null ? "" : locale.replace('_', '-').toLowerCase(Locale.US);
    }

    /**
     * Windows locale id of the shown language: 1033 for English (US), 2052 for Chinese (PRC).
     */
    public static String getLocaleId() {
        return isEnglish() ? "1033" : "2052";
    }

    @SuppressWarnings("deprecation")
    public static void applyLocale(Context ctx, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = ctx.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        if (context != null && context != ctx) {
            Resources own = context.getResources();
            Configuration ownConfig = own.getConfiguration();
            ownConfig.locale = locale;
            own.updateConfiguration(ownConfig, own.getDisplayMetrics());
        }
    }

    /**
     * A name as shown in a list: in English its first letter is upper case.
     */
    public static String formatName(String name) {
        if (name == null || name.isEmpty() || !isEnglish()) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * A title: in English its first letter is upper case.
     */
    public static String formatTitle(String title) {
        return formatName(title);
    }

    /**
     * Label of the device storage entry in the file browser.
     */
    public static String getStorageLabel(String text) {
        return formatName(text);
    }
}
