package im.xinda.youdu.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The images and videos of one album, with the album's name.
 */
public class MediaList {

    private final List<Image> list = new ArrayList<>();
    private String dirName;

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getName() {
        return dirName;
    }

    public void add(Image image) {
        list.add(image);
    }

    /**
     * Orders the items as {@link File#compareTo} does.
     */
    @SuppressWarnings("unchecked")
    public void sort() {
        Collections.sort(list);
    }

    public int size() {
        return list.size();
    }

    public int getCount() {
        return list.size();
    }

    public Image get(int index) {
        return list.get(index);
    }

    public Image getItem(int index) {
        return list.get(index);
    }

    public List<Image> getList() {
        return list;
    }

    /**
     * The first item, shown as the album's cover; null for an empty album.
     */
    public Image getCover() {
        return list.isEmpty() ? null : list.get(0);
    }
}
