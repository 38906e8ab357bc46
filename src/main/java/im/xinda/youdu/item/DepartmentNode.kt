/*
 * Wraps a department tree for a two-level expandable list: each node holds its department info,
 * its child nodes and a cached count of the rows shown below it. fromInfo and loadChildren build
 * the whole tree. updateInfo rebuilds it two levels deep and keeps expanded flags. toggleExpanded
 * marks one direct child expanded. Setting children recomputes visibleCount, and getItemAt turns a
 * row index into a user or department by walking the same counts, so the two must stay in step.
 */
package im.xinda.youdu.item

class DepartmentNode(info: UiDepartmentInfo): Comparable<DepartmentNode> {
  var expanded: Boolean = false
  var info: UiDepartmentInfo = info
    private set
  var children: MutableList<DepartmentNode>? = null
    set(value) {
      field = value
      // Only reassigning children refreshes visibleCount; adding to or removing from the list in
      // place does not.
      updateVisibleCount()
    }
  var visibleCount: Int = 0

  val position: Int
    get() = info.position

  val deptId: Long
    get() = info.deptId

  val name: String
    get() = info.name

  val users: MutableList<UiSimpleUserInfo>?
    get() = info.users

  val userCount: Int
    get() = info.getUserCount()

  private val childCount: Int
    get() = children?.size ?: 0

  override fun compareTo(other: DepartmentNode): Int {
    // Order comes from the info, which compares sortId only.
    return info.compareTo(other.info)
  }

  fun updateVisibleCount() {
    // The root counts whether or not it is expanded; e.g. 3 users, expanded child A with 2 users
    // and 1 department, and collapsed child B give 3 + (1+3) + (1+0) = 8.
    visibleCount = countVisible(0, 2)
  }

  // Rows shown below this node: its users plus each child department row and, down to maxDepth, the child's own rows
  fun countVisible(depth: Int, maxDepth: Int): Int {
    var count = 0
    if ((this.expanded || depth == 0) && depth < maxDepth) {
      count = userCount
      children?.let { list ->
        for (j in list.indices) {
          if (depth + 1 >= maxDepth) {
            count += 1
          } else {
            count += 1 + list[j].countVisible(depth + 1, maxDepth)
          }
        }
      }
      assert(count >= 0)
    }
    return count
  }

  // First: 0 own user, 1 child department, 2 user of a child, 3 department of a child
  fun getItemAt(index: Int): Pair<Int, Any> {
    if (index < 0) {
      throw IndexOutOfBoundsException("position:$index < 0")
    }
    val userCount = userCount
    if (index < userCount) {
      return Pair(0, users!![index])
    }
    var pos = index - userCount
    for (value in children!!) {
      // This is the child's own row plus, when it is expanded, its users and departments. With the
      // example above, index 5 leaves pos 2, which lands in A (count 4) and after the decrement
      // selects A.users[1]. Index 7 uses up A's 4 rows and reaches B at pos 0.
      val count = value.countVisible(1, 2) + 1
      if (pos < count) {
        if (pos == 0) {
          return Pair(1, value)
        }
        pos--
        val c = value.userCount
        if (pos < c) {
          return Pair(2, value.users!![pos])
        } else {
          return Pair(3, value.children!![pos - c])
        }
      }
      pos -= count
    }
    throw IndexOutOfBoundsException("position:$index is too large, user:$userCount, department:${children!!.size}, pos:$pos")
  }

  fun updateInfo(info: UiDepartmentInfo) {
    this.info = info
    // Rebuilds only children and grandchildren; deeper levels of reused nodes stay as they were.
    buildChildren(0, 2)
  }

  // Rebuilds the child nodes from info, reusing existing nodes with the same deptId
  private fun buildChildren(depth: Int, maxDepth: Int) {
    if (depth < maxDepth) {
      children = if (info.getChildCount() > 0) {
        val list = children ?: mutableListOf()
        MutableList(info.getChildCount()) { index ->
          val uiDepartmentInfo = info.children!![index]
          val new = list.find { it.deptId == uiDepartmentInfo.deptId }
              ?: DepartmentNode(uiDepartmentInfo)
          // A reused node keeps its expanded flag and old children but takes the fresh info before
          // being rebuilt.
          new.info = uiDepartmentInfo
          new.buildChildren(depth + 1, maxDepth)
          new
        }
      } else {
        null
      }
    }
  }

  fun loadChildren() {
    // Unlike buildChildren, this leaves children untouched when info has none, and it makes new
    // collapsed nodes all the way down.
    if (info.getChildCount() > 0) {
      children = MutableList(info.getChildCount()) {
        DepartmentNode(info.children!![it]).also { node -> node.loadChildren() }
      }
    }
  }

  private fun findNodeById(deptId: Long): Pair<Int, DepartmentNode>? {
    var count = userCount
    if (childCount > 0) {
      for (child in children!!) {
        if (child.deptId == deptId) {
          return Pair(count, child)
        }
        if (child.expanded) {
          // countVisible(0, 1) gives the child's users plus one row per subdepartment, matching
          // what getItemAt skips. In the example, B is found at 3 + (3 + 1) = 7.
          count += child.countVisible(0, 1)
        }
        count++
      }
    }
    return null
  }

  /**
   * Only ever expands, and only searches direct children. Returns the child's row index, or -1
   * when deptId is not among them.
   */
  fun toggleExpanded(deptId: Long): Int {
    val pair = findNodeById(deptId)
    return if (pair != null) {
      pair.second.expanded = true
      updateVisibleCount()
      pair.first
    } else {
      -1
    }
  }

  companion object {
    fun fromInfo(info: UiDepartmentInfo): DepartmentNode {
      return DepartmentNode(info).also { it.loadChildren() }
    }
  }
}
