/*
 * Holds a text value with its hint and a selected flag, set and read through plain accessors.
 */
package im.xinda.youdu.item;

public class TextEntry {
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    private String text;

    private String hint;
    private boolean selected;
}
