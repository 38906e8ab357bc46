/*
 * Shows one user's profile card, chosen by the gid extra, and lets the viewer start a chat, mark
 * the user as a frequent contact, and act on the mobile, phone and email entries. The activity
 * only asks the org model for the user's details and fills its views once the
 * NOTIFICATION_USER_DETAIL notification for the same gid arrives. Avatar downloads,
 * frequent-contact changes and session creation also report back as notifications that reach the
 * annotated handlers. The isFreqUser flag is shared by the toggle button, the click handler and
 * the result handlers, which flip it back on failure. Tapping the avatar opens an
 * AppDetailFragment that grows from the avatar's bounds, and Back closes it before leaving the
 * screen.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.fragment.AppDetailFragment;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.loader.ImageLoader;
import im.xinda.youdu.model.AccountManager;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.StringUtils2;
import im.xinda.youdu.utils.ActionSheetUtils;
import im.xinda.youdu.utils.DensityUtils;
import im.xinda.youdu.widget.LargeHeadPortraitView;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Spacer row that is hidden together with the contact toggle when the profile is the viewer's
	 * own.
	 */
	private View tmpView;
	/**
	 * Frequent-contact state, flipped as soon as the toggle is tapped and before the server
	 * answers; the result handlers flip it back if the change fails.
	 */
	private boolean isFreqUser;
	private ListView listView;
	private LargeHeadPortraitView headView;
	private TextView nameView;
	private TextView stateView;
	private TextView orgView;
	private TextView jobView;
	private TextView mobileView;
	private TextView phoneView;
	private TextView mailView;
	private UserInfo userInfo;
	/**
	 * User being shown, or 0 when the intent has no gid extra; every notification handler compares
	 * incoming ids against it.
	 */
	private long gid;
	/**
	 * Passed to getDisplayPosition and getDisplayDepartment to choose which department's position
	 * and name are shown; 0 when the extra is missing.
	 */
	private long deptId;
	private Context context = this;
	private ImageButton contactButton;

	private TextView actionButton;
	private LinearLayout phoneLayout;
	private LinearLayout emailLayout;
	private LinearLayout mobileLayout;
	private RelativeLayout bottomLayout;
	private RelativeLayout contactRelativeLayout;
	private ProgressBar progressBar;
	private FrameLayout fragmentContainer;
	/**
	 * Created on the first avatar tap and reused afterwards; stays null until then.
	 */
	private AppDetailFragment userFragment;

	@Override
	public boolean handleIntent(Intent intent) {
		gid = intent.getLongExtra("gid", 0);
		deptId = intent.getLongExtra("deptId", 0);
		return false;
	}

	@Override
	public int getContentViewId() {
		return R.layout.activity_user;
	}

	@Override
	public void initSetting(ActionBarSettings actionBarSettings) {
		actionBarSettings.enabled = true;
		actionBarSettings.title = "个人详情";
		actionBarSettings.navigationIcon = NavigationIcon.BACK;
	}

	@Override
	public void findViewIds() {
		fragmentContainer = (FrameLayout) findViewById(R.id.user_fragment_fl);
		listView = (ListView) findViewById(R.id.activity_user_listview);
		// The profile fields live in a header row of a ListView with no adapter, so the whole card
		// scrolls as one list.
		LinearLayout head = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.user_listview_head, null);
		mobileView = (TextView) head.findViewById(R.id.user_mobile);
		jobView = (TextView) head.findViewById(R.id.user_job);
		mailView = (TextView) head.findViewById(R.id.user_mail);
		orgView = (TextView) head.findViewById(R.id.user_org);
		phoneView = (TextView) head.findViewById(R.id.user_phone);
		contactButton = (ImageButton) head.findViewById(R.id.contact_button);
		tmpView = head.findViewById(R.id.user_tmp);
		contactButton.setOnClickListener(this);
		contactRelativeLayout = (RelativeLayout) head
				.findViewById(R.id.contact_rl);
		mobileLayout = (LinearLayout) head.findViewById(R.id.user_mobile_ll);
		phoneLayout = (LinearLayout) head.findViewById(R.id.user_phone_ll);
		emailLayout = (LinearLayout) head.findViewById(R.id.user_email_ll);
		mobileLayout.setOnClickListener(this);
		phoneLayout.setOnClickListener(this);
		emailLayout.setOnClickListener(this);
		nameView = (TextView) head.findViewById(R.id.user_name_textview);
		stateView = (TextView) head.findViewById(R.id.user_state_textview);
		headView = (LargeHeadPortraitView) head
				.findViewById(R.id.user_head_imageview);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottom_ll);
		actionButton = (TextView) findViewById(R.id.activity_user_button);
		progressBar = (ProgressBar) findViewById(R.id.user_progressBar);
		actionButton.setOnClickListener(this);
		listView.addHeaderView(head);
		listView.setAdapter(null);
	}

	@Override
	public void bindDataAndSetListeners() {
		// On the viewer's own profile, hide the spacer, the frequent-contact toggle and the bottom
		// bar that holds the chat button.
		if (gid == AccountManager.getInstance().getLastAccountInfo().GetGid()) {
			tmpView.setVisibility(View.GONE);
			contactRelativeLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
		}
		// This only sends the request; the views are filled in onUserDetail when the matching
		// notification arrives.
		ModelManager.getModelMgr().getOrgModel().getUserDetail(gid);
		headView.setClickable(true);
		headView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFragment(v);
			}
		});
	}

	private void refreshHead() {
		ImageLoader.getInstance().loadHead(headView, gid);
	}

	@Override
	public void setPart() {
		// Completion is reported through NEW_USER_AVATAR_DOWNLAODED, whose handler reloads the
		// head image.
		ModelManager.getModelMgr().getAvatarModel()
				.checkHeadAndDownload(gid + "", true);
	}

	@NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
	private void onNewUserAvatarDownloaded(String key) {
		// Avatar notifications arrive for all users, so only a key equal to this gid as a decimal
		// string, such as "1024" for gid 1024, triggers a reload.
		if (key.equals(gid + "")) {
			refreshHead();
		}

	}

	@NotificationHandler(name = "FREQ_DATA_READY")
	public void stateCallback() {
		// Recomputes the flag from the shared frequent-user data once it is ready, which overrides
		// any value set earlier.
		isFreqUser = OrgUtils.isFreqUser(gid);
		setContactImagebutton();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the state subscription that onUserDetail registers under the same tag.
		ModelManager.getModelMgr().getStateModel()
				.unsignUserListStateForActivity(this.getTag());
	}

	public void showFragment(View view) {
		// commitAllowingStateLoss lets the add go through even after the activity state has been
		// saved, where a plain commit would throw.
		if (userFragment == null) {
			userFragment = new AppDetailFragment();
			((FragmentActivity) context).getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.user_fragment_fl, userFragment)
					.commitAllowingStateLoss();
		}
		if (!userFragment.getIsShow()) {
			userFragment.setGid(gid);
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			int x = location[0];
			// Screen coordinates include the status bar, so it is subtracted; an avatar at screen
			// (40, 300) with a 60 px status bar gives a start rectangle whose top left corner is
			// (40, 240).
			int y = location[1] - DensityUtils.getStatusBarHeight(context);
			Rect rect = new Rect(x, y, x + view.getWidth(), y
					+ view.getHeight());
			// The fragment grows from the avatar rectangle to fill the whole container.
			Rect fragmentRect = new Rect(0, 0, fragmentContainer.getWidth(),
					fragmentContainer.getHeight());
			userFragment.show(rect, fragmentRect);
		}
	}

	public void close() {
		userFragment.close(false);
	}

	@NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
	public void onCreateSingleSessionSuccess(boolean success,
			SessionInfo sessionInfo) {
		hideProgressBar();
		// Asks any open chat, chat settings and department screens to close, then opens the new
		// chat and finishes this screen with no window animation.
		if (success && sessionInfo != null) {
			NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY",
					new Object[] { OrgUtils.getTagByActivityClass(ChatActivity.class) });
			NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY",
					new Object[] { OrgUtils.getTagByActivityClass(ChatSetActivity.class) });
			NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY",
					new Object[] { OrgUtils.getTagByActivityClass(DeptActivity.class) });
			Navigator.gotoChat(context, sessionInfo.getSessionId());
			setResult(RESULT_OK);
			getWindow().setWindowAnimations(R.anim.none);
			finish();
		} else {
			// The progress bar is already hidden and the button re-enabled above, so the user can
			// try again.
			showHint("创建会话失败，请检查网络", false);
		}
	}

	public void toggleContact() {
		// Used by the result handlers to undo the early flip made in onClick.
		isFreqUser = !isFreqUser;
		setContactImagebutton();
	}

	public void setContactImagebutton() {
		if (isFreqUser) {
			contactButton.setImageDrawable(getResources().getDrawable(
					R.drawable.switch_on));
		} else {
			contactButton.setImageDrawable(getResources().getDrawable(
					R.drawable.switch_off));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back first closes an open avatar fragment and consumes the key; only when nothing is
		// shown does normal Back handling run.
		if (KeyEvent.KEYCODE_BACK == keyCode && userFragment != null
				&& userFragment.getIsShow()) {
			userFragment.close(false);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;

	}

	public void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
		// Disabling the button stops a second tap from sending another session request while the
		// first is pending.
		actionButton.setEnabled(false);
	}

	public void hideProgressBar() {
		// Guards against a session result that arrives before the views have been looked up.
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			actionButton.setEnabled(true);
		}
	}

	@NotificationHandler(name = "ADD_FREQ_USER_RESULT")
	public void addFreqUserCallback(long gid, boolean success) {
		// Results for other users are ignored.
		if (gid != this.gid) {
			return;
		}
		if (!success) {
			// isFreqUser still holds the attempted state here, so a failed add (true) names adding
			// and a failed remove (false) names removing before toggleContact reverts the flag.
			showHint((isFreqUser ? "添加" : "删除") + "常用联系人失败，请检查网络", false);
			toggleContact();
		} else {
			refreshHead();
		}
	}

	@NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
	public void removeFreqUserCallback(long gid, boolean success) {
		// Same filter and rollback as for adds, since either request can fail.
		if (gid != this.gid) {
			return;
		}
		if (!success) {
			showHint((isFreqUser ? "添加" : "删除") + "常用联系人失败，请检查网络", false);
			toggleContact();
		} else {
			refreshHead();
		}
	}

	@Override
	public void onClick(View v) {
		String value = null;
		String name = null;
		String enterpriseName = null;
		// When no case adds a button, the size check at the end shows nothing.
		List<String> buttonNames = new ArrayList<String>();
		switch (v.getId()) {
		case R.id.activity_user_button:
			showProgressBar();
			ModelManager.getModelMgr().getSessionModel()
					.createSingleSession(gid);
			break;
		case R.id.contact_button:
			// The switch image is updated at once; the add or remove result arrives later through
			// the two handlers below.
			isFreqUser = !isFreqUser;
			setContactImagebutton();
			if (isFreqUser) {
				ModelManager.getModelMgr().getCollectionModel()
						.addFreqUser(gid);
			} else {
				ModelManager.getModelMgr().getCollectionModel()
						.removeUsers(gid);
			}
			break;
		case R.id.user_mobile_ll:
			value = mobileView.getText().toString();
			// Only an all-digit mobile value opens the sheet; the name and enterprise name go
			// along for the save-to-contacts choice.
			if (DensityUtils.isAllDigtal(value)) {
				if (value.length() > 0) {
					buttonNames.add("复制");
					buttonNames.add("呼叫");
					// The SMS choice is offered only when the value passes the mobile-number
					// check.
					if (StringUtils2.checkMobile(value)) {
						buttonNames.add("发短信");
					}
					buttonNames.add("保存到通讯录");
				}
				enterpriseName = ModelManager.getModelMgr().getDataManager()
						.getOrgACacheDataManager().getEnterpriseName();
				name = nameView.getText().toString();
			} else {
				return;
			}
			break;
		case R.id.user_phone_ll:
			value = phoneView.getText().toString();
			// A phone value made up only of stars is treated as hidden, so no sheet is shown.
			if (DensityUtils.isAllStar(value)) {
				return;
			} else {
				if (value.length() > 0) {
					buttonNames.add("复制");
					buttonNames.add("呼叫");
					if (StringUtils2.checkMobile(value)) {
						buttonNames.add("发短信");
					}
					buttonNames.add("保存到通讯录");
				}
				enterpriseName = ModelManager.getModelMgr().getDataManager()
						.getOrgACacheDataManager().getEnterpriseName();
				name = nameView.getText().toString();
			}
			break;
		case R.id.user_email_ll:
			value = mailView.getText().toString();
			// Without an "@" the text is not treated as an address and the tap is ignored.
			if (value.contains("@")) {
				if (value.length() > 0) {
					buttonNames.add("复制");
					buttonNames.add("发邮件");
				}
			} else {
				return;
			}
			break;
		}
		if (buttonNames.size() > 0) {
			ActionSheetUtils.showAction(context, true, value, buttonNames, name,
					enterpriseName);
		}
	}

	public void updateForStateChanged() {
		// userInfo stays null until the details arrive, so an early state callback changes
		// nothing.
		if (userInfo != null) {
			stateView.setText(OrgUtils.getUserState(userInfo.getGid()));
		}
	}

	@NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
	void onUserDetail(final UserInfo userInfo) {
		// Detail notifications can carry other users, so only the one for this gid is applied.
		if (userInfo.getGid() == gid) {
			this.userInfo = userInfo;
			isFreqUser = OrgUtils.isFreqUser(gid);
			// A deleted user cannot be chatted with, so the bottom bar is hidden.
			if (this.userInfo.isDeleted()) {
				bottomLayout.setVisibility(android.view.View.GONE);
			}
			refreshHead();
			nameView.setText(OrgUtils.getOrgDisplayName(this.userInfo));
			stateView.setText(OrgUtils.getUserState(userInfo.getGid()));
			setContactImagebutton();
			// Empty or null values leave the layout's default text in place.
			if (!StringUtils.isEmptyOrNull(this.userInfo.getPhone()))
				phoneView.setText(this.userInfo.getPhone());
			if (!StringUtils.isEmptyOrNull(this.userInfo.getMobile()))
				mobileView.setText(this.userInfo.getMobile());
			jobView.setText(this.userInfo.getDisplayPosition(deptId));
			if (!StringUtils.isEmptyOrNull(this.userInfo.getEmail()))
				mailView.setText(this.userInfo.getEmail());
			orgView.setText(this.userInfo.getDisplayDepartment(deptId));
			List<Long> gidList = new ArrayList<Long>();
			gidList.add(gid);

			// Subscribes to online-state changes for this one user so the state text stays
			// current; onDestroy unsubscribes with the same tag.
			ModelManager.getModelMgr().getStateModel()
					.signUserListStateForActivity(getTag(), gidList, new ResultCallback<Boolean>() {
						@Override
						public void onFinished(Boolean resultObject) {
							updateForStateChanged();
						}
					});
		}
	}
}
