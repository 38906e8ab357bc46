/*
 * Shows the details screen for one conversation: a header of switches and actions, a sorted member
 * list, and a footer for clearing local history. handleIntent takes the sessionId,
 * bindDataAndSetListeners looks up its SessionInfo, and setListViewAndTitle configures the header
 * rows. setListViewAndTitle then builds the member list on the global executor and hands back to
 * the main executor to bind the adapter, switches and title. The fields members, frequent and
 * muted are computed by that background task and assigned in the main-thread step after it. Clicks
 * later flip them at once, and callbacks or notification handlers correct them on failure.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.adapter.MemberListAdapter;
import im.xinda.youdu.dialog.InputDialog;
import im.xinda.youdu.dialog.ListDialog;
import im.xinda.youdu.dialog.MessageDialog;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.item.PeopleItem;
import im.xinda.youdu.lib.task.Executors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.service.PrefetchService;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.PinyinUtils;
import im.xinda.youdu.utils.TitleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatSetActivity extends BaseActivity implements View.OnClickListener {
	private ListView listView;
	private LinearLayout headerView,footView,addMemberLayout,groupNameLayout;
	private RelativeLayout peopleLayout;
	private ImageButton contactButton,messageButton;
	private View nameLine,contactLine;
	private SessionInfo sessionInfo;
	private RelativeLayout clearHistoryLayout,searchSessionLayout,contactLayout;

	private ImageView expandImage;

	private List<PeopleItem> members;

	private MemberListAdapter adapter;
	
	private InputDialog inputDialog;
	/**
	 * Mirror the favourite and mute switches. Both are first computed off the main thread in
	 * setListViewAndTitle, flipped immediately on click, and reverted when a result reports
	 * failure.
	 */
	private boolean frequent,muted;
	private TextView groupNameText;

	/**
	 * Set from the intent, then overwritten with the id read back from sessionInfo each time
	 * setListViewAndTitle runs, so it follows a session adopted after a multi-person session is
	 * created.
	 */
	private String sessionId;
	/**
	 * Stays null until bindListview runs, so markSessionRead leaves the action bar title untouched
	 * before the member list is first bound.
	 */
	private String titleText;
	private boolean earphoneMode;
	/**
	 * Kept so anonymous Task and listener classes can reach the activity. setListViewAndTitle also
	 * casts it to View.OnClickListener, which works because this class implements that interface.
	 */
	private Context context = this;

	@Override
	public boolean handleIntent(Intent intent) {
		sessionId = intent.getStringExtra("sessionId");
		// Earphone mode is read once here and is not refreshed while the screen stays open.
		earphoneMode = ModelManager.getModelMgr().getSettingModel().isEarphoneMode();
		return false;
	}

	@Override
	public int getContentViewId() {
		return R.layout.activity_chat_people;
	}

	@Override
	public void initSetting(ActionBarSettings settings) {
		settings.notificationEnabled = true;
		settings.title = "群组详情";
		settings.navigationIcon = NavigationIcon.BACK;
	}

	@Override
	public void onPause(){
		super.onPause();
		// Only the keyboard is hidden; the dialog itself stays open across the pause.
		if(inputDialog != null && inputDialog.isShowing())
			inputDialog.hideKeyboard();
	}

	@Override
	public void findViewIds() {
		listView = (ListView) findViewById(R.id.chat_people_listview);
		// Header and footer are inflated without a parent, and their rows are looked up on those
		// views, since they only join the screen when added to the list.
		headerView = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.chat_people_headview, null);
		groupNameLayout = (LinearLayout) headerView
				.findViewById(R.id.group_name_rl);
		nameLine = (View) headerView.findViewById(R.id.name_line);
		contactButton = (ImageButton) headerView
				.findViewById(R.id.contact_button);
		contactLine = (View) headerView.findViewById(R.id.contact_line);
		messageButton = (ImageButton) headerView
				.findViewById(R.id.message_button);
		groupNameText = (TextView) headerView
				.findViewById(R.id.group_name_textview);
		contactLayout = (RelativeLayout) headerView.findViewById(R.id.contact_rl);
		addMemberLayout = (LinearLayout) headerView.findViewById(R.id.add_member_ll);
		searchSessionLayout = (RelativeLayout) headerView.findViewById(R.id.search_session_content_rl);
		peopleLayout = (RelativeLayout) headerView.findViewById(R.id.people_rl);
		expandImage = (ImageView) headerView.findViewById(R.id.people_expand_imageview);
		footView = (LinearLayout) View.inflate(this, R.layout.chat_people_footview, null);
		clearHistoryLayout = (RelativeLayout) footView.findViewById(R.id.clear_rl);
		// Header and footer must be added before an adapter is set. setAdapter(null) leaves only
		// them visible until bindListview installs the member adapter.
		listView.addHeaderView(headerView);
		listView.addFooterView(footView);
		listView.setAdapter(null);
	}

	@Override
	public void bindDataAndSetListeners() {
		// Everything below, and every click handler, reads this sessionInfo.
		sessionInfo = ModelManager.getModelMgr().getSessionModel().findSessionInfo(sessionId);
		setListViewAndTitle();

		if(sessionInfo.isGroup()){
			addMemberLayout.setVisibility(View.GONE);
		}

		contactButton.setOnClickListener(this);
		messageButton.setOnClickListener(this);
		addMemberLayout.setOnClickListener(this);
		searchSessionLayout.setOnClickListener(this);
		clearHistoryLayout.setOnClickListener(this);
		peopleLayout.setOnClickListener(this);
	}

	@Override
	public void setPart() {
	}

	@NotificationHandler(name = "BaseActivity.CLOSE_ACTIVITY")
	private void close(String key) {
		if (key.equals(getTag())) {
			finish();
		}
	}

	// 设置列表和标题
	public void setListViewAndTitle() {
		final List<String> memberIds = sessionInfo.getMember();
		// Three kinds are handled. Neither isSession nor isGroup: no name or favourite rows, and
		// the name row is disabled. isSession: both rows, with an editable name. isGroup: the name
		// is shown but not editable, and the favourite and add-member rows are hidden.
		if (!sessionInfo.isSession() && !sessionInfo.isGroup()) {
			hideNameRl();
			hideContactRl();
			groupNameLayout.setEnabled(false);
		} else {
			groupNameLayout.setEnabled(true);
			if(sessionInfo.isGroup()) {
				addMemberLayout.setVisibility(View.GONE);
			}
			showContactRl();
			showNameRl();
			groupNameLayout.setOnClickListener((View.OnClickListener) context);
			// An empty or null title is shown as a fixed placeholder text.
			groupNameText
					.setText(StringUtils.isEmptyOrNull(sessionInfo.getTitle()) ? "未命名"
							: sessionInfo.getTitle());
			if (sessionInfo.isGroup()) {
				groupNameLayout.setEnabled(false);
				hideContactRl();
			}
		}
		this.sessionId = sessionInfo.getSessionId();

		// Built off the main thread because it queries the org model for every member id.
		Executors.getGlobalExecutor().post(new Task(){
			@Override
			public void run() {
				final List<PeopleItem> newMembers = new ArrayList<PeopleItem>();
				long gid = ModelManager.getModelMgr().getYdAccountInfo().getGid();
				List<UserInfo> users = ModelManager.getModelMgr().getOrgModel().findUserInfo(memberIds);
				// 非群组会话时过滤自己，并过滤已删除的成员
				for(UserInfo user : users){
					// Example: with member ids for gids 10, 11 and 12, account gid 10 and
					// isSession false, only 11 and 12 are kept, and then only if not deleted.
					if(user.getGid() == gid && sessionInfo.isSession() == false){
						continue;
					}
					if(!user.isDeleted()){
						PeopleItem peopleItem = OrgUtils.toUIPeopleInfo(user);
						peopleItem.setPinyin(PinyinUtils.match(peopleItem.getName()));
						// Only in isSession conversations is the member whose gid equals the
						// session initiator flagged as admin. Every other item has the flag
						// explicitly cleared.
						if(user.getGid()==sessionInfo.getInitiator() && sessionInfo.isSession()){
							peopleItem.setAdmin(true);
						}
						else{
							peopleItem.setAdmin(false);
						}
						newMembers.add(peopleItem);
					}
				}

				// Ordering comes from PeopleItem itself. bindListview sorts the same list again
				// when user states arrive.
				Collections.sort(newMembers);
				// Both switch states are read here so the main-thread task below can paint them
				// without further lookups.
				final boolean newFrequent = OrgUtils.isFreq(sessionId);
				final boolean newMuted = ModelManager.getModelMgr().getSettingModel().isSlientSession(sessionId);

				// View work is posted back to the main executor, which reads the members list just
				// filled.
				Executors.getMainExecutor().post(new Task() {
					@Override
					public void run() {
						members = newMembers;
						frequent = newFrequent;
						muted = newMuted;
						bindListview();
						setContactImagebutton();
						setMessageImageButton();
					}
				});

				// Runs on the background thread after the UI post. It covers every raw member id,
				// including ones filtered out of the list above.
				for(int i=0; i<memberIds.size(); i++)
					PrefetchService.getInstance().checkAvatarIfUpdated(context, memberIds.get(i) + "");
			}
		});
	}

	public void showNameRl() {
		groupNameLayout.setVisibility(View.VISIBLE);
		nameLine.setVisibility(View.VISIBLE);
	}

	public void hideNameRl() {
		groupNameLayout.setVisibility(View.GONE);
		nameLine.setVisibility(View.GONE);
	}

	public void showContactRl() {
		contactLayout.setVisibility(View.VISIBLE);
		contactLine.setVisibility(View.VISIBLE);
	}

	public void hideContactRl() {
		contactLayout.setVisibility(View.GONE);
		contactLine.setVisibility(View.GONE);
	}

	
	/**
	 * Creates a new adapter on every call, so each member change rebuilds the list from scratch.
	 */
	public void bindListview() {
		adapter = new MemberListAdapter(context, members);
		listView.setAdapter(adapter);
		if (!sessionInfo.isSession() && !sessionInfo.isGroup()) {
			titleText = "会话详情";
		} else {
			// The count is the filtered size. For example, an isGroup session with 5 member ids
			// that include the account and one deleted user shows 3.
			titleText = "群组详情(" + members.size() + ")";
			if(sessionInfo.isGroup()) {
				titleText = "RTX群组详情(" + members.size() + ")";
			}
		}

		// Registers this activity's tag for the state of every listed gid. onDestroy unregisters
		// the same tag.
		ArrayList<Long> gids = new ArrayList<>();
		for(PeopleItem pi : members){
			gids.add(pi.getGid());
		}
		ModelManager.getModelMgr().getStateModel().signUserListStateForActivity(getTag(), gids, new ResultCallback<Boolean>() {
			@Override
			public void onFinished(Boolean result) {
				// The callback can arrive after the screen was closed or rebuilt. It re-sorts the
				// current list in place and redraws, without creating a new adapter.
				if (members == null || adapter == null)
					return;
				Collections.sort(members);
				adapter.notifyDataSetChanged();
			}
		});
		
		markSessionRead();
	}
	/**
	 * Picks one of four title decorations from earphoneMode and muted: both, earphone only, muted
	 * only, or the plain title.
	 */
	private void markSessionRead() {
		if (titleText != null) {
			if(earphoneMode && muted)
				getSupportActionBar().setTitle(TitleUtils.getListenAndBotherString(titleText));
			else if(earphoneMode)
				getSupportActionBar().setTitle(TitleUtils.getListenString(titleText));
			else if(muted)
				getSupportActionBar().setTitle(TitleUtils.getBotherString(titleText));
			else
				getSupportActionBar().setTitle(titleText);
		}
	}

	// 创建多人群组回调
	@NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
	public void onCreateMultiSessionSuccess(boolean result, SessionInfo sessionInfo) {
		// On success the caller receives key create with the new session id, and this screen
		// switches to that session and rebuilds. On failure only a hint is shown.
		if (result && sessionInfo != null) {
			Intent intent = new Intent();
			intent.putExtra("key", "create");
			intent.putExtra("sessionId", sessionInfo.getSessionId());
			setResult(RESULT_OK, intent);
			this.sessionInfo = sessionInfo;
			updateForAddMember();
		} else {
			showHint("创建会话失败，请检查网络", false);
		}
	}


	public void setContactImagebutton() {
		if (frequent) {
			contactButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
		} else {
			contactButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
		}
	}

	public void setMessageImageButton() {
		if (muted) {
			messageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
		} else {
			messageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
		}
		// The title is repainted too, because muted feeds its decoration.
		markSessionRead();
	}

	// 页面跳转回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requests 1 and 4100 (4100 is the session search started in onClick) both end this screen
		// with key user when the started page returns OK. Window animations are turned off before
		// finishing.
		switch (requestCode) {
		case 1:
		case 4100:
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				intent.putExtra("key", "user");
				setResult(RESULT_OK, intent);
				getWindow().setWindowAnimations(R.anim.none);
				finish();
			}
			break;
		// A null or empty selection does nothing. Without isSession, the selected ids are appended
		// to a copy of the current members and a new multi-person session is requested; its result
		// arrives in onCreateMultiSessionSuccess. With isSession, only the new ids are pushed to
		// the existing session, and only failure is handled here.
		case 4099:
			if (resultCode == RESULT_OK) {
				ArrayList<String> selectedIds = (ArrayList<String>) data
						.getSerializableExtra("SELECTED_IDS");
				if (selectedIds != null && selectedIds.size() > 0) {
					if (!sessionInfo.isSession()) {
						final ArrayList<String> memberIds = new ArrayList<String>(sessionInfo.getMember());
						for(int i=0; i<selectedIds.size(); i++)
							memberIds.add(selectedIds.get(i));
						ModelManager.getModelMgr().getSessionModel().createMutipleSession(memberIds);

					} else {

						ModelManager.getModelMgr().getSessionModel().pushUpdateMember(sessionId, selectedIds, new ResultCallback<Boolean>() {
							@Override
							public void onFinished(Boolean result) {
								if(result == false)
									showHint("添加成员失败，请检查网络", false);
							}
						});
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home arrow finishes the screen, and the item still passes to super.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@NotificationHandler(name = "kSessionTitleChange")
	public void onSessionTitleChanged(String sessionId, String title)
	{
		// Titles of other sessions are ignored. The session is re-read from the model rather than
		// using the title argument.
		if(sessionId.equals(this.sessionId))
		{
			this.sessionInfo = ModelManager.getModelMgr().getSessionModel().findSessionInfo(sessionId);
			updateForChangeName(this.sessionInfo.getTitle());
		}
	}
	
	@NotificationHandler(name = "kSessionMemberChange")
	public void onSessionMemberChanged(String sessionId)
	{
		// For this screen's session only, re-reads sessionInfo and rebuilds the whole screen from
		// it through setListViewAndTitle.
		if(!sessionId.equals(this.sessionId))
			return;
		this.sessionInfo = ModelManager.getModelMgr().getSessionModel().findSessionInfo(sessionId);
		updateForAddMember();
	}
	
	@NotificationHandler(name = "DELETE_MESSAGE")
	private void onDeleteMessageInfo(boolean result, String sessionId) {
		// Hints only for this session: result true means local messages were removed, false that
		// there were none to remove.
		if (this.sessionId.equals(sessionId)) {
			if (result) {
				showHint("此会话所有消息记录已经在本机删除", true);
				return;
			} else {
				showHint("此会话没有可删除的会话记录", true);
				return;
			}
		}
	}

	public void updateForChangeName(String name) {
		groupNameText.setText(name);
	}

	public void updateForAddMember() {
		setListViewAndTitle();
	}

	private void showTipDialog(String msg) {
		new MessageDialog(context).setHintTime(3).setContent(msg)
				.setTitle("提示").setOneButton("确定").show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 消息免打扰
		case R.id.message_button:
			// The switch flips before the server answers. If result.first is true, the returned
			// state is adopted. Otherwise a hint is shown and muted becomes the opposite of
			// result.second; for example, a failed attempt to mute that returns second true leaves
			// muted false.
			muted = !muted;
			setMessageImageButton();
			ModelManager.getModelMgr().getSettingModel().setSlientSession(sessionInfo.getSessionId(), muted, new ResultCallback<Pair<Boolean, Boolean>>() {
				@Override
				public void onFinished(Pair<Boolean, Boolean> result) {
					if(result.first == true)
						muted = result.second;
					else {
						showHint((muted ? "打开消息免打扰失败" : "关闭消息免打扰失败") + "，请检查网络", false);
						muted = !result.second;
					}
					setMessageImageButton();
				}
			});
			break;
		// 清空聊天记录
		case R.id.clear_rl:
			// A one-item list dialog. A click reported as /out_side leaves the dialog open, any
			// other click dismisses it, and only the clear item clears local messages. That result
			// comes back through onDeleteMessageInfo.
			final List<String> mSelectList = new ArrayList<String>();
			mSelectList.add("清空本机此会话所有消息记录");
			final ListDialog dialog = new ListDialog(context, mSelectList);
			dialog.setOnItemClickListener(new ListDialog.ItemClickListener() {
				@Override
				public void onItemClick(String mClickText) {
					if (!mClickText.equals("/out_side")) {
						dialog.dismiss();
						if ("清空本机此会话所有消息记录".equals(mClickText)) {
							ModelManager.getModelMgr().getMsgModel().clearMessageInfo(sessionId);
							return;
						}
					}
				}
			});
			dialog.show();
			break;
		// 修改群名
		case R.id.group_name_rl:
			if (sessionInfo.isGroup()) {
				showTipDialog("RTX群不支持修改群组名");
			}
			else {
				// The row stays disabled while the input dialog is open, so a second tap cannot
				// open another one. OK or cancel re-enables it. Empty text keeps the dialog open
				// with a hint; other text is pushed and the dialog closes at once, with only
				// failure reported.
				groupNameLayout.setEnabled(false);
				inputDialog = new InputDialog(context)
				.setTitle("群组名");
				inputDialog
						.setOnItemClickListener(new InputDialog.InputListener() {
							@Override
							public void onOK(String text) {
								groupNameLayout.setEnabled(true);
								if (text.length() > 0) {
									ModelManager.getModelMgr().getSessionModel().pushUpdateTitle(sessionId, text, new ResultCallback<Boolean>() {
										@Override
										public void onFinished(Boolean success) {
											if (success == false) {
												showHint("修改失败，" + getResources().getString(R.string.server_conect_error), false);
											}
										}
									});
									inputDialog.dismiss();
								} else {
									showHint("群组名不能为空", false);
								}
							}

							@Override
							public void onCancel() {
								groupNameLayout.setEnabled(true);
							}
						}).show();
			}
			break;
		case R.id.contact_button:
			// Flipped before the model answers. onRemoveSessionResult reverts it on a failed
			// result.
			frequent = !frequent;
			setContactImagebutton();
			if(frequent)
				ModelManager.getModelMgr().getCollectionModel().addSession(sessionInfo.getSessionId());
			else
				ModelManager.getModelMgr().getCollectionModel().removeSession(sessionInfo.getSessionId());
			break;
		case R.id.search_session_content_rl:
			Navigator.gotoSessionSearch(context, sessionId, 4100);//点对点和群组都需进入搜索页
			break;
			
		// 展开或收起成员列表
		case R.id.people_rl:
			// Does nothing until bindListview has created the adapter. Outside isGroup sessions,
			// the add-member row is shown only while the list is expanded.
			if(adapter != null){
				adapter.toggleModel();
				if(!sessionInfo.isGroup())
					addMemberLayout.setVisibility(adapter.isClose() ? View.GONE : View.VISIBLE);
				if(adapter.isClose())
					expandImage.setImageDrawable(getResources().getDrawable(R.drawable.a12303_003));
				
				else 
					expandImage.setImageDrawable(getResources().getDrawable(R.drawable.a12303_003_1));
				adapter.notifyDataSetChanged();
			}
			break;
		// 添加成员
		case R.id.add_member_ll:
			if (sessionInfo.isGroup()) {
				showTipDialog("RTX群不支持添加成员");
			} else {
				// The member picker gets a copy, so the current session's list is never changed
				// here.
				ArrayList<String> memberIds = new ArrayList<String>(sessionInfo.getMember());
				Navigator.gotoMemberManager(context, memberIds);
			}
			break;
		default:
			break;
		}
	}

	@NotificationHandler(name = "ADD_FREQ_SESSION_RESULT")
	private void onAddSessionResult(String sid, boolean success){
		// Shares the failure handling below with the remove result.
		onRemoveSessionResult(sid, success);
	}

	@NotificationHandler(name = "REMOVE_FREQ_SESSION_RESULT")
	private void onRemoveSessionResult(String sid, boolean success){
		// The hint is chosen from the already flipped value, then frequent is reverted. For
		// example, turning the switch on sets frequent true, so a failure reports that adding
		// failed and sets it back to false.
		if(success == false && sessionId.equals(sid)){
			showHint((frequent ? "添加" : "删除") + "常用群组失败，请检查网络", false);
			frequent = !frequent;
			setContactImagebutton();

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the state registration made in bindListview. Then it asks for an avatar check by
		// session id for isSession conversations, or by the other party's gid otherwise, skipping
		// gid 0. isGroup sessions get no check.
		ModelManager.getModelMgr().getStateModel().unsignUserListStateForActivity(getTag());
		if(!sessionInfo.isGroup()) {
			if(sessionInfo.isSession())
				ModelManager.getModelMgr().getAvatarModel().checkHeadAndDownload(sessionId, true);
			else {
				long gid = sessionInfo.getOtherGid();
				if(gid != 0)
					ModelManager.getModelMgr().getAvatarModel().checkHeadAndDownload(gid + "", true);
			}
		}
	}

	@NotificationHandler(name = "ADD_FREQ_USER_RESULT")
	void on_add_freq_users(long gid, boolean success){
		// Redraws rows on successful changes to frequent users, without rebuilding the list.
		if(adapter != null && success)
			adapter.notifyDataSetChanged();
	}

	@NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
	void on_rem_freq_users(long gid, boolean success){
		if(adapter != null && success)
			adapter.notifyDataSetChanged();
	}

	@NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
	private void onNewUserAvatarDownloaded(String userId){
		// Member ids are compared as strings, and one match is enough to redraw the whole list
		// once.
		List<String> memberIds = sessionInfo.getMember();
		for(int i=0; i<memberIds.size(); i++) {
			if (userId.equals(memberIds.get(i) + "")) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;
			}
		}
	}

}
