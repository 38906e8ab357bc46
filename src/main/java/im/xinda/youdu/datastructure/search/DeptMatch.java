/*
 * Search result for a matched OrgDeptInfo department, ordered by the inherited match result like
 * the other Match subclasses.
 */
package im.xinda.youdu.datastructure.search;

import im.xinda.youdu.datastructure.tables.OrgDeptInfo;

public class DeptMatch extends Match {
    private OrgDeptInfo dept ;

    public OrgDeptInfo getDept() {
        return dept ;
    }

    public void setDept(OrgDeptInfo dept) {
        this.dept = dept ;
    }
}
