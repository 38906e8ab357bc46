/*
 * Search result tying a MessageIndex entity to a text and an int index that starts at 0. Ordering
 * comes from the inherited match result, and no field here is checked for null.
 */
package im.xinda.youdu.datastructure.search;

import im.xinda.youdu.datastructure.tables.MessageIndex;

public class EntityMatch extends Match {
    private MessageIndex entity ;
    private String text ;
    private int index=0 ;

    public String getText() {
        return text ;
    }

    public void setText(String text) {
        this.text = text ;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public MessageIndex getEntity() {
        return entity ;
    }

    public void setEntity(MessageIndex entity) {
        this.entity = entity ;
    }

}
