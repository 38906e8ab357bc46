/*
 * Wraps a single emoji string; constructing it sets content type EMOJI, giving msgType 100,
 * outside the 0 to 26 SEGMENT_TYPE range.
 */
package im.xinda.youdu.segment;

import java.io.Serializable;

public class EmojiSegment extends MsgSegmentBase implements Serializable {
    private String emoji;

    public EmojiSegment() {
        super(ContentType.EMOJI);
    }

    public String getEmoji() {
        return emoji;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }
}
