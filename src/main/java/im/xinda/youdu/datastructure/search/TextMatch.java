/*
 * Search result carrying only a matched text besides the inherited match result.
 */
package im.xinda.youdu.datastructure.search;

public class TextMatch extends Match {
    private String text ;

    public String getText() {
        return text ;
    }

    public void setText(String text) {
        this.text = text ;
    }
}
