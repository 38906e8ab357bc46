/*
 * Lists files and albums for picking, with the picked set kept in static collections on
 * SDCardActivity instead of in the adapter. Entries flagged nativeFile are tracked by path and the
 * others by File object, and isFileSelected checks the matching collection. On each bind, the
 * checkbox image is set from that state. A checkbox tap toggles membership and then reports the
 * path to the listener, while a tap on the rest of the row opens a preview.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.activities.SDCardActivity;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.utils.File;
import im.xinda.youdu.utils.FileIconHelper;

import java.util.List;

public class FileSelectorAdapter extends BaseAdapter {
    private Context context;
    private List<File> files;
    private OnStringSelectListener listener;

    public FileSelectorAdapter(Context context, List<File> files) {
        this.context = context;
        this.files = files;
    }

    public void setListener(OnStringSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.file_selector_item, null);
            holder.checkButton = (ImageButton) convertView.findViewById(R.id.file_selected);
            holder.nameView = (TextView) convertView.findViewById(R.id.name_textview);
            holder.iconView = (AsyImageView) convertView.findViewById(R.id.file_icon);
            holder.sizeView = (TextView) convertView.findViewById(R.id.size_textview);
            holder.selectLayout = (LinearLayout) convertView.findViewById(R.id.file_select_ll);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Captured by the click lambdas below. The lambdas are replaced on each bind, so a
        // recycled row acts on the file it currently shows.
        final File file = files.get(position);
        if (isFileSelected(file)) {
            holder.checkButton.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_click));
        } else {
            holder.checkButton.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox));
        }
        // Removes the file when it is already selected and adds it otherwise, keyed by path or
        // File in the same way isFileSelected checks. The adapter does not redraw here. The
        // listener gets the path afterwards in both cases.
        holder.checkButton.setOnClickListener(v -> {
            if (isFileSelected(file)) {
                if (file.nativeFile) {
                    SDCardActivity.removePath(file.path);
                } else {
                    SDCardActivity.removeFile(file);
                }
            } else {
                if (file.nativeFile) {
                    SDCardActivity.addPath(file.path);
                } else {
                    SDCardActivity.addFile(file);
                }
            }

            if (listener != null) {
                listener.onSelected(file.path);
            }
        });
        // The size view is hidden on every bind, so rows show only the icon and the name.
        holder.sizeView.setVisibility(View.GONE);
        holder.nameView.setText(file.getName());
        // Entries with isFile get a static icon chosen by suffix. Other entries are loaded from
        // their path through ImageLoader with the ALBUM flag, and tapping them opens the single
        // photo viewer instead of the chat file viewer.
        if (file.isFile) {
            holder.iconView.setImageDrawable(context.getResources().getDrawable(FileIconHelper.getIconId(file.getSuffix())));
        } else {
            ImageLoader.getInstance().loadImage(holder.iconView, file.path, ImageLoader.Flag.ALBUM);
        }
        holder.selectLayout.setOnClickListener(v -> {
            if (file.isFile) {
                UIFileInfo uiFileInfo = MessageUtils.toUIFileInfo(file);
                ActivityLauncher.openChatFile(context, uiFileInfo, file.getSessionId(), file.getMsgId());
            } else {
                ActivityLauncher.openSinglePhoto(context, file.path, "", 0);
            }
        });

        return convertView;
    }

    /**
     * && binds tighter than ||, so this reads as: a native file whose path is stored, or a
     * non-native file whose File object is stored.
     */
    public boolean isFileSelected(File file) {
        return file.nativeFile && SDCardActivity.containsPath(file.path)
                || !file.nativeFile && SDCardActivity.containsFile(file);
    }

    class ViewHolder {
        ImageButton checkButton;
        TextView nameView;
        AsyImageView iconView;
        TextView sizeView;
        LinearLayout selectLayout;
    }
}
