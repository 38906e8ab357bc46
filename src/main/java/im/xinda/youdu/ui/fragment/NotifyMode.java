/*
 * Shows the user's conversations as a pull-to-refresh list and keeps it current as app events
 * arrive. loadSessions asks the session model for a MessageBatch, and applyBatch turns it into
 * SessionListItems, adding read marks and drafts. It then posts the new list to the main thread,
 * where it is sorted and handed to SessionListAdapter through updateEmptyState. Handlers
 * registered with NotificationCenter for the lifetime of the view then patch, add or remove single
 * items in sessionItems and call notifyDataSetChanged. The options menu, long-press dialog and
 * swipe menu drive mute, sticky, removal and a multi-select edit mode. A header row shows other
 * logged-in clients.
 */
package im.xinda.youdu.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.SessionPrefs;
import im.xinda.youdu.item.ClientItem;
import im.xinda.youdu.item.IndexedText;
import im.xinda.youdu.item.MessageBatch;
import im.xinda.youdu.item.SessionListItem;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.adapter.SessionListAdapter;
import im.xinda.youdu.ui.dialog.CountdownDialog;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.widget.ActionPopupMenu;
import im.xinda.youdu.ui.widget.LoadingDialog;
import im.xinda.youdu.ui.widget.RefreshCallback;
import im.xinda.youdu.ui.widget.YDRefreshLayout;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 展示所有会话及消息内容的视图
 */

public class NotifyMode extends Fragment {

    public static int selectedIndex = -1;

    /**
     * Hosts listView as its content view; its pull gesture starts a forced session fetch whose
     * result comes back through onSessionListEnd.
     */
    private YDRefreshLayout refreshLayout;
    /**
     * Built in onCreateView and null before then, which is why setEditMode and refreshList check
     * it first.
     */
    private SwipeMenuListView listView;
    /**
     * 需要在主线程访问.
     */
    private List<SessionListItem> sessionItems;
    /**
     * 会话列表
     */
    private SessionListAdapter adapter;

    /**
     * Inflated without a parent; updateEmptyState attaches it to the list's parent only the first
     * time the list is found empty after loading.
     */
    private LinearLayout emptyView;
    /**
     * Created lazily by onFetchClientList; its tags hold the client count and the first client's
     * type for updateClientHeader.
     */
    private View headerView;
    /**
     * True while headerView is in the list, so click listeners subtract one from adapter positions
     * and locationUnread adds one when scrolling.
     */
    private boolean hasHeader;
    /**
     * Visible until sessions arrive or the empty view is shown; pull-down is refused while it is
     * not GONE.
     */
    private RelativeLayout loadingView;

    /**
     * Session last scrolled to by locationUnread, so the next call resumes searching after it.
     */
    private String unreadLocationId;

    /**
     * Rebuilt each time the "more" action is chosen; its item listener dismisses it before acting.
     */
    private ActionPopupMenu actionMenu;
    /**
     * Captured when a pull starts and told the outcome in onSessionListEnd; it is not cleared
     * afterwards, so later session-list results are reported to it too.
     */
    private RefreshCallback refreshCallback;

    /**
     * True between onCreateView and onDestroyView; results posted from background loads check it
     * before touching the empty state or adapter.
     */
    private boolean viewCreated = false;
    /**
     * Guards loadSessions so only one local load runs at a time; cleared when the load callback
     * returns or when a server fetch finishes.
     */
    private boolean loadingSessions = false;
    private boolean hasPendingRefresh = false;
    /**
     * Set when a pull starts a forced fetch so that further pulls do not start another one until
     * onSessionListEnd clears it.
     */
    private boolean refreshingFromPull = false;

    /**
     * True until the first kSessionInfoList result: a failed fetch is then retried once, and
     * updateEmptyState keeps the loading view instead of showing the empty view.
     */
    private boolean firstLoad = true;

    /**
     * Bound to the looper of the thread that constructs the fragment; used for the delayed fetch
     * retry and the delayed dialog dismissal.
     */
    private Handler handler = new Handler();

    /**
     * Created on first use by showLoading and reused for later removals.
     */
    LoadingDialog loadingDialog;

    /**
     * Time in milliseconds when the loading dialog was last shown; dismissLoadingDelayed measures
     * how long it has been up from this.
     */
    private long lastShowTime;

    private static int pageSize = 100;

    /**
     * Static, so it holds the largest item update time seen by any instance; it only grows and is
     * passed to setSticky from the long-press menu.
     */
    public static long maxUpdateTime = 0;

    List<String> menuLabels = new ArrayList<String>();

