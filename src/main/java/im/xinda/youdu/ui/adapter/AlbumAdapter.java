/*
 * Drives a grid of chat images split into date groups, where each run of consecutive items with
 * the same getPosition() value opens with a header row. Selection state lives in the
 * SelectionListener and is keyed by image path. Binding asks the listener which paths are checked,
 * while taps, long presses and header buttons hand paths to it and then refresh the whole list.
 * setSelectionMode shows or hides the checkboxes and the per-group select buttons; outside that
 * mode a tap opens the image in the host activity.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.ui.activities.ChatPhotoPreviewActivity;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.HashSet;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    private Context context;

    // show or hide checkbox
    private boolean selectionMode;
    private SelectionListener listener;
	private List<ChatImageInfo> items;


	public AlbumAdapter(Context context, List<ChatImageInfo> items) {
		this.context = context;
	    this.items = items;
	    this.selectionMode = false;
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Rebinds every row so the checkboxes and header buttons change together.
	 */
	public void setSelectionMode(boolean selected) {
	    this.selectionMode = selected;
		notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
	    // Type 1 is a header and type 0 an image cell. An item is a header when it is first or
	    // when its getPosition() differs from the previous item's, so group values 0,0,0,1,1 give
	    // types 1,0,0,1,0. A header item is drawn only as the header.
	    if (position == 0) {
	        return 1;
        } else {
	        return (items.get(position).getPosition() == items.get(position - 1).getPosition()) ? 0 : 1;
        }
    }

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		View itemView;
		switch (viewType) {
            case 0:
                itemView = LayoutInflater.from(context).inflate(R.layout.album_image_item, parent, false);
                holder = new ImageHolder(itemView);
                break;
            case 1:
                itemView = LayoutInflater.from(context).inflate(R.layout.file_header_item, parent, false);
                holder = new HeaderHolder(itemView);
                break;
        }

		return holder;
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatImageInfo info = items.get(position);
        if (holder instanceof ImageHolder) {
            ImageHolder viewHolder = AppCommonUtils.castTo(holder);
            viewHolder.videoIcon.setVisibility(View.GONE);
            viewHolder.checkBox.setVisibility(this.selectionMode ? View.VISIBLE : View.GONE);
            ImageLoader.getInstance().loadImage(viewHolder.imageView, info.getImageInfo().getFileId(), ImageLoader.Flag.ALBUM);
            // A checked image gets a half-transparent white filter (alpha 125 of 255) and the
            // ticked checkbox. The else branch resets both because holders are recycled.
            if (this.selectionMode && listener != null && listener.isChecked(info.getImageInfo().getPath())) {
                viewHolder.imageView.setColorFilter(Color.argb(125, 255, 255, 255));
                viewHolder.checkBox.setImageResource(R.drawable.checkbox_click);
            } else {
                viewHolder.imageView.setColorFilter(null);
                viewHolder.checkBox.setImageResource(R.drawable.checkbox_gallary);
            }
            // The item is tagged on both views so the click handlers can read it back.
            viewHolder.checkBox.setTag(info);
            viewHolder.imageView.setTag(info);
            viewHolder.imageView.setOnClickListener(this);
            viewHolder.imageView.setOnLongClickListener(this);
        } else if (holder instanceof HeaderHolder) {
            String headerTitle = getDateGroupTitle(info.getPosition());
            HeaderHolder headerHolder = AppCommonUtils.castTo(holder);
            headerHolder.titleView.setText(headerTitle);
            headerHolder.selectButton.setVisibility(this.selectionMode ? View.VISIBLE : View.GONE);
            // The button reads cancel when the whole group is checked and select otherwise. The
            // label is kept under tag_first so onClick knows which action was shown.
            if (this.selectionMode) {
                String label;
                if (isAllSelected(info.getPosition())) {
                    label = ResourceUtils.getString(R.string.cancel);
                } else {
                    label = ResourceUtils.getString(R.string.select);
                }
                headerHolder.selectButton.setText(label);
                headerHolder.selectButton.setOnClickListener(this);
                headerHolder.selectButton.setTag(info);
                headerHolder.selectButton.setTag(R.id.tag_first, label);
            }
        }
	}

	/**
	 * Checks every item of the given group except those whose getFileSize() is 0, returning false
	 * at the first path the listener reports as unchecked. A group with no such items counts as
	 * all selected. The listener is used without a null check, so it must be set before selection
	 * mode is turned on.
	 */
	public boolean isAllSelected(int position) {
	    boolean result = false;
	    for (int i = 0; i < items.size(); i++) {
	        if (items.get(i).getPosition() != position) continue;
	        if (items.get(i).getFileSize() == 0) continue;
	        if (!listener.isChecked(items.get(i).getImageInfo().getPath())) {
	            return result;
            }
        }
        result = true;
        return result;
    }

    private String getDateGroupTitle(int position) {
	    String title = "";
        // 0 maps to the recent-seven-days title, 1 to the week-earlier title, and any other value
        // to the month-earlier title.
        if (position == 0) {
            title = ResourceUtils.getString(R.string.recent_7_days);
        } else if (position == 1) {
            title = ResourceUtils.getString(R.string.a_week_earlier);
        } else {
            title = ResourceUtils.getString(R.string.a_month_earlier);
        }

        return title;
    }

	@Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
		if (listener != null) {
            ChatImageInfo info = (ChatImageInfo) v.getTag();
			switch (v.getId()) {
				case R.id.album_gridview_item_img:
				case R.id.album_gridview_item_selected:
                    String key = info.getImageInfo().getPath();
                    // In selection mode a checked path goes to isSelectable and an unchecked one
                    // to isSelected, and the list refreshes only when that call returns true.
                    // Outside selection mode the context is cast to ChatPhotoPreviewActivity, so
                    // it must be one, and it receives the item's getFileSize() value.
                    if (this.selectionMode) {
                        if (listener.isChecked(key)) {
                            if (listener.isSelectable(key)) {
                                notifyDataSetChanged();
                            }
                        } else {
                            if (listener.isSelected(key)) {
                                notifyDataSetChanged();
                            }
                        }
                    } else {
                        ((ChatPhotoPreviewActivity) context).openImage(info.getFileSize());
				    }
					break;
                case R.id.file_header_selected:
                    // Collects the group's paths with the same zero-size exclusion as
                    // isAllSelected, so the label and the action cover the same images.
                    String action = (String) v.getTag(R.id.tag_first);
                    HashSet<String> paths = new HashSet<>();
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).getPosition() != info.getPosition()) continue;
                        if (items.get(i).getFileSize() == 0) continue;
                        paths.add(items.get(i).getImageInfo().getPath());
                    }
                    String select = ResourceUtils.getString(R.string.select);
                    boolean success = false;
                    // If the stored label equals the select string, the set goes to onSelectionSet
                    // and the refresh depends on its result. Otherwise each path goes to
                    // isSelectable with its result ignored, and the list always refreshes.
                    if (select.equals(action)) {
                        success = listener.onSelectionSet(paths);
                    } else {
                        for (String path : paths) {
                            listener.isSelectable(path);
                        }
                        success = true;
                    }
                    if (success) {
                        notifyDataSetChanged();
                    }
                    break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Acts only outside selection mode: it clears the selection, hands the pressed path to
		// isSelected and refreshes. Returning false leaves the long press unconsumed, so a click
		// can still follow on release.
		if (!selectionMode) {
            ChatImageInfo info = (ChatImageInfo) v.getTag();
            listener.clearSelection();
            listener.isSelected(info.getImageInfo().getPath());
            notifyDataSetChanged();
        }
		return false;
	}

	class ImageHolder extends RecyclerView.ViewHolder {
		AsyImageView imageView;
        ImageView checkBox;
		ImageView videoIcon;

		public ImageHolder(View v) {
			super(v);
			RelativeLayout rl = v.findViewById(R.id.album_gridview_item_rl);
			imageView =  v.findViewById(R.id.album_gridview_item_img);
			videoIcon =  v.findViewById(R.id.album_video_icon);
			checkBox =v.findViewById(R.id.album_gridview_item_selected);
			// The cell container is a square one quarter of the screen width, for example 270
			// pixels on a 1080-pixel-wide screen.
			int size = AppCommonUtils.getScreenWidth(context) / 4;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
			rl.setLayoutParams(params);
		}
	}

    class HeaderHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView selectButton;
        RelativeLayout headerRow;
        public HeaderHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.file_header_title);
            this.selectButton = view.findViewById(R.id.file_header_selected);
            this.headerRow = view.findViewById(R.id.file_header_rl);
        }
    }
}
