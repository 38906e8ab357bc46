/*
 * Search result grouping a titled list of MessageIndex entries. getSummary shows the highlighted
 * key of a lone entry, or a localized count string when there are more or fewer entries.
 */
package im.xinda.youdu.datastructure.search;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.datastructure.tables.MessageIndex;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.AppCommonUtils;

import java.util.List;

public class EntryListMatch extends Match{
    private String title ;
    private List<MessageIndex> entries ;

    public String getTitle() {
        return title ;
    }

    public void setTitle(String title) {
        this.title = title ;
    }

    /**
     * A null list counts as zero entries, so a match that never had entries set still gets a count
     * summary.
     */
    public int getEntryCount() {
        return entries!=null ? entries.size() : 0 ;
    }

    public CharSequence getSummary() {
        CharSequence summary ;
        // With exactly one entry, the summary highlights that entry's range inside its key. With
        // zero entries, or with three for example, the count resource is formatted with the text
        // "0" or "3".
        if (hasSingleEntry()) {
            MessageIndex entry = entries.get(0) ;
            summary = AppCommonUtils.highlightText(entry.getKey(), entry.getRange()) ;
        }
        else {
                summary = ResourceUtils.getString(ResourceIds.StringRes.fs_amout_of_history, "" + getEntryCount());
        }
        return summary ;
    }

    public boolean hasSingleEntry(){
        return getEntryCount()==1 ;
    }

    public List<MessageIndex> getEntries() {
        return entries ;
    }

    public void setEntries(List<MessageIndex> entries) {
        this.entries = entries ;
    }

}
