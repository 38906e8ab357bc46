/*
 * Describes an image segment by id, pixel height and width, name, byte size, path and two flags:
 * one for GIF and one for original versus thumbnail. The constructor fixes content type IMAGE,
 * whose value 101 has no SEGMENT_TYPE constant, so msgType starts at 101.
 */
package im.xinda.youdu.segment;

import java.io.Serializable;

public class ImageSegment extends MsgSegmentBase implements Serializable {

    private String id;
    private int height;
    private int width;
    private String name;
    private long size;
    private String filePath;
    /**
     * Both flags start false, so a new segment is neither a GIF nor an original image until setGif
     * or setIsOrig is called.
     */
    private boolean gif;
    private boolean orig = false; // 原图还是缩略图

    public ImageSegment() {
        super(ContentType.IMAGE);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGif() {
        return gif;
    }

    public void setGif(boolean gif) {
        this.gif = gif;
    }

    public boolean isOrig() {
        return orig;
    }

    public void setIsOrig(boolean orig) {
        this.orig = orig;
    }
}
