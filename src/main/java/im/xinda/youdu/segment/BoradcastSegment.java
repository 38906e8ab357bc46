/*
 * Holds a broadcast message's title and the receiver text shown for it; the constructor sets
 * content type BROADCAST, so msgType starts at 5.
 */
package im.xinda.youdu.segment;

import java.io.Serializable;

public class BoradcastSegment extends MsgSegmentBase implements Serializable {
    private String title;
    private String displayReceivers;

    public BoradcastSegment() {
        super(ContentType.BROADCAST);
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayReceivers() {
        return displayReceivers;
    }

    public void setDisplayReceivers(String displayReceivers) {
        this.displayReceivers = displayReceivers;
    }
}
