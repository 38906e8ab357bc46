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

}
