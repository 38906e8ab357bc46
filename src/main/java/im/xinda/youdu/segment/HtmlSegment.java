/*
 * Holds one HTML string as a message segment; the constructor sets content type HTML, so msgType
 * is 2.
 */
package im.xinda.youdu.segment;

import java.io.Serializable;

public class HtmlSegment extends MsgSegmentBase implements Serializable {
    private String html;

    public HtmlSegment() {
        super(ContentType.HTML);
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
