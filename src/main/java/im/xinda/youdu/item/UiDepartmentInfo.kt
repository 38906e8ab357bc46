/*
 * Department model: id, parent id, name, sort order, list position and optional lists of users and
 * child departments that form a tree. Departments order by sortId alone, and findByDeptId searches
 * the subtree rooted here. fromOrgDept copies one org table row and leaves users and children
 * null. The setters at the end map other field names onto the same fields.
 */
package im.xinda.youdu.item

import im.xinda.youdu.datastructure.tables.OrgDeptInfo
import im.xinda.youdu.lib.utils.StringUtils

class UiDepartmentInfo : Comparable<UiDepartmentInfo> {
  var position: Int = 0
  var deptId: Long = 0
  var name: String = ""
  var sortId: Int = 0
  var parentId: Long = 0
  var users: MutableList<UiSimpleUserInfo>? = null
  var children: MutableList<UiDepartmentInfo>? = null

  override fun compareTo(other: UiDepartmentInfo): Int {
    // Departments with equal sortId compare as equal, whatever their id or name.
    return this.sortId.compareTo(other.sortId)
  }

  fun hasMembers(): Boolean {
    // True when the department has at least one user or child department; null lists count as
    // zero.
    return getUserCount() + getChildCount() > 0
  }

  fun getUserCount(): Int {
    return users?.size ?: 0
  }

  fun getChildCount(): Int {
    return children?.size ?: 0
  }

  fun findByDeptId(deptId: Long): UiDepartmentInfo? {
    // Checks this node before its children, so the search is depth-first in list order and the
    // first match wins if ids repeat.
    if (deptId == this.deptId) {
      return this
    }
    if (children?.isNotEmpty() == true) {
      for (info in children!!) {
        val dept = info.findByDeptId(deptId)
        if (dept != null) {
          return dept
        }
      }
    }
    return null
  }

  companion object {

    fun fromOrgDept(position: Int, orgDeptInfo: OrgDeptInfo): UiDepartmentInfo {
      val info = UiDepartmentInfo()
      // An empty dept name keeps the default empty string.
      if (!StringUtils.isEmpty(orgDeptInfo.deptName)) {
        info.name = orgDeptInfo.deptName
      }
      info.deptId = orgDeptInfo.deptId
      info.parentId = orgDeptInfo.parentId
      info.sortId = orgDeptInfo.sortId
      // position is the caller's index, not taken from the table row.
      info.position = position
      return info
    }
  }

  // Names the models use: the id is the department id, the order its sort id and the members
  // its child departments.
  fun getId(): Long = deptId

  fun setId(id: Long) {
    deptId = id
  }

  fun setOrder(order: Int) {
    sortId = order
  }

  fun setMembers(members: MutableList<UiDepartmentInfo>?) {
    children = members
  }
}
