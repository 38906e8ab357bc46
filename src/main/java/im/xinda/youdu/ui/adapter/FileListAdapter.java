/*
 * Shows files grouped by time range in a RecyclerView, with a header row placed before each run of
 * files that share a time type, and supports a multi-select mode. The flat files list mixes
 * headers (view type 1) and files (view type 0). setFiles builds this list, and removeFiles prunes
 * it along with any headers left empty. Selection state lives behind the SelectionListener: every
 * check, toggle and bulk select goes through it, and the adapter only redraws afterwards.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.widget.FileCoverView;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.File;
import im.xinda.youdu.utils.FileIconHelper;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    private Context context;
    private List<File> files;
    private SelectionListener selectionCallback;
    private Bitmap checkedBitmap;
    private Bitmap uncheckedBitmap;
    /**
     * Set by setSelectionMode. It decides whether checkboxes and header labels show and whether a
     * tap toggles a file or opens it.
     */
    private boolean selectionMode;

    public FileListAdapter(Context context, List<File> fileList) {
        this.context = context;
        this.selectionMode = false;
        setFiles(fileList);
        // A file the callback reports as checked is drawn with uncheckedBitmap (the checkbox_click
        // image); any other file is drawn with checkedBitmap (the checkbox image).
        checkedBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.checkbox)).getBitmap();
        uncheckedBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.checkbox_click)).getBitmap();
    }

    public void setSelectionCallback(SelectionListener selectionCallback) {
        this.selectionCallback = selectionCallback;
    }

    /**
     * For each path, only the first matching entry is removed, and paths not in the list are
     * skipped. Each removal is announced at the index the entry holds before the list shrinks.
     */
    public void removeFiles(Set<String> paths) {
        for (String path : paths) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).path.equals(path)) {
                    notifyItemRemoved(i);
                    files.remove(i);
                    break;
                }
            }
        }

        // drop section headers that no longer have any files under them
        while (files.size() > 0 && files.get(files.size() - 1).isSectionHeader()) {
            notifyItemRemoved(files.size() - 1);
            files.remove(files.size() - 1);
        }

        // A header directly followed by another header has lost all its files, so the earlier
        // header is removed and i steps back to recheck the new neighbour. For example, removing a
        // from [H0, a, H1, b] leaves [H0, H1, b], and this loop turns that into [H1, b].
        for (int i = 1; i < files.size(); i++) {
            if (files.get(i).isSectionHeader() && files.get(i - 1).isSectionHeader()) {
                notifyItemRemoved(i - 1);
                files.remove(i - 1);
                i--;
            }
        }
    }

    public File findFile(String path) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).path.equals(path))
                return files.get(i);
        }
        return null;
    }

    /**
     * Reuses the same list instance and rebuilds it from fileList, adding a header whenever a
     * file's time type differs from the previous file's. For example, types [0, 0, 1, 2] give [H0,
     * f, f, H1, f, H2, f], while [0, 1, 0] gives three headers. A null fileList leaves the list
     * empty.
     */
    public void setFiles(List<File> fileList) {
        if (files == null)
            files = new ArrayList<>();
        else
            files.clear();
        if (fileList != null) {
            // Starting at -2 makes the first file always open a header, unless a file itself has
            // time type -2.
            int currentTimeType = -2;
            for (File f : fileList) {
                if (currentTimeType != f.getTimeType()) {
                    currentTimeType = f.getTimeType();
                    // A header entry is a File with an empty path, marked as a header and carrying
                    // its group's time type.
                    File header = new File("");
                    header.setSectionHeader(true);
                    header.setTimeType(f.getTimeType());
                    files.add(header);
                }
                files.add(f);
            }
        }
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Rebinds every row so that checkboxes and header labels appear or disappear.
        notifyItemRangeChanged(0, files.size());
    }

    @Override
    public int getItemViewType(int position) {
        return files.get(position).isSectionHeader() ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0: {
                View view = LayoutInflater.from(context).inflate(R.layout.file_item, parent, false);
                return new FileViewHolder(view);
            }
            case 1: {
                View view = LayoutInflater.from(context).inflate(R.layout.file_header_item, parent, false);
                return new HeaderViewHolder(view);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        File file = files.get(position);
        if (viewHolder instanceof FileViewHolder) {
            FileViewHolder fileHolder = AppCommonUtils.castTo(viewHolder);
            if (file != null) {
                String ext = file.getNameSuffix();
                fileHolder.sizeView.setText(FileUtils.buildFileInfo(file.getName(), file.time, file.len));
                // Shows the name without its suffix by cutting off as many trailing characters as
                // the suffix has.
                fileHolder.nameView.setText(file.getName().substring(0, file.getName().length() - ext.length()));
                fileHolder.coverView.setCollected(file.isCollected());
                fileHolder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
                if (selectionMode) {
                    // Checked state is asked of the callback on each bind. With no callback, every
                    // file is drawn as not checked.
                    fileHolder.checkBox.setImageBitmap((selectionCallback != null && selectionCallback.isChecked(file.path)) ? uncheckedBitmap : checkedBitmap);
                }
                fileHolder.coverView.setImageDrawable(context.getResources().getDrawable(FileIconHelper.getIconId(ext)));
                // Both clickable views carry the File in their tag so the shared onClick and
                // onLongClick can tell which row was hit.
                fileHolder.checkBox.setTag(file);
                fileHolder.fileLayout.setTag(file);

                fileHolder.checkBox.setOnClickListener(this);
                fileHolder.fileLayout.setOnClickListener(this);
                fileHolder.fileLayout.setOnLongClickListener(this);
            }
        } else if (viewHolder instanceof HeaderViewHolder) {
            String title = getHeaderTitle(file.getTimeType());
            HeaderViewHolder headerHolder = AppCommonUtils.castTo(viewHolder);
            if (headerHolder != null) {
                headerHolder.titleView.setText(title);
                headerHolder.selectView.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
                if (selectionMode) {
                    // The label reads cancel when every file in the group is checked and select
                    // otherwise. The label text is stored under tag_first so that onClick knows
                    // which action the tap stands for.
                    String itemText = isTimeGroupSelected(file.getTimeType()) ? ResourceUtils.getString(R.string.cancel) : ResourceUtils.getString(R.string.select);
                    headerHolder.selectView.setText(itemText);
                    headerHolder.selectView.setOnClickListener(this);
                    headerHolder.selectView.setTag(file);
                    headerHolder.selectView.setTag(R.id.tag_first, itemText);
                }
            }
        }
    }

    /**
     * Scans the whole list for non-header entries of this time type and returns false at the first
     * one the callback does not report as checked. A group with no files counts as selected.
     */
    public boolean isTimeGroupSelected(int timeType) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getTimeType() == timeType && !files.get(i).isSectionHeader()) {
                if (!selectionCallback.isChecked(files.get(i).path)) {
                    return false;
                }
            }
        }
        return true;
    }

    private String getHeaderTitle(int timeType) {
        // 0 maps to the last seven days, 1 to a week earlier, and any other type to a month
        // earlier.
        return timeType == 0 ? ResourceUtils.getString(R.string.recent_7_days)
                : (timeType == 1 ? ResourceUtils.getString(R.string.a_week_earlier) : ResourceUtils.getString(R.string.a_month_earlier));
    }

    @Override
    public int getItemCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public void onClick(View v) {
        // Without a callback, taps do nothing, including opening a file.
        if (selectionCallback == null) {
            return;
        }

        File file = (File) v.getTag();
        switch (v.getId()) {
            case R.id.cbSelected:
            case R.id.ll_file_view:
                String path = file.path;
                // In selection mode, a checked path goes to isSelectable and an unchecked one to
                // isSelected, and then all rows redraw. Outside selection mode, the file opens in
                // the chat file viewer using its session and message id.
                if (selectionMode) {
                    if (this.selectionCallback.isChecked(path)) {
                        this.selectionCallback.isSelectable(path);
                    } else {
                        this.selectionCallback.isSelected(path);
                    }
                    notifyDataSetChanged();
                } else {
                    UIFileInfo uiFileInfo = MessageUtils.toUIFileInfo(file);
                    ActivityLauncher.openChatFile(context, uiFileInfo, file.getSessionId(), file.getMsgId());
                }
                break;
            case R.id.file_header_selected:
                // The stored label, not the current state, picks the action. The select label
                // passes every path in the group to onSelectionSet and redraws only if that call
                // returns true. Any other label calls isSelectable on each path and always
                // redraws.
                String text = (String) v.getTag(R.id.tag_first);
                HashSet<String> paths = new HashSet<>();
                for (int i = 0; i < files.size(); i++) {
                    if (files.get(i).getTimeType() == file.getTimeType() && !files.get(i).isSectionHeader()) {
                        paths.add(files.get(i).path);
                    }
                }
                boolean result = true;
                if (ResourceUtils.getString(R.string.select).equals(text)) {
                    result = this.selectionCallback.onSelectionSet(paths);
                } else {
                    for (final String pathItem : paths) {
                        this.selectionCallback.isSelectable(pathItem);
                    }
                }
                if (result) {
                    notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Acts only outside selection mode and with a callback set: it clears the selection, marks
        // the pressed file, redraws, and returns true to consume the press. This method does not
        // change selectionMode itself.
        if (!selectionMode && selectionCallback != null) {
            File file = (File) v.getTag();
            this.selectionCallback.clearSelection();
            this.selectionCallback.isSelected(file.path);
            notifyDataSetChanged();
            return true;
        }
        return false;
    }


    class FileViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        FileCoverView coverView;
        ImageView checkBox;
        TextView sizeView;
        LinearLayout selectLayout;
        LinearLayout fileLayout;
        View divider;

        public FileViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name_textview);
            coverView = (FileCoverView) itemView.findViewById(R.id.file_icon);
            checkBox = (ImageView) itemView.findViewById(R.id.cbSelected);
            sizeView = (TextView) itemView.findViewById(R.id.bottom_textview);
            selectLayout = (LinearLayout) itemView.findViewById(R.id.file_select_ll);
            fileLayout = (LinearLayout) itemView.findViewById(R.id.ll_file_view);
            divider = itemView.findViewById(R.id.line);
            divider.setVisibility(View.VISIBLE);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView selectView;
        RelativeLayout headerLayout;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.file_header_title);
            selectView = (TextView) itemView.findViewById(R.id.file_header_selected);
            headerLayout = (RelativeLayout) itemView.findViewById(R.id.file_header_rl);
        }
    }
}
