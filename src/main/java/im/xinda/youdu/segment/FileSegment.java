/*
 * Describes a file attachment by id, name, byte size and path, with content type FILE (value 3,
 * matching SEGMENT_TYPE_FILE) set by the constructor. The fields stay null or 0 until the setters
 * fill them, and nothing here checks their values.
 */
package im.xinda.youdu.segment;

import java.io.Serializable;

public class FileSegment extends MsgSegmentBase implements Serializable {
    private String id;
    private String name;
    private long size;
    private String filePath; // 本地文件存储路径

    public FileSegment() {
        super(ContentType.FILE);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