    private boolean clientListFetching = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // sessionItems is created here, once per fragment instance, so a recreated view finds the
        // items already loaded.
        super.onCreate(savedInstanceState);
        sessionItems = new ArrayList<>();
        menuLabels.add(ResourceUtils.getString(R.string.delete_conversation));
    }

    /**
     * 创建会话列表视图
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Handlers below receive events only after this call and stop after unregister in
        // onDestroyView.
        NotificationCenter.register(this);
        // onCreateOptionsMenu picks the menu resource from the current edit mode.
        setHasOptionsMenu(true);

        if (LogUtils.debugEnabled) {
            LogUtils.debug("session fragment is created");
        }

        // A view recreated for the same instance reuses the items kept since onCreate instead of
        // loading again.
        if (sessionItems.size() == 0) {
            loadSessions();
        }

        View view = inflater.inflate(R.layout.fragment_session_layout, null);
        // Not attached here; updateEmptyState adds it to the list's parent once loading shows
        // there are no sessions.
        emptyView = (LinearLayout) inflater.inflate(R.layout.emptyview_no_session, null);
        loadingView = (RelativeLayout) view.findViewById(R.id.loading_rl);
        ImageView startSession = (ImageView) emptyView.findViewById(R.id.session_empty_imageview);
        // Tapping the empty-state image opens the session creator, the same action as the popup
        // menu's start-conversation entry.
        startSession.setOnClickListener(v -> ActivityLauncher.openSessionCreator(getActivity(), 5));

        refreshLayout = (YDRefreshLayout) view.findViewById(R.id.fragment_session_refresh);

        // Created in code rather than taken from the layout, then given to refreshLayout as its
        // content.
        listView = new SwipeMenuListView(getActivity());
        hasHeader = false;
        headerView = null;
        // 设置分割线使用颜色资源，资源在color文件夹下
        listView.setDivider(getResources().getDrawable(R.color.spilt_line));
        listView.setDividerHeight(1);

        refreshLayout.setContentView(listView);
        // A pull stores the callback and, unless a pull-triggered fetch is pending, forces a
        // server session fetch; its completion arrives as kSessionInfoList. The client list is
        // refetched on every pull regardless.
        refreshLayout.setOnRefreshBeginListener(callback -> {
            refreshCallback = callback;
            if (!refreshingFromPull) {
                refreshingFromPull = true;
                SessionPrefs.setSessionFlag(false);
                AppContext.instance.getModelManager().getSessionModel().fetchSessions(true);
            }
            // Forced client fetch; the result is handled like the FETCHACTIVECLIENTS notification.
            AppContext.instance.getModelManager().getClientModel().loadClients(true, list -> onFetchClientList(list));

        });

        refreshLayout.setCheckCanPullDownListener(() -> {
            // Pull is allowed only when loading has finished, the adapter exists, edit mode is off
            // and PtrDefaultHandler reports the list scrolled to the top.
            boolean isCanPullDown = loadingView != null
                    && loadingView.getVisibility() == View.GONE
                    && adapter != null && !adapter.isEditMode()
                    && PtrDefaultHandler.checkContentCanBePulledDown(null, listView, null);
            return isCanPullDown;
        });
        // 设置swipe menu 的创建tool，创建每一项时调用
        SwipeMenuCreator creator = menu -> {
            // Each swipe menu gets up to two entries. When menu.getViewType() is 0 the first entry is a
            // 100dp mute entry; for any other value it is a 120dp unmute entry.
            SwipeMenuItem item = new SwipeMenuItem(
                    getContext());
            item.setBackground(new ColorDrawable(Color.rgb(200, 199, 205)));
            item.setTitleColor(R.color.ivory);
            item.setTitleSize(16);
            if (menu.getViewType() == 0) {
                item.setWidth(AppCommonUtils.dpToPx(getContext(),
                        100.0f));
                item.setTitle(ResourceUtils.getString(R.string.msg_mute));
            } else {
                item.setWidth(AppCommonUtils.dpToPx(getContext(),
                        120.0f));
                item.setTitle(ResourceUtils.getString(R.string.turn_off_msg_mute));
            }
            // When menu.getViewType() is 2 the first entry is built but never added, so the menu holds only
            // the removal entry.
            if (menu.getViewType() != 2) {
                menu.addMenuItem(item);
            }

            // The removal entry is always added last with a red background and 75dp width.
            item = new SwipeMenuItem(
                    getContext());
            item.setBackground(new ColorDrawable(Color.rgb(0xFF,
                    0, 0)));
            item.setWidth(AppCommonUtils.dpToPx(getContext(),
                    75.0f));
            item.setTitle(ResourceUtils.getString(R.string.remove));
            item.setTitleColor(R.color.ivory);
            item.setTitleSize(16);

            menu.addMenuItem(item);
        };
        // The creator runs for each row's swipe menu, so the mute label follows that row's
        // menu.getViewType() value.
        listView.setMenuCreator(creator);

        // swipe menu点击事件
        listView.setOnMenuItemClickListener((position, menu, index) -> {
            // When menu.getViewType() is 2 only the removal entry exists, so index 0 is mapped to command 1;
            // otherwise index 0 toggles mute and index 1 removes.
            int cmd = menu.getViewType() == 2 ? 1 : index;
            switch (cmd) {
                case 0:
                    toggleMute(position);
                    break;
                case 1:
                    removeSessionAt(position);
                default:
                    break;
            }
            return false;
        });

        // 设置会话列表项点击事件
        listView.setOnItemClickListener(itemClickListener);

        // Both listeners are fields defined at the end of the class; each subtracts the header row
        // before indexing the adapter.
        listView.setOnItemLongClickListener(itemLongClickListener);

        // Set before updateEmptyState so that later posted load results know the list and adapter
        // can be updated.
        viewCreated = true;
        // Passing false means no fresh data yet: on the first load an empty list keeps the loading
        // view, but the adapter is still created here.
        updateEmptyState(false);

        // Requests the client list without forcing, so the header can appear before any pull.
        fetchClientList();
        return view;
    }

    /**
     * Unforced request for active clients; the result goes to onFetchClientList, which builds or
     * removes the header row.
     */
    private void fetchClientList() {
        if (!clientListFetching) {
            AppContext.instance.getModelManager().getClientModel().loadClients(false, list -> onFetchClientList(list));
        }
    }

    /**
     * If the first fetch fails while the network is up, fetchSessions(false) is retried after 5000
     * ms and the load guard is left untouched. Otherwise the guard is cleared and the list reloads
     * from local data. firstLoad is cleared after any result, so the retry's own failure falls
     * into the reload branch: at most one retry happens.
     */
    @NotificationHandler(name = "kSessionInfoList")
    private void onSessionListEnd(boolean result) {
        if (!result && AppCommonUtils.isNetworkConnected() && firstLoad) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppContext.instance.getModelManager().getSessionModel().fetchSessions(false);
                }
            }, 5000);
        } else {
            // The guard is cleared first so the reload runs even if an earlier local load is still
            // in flight, picking up what the fetch just stored.
            loadingSessions = false;
            loadSessions();
        }
        firstLoad = false;
        if (refreshCallback != null) {
            refreshCallback.onRefreshDone(result);
        }
        // Lets the next pull start a new forced fetch.
        if (refreshingFromPull) {
            refreshingFromPull = false;
        }
    }

    /**
     * The session model delivers the whole list as one MessageBatch; applyBatch does the item
     * building and posts UI changes, and the guard is cleared only after applyBatch has returned.
     */
    private void loadSessions() {
        if (loadingSessions) {
            return;
        }
        loadingSessions = true;
        if (LogUtils.debugEnabled) {
            LogUtils.debug("native find session fragment loadData");
        }
        // 加载完全部消息后再修改UI
        AppContext
                .instance.getModelManager()
                .getSessionModel()
                .loadSessions(
                        sessionInfos -> {
                            // Runs on whatever thread the session model calls back on; applyBatch
                            // itself moves list and adapter changes to the main thread.
                            applyBatch(sessionInfos);
                            loadingSessions = false;
                            if (LogUtils.debugEnabled) {
                                LogUtils.debug("native find session list onFinished");
                            }
                        });
    }

    /**
     * Read-state data maps a session id to a pair: first holds removed sequence numbers and second
     * holds manually-read ids. Entries at or below the session's readMsgId are removed from both
     * lists returned by the model. Any remaining manual id sets manualRead, and any remaining
     * removed number missing from the manual list sets the unread mark. Example: readMsgId 10,
     * manual [8,12], removed [9,12,15] leaves manual [12] (manualRead) and removed [12,15]; 15 is
     * unmatched, so the unread mark is set.
     */
    private void applyReadState(SessionListItem item, Session info) {
        HashMap<String, Pair<List<Long>, List<Long>>> readStates = AppContext.instance.getModelManager().getMessageModel().getUnreadIndex();
        if (readStates.get(item.getSessionId()) != null) {
            List<Long> manuReadList = readStates.get(item.getSessionId()).second;
            if (manuReadList != null) {
                for (int i = 0; i < manuReadList.size(); i++) {
                    if (manuReadList.get(i) <= info.getLastReadMsgId()) {
                        // Decrementing i after a removal keeps the element that shifted into slot
                        // i from being skipped.
                        manuReadList.remove(i);
                        i--;
                    }
                }
                if (manuReadList.size() > 0) {
                    item.setManualRead(true);
                }
            }

            List<Long> removedSeqNos = readStates.get(item.getSessionId()).first;
            if (removedSeqNos != null) {
                for (int i = 0; i < removedSeqNos.size(); i++) {
                    if (removedSeqNos.get(i) <= info.getLastReadMsgId()) {
                        removedSeqNos.remove(i);
                        i--;
                    }
                }
                // The first unmatched number is enough to set the mark, so the loop breaks there.
                for (long seqNo : removedSeqNos) {
                    boolean found = false;
                    if (manuReadList != null) {
                        for (long manuSeqNo : manuReadList) {
                            if (seqNo == manuSeqNo) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        item.setUnreadMark(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A type-4 batch carries only a patch applied to the adapter on the main thread. Any other
     * type carries parallel session and message lists that are rebuilt into a fresh item list, so
     * mismatched lengths drop the whole batch.
     */
    private void applyBatch(final MessageBatch batch) {
        if (batch.getTotal() == 4) {
            TaskExecutors.mainThread().post(new Task() {
                @Override
                public void run() {
                    adapter.setPlaceholderCount(batch.getCount());
                    adapter.notifyDataSetChanged();
                }
            });
            return;
        }
        List<Session> sessions = batch.getItems();
        List<MessageInfo> messages = batch.getMessages();
        if (sessions.size() != messages.size()) {
            return;
        }
        final List<SessionListItem> sessionList = new ArrayList<>();
        for (int i = 0; i < sessions.size(); ++i) {
            // Pairs with a missing session or message are skipped, so the new list can be shorter
            // than the batch.
            if (sessions.get(i) == null || messages.get(i) == null) continue;
            SessionListItem item = MessageUtils.buildSessionItem(sessions.get(i), messages.get(i));
            applyReadState(item, sessions.get(i));
            // A last message in the failed state marks the row as send-failed.
            if (messages.get(i).getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue()) {
                item.markSendFailed();
            }
            sessionList.add(item);
        }

        // Each draft is a JSON object with sessionId and content; it is attached to the first item
        // whose session id matches, and drafts for absent sessions are ignored.
        List<JSONObject> drafts = AppContext.instance.getModelManager().getAppModel().getDrafts();

        for (int i = 0; i < drafts.size(); i++) {
            String sid = drafts.get(i).getString("sessionId");
            for (int j = 0; j < sessionList.size(); j++) {
                if (sessionList.get(j).getSessionId().equals(sid)) {
                    String content = drafts.get(i).getString("content");
                    sessionList.get(j).setDraft(content);
                    break;
                }
            }
        }
        LogUtils.info("native ses ui size:" + sessionList.size());
        TaskExecutors.mainThread().post(new Task() {
            @Override
            public void run() {
                // A new list object replaces the old one instead of being cleared, so the adapter
                // only sees it once updateEmptyState passes it through setData.
                sessionItems = new ArrayList<>();
                for (int i = 0; i < sessionList.size(); i++) {
                    sessionItems.add(sessionList.get(i));
                }
                sortAndComputeLatest();
                // When no view exists the items are kept and the next onCreateView builds the
                // adapter from them.
                if (viewCreated) {
                    updateEmptyState(true);
                }
            }
        });
        // Each message may mark its row unread; those updates are posted after the list
        // replacement above.
        for (MessageInfo message : messages) {
            refreshSessionFor(message);
        }
    }

    /**
     * Ignores missing, deleted and non-countable messages and messages the user sent. State 4
     * always refreshes, states below 4 refresh only when the read-state model says the message is
     * unread, and higher states never do. The posted refresh affects a row only if the message is
     * still its last one.
     */
    private void refreshSessionFor(final MessageInfo message) {
        if (message == null || message.isDeleted() || !MessageUtils.isUnreadCountable(message)) return;
        if (message.getSender() == AppContext.instance.getModelManager().getAccountInfo().getGid()) return;
        boolean refresh  = false;
        if (message.getMsgState() == 4) {
            refresh = true;
        } else if (message.getMsgState() < 4 && !AppContext.instance.getModelManager().getMessageModel().isMessageRead(message.getSessionId(), message.getMsgId())){
            refresh = true;
        }
        if (refresh) {
            TaskExecutors.mainThread().post(new Task() {
                @Override
                public void run() {
                    refreshUnreadMessage(message.getSessionId(), message.getMsgId());
                }
            });
        }
    }

    /**
     * 更新创建会话文字提示，控制显示顺序
     *
     * @param success true,有会话进行更新列表
     */
    private void updateEmptyState(boolean success) {
        // With no items, the first unsuccessful load keeps the loading view. Otherwise the empty
        // view is added to the list's parent once; after that getEmptyView is non-null, so it is
        // never added twice.
        if (sessionItems.size() == 0) {
            if (firstLoad && (!success)) {
                // ignore,waiting for fetching sessions after getting sync data from server.
            } else if (listView.getEmptyView() == null) {
                loadingView.setVisibility(View.GONE);
                ((ViewGroup) listView.getParent()).addView(emptyView);
                listView.setEmptyView(emptyView);
            }
        } else {
            // Any item at all hides the loading view.
            loadingView.setVisibility(View.GONE);
        }
        // The adapter is made on the first call and later gets the current list through setData,
        // because applyBatch replaces the sessionItems object.
        if (adapter == null) {
            adapter = new SessionListAdapter(getActivity(), sessionItems);
            listView.setAdapter(adapter);
        } else {
            if (listView.getAdapter() == null) {
                listView.setAdapter(adapter);
            }
            adapter.setSessions(sessionItems);
            adapter.notifyDataSetChanged();
        }
        ((MainActivity) getActivity()).selectTabAndRefresh(totalUnread());
    }

    /***
     * 删除对应索引的会话
     */
    private void removeSessionAt(int position) {
        // position indexes sessionItems directly. The loading dialog stays up until
        // DELETE_SESSION_RESULT reaches onDeleteSession, which removes the row.
        showLoading(ResourceUtils.getString(R.string.removing));
        AppContext.instance.getModelManager().getSessionModel().removeRemoteSession(sessionItems.get(position).getSessionId());
    }

    /**
     * 设置对应索引会话的 免打扰选项
     */
    private void toggleMute(int position) {
        // Requests the opposite of the stored mute value. The callback pair holds success in first
        // and the requested value in second. On success the row refreshes and, unless disabled, a
        // tip dialog appears whose never-remind button turns the tip off. On failure a toast
        // combines the network hint with the on or off failure text.
        SessionListItem item = (SessionListItem) adapter.getItem(position);
        boolean oldMuteValue = AppContext.instance.getModelManager().getSettingModel().isSessionSilent(item.getSessionId());
        AppContext.instance.getModelManager().getSettingModel().setSessionSilent(item.getSessionId(), !oldMuteValue, result -> {
            if (result.first) {
                adapter.notifyDataSetChanged();
                // Show dialog
                boolean newMuteValue = result.second;
                if (!AppContext.instance.getModelManager().getSettingModel().isSessionSilentNotTip()) {
                    CountdownDialog dialog = new CountdownDialog(getActivity());
                    dialog.setMessage(newMuteValue ? ResourceUtils
                            .getString(R.string.msg_mute_on) : ResourceUtils
                            .getString(R.string.msg_mute_off));
                    dialog.setCancelText(ResourceUtils
                            .getString(R.string.never_remind))
                            .setConfirmText(ResourceUtils
                                    .getString(R.string.determine));
                    dialog.setOnButtonClickListener(s -> {
                        // The button is identified by comparing its label with the never-remind
                        // string.
                        if (s.equals(ResourceUtils
                                .getString(R.string.never_remind))) {
                            AppContext
                                    .instance.getModelManager().getSettingModel()
                                    .setSessionSilentNotTip();
                        }
                    });
                    dialog.show();
                }
            } else {
                boolean newMuteValue = result.second;
                String errorMsg = ResourceUtils.getString(R.string.fs_please_check_network,
                        newMuteValue ? ResourceUtils.getString(R.string.fail_to_turn_on_mute_notificaiton)
                                : ResourceUtils.getString(R.string.fail_to_turn_off_mute_notification));
                ((BaseActivity) getActivity()).showToast(errorMsg, false);
            }
        });
    }

    private void showLoading(String msg) {
        // Recorded each time so dismissLoadingDelayed can tell how long the dialog has been
        // showing.
        lastShowTime = System.currentTimeMillis();
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.disableCancel();
        }
        loadingDialog.show(msg);
    }

    /**
     * 删除多个会话
     */
    private void removeSessions(HashSet<String> sessions) {

        // Each selected id still present in the list is sent with its last message id; ids not in
        // sessionItems are left out. The result comes back as DELETE_MULTI_SESSION_RESULT.
        showLoading(ResourceUtils.getString(R.string.removing));
        List<Pair<String, Long>> list = new ArrayList<>();
        for (String sessionID : sessions) {
            int index = indexOfSession(sessionID);
            if (index != -1) {
                SessionListItem item = sessionItems.get(index);
                list.add(new Pair<>(item.getSessionId(), item.getLastMsgId()));
            }
        }
        AppContext.instance.getModelManager().getSessionModel().deleteSessions(list);
    }

    @NotificationHandler(name = "kLoadSessionEnd")
    private void onLoadEnd() {

    }

    // 会话排序
    private void sortAndComputeLatest() {
        // Order comes from SessionListItem's own comparison; the loop then raises maxUpdateTime,
        // which never decreases. Example: item times 5, 9, 7 with maxUpdateTime 8 give 9.
        if (sessionItems != null) {
            Collections.sort(sessionItems);
            for (SessionListItem sessionListItem : sessionItems) {
                maxUpdateTime = Math.max(sessionListItem.getDisplayTime(), maxUpdateTime);
            }
        }
    }

    /**
     * An existing item is taken out and re-added so it appears once, and its position comes from
     * the sort. A missing item is built from the session model's stored session and last message.
     */
    private void addOrRefreshSession(final String sid) {
        int index = indexOfSession(sid);
        SessionListItem item;
        if (index != -1) {
            item = sessionItems.get(index);
            sessionItems.remove(index);
        } else {
            item = MessageUtils.buildSessionItem(
                    AppContext.instance.getModelManager().getSessionModel().getSession(sid),
                    AppContext.instance.getModelManager().getSessionModel().getLastMessage(sid));
        }
        sessionItems.add(item);
        sortAndComputeLatest();
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the row from stored data at the same index without resorting; unknown sessions are
     * ignored.
     */
    private void replaceSession(final String sid) {
        int index = indexOfSession(sid);
        if (index != -1) {
            SessionListItem item = MessageUtils.buildSessionItem(
                    AppContext.instance.getModelManager().getSessionModel().getSession(sid),
                    AppContext.instance.getModelManager().getSessionModel().getLastMessage(sid));
            sessionItems.remove(index);
            sessionItems.add(index, item);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A recovered session is inserted, or re-sorted if it already has a row.
     */
    @NotificationHandler(name = "kRecoverAppSession")
    private void onRecoverFileApp(final String sid) {
        addOrRefreshSession(sid);
    }

    /**
     * These handlers rebuild the row in place because its last visible message may have changed.
     */
    @NotificationHandler(name = "kNotificationHideSessionMsgIsShow")
    private void onHideSesionMessageIsShow(final String sid) {
        replaceSession(sid);
    }

    @NotificationHandler(name = "DELETE_SINGLE_MESSAGE")
    private void onDeleteSingleMessageInfo(final String sid, long msgID) {
        replaceSession(sid);
    }

    @NotificationHandler(name = "DELETE_MULTI_MESSAGE")
    private void onMessageInfosDeleted(final String sid,
                                       ArrayList<Long> msgIds) {
        replaceSession(sid);
    }

    @NotificationHandler(name = "DELETE_MESSAGE")
    private void onDeleteSessionMessage(boolean result, final String sid) {
        // Only a successful deletion clears the row's message content; the row itself stays.
        if (result) {
            int index = indexOfSession(sid);
            if (index != -1) {
                SessionListItem item = sessionItems.get(index);
                item.clearMessage();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * An existing draft is cleared when empty content arrives with isLast false. Otherwise the
     * draft is set when content is non-empty or isLast is true, and it differs from the current
     * draft. Examples: draft "hi" with "" and isLast false is cleared; with isLast true it becomes
     * ""; no draft with "" and isLast false changes nothing.
     */
    @NotificationHandler(name = "ADD_DRAFT")
    private void haveDraft(final String sid, String content, boolean isLast) {
        int index = indexOfSession(sid);
        if (index != -1) {
            SessionListItem item = sessionItems.get(index);
            if (item.getDraft() != null && content.equals("") && !isLast) {
                item.clearDraft();
                adapter.notifyDataSetChanged();
            } else if ((content.length() > 0 || isLast)
                    && (!content.equals(item.getDraft()))) {
                item.setDraft(content);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The row text changes only when the read voice message is the row's last message.
     */
    @NotificationHandler(name = "NOTIFICATION_VOICE_IS_READ")
    public void onVoiceIsred(final String sid, long msgID) {
        int index = indexOfSession(sid);
        if (index != -1) {
            SessionListItem sessionListItem = sessionItems.get(index);
            if (sessionListItem.getLastMsgId() == msgID) {
                sessionItems.get(index).setContent(ResourceUtils.getString(R.string.voice));
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called from posted tasks in refreshSessionFor; older messages leave the row alone because
     * only the last message id matches.
     */
    public void refreshUnreadMessage(final String sid, long msgID) {
        int index = indexOfSession(sid);
        if (index != -1) {
            SessionListItem sessionListItem = sessionItems.get(index);
            if (sessionListItem.getLastMsgId() == msgID) {
                sessionItems.get(index).markLastMessageUnread();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Every title is recomputed. Rows of type 1, or type 2 with a positive sender gid, also
     * rebuild sender name and content; one notify covers all rows.
     */
    @NotificationHandler(name = "NOTIFICATION_SET_ORGNAME_PREFERENCE")
    public void onOrgNameModeChange(int type) {
        for (int i = 0; i < sessionItems.size(); i++) {
            SessionListItem item = sessionItems.get(i);
            item.setTitle(MessageUtils.getSessionTitleById(item.getSessionId()));
            if (item.getType() == 1
                    || (item.getType() == 2 && item
                    .getSenderGid() > 0)) {
                item.setSenderName(MessageUtils.getUserName(item.getSenderGid()));
                item.setContent(item.buildContent());
            }
        }
        adapter.notifyDataSetChanged();
    }

    @NotificationHandler(name = "kOrgSyncFinished")
    public void onOrgChanged(boolean updated, boolean full) {
        // The list reloads from local data only when the sync reports updated as false.
        if (!updated) {
            loadSessions();
        }
    }

    @NotificationHandler(name = "NOTIFICATION_USER_DELETE")
    public void onUserDeleted(long userID) {
        // Only the first row whose session id parses to the deleted user's gid is retitled.
        for (int i = 0; i < sessionItems.size(); i++) {
            if (Session.parseOtherGid(sessionItems.get(i).getSessionId()) == userID) {
                sessionItems.get(i).setTitle(
                        MessageUtils.getSessionTitleById(sessionItems.get(i).getSessionId()));
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * 列表中未读信息，向下滚动
     */
    @NotificationHandler(name = "location_unread")
    public void locationUnread() {
        // Searching starts after the last located session; if no unread row is found, pos stays 0
        // and the list jumps to the top. Example: rows [A read, B unread, C unread] give B, then
        // C, then A (nothing after C), then B again. A remembered id no longer in the list gives
        // -1 + 1 = 0, so the search restarts.
        if (sessionItems.size() != 0) {
            int start = 0;
            if (unreadLocationId != null) {
                start = indexOfSession(unreadLocationId) + 1;
            }
            int pos = 0;
            for (int i = start; i < sessionItems.size(); i++) {
                if (!sessionItems.get(i).isAllRead()) {
                    pos = i;
                    break;
                }
            }
            unreadLocationId = sessionItems.get(pos).getSessionId();
            // The header row, when present, shifts list positions by one.
            listView.setSelection((hasHeader ? 1 : 0) + pos);
        }
    }

    @NotificationHandler(name = "kSessionTitleChange")
    public void onSessionTitleChanged(String sid, String title) {
        int index = indexOfSession(sid);
        if (index != -1) {
            sessionItems.get(index).setTitle(title);
            adapter.notifyDataSetChanged();
        }
    }

    @NotificationHandler(name = "kSessionMemberChange")
    public void onSessionMemberChanged(String sid) {
        int index = indexOfSession(sid);
        if (index != -1) {
            sessionItems.get(index).setTitle(MessageUtils.getSessionTitleById(sid));
            adapter.notifyDataSetChanged();
        }
    }

    @NotificationHandler(name = "kSessionSilentModeChange")
    public void onSessionSilentModeChanged(String sid, boolean silent) {
        int index = indexOfSession(sid);
        if (index != -1) {
            sessionItems.get(index).setMuted(silent);
            // Muted rows are excluded from the total, so the badge changes with the silent flag.
            int rounded = totalUnread();
            adapter.notifyDataSetChanged();
            ((MainActivity) getActivity()).selectTabAndRefresh(rounded);
        }

    }

    @NotificationHandler(name = "FetchMessageNotification")
    public void onNewMessage(MessageInfo messageInfo) {
        // Same path as a newly created session: handleNewMessage decides whether the row is
        // replaced.
        handleNewMessage(messageInfo);
    }

    @NotificationHandler(name = "kSessionRead")
    public void updateIsRead(final String sid) {
        // The row refreshes and the badge is recomputed only if the unread count or unread mark
        // actually changed.
        int index = indexOfSession(sid);
        if (index != -1) {
            boolean shouldRefresh = false;
            if (!sessionItems.get(index).isAllRead()) {
                sessionItems.get(index).setUnreadCount(0);
                shouldRefresh = true;
            }
            if (sessionItems.get(index).hasUnreadMark()) {
                sessionItems.get(index).setUnreadMark(false);
                shouldRefresh = true;
            }
            if (shouldRefresh) {
                adapter.notifyDataSetChanged();
                int rounded = totalUnread();
                ((MainActivity) getActivity()).selectTabAndRefresh(rounded);
            }
        } else if (LogUtils.debugEnabled) {
            LogUtils.debug("can not found " + sid);
        }
    }

    @NotificationHandler(name = "ADD_FREQ_SESSION_RESULT")
    private void onAddSessionResult(String sid, boolean isGroup) {
        // Forwards its second argument as the result, so the list refreshes when that boolean is
        // true.
        onRemoveSessionResult(sid, isGroup);
    }

    @NotificationHandler(name = "REMOVE_FREQ_SESSION_RESULT")
    private void onRemoveSessionResult(String sid, boolean result) {
        if (result) {
            adapter.notifyDataSetChanged();
        }
    }

    @NotificationHandler(name = "NEW_SESSION_AVATAR_DOWNLAODED")
    private void onNewSessionAvatarDownloaded(final String sid) {
        // Avatars are drawn by the adapter, so a refresh is needed only when the session has a
        // row.
        if (indexOfSession(sid) != -1) {
            adapter.notifyDataSetChanged();
        }
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private void onNewUserAvatarDownloaded(final String userId) {
        // Assume user id is consistent as session id.
        for (int i = 0; i < sessionItems.size(); i++) {
            // The user id is compared as a string with the gid parsed from each session id; one
            // match triggers a single refresh.
            if (userId.equals("" + Session.parseOtherGid(sessionItems.get(i).getSessionId()))) {
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    public void addFreqUserCallback(long userId, boolean result) {
        // Both results reuse the avatar path, refreshing only when a row belongs to that user.
        removeFreqUserCallback(userId, result);
    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    public void removeFreqUserCallback(long userId, boolean result) {
        if (result) {
            onNewUserAvatarDownloaded("" + userId);
        }
    }

    @NotificationHandler(name = "FREQ_DATA_READY")
    public void onFreqDataReady() {
        adapter.notifyDataSetChanged();
    }

    /**
     * 返回索引，不存在则返回-1
     */
    private int indexOfSession(String sessionID) {
        // Linear scan comparing session ids with equals, so a null argument never matches and
        // gives -1.
        for (int i = 0; i < sessionItems.size(); i++) {
            if (sessionItems.get(i).getSessionId().equals(sessionID)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The session is queried first and the item built off the main thread. On the main thread the
     * row is replaced only if it is absent or holds an older last message id. Example: a stored
     * lastMsgId of 50 ignores 48 and takes 52. Unread marking follows through refreshSessionFor.
     */
    private void handleNewMessage(MessageInfo messageInfo) {
        String sid = messageInfo.getSessionId();
        AppContext.instance.getModelManager().getSessionModel().querySession(sid, false, info -> {
            if (info != null) {
                if (LogUtils.debugEnabled) {
                    LogUtils.debug("update ui for new msg: session:[" + info.getTitle() +
                            "," + info.getLastReadMsgId() + "," + info.getUnreadCount() + "],msgId:" + messageInfo.getMsgId());
                }
                info.setMaxShowId(AppContext.instance.getModelManager().getSessionModel().getMaxShowId(info.getSessionId()));
                final SessionListItem newItem = MessageUtils
                        .buildSessionItem(info, messageInfo);
                applyReadState(newItem, info);
                TaskExecutors.mainThread().post(new Task() {
                    @Override
                    public void run() {
                        int pos = indexOfSession(info.getSessionId());
                        if (LogUtils.debugEnabled) {
                            LogUtils.debug("update ui for new msg: position:" + pos + "," + info.getMaxShowId());
                        }
                        if (pos == -1 || sessionItems.get(pos).getLastMsgId() < newItem.getLastMsgId()) {
                            if (pos != -1) {
                                // The new item is built without a draft, so the old row's draft is
                                // carried over.
                                String draft = sessionItems.get(pos).getDraft();
                                if (draft != null) {
                                    newItem.setDraft(draft);
                                }
                                sessionItems.remove(pos);
                            }
                            sessionItems.add(newItem);
                            sortAndComputeLatest();
                            boolean sessionEditModeOn = isEditMode();
                            // The menu is invalidated so the select-all title reflects the new row
                            // count.
                            refreshOptionsMenu(sessionEditModeOn);
                            int rounded = totalUnread();
                            ((MainActivity) getActivity()).selectTabAndRefresh(rounded);

                            if (viewCreated) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                        // The loading view is hidden even when the row was not replaced, as long
                        // as any row exists.
                        if (sessionItems.size() > 0) {
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                });
                refreshSessionFor(messageInfo);
            }
        });
    }

    // 消息发送失败时，在列表上显示出来
    @NotificationHandler(name = "NOTIFICATION_FAIL_SEND_TIP")
    private void updateForFailSend(String sid, String content) {
        // The tip is stored on the row for the adapter to show; unknown sessions are ignored.
        int index = indexOfSession(sid);
        if (index != -1) {
            sessionItems.get(index).setFailTip(content);
            adapter.notifyDataSetChanged();
        }
    }

    @NotificationHandler(name = "NOTIFICATION_PENDDING_SEND_TIP")
    private void updateForPenddingSend(String sid, String content) {
        int index = indexOfSession(sid);
        if (index != -1) {
            sessionItems.get(index).setPendingTip(content);
            adapter.notifyDataSetChanged();
        }
    }

    // 计算不含消息免打扰的会话的未读信息总数
    private int totalUnread() {
        // Sums unread counts of rows that are neither muted nor fully read. Example: unmuted 3
        // unread, muted 5 unread and unmuted all-read give 3.
        int total = 0;
        for (int i = 0; i < sessionItems.size(); i++) {
            if (!sessionItems.get(i).isMuted()
                    && !sessionItems.get(i).isAllRead()) {
                total += sessionItems.get(i).getUnreadCount();
            }
        }
        unreadCount = total;
        return total;
    }

    /**
     * The list's last unread total, read by the notification badge; -1 until the list has been
     * counted.
     */
    public static int unreadCount = -1;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, posted load results skip UI updates, and unregistering stops every
        // notification handler.
        viewCreated = false;
        NotificationCenter.unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Edit mode shows the cancel menu, with a select-all entry titled from
        // adapter.isAllSelected; otherwise the start-session menu.
        super.onCreateOptionsMenu(menu, inflater);
        // 长按列表，变为编辑模式
        if (isEditMode()) {
            // 依据选项栏有无内容，创建不同的菜单
            inflater.inflate(R.menu.menu_cancel, menu);
            MenuItem m = menu.findItem(R.id.menuSelectAll);
            m.setTitle(adapter.isAllSelected() ? ResourceUtils.getString((R.string.deselect_all))
                    : ResourceUtils.getString((R.string.select_all)));
        } else {
            inflater.inflate(R.menu.menu_start_session, menu);
        }
    }

    public void refreshOptionsMenu(boolean editMode) {
        // The argument is not read; invalidating makes the activity call onCreateOptionsMenu,
        // which uses isEditMode().
        getActivity().invalidateOptionsMenu();
    }

    /**
     * 点击 menuSeleceAll 时，会调用此方法；
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The popup list is rebuilt each time, with the management entry only when rows and an
        // adapter exist. Choices are told apart by comparing entry text with the same string
        // resources.
        switch (item.getItemId()) {
            case R.id.actionMore:
                List<IndexedText> list = new ArrayList<IndexedText>();
                list.add(new IndexedText(R.drawable.a12000_002,
                        ResourceUtils.getString(R.string.start_conversation)));
                list.add(new IndexedText(R.drawable.a12000_003,
                        ResourceUtils.getString(R.string.scan_it)));
                if (sessionItems.size() > 0 && adapter != null) {
                    list.add(new IndexedText(R.drawable.a12000_008,
                            ResourceUtils.getString(R.string.conversation_management)));
                }
                actionMenu = new ActionPopupMenu(getActivity(), null, list,
                        position -> {
                            actionMenu.dismiss();
                            if (list.get(position).text.equals(ResourceUtils.getString(R.string.start_conversation))) {
                                ActivityLauncher.openSessionCreator(getActivity(), 5);
                            } else if (list.get(position).text.equals(ResourceUtils.getString(R.string.scan_it))) {
                                ((MainActivity) getActivity()).openScanShortcut();
                            } else if (list.get(position).text.equals(ResourceUtils.getString(R.string.conversation_management))) {
                                enterEditMode();
                            }
                        });
                if (!actionMenu.isShowing())
                    actionMenu.show(((BaseActivity) getActivity()).toolbar);
                break;
            case R.id.actionSearch:
                ((MainActivity) getActivity()).openSearch();
                break;
            case R.id.menuCancel:
                exitEditMode();
                break;
            case R.id.menuSelectAll:
                // Select-all toggles between emptying the selection and adding every session id;
                // the menu title and delete button then follow.
                if (adapter.isAllSelected()) {
                    adapter.getSelectedIds().clear();
                } else {
                    for (int i = 0; i < sessionItems.size(); i++) {
                        adapter.getSelectedIds().add(sessionItems.get(i).getSessionId());
                    }
                }
                adapter.notifyDataSetChanged();
                refreshOptionsMenu(isEditMode());
                ((MainActivity) getActivity()).setReadRemoveEnabled(adapter.getSelectedIds().size() > 0);
                break;
        }

        // The superclass result is returned for every item, including those handled here.
        return super.onOptionsItemSelected(item);
    }

    public boolean isEditMode() {
        // False before the adapter exists, so early calls act as outside edit mode.
        return adapter != null && (adapter.isEditMode());
    }

    public void exitEditMode() {
        setEditMode(false);
    }

    public void enterEditMode() {
        ((MainActivity) getActivity()).setReadRemoveEnabled(false);
        setEditMode(true);
    }

    public void setEditMode(boolean editMode) {
        // Nothing happens before the list exists; afterwards MainActivity is told so it can switch
        // its own controls.
        if (listView != null) {
            if (adapter != null) {
                adapter.setEditMode(editMode);
                adapter.notifyDataSetChanged();
            }

            refreshOptionsMenu(editMode);
            ((MainActivity) getActivity()).animateBottomBar(editMode);
        }
    }

    // The main screen's bottom bar and tab switches, under the names MainActivity calls.

    public boolean isInEditMode() {
        return isEditMode();
    }

    public void deleteSelected() {
        removeSelectedWithLoading();
    }

    /**
     * Marks every selected session read, then leaves edit mode.
     */
    public void markSelectedRead() {
        if (adapter != null) {
            for (String sessionId : adapter.getSelectedIds()) {
                AppContext.instance.getDataManager().markSessionRead(sessionId);
            }
        }
        exitEditMode();
    }

    /**
     * Leaving the session tab ends its edit mode.
     */
    public void onTabSwitched() {
        if (isEditMode()) {
            exitEditMode();
        }
    }

    public void removeSelectedWithLoading() {
        // With loading the deletion goes through the server and returns as a notification; without
        // it each session is removed only locally.
        removeSelected(true);
    }

    public void removeSelected() {
        removeSelected(false);
    }

    // 从数据库中删除被选中的item
    public void removeSelected(boolean withLoading) {
        // The local branch does not remove rows from sessionItems here; both branches then leave
        // edit mode.
        if (adapter != null) {
            HashSet<String> selected = adapter.getSelectedIds();
            if (withLoading) {
                removeSessions(selected);
            } else {
                for (String s : selected) {
                    AppContext
                            .instance.getModelManager().getSessionModel()
                            .deleteSession(s);
                }
            }
        }
        exitEditMode();
    }

    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    private void onCreateMultipleSession(int error, Session session) {
        // A placeholder empty message carrying the session's last message id lets handleNewMessage
        // add the new session as a row.
        if (error == 0 && session != null) {
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.initAsEmpty();
            messageInfo.setSessionId(session.getSessionId());
            messageInfo.setMsgId(session.getMaxMsgId());
            handleNewMessage(messageInfo);
        }
    }

    @NotificationHandler(name = "CREATE_APP_SESSION_SUCCESS")
    public void onCreateAppSessionSuccess(boolean success, Session session) {
        // Success maps to error code 0 so the same path is used.
        onCreateMultipleSession(success ? 0 : -1, session);
    }

    @NotificationHandler(name = "kConnectStateChangeNotification")
    private void onConnectStateChange() {
        ((MainActivity) getActivity())
                .setTitleText(MessageUtils.getConnectingHint());
    }

    /**
     * 关闭加载进度框
     */
    private void dismissLoadingDelayed(final boolean success) {
        // The dialog closes at once on success or after more than 1000 ms of display. A dismissal
        // is also always posted with delay max(10, 1000 - elapsed): shown 300 ms ago gives 700 ms,
        // and after more than a second the value is 10 ms.
        if (loadingDialog != null) {
            final long currentTime = System.currentTimeMillis();
            if (success || currentTime - lastShowTime > 1000) {
                loadingDialog.dismissIfShowing();
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismissIfShowing();
                }
                // 毫秒
            }, Math.max(10, 1000 - (currentTime - lastShowTime)));
        }
    }

    @NotificationHandler(name = "kNotificationAppInfoListUpdated")
    private void onPullAppInfos() {
        loadSessions();
    }

    /**
     * On success each session is cleared through the assistant model when it is the assistant
     * session, otherwise removed locally, and its row is dropped. An emptied list goes through
     * updateEmptyState to show the empty view.
     */
    @NotificationHandler(name = "DELETE_MULTI_SESSION_RESULT")
    private void onDeleteSessions(boolean success,
                                  final List<Pair<String, Long>> sessions) {
        dismissLoadingDelayed(success);
        if (success) {
            for (int i = 0; i < sessions.size(); i++) {
                String sid = sessions.get(i).first;
                if (Session.isAssistantSession(sid)) {
                    AppContext
                            .instance.getModelManager().getAssistantModel()
                            .markSessionRead();
                } else {
                    AppContext
                            .instance.getModelManager().getSessionModel()
                            .deleteSession(sid);
                }
                int index = indexOfSession(sid);
                if (index != -1) {
                    sessionItems.remove(index);
                }
            }
            int rounded = totalUnread();
            ((MainActivity) getActivity()).selectTabAndRefresh(rounded);
            if (sessionItems.size() == 0) {
                updateEmptyState(true);
            } else {
                adapter.notifyDataSetChanged();
            }
            showConversationRemovedDialog();
        } else {
            ((BaseActivity) getActivity()).showToast(ResourceUtils.getString(R.string.failed_to_remove_conversation), false);
        }
    }

    /**
     * The badge and list update only when the row exists, but the removed-tip dialog is shown on
     * any success.
     */
    @NotificationHandler(name = "DELETE_SESSION_RESULT")
    private void onDeleteSession(boolean success, final String sid) {
        dismissLoadingDelayed(success);
        if (success) {
            if (Session.isAssistantSession(sid)) {
                AppContext
                        .instance.getModelManager().getAssistantModel()
                        .markSessionRead();
            } else {
                AppContext
                        .instance.getModelManager().getSessionModel().deleteSession(sid);
            }
            int index = indexOfSession(sid);
            if (index != -1) {
                sessionItems.remove(index);
                int rounded = totalUnread();
                ((MainActivity) getActivity()).selectTabAndRefresh(rounded);
                if (sessionItems.size() == 0) {
                    updateEmptyState(true);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
            showConversationRemovedDialog();
        } else {
            ((BaseActivity) getActivity()).showToast(ResourceUtils
                    .getString(R.string.failed_to_remove_conversation), false);
        }
    }

    /**
     * Skipped once the user has chosen never-remind, which turns the tip off in the setting model.
     */
    private void showConversationRemovedDialog() {
        if (!AppContext
                .instance.getModelManager().getSettingModel()
                .isSessionHideNotTip()) {
            CountdownDialog dialog = new CountdownDialog(getActivity());
            dialog.setMessage(ResourceUtils
                    .getString(R.string.conversation_removed))
                    .setCancelText(ResourceUtils
                            .getString(R.string.never_remind))
                    .setConfirmText(ResourceUtils
                            .getString(R.string.determine));
            dialog.setOnButtonClickListener(s -> {
                if (s.equals(ResourceUtils
                        .getString(R.string.never_remind))) {
                    AppContext
                            .instance.getModelManager().getSettingModel()
                            .setSessionHideNotTip();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @NotificationHandler(name = "kNotificationConfirmQrCode")
    void onConfirmLogin(boolean result, final int qrCodeId, String data,
                        int confirmOrCancel) {
    }


    /**
     * 创建多设备视图
     */
    @NotificationHandler(name = "FETCHACTIVECLIENTS")
    void onFetchClientList(final List<ClientItem> list) {
        // Client results can arrive after the fragment has detached, when there is no activity to
        // inflate views with.
        if (getActivity() == null) {
            return;
        }
        // No other clients means the header is removed if present.
        if (list == null || list.size() == 0) {
            if (headerView != null) {
                listView.removeHeaderView(headerView);
            }
            hasHeader = false;
            return;
        }
        // The header view is created once per list view; its click listener keeps the list passed
        // on the call that created it and does nothing in edit mode.
        if (headerView == null || (!hasHeader && headerView != null)) {
            if (headerView == null) {
                headerView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.multi_client_notification, null);

                headerView.setOnClickListener(view -> {
                    if (isEditMode()) {
                        return;
                    }
                    ActivityLauncher.openClientManager(getContext(), list);
                });
            }
            // Before KitKat, ListView takes header views only while no adapter is set, so the
            // adapter is detached and reattached around the add.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                listView.setAdapter(null);
                listView.addHeaderView(headerView);
                listView.setAdapter(adapter);
            } else {
                listView.addHeaderView(headerView);
            }
            hasHeader = true;
        }

        // The count and first client type are stored as tags; the header text shows a
        // notifications-off suffix when message reminders are disabled.
        headerView.setTag(R.id.tag_first, list.size());
        headerView.setTag(R.id.tag_second, list.get(0).getClienType());
        updateClientHeader(!AppContext.instance.getModelManager().getSettingModel().isMsgRemind());
    }

    /**
     * A single client picks title and icon by its type: 6, 0, 5 and 8 have their own strings and
     * any other type uses the unknown-device title. Several clients use the multi-client title and
     * icon. Example: one client of type 5 with reminders off shows the mac title plus the
     * notifications-disabled suffix.
     */
    private void updateClientHeader(boolean muteStatus) {
        if (hasHeader) {
            // Both tags are set whenever hasHeader becomes true, so these casts read values stored
            // by onFetchClientList.
            int size = (Integer) headerView.getTag(R.id.tag_first);
            int type = (Integer) headerView.getTag(R.id.tag_second);
            int titleId = R.string.unknown_device_online;
            ImageView icon = (ImageView) headerView.findViewById(R.id.ivIconWeb);
            TextView text = (TextView) headerView.findViewById(R.id.tvTitle);
            if (size == 1) {
                switch (type) {
                    case ClientItem.TYPE_WEB:
                        titleId = R.string.web_online;
                        icon.setImageResource(R.drawable.a12000_007_2);
                        break;
                    case ClientItem.TYPE_PC:
                        titleId = R.string.windows_online;
                        icon.setImageResource(R.drawable.a12000_006_2);
                        break;
                    case ClientItem.TYPE_MAC:
                        titleId = R.string.mac_online;
                        icon.setImageResource(R.drawable.a12000_014_2);
                        break;
                    case ClientItem.TYPE_RTX:
                        titleId = R.string.rtx_online;
                        icon.setImageResource(R.drawable.a12000_013_2);
                        break;
                    default:
                        titleId = R.string.unknown_device_online;
                        icon.setImageResource(R.drawable.a12000_006_2);
                        break;
                }
            } else {
                icon.setImageResource(R.drawable.a12000_020);
                titleId = R.string.account_logined_in_multiple_clients;
            }
            text.setText(ResourceUtils.getString(titleId) + (muteStatus ? ResourceUtils.getString(R.string.mobile_notifications_disabled) : ""));
        }
    }

    @NotificationHandler(name = "kMsgRemindUpdatedNotification")
    private void onMsgRemindNotification(boolean remindStatus) {
        // The reminder flag is inverted because the header takes a mute status.
        updateClientHeader(!remindStatus);
    }

    @NotificationHandler(name = "NONOTIFICATION_REVOCATION_MESSAGE")
    public void onRevocationMessage(Integer rt, MessageInfo messageInfo) {
        // Only a revocation with result 0 rebuilds the row.
        if (rt == 0 && messageInfo != null) {
            replaceSession(messageInfo.getSessionId());
        }
    }

    @NotificationHandler(name = "kExitSession")
    private void onExitSession(String sessionId) {
        int index = indexOfSession(sessionId);
        if (index != -1) {
            // The row is dropped and the badge recomputed because its unread count no longer
            // counts.
            sessionItems.remove(index);
            adapter.notifyDataSetChanged();
            int count = totalUnread();
            ((MainActivity) getActivity()).selectTabAndRefresh(count);
        }
    }

    @NotificationHandler(name = "kOnPullVoipSessions")
    private void onPullVoipSessions() {
        adapter.notifyDataSetChanged();
    }

    @NotificationHandler(name = "kVoipInfoChanged")
    private void onVoipInfoChanged(String sid) {
        adapter.notifyDataSetChanged();
    }

    public void refreshList() {
        if (listView != null) {
            // Forwards to the list only once the view exists.
            listView.smoothCloseMenu();
        }
    }

    @NotificationHandler(name = "STICKY_SESSION_UPDATE_NOTIFICATION")
    private void onStickySessionsUpdate() {
        // Sticky flags are updated on the items first so the sort sees them.
        MessageUtils.updateStickyState(sessionItems);
        sortAndComputeLatest();
        adapter.notifyDataSetChanged();
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View innerView,
                                int position, long id) {
            // The header takes position 0, so rows shift down by one; a negative result is clamped
            // to 0.
            if (hasHeader) {
                position--;
            }
            if (position < 0) {
                position = 0;
            }
            int realPosition = position;
            SessionListItem item = (SessionListItem) adapter.getItem(realPosition);
            // In edit mode a tap toggles the session id in the adapter's selection and updates the
            // menu and delete button; otherwise it opens the session.
            if (adapter.isEditMode()) {
                // 编辑模式下
                HashSet<String> selected = adapter.getSelectedIds();
                if (!selected.contains(item.getSessionId())) {
                    selected.add(item.getSessionId());
                } else {
                    selected.remove(item.getSessionId());
                }
                refreshOptionsMenu(true);
                adapter.notifyDataSetChanged();
                ((MainActivity) getActivity()).setReadRemoveEnabled(selected.size() > 0);
            } else {
                // 非编辑模式下
                ActivityLauncher.gotoSession(getActivity(), item.getSessionId());
            }
        }
    };

    AdapterView.OnItemLongClickListener itemLongClickListener = (parent, innerView, position, id) -> {
        // Long-press is ignored in edit mode and on the header row, where the adjusted position is
        // negative.
        if (adapter.isEditMode()) {
            return false;
        }
        if (hasHeader) {
            position--;
        }
        if (position < 0) {
            return false;
        }
        int realPosition = position;
        SessionListItem item = (SessionListItem) adapter.getItem(realPosition);
        List<String> menus = new ArrayList<>();
        // Rows whose view type is 2 get only the removal entry; others also get sticky and mute
        // entries, with labels chosen from the current state.
        if (adapter.getItemViewType(realPosition) != 2) {
            menus.add(ResourceUtils
                    .getString(item.isSticky() ? R.string.cancel_sticky
                            : (item.getType() == 6 ? R.string.sticky_app
                            : R.string.sticky_session)));
            menus.add(ResourceUtils
                    .getString(item.isMuted() ? R.string.turn_off_msg_mute
                            : R.string.msg_mute));
        }
        menus.add(ResourceUtils.getString(R.string.remove));
        ListDialog longOptionsMenu = new ListDialog(getActivity(), menus);

        // Choices are matched by text: the last entry removes, the first toggles sticky using
        // maxUpdateTime, and the second toggles mute. For a removal-only menu the first entry is
        // also the last, and removal is checked first.
        longOptionsMenu.setItemClickListener((string) -> {
            // The row is found again, as a message that came in meanwhile may have moved it.
            int index = indexOfSession(item.getSessionId());
            if (index < 0) {
                return;
            }
            if (string.equals(menus.get(menus.size() - 1))) {
                removeSessionAt(index);
            } else if (string.equals(menus.get(0))) {
                AppContext.instance.getModelManager().getAppModel().setSticky(item.getSessionId(), !item.isSticky(), maxUpdateTime);
            } else if (menus.size() > 1 && string.equals(menus.get(1))) {
                toggleMute(index);
            }
        });
        longOptionsMenu.show();
        return true;
    };

}
