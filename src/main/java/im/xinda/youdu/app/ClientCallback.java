package im.xinda.youdu.app;

import android.app.Activity;

import java.util.ArrayList;

import im.xinda.youdu.item.WipeInfo;

/**
 * UI reactions to account events the core reports (wipe, password, kick-out, login errors).
 */
public interface ClientCallback {
    void onWipe(ArrayList<WipeInfo> wipeInfoList);

    void onEnterPassword();

    void showConfirmDialog(Activity activity, String message);

    void showError(int title, String message, String technicalDetails);

    void onCreatePassword();

    void onCacheReset();

    void showTip(String message);

    void onImageCacheClear(String filePath);
}
