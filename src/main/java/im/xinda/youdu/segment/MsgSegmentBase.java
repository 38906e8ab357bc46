/*
 * Base for every message segment: it ties each segment to a ContentType and keeps an int msgType
 * equal to that type's value. The int constants 0 to 26 repeat the enum values for PLAIN_TEXT
 * through Location, while EMOJI, IMAGE, HEAD, LOGO and VIDEO_PREVIEW use 100 to 104 and have no
 * constant. The constructor and setContentType both copy the enum's value into msgType, so the two
 * agree unless setMsgType is called on its own.
 */
package im.xinda.youdu.segment;

public abstract class MsgSegmentBase {

    public static final int SEGMENT_TYPE_PLAIN_TEXT = 0;
    public static final int SEGMENT_TYPE_IMG_TEXT = 1;
    public static final int SEGMENT_TYPE_HTML = 2;
    public static final int SEGMENT_TYPE_FILE = 3;
    public static final int SEGMENT_TYPE_AUDIO = 4;
    public static final int SEGMENT_TYPE_BROADCAST = 5;
    public static final int SEGMENT_TYPE_SYSTEM = 6;
    public static final int SEGMENT_TYPE_SMS = 7;
    public static final int SEGMENT_TYPE_NOTIFICATION = 8;
    public static final int SEGMENT_TYPE_CARD = 9;
    public static final int SEGMENT_TYPE_AT = 10;
    public static final int SEGMENT_TYPE_QINIU_FILE = 11;
    public static final int SEGMENT_TYPE_RECORD = 12;
    public static final int SEGMENT_TYPE_VIDEO = 13;
    public static final int SEGMENT_TYPE_P2P = 14;

    public static final int SEGMENT_TYPE_APP_TEXT = 15;
    public static final int SEGMENT_TYPE_APP_IMG = 16;
    public static final int SEGMENT_TYPE_APP_IMG_TEXT = 17;
    public static final int SEGMENT_TYPE_APP_FILE = 18;
    public static final int SEGMENT_TYPE_APP_LINK = 19;

    public static final int SEGMENT_TYPE_REVOCATION = 20;
    public static final int SEGMENT_TYPE_HINT = 21;

    public static final int SEGMENT_TYPE_VOTE = 22;
    public static final int SEGMENT_TYPE_VOIP = 23;

    public static final int SEGMENT_TYPE_CHAT_LINK = 24;

    public static final int SEGMENT_TYPE_EMAIL = 25;

    public static final int SEGMENT_TYPE_LOCATION = 26;


    /**
     * Each constant carries its number in value; the -1 default is always replaced because the
     * only constructor assigns it, so getValue never returns -1.
     */
    public enum ContentType {
        PLAIN_TEXT(0),
        IMG_TEXT(1),
        HTML(2),
        FILE(3),
        AUDIO(4),
        BROADCAST(5),
        SYSTEM(6),
        SMS(7),
        NOTIFICATION(8),
        CARD(9),
        AT(10),
        QINIUFILE(11),
        RECORD(12),
        VIDEO(13),
        P2P(14),
        APP_TEXT(15),
        APP_IMG(16),
        APP_IMG_TEXT(17),
        APP_FILE(18),
        APP_LINK(19),
        REVOCATION(20),
        HINT(21),
        VOTE(22),
        VOIP(23),
        AppLink(24),
        Email(25),
        Location(26),

        EMOJI(100),
        IMAGE(101),
        HEAD(102),
        LOGO(103),
        VIDEO_PREVIEW(104);
        private int value = -1;

        ContentType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * setMsgType changes only this int and leaves contentType as it was, so after such a call the
     * two can name different types.
     */
    private int msgType;

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }


    private ContentType contentType;

    /**
     * A null type throws NullPointerException here because getValue is called on it at once;
     * setContentType behaves the same way.
     */
    public MsgSegmentBase(ContentType type) {
        contentType = type;
        msgType = contentType.getValue();
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
        msgType = contentType.getValue();
    }
}
