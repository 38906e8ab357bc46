/*
 * Shows a full-screen warning that the installed build is not genuine, with a hint to reinstall
 * and a button that opens the download page in a browser. The toolbar is hidden and there is no
 * navigation icon. Back sends the user to the home screen when ActivityLauncher.goHome succeeds,
 * so this screen cannot simply be dismissed.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.ui.navigation.ActivityLauncher;

public class TamperedShowActivity extends BaseActivity {
	private Context context = this;
	private TextView warningText;
	private TextView hintText;
	private TextView downloadButton;

	@Override
	public boolean handleIntent(Intent intent) {
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_tampered_show;
	}

	@Override
	public void configureToolbar(ToolbarConfig actionBarSettings) {
		actionBarSettings.showToolbar = false;
		actionBarSettings.title = "警告";
		actionBarSettings.navigationIcon = NavigationIcon.NONE;
	}

	@Override
	public void initViews() {
		warningText = (TextView) findViewById(R.id.tampered_text_1);
		hintText = (TextView) findViewById(R.id.tampered_text_2);
		downloadButton = (TextView) findViewById(R.id.tampered_text_3);
	}

	@Override
	public void initData() {
		warningText.setText("检测到当前有度版本不是正版");
		hintText.setText("请通过官网或点击下方按钮下载有度APP并安装即可安全使用\n（安装前请先卸载该软件）");
		downloadButton.setText("去下载");
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a fixed download page in the browser; this screen stays in place
				// underneath.
				ActivityLauncher.openBrowserUrl(context, "https://vendor.example/app/public");
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((KeyEvent.KEYCODE_BACK == keyCode)) {
			// Only the first Back press is handled here, and held-key repeats get the default
			// handling; a true result from goHome consumes the key so the default Back handling
			// does not run.
			if (event.getRepeatCount() == 0) {
				boolean ret = ActivityLauncher.goHome(this);
				if (ret) {
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
