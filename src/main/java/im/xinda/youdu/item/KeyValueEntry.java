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
}
