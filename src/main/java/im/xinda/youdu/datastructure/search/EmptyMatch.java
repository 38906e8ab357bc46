/*
 * Match with no payload of its own, carrying only the inherited match result.
 */
package im.xinda.youdu.datastructure.search;

public class EmptyMatch extends Match {
}
