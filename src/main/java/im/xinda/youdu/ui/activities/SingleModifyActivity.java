/*
 * Edits one profile value and saves it. readIntent maps the type extra to a profile key and a
 * toolbar title. Types 0–3 are fixed fields, and type 4 is a custom field whose key and title come
 * from the intent. The edit box starts with lastValue, and Save is enabled only while the text
 * differs from it. Save checks the format for the mobile, landline and email types, then sends
 * either a profile JSON or a custom-field update. onModifyResult turns the returned code into a
 * finish or an alert.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.LoadingDialog;
import im.xinda.youdu.ui.widget.YDEditText;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TextFormatter;

public class SingleModifyActivity extends BaseActivity{

	private YDEditText editText;
	private ColorGradButton saveButton;
	
	private Context context = this;
	private int type ;
	private String title;
    private String lastValue;
	private String key;
	
	private LoadingDialog loadingDialog;
	
	@Override
	public boolean readIntent(Intent intent) {
		// A missing type extra defaults to 0, so the name field is edited.
		type = intent.getIntExtra("type", 0);
		boolean hasError = false;
		switch (type) {
		case 0:
			key = "name";
			title = ResourceUtils.getString(R.string.name_str);
			break;
		case 1:
			key = "mobile";
			title = ResourceUtils.getString(R.string.phone_num);
			break;
		case 2:
			key = "phone";
			title = ResourceUtils.getString(R.string.landline);
			break;
		case 3:
			key = "email";
			title = ResourceUtils.getString(R.string.email);
			break;
        case 4:
            // A custom field needs the key extra; without it, readIntent returns true so the error
            // is reported. A null title is not checked.
            key = intent.getStringExtra("key");
            title = intent.getStringExtra("title");
            if (key==null) return true;
            break;
		}
        // lastValue is read for every type and is later used in setSelection, so it must be
        // present.
        lastValue = intent.getStringExtra("lastValue");
		
		return hasError;
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_single_modify;
	}

	@Override
	public void configureToolbar(ToolbarConfig toolbarConfig) {
		toolbarConfig.navigationIcon = NavigationIcon.BACK;
		toolbarConfig.title = title;
		toolbarConfig.showToolbar = true;
	}

	@Override
	public void bindViews() {
		editText = (YDEditText) findView(R.id.modify_edittext);
	}

	@Override
	public void loadData() {
		editText.setText(lastValue);
		// Puts the cursor after the prefilled text.
		editText.setSelection(lastValue.length());
		
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateSaveButton();
			}
		});
        // Limits the input to 250 characters.
        editText.setMaxLength(250);
		// saveButton may not exist yet, because it is created in onCreateOptionsMenu; the null
		// check in updateSaveButton covers that.
		updateSaveButton();
	}

	@Override
	public void onInitFinished() {
		// Shows the keyboard 150 ms later on the main thread instead of at once.
		TaskExecutors.mainThread().postDelayed(new Task(){
			@Override
			public void run() {
				AppCommonUtils.showSoftInput(context, editText.getEditText());
			}
		}, 150L);
	}
	
	public void updateSaveButton(){
		if(saveButton!=null){
			// Example: with lastValue "abc", typing "abcd" enables Save, and deleting back to
			// "abc" disables it again.
			saveButton.setEnabled(!editText.getText().toString().equals(lastValue));
		}
	}
	
	public boolean validateInput() {
		
		// Hides the keyboard before any hint is shown, because Save was pressed.
		AppCommonUtils.hideSoftInput(context, editText);
		
		String content = editText.getText().toString();
		
		if (content.length() == 0) {
			// Empty input skips all format checks, so a field can be cleared.
			return true;
		}
		
		switch (type) {
        case 1:
			if (!TextFormatter.isMobileNumber(content)) {
				showHintView(ResourceUtils.getString(R.string.phone_number_fill_in_prompt),
						false);
				return false;
			}
			break;
		case 2:
			if (!TextFormatter.isLandlineNumber(content)) {
				showHintView(ResourceUtils.getString(R.string.landline_fill_in_prompt),
						false);
				return false;
			}
			break;
		case 3:
			if (!TextFormatter.isEmail(content)) {
				showHintView(ResourceUtils.getString(R.string.email_fill_in_prompt), false);
				return false;
			}
			break;
		// Types 0 and 4 accept any non-empty text.
		default:
			break;
		}

		return true;
	}
	
	@Override
    public void onPause() {
        super.onPause();
        AppCommonUtils.hideSoftInput(this, editText);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_album, menu);
		View view = menu.findItem(R.id.album_send).getActionView();
		saveButton = (ColorGradButton)view.findViewById(R.id.toolbar_text_button);
		// Starts disabled, because the text still equals lastValue when the menu is built.
		saveButton.setEnabled(false);
		saveButton.setText(ResourceUtils.getString(R.string.save));
		saveButton.setOnClickListener(v->{
            if (validateInput()) {
                // The dialog is created on the first save and reused afterwards; onModifyResult
                // dismisses it.
                if(loadingDialog==null){
                    loadingDialog = new LoadingDialog(context);
                }
                loadingDialog.show(ResourceUtils.getString(R.string.loading));
                JSONObject orgJson = new JSONObject();
                orgJson.put("gid", SettingsModel.getGid());
                if(type==4) {
                    // The custom-field call is given the key, title and text directly; orgJson is not
                    // passed to it.
                    AppContext.instance.getModelManager().getUserModel().updateCustomAttr(key,title,
                            editText.getText().toString(), res -> {
                        onModifyResult(res, ResourceUtils.getString(R.string.modify_profile));
                    });
                } else {
                    orgJson.put(key, editText.getText().toString());
                    AppContext.instance.getModelManager().getUserModel().updateUser(orgJson, res -> {
                        onModifyResult(res, ResourceUtils.getString(R.string.modify_profile));
                    });
                }
            }
        });

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The parameter title hides the field: the 1044 alert uses the parameter, and the generic
	 * alert uses this.title, the field's label.
	 */
	private void onModifyResult(Integer res, String title){
        if(loadingDialog!=null){
            loadingDialog.dismissIfShowing();
        }
        // Code 0 returns RESULT_OK to the caller and closes the screen; every other code keeps the
        // screen open so the user can retry.
        if(res==0) {
            setResult(RESULT_OK);
            this.finish();
        } else if (res==1045) {
            showAlert(ResourceUtils.getString(R.string.banned_on_profile_modification));
        } else if (res==1044) {
            showAlert(ResourceUtils.getString(R.string.fs_not_support_due_to_rtx_running, title));
        } else if (res==404) {
            showAlert(ResourceUtils.getString(R.string.server_too_old_please_contact_admin_to_upgrade));
        } else {
            // Any code not matched above is shown with the field label, for example res 500 gives
            // the generic failure text with that label and "500".
            showAlert(ResourceUtils.getString(R.string.fs2_failed_to_modify_try_again, this.title, "" + res));
        }
    }

}
