package im.xinda.youdu.model;

/**
 * Names of the groups the client adds itself to a group tree.
 */
public final class GroupNames {
    /**
     * The group (id -1000) that holds the users of a tree node not placed in any child group.
     */
    public static final String DEFAULT = "Ungrouped";

    private GroupNames() {
    }
}
