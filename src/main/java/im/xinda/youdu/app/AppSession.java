package im.xinda.youdu.app;

import android.graphics.Bitmap;

import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.item.PushConfigInfo;

/**
 * Build-specific settings the application hands to the core: default server, push credentials
 * and the default avatar.
 */
public interface AppSession {
    Bitmap getDefaultAvatar();

    ContactInfo getContactInfo();

    PushConfigInfo getXiaomiConfig();

    PushConfigInfo getHuaweiConfig();

    PushConfigInfo getMeizuConfig();

    boolean isAssistantVisible();

    boolean isLoginAccountEditable();
}
