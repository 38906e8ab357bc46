package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.ui.navigation.ActivityLauncher;

/**
 * A guide screen whose only action is to open the create-password flow.
 */
public class OfflinePswGuideActivity extends BaseActivity {

    private TextView createPswButton;

    public boolean handleIntent(Intent intent) {
        return false;
    }

    public int getLayoutId() {
        return R.layout.offline_psw;
    }

    public void configureToolbar(ToolbarConfig settings) {
    }

    public void initViews() {
        this.createPswButton = (TextView) this.findViewById(R.id.btnCreatePsw);
        this.createPswButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The guide finishes first so that Back from the next screen does not return here.
                // The 1 passed to openCreatePsw is handed on unchanged.
                OfflinePswGuideActivity.this.finish();
                ActivityLauncher.openCreatePsw(OfflinePswGuideActivity.this, 1);
            }
        });
    }
}
