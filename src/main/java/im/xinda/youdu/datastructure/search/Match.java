/*
 * Base of all search results, where ordering is delegated to the attached MatchResultInfo. A list
 * of matches can be sorted only once every element has its result set.
 */
package im.xinda.youdu.datastructure.search;

import im.xinda.youdu.item.MatchResultInfo;

public abstract class Match implements Comparable{
    private MatchResultInfo matchResult;

    /**
     * The raw Comparable form casts its argument, so comparing with anything that is not a Match
     * throws ClassCastException.
     */
    public int compareTo(Object another) {
        return compareMatch((Match) another);
    }

    public MatchResultInfo getMatchResult() {
        return matchResult;
    }

    public void setMatchResult(MatchResultInfo matchResult) {
        this.matchResult = matchResult;
    }

    public int compareMatch(Match another) {
        // This match's result must be set before comparing, or the call fails. The other match's
        // result is passed on as is.
        return matchResult.compareMatch(another.getMatchResult());
    }
}
