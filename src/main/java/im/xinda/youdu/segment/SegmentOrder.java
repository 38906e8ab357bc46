/*
 * Records where a segment of a given content type begins and ends, and orders such records by
 * start alone, so a list of them sorts into position order.
 */
package im.xinda.youdu.segment;

/**
 * position order for segments
 */
public class SegmentOrder implements Comparable {
    private MsgSegmentBase.ContentType contentType;
    /**
     * Holds the start position; its getter is getStart.
     */
    private int start;
    private int end;

    public SegmentOrder(MsgSegmentBase.ContentType type, int start, int end) {
        this.contentType = type;
        this.start = start;
        this.end = end;
    }

    public MsgSegmentBase.ContentType getContentType() {
        return contentType;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public int compareTo(Object other) {
        // Returns the difference of the starts, so starts 3 and 8 give -5 and this one sorts
        // first; end and type are not compared, and an argument that is not a SegmentOrder throws
        // ClassCastException.
        return this.start - ((SegmentOrder) other).getStart();
    }

    public String toString() {
        return "type:" + contentType + ",checkRightNow:" + start + ",end:" + end;
    }
}
