/*
 * Runs the SMS verification step of login: it asks LoginManager for a code as soon as the screen
 * is set up, fills the input from incoming SMS notifications, and submits the typed code for
 * login. Results arrive through the @NotificationHandler methods, delivered on the shared handler.
 * Timeout runnables are posted on that same handler, 10 s for sending and 30 s for login, and the
 * success and failure handlers cancel them. The flags sendingCode, sendFailed, loginFinished and
 * inputLocked record the current phase, so a late timeout or notification cannot redo work already
 * done.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.xinda.youdu.dialog.ButtonDialog;
import im.xinda.youdu.dialog.MessageDialog2;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.event.EventCenter;
import im.xinda.youdu.helper.ErrorReporter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.LoginHelper;
import im.xinda.youdu.model.LoginManager;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.widget.ColorGradButton;

public class CodeReceiverActivity extends BaseActivity implements View.OnClickListener{
	
	private ProgressBar sendProgress;
	private ProgressBar authProgress;
	private Context context = this;
	private ColorGradButton submitButton;
	private EditText codeEdit;
	private Button getCodeButton;
	private TextView tipsText;
	/**
	 * True from the first send request onward, and still true after a successful send; only a send
	 * failure or send timeout clears it.
	 */
	private boolean sendingCode;
	private boolean loginFinished;
	private boolean sendFailed;
	private boolean inputLocked;
	/**
	 * Wall-clock time of the latest send request; SMS with a timestamp at or before it are
	 * ignored.
	 */
	private long sendStartTime;
	private int buin;
	private int smsCodeId;
	private String password;
	private String phone;
	private String userName;
	private int loginMode;
	private String codeSentTip;
	/**
	 * Timestamp of the last SMS copied into the input, so a repeated delivery of the same message
	 * is not applied twice.
	 */
	private long lastSmsTimestamp;
	private boolean countingDown;
	private Handler handler = new Handler();
	
	@Override
	public boolean handleIntent(Intent intent) {
		// The extras must be present, and phone must have at least four characters, or the
		// substring on the next lines throws.
		phone = intent.getExtras().getString("phone");
		userName = intent.getExtras().getString("userName");
		password = intent.getExtras().getString("passWord");
		buin = intent.getExtras().getInt("buin");
		loginMode = intent.getExtras().getInt("loginMode");
		// Keeps the last four characters of the number, e.g. "12345678" gives "5678".
		codeSentTip = "验证码已经发送到尾号为:" + phone.substring(phone.length() - 4, phone.length()) + "的号码";
		// Registers this activity so its @NotificationHandler methods are invoked through handler.
		EventCenter.register(this, handler);
		return false;
	}
	
	@Override
	public int getContentViewId() {
		return R.layout.activity_code_receiver;
	}
	
	@Override
	public void initSetting(ActionBarSettings ss) {
		ss.notificationEnabled = true;
		ss.title = "短信验证";
		ss.navigationIcon = NavigationIcon.BACK;
	}
	
	@Override
	public void findViewIds() {
		codeEdit = (EditText) findViewById(R.id.code_edittext);
		getCodeButton = (Button) findViewById(R.id.login_getcode_button);
		submitButton = (ColorGradButton) findViewById(R.id.code_submit);
		sendProgress = (ProgressBar) findViewById(R.id.code_progressbar);
		authProgress = (ProgressBar) findViewById(R.id.auth_progressBar);
		tipsText = (TextView) findViewById(R.id.code_tips);
	}
	
	@Override
	public void bindDataAndSetListeners() {
		getCodeButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		codeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Submit is enabled only once at least 6 characters are entered, e.g. 5 characters
				// keep it disabled.
				submitButton.setEnabled(s.length() >= 6);
				submitButton.setFocus(s.length() >= 6);
			}
		});
	}
	
	@Override
	public void setPart() {
		// The first code request starts automatically when the screen is set up.
		requestSmsCode();
	}
	
	// NOTIFY
	@NotificationHandler(name = "RECEIVER_NEW_SMS")
	private void handleNewSMS(String address, long timeStamp, String smsBody) {
		// Accepts an SMS only if it is newer than both the current request and the last accepted
		// message, and its sender address is non-null and not exactly 11 characters long; the
		// whole body is placed in the input unchanged.
		if (timeStamp <= sendStartTime || timeStamp <= lastSmsTimestamp) {
			// ignore
		} else if (address == null || address.length() == 11) {
			// ignore
		} else {
			codeEdit.setText(smsBody);
			codeEdit.setSelection(smsBody.length());
			lastSmsTimestamp = timeStamp;
		}
	}
	
	/**
	 * Locks all controls while a request is in flight; inputLocked also makes
	 * onOptionsItemSelected ignore the home button.
	 */
	private void markSessionRead() {
		inputLocked = true;
		codeEdit.setEnabled(false);
		getCodeButton.setEnabled(false);
		submitButton.setEnabled(false);
		sendProgress.setEnabled(false);
	}
	
	/**
	 * Unlocks every control, including submit regardless of the current input length; the resend
	 * button stays disabled while its countdown runs.
	 */
	private void findToolbarViews() {
		inputLocked = false;
		codeEdit.setEnabled(true);
		getCodeButton.setEnabled(!countingDown);
		submitButton.setEnabled(true);
		sendProgress.setEnabled(true);
	}
	
	private void enableResendButton() {
		getCodeButton.setEnabled(true);
		getCodeButton.setTextColor(getResources().getColor(R.color.logo_blue));
	}
	
	private void disableResendButton() {
		getCodeButton.setEnabled(false);
		getCodeButton.setTextColor(getResources().getColor(R.color.chat_hint));
	}
	
	private void startResendCountdown(final int countdown) {
		countingDown = true;
		disableResendButton();
		AppUtils.showKeyboard(this, codeEdit);
		showCountdown(countdown);
	}
	
	/**
	 * Counts down by re-posting itself every second, e.g. 60 shows "(60)", then "(59)" and so on,
	 * and 60 s later it shows the plain label and re-enables the button.
	 */
	private void showCountdown(final int seconds) {
		if (seconds == 0) {
			countingDown = false;
			enableResendButton();
			getCodeButton.setText("重新发送");
		} else {
			getCodeButton.setText("重新发送(" + seconds + ")");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showCountdown(seconds - 1);
				}
			}, 1000);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Shows the keyboard 150 ms after each onStart instead of immediately.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AppUtils.showKeyboard(context, codeEdit);
			}
		}, 150);
	}
	
	// LOGIN MANAGER RESPONSE
	@NotificationHandler(name = "kLoginSuccNotification")
	private void onLoginSucc(Long userId) {
		loginFinished = true;
		// Cancels the pending login timeout so it cannot unlock the controls again later.
		handler.removeCallbacks(loginTimeoutTask);
		findToolbarViews();
		authProgress.setVisibility(View.GONE);
		// Only a successful login closes the screen; a failure leaves it open for another try.
		finish();
	}
	
	@NotificationHandler(name = "kLoginFailNotification")
	private void onLoginFail(int errCode, String errMsg) {
		loginFinished = true;
		handler.removeCallbacks(loginTimeoutTask);
		findToolbarViews();
		authProgress.setVisibility(View.GONE);
	}
	
	private Runnable loginTimeoutTask = new Runnable() {
		@Override
		public void run() {
			// loginFinished is checked because a success or failure notification may already have
			// handled this login.
			if (!CodeReceiverActivity.this.loginFinished) {
				CodeReceiverActivity.this.loginFinished = true;
				authProgress.setVisibility(View.GONE);
				findToolbarViews();
			}
		}
	};
	
	private Runnable sendTimeoutTask = new Runnable() {
		@Override
		public void run() {
			// Skips the work if the failure notification already reported this send; the success
			// path removes this task instead.
			if (!sendFailed) {
				sendingCode = false;
				sendFailed = true;
				findToolbarViews();
				sendProgress.setVisibility(View.GONE);
				getCodeButton.setVisibility(View.VISIBLE);
				tipsText.setText("发送验证码失败");
				new MessageDialog2(context).setContent("发送验证码失败，请重新发送").setOneButton("确定").setTitle("提示").show();
			}
		}
	};
	
	private void submitCode() {
		loginFinished = false;
		markSessionRead();
		authProgress.setVisibility(View.VISIBLE);
		// Maps loginMode 0 to beginLogin(2) and 1 to beginLogin(4); any other mode skips
		// beginLogin but still submits the code.
		if (loginMode == 0) {
			LoginHelper.beginLogin(2);
		} else if (loginMode == 1) {
			LoginHelper.beginLogin(4);
		}
		LoginManager.getInstance().loginForSMSCode(codeEdit.getText().toString());
		// If no result arrives within 30 s, loginTimeoutTask unlocks the controls.
		handler.postDelayed(loginTimeoutTask, 30 * 1000);
	}
	
	private void requestSmsCode() {
		sendingCode = true;
		tipsText.setText("验证码正在发送到尾号为:" +
				phone.substring(phone.length() - 4, phone.length()) + "的号码");
		sendFailed = false;
		sendProgress.setVisibility(View.VISIBLE);
		getCodeButton.setVisibility(View.INVISIBLE);
		markSessionRead();
		// Recorded before the request so that only SMS arriving after it are accepted by
		// handleNewSMS.
		sendStartTime = System.currentTimeMillis();
		LoginManager.getInstance().requestExtraSMSCode();
		handler.postDelayed(sendTimeoutTask, 10 * 1000);
	}
	
	@NotificationHandler(name = "kSendSmsLoginCodeFailed")
	private void onSendSmsLoginCodeFailed(int errCode, String errMsg) {
		sendingCode = false;
		// Only the first of a failure notification and the send timeout updates the UI and reports
		// the error.
		if (!sendFailed) {
			tipsText.setText("发送验证码失败");
			ErrorReporter.getInstance(context).setResult(errCode, errMsg);
			handler.removeCallbacks(sendTimeoutTask);
			sendFailed = true;
			findToolbarViews();
			sendProgress.setVisibility(View.GONE);
			getCodeButton.setVisibility(View.VISIBLE);
		}
	}
	
	@NotificationHandler(name = "kSendSmsLoginCodeSucc")
	private void onSendSmsLoginCodeSucc(int smsCodeId, int countdown) {
		// sendingCode stays true so that leaving with the home button still asks for confirmation.
		sendingCode = true;
		tipsText.setText(codeSentTip);
		handler.removeCallbacks(sendTimeoutTask);
		this.smsCodeId = smsCodeId;
		findToolbarViews();
		sendProgress.setVisibility(View.GONE);
		getCodeButton.setVisibility(View.VISIBLE);
		startResendCountdown(countdown);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Always returns true, so the menu item is consumed even when nothing happens.
		if (inputLocked) {
			// ignore
		} else {
			switch (item.getItemId()) {
				case android.R.id.home:
					// The confirmation dialog appears only while sendingCode is true; otherwise
					// home closes the screen.
					if (sendingCode) {
						new MessageDialog2(context).setContent("接收验证码需要一些时间，是否需要返回").
								setOneButton("确定").setTwoButton("取消").setTitle("提示").setDialogButtonClick(new ButtonDialog.DialogButtonListener() {
							@Override
							public void onClick(String buttonName) {
								// The pressed button is identified by its label text.
								if (buttonName.equals("确定")) {
									CodeReceiverActivity.this.finish();
								}
							}
						}).show();
					} else {
						CodeReceiverActivity.this.finish();
					}
					
					break;
				default:
					break;
			}
		}
		return true;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.login_getcode_button:
				requestSmsCode();
				break;
			case R.id.code_submit:
				submitCode();
				break;
			default:
				
				break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AppUtils.hideKeyboard(context, codeEdit);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}
	
}
