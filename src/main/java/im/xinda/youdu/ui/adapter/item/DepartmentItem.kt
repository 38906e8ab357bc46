/*
 * Models one department entry of a user, tagged with the localized departments string and typed
 * UserDepartment; create builds it, then sets clickable, selected and visible, each true by
 * default.
 */
package im.xinda.youdu.ui.adapter.item

import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.adapter.base.Item
import im.xinda.youdu.utils.LanguageUtil

class DepartmentItem(
	val entId: Int,
	val deptId: Long,
	val departmentFullName: String?,
	val job: String?,
	val showTag: Boolean,
) : Item(LanguageUtil.getString(R.string.departments)) {
	
	init {
		type = Type.UserDepartment
	}

	companion object {
		fun create(
			entId: Int,
			deptId: Long,
			departmentFullName: String?,
			job: String?,
			clickable: Boolean = true,
			showTag: Boolean = true,
			selected: Boolean = true,
			visible: Boolean = true,
		): DepartmentItem =
			DepartmentItem(entId, deptId, departmentFullName, job, showTag).also {
				it.clickable = clickable
				it.selected = selected
				it.visible = visible
			}
	}

	val isShowTag: Boolean get() = showTag
	var selected: Boolean = true
	/**
	 * Alias for selected; the setter is renamed for the JVM because both properties would
	 * otherwise compile to setSelected.
	 */
	var isSelected: Boolean
		get() = selected
		@JvmName("setIsSelected") set(value) {
			selected = value
		}
}
