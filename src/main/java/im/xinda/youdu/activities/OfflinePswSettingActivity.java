/*
 * Shows a switch for an offline password kept in local storage and sends taps to the right action.
 * updateSwitchState reads the stored password into offlinePassword and sets the switch image. A
 * server query, started in bindDataAndSetListeners or made on the first tap, fills
 * offlinePswEnabled and offlinePswLoaded. With no password, a tap on the switch opens password
 * creation in mode 1, and the modify row opens it in mode 3. With a password, the switch shows a
 * dialog: it offers to clear the password, or it says the switch cannot be turned off.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.dialog.PromptDialog;
import im.xinda.youdu.dialog.BaseDialog;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.ActivityNavigator;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ModelProvider;
import im.xinda.youdu.model.TaskCallback;
import im.xinda.youdu.utils.BaseActivity;

public class OfflinePswSettingActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout pswSwitchLayout;
	private LinearLayout modifyPswLayout;
	private TextView pswSwitchText;
	private ImageButton pswSwitchButton;
	private String offlinePassword;
	private boolean offlinePswEnabled=false;
	/**
	 * Tells whether offlinePswEnabled holds a server answer yet; the click handler queries again
	 * while this is false.
	 */
	private boolean offlinePswLoaded=false;

	@Override
	public void findViewIds() {
		pswSwitchLayout = (LinearLayout) findViewById(R.id.llPswSwitch);
		modifyPswLayout = (LinearLayout) findViewById(R.id.llModifyPsw);
		pswSwitchText = (TextView) findViewById(R.id.tvPswSwitch);
		pswSwitchButton = (ImageButton) findViewById(R.id.ibPswSwitch);
		
		// Runs once the button is found, so the switch shows the stored state when the screen
		// opens.
		updateSwitchState();
	}

	@Override
	public boolean handleIntent(Intent intent) {
		updateSwitchState();
		
		return false;
	}

	@Override
	public int getContentViewId() {
		return R.layout.offline_psw_setting;
	}

	@Override
	public void initSetting(ActionBarSettings settings) {
		settings.canBackToMainActivity = true;
		settings.titleString = "安全密码设置";
		settings.rightIcon=NavigationIcon.BACK;
	}

	@Override
	public void setPart() {
	}

	@Override
	public void bindDataAndSetListeners() {

		
		pswSwitchButton.setOnClickListener(this);
		modifyPswLayout.setOnClickListener(this);
		
		//get offline psw enable from server
		ModelProvider.getModelMgr().getOtherModel().offlinePswEnable(new TaskCallback<Boolean>()
				{
					@Override
					public void onFinished(Boolean response) {
						offlinePswEnabled=response;
						offlinePswLoaded=true;
					}
				});
	}

	private void updateSwitchState()
	{
		// Skips the update when the button is not found yet, e.g. if handleIntent runs before
		// findViewIds.
		if(pswSwitchButton!=null)
		{
			offlinePassword = ModelProvider.getModelMgr().getDataManager().getCollectionDataManager().getOfflinePassword(ModelProvider.getModelMgr().getYdAccountInfo());
			if(!StringUtils.isEmptyOrNull(offlinePassword)) 
				pswSwitchButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
			else
				pswSwitchButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));	
		}
		
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.ibPswSwitch: {
			// Uses the value cached by the last updateSwitchState, not a fresh read of storage.
			if(StringUtils.isEmptyOrNull(offlinePassword)) {
				// 1: set a new password
				ActivityNavigator.gotoCreatePsw(OfflinePswSettingActivity.this, 1);
			}else{
				
				// When the earlier query has not answered yet, the dialog waits for a new query
				// and shows up in its callback.
				if(offlinePswLoaded) {
					showDisableDialog();
				}else{
					//get offline psw enable from server
					ModelProvider.getModelMgr().getOtherModel().offlinePswEnable(new TaskCallback<Boolean>()
							{
								@Override
								public void onFinished(Boolean response) {
									offlinePswLoaded=true;
									offlinePswEnabled=response;
									showDisableDialog();
								}
							});
				}
				
			}
			break;
		}
		case R.id.llModifyPsw: {
			// 3: modify the existing password
			ActivityNavigator.gotoCreatePsw(OfflinePswSettingActivity.this, 3);
			break;
		}
		}
	}
	
	private void showDisableDialog()
	{
		PromptDialog dialog = new PromptDialog(OfflinePswSettingActivity.this);
		dialog.setTitle("提示");

		// A false server answer lets the user clear the password; true shows a single-button
		// notice and changes nothing.
		if(!offlinePswEnabled){
			dialog.setContent("关闭密码设置将清除密码")
			.setOneButton("确定")
			.setTwoButton("取消")
			.setDialogButtonClick(new BaseDialog.OnButtonClickListener() {
				
				@Override
				public void onClick(String button) {
					if("确定".equals(button))
					{
						ModelProvider.getModelMgr().getDataManager().getCollectionDataManager().clearOffLinePassword();
						// Empties the cache so the next switch tap takes the create path;
						// updateSwitchState then reads storage again and shows the off image.
						offlinePassword = "";
						updateSwitchState();
					}
				}
			}).show();
		}else{
			dialog.setContent("公司安全策略要求设置安全密码，无法关闭开关")
			.setOneButton("确定")
			.setDialogButtonClick(null)
			.show();
		}
		
	}
}
