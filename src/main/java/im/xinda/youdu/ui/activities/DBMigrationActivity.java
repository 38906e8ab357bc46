/*
 * Shows a migration layout while DatabaseEncryptor encrypts all databases, then starts
 * LaunchActivity from the completion callback. The callback's result is not inspected, so the app
 * moves on to launch whatever the outcome.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.utils.DatabaseEncryptor;

public class DBMigrationActivity extends BaseActivity {
    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.db_migrating;
    }

    @Override
    public void applyOptions(ToolbarConfig options) {
    }

    @Override
    public void initViews() {
    }

    @Override
    public void initData() {
        DatabaseEncryptor.encryptAllDatabases(result -> {
            if (LogUtils.debugEnabled)
                LogUtils.debug("DBMigrationModel gotomain");
            // Only reached after encryptAllDatabases calls back; the start goes on and this
            // screen closes, so it is not left behind on the back stack.
            startActivity(new Intent(DBMigrationActivity.this, LaunchActivity.class));
            finish();
        });
    }

    @Override
    public void loadData() {
    }
}
