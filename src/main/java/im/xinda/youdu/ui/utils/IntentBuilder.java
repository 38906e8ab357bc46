/*
 * Packs lists of file paths, and optionally attachment ids, into an Intent as numbered string
 * extras or as a single list extra, so the receiver can read them back by count and index.
 */
package im.xinda.youdu.ui.utils;

import android.content.Intent;

import im.xinda.youdu.utils.File;

import java.util.ArrayList;
import java.util.List;

public class IntentBuilder {
    /**
     * Writes a "size" count, the "isOrig" flag and entries "path0" to "path{size-1}". A null list
     * gives an Intent with no extras at all, so the reader finds no "size" key.
     */
    public static Intent buildPathIntent(List<String> list, boolean isOrig) {
        Intent intent = new Intent();

        if (list != null) {
            intent.putExtra("size", list.size());
            intent.putExtra("isOrig", isOrig);
            for (int i = 0; i < list.size(); i++) {
                intent.putExtra("path" + i, list.get(i));
            }
        }
        return intent;
    }

    /**
     * Both lists must be non-null. Paths and ids get separate counts ("pathSize", "idSize"), so
     * each list is read back by its own length.
     */
    public static Intent buildPathIdIntent(ArrayList<String> path, ArrayList<File> files) {
        Intent intent = new Intent();
        intent.putExtra("pathSize", path.size());
        for (int i = 0; i < path.size(); i++) {
            intent.putExtra("path" + i, path.get(i));
        }
        intent.putExtra("idSize", files.size());
        for (int i = 0; i < files.size(); i++) {
            intent.putExtra("id" + i, files.get(i).getMessageAttachmentId());
        }
        return intent;
    }

    public static Intent buildIndexIntent(ArrayList<String> path, int index, boolean send) {
        Intent intent = new Intent();
        intent.putExtra("send", send);
        intent.putExtra("index", index);
        intent.putStringArrayListExtra("list", path);
        return intent;
    }

}
