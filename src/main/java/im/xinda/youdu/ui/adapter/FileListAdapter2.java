/*
 * Lists the entries of one directory for a file picker and reports taps as full paths.
 * loadDirectory fills and sorts the shared files list. getCount, getItemViewType, getView and
 * onClick all index that list by position, so a reload must be followed by a refresh of the list
 * view. getView builds file rows with a checkbox and folder rows with only a name, and stamps each
 * clickable view with its position. onClick turns that position back into a path for the listener.
 * Selection is not held here; it is asked of the hosting SDCardFileActivity on each bind.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.activities.SDCardFileActivity;
import im.xinda.youdu.ui.widget.FileCoverView;
import im.xinda.youdu.utils.FileIconHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListAdapter2 extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private List<File> files = new ArrayList<>();
    private Bitmap uncheckedBitmap;
    private Bitmap checkedBitmap;
    private String currentPath;
    private OnStringSelectListener listener;

    public FileListAdapter2(Context context, String initPath) {
        this.context = context;
        loadDirectory(initPath);
        // A selected path shows the image decoded from checkbox_click, kept in uncheckedBitmap,
        // and any other path the one from checkbox, kept in checkedBitmap.
        checkedBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.checkbox)).getBitmap();
        uncheckedBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.checkbox_click)).getBitmap();
    }

    public void setListener(OnStringSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list rather than appending, and does not call notifyDataSetChanged, so a caller
     * whose list is on screen must do that afterwards.
     */
    public void loadDirectory(String path) {
        currentPath = path;
        File[] temp = new File(path).listFiles();
        files.clear();
        // listFiles returns null when the path is not a readable directory, which leaves the list
        // empty.
        if(temp!=null) {
            for (int i = 0; i < temp.length; i++) {
                // Skips names starting with a dot and entries whose length() is 0.
                if (!temp[i].getName().startsWith(".") && temp[i].length() > 0)
                    files.add(temp[i]);
            }
            // directories first, then by path
            Collections.sort(files, (file1, file2) -> {
                boolean isFirstDir = file1.isDirectory();
                boolean isSecondDir = file2.isDirectory();
                // If both are directories or both are files, plain string order of the full path
                // applies, e.g. /sd/a.txt before /sd/b.txt; otherwise the directory sorts first.
                if (isFirstDir && isSecondDir || !isFirstDir && !isSecondDir) {
                    return file1.getPath().compareTo(file2.getPath());
                } else  if (isFirstDir) {
                    return -1;
                } else {
                    return 1;
                }
            });
        }
        currentPath = path;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the File.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks a directory row and 0 a file row, matching the two types from getViewTypeCount
        // and the viewType stored in each holder.
        return files.get(position).isDirectory()?1:0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    class BaseHolder {
        int viewType;
    }

    class FileHolder extends BaseHolder {
        TextView nameText;
        TextView sizeText;
        FileCoverView iconView;
        LinearLayout container;
        ImageView checkBox;
    }

    class FolderHolder extends BaseHolder {
        TextView nameText;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        BaseHolder tag = null;
        boolean needBuild = convertView == null;
        if (!needBuild) {
            tag = (BaseHolder)convertView.getTag();
            // A recycled row of the other kind cannot be rebound, because a folder holder lacks
            // the file fields, so a fresh view is inflated instead.
            if (tag.viewType != getItemViewType(i)) {
                needBuild = true;
            }
        }
        if (needBuild) {
            switch (getItemViewType(i)) {
                case 0:
                    FileHolder holder = new FileHolder();
                    convertView =  View.inflate(context, R.layout.file_item, null);
                    holder.nameText = (TextView) convertView.findViewById(R.id.name_textview);
                    holder.sizeText = (TextView) convertView.findViewById(R.id.bottom_textview);
                    holder.iconView = (FileCoverView) convertView.findViewById(R.id.file_icon);
                    holder.checkBox = (ImageView) convertView.findViewById(R.id.cbSelected);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.container = (LinearLayout) convertView.findViewById(R.id.ll_file_view);
                    holder.viewType = getItemViewType(i);
                    convertView.setTag(holder);
                    break;
                case 1:
                    FolderHolder folderHolder = new FolderHolder();
                    convertView = View.inflate(context, R.layout.folder_item, null);
                    folderHolder.viewType = getItemViewType(i);
                    folderHolder.nameText = (TextView) convertView.findViewById(R.id.name_textview);
                    convertView.setTag(folderHolder);

                    break;
            }

           tag = (BaseHolder)convertView.getTag();
        }
        File file = files.get(i);
        // The extension's length is cut from the end of the shown name, and the extension picks
        // the icon. The context cast means this adapter only works inside SDCardFileActivity.
        if (!file.isDirectory()) {
            String name = file.getName();
            String ext = FileUtils.getExtension(name);
            ((FileHolder)tag).sizeText.setText(FileUtils.getFileInfo(file));
            ((FileHolder)tag).nameText.setText(name.substring(0, name.length() - ext.length()));
            ((FileHolder)tag).iconView.setImageDrawable(context.getResources().getDrawable(FileIconHelper.getIconId(ext)));
            ((FileHolder)tag).checkBox.setImageBitmap(((SDCardFileActivity)context).isFileSelected(file.getPath())?uncheckedBitmap:checkedBitmap);
            ((FileHolder) tag).container.setOnClickListener(this);
            ((FileHolder) tag).checkBox.setOnClickListener(this);
            ((FileHolder) tag).container.setTag(R.id.tag_first, i);
            ((FileHolder) tag).checkBox.setTag(R.id.tag_first, i);
        } else {
            ((FolderHolder)tag).nameText.setText(file.getName());
        }
        // Every row carries its position under tag_first and forwards clicks here; a file row's
        // container and checkbox carry the same position.
        convertView.setOnClickListener(this);
        convertView.setTag(R.id.tag_first, i);
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // Reads back the position stamped in getView and reports that entry's full path; nothing
        // happens without a listener.
        Integer position = (Integer) view.getTag(R.id.tag_first);
        if (listener != null) {
            listener.onSelected(files.get(position).getPath());
        }
    }
}
