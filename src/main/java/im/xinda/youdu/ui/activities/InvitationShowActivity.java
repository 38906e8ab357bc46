/*
 * Guide screen that lists the two invitation steps. Next opens the friend picker with request code
 * 1, and its result decides which editor opens: a returned session id opens the editor for that
 * session, otherwise the returned gid list is passed on. This screen then finishes, so back from
 * the editor skips it.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;

public class InvitationShowActivity extends BaseActivity {

    private TextView nextButton;
    private TextView guideText;


    @Override
    public boolean readIntent(Intent intent) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.invitation_show;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.showTitle = true;
        config.title = ResourceUtils.getString(R.string.use_invitation);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void bindViews() {
        nextButton = (TextView) findViewById(R.id.tvNext);
        nextButton.setOnClickListener(v -> {
            ArrayList<Long> selectedGids = new ArrayList<Long>();
            long gid = AppContext.instance.getModelManager().getAccountInfo().getGid();
            selectedGids.add(gid);
            // Request code 1 must match the check in onActivityResult.
            ActivityLauncher.openInviteFriends(this, 1);
        });

        guideText = (TextView) findViewById(R.id.tvInvitationGuide);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request 1 with an OK result and data; a cancelled picker leaves the guide
        // open.
        if (requestCode == 1 && data != null && resultCode == RESULT_OK) {
            String sessionId = data.getStringExtra("sessionId");
            if (StringUtils.isEmpty(sessionId)) {
                ArrayList<Long> selectedGids = (ArrayList<Long>) data.getSerializableExtra("SELECTED_GIDS");
                ActivityLauncher.openInvitationEdit(this, selectedGids);
            } else {
                ActivityLauncher.openInvitationEditForSession(this, sessionId);
            }
            finish();
        }
    }

    @Override
    public void initViews() {
        // the second line's template is itself a format string, filled with the app name
        guideText.setText(String.format("① %s\n② " + ResourceUtils.getString(R.string.fs_goto_edit_page_to_send_invitation), ResourceUtils.getString(R.string.select_existing_sessoin_or_start_new_one), ResourceUtils.getAppName()));
    }

    @Override
    public void onPostInit() {

    }
}
