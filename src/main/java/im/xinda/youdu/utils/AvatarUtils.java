package im.xinda.youdu.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;

/**
 * Pictures shown while an avatar is not loaded: the default user avatar (drawable a10) for users
 * and the empty head (head_none) for sessions and applications.
 */
public class AvatarUtils {

    private static Drawable drawable(int resId) {
        Context context = AppContext.instance.getContext();
        return ContextCompat.getDrawable(context, resId);
    }

    public static Drawable getDefaultAvatar() {
        return drawable(R.drawable.a10);
    }

    public static Drawable getDefaultAvatar(long gid) {
        return getDefaultAvatar();
    }

    public static Drawable getDefaultUserAvatar(long gid) {
        return getDefaultAvatar();
    }

    public static Drawable getAvatarDrawable(long gid) {
        return getDefaultAvatar();
    }

    /**
     * Default picture for an avatar key: a user's when the key is a gid, otherwise a session's.
     */
    public static Drawable getAvatarDrawable(String key) {
        if (key != null && !key.isEmpty() && AppCommonUtils.isDigitsOnly(key)) {
            return getDefaultAvatar();
        }
        return drawable(R.drawable.head_none);
    }

    public static Drawable loadDefault(String key) {
        return getAvatarDrawable(key);
    }

    public static Drawable getAppAvatar(String appId) {
        return drawable(R.drawable.head_none);
    }

    public static Drawable getDefaultAppIcon(String appId) {
        return getAppAvatar(appId);
    }

    /**
     * Border around a default picture: none for applications, the divider colour otherwise.
     */
    public static int getBorderColor(String uri, boolean isApp) {
        if (isApp) {
            return Color.TRANSPARENT;
        }
        return ContextCompat.getColor(AppContext.instance.getContext(), ResourceIds.ColorRes.spilt_line);
    }
}
