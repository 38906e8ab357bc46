/*
 * Models a toggle row typed Button whose state lives in checked, settable from Java through
 * several names; SwitchItemBuilder collects a tag, resource id, highlight and checked state for
 * build.
 */
package im.xinda.youdu.ui.adapter.item

import im.xinda.youdu.ui.adapter.base.Item

class SwitchItem(tag: String, on: Boolean, clickable: Boolean) : Item(tag, clickable, true) {

	init {
		type = Item.Type.Button
	}

	/**
	 * Renamed so the property setter does not clash with the explicit setChecked method on the
	 * JVM.
	 */
	@set:JvmName("assignChecked")
	var checked: Boolean = on

	fun setChecked(checked: Boolean) {
		this.checked = checked
	}
	var isChecked: Boolean
		get() = checked
		@JvmName("setIsChecked") set(value) {
			checked = value
		}

	class SwitchItemBuilder(private val tag: String) {
		private var resId: Int = 0
		private var checked: Boolean = false
		private var highlighted: Boolean = true
		private var clickable: Boolean = true

		fun setResId(resId: Int): SwitchItemBuilder {
			this.resId = resId
			return this
		}

		fun setHighlighted(highlighted: Boolean): SwitchItemBuilder {
			this.highlighted = highlighted
			return this
		}

		fun setChecked(checked: Boolean): SwitchItemBuilder {
			this.checked = checked
			return this
		}

		/**
		 * resId is stored in level and highlighted in visible; the builder has no clickable
		 * setter, so built items are always clickable.
		 */
		fun build(): SwitchItem {
			return SwitchItem(tag, checked, clickable).also {
				it.level = resId
				it.visible = highlighted
			}
		}
	}
}
