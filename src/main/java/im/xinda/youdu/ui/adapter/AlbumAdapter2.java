/*
 * Feeds a grid or list of album thumbnails from a MediaList, one AlbumItemView per entry. getView
 * reuses a recycled AlbumItemView when it is given one, marks it as video or animated from the
 * entry path's extension, and hands it to the shared ImageLoader to fill. The browser-mode flag
 * given at construction is applied to every row on each bind.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.AlbumItemView;
import im.xinda.youdu.utils.Image;
import im.xinda.youdu.utils.MediaList;

public class AlbumAdapter2 extends BaseAdapter {
    private Context context;
    private MediaList mediaList;
    private boolean browserMode;

    public AlbumAdapter2(Context context, MediaList mediaList, boolean browserMode) {
        this.browserMode = browserMode;
        this.context = context;
        this.mediaList = mediaList;
    }

    public void setMediaList(MediaList mediaList) {
        this.mediaList = mediaList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested until setMediaList supplies one.
        return mediaList == null ? 0 : mediaList.size();
    }

    public Image getImage(int i) {
        return null;
    }

    @Override
    public Object getItem(int i) {
        return getImage(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AlbumItemView itemView;

        if (view == null) {
            itemView = new AlbumItemView(context, browserMode);
            // MATCH_PARENT in both directions lets the cell take whatever size the parent grid
            // gives it.
            itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        } else {
            itemView = (AlbumItemView) view;
        }

        // Only the lowercase suffix counts, so "a.mp4" is a video and "a.MP4" is not.
        boolean isVideo = mediaList.getItem(i).path.endsWith(".mp4");
        boolean isGif =  mediaList.getItem(i).path.endsWith(".gif");
        itemView.setIsBrowserMode(browserMode);
        // The first argument is true for both videos and GIFs and the second only for videos; for
        // example, "x.gif" gives (true, false).
        itemView.setVideoMode(isVideo | isGif, isVideo);
        ImageLoader.getInstance().loadAlbumImage(itemView, mediaList.getItem(i).path, ImageLoader.Flag.ALBUM);
        return itemView;
    }
}
