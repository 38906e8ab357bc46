/*
 * Carries one audio attachment of a message: its id, time, byte size, name and path, set through
 * plain setters after the constructor fixes the content type to AUDIO, whose value 4 also becomes
 * msgType.
 */
package im.xinda.youdu.segment;

import java.io.Serializable;

public class AudioSegment extends MsgSegmentBase implements Serializable {
    private String id;
    /**
     * Stored as an int, unlike size, which is a long; no unit is set or checked here.
     */
    private int time;
    private long size;
    private String name;
    private String filePath; // 本地文件存储路径

    public AudioSegment() {
        super(ContentType.AUDIO);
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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
