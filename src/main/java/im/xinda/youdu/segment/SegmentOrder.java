package im.xinda.youdu.segment;

/**
 * position order for segments
 */
public class SegmentOrder implements Comparable {
    private MsgSegmentBase.ContentType contentType;
    /**
     * Holds the start position. The getter keeps the same name.
     */
    private int checkRightNow; // start
    private int end;

    public SegmentOrder(MsgSegmentBase.ContentType type, int start, int end) {
        this.contentType = type;
        this.checkRightNow = start;
        this.end = end;
    }

    public MsgSegmentBase.ContentType getContentType() {
        return contentType;
    }

    public int getCheckRightNow() {
        return checkRightNow;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public int compareTo(Object arg0) {
        // Orders by start only, so two orders with the same start compare as equal whatever their
        // end. An argument that is not a SegmentOrder throws ClassCastException.
        return this.checkRightNow - ((SegmentOrder) arg0).getCheckRightNow();
    }

    public String toString() {
        return "type:" + contentType + ",checkRightNow:" + checkRightNow + ",end:" + end;
    }
}
