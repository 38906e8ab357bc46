/*
 * Lets the user choose one of four org-name display modes. Each row previews the current user's
 * name formatted in that mode and shows a tick on the chosen mode. setPart loads the stored mode.
 * A row click sets the mode, moves the tick and saves it through the setting model. setOptionView
 * also puts the mode into the activity result, and onDestroy posts the final mode in a
 * notification.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.info.YDAccountInfo;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.model.ModelProvider;
import im.xinda.youdu.model.TaskCallback;
import im.xinda.youdu.model.OrgNameFormatter;
import im.xinda.youdu.utils.BaseActivity;

/**
 * Org name modes: 1 name preferred, 2 account preferred, 3 name only, 4 account only; 0 means none chosen yet.
 */
public class OrgNamePreferedActivity extends BaseActivity implements View.OnClickListener {

	private final String notificationName = "NOTIFICATIONAME_ORGNAME_PREFERENCE";
	/**
	 * Stays 0 until setPart or a click sets it; returnPreference sets no result while it is 0.
	 */
	private int orgNameMode = 0;
	private ImageView accountOnlyIcon;
	private ImageView namePreferedIcon;
	private ImageView nameOnlyIcon;
	private ImageView accountPreferedIcon;
	private TextView accountOnlyText;
	private TextView accountPreferedText;
	private TextView nameOnlyText;
	private TextView namePreferedText;
	
	private View optionsHeaderView;
	private ListView optionsListView;

	@Override
	public boolean handleIntent(Intent intent) {
		return false;
	}

	@Override
	public int getContentViewId() {
		return R.layout.activity_orgname_preference;
	}

	@Override
	public void initSetting(ActionBarSettings settings) {
		settings.canBackToMainActivity = true;
		settings.titleString = getResources().getString(R.string.orgNamePreference);
		settings.rightIcon = NavigationIcon.BACK;
		
	}

	@Override
	public void findViewIds() {
		optionsListView = (ListView) findViewById(R.id.listView);
		// The header is inflated without a parent and attached later by addHeaderView, so
		// findViewIds must run before bindDataAndSetListeners, which uses these views.
		optionsHeaderView = LayoutInflater.from(this).inflate(R.layout.font_setting_options, null);
		
		accountOnlyIcon = (ImageView) optionsHeaderView.findViewById(R.id.ivAccountOnlyPrefered);
		namePreferedIcon = (ImageView) optionsHeaderView.findViewById(R.id.ivNamePrefered);
		nameOnlyIcon = (ImageView) optionsHeaderView.findViewById(R.id.ivNameOnlyPrefered);
		accountPreferedIcon = (ImageView) optionsHeaderView.findViewById(R.id.ivAccountPrefered);
		
		accountOnlyText = (TextView) optionsHeaderView.findViewById(R.id.tvAccountOnlyPrefered);
		accountPreferedText = (TextView) optionsHeaderView.findViewById(R.id.tvAccountPrefered);
		namePreferedText = (TextView) optionsHeaderView.findViewById(R.id.tvNamePrefered);
		nameOnlyText = (TextView) optionsHeaderView.findViewById(R.id.tvNameOnlyPrefered);
	}

	@Override
	public void bindDataAndSetListeners() {
		optionsHeaderView.findViewById(R.id.llAccountOnlyPrefered).setOnClickListener(this);
		optionsHeaderView.findViewById(R.id.llNameOnlyPrefered).setOnClickListener(this);
		optionsHeaderView.findViewById(R.id.llNamePreference).setOnClickListener(this);
		optionsHeaderView.findViewById(R.id.llAccountPreference).setOnClickListener(this);
		
		YDAccountInfo account = ModelProvider.getModelMgr().getYdAccountInfo();
		// findUserInfo both returns a user and calls back. showOrgNames runs on each, so the
		// previews fill at once and refresh when the callback comes.
		UserInfo user = ModelProvider.getModelMgr().getOrgModel().findUserInfo(
				account.getGid(), new TaskCallback<UserInfo>() {
					@Override
					public void onFinished(UserInfo user) {
						showOrgNames(user);
					}
					
				});
		showOrgNames(user);
		// The header is added before the adapter is set, as older ListView versions require. The
		// null adapter leaves the header as the list's only content.
		optionsListView.addHeaderView(optionsHeaderView);
		optionsListView.setAdapter(null);
		
		
	}

