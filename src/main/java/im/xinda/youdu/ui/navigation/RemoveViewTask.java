/*
 * Task that fades out and detaches its view, unless less than 1500 ms have passed since
 * PermissionUtils.lastAnimationTime.
 */
package im.xinda.youdu.ui.navigation;

import android.view.View;

import im.xinda.youdu.lib.concurrent.Task;

final class RemoveViewTask extends Task {
    View view;

    @Override
    public void run() {
        if (System.currentTimeMillis() - PermissionUtils.lastAnimationTime < 700 + 800) {
            return;
        }

        PermissionUtils.dismissView(view);
    }
}
