/*
 * Groups StatusRecord rows under a title with optional styled text; the row list is created on the
 * first add.
 */
package im.xinda.youdu.item;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;

public class ResultSection {
    private String title;
    private ArrayList<StatusRecord> items;

    public SpannableStringBuilder getText() {
        return text;
    }

    public void setText(SpannableStringBuilder text) {
        this.text = text;
    }

    private SpannableStringBuilder text;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns null until the first addItem or addNewItem call, and afterwards the live list
     * itself.
     */
    public ArrayList<StatusRecord> getItems() {
        return items;
    }

    public void addNewItem(int id, String title, String icon, int flag) {
        StatusRecord item = new StatusRecord(id, title, icon, flag);
        addItem(item);
    }

    public void addItem(StatusRecord item) {
        // The list is created on first use, so a section that never gets a row keeps items null.
        if (items == null) {
            items = new ArrayList<StatusRecord>();
        }

        items.add(item);
    }
}