	private void showOrgNames(UserInfo user) {
		// The numbers follow the mode table in the class comment: 2 is account preferred, 4
		// account only, 1 name preferred, 3 name only.
		accountPreferedText.setText(OrgNameFormatter.getOrgDisplayName(user, 2));
		accountOnlyText.setText(OrgNameFormatter.getOrgDisplayName(user, 4));
		namePreferedText.setText(OrgNameFormatter.getOrgDisplayName(user, 1));
		nameOnlyText.setText(OrgNameFormatter.getOrgDisplayName(user, 3));
	}

	@Override
	public void setPart() {
		orgNameMode = ModelProvider.getModelMgr().getDataManager().getSettingDataManager().getOrgNamePreference();
		setOptionView(orgNameMode);
	}

	/**
	 * The annotation registers this method as a handler for the preference notification name, so
	 * NotificationCenter may call it as well as the calls here.
	 */
	@NotificationHandler(name = "NOTIFICATIONAME_ORGNAME_PREFERENCE")
	private void setOptionView(int position) {
		// All four ticks are cleared first so only the chosen one shows. A position outside 1–4,
		// such as 0, leaves every row unticked.
		accountPreferedIcon.setImageBitmap(null);
		nameOnlyIcon.setImageBitmap(null);
		namePreferedIcon.setImageBitmap(null);
		accountOnlyIcon.setImageBitmap(null);
		switch (position) {
		case 2:
			accountPreferedIcon.setImageResource(R.drawable.tick);
			break;
		case 1:
			namePreferedIcon.setImageResource(R.drawable.tick);
			break;
		case 3:
			nameOnlyIcon.setImageResource(R.drawable.tick);
			break;
		case 4:
			accountOnlyIcon.setImageResource(R.drawable.tick);
			break;
		}
		// Storing the mode and setting the result here means a caller gets kOrgNamePreference even
		// when the mode only came from storage in setPart.
		orgNameMode = position;
		returnPreference();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.llNamePreference:
			// For example, tapping the name-preferred row sets mode 1, ticks that row, sets the
			// result to 1 and saves 1.
			orgNameMode = 1;
			setOptionView(orgNameMode);
			ModelProvider.getModelMgr().getSettingModel().setOrgNameMode(orgNameMode);
			break;
		case R.id.llAccountPreference:
			orgNameMode = 2;
			setOptionView(orgNameMode);
			ModelProvider.getModelMgr().getSettingModel().setOrgNameMode(orgNameMode);
			break;
		case R.id.llNameOnlyPrefered:
			orgNameMode = 3;
			setOptionView(orgNameMode);
			ModelProvider.getModelMgr().getSettingModel().setOrgNameMode(orgNameMode);
			break;
		case R.id.llAccountOnlyPrefered:
			orgNameMode = 4;
			setOptionView(orgNameMode);
			ModelProvider.getModelMgr().getSettingModel().setOrgNameMode(orgNameMode);
			break;
		}
	}


	protected void returnPreference() {
		// With mode 0 no result is set, so the caller gets the default RESULT_CANCELED.
		if(orgNameMode!= 0){
			Intent intent = new Intent();
			intent.putExtra("kOrgNamePreference", orgNameMode);
			setResult(RESULT_OK,intent);
		}
	}

	@Override
	protected void onDestroy() {
		// Posts before super.onDestroy, passing the last mode, possibly 0, as the only element of
		// the argument array.
		NotificationCenter.post("NOTIFICATION_SET_ORGNAME_PREFERENCE", new Object[]{orgNameMode});
		super.onDestroy();
	}

}
