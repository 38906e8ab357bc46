/*
 * Turns a map of album name to MediaList into a flat list of rows for a ListView. The combined
 * album is looked up first under the pictures_and_videos key, or under all_pictures if that key is
 * absent, and is placed at the top. Every other entry follows in the map's iteration order.
 * getView shows each row's cover, name and count. It also shows a check mark on the row whose name
 * equals AlbumActivity.selectedAlbumName. getItem returns the cover path, not the row object.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.ui.activities.AlbumActivity;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.utils.MediaList;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlbumAdapter3 extends BaseAdapter {

	private Context context;
	private List<AlbumItem> albums;

	public AlbumAdapter3(Context context, Map<String, MediaList> albumMap) {
		super();
		this.context = context;
		albums = new ArrayList<>();
		// The map is keyed by localized strings, so the lookup must use the same resource text.
		// The map must hold one of the two keys, because model is dereferenced right after the
		// fallback.
		String format = ResourceUtils.getString(R.string.pictures_and_videos);
		MediaList model = albumMap.get(format);
		if (model == null) {
			format = ResourceUtils.getString(R.string.all_pictures);
			model = albumMap.get(format);
		}
		// An empty leading album is left out, but the loop below adds the other albums whatever
		// their count.
		if (model.getCount() > 0) {
			albums.add(new AlbumItem(model.getCover().path,
					model.getName(),
					model.getCount()));
		}
		for (Map.Entry<String, MediaList> entry : albumMap.entrySet()) {
			// format still names the key picked above, so the leading album is skipped here and is
			// not listed twice.
			if (!format.equals(entry.getKey())) {
				model = entry.getValue();
				albums.add(new AlbumItem(model.getCover().path,
						model.getName(), model.getCount()));
			}
		}
	}

	public String getAlbumName(int position) {
		return albums.get(position).name;
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	public String getAlbumPath(int position) {
		return albums.get(position).path;
	}

	@Override
	public Object getItem(int position) {
		return this.getAlbumPath(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Linear scan that compares cover paths, not album names. It returns false for an empty list.
	 */
	public boolean containsPath(String path) {
		boolean contains = false;
		for (int i = 0; i < albums.size(); i++) {
			if (albums.get(i).path.equals(path)) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumViewHolder viewHolder=null;
		// View-holder reuse: a new row is inflated only when the list offers no recycled view.
		// Otherwise the holder is read back from the view's tag.
		if (convertView == null) {
			viewHolder=new AlbumViewHolder();
			View view = LayoutInflater.from(context).inflate(R.layout.album_listview_item, null);
			viewHolder.image= (AsyImageView) view.findViewById(R.id.album_listview_item_img);
			viewHolder.nameText= (TextView) view.findViewById(R.id.album_listview_item_name);
			viewHolder.selectedIcon= (ImageView) view.findViewById(R.id.album_listview_item_selected);
			viewHolder.countText= (TextView) view.findViewById(R.id.album_listview_item_num);
			view.setTag(viewHolder);
			convertView=view;
		} else {
			viewHolder= (AlbumViewHolder) convertView.getTag();
		}

		AlbumItem item=albums.get(position);
		viewHolder.nameText.setText(item.name);
		// The count is turned into text and substituted into the fs_pieces format string.
		viewHolder.countText.setText(ResourceUtils.getString(R.string.fs_pieces,item.count+""));
		// The match is by name, so two albums with the same name would both show the check mark.
		viewHolder.selectedIcon.setVisibility(item.name.equals(AlbumActivity.selectedAlbumName) ? View.VISIBLE : View.GONE);
		ImageLoader.getInstance().load(viewHolder.image, item.path, ImageLoader.Flag.ALBUM);
		return convertView;
	}

 class AlbumViewHolder {
		AsyImageView image;
		TextView nameText;
		TextView countText;
		ImageView selectedIcon;
	}

	class AlbumItem {
		String path;
		String name;
		int count;

		AlbumItem(String path, String name, int count) {
			this.path = path;
			this.name = name;
			this.count = count;
		}
	}
}
