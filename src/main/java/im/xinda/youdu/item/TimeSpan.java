package im.xinda.youdu.item;

/**
 * Labelled time range; fields are package visible, so classes in this package may set them
 * directly.
 */
public class TimeSpan {
    String label;
    long startTime;
    long endTime;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    //---------------- vote fields as the message parser and chat view name them ----------------
    // label holds the vote title, endTime the deadline (seconds) and startTime the vote id.

    public String getTitle() {
        return label;
    }

    public void setTitle(String title) {
        this.label = title;
    }

    public String getUnit() {
        return label;
    }

    public void setDeadline(long deadline) {
        this.endTime = deadline;
    }

    public long getValue() {
        return endTime;
    }

    public void setVoteId(long voteId) {
        this.startTime = voteId;
    }
}
