package im.xinda.youdu.item;

import java.util.ArrayList;

/**
 * One department a user belongs to: its path from the top, the user's position there, and the
 * sort ids along the path, by which the departments are ordered.
 */
public class UserDeptItem implements Comparable<UserDeptItem> {
    private int entId;
    private long deptId;
    private String deptPath = "";
    private String position;
    private boolean pathFound = true;
    private ArrayList<Integer> sortIds = new ArrayList<>();

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public long getDeptId() {
        return deptId;
    }

    public void setDeptId(long deptId) {
        this.deptId = deptId;
    }

    public String getDeptPath() {
        return deptPath;
    }

    public void setDeptPath(String deptPath) {
        this.deptPath = deptPath;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * False when the department's path was not found and deptPath holds only its name.
     */
    public boolean isPathFound() {
        return pathFound;
    }

    public void setPathFound(boolean pathFound) {
        this.pathFound = pathFound;
    }

    public ArrayList<Integer> getSortIds() {
        return sortIds;
    }

    public void setSortIds(ArrayList<Integer> sortIds) {
        this.sortIds = sortIds == null ? new ArrayList<Integer>() : sortIds;
    }

    /**
     * Compares the sort ids level by level from the top; a path that is a prefix of the other
     * comes first.
     */
    @Override
    public int compareTo(UserDeptItem other) {
        int n = Math.min(sortIds.size(), other.sortIds.size());
        for (int i = 0; i < n; i++) {
            int c = Integer.compare(sortIds.get(i), other.sortIds.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(sortIds.size(), other.sortIds.size());
    }
}
