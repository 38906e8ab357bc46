/*
 * Search result pairing a text with an int index, ranked by the match result inherited from Match.
 */
package im.xinda.youdu.datastructure.search;

public class IndexedTextMatch extends Match{
    private int index ;
    private String text ;

    public int getIndex() {
        return index ;
    }

    public void setIndex(int index) {
        this.index = index ;
    }

    public String getText() {
        return text ;
    }

    public void setText(String text) {
        this.text = text ;
    }
}
