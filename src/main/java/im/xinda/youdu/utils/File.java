/*
 * Describes a file or message attachment as a serializable value built from a path, a
 * java.io.File, or explicit id, path, length and time. Display name and extension come from the
 * path unless a name is set, and instances sort newest-first by time. Message, session and section
 * fields are plain holders set by callers.
 */
package im.xinda.youdu.utils;

import im.xinda.youdu.lib.utils.StringUtils;

import java.io.Serializable;

public class File implements Serializable, Comparable {
    private String fileId;
    private String name;
    public long id;
    public String path;
    public long len;
    public long time;
    public boolean nativeFile;
    public String sessionId;
    private long msgId;
    /**
     * Starts at -1 until setTimeType is called.
     */
    private int timeType = -1;
    private boolean sectionHeader = false;
    private boolean collected;
    public boolean isFile;
    public long messageAttachmentId;

    public File(long id, String path, long len, long time) {
        this.id = id;
        this.path = path;
        this.len = len;
        this.time = time;
    }

    /**
     * Copies path, length and last-modified time from the java.io.File; id stays 0.
     */
    public File(java.io.File file, boolean isFile) {
        this.path = file.getPath();
        this.len = file.length();
        this.time = file.lastModified();
        this.isFile = isFile;
    }

    // 仅使用path构造
    public File(String path) {
        // id, length and time all start at 0.
        this(0, path, 0, 0);
    }

    @Override
    public String toString() {
        return "file:[id:" + id + ", path:" + path + ", len:" + len + ", time:" + time + "]";
    }

    public String getSuffix() {
        int index = path.lastIndexOf(".");
        // The suffix includes the dot and is taken from the whole path, so "/a/b.txt" gives ".txt"
        // and a path with no dot gives "".
        return index == -1 ? "" : path.substring(index, path.length());
    }

    public String getNameSuffix() {
        String fileName = getName();
        // Unlike getSuffix, this searches only the name from getName, which may be the explicitly
        // set name.
        int index = fileName.lastIndexOf(".");
        return index == -1 ? "" : fileName.substring(index, fileName.length());
    }

    public String getName() {
        String name;
        // A non-empty explicit name wins; otherwise the text after the last '/' is used, so
        // "dir/report.pdf" gives "report.pdf" and a path with no '/' gives "".
        if (!StringUtils.isEmpty(this.name)) {
            name = this.name;
        } else {
            int index = path.lastIndexOf("/");
            name = index == -1 ? "" : path.substring(index + 1, path.length());
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getMessageAttachmentId() {
        return messageAttachmentId;
    }

    public void setMessageAttachmentId(long messageAttachmentId) {
        this.messageAttachmentId = messageAttachmentId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public boolean isSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(boolean sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    @Override
    public int compareTo(Object o) {
        File file = (File) o;
        // The arguments are reversed to give descending order: with times 100 and 200, the item
        // with 200 sorts first. A non-File argument throws ClassCastException from the cast.
        return Long.compare(file.time, this.time);
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }
}
