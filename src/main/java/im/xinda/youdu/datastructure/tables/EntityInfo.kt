/*
 * Plain holder of an id, a name and a read-only show flag.
 */
package im.xinda.youdu.datastructure.tables

class EntityInfo(var entId: Int = 0, var name: String = "", val show: Boolean = false)
