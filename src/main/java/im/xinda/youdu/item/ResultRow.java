package im.xinda.youdu.item;

/**
 * Row with a title, a count and one StatusRecord.
 */
public class ResultRow {
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String title;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    private int count;
    private StatusRecord item;

    public StatusRecord getItem() {
        return item;
    }

    /**
     * desc is stored as its decimal string, and the record's flag is forced to 1 whatever the
     * constructor set.
     */
    public void initItem(int id, String title, long desc, String tag) {
        item = new StatusRecord(id, title, String.valueOf(desc), 0);
        this.item.setFlag(1);
        this.item.setTag(tag);
    }

    //---------------- notice fields as the message parser names them ----------------
    // title holds the notice text and count its type; a vote link in the text is the item
    // (start offset, title, vote id, session id).

    public String getText() {
        return title;
    }

    public void setText(String text) {
        this.title = text;
    }

    public int getStatus() {
        return count;
    }

    public void setType(int type) {
        this.count = type;
    }

    public void addVote(int start, String title, long voteId, String sessionId) {
        initItem(start, title, voteId, sessionId);
    }

    //---------------- names the chat list uses for a tip row ----------------
    // kind is the type (1 marks the history separator), content the text.

    public int getKind() {
        return count;
    }

    public void setKind(int kind) {
        this.count = kind;
    }

    public String getContent() {
        return title;
    }

    public void setContent(String content) {
        this.title = content;
    }
}
