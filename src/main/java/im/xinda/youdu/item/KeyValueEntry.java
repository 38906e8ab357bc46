package im.xinda.youdu.item;

/**
 * Plain key and value pair of strings.
 */
public class KeyValueEntry {
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    private String key;
    private String value;

    //---------------- chat history fields as the parser and the chat view name them ----------------
    // key holds the history's title and value its summary (the first lines of the history).

    public String getTitle() {
        return key;
    }

    public void setTitle(String title) {
        this.key = title;
    }

    public String getContent() {
        return value;
    }

    public void setSummary(String summary) {
        this.value = summary;
    }
}
