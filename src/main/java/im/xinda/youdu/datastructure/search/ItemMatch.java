/*
 * Search result for a matched Session with a text and an int index starting at 0. Ranking comes
 * from the inherited match result, and the item may stay null until setItem is called.
 */
package im.xinda.youdu.datastructure.search;

import im.xinda.youdu.datastructure.tables.Session;

public class ItemMatch extends Match {
    private Session item ;
    private String text ;
    private int index=0 ;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Session getItem() {
        return item ;
    }

    public void setItem(Session item) {
        this.item = item ;
    }

    public String getText() {
        return text ;
    }

    public void setText(String text) {
        this.text = text ;
    }

}
