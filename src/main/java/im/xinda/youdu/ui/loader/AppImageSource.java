/*
 * Maps avatar requests to local file paths for the avatar loader. It gives fixed answers to the
 * cache and pending queries and offers no placeholder drawable.
 */
package im.xinda.youdu.ui.loader;

import android.graphics.drawable.Drawable;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.lib.utils.StringUtils;

public class AppImageSource implements ImageProvider {

    @Override
    public Drawable getDrawable(int type) {
        return null;
    }

    @Override
    public boolean isCached(String appID) {
        return true;
    }

    @Override
    public boolean isPending(String appID) {
        return false;
    }

    /**
     * The type is the avatar kind's ordinal. Values 0 and 1 (Gid, Session) look up an avatar image
     * path, and 2 (App) maps the app's logo id to an attachment path. 3 (Video), any other value,
     * a missing app or an empty logo id all return null.
     */
    @Override
    public String resolveUri(String uri, int type) {
        String path = null;
        switch (type) {
            case 0:
            case 1:
                path = AppContext.instance.getModelManager().getAvatarModel().getImagePath(uri, false);
                break;
            case 2:
                AppInfo appInfo = AppContext.instance.getModelManager().getFileModel().getAppInfo(uri, true);
                if (appInfo != null && !StringUtils.isEmpty(appInfo.getLogoId())) {
                    path = AppContext.instance.getModelManager().getAttachmentImpl().getFilePath(appInfo.getLogoId());
                }
                break;
        }
        return path;
    }
}
