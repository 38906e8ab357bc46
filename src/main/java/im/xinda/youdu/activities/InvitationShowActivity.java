/*
 * Explains in two steps how to invite colleagues and starts that flow. The next button opens the
 * session picker under request code 4099. The picker's result carries either an existing session
 * id or a list of selected ids, and the matching edit-invitation screen opens before this one
 * closes.
 */
package im.xinda.youdu.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.common.Navigator;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.BaseActivity;

import java.util.ArrayList;

public class InvitationShowActivity extends BaseActivity {
    private TextView nextButton,contentText;
    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.invitation_show;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.showToolbar = true;
        settings.title = "使用邀请";
        settings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void setPart() {
    }

    @Override
    public void findViewIds() {
        nextButton = (TextView) findViewById(R.id.tvNext);
        contentText = (TextView) findViewById(R.id.tvContent);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Long> selectedIds = new ArrayList<>();
                selectedIds.add(ModelManager.getModelMgr().getYdAccountInfo().getGid());
                // 4099 must match the request code checked in onActivityResult.
                Navigator.gotoCreateSession(InvitationShowActivity.this, 4099);
            }
        });
        // The app name comes from resources, so the instructions name the app as it is built.
        contentText.setText("① 选择已有会话或发起新会话；\n② 进入信息编辑页点击发送邀请同事\n     使用"+getResources().getString(R.string.app_name)+"APP。");
    }

    @Override
    public void bindDataAndSetListeners() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored, and this screen stays open.
        if (requestCode == 4099 && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                String sessionId = data.getStringExtra("sessionId");
                // An empty session id means new people were picked, so the edit screen gets their
                // ids and creates the conversation itself.
                if (StringUtils.isEmptyOrNull(sessionId)) {
                    ArrayList<Long> selectedIds = (ArrayList<Long>)data.getSerializableExtra("SELECTED_IDS");
                    Navigator.gotoEditInvitation(InvitationShowActivity.this, selectedIds);
                } else {
                    Navigator.gotoEditInvitationWithSessionId(InvitationShowActivity.this, sessionId);
                }
                finish();
            }
        }
    }

}
