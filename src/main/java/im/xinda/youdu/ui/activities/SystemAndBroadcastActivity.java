/*
 * Shows the messages of one system or broadcast session, loading them from the message model by
 * windows of message ids and paging older ones on demand. handleIntent fixes the starting window,
 * bindDataAndSetListeners fetches it and builds the adapter, and loadHistory widens the window
 * downward, with canLoadHistory letting only one page fetch run at a time. Notification handlers
 * keep the list in step with new messages, local deletions and a fresh login. Read states are
 * settled per batch in checkState, and ids marked read by hand are collected in readMsgIds and
 * pushed once in onDestroy. Multi-select mode drives the bottom bar and which options menu is
 * shown.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ChatGroupInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.adapter.SystemMessageAdapter;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.service.NotificationService;
import im.xinda.youdu.ui.utils.ViewAnimations;

import java.util.ArrayList;
import java.util.List;

public class SystemAndBroadcastActivity extends BaseActivity{
	/**
	 * What the session holds; SystemMessageAdapter draws the rows of each kind differently.
	 */
	public enum Type {
		System, Broadcast, Sms
	}

	private Context context = SystemAndBroadcastActivity.this;
	private Button setReadButton,deleteButton;
	private Session session;
	private boolean isSystem;
	private Type type;
	private String sessionId;
	private RecyclerView recyclerView;
	private boolean progressViewShowing;
	private LinearLayout moreBar;
	/**
	 * Upper end of the id window fetched so far; advanced after a login brings newer messages.
	 */
	private long loadedEndId;
	/**
	 * Lower end of the id window fetched so far; moved down by loadHistory and never below
	 * minMsgId.
	 */
	private long loadedStartId;
	private List<ChatGroupInfo> messageList;
	private SystemMessageAdapter adapter;
	private View emptyView;
	/**
	 * Gate for paging: false while a fetch is running or after a window came back short, so
	 * onScolledEnd does nothing until it reopens.
	 */
	private boolean canLoadHistory;
	/**
	 * Lowest id paging may reach, fixed in handleIntent.
	 */
	private long minMsgId;
	/**
	 * Ids marked read by hand, waiting to be pushed in onDestroy; created in setPart and set to
	 * null after the push.
	 */
	private List<Long> readMsgIds;
	@Override
	public boolean handleIntent(Intent intent) {
		sessionId = intent.getStringExtra("sessionId");
		session = AppContext.instance.getModelManager().getSessionModel().getSession(sessionId);
		// Without the session there is no window to show.
		if (session == null) return true;
		isSystem = Session.isSystemSession(sessionId);
		type = isSystem ? Type.System : Session.isSmsSession(sessionId) ? Type.Sms : Type.Broadcast;
		// Taking the larger of the locally stored first id and the session's first id keeps paging
		// above both limits.
		minMsgId = Math.max(AppContext.instance.getDataManager().getSessionDao().getNativeFirstMsgId(sessionId), session.getFirstMsgId());
		// Starts just below the last read id or ten below the highest shown id, whichever is
		// lower, clamped to minMsgId; e.g. last read 50, max shown 55, minMsgId 1 gives min(49,
		// 45) = 45, while minMsgId 48 would give 48.
		loadedStartId = Math.max(minMsgId,Math.min(session.getLastReadMsgId() - 1, session.getMaxShowId() - 10));
		loadedEndId = session.getMaxMsgId();
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_systemandboradcast;
	}

	@Override
	public void configureToolbar(ToolbarConfig settings) {
		settings.showToolbar = true;
		settings.title = isSystem?"系统消息":"广播消息";
		settings.navigationIcon = NavigationIcon.BACK;
	}
	@Override
	public void onStart() {
		super.onStart();
		// Clears any pending notification for this session while it is on screen.
		NotificationService.getInstance().cancelSessionNotification(sessionId);
	}
	@NotificationHandler(name = "kSessionSilentModeChange")
	public void onSessionSilentModeChanged(String id, boolean isSilent) {
		if (id.equals(sessionId)) {
			// The title is rebuilt from the session object held here, which onLoginSucc may have
			// replaced.
			getSupportActionBar().setTitle(MessageUtils.getSessionNameById(sessionId));
		}
	};
	@NotificationHandler(name = "RECEIVE_NEW_MSG")
	public void handleNewMessage(final MessageInfo message,Boolean isNotGroup){
		if (message.getSessionId().equals(sessionId)) {
			// The item is converted on the global executor and the list is changed on the main
			// executor. Lists are built by walking fetched arrays from their end and new items are
			// followed by a scroll to position 0, so the top holds the latest entry. The adapter
			// check covers a message that arrives before the first fetch has created it.
			TaskExecutors.global().post(new Task(){
				@Override
				public void run() {
					final ChatGroupInfo item = MessageUtils.buildMessageItem(message);
					TaskExecutors.mainThread().post(new Task() {
						@Override
						public void run() {
							markSessionRead();
							if (adapter != null)
								adapter.addMessage(item);
							recyclerView.scrollToPosition(0);
						}
					});
				}
			});
		}
	};
	
	/**
	 *  收到单条消息已在本机删除的通知
	 */
	@NotificationHandler(name = "DELETE_SINGLE_MESSAGE")
	private void onMessageInfoDeleted(String sessionId,Long msgId){
		if(this.sessionId.equals(sessionId)){
			adapter.removeById(msgId);
			// Shows the empty view once the last row is gone.
			emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
			showHint("该消息记录已经在本机删除", true);
		}
	}
	
	/**
	 * 登录成功后重新拉取会话信息，并补齐缺失的新消息
	 */
	@NotificationHandler(name = "kLoginSuccNotification")
	private void onLoginSucc(Long time){
		// After login the session is pulled again; if the server's max id is above the adapter's,
		// ids from ten below the adapter's max up to the new max are fetched. E.g. adapter max
		// 100, server max 108, minMsgId 1 fetches 90..108, and the overlap is dropped by
		// adapter.contain.
		TaskExecutors.global().post(new Task() {

			@Override
			public void run() {
				Session t = AppContext.instance.getDataManager().getSessionDao().getSessionFromServer(sessionId);
				if(t != null && adapter != null){
					final long maxId = adapter.getFirstItemId();
					if(maxId < t.getMaxMsgId()){
						long start = Math.max(minMsgId,maxId - 10);
						final long end = t.getMaxMsgId();
						AppContext.instance.getModelManager().getChatModel().loadMessagePairs(sessionId, start, end, new im.xinda.youdu.utils.ResultCallback<Pair<Boolean,MessageInfo[]>>() {

							@Override
							public void onResult(Pair<Boolean, MessageInfo[]> t) {
								final Boolean hasNewMsg = t.first;
								final MessageInfo[] msgInfos = t.second;
								// Read states are settled before items are built, so new rows show
								// the right state.
								checkUserAndMessageState(msgInfos);
								final List<ChatGroupInfo> infosList = new ArrayList<>();
								for (int i = msgInfos.length - 1; i >= 0; i--) {
									if(msgInfos[i] != null){
										if(adapter == null || !adapter.containsId(msgInfos[i].getMsgId())){
										if(!msgInfos[i].isDeleted()){
											infosList.add(MessageUtils.buildMessageItem(msgInfos[i]));
										}
									}
								}
							}
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// Items are applied only when the model reports new
										// messages; the window end moves to the server max and
										// paging is enabled again.
										if(hasNewMsg){
											adapter.addMessages(infosList);
											adapter.notifyDataSetChanged();
											loadedEndId = end;
											canLoadHistory = true;
											markSessionRead();
										}
									}
								});
							}
						});
					}
					// The pulled session replaces the held one even when no fetch was needed.
					session = t;
				}
			}
		});
	}

	@Override
	public void initViews() {
		recyclerView = (RecyclerView) findViewById(R.id.system_boradcast_recycleview);
		deleteButton = (Button) findViewById(R.id.system_broadcast_delete_button);
		setReadButton = (Button) findViewById(R.id.system_broadcast_set_read_button);
		emptyView = findViewById(R.id.system_boradcast_empty_view);
		moreBar = (LinearLayout) findViewById(R.id.system_broadcast_more_ll);
		TextView emptyTip = ((TextView)emptyView.findViewById(R.id.listview_empty_tip));
		// isSystem was set in handleIntent, which must run before this.
		emptyTip.setText(isSystem?"暂无系统消息":"暂无广播消息");
	}

	@Override
	public void initData() {
		getSupportActionBar().setTitle(MessageUtils.getSessionNameById(sessionId));
		// Paging stays off until the first window arrives, so a scroll to the end cannot start a
		// second fetch early.
		canLoadHistory = false;
		recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setItemViewCacheSize(20);
		// Near-zero durations make added and changed rows appear at once.
		recyclerView.getItemAnimator().setAddDuration(1);
		recyclerView.getItemAnimator().setChangeDuration(0);
		AppContext.instance.getModelManager().getChatModel().loadMessagePairs(sessionId, loadedStartId, loadedEndId,new im.xinda.youdu.utils.ResultCallback<Pair<Boolean,MessageInfo[]>>() {

			@Override
			public void onResult(Pair<Boolean, MessageInfo[]> t) {
				final Boolean hasNewMessage  = t.first;
				MessageInfo[] msgInfos = t.second;
				final Pair<Integer,List<ChatGroupInfo>> pair = buildUiMessages(msgInfos);
				final int fetchedCount = pair.first;
				final List<ChatGroupInfo> itemList = pair.second;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Without new messages the adapter is created from this batch; otherwise
						// the batch is merged into the adapter already bound.
						if (!hasNewMessage) {
							messageList = itemList;
							bindListView();
						} else {
							updateSystemAndBroadcastInfo(itemList);
						}
						// fetchedCount counts every non-null entry, including deleted and duplicate
						// ones, so a full window enables paging; e.g. window 45..55 with 10
						// entries back qualifies.
						if (hasNewMessage || fetchedCount >= loadedEndId - loadedStartId) {
							canLoadHistory = true;
							// If filtering left fewer than 20 rows, older messages are loaded at
							// once; otherwise 20 ids on each side of the window are prefetched.
							if (itemList.size() < 20) {
								// 过滤掉无效消息后不足20条，继续向上加载
								loadHistory();
							} else {
								prefetchMessages(sessionId, loadedStartId - 20,loadedStartId);
								prefetchMessages(sessionId, loadedEndId, loadedEndId + 20);
							}
						}
					}
				});
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no unread message selected a plain choice list is shown; otherwise a
				// confirm dialog warns that unread messages would be deleted.
				if(adapter.getSelectedUnreadIds().size() == 0){
					final List<String> items = new ArrayList<String>();
					items.add("删除本机消息");
					final ListDialog dialog = new ListDialog(context ,items);
					dialog.setItemClickListener(new ListDialog.ItemClickListener() {
						
						public void onItemClick(String item) {
							// The value "/out_side" is skipped, so only a real item choice acts.
							if (!item.equals("/out_side")) {
								dialog.dismiss();
								if(items.get(0).equals(item)){
									ArrayList<Long> msgIds = adapter.getSelectedIdList();
									// The adapter is not touched here; rows leave the list in
									// onMessageInfosDeleted, the handler for the deletion
									// notification (the chat model's delete of several messages).
									AppContext.instance.getModelManager().getChatModel().deleteMessages(sessionId, msgIds);
									setEditMode(false);
								}
							}
						}
					});
					dialog.show();
				}else{
					new TextDialog(context).setText("选中的消息中有未读消息，确定要从本机删除吗？").setHeading("提示")
					.setPositiveText("确定")
					.setNegativeText("取消")
					.setHighlightPositive(true)
					.setListener(choice -> {
									// Only the "确定" button deletes; any other button just closes
									// the dialog.
									if("确定".equals(choice)){
										ArrayList<Long> msgIds = adapter.getSelectedIdList();
										AppContext.instance.getModelManager().getChatModel().deleteMessages(sessionId, msgIds);
										setEditMode(false);
									}
							}).show();
				}
			}
			
		});
		setReadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Selected ids are buffered for the push in onDestroy, and the adapter marks them
				// read at once so the rows change without waiting.
				ArrayList<Long> msgIds = adapter.getSelectedIdList();
				for (Long item : msgIds) {
					addReadMsg(item);
				}
				setEditMode(false);
				adapter.markIdsAsRead(msgIds);
			}
		});
	}
	private void prefetchMessages(String sessionId, long startId, long endId) {
		// The range is asked of the chat model ahead of the scroll; it stores what the server sends.
		AppContext.instance.getModelManager().getChatModel().loadMessagePairs(sessionId, Math.max(minMsgId, startId), endId, null);
	}
	/**
	 * Returns the count of non-null entries and the rows to add; a null array gives (0, empty
	 * list). The count includes entries later filtered out, letting callers judge whether the
	 * window came back complete.
	 */
	private Pair<Integer, List<ChatGroupInfo>> buildUiMessages(
			MessageInfo[] msgInfos) {
		List<ChatGroupInfo> list = new ArrayList<>();
		if(msgInfos == null){
			return new Pair<>(0,list);
		}
		// Message states in the array are changed in place here, before rows are built from them.
		checkUserAndMessageState(msgInfos);
		final List<ChatGroupInfo> infosList = new ArrayList<>();
		int nonNullCount = 0;
		for (int i = msgInfos.length - 1; i >= 0; i--) {
			if(msgInfos[i] != null){
				nonNullCount ++;
			}
			if(msgInfos[i] != null){
				// Entries already in the adapter and deleted ones are dropped; the array is walked
				// from its end.
				if(adapter == null || !adapter.containsId(msgInfos[i].getMsgId())){
					if(!msgInfos[i].isDeleted()){
						infosList.add(MessageUtils.buildMessageItem(msgInfos[i]));
					}
				}
			}
		}
		return new Pair<>(nonNullCount, infosList);
	}
	/**
	 * 收到多条消息已在本机删除的通知
	 */
	@NotificationHandler(name = "DELETE_MULTI_MESSAGE")
	private void onMessageInfosDeleted(String sessionId,ArrayList<Long> msgIds){
		if(this.sessionId.equals(sessionId)){
			for (int i = 0;i<msgIds.size();i++) {
				adapter.removeById(msgIds.get(i).longValue());
			}
			// With fewer than three rows left, the progress view is shown, which after two seconds
			// calls onScolledEnd to fetch older messages.
			if(adapter.getItemCount() < 3){
				showProgessView(true);
			}
			showHint("消息记录已经在本机删除", true);
		}
	}
	
	/**
	 * 滚动显示的进度条
	 * @param visible
	 */
	public void showProgessView(boolean visible){
		// While progressViewShowing is true, onScolledEnd does nothing; after two seconds the flag
		// clears and a history load is tried. Hiding neither clears the flag nor cancels the
		// posted task.
		if(visible){
			adapter.setProgressShown(true);
			progressViewShowing = true;
			TaskExecutors.mainThread().postDelayed(new Task() {
				
				@Override
				public void run() {
					progressViewShowing = false;
					refreshIfIdle();
				}
			}, 2 * 1000);
		} else {
			adapter.setProgressShown(false);
		}
	}
	
	/**
	 * 更新展示的信息
	 * @param itemList
	 */
	public void updateSystemAndBroadcastInfo(List<ChatGroupInfo> itemList){
		adapter.addMessages(itemList);
		// messageList is pointed at the adapter's own list so select-all walks the same rows; the
		// menu is rebuilt because its select-all title depends on the selection.
		messageList = adapter.getMessages();
		invalidateOptionsMenu();
	}
	
	/**
	 * 进入或者退出多选模式
	 * @param enable
	 * @param msgInfos
	 */
	public void setEditMode(boolean enable,ChatGroupInfo ...msgInfos){
		showMoreBar(enable);
		adapter.setEditMode(enable);
		// The first vararg item, if any, starts out selected when the mode is entered.
		if(enable && msgInfos.length > 0){
			adapter.selectMessage(msgInfos[0].getCreateTime());
		}
		adapter.notifyDataSetChanged();
		// Delete and mark-read stay disabled until something is selected.
		updateButtonsEnabled(adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0);
		invalidateOptionsMenu();
	}
	public void showMoreBar(boolean visible){
		if(visible){
			moreBar.setVisibility(View.VISIBLE);
			ViewAnimations.slideInFromBottom(moreBar, 250);
		} else {
			moreBar.setVisibility(View.GONE);
			ViewAnimations.slideOutToBottom(moreBar, 250);
		}
	}
	
	/**
	 * 滚到最底部
	 */
	public void refreshIfIdle(){
		if(!progressViewShowing){
			loadHistory();
		}
	}
	@Override
	public void loadData() {
		// readMsgIds is created here; addReadMsg and onDestroy rely on it existing.
		markSessionRead();
		readMsgIds = new ArrayList<>();
	}
	public void bindListView() {
		adapter = new SystemMessageAdapter(this,type,messageList);
		recyclerView.setAdapter(adapter);
		// The empty view shows only when the first window produced no rows.
		emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}
	public void updateButtonsEnabled(boolean enable){
		// One color and enabled state are applied to both bar buttons together.
		int colorId = enable?R.color.logo_blue:R.color.disable_gray;
		int color = this.getResources().getColor(colorId);
		deleteButton.setTextColor(color);
		deleteButton.setEnabled(enable);
		setReadButton.setTextColor(color);
		setReadButton.setEnabled(enable);
	}
	/**
	 * 向上扩展，展示10条
	 */
	public void loadHistory(){
		// At the lower limit or with the gate closed, the progress view is hidden and the empty
		// view refreshed instead of fetching.
		if(loadedStartId == minMsgId || !canLoadHistory){
			showProgessView(false);
			emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
			return;
		}
		// The gate closes before the fetch and loadedStartId moves at once, so a repeated scroll
		// cannot ask for the same range twice. E.g. start 45, minMsgId 40: newStart is 40 and ids
		// 40..45 are fetched.
		canLoadHistory = false;
		final long oldStart = loadedStartId;
		final long newStart = Math.max(minMsgId,oldStart - 10);
		loadedStartId = newStart;
		AppContext.instance.getModelManager().getChatModel().loadMessagePairs(sessionId,newStart,oldStart , new im.xinda.youdu.utils.ResultCallback<Pair<Boolean,MessageInfo[]>>() {
			@Override
			public void onResult(Pair<Boolean, MessageInfo[]> t) {
				final Boolean hasNewMessage  = t.first;
				final MessageInfo[] msgInfos = t.second;
				final Pair<Integer, List<ChatGroupInfo>> pair = buildUiMessages(msgInfos);
				final int fetchedCount = pair.first;
				final List<ChatGroupInfo> itemList = pair.second;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The gate reopens only when the window came back complete, e.g. at least
						// 5 entries for 40..45; a short window leaves paging off.
						if(hasNewMessage || fetchedCount >= oldStart - newStart){
							canLoadHistory = true;
							prefetchMessages(sessionId, loadedStartId - 10, loadedStartId);
							showProgessView(false);
						}
						// The rows are merged even when the window came back short.
						updateSystemAndBroadcastInfo(itemList);
						emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
					}
				});
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		switch (requestCode) {
		case 1:
			// Request code 1 with RESULT_OK closes this screen too, with window animations turned
			// off.
			if (resultCode == RESULT_OK) {
				getWindow().setWindowAnimations(R.anim.none);
				finish();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void checkUserAndMessageState(MessageInfo[] msgInfos) {
		checkState(msgInfos);
	}
	/**
	 * States below 4 are pulled from the server; MSG_ISREAD_NOT_SERVER ids are pushed as read. The
	 * pull returns a list matched to readyToPullIds by index, and each matching entry is set to
	 * read or unread.
	 */
	public void checkState(MessageInfo[] msgInfos){
		List<Long> readyToPushIds = new ArrayList<>();
		List<Long> readyToPullIds = new ArrayList<>();
		for (int i = 0; i < msgInfos.length; i++) {
			if(msgInfos[i] != null){
				long msgId = msgInfos[i].getMsgId();
				if(msgInfos[i].getMsgState() < 4){
					readyToPullIds.add(msgId);
				} else if (msgInfos[i].getMsgState() == MessageInfo.MsgState.MSG_ISREAD_NOT_SERVER.getValue()) {
					readyToPushIds.add(msgId);
				}
			}
		}
		if(readyToPullIds.size() != 0){
			List<Boolean> isReads = AppContext.instance.getModelManager().getChatModel().checkMessagesRead(sessionId, readyToPullIds);
			for (int i = 0; i < isReads.size(); i++) {
				long msgId = readyToPullIds.get(i);
				for (int j = 0; j < msgInfos.length; j++) {
					MessageInfo m = msgInfos[j];
					if(m!=null && m.getMsgId() == msgId){
						m.setMsgState(isReads.get(i) ? MessageInfo.MsgState.MSG_ISREAD.getValue() : MessageInfo.MsgState.MSG_UNREAD.getValue());
					}
				}
			}
		}
		if(readyToPushIds.size() != 0){
		AppContext.instance.getModelManager().getChatModel().markMessagesRead(sessionId, readyToPushIds);
		}
		}
	private void markSessionRead(){
		// Reports the session as read; called on open, on each new message shown and on stop.
		AppContext.instance.getModelManager().getSessionModel().markSessionRead(sessionId);
	}
	@Override
	public void onStop(){
		super.onStop();
			// Marks the session read again when the screen leaves view, covering messages that
			// arrived meanwhile.
			markSessionRead();
		}
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Buffered ids are pushed once here; afterwards readMsgIds is null.
		if(readMsgIds != null && readMsgIds.size() != 0){
			AppContext.instance.getModelManager().getChatModel().markMessagesRead(sessionId, readMsgIds);
		}
		readMsgIds = null;
	}
	public void addPendingDeleteId(long msgId) {
		addReadMsg(msgId);
	}

	public void addReadMsg(long msgId) {
		for (int i = 0; i < readMsgIds.size(); i++) {
			// The Long unboxes, so ids are compared by value and duplicates are skipped.
			if (readMsgIds.get(i) == msgId) {
				return;
			}
		}
		readMsgIds.add(msgId);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Back while in multi-select leaves the mode instead of closing the screen.
			if (adapter != null && adapter.isEditMode()) {
				setEditMode(false);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menuSelectAll:
			// Toggles between selecting every row and clearing every row, then refreshes the menu
			// title and button state.
			if (adapter.isAllSelected()) {
				for (int i = 0; i < messageList.size(); i++) {
					adapter.removeFromSelection(messageList.get(i).getCreateTime());
				}
			} else {
				for (int i = 0; i < messageList.size(); i++) {
					adapter.selectItem(messageList.get(i).getCreateTime(), i);
				}
			}
			adapter.notifyItemRangeChanged(0, messageList.size());
			invalidateOptionsMenu();
			updateButtonsEnabled(adapter.getSelectedIds().size() > 0);
			break;
		case R.id.menuCancel:

			setEditMode(false);

			break;
		case R.id.system_more:
			List<String> items = new ArrayList<String>();
			// "消息管理" is offered only when there are rows to manage.
			if(adapter!=null&&adapter.getItemCount()>0)
			{
				items.add("消息管理");
			}
			items.add("设置");
			final ListDialog dialog = new ListDialog(context , items);
			dialog.setItemClickListener(new ListDialog.ItemClickListener() {

				@Override
				public void onItemClick(String item) {
					if (!item.equals("/out_side")) {
						dialog.dismiss();
						
						if ("消息管理".equals(item)) {
							setEditMode(true);
						} else if ("设置".equals(item)) {
							ActivityLauncher.openSilent(context,sessionId);
						}

					}
				}
			});
			dialog.show();
			break;
		default:break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu depends on the mode; invalidateOptionsMenu calls elsewhere rebuild it through
		// this method.
		if (adapter != null && adapter.isEditMode()) {
			getMenuInflater().inflate(R.menu.menu_cancel, menu);
			MenuItem selectAll = menu.findItem(R.id.menuSelectAll);
			selectAll.setTitle(adapter.isAllSelected() ? "取消全选" : "全选");
		} else {
			getMenuInflater().inflate(R.menu.menu_more, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
}
