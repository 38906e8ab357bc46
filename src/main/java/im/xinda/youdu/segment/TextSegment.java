/*
 * Holds the plain text of a segment; the constructor sets content type PLAIN_TEXT, so msgType
 * starts at 0.
 */
package im.xinda.youdu.segment;

import java.io.Serializable;

public class TextSegment extends MsgSegmentBase implements Serializable {

    private String text;

    public TextSegment() {
        super(ContentType.PLAIN_TEXT);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
