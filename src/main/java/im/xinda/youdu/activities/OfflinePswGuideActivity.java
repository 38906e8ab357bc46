package im.xinda.youdu.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.utils.BaseActivity;

/**
 * A guide screen whose only action is to open the create-password flow.
 */
public class OfflinePswGuideActivity extends BaseActivity {

    private TextView createPswButton;

    public boolean handleIntent(Intent intent) {
        return false;
    }

    public int getContentViewId() {
        return R.layout.offline_psw;
    }

    public void initSetting(ActionBarSettings settings) {
    }

    public void findViewIds() {
        this.createPswButton = (TextView) this.findViewById(R.id.btnCreatePsw);
        this.createPswButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The guide finishes first so that Back from the next screen does not return here.
                // The 1 passed to gotoCreatePsw is handed on unchanged.
                OfflinePswGuideActivity.this.finish();
                Navigator.gotoCreatePsw(OfflinePswGuideActivity.this, 1);
            }
        });
    }

    public void bindDataAndSetListeners() {
    }

    public void setPart() {
    }
}
