/*
 * Static text helper of the screens: resource strings (with format arguments) and the app name,
 * read through ResourceUtils so both helpers give the same text.
 */
package im.xinda.youdu.utils;

public class LanguageUtil {

    public static String getString(int resId, Object... args) {
        return ResourceUtils.getString(resId, args);
    }

    public static String getAppName() {
        return ResourceUtils.getAppName();
    }

    /**
     * The app name followed by the given text, as in "<app> self start-up guide".
     */
    public static String getAppNameWithString(String text) {
        return getAppName() + text;
    }
}
