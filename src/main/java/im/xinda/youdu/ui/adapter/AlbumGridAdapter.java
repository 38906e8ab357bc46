/*
 * Backs a RecyclerView grid of album media cells mixed with section headers, all read by position
 * from one MediaList. Each header stands for the items that share its time type, and in select
 * mode it shows a button that checks or clears that whole group. Checked state is held by the
 * SelectionListener, not here: binds and clicks ask it, and clicks refresh the grid only when its
 * answers report a change. Tags on the bound views carry the Image, and the header's button label,
 * from binding to the click handlers. removeFiles also drops headers left with no items.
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
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.utils.File;
import im.xinda.youdu.utils.Image;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.MediaList;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.HashSet;
import java.util.Set;

public class AlbumGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    private MediaList files;
    /**
     * Answers which paths are checked; while it is null, clicks are ignored and image cells bind
     * unchecked.
     */
    private SelectionListener listener;
    /**
     * When true, cells show checkboxes, headers show their select button, and taps toggle
     * selection instead of doing nothing.
     */
    private boolean selectMode;

    public AlbumGridAdapter(Context context, MediaList files) {
        this.context = context;
        this.files = files;
        this.selectMode = false;
    }

    /**
     * For each path, only the first matching entry is removed, and paths not present are skipped.
     * Each removal is notified at its index before the list shifts, so later notifications match
     * the shrinking list. Example: removing c from [H0, a, b, H1, c] leaves H1 trailing, and the
     * next loop removes it. An empty set removes no items but still runs both header clean-ups.
     */
    public void removeFiles(Set<String> pathSet) {
        for(String path : pathSet) {
            for(int i = 0; i < files.size (); i++) {
                if(files.get (i).path.equals (path)) {
                    notifyItemRemoved(i);
                    files.getList().remove (i);
                    break;
                }
            }
        }
        // drop section headers left at the end without items
        while(files.size () > 0) {
            // Repeats until the last entry is an item or the list is empty, so several trailing
            // headers are all removed.
            if(files.get (files.size () - 1).isSectionHeader ()) {
                notifyItemRemoved(files.size () - 1);
                files.getList().remove (files.size () - 1);
            }else {
                break;
            }
        }

        // drop section headers directly followed by another header
        for(int i = 1; i < files.size (); i++) {
            if(files.get (i).isSectionHeader () && files.get (i - 1).isSectionHeader ()) {
                notifyItemRemoved(i - 1);
                files.getList().remove (i - 1);
                // Stepping back re-checks index i against its new predecessor. Example: [H0, H1,
                // H2, a] loses H0 and then H1, ending as [H2, a].
                i--;
            }
        }
    }

    /**
     * Linear scan that returns the first entry for which equals(path) holds, or null when none
     * does.
     */
    public File findFile(String path) {
        for(int i = 0; i < files.size (); i++) {
            if(files.get (i).equals (path)) {
                return files.get (i);
            }
        }
        return null;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Rebinds every position so that checkboxes and header buttons appear or disappear at once.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyItemRangeChanged(0, files.size ());
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks a section header and 0 an image cell; onCreateViewHolder handles exactly these
        // two values.
        return files.get (position).isSectionHeader () ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0: {
                View imageItemView = LayoutInflater.from(context).inflate(R.layout.album_image_item,
                        parent, false);
                viewHolder = new ImageViewHolder(imageItemView);
                break;
            }
            case 1: {
                View headerView = LayoutInflater.from(context).inflate(R.layout.file_header_item,
                        parent, false);
                viewHolder = new HeaderViewHolder(headerView);
                break;
            }
        }
        return viewHolder;
    }

    /**
     * True when every non-header entry with this time type is checked; the scan stops at the first
     * unchecked one. A group with no items therefore counts as selected. Example: items a and b in
     * group 1, with only a checked, gives false.
     */
    public boolean isGroupSelected(int timeType) {
        boolean selected = true;
        for(int i = 0; i < files.size (); i ++) {
            if(files.get (i).getTimeType () == timeType) {
                if(!files.get (i).isSectionHeader ()) {
                    if (!listener.isChecked (files.get (i).path)){
                        selected = false;
                        break;
                    }
                }
            }
        }
        return selected;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final Image file = files.get (position);
        if (viewHolder instanceof ImageViewHolder) {
            ImageViewHolder holder = AppCommonUtils.castTo (viewHolder);
            // Type 1 marks a video, which gets the play overlay icon.
            holder.videoIcon.setVisibility (file.type == 1 ? View.VISIBLE : View.GONE);
            holder.selectedIcon.setVisibility (selectMode ? View.VISIBLE : View.GONE);
            ImageLoader.getInstance().loadImage(holder.image, file.path, ImageLoader.Flag.ALBUM);
            // A checked cell is dimmed by a white filter at alpha 125 of 255, and its checkbox
            // drawable is swapped.
            if(selectMode && listener != null && listener.isChecked(file.path)) {
                holder.image.setColorFilter (Color.argb (125, 255, 255, 255));
                holder.selectedIcon.setImageResource (R.drawable.checkbox_click);
            } else {
                holder.image.setColorFilter (null);
                holder.selectedIcon.setImageResource (R.drawable.checkbox_gallary);
            }
            // The Image goes on both clickable views so the click handlers can recover it without
            // knowing the position.
            holder.selectedIcon.setTag (files.get (position));
            holder.image.setTag (files.get (position));
            holder.image.setOnClickListener (this);
            holder.image.setOnLongClickListener (this);
        } else if (viewHolder instanceof HeaderViewHolder) {
            String title = getTimeTypeTitle (file.getTimeType());
            HeaderViewHolder holder = AppCommonUtils.castTo (viewHolder);
            holder.title.setText (title);
            holder.selectButton.setVisibility (selectMode ? View.VISIBLE : View.GONE);

            if(selectMode) {
                // The label shows cancel when the whole group is already checked. The same text is
                // stored under tag_first, and on click it decides whether to select or clear the
                // group.
                String selectText = isGroupSelected (file.getTimeType ()) ? ResourceUtils.getString(R.string.cancel) : ResourceUtils.getString(R.string.select);
                holder.selectButton.setText (selectText);
                holder.selectButton.setOnClickListener (this);
                holder.selectButton.setTag (files.get (position));
                holder.selectButton.setTag (R.id.tag_first, selectText);
            }
        }
    }

    /**
     * 0 maps to the last seven days, 1 to a week earlier, and any other value to a month earlier.
     */
    private String getTimeTypeTitle(int timeType) {
        return (timeType == 0 ?
                ResourceUtils.getString(R.string.recent_7_days)
                : timeType == 1 ? ResourceUtils.getString(R.string.a_week_earlier)
                : ResourceUtils.getString(R.string.a_month_earlier));
    }

    @Override
    public int getItemCount() {
        return files.size ();
    }

    @Override
    public void onClick(View v) {
        // With no listener, every click is ignored, including header buttons.
        if(listener != null) {
            Image file = (Image) v.getTag ();
            switch (v.getId ()) {
                case R.id.album_gridview_item_img : case R.id.album_gridview_item_selected:
                    String path = file.path;
                    if (selectMode) {
                        // For a checked path, the grid refreshes only if isSelectable returns
                        // true. For an unchecked one, it refreshes if isSelected returns true.
                        boolean done = false;
                        if (listener.isChecked(path)) {
                            if (listener.isSelectable(path)) {
                                done = true;
                            }
                        } else {
                            done = listener.isSelected(path);
                        }
                        if (done) notifyDataSetChanged();
                    }
                    break;
                case R.id.file_header_selected :
                    boolean done = false;
                    String tagText = (String) v.getTag(R.id.tag_first);
                    // Gathers the paths of all non-header entries in the tapped header's time
                    // group.
                    HashSet<String> pathSet = new HashSet<String>();
                    for(int i = 0; i < files.size (); i ++) {
                        if(files.get (i).getTimeType () == file.getTimeType ()) {
                            if(!files.get (i).isSectionHeader ())
                                pathSet.add (files.get (i).path);
                        }
                    }
                    // The select label hands the whole set to onSelectionSet and refreshes only if
                    // it reports success. Any other label calls isSelectable on each path, ignores
                    // the results and always refreshes.
                    if(ResourceUtils.getString(R.string.select).equals(tagText)) {
                        done = listener.onSelectionSet(pathSet);
                    } else {
                        for(String itemPath : pathSet) {
                            listener.isSelectable(itemPath);
                        }
                        done = true;
                    }
                    if(done) notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if(!selectMode) {
            Image file = (Image) v.getTag ();
            listener.clearSelection ();
            listener.isSelected (file.path);
            notifyDataSetChanged();
        }
        return false;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        AsyImageView image;
        ImageView videoIcon, selectedIcon;

        public ImageViewHolder(View itemView) {
            super(itemView);
            View imageLayout = itemView.findViewById(R.id.album_gridview_item_rl);
            image = (AsyImageView) itemView.findViewById(R.id.album_gridview_item_img);
            videoIcon = (ImageView) itemView.findViewById(R.id.album_video_icon);
            selectedIcon = (ImageView) itemView.findViewById(R.id.album_gridview_item_selected);

            // Cells are square at a quarter of the screen width; a 1080 px screen gives 270 × 270
            // cells.
            int screenW = AppCommonUtils.getScreenWidth (context);
            int width = screenW / 4;
            imageLayout.setLayoutParams (new RelativeLayout.LayoutParams (width, width));
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView selectButton;
        RelativeLayout headerLayout;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.file_header_title);
            selectButton = (TextView) itemView.findViewById(R.id.file_header_selected);
            headerLayout = (RelativeLayout) itemView.findViewById(R.id.file_header_rl);
        }
    }
}
