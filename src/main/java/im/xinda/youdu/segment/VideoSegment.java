/*
 * Describes a video segment with id, time, byte size, name, width, height and path, all filled by
 * setters after construction. The constructor sets content type VIDEO, giving msgType 13, not
 * VIDEO_PREVIEW's 104.
 */
package im.xinda.youdu.segment;

import java.io.Serializable;

public class VideoSegment extends MsgSegmentBase implements Serializable {
    private String id;
    private int time;
    private long size;
    private String name;
    /**
     * Width and height are ints like time, while size is a long so byte counts above the int range
     * fit.
     */
    private int width;
    private int height;
    private String filePath;

    public VideoSegment() {
        super(ContentType.VIDEO);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
