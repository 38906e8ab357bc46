/*
 * Shows the user's favorited messages in a list and keeps it in step with the favorites model. It
 * registers a CHAT image provider that turns file ids into local image paths by searching the
 * current favorites list. Favorites are requested on load, and the FETCH_FAV_MSGS notification
 * fills the adapter. REMOVE_FAV_MSG_RESULT drops the matching item, and after each change an empty
 * view is shown or hidden depending on whether any favorites remain. The provider is unregistered
 * when the screen is destroyed.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.ui.adapter.CollectAdapter;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.loader.ImageProvider;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class CollectionsActivity extends BaseActivity {

    private ListView listView;

    CollectAdapter adapter;

    /**
     * After a fetch this is replaced by the adapter's own list. The image provider and the click
     * handler read this field, so it must always be the list the adapter shows.
     */
    List<MessageItem> favorites = new ArrayList<>();

    View emptyView;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.collections;
    }

    @Override
    public void applyOptions(ToolbarConfig config) {
        config.showToolbar = true;
        config.title = ResourceUtils.getString(R.string.favorit);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        listView = (ListView) findViewById(R.id.listView);
        // The empty view is laid over the whole content with addContentView and stays hidden until
        // a fetch or removal leaves the list empty.
        emptyView = getLayoutInflater().inflate(R.layout.emptyview_nocontent, null, false);
        ImageView imageView = (ImageView) emptyView.findViewById(R.id.listview_empty_ic);
        TextView textView = (TextView) emptyView.findViewById(R.id.listview_empty_tip);
        textView.setText(ResourceUtils.getString(R.string.long_press_to_add_favorite));
        addContentView(emptyView, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        // The provider returns white for drawable id 1 and null for any other id. It reports every
        // file as cached and none as pending.
        ImageLoader.getInstance().registerProvider(ImageLoader.Flag.CHAT, new ImageProvider() {
            @Override
            public Drawable getDrawable(int i) {
                if (i == 1) {
                        return getResources().getDrawable(R.color.white);
                } else {
                    return null;
                }
            }

            @Override
            public boolean isCached(String file) {
                return true;
            }

            @Override
            public boolean isPending(String file) {
                return false;
            }

            @Override
            public String resolveUri(String file, int width) {
                String bitmap = null;
                int itemIndex = findItemPoint(file).x;
                // A file id not found among the favorites gives null, and is logged only when
                // debug logging is on.
                if (itemIndex == -1) {
                    if (LogUtils.debugEnabled) {
                        LogUtils.debug("can't found fileId:" + file);
                    }
                } else {
                    // type 9: video message
                    if (favorites.get(itemIndex).getType() == 9) {
                        bitmap =  AppContext.instance.getModelManager().getAttachmentModel().getPreviewPath(file);
                    } else {
                        // For non-video items, the first element of the pair from getImagePath is
                        // used as the path.
                        bitmap = AppContext.instance.getModelManager().getAttachmentModel().getFileInfo(file).first;
                    }
                }
                return bitmap;
            }

            /**
             * x为对应的index ,y为x中的imageIndex
             */
            private Point findItemPoint(String file) {
                // Linear scan of favorites. Types 1 and 5 compare both image slots and type 9
                // compares the video file id. The result is (item index, image slot), for example
                // a match on the second image of item 3 gives (3, 1).
                for (int index = 0; index < favorites.size(); index++) {
                    int itemType = favorites.get(index).getType();
                    switch (itemType) {
                        case 1:
                        case 5: {
                            String fileId = null;
                            for (int imageIndex = 0; imageIndex < 2; imageIndex++) {
                                fileId = favorites.get(index).getImageInfoAt(imageIndex).getFileId();
                                if (file.equals(fileId)) {
                                    return new Point(index, imageIndex);
                                }
                            }
                            if (file.equals(fileId)) {
                                return new Point(index, 0);
                            }
                        }break;
                        case 9: {
                            if (file.equals(favorites.get(index).getVideoInfo().getFileId())) {
                                return new Point(index, 0);
                            }
                        }break;
                    }
                }
                // Not found; x is -1, which resolveUri checks for.
                return new Point(-1, 0);
            }
        });
        adapter = new CollectAdapter(this, favorites);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            // The position maps straight into favorites because this list has no header view.
            ActivityLauncher.openCollectDetail(this, favorites.get(i), 1);
        });
    }

    @Override
    public void loadData() {
        // Runs asynchronously; the result arrives through the FETCH_FAV_MSGS handler.
        AppContext.instance.getModelManager().getAppModel().fetchFavMessages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The registered provider refers to this activity's list, so it is removed when the screen
        // is destroyed.
        ImageLoader.getInstance().unregisterProvider(ImageLoader.Flag.CHAT);
    }

    @NotificationHandler(name = "FETCH_FAV_MSGS")
    private void onFetchFavMsg(final List<MessageItem> msgs) {
        adapter.setItems(msgs);
        // Reads the list back from the adapter so the field and the adapter share one list.
        favorites = adapter.getItems();
        adapter.notifyDataSetChanged();
        selectSessionTab();
    }

    private void selectSessionTab() {
        if (favorites.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @NotificationHandler(name = "REMOVE_FAV_MSG_RESULT")
    private void onRemFavMsg(String fileName, long sendTime, boolean success) {
        if (success) {
            // Removes the first message whose file name and getDownloadedBytes both match. It
            // returns right after removing, so the for-each loop never continues over the changed
            // list, which would throw ConcurrentModificationException.
            for (MessageItem message : favorites) {
                if (message.getFileName().equals(fileName)
                        && message.getDownloadedBytes() == sendTime) {
                    favorites.remove(message);
                    adapter.setItems(favorites);
                    adapter.notifyDataSetChanged();
                    selectSessionTab();
                    return;
                }
            }
        }
    }
}
