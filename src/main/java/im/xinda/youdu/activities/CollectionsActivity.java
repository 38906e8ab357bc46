/*
 * Shows the user's favorited messages in a list, filled when a FETCH_FAV_MSGS notification arrives
 * after setPart asks for them, and shortened when a REMOVE_FAV_MSG_RESULT reports success. A CHAT
 * image listener registered in bindDataAndSetListeners finds thumbnail paths by searching
 * msgInfos. That makes msgInfos the state shared by the adapter, the loader callbacks and both
 * notification handlers. onDestroy unregisters the listener. An overlay appears whenever msgInfos
 * is empty.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.adapter.CollectionAdapter;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ChatMsgInfo;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.loader.ImageListener;
import im.xinda.youdu.loader.ImageLoader;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CollectionsActivity extends BaseActivity {

    private ListView listView;

    CollectionAdapter listAdapter;

    /**
     * Starts empty so the adapter and the image lookup have a list before the first fetch arrives;
     * onFetchFavMsg later replaces it with the adapter's list.
     */
    List<ChatMsgInfo> msgInfos = new ArrayList<>();

    View emptyView;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.collections;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.notificationEnabled = true;
        settings.title = "收藏";
        settings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        listView = (ListView) findViewById(R.id.listView);

        // Inflated with no parent and added over the content at match-parent size, so it covers
        // the list; it stays hidden until markSessionRead finds msgInfos empty.
        emptyView = getLayoutInflater().inflate(R.layout.emptyview_nocontent, null, false);
        ImageView iv = (ImageView) emptyView.findViewById(R.id.listview_empty_ic);
        TextView textView = (TextView) emptyView.findViewById(R.id.listview_empty_tip);
        textView.setText("您可以在会话中长按消息来进行收藏");
        addContentView(emptyView, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void bindDataAndSetListeners() {

        // While registered under the CHAT flag, every path request scans msgInfos, so it reads
        // whatever list the latest notification handler stored there.
        ImageLoader.getInstance().register(ImageLoader.Flag.CHAT, new ImageListener() {
            @Override
            public Drawable defaultDrawable(int pixelSize) {
                // Only a request with pixelSize 1 gets a white placeholder; any other size gets no
                // default drawable.
                return pixelSize == 1 ? getResources().getDrawable(R.color.white) : null;
            }

            @Override
            public boolean canLoad(String identify) {
                return true;
            }

            @Override
            public boolean isSelected(String identify) {
                return false;
            }

            @Override
            public String getPath(String identify, int pixelSize) {
                String savePath = null;
                // Only point.x is used: it picks the message whose type decides which preview path
                // to request.
                Point point = locateFileInMessages(identify);
                if (point.x == -1) {
                    Logger.error("can't found fileId:" + identify);
                    return null;
                } else {
                    ChatMsgInfo msgInfo = msgInfos.get(point.x);
                    // Type 9 messages take their file id from getUiVideoInfo in the search below,
                    // so they use the video preview path; every other match uses the preview pair
                    // and keeps only its first element.
                    if (msgInfo.getMsgType() == 9) {
                        savePath = ModelManager.getModelMgr().getAttachmentModel().getVideoPreviewPathAndDownload(identify);
                    } else {
                        savePath = (String) ModelManager.getModelMgr().getAttachmentModel().getPreviewPathAndDownload(identify).first;
                    }
                }
                return savePath;
            }

            // x is the message index (-1 if not found), y the image slot within it
            private Point locateFileInMessages(String fileId) {
                String id = null;
                for (int i = 0; i < msgInfos.size(); ++i) {
                    ChatMsgInfo msgInfo = msgInfos.get(i);

                    switch (msgInfo.getMsgType()) {
                        case 1:
                        case 5:
                            // Types 1 and 5 are checked at image slots 0 and 1; for example, a
                            // file id equal to slot 1's id in message 3 yields Point(3, 1).
                            for (int j = 0; j < 2; ++j) {
                                id = msgInfos.get(i).getUiImageInfo(j).getId();
                                if (fileId.equals(id)) {
                                    return new Point(i, j);
                                }
                            }
                            if (fileId.equals(id)) {
                                return new Point(i, 0);
                            }
                            break;
                        case 9:
                            id = msgInfos.get(i).getUiVideoInfo().getId();
                            if (fileId.equals(id)) {
                                return new Point(i, 0);
                            }
                            break;
                    }
                }
                // The first match wins, so an id found in two messages resolves to the earlier
                // index; no match gives x = -1.
                return new Point(-1, 0);
            }
        });

        listAdapter = new CollectionAdapter(this, msgInfos);
        listView.setAdapter(listAdapter);
        // The position indexes msgInfos directly, which holds because the list has no header
        // views.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Navigator.gotoCollectDetail(CollectionsActivity.this, msgInfos.get(position), 1);
            }
        });
    }

    @Override
    public void setPart() {
        ModelManager.getModelMgr().getCollectionModel().fetchFavMsgs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ImageLoader.getInstance().unregister(ImageLoader.Flag.CHAT);
    }

    @NotificationHandler(name = "FETCH_FAV_MSGS")
    private void onFetchFavMsg(List<ChatMsgInfo> list) {
        // The adapter's list is read back into msgInfos so that clicks, image lookups and removals
        // use the list the adapter displays.
        listAdapter.setMsgInfos(list);
        msgInfos = listAdapter.getListMsgInfo();
        listAdapter.notifyDataSetChanged();

        markSessionRead();
    }

    private void markSessionRead() {
        if (msgInfos.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

    }

    @NotificationHandler(name = "REMOVE_FAV_MSG_RESULT")
    private void onRemFavMsg(String sessionId, long msgId, boolean result) {
        // A failed removal changes nothing; on success only the first message matching both
        // session id and message id is removed.
        if (result) {
            Iterator<ChatMsgInfo> iterator = msgInfos.iterator();
            while (iterator.hasNext()) {
                ChatMsgInfo msgInfo = iterator.next();
                if (msgInfo.getSessionId().equals(sessionId) && msgInfo.getMsgId() == msgId) {
                    // The removal goes through the list rather than the iterator and is followed
                    // at once by return, so the iterator is never advanced after the change.
                    msgInfos.remove(msgInfo);
                    listAdapter.setMsgInfos(msgInfos);
                    listAdapter.notifyDataSetChanged();
                    markSessionRead();
                    return;
                }
            }
        }
    }
}
